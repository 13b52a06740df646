package app.dravato.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

/** Exposes test tags inside dialog windows as view resource-ids. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.dialogTestTags(): Modifier =
    semantics(
        mergeDescendants = false,
    ) {
        // Lets UI Automator find testTag values in this subtree as resource-ids.
        testTagsAsResourceId = true
    }
