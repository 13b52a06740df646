package app.dravato.data.prefs

import app.dravato.data.backend.Backend

data class Session(
    val serverUrl: String?,
    val apiKey: String?,
    val username: String?,
    val activeChildId: String?,
    val serverOffsetMs: Long,
    val sessionExpired: Boolean,
    val backend: Backend,
    val initialized: Boolean,
    val cloudToken: String?,
    val cloudEnvelope: String?,
    /** The cloud backend's sign-in name, kept apart from the BabyBuddy [username]. */
    val cloudUsername: String?,
    val cloudUserId: String?,
    val cloudVault: String?,
) {
    /**
     * Only the active backend's own fields decide this; other backends' credentials are ignored.
     */
    val isLoggedIn: Boolean get() = when (backend) {
        // LOCAL is signed in only once initialized is true.
        Backend.LOCAL -> initialized
        // CLOUD is signed in only while its token is not blank.
        Backend.CLOUD -> !cloudToken.isNullOrBlank()
        // BabyBuddy needs both a non-blank key and server URL; either one null or blank means
        // logged out.
        Backend.BABYBUDDY -> !apiKey.isNullOrBlank() && !serverUrl.isNullOrBlank()
    }
}
