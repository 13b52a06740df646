/*
 * Groups the open panel, duplicate prompt, edit, failure dialog and window into one UiTail.
 */
package app.dravato.ui.dashboard

internal fun uiTail(
    panel: OpenPanel?,
    prompt: DuplicatePrompt?,
    edit: EditState?,
    failure: FailureDialogState?,
    window: Int,
) = DashboardViewModel.UiTail(panel, prompt, edit, failure, window)
