/*
 * Builds the card palettes and the type-specific input fields used by both the creation sheet and
 * the running-timer card. A CardPalette comes either from a timer scene's raw colour values or
 * from the Material colour scheme combined with the event type's colour pair. PanelFields then
 * draws every field in that palette. It reads values only from the panel's draft and reports each
 * change through QuickActionCallbacks, so apart from whether the feeding rows are expanded it
 * keeps no state. The feeding chips ask feedingCascade which rows to show, and the diaper colours
 * come from the fixed DiaperSwatches list.
 */
package app.dravato.ui.dashboard

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dravato.domain.FeedingOptions
import app.dravato.domain.TimeEditLogic
import app.dravato.domain.model.EventType
import app.dravato.ui.TestTags
import app.dravato.ui.theme.TypeColorPair

/*
 * The fields of a quick-action panel, shared by the creation sheet and the running-timer card.
 */

/** The card colours of a timer scene. */
internal fun TimerSceneSpec.palette(): CardPalette = CardPalette(
    content = Color(content),
    contentDim = Color(contentDim),
    chip = Color(iconChip),
    saveBg = Color(saveBg),
    saveIcon = Color(saveIcon),
    field = Color(fieldBg),
    fieldText = Color(fieldText),
    fieldHint = Color(fieldHint),
    accent = Color(accent),
    band = Color(bandBg),
    summaryBg = Color(chipBg),
    chipSelected = Color(chipSelectedBg),
    chipSelectedText = Color(chipSelectedText),
    destructive = Color(destructive),
)

/** Card colours from the theme and the type's colour pair, for panels drawn without a scene. */
@Composable
internal fun themePalette(type: EventType): CardPalette {
    // The type's colour pair supplies every accent role: chip, Save, accent and selected chip. The
    // scheme supplies the neutral ones, so all types share the same surfaces and differ only in
    // their accent.
    val pair = type.typeColorPair()
    val scheme = MaterialTheme.colorScheme
    // Container is used as a background and onContainer as what is drawn on it, for example saveBg
    // with saveIcon and chipSelected with chipSelectedText. That keeps each pair's contrast
    // intact.
    return CardPalette(
        content = scheme.onSurface,
        contentDim = scheme.onSurfaceVariant,
        chip = pair.container,
        saveBg = pair.container,
        saveIcon = pair.onContainer,
        field = scheme.surface,
        fieldText = scheme.onSurface,
        fieldHint = scheme.onSurfaceVariant,
        accent = pair.onContainer,
        band = scheme.surfaceVariant,
        summaryBg = scheme.surfaceVariant,
        chipSelected = pair.container,
        chipSelectedText = pair.onContainer,
        destructive = scheme.error,
    )
}

/**
 * The type's fields for the open [panel]: wet / solid / colour for a diaper change, the text of a
 * note, the feeding cascade and amount for a feeding, the amount of a pumping, the milestone of
 * tummy time, and the optional note of every type but a note.
 */
@Composable
internal fun PanelFields(
    panel: OpenPanel,
    callbacks: QuickActionCallbacks,
    palette: CardPalette,
) {
    // Every value is read from the draft at this composition, so a field shows an edit only after
    // the caller has stored it in the draft and recomposed.
    val draft = panel.draft
    // Each type draws its own fields here. The optional note field after the when is then added
    // for every type except NOTE.
    when (panel.type) {
        // eatingOpen is remembered inside this branch, so it starts again at false whenever the
        // panel is no longer a feeding or the fields leave composition.
        EventType.FEEDING -> {
            // Choosing a method collapses the rows again, as in the edit sheet.
            var eatingOpen by remember { mutableStateOf(false) }
            // Selected chips reuse the palette's chipSelected pair, so the cascade matches the Wet
            // and Solid toggles. Choosing a method both reports it and sets eatingOpen back to
            // false, which lets feedingCascade collapse the rows into the summary line again.
            FeedingCascadeRows(
                selectedType = draft.feedingType,
                selectedMethod = draft.feedingMethod,
                eatingOpen = eatingOpen,
                onTypeSelected = callbacks::onFeedingTypeChange,
                onMethodSelected = { wire ->
                    callbacks.onFeedingMethodChange(wire)
                    eatingOpen = false
                },
                onEatingTap = { eatingOpen = true },
                accent = TypeColorPair(palette.chipSelected, palette.chipSelectedText),
            )
            // The amount is kept as raw text. Parsing and checking it are left to the handler of
            // onAmountChange and to whatever decides saveEnabled.
            PanelTextField(
                draft.amountText, callbacks::onAmountChange,
                ComposableSingletonsQuickActionsSectionKt.amountLabel, TestTags.PANEL_AMOUNT, palette,
            )
        }
        EventType.CHANGE -> {
            // Both toggles get weight 1f, so Wet and Solid split the row width equally with 8 dp
            // between them.
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each toggle only reports a tap. Its selected look follows draft.wet or
                // draft.solid once the caller has flipped the value.
                PanelToggle("Wet", draft.wet, TestTags.PANEL_WET, palette, Modifier.weight(1f), callbacks::onWetToggle)
                PanelToggle("Solid", draft.solid, TestTags.PANEL_SOLID, palette, Modifier.weight(1f), callbacks::onSolidToggle)
            }
            // validateTypeFields returns either a hint string or null, and null draws nothing.
            // Here the hint is only a line of dim text. Nothing in this function uses it to block
            // Save.
            TimeEditLogic.validateTypeFields(EventType.CHANGE, draft.wet, draft.solid)?.let { hint ->
                Text(
                    hint,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = palette.contentDim,
                )
            }
            // The slider reports wire values. A null draft.color leaves every swatch unselected.
            DiaperColorSlider(draft.color, callbacks::onColorChange, Modifier.padding(top = 8.dp))
            PanelTextField(
                draft.amountText, callbacks::onAmountChange,
                ComposableSingletonsQuickActionsSectionKt.amountLabel, TestTags.PANEL_AMOUNT, palette,
            )
        }
        // A note's text field is multi-line and starts two lines tall, unlike the single-line
        // fields of the other types.
        EventType.NOTE -> {
            // The note's own text is its content; it has no separate optional note.
            PanelTextField(
                draft.text, callbacks::onTextChange,
                ComposableSingletonsQuickActionsSectionKt.noteLabel, TestTags.PANEL_NOTE_TEXT, palette,
                singleLine = false,
            )
        }
        // Pumping has only the amount. Its note comes from the shared field added after the when.
        EventType.PUMPING -> PanelTextField(
            draft.amountText, callbacks::onAmountChange,
            ComposableSingletonsQuickActionsSectionKt.amountLabel, TestTags.PANEL_AMOUNT, palette,
        )
        // Tummy time keeps its milestone as free text in a single-line field.
        EventType.TUMMY_TIME -> PanelTextField(
            draft.milestone, callbacks::onMilestoneChange,
            ComposableSingletonsQuickActionsSectionKt.milestoneLabel, TestTags.PANEL_MILESTONE, palette,
        )
        // Sleep has no type fields of its own, so its panel shows only the optional note added
        // below.
        EventType.SLEEP -> Unit
    }
    // NOTE is left out because its text field already is the note. Without this check a note panel
    // would show two note inputs.
    if (panel.type != EventType.NOTE) {
        PanelTextField(
            draft.noteText, callbacks::onNoteChange,
            ComposableSingletonsQuickActionsSectionKt.noteLabel, TestTags.PANEL_NOTE, palette,
        )
    }
}

/**
 * An outlined field coloured from the palette. The accent marks the focused label, border and
 * cursor, and fieldHint marks the unfocused label and border. A multi-line field starts at two
 * lines and a single-line one at one. Keyboard options and actions come from getImeDoneOptions and
 * doneKeyboardActions.
 */
@Composable
private fun PanelTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    tag: String,
    palette: CardPalette,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .testTag(tag),
        label = label,
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 2,
        keyboardOptions = getImeDoneOptions(),
        keyboardActions = doneKeyboardActions(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = palette.fieldText,
            unfocusedTextColor = palette.fieldText,
            focusedContainerColor = palette.field,
            unfocusedContainerColor = palette.field,
            focusedLabelColor = palette.accent,
            unfocusedLabelColor = palette.fieldHint,
            focusedBorderColor = palette.accent,
            unfocusedBorderColor = palette.fieldHint,
            cursorColor = palette.accent,
        ),
    )
}

/**
 * A 48 dp selectable surface that switches between the selected chip colours and the neutral band.
 * A tap only calls onToggle, and the new look arrives through selected.
 */
@Composable
private fun PanelToggle(
    label: String,
    selected: Boolean,
    tag: String,
    palette: CardPalette,
    modifier: Modifier,
    onToggle: () -> Unit,
) {
    Surface(
        selected = selected,
        onClick = onToggle,
        modifier = modifier.height(48.dp).testTag(tag),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) palette.chipSelected else palette.band,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The label is dimmed when off and takes chipSelectedText when on, so it stays
            // readable on either background.
            Text(
                label,
                style = MaterialTheme.typography.titleMedium,
                color = if (selected) palette.chipSelectedText else palette.contentDim,
            )
        }
    }
}

/**
 * The feeding type → method chips laid out as [feedingCascade] says: the type chips, then the
 * method chips for the chosen type, or, once both are chosen and [eatingOpen] is false, one
 * summary line that [onEatingTap] opens again. Selected chips take [accent].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FeedingCascadeRows(
    selectedType: String?,
    selectedMethod: String?,
    eatingOpen: Boolean,
    onTypeSelected: (String) -> Unit,
    onMethodSelected: (String) -> Unit,
    onEatingTap: () -> Unit,
    accent: TypeColorPair,
    modifier: Modifier = Modifier,
) {
    // feedingCascade decides which of the summary, type row and method row appear. This function
    // only draws them.
    val cascade = feedingCascade(selectedType, selectedMethod, eatingOpen)
    Column(modifier.fillMaxWidth().padding(top = 8.dp)) {
        // The summary stands in for the chips once the caller's state calls for it. A tap on it
        // calls onEatingTap, which in PanelFields sets eatingOpen to true and brings the rows
        // back.
        if (cascade.showSummary) {
            Surface(
                onClick = onEatingTap,
                modifier = Modifier.fillMaxWidth().testTag(TestTags.PANEL_FEEDING_SUMMARY),
                shape = MaterialTheme.shapes.medium,
                color = accent.container,
            ) {
                // orEmpty means a null summary text draws an empty line rather than failing.
                Text(
                    cascade.summaryText.orEmpty(),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = accent.onContainer,
                )
            }
        }
        if (cascade.showTypeRow) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip counts as selected when its wire value equals selectedType, so a null
                // type selects none. A tap reports the chip's wire value, not its label.
                for (option in FeedingOptions.TYPES) {
                    CascadeChip(
                        option.label, option.wire == selectedType, accent,
                        TestTags.feedingTypeChip(option.wire),
                    ) { onTypeSelected(option.wire) }
                }
            }
        }
        if (cascade.showMethodRow) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The method chips come from methodsFor with the chosen type, so this row's
                // options change with the type row. Selection again compares wire values.
                for (option in FeedingOptions.methodsFor(selectedType)) {
                    CascadeChip(
                        option.label, option.wire == selectedMethod, accent,
                        TestTags.feedingMethodChip(option.wire),
                    ) { onMethodSelected(option.wire) }
                }
            }
        }
    }
}

/**
 * A FilterChip whose selected container and label take the accent pair. Every other state keeps
 * the FilterChipDefaults colours.
 */
@Composable
private fun CascadeChip(
    label: String,
    selected: Boolean,
    accent: TypeColorPair,
    tag: String,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = Modifier.testTag(tag),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = accent.container,
            selectedLabelColor = accent.onContainer,
        ),
    )
}

/**
 * A sideways-scrolling row of the diaper colour swatches; the [selected] wire value is
 * highlighted and a tap reports the swatch's wire value to [onSelect].
 */
@Composable
fun DiaperColorSlider(
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row scrolls sideways, so each swatch keeps its natural width however many there are.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .testTag(TestTags.PANEL_COLOR_SLIDER),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Swatches appear in the order of DiaperSwatches.ALL, each tagged by its wire value.
        for (swatch in DiaperSwatches.ALL) {
            // selected is trimmed before the comparison, so a stored value with stray spaces still
            // highlights its swatch. A null selected matches none.
            FilterChip(
                selected = swatch.wire == selected?.trim(),
                onClick = { onSelect(swatch.wire) },
                label = { Text(swatch.label) },
                modifier = Modifier.testTag(TestTags.diaperColorChip(swatch.wire)),
                leadingIcon = { ColorSwatchDot(swatch.color) },
            )
        }
    }
}
