/*
 * Defines the strings that screens set as Compose test tags and that UI automation looks up,
 * grouped by path-like prefixes such as login/, dashboard/ and edit/. Fixed elements use
 * constants, while repeated elements get their tag from helpers that append a type, label, wire
 * value or local id to a fixed prefix. The code that sets a tag and the code that finds it must
 * use the same member, since any changed string stops the lookup from matching.
 */
package app.dravato.ui

/**
 * Compose test-tag strings used by the runtime UI and by UI automation.
 */
object TestTags {
    // Login
    const val LOGIN = "login"
    const val LOGIN_LOGO = "login/logo"
    const val LOGIN_MODE_CLOUD = "login/mode_cloud"
    const val LOGIN_MODE_SERVER = "login/mode_server"
    const val LOGIN_MODE_DEVICE = "login/mode_device"
    const val LOGIN_SERVER_URL = "login/server_url"
    const val LOGIN_CONTINUE = "login/continue"
    const val LOGIN_USERNAME = "login/username"
    const val LOGIN_PASSWORD = "login/password"
    const val LOGIN_SUBMIT = "login/submit"
    const val LOGIN_ERROR_BANNER = "login/error_banner"
    const val LOGIN_CONTACT_EMAIL = "login/contact_email"
    const val LOGIN_CLEARTEXT_DIALOG = "login/cleartext_dialog"
    const val LOGIN_CLEARTEXT_CONTINUE = "login/cleartext_continue"
    const val LOGIN_SERVER_VERIFIED = "login/server_verified"
    const val LOGIN_ADVANCED_TOGGLE = "login/advanced_toggle"
    const val LOGIN_API_KEY = "login/api_key"
    const val LOGIN_BACK = "login/back"
    const val LOGIN_CHILD_NAME = "login/child_name"
    const val LOGIN_CHILD_BIRTH_DATE = "login/child_birth_date"
    const val LOGIN_CHILD_DATE_PICK = "login/child_date_pick"
    const val LOGIN_CHILD_SUBMIT = "login/child_submit"
    const val LOGIN_CLOUD_USERNAME = "login/cloud_username"
    const val LOGIN_CLOUD_PASSWORD = "login/cloud_password"
    const val LOGIN_CLOUD_SUBMIT = "login/cloud_submit"
    const val LOGIN_CLOUD_SERVICE_NOTICE = "login/cloud_service_notice"
    /**
     * Adds a third path segment, and LOGIN_CLOUD_TAB_CREATE below shares the login/cloud_tab/
     * prefix, so a prefix match on it finds both tabs.
     */
    const val LOGIN_CLOUD_TAB_SIGNIN = "login/cloud_tab/sign_in"

    // Cloud signup passphrase
    const val LOGIN_CLOUD_PASSPHRASE = "login/cloud_passphrase"
    const val LOGIN_CLOUD_PASSPHRASE_WARNING = "login/cloud_passphrase_warning"
    const val LOGIN_CLOUD_PASSPHRASE_GENERATE = "login/cloud_passphrase_generate"
    const val LOGIN_CLOUD_PASSPHRASE_REGEN = "login/cloud_passphrase_regen"
    const val LOGIN_CLOUD_PASSPHRASE_CUSTOM = "login/cloud_passphrase_custom"
    const val LOGIN_CLOUD_PASSPHRASE_VERIFY = "login/cloud_passphrase_verify"
    const val LOGIN_CLOUD_PASSPHRASE_CONTINUE = "login/cloud_passphrase_continue"
    const val LOGIN_CLOUD_PASSPHRASE_BACK = "login/cloud_passphrase_back"
    const val LOGIN_BACKGROUND_ART = "login/background_art"
    const val LOGIN_CLOUD_TAB_CREATE = "login/cloud_tab/create"

    // Dashboard
    const val DASHBOARD = "dashboard"
    const val DASHBOARD_CHILD_SWITCHER = "dashboard/child_switcher"
    const val DASHBOARD_SYNC_CHIP = "dashboard/sync_chip"
    const val DASHBOARD_OVERFLOW = "dashboard/overflow"
    const val DASHBOARD_REFRESH = "dashboard/refresh"
    const val DASHBOARD_TIMELINE = "dashboard/timeline"
    const val DASHBOARD_EMPTY_TIMELINE = "dashboard/empty_timeline"
    /**
     * Has no per-day part, unlike timelineRow, so it cannot tell one day header from another.
     */
    const val DAY_HEADER = "dashboard/day_header"

    // Create panel
    const val PANEL_SAVE = "dashboard/panel/save"
    const val PANEL_CLOSE = "dashboard/panel/close"
    const val PANEL_NOTE_TEXT = "dashboard/panel/note_text"

    // Diaper panel
    const val PANEL_WET = "dashboard/panel/wet"
    const val PANEL_SOLID = "dashboard/panel/solid"
    const val PANEL_COLOR_SLIDER = "dashboard/panel/color_slider"
    const val PANEL_NOTE = "dashboard/panel/note"

    const val PANEL_TEXT = "dashboard/panel/text"

    const val PANEL_MILESTONE = "dashboard/panel/milestone"

    const val PANEL_FEEDING_SUMMARY = "dashboard/panel/feeding_summary"

    const val PANEL_AMOUNT = "dashboard/panel/amount"

    const val PANEL_STARTED_AGO = "dashboard/panel/started_ago"
    /**
     * DUPLICATE_ADD extends this path, so a prefix match on the dialog tag also matches its add
     * button.
     */
    const val DUPLICATE_DIALOG = "dashboard/duplicate_dialog"
    const val DUPLICATE_ADD = "dashboard/duplicate_dialog/add"

    // Stop-timer dialog (3-action: Save / Discard / Keep)
    const val STOP_DIALOG = "dashboard/stop_dialog"

    // Started-ago time picker
    const val PANEL_STARTED_PICK = "dashboard/panel/started_pick"
    const val PANEL_STARTED_ADJUST = "dashboard/panel/started_adjust"

    // Edit bottom sheet
    const val FAILURE_DIALOG = "edit/failure_dialog"

    const val EDIT_SHEET = "edit/sheet"
    const val EDIT_SAVE = "edit/save"
    const val EDIT_DELETE = "edit/delete"
    const val EDIT_RETRY = "edit/retry"

    // Delete confirmation dialog
    const val EDIT_DELETE_CONFIRM = "edit/delete_confirm"

    // Validation banner
    const val EDIT_VALIDATION = "edit/validation"
    /**
     * Badge tags use the dashboard/ prefix even though they are listed after the edit tags.
     */
    const val BADGE_PENDING = "dashboard/badge_pending"
    const val BADGE_FAILED = "dashboard/badge_failed"
    /**
     * The three stop-dialog button tags extend STOP_DIALOG's path with save, discard and keep.
     */
    const val STOP_DIALOG_SAVE = "dashboard/stop_dialog/save"
    const val STOP_DIALOG_DISCARD = "dashboard/stop_dialog/discard"
    const val STOP_DIALOG_KEEP = "dashboard/stop_dialog/keep"

    // Parameterized helpers — type identifies the chip or card
    fun quickAction(type: String) = "dashboard/quick_action/$type"

    fun timerCard(type: String) = "dashboard/timer/$type"

    /**
     * Nests under the matching timerCard tag: for type "x" the card is "dashboard/timer/x" and its
     * save button is "dashboard/timer/x/save".
     */
    fun timerSave(type: String) = "dashboard/timer/$type/save"

    /**
     * Uses the same prefix as the fixed PANEL_ constants, so a type of "save" or "note" yields
     * exactly PANEL_SAVE or PANEL_NOTE, and that panel would share a tag with the fixed element.
     */
    fun panel(type: String) = "dashboard/panel/$type"

    /**
     * The label is inserted unchanged: "15" gives "dashboard/panel/started_step/15", and a label
     * containing a slash adds extra path segments.
     */
    fun startedAgoStep(label: String) = "dashboard/panel/started_step/$label"

    /**
     * The wire argument is appended unchanged, and the three chip helpers differ only in the
     * segment before it.
     */
    fun feedingTypeChip(wire: String) = "dashboard/panel/feeding_type/$wire"

    fun feedingMethodChip(wire: String) = "dashboard/panel/feeding_method/$wire"

    fun diaperColorChip(wire: String) = "dashboard/panel/color/$wire"

    /**
     * Each row's tag contains its localUuid, so "u1" gives "dashboard/timeline/u1" under
     * DASHBOARD_TIMELINE's prefix, and rows with equal ids share a tag.
     */
    fun timelineRow(localUuid: String) = "dashboard/timeline/$localUuid"
}
