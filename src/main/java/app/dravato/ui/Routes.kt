package app.dravato.ui

/**
 * Navigation route strings.
 */
object Routes {
    /**
     * Same text as TestTags.LOGIN, but a separate constant; edit both if they must match.
     */
    const val LOGIN = "login"
    const val DASHBOARD = "dashboard"
}
