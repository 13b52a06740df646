/*
 * Builds the main dashboard screen: a pull-to-refresh timeline, a header with a child switcher, a
 * sync chip and quick actions, and the dialogs and sheets that sit over them. All data comes from
 * the DashboardViewModel's uiState flow, and taps go back to it as method calls, so the screen
 * holds only transient UI flags. A one-second tick recomputes a server-clock "now" that drives
 * every elapsed-time label. View-model events, stop-guard requests and lifecycle resume or pause
 * are routed through effects that live as long as the screen is composed. HeaderRow lays out the
 * child switcher, the sync chip and the overflow menu.
 */
package app.dravato.ui.dashboard

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dravato.data.AppContainer
import app.dravato.data.backend.Backend
import app.dravato.domain.ElapsedTimeFormatter
import app.dravato.domain.model.Child
import app.dravato.domain.model.Event
import app.dravato.domain.model.RunningTimer
import app.dravato.log.BbLog
import app.dravato.ui.about.AboutDialog
import app.dravato.ui.about.HelpDialog
import app.dravato.ui.dialogTestTags
import app.dravato.ui.edit.QuickEditSheet
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the whole dashboard. onSignedOut runs when the view model emits SignedOut. onSignIn is
 * passed to the session-expired banner and defaults to doing nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    container: AppContainer,
    onSignedOut: () -> Unit,
    onSignIn: () -> Unit = {},
) {
    val context = LocalContext.current
    // The factory lambda runs only when no DashboardViewModel is stored yet for this owner, so the
    // container and context are captured at first creation and reused after that.
    val model: DashboardViewModel = viewModel { DashboardViewModel(container, context) }
    // Collection pauses while the lifecycle is below STARTED, so state updates are not drawn in
    // the background.
    val state by model.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on the loading flag, so the log line is written each time loading turns false,
    // including the first composition if loading is already false.
    LaunchedEffect(state.loading) {
        if (!state.loading) {
            BbLog.d(BbLog.TAG_START, "dashboard content ready")
        }
    }

    // Ticks once a second so elapsed times stay current.
    var tick by remember { mutableLongStateOf(0L) }
    // The loop ends only when the screen leaves composition and the effect is cancelled. delay can
    // drift, so a tick is at least one second apart, not exactly one second.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            tick++
        }
    }
    // now is re-read from the server clock only when tick changes. For example, a timer with
    // startedAtMillis 65,000 ms before now shows 65 s elapsed until the next tick.
    val now = remember(tick) { container.serverClock.nowMillis() }

    // Holds the running timer whose stop is waiting for the user to confirm, save or discard it in
    // the running-timer card. Null means no guard is shown.
    var stopGuardTimer by remember { mutableStateOf<RunningTimer?>(null) }
    // Each request replaces any earlier guard, so only the latest timer is guarded. A request is
    // consumed once held, so the same timer can be guarded again later.
    LaunchedEffect(Unit) {
        model.stopGuardRequests.collect {
            if (it != null) {
                stopGuardTimer = it
                model.consumeStopGuardRequest()
            }
        }
    }
    var showSignOutConfirm by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    // Local uuid of an entry the timeline should bring into view. It is set by EntryCreated
    // events, by the duplicate dialog's view-last button and by the failure dialog's clash link.
    var viewLastEntryUuid by remember { mutableStateOf<String?>(null) }

    // Refresh on first composition, then react to one-shot view-model events.
    LaunchedEffect(Unit) {
        // refresh is called before collecting because collect suspends for as long as the screen
        // is shown. Any call placed after it would never run.
        model.refresh()
        model.events.collect { event ->
            when (event) {
                is DashboardEvent.SignedOut -> onSignedOut()
                is DashboardEvent.EntryCreated -> viewLastEntryUuid = event.localUuid
                else -> Unit
            }
        }
    }
    // onAppResumed runs on each resume. onAppPaused runs on pause or when this effect leaves
    // composition, so the two calls stay paired.
    LifecycleResumeEffect(Unit) {
        model.onAppResumed()
        onPauseOrDispose { model.onAppPaused() }
    }
    // Once entries are listed, the view model decides whether the one-time hint is due.
    LaunchedEffect(state.timeline.isNotEmpty()) {
        // The key is a Boolean, so this effect reruns only when the timeline changes between empty
        // and non-empty, not on each new entry.
        if (state.timeline.isNotEmpty()) model.maybeShowLongPressHint()
    }
    LaunchedEffect(state.showLongPressHint) {
        // showSnackbar suspends until the snackbar is dismissed or times out. onLongPressHintShown
        // is reached only then, so the hint counts as shown only after it has been displayed.
        if (state.showLongPressHint) {
            snackbar.showSnackbar("Long-press an entry to open it in the Baby Buddy web app.")
            model.onLongPressHintShown()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val pullState = rememberPullToRefreshState()
        // The indicator slot is given an empty composable, so the built-in spinner is not drawn.
        // Only the haptic below and state.refreshing signal a refresh.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { model.refresh() },
            modifier = Modifier.fillMaxSize().padding(padding).testTag("dashboard"),
            state = pullState,
            indicator = ComposableSingletonsDashboardScreenKt.emptyIndicator,
        ) {
            val density = LocalDensity.current
            val haptics = LocalHapticFeedback.current
            // Remembers whether the last pull reading was past the threshold, so one pull that
            // stays past it triggers only one haptic.
            var thresholdHapticFired by remember { mutableStateOf(false) }
            // Measured height of the header Surface in pixels. It stays 0 until the first layout
            // pass reports a size.
            var headerHeightPx by remember { mutableIntStateOf(0) }

            // Haptic tick once the pull crosses the refresh threshold.
            LaunchedEffect(pullState) {
                // The flow emits when the pull crosses the point where distanceFraction reaches 1.
                // The flag is reset to false when the pull falls back below it, so the next
                // crossing fires the haptic again.
                snapshotFlow { pullState.distanceFraction >= 1f }.collect { pastThreshold ->
                    if (pastThreshold && !thresholdHapticFired) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                    thresholdHapticFired = pastThreshold
                }
            }

            // Children of the Box are stacked in order, so the header Surface declared after the
            // timeline is drawn on top of it. The timeline's top padding keeps its first row clear
            // of the header.
            Box(modifier = Modifier.fillMaxSize().testTag("dashboard")) {
                // Only a timed panel with a running timer is shown inline as a card.
                val timerPanel =
                    state.openPanel?.takeIf { it.type.isTimed && it.timer != null }
                // Null tells TimelineSection that there is no card to show. Otherwise the lambda
                // composes the card with the timed panel that was found above.
                val runningTimerCard: (@Composable () -> Unit)? =
                    if (timerPanel == null) {
                        null
                    } else {
                        {
                            // The guard is read when the card composes. The three callbacks act on
                            // that captured timer, not on any later value of stopGuardTimer.
                            val guard = stopGuardTimer
                            val panelTimer = timerPanel.timer
                            // The card shows its guard prompt only when the guarded timer's
                            // localId matches the panel's timer. The callbacks are, in order: save
                            // the guarded timer, close the prompt, and discard the guarded timer.
                            // Each one clears the guard.
                            RunningTimerCard(
                                timerPanel,
                                now,
                                model.isPanelSaveEnabled(timerPanel),
                                model,
                                guard != null && panelTimer != null && guard.localId == panelTimer.localId,
                                {
                                    if (guard != null) {
                                        model.saveRunningTimer(guard)
                                    }
                                    stopGuardTimer = null
                                },
                                { stopGuardTimer = null },
                                {
                                    if (guard != null) {
                                        model.discardTimer(guard)
                                    }
                                    stopGuardTimer = null
                                },
                            )
                        }
                    }
                // Arguments are passed by position: entries, total count, the older-page loading
                // flag, the tap handler, the long-press handler, the failure-badge handler and the
                // load-older handler.
                TimelineSection(
                    state.timeline,
                    state.totalTimelineCount,
                    state.loadingOlder,
                    model::onTimelineRowTapped,
                    { event: Event ->
                        // Long-press opens the entry in the web app when it has a URL.
                        val url = model.webUrlFor(event)
                        // A null URL shows the snackbar only for the BABYBUDDY backend. For any
                        // other backend the long-press does nothing.
                        if (url == null) {
                            if (state.backend == Backend.BABYBUDDY) {
                                scope.launch {
                                    snackbar.showSnackbar(
                                        "Open the web app to view this entry.",
                                    )
                                }
                            }
                        } else {
                            // runCatching discards any exception from startActivity, such as no
                            // app being able to open the URL, so a failed launch leaves the screen
                            // as it was.
                            runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                                )
                            }
                        }
                    },
                    model::onFailureBadgeTapped,
                    { model.loadOlder() },
                    Modifier.fillMaxSize().semantics {
                        // Gives accessibility services a Refresh action as an alternative to the
                        // pull gesture. Returning true reports the action as handled.
                        customActions = listOf(
                            CustomAccessibilityAction("Refresh") {
                                model.refresh()
                                true
                            },
                        )
                    },
                    viewLastEntryUuid,
                    runningTimerCard,
                    with(density) { headerHeightPx.toDp() } + 8.dp,
                )
                // onSizeChanged feeds headerHeightPx, which becomes the timeline's top offset plus
                // 8 dp. For example, 420 px at density 2.625 gives 160 dp, so the offset is 168
                // dp.
                Surface(
                    modifier = Modifier.fillMaxWidth().onSizeChanged { headerHeightPx = it.height },
                    shape = RectangleShape,
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 3.dp,
                    shadowElevation = 3.dp,
                ) {
                    Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp)) {
                        HeaderRow(
                            children = state.children,
                            activeChild = state.activeChild,
                            onSelectChild = model::selectChild,
                            onSignOut = { showSignOutConfirm = true },
                            onHelp = { showHelp = true },
                            onAbout = { showAbout = true },
                            syncChip = syncChipState(state.isOnline, state.syncing, state.showAllSynced),
                            onSyncChipTap = model::syncNow,
                        )
                        // The banner shows the count of entries not yet sent and offers sign-in
                        // through onSignIn.
                        if (state.sessionExpired) {
                            SessionExpiredBanner(state.unsentCount, onSignIn)
                        }
                        // Gets whether a child is selected, the set of running timer kinds, the
                        // open panel's type and a kind-to-duration map. If two running timers
                        // share a kind, associate keeps the last one in the map.
                        QuickActionsGrid(
                            state.activeChild != null,
                            state.runningTimers.map { it.kind }.toSet(),
                            state.openPanel?.type,
                            state.runningTimers.associate {
                                it.kind to ElapsedTimeFormatter.durationShort(now - it.startedAtMillis)
                            },
                            state.activeChild != null,
                            model::onQuickActionTap,
                        )
                    }
                }
            }
        }
    }

    // Non-timed panels open as a creation sheet.
    val openPanel = state.openPanel?.takeIf { !it.type.isTimed }
    // Only non-timed panels reach this sheet. A timed panel without a running timer shows neither
    // the card nor the sheet.
    if (openPanel != null) {
        CreateEntrySheet(openPanel, model.isPanelSaveEnabled(openPanel), model)
    }

    // Confirm hides the dialog before calling signOut. Leaving the screen waits for the SignedOut
    // event collected above.
    if (showSignOutConfirm) {
        AlertDialog(
            onDismissRequest = { showSignOutConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSignOutConfirm = false
                        model.signOut()
                    },
                    content = ComposableSingletonsDashboardScreenKt.signOutButtonLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showSignOutConfirm = false },
                    content = ComposableSingletonsDashboardScreenKt.cancelButtonLabel,
                )
            },
            title = ComposableSingletonsDashboardScreenKt.signOutDialogTitle,
            text = { Text(DashboardViewModel.signOutCopyFor(state.backend)) },
        )
    }
    // The dialog's dismiss callback clears the flag that shows it.
    if (showHelp) {
        HelpDialog { showHelp = false }
    }
    // Works like the help dialog, with its own flag.
    if (showAbout) {
        AboutDialog { showAbout = false }
    }

    // Duplicate-entry warning: Add proceeds, the other button jumps to the last entry.
    state.duplicatePrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = model::onDuplicateDismiss,
            confirmButton = {
                Button(
                    onClick = model::onDuplicateAdd,
                    modifier = Modifier.testTag("dashboard/duplicate_dialog/add"),
                    content = ComposableSingletonsDashboardScreenKt.addButtonLabel,
                )
            },
            modifier = Modifier.dialogTestTags().testTag("dashboard/duplicate_dialog"),
            dismissButton = {
                TextButton(
                    onClick = {
                        viewLastEntryUuid = prompt.lastEventLocalUuid
                        model.onDuplicateDismiss()
                    },
                    content = ComposableSingletonsDashboardScreenKt.viewLastEntryButtonLabel,
                )
            },
            title = ComposableSingletonsDashboardScreenKt.duplicateDialogTitle,
            text = { Text(prompt.message) },
        )
    }

    // The sheet stays while editState is non-null. Retry and delete target the edited event by its
    // local uuid, and the view model decides whether a draft is valid.
    state.editState?.let { editState ->
        QuickEditSheet(
            event = editState.event,
            draft = editState.draft,
            validationReason = model.editValidationReason(editState),
            nowMillis = now,
            failureReason = editState.failureReason,
            onDraftChange = model::onEditDraftChange,
            onStartTimeSet = model::onEditStartTimeSet,
            onEndTimeSet = model::onEditEndTimeSet,
            onSave = model::saveEdit,
            onRetry = { model.retryEvent(editState.event.localUuid) },
            onDelete = { model.deleteEvent(editState.event.localUuid) },
            onClose = model::closeEdit,
        )
    }

    // Choosing the clash link scrolls the timeline to the clashing entry through
    // viewLastEntryUuid. The dialog itself is closed only through dismissFailureDialog.
    state.failureDialog?.let { dialog ->
        FailureDialog(
            state = dialog,
            onEdit = model::editFromFailureDialog,
            onRetry = { model.retryEvent(dialog.event.localUuid) },
            onDelete = { model.deleteEvent(dialog.event.localUuid) },
            onShowClash = { clashUuid -> viewLastEntryUuid = clashUuid },
            onDismiss = model::dismissFailureDialog,
        )
    }
}

/**
 * The menu-open flags are kept here, so each menu's open state lasts only as long as this header
 * stays composed.
 */
@Composable
private fun HeaderRow(
    children: List<Child>,
    activeChild: Child?,
    onSelectChild: (String) -> Unit,
    onSignOut: () -> Unit,
    onHelp: () -> Unit,
    onAbout: () -> Unit,
    syncChip: SyncChipState,
    onSyncChipTap: () -> Unit,
) {
    // Open state of the child menu. It is set only from the switcher tap and cleared by dismiss or
    // by picking a child.
    var childMenuOpen by remember { mutableStateOf(false) }
    // Open state of the overflow menu.
    var overflowOpen by remember { mutableStateOf(false) }
    // The child switcher only opens when there is another child to pick.
    val canSwitch = children.size > 1
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // enabled=false already blocks clicks. The canSwitch check in onClick guards the same
            // case again.
            Surface(
                onClick = {
                    if (canSwitch) {
                        childMenuOpen = true
                    }
                },
                modifier = Modifier.testTag("dashboard/child_switcher"),
                enabled = canSwitch,
                shape = MaterialTheme.shapes.small,
                color = Color.Transparent,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Falls back to "No child" while no active child is set, for example before
                    // children have loaded.
                    Text(
                        text = activeChild?.firstName ?: "No child",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    if (canSwitch) {
                        // The trailing indicator glyph is drawn only when the menu can actually
                        // open.
                        Text(
                            text = "\u25be",
                            modifier = Modifier.padding(start = 2.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
            }
            DropdownMenu(
                expanded = childMenuOpen,
                onDismissRequest = { childMenuOpen = false },
            ) {
                // Every child is listed, including the active one. Picking the active child still
                // calls onSelectChild with its id.
                for (child in children) {
                    // The label joins first and last name with a space and skips a null part, so a
                    // child with no last name shows just the first name.
                    DropdownMenuItem(
                        text = { Text(listOfNotNull(child.firstName, child.lastName).joinToString(" ")) },
                        onClick = {
                            onSelectChild(child.id)
                            childMenuOpen = false
                        },
                    )
                }
            }
        }
        // The weighted empty Box takes up the remaining width, pushing the sync chip and overflow
        // button to the end of the row.
        Box(Modifier.weight(1f))
        // The chip's look comes from syncChipState in the caller. A tap asks the view model to
        // sync now.
        SyncStatusChip(syncChip, onSyncChipTap)
        Box {
            // Opening the menu only sets the flag. The three items below each close the menu
            // before calling their callback.
            TextButton(
                onClick = { overflowOpen = true },
                modifier = Modifier.testTag("dashboard/overflow"),
                content = ComposableSingletonsDashboardScreenKt.overflowButtonLabel,
            )
            DropdownMenu(
                expanded = overflowOpen,
                onDismissRequest = { overflowOpen = false },
            ) {
                // Sign-out only raises the confirmation dialog in DashboardScreen. The view model
                // is not called until that dialog is confirmed.
                DropdownMenuItem(
                    text = ComposableSingletonsDashboardScreenKt.signOutMenuText,
                    onClick = {
                        overflowOpen = false
                        onSignOut()
                    },
                )
                // Sets showHelp in the caller through onHelp.
                DropdownMenuItem(
                    text = ComposableSingletonsDashboardScreenKt.helpMenuText,
                    onClick = {
                        overflowOpen = false
                        onHelp()
                    },
                )
                // Sets showAbout in the caller through onAbout.
                DropdownMenuItem(
                    text = ComposableSingletonsDashboardScreenKt.aboutMenuText,
                    onClick = {
                        overflowOpen = false
                        onAbout()
                    },
                )
            }
        }
    }
}
