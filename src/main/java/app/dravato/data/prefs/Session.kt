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
    /** 클라우드 백엔드 로그인 아이디 (BabyBuddy 의 [username] 과 분리). */
    val cloudUsername: String?,
    val cloudUserId: String?,
    val cloudVault: String?,
) {
    /**
     * Only the active backend's own fields decide this; other backends' credentials are ignored.
     */
    val isLoggedIn: Boolean get() = when (backend) {
        // 로컬: initialized 가 true 일 때만 로그인 상태.
        Backend.LOCAL -> initialized
        // 클라우드: 토큰이 비어 있지 않을 때만 true.
        Backend.CLOUD -> !cloudToken.isNullOrBlank()
        // BabyBuddy needs both a non-blank key and server URL; either one null or blank means
        // logged out.
        Backend.BABYBUDDY -> !apiKey.isNullOrBlank() && !serverUrl.isNullOrBlank()
    }
}
