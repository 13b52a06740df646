package app.dravato.ui.dashboard

/**
 * Each argument fills the UiTail field at the same position, so this order must match its
 * constructor.
 */
internal fun uiTail(
    panel: OpenPanel?,
    duplicatePrompt: DuplicatePrompt?,
    editState: EditState?,
    failureDialog: FailureDialogState?,
    tick: Int,
) = DashboardViewModel.UiTail(panel, duplicatePrompt, editState, failureDialog, tick)
