package app.dravato.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dravato.data.auth.LoginError
import app.dravato.data.auth.LoginFlow
import app.dravato.data.auth.LoginResult
import app.dravato.data.auth.UrlVerifyResult
import app.dravato.data.backend.Backend
import app.dravato.data.cloud.CloudAuth
import app.dravato.data.cloud.CloudError
import app.dravato.data.cloud.CloudLoginResult
import app.dravato.data.prefs.SessionStore
import app.dravato.domain.PassphraseGenerator
import app.dravato.domain.model.Child
import app.dravato.log.BbLog
import java.time.LocalDate
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val loginFlow: LoginFlow,
    private val sessionStore: SessionStore,
    /**
     * Persists a first child locally and returns it. The default throws so a
     * device-mode child-name step can never silently drop the child.
     */
    private val onCreateLocalChild: suspend (name: String, birthDate: String) -> Child = { _, _ ->
        error("onCreateLocalChild not wired")
    },
    /**
     * When non-null the cloud login/signup UI is offered. Null → cloud hidden
     * and unreachable.
     */
    private val cloudAuth: CloudAuth? = null,
    /**
     * Turns the cloud DEK bytes returned by [CloudAuth] into the string stored
     * with the cloud session. The default returns an empty string.
     */
    private val vaultCloudDek: suspend (ByteArray) -> String = { "" },
    private val cloudHasChildren: suspend () -> Boolean = { false },
    /**
     * Pushes a freshly-created child to the cloud. Default no-op so cloud-free
     * wiring is unaffected.
     */
    private val onCloudChildCreated: suspend (Child) -> Unit = {},
) : ViewModel() {

    // cloudAvailable is fixed at construction and drives the CLOUD guard in onModeSelected.
    private val _uiState = MutableStateFlow(
        LoginUiState(cloudAvailable = cloudAuth != null),
    )
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    // replay = 0 keeps a past SignedIn from being replayed to a collector that subscribes later.
    // One buffer slot with DROP_OLDEST means tryEmit never suspends and never fails. An event
    // emitted while nothing is collecting is dropped.
    private val _events = MutableSharedFlow<LoginEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<LoginEvent> = _events.asSharedFlow()

    /**
     * Whether the user has already acknowledged the cleartext warning
     * (Continue-anyway on the cleartext dialog). Cleared again when the
     * user cancels the dialog.
     */
    private var cleartextAcknowledged: Boolean = false

    init {
        viewModelScope.launch {
            // Pre-seed blank fields from any persisted session so returning users see their
            // last-used server URL and usernames without retyping.
            val stored = sessionStore.sessionFlow.firstOrNull()
            // firstOrNull gives null when the flow completes without a value. ifBlank keeps
            // anything the user typed before this read finished.
            if (stored != null) {
                _uiState.update {
                    it.copy(
                        serverUrl = it.serverUrl.ifBlank { stored.serverUrl.orEmpty() },
                        username = it.username.ifBlank { stored.username.orEmpty() },
                        cloudUsername = it.cloudUsername.ifBlank { stored.cloudUsername.orEmpty() },
                        // An expired session shows the banner; for BabyBuddy it also
                        // forces a server-mode re-login from the URL step.
                        banner = if (stored.sessionExpired) LoginBanner.SESSION_EXPIRED else it.banner,
                        sessionExpired = stored.sessionExpired,
                        mode = if (stored.sessionExpired && stored.backend == Backend.BABYBUDDY) LoginMode.SERVER else it.mode,
                        step = if (stored.sessionExpired && stored.backend == Backend.BABYBUDDY) LoginStep.URL else it.step,
                    )
                }
            }
        }
        viewModelScope.launch {
            // Keep watching the session: a signed-in → signed-out edge (without
            // expiry) resets the wizard, and an expired session shows the banner
            // once while no banner is visible.
            var wasLoggedIn: Boolean? = null
            // wasLoggedIn starts null, so the first emission can never count as an edge. A
            // signed-out first session therefore never wipes the fields pre-seeded above.
            sessionStore.sessionFlow.collect { session ->
                val edge = wasLoggedIn == true && !session.isLoggedIn && !session.sessionExpired
                // The new value is stored before acting, so an edge fires once per signed-in to
                // signed-out transition.
                wasLoggedIn = session.isLoggedIn
                if (edge) {
                    // Erase entered credentials on edge, keeping only the
                    // stored server URL and usernames.
                    _uiState.update {
                        // Every field returns to its initial value except the server URL and the
                        // usernames, which come from the new session, not from what was typed.
                        it.copy(
                            serverUrl = session.serverUrl.orEmpty(),
                            username = session.username.orEmpty(),
                            password = "",
                            passwordVisible = false,
                            submitting = false,
                            banner = null,
                            httpErrorStatus = 0,
                            sessionExpired = false,
                            cleartextWarningVisible = false,
                            apiKeyMode = false,
                            apiKey = "",
                            step = LoginStep.MODE,
                            mode = LoginMode.SERVER,
                            verifying = false,
                            verifiedServerUrl = "",
                            childName = "",
                            childBirthDate = "",
                            cloudTab = CloudTab.SIGN_IN,
                            cloudUsername = session.cloudUsername.orEmpty(),
                            cloudPassword = "",
                            cloudPassphrase = "",
                            cloudPassphraseVisible = false,
                            contactEmail = "",
                            cloudCreatePassphrase = "",
                            cloudCreatePassphraseCustom = false,
                            cloudPassphraseStep = PassphraseStep.GENERATE,
                            cloudPassphraseVerify = "",
                            pendingCloudChildSetup = false,
                        )
                    }
                }
                // This re-applies on every expired emission whenever no banner is showing.
                // Clearing the banner while the stored session is still expired lets the next
                // emission bring it back.
                if (session.sessionExpired && _uiState.value.banner == null) {
                    _uiState.update {
                        it.copy(
                            banner = LoginBanner.SESSION_EXPIRED,
                            sessionExpired = true,
                            mode = if (session.backend == Backend.BABYBUDDY) LoginMode.SERVER else it.mode,
                            step = when (session.backend) {
                                Backend.BABYBUDDY -> LoginStep.URL
                                else -> it.step
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Pick one of the three connection routes from the mode chooser.
     *
     * - [LoginMode.DEVICE] → step to [LoginStep.DEVICE_CHILD] to name the first child.
     * - [LoginMode.SERVER] → step to [LoginStep.URL].
     * - [LoginMode.CLOUD] → step to [LoginStep.CLOUD_ENTRY] (only when cloud is available).
     *
     * Switching modes clears any [LoginBanner] and expired-session flag left
     * over from a prior attempt so the new flow renders clean.
     */
    fun onModeSelected(mode: LoginMode) {
        // Cloud cannot be entered when no CloudAuth was supplied.
        if (mode == LoginMode.CLOUD && !_uiState.value.cloudAvailable) return
        val nextStep = when (mode) {
            LoginMode.DEVICE -> LoginStep.DEVICE_CHILD
            LoginMode.SERVER -> LoginStep.URL
            LoginMode.CLOUD -> LoginStep.CLOUD_ENTRY
        }
        _uiState.update {
            it.copy(
                mode = mode,
                step = nextStep,
                banner = null,
                sessionExpired = false,
            )
        }
    }

    /**
     * Back to MODE without changing the selected mode. Also clears any
     * [LoginBanner] and a pending cloud child setup.
     */
    fun onBackToMode() {
        // With pendingCloudChildSetup cleared, a child named after this goes through
        // saveDeviceSession in startTracking rather than the cloud push.
        _uiState.update { it.copy(step = LoginStep.MODE, banner = null, pendingCloudChildSetup = false) }
    }

    /**
     * Back to URL. Keeps the server URL the user entered and clears any
     * [LoginBanner].
     */
    fun onBackToUrl() {
        _uiState.update { it.copy(step = LoginStep.URL, banner = null) }
    }

    // --- Device-scoped mode: first child + tracking gate ----------

    /** Edit the first-child name (blank until entered). */
    fun onChildNameChange(value: String) {
        _uiState.update { it.copy(childName = value, banner = null) }
    }

    /** Set the first-child birth date as an ISO `YYYY-MM-DD` string. */
    fun onChildBirthDateChange(isoDate: String) {
        _uiState.update { it.copy(childBirthDate = isoDate, banner = null) }
    }

    /**
     * Enter tracking: guard on [LoginUiState.canStartTracking], persist the
     * child locally via [onCreateLocalChild], then mark the app signed-in and
     * signal [LoginEvent.SignedIn]. A blank birth date defaults to today. When
     * tracking can't start or a submit is in flight this is a no-op.
     */
    fun startTracking() {
        val state = _uiState.value
        // The snapshot taken above is what the coroutine uses, so edits made after tapping are
        // ignored. The submitting flag keeps a second tap from creating a second child.
        if (!state.canStartTracking || state.submitting) return
        _uiState.update { it.copy(submitting = true, banner = null) }
        viewModelScope.launch {
            // LocalDate.now() uses the system default time zone and prints as ISO yyyy-MM-dd, the
            // same shape onChildBirthDateChange expects.
            val birthDate = state.childBirthDate.ifBlank { LocalDate.now().toString() }
            val child = onCreateLocalChild(state.childName, birthDate)
            // pendingCloudChildSetup is set only by doCloudAuth after saveCloudLogin. Saving a
            // device session here would replace that cloud session.
            if (state.pendingCloudChildSetup) {
                // Stay in the cloud session; a failed push leaves the child local-only.
                try {
                    onCloudChildCreated(child)
                } catch (e: Exception) {
                    BbLog.d(BbLog.TAG_LOGIN, "cloud child push failed (child stays local-only): ${e.javaClass.simpleName}")
                }
            } else {
                sessionStore.saveDeviceSession()
            }
            // The flag is reset so a later pass through DEVICE_CHILD takes the device-session
            // path.
            _uiState.update { it.copy(submitting = false, pendingCloudChildSetup = false) }
            _events.tryEmit(LoginEvent.SignedIn)
        }
    }

    fun onServerUrlChange(value: String) {
        _uiState.update { it.copy(serverUrl = value, banner = null, sessionExpired = false) }
    }

    fun onUsernameChange(value: String) {
        _uiState.update { it.copy(username = value, banner = null, sessionExpired = false) }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, banner = null, sessionExpired = false) }
    }

    fun onPasswordVisibilityToggle() {
        _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    fun onApiKeyModeToggle() {
        _uiState.update {
            // Toggling always empties the key, so a key typed in one mode never carries over.
            it.copy(apiKeyMode = !it.apiKeyMode, apiKey = "", banner = null, sessionExpired = false)
        }
    }

    fun onApiKeyChange(value: String) {
        _uiState.update { it.copy(apiKey = value, banner = null, sessionExpired = false) }
    }

    fun onContinueFromUrl() {
        val state = _uiState.value
        // The verifying guard stops a second verify from starting while one is in flight.
        if (state.step != LoginStep.URL || state.verifying || state.serverUrl.isBlank()) return

        // Surface the cleartext-http warning before verifying, unless the
        // user has already accepted it.
        if (state.isCleartext && !cleartextAcknowledged) {
            _uiState.update { it.copy(cleartextWarningVisible = true) }
            return
        }

        _uiState.update { it.copy(verifying = true, banner = null) }
        viewModelScope.launch {
            // The raw URL is verified, but the normalized URL, when there is one, is what gets
            // recorded as verified.
            when (val result = loginFlow.verifyUrl(state.serverUrl)) {
                is UrlVerifyResult.Reached -> {
                    _uiState.update {
                        it.copy(
                            verifying = false,
                            step = LoginStep.CREDENTIALS,
                            verifiedServerUrl = state.normalizedServer?.url ?: state.serverUrl,
                        )
                    }
                }
                is UrlVerifyResult.HttpError ->
                    _uiState.update {
                        it.copy(
                            verifying = false,
                            httpErrorStatus = result.status,
                            // An HTTP error still means the server answered,
                            // so advance to CREDENTIALS.
                            step = LoginStep.CREDENTIALS,
                            verifiedServerUrl = state.normalizedServer?.url ?: state.serverUrl,
                        )
                    }
                // Unreachable leaves the step at URL so the address can be corrected.
                UrlVerifyResult.Unreachable ->
                    _uiState.update { it.copy(verifying = false, banner = LoginBanner.UNREACHABLE) }
            }
        }
    }

    fun submit() {
        val state = _uiState.value
        when (state.step) {
            LoginStep.CREDENTIALS -> {
                // The same cleartext gate as the URL step. Once accepted there, it is not shown
                // again here.
                if (!state.canSubmit) return
                if (state.isCleartext && !cleartextAcknowledged) {
                    _uiState.update { it.copy(cleartextWarningVisible = true) }
                    return
                }
                // apiKeyMode picks token login. The apiKey field is cleared whenever the mode
                // toggles.
                if (state.apiKeyMode) doTokenLogin() else doLogin()
            }
            LoginStep.CLOUD_ENTRY -> submitCloud()
            // Other steps have no submit.
            else -> Unit
        }
    }

    /**
     * The user accepted the cleartext-http warning. Marks acknowledgement,
     * dismisses the dialog, and re-runs the login (CREDENTIALS step) or
     * [onContinueFromUrl] (URL step) that the warning interrupted.
     */
    fun onCleartextContinue() {
        // The flag is set before re-running, so onContinueFromUrl and the login do not raise the
        // dialog again. The CREDENTIALS branch calls the login directly, without the canSubmit
        // check in submit.
        cleartextAcknowledged = true
        _uiState.update { it.copy(cleartextWarningVisible = false) }
        when (_uiState.value.step) {
            LoginStep.CREDENTIALS -> {
                if (_uiState.value.apiKeyMode) doTokenLogin() else doLogin()
            }
            LoginStep.URL -> onContinueFromUrl()
            else -> Unit
        }
    }

    /**
     * The user dismissed the cleartext-http warning. Typed input is
     * preserved; the dialog is cleared so they can fix the URL.
     */
    fun onCleartextCancel() {
        cleartextAcknowledged = false
        _uiState.update { it.copy(cleartextWarningVisible = false) }
    }

    private fun doLogin() {
        val state = _uiState.value
        // Callers gate on canSubmit or an explicit acknowledgement. No submitting check is made
        // here.
        _uiState.update { it.copy(submitting = true, banner = null) }
        viewModelScope.launch {
            val result = loginFlow.login(
                serverUrl = state.serverUrl,
                username = state.username,
                password = state.password,
            )
            handleLoginResult(result)
        }
    }

    private fun doTokenLogin() {
        val state = _uiState.value
        _uiState.update { it.copy(submitting = true, banner = null) }
        viewModelScope.launch {
            val result = loginFlow.loginWithToken(
                serverUrl = state.serverUrl,
                apiKey = state.apiKey,
            )
            handleLoginResult(result)
        }
    }

    private fun handleLoginResult(result: LoginResult) {
        when (result) {
            is LoginResult.Success -> {
                _uiState.update { it.copy(submitting = false, banner = null) }
                // submitting is reset before the event, so the state no longer reads submitting
                // when SignedIn arrives.
                _events.tryEmit(LoginEvent.SignedIn)
            }
            is LoginResult.Failure -> {
                val banner = when (result.error) {
                    LoginError.Unreachable -> LoginBanner.UNREACHABLE
                    LoginError.BadCredentials -> LoginBanner.BAD_CREDENTIALS
                    LoginError.NoChildren -> LoginBanner.NO_CHILDREN
                    is LoginError.HttpError -> LoginBanner.HTTP_ERROR
                }
                // 0 means there is no HTTP status to show. Only HttpError carries one.
                val status = (result.error as? LoginError.HttpError)?.status ?: 0
                _uiState.update {
                    it.copy(submitting = false, banner = banner, httpErrorStatus = status)
                }
            }
        }
    }

    // ---- Cloud account (sign in + create) ----

    /** Switch the cloud entry tab. */
    fun onCloudTabChange(tab: CloudTab) {
        // MutableStateFlow.update can re-run this lambda under contention, so generate() may run
        // more than once. The value from the winning attempt is the one kept.
        _uiState.update {
            var next = it.copy(cloudTab = tab, banner = null)
            // Landing on CREATE-ACCOUNT without a passphrase seeds a generated one.
            if (tab == CloudTab.CREATE_ACCOUNT && next.cloudCreatePassphrase.isBlank()) {
                next = next.copy(
                    cloudCreatePassphrase = PassphraseGenerator.generate(),
                )
            }
            next
        }
    }

    fun onCloudUsernameChange(value: String) = _uiState.update { it.copy(cloudUsername = value, banner = null) }
    fun onCloudPasswordChange(value: String) = _uiState.update { it.copy(cloudPassword = value, banner = null) }
    fun onContactEmailChange(value: String) = _uiState.update { it.copy(contactEmail = value, banner = null) }
    fun onCloudPassphraseChange(value: String) = _uiState.update { it.copy(cloudPassphrase = value, banner = null) }
    fun onCloudPassphraseVisibilityToggle() =
        _uiState.update { it.copy(cloudPassphraseVisible = !it.cloudPassphraseVisible) }
    fun onCloudCreatePassphraseChange(value: String) =
        _uiState.update { it.copy(cloudCreatePassphrase = value, banner = null) }

    // ---- Create-account passphrase sub-flow ----

    fun onCloudPassphraseRegenerate() = _uiState.update { state ->
        if (state.cloudTab != CloudTab.CREATE_ACCOUNT || state.cloudCreatePassphraseCustom) {
            state
        } else {
            state.copy(
                banner = null,
                cloudCreatePassphrase = PassphraseGenerator.generate(),
                cloudPassphraseVerify = "",
            )
        }
    }

    // The field is emptied and hidden so the user types their own. The custom flag then blocks
    // regeneration.
    fun onCloudPassphraseCreateOwn() = _uiState.update { state ->
        if (state.cloudTab != CloudTab.CREATE_ACCOUNT) {
            state
        } else {
            state.copy(
                banner = null,
                cloudPassphraseVisible = false,
                cloudCreatePassphrase = "",
                cloudCreatePassphraseCustom = true,
                cloudPassphraseVerify = "",
            )
        }
    }

    /** GENERATE → VERIFY (only when the passphrase can be continued). */
    fun onCloudPassphraseContinue() {
        val state = _uiState.value
        // Moving to VERIFY always starts with an empty verify field.
        if (state.cloudTab != CloudTab.CREATE_ACCOUNT || !state.canContinuePassphrase) return
        _uiState.update {
            it.copy(cloudPassphraseStep = PassphraseStep.VERIFY, cloudPassphraseVerify = "", banner = null)
        }
    }

    fun onCloudPassphraseVerifyChange(value: String) =
        _uiState.update { it.copy(cloudPassphraseVerify = value, banner = null) }

    /** VERIFY → GENERATE (keeps the generated/custom passphrase). */
    fun onCloudPassphraseBack() {
        // This only moves backward from VERIFY. The passphrase is kept, and the verify text stays
        // until Continue clears it.
        if (_uiState.value.cloudPassphraseStep == PassphraseStep.VERIFY) {
            _uiState.update { it.copy(cloudPassphraseStep = PassphraseStep.GENERATE, banner = null) }
        }
    }

    /** Submit the active cloud tab: run signIn or signUp via [CloudAuth]. */
    private fun submitCloud() {
        // canSubmitCloud is checked again in doCloudAuth.
        if (!_uiState.value.canSubmitCloud) return
        doCloudAuth()
    }

    private fun doCloudAuth() {
        // With no CloudAuth nothing happens, and submitting is not set.
        val auth = cloudAuth ?: return
        val state = _uiState.value
        if (!state.canSubmitCloud) return
        _uiState.update { it.copy(submitting = true, banner = null) }
        viewModelScope.launch {
            val result = if (state.cloudTab == CloudTab.CREATE_ACCOUNT) {
                // Username and contact email are trimmed. The password and passphrase are sent
                // exactly as typed.
                auth.signUp(
                    username = state.cloudUsername.trim(),
                    password = state.cloudPassword,
                    passphrase = state.cloudCreatePassphrase,
                    contactEmail = state.contactEmail.trim(),
                )
            } else {
                auth.signIn(
                    username = state.cloudUsername.trim(),
                    password = state.cloudPassword,
                    passphrase = state.cloudPassphrase,
                )
            }
            when (result) {
                is CloudLoginResult.Failure -> {
                    // Each CloudError maps to one banner. HTTP also carries its status below.
                    val banner = when (result.error) {
                        CloudError.UNREACHABLE -> LoginBanner.UNREACHABLE
                        CloudError.BAD_CREDENTIALS -> LoginBanner.BAD_CREDENTIALS
                        CloudError.USERNAME_TAKEN -> LoginBanner.USERNAME_TAKEN
                        CloudError.WRONG_PASSPHRASE -> LoginBanner.WRONG_PASSPHRASE
                        is CloudError.HTTP -> LoginBanner.HTTP_ERROR
                    }
                    val status = (result.error as? CloudError.HTTP)?.status ?: 0
                    _uiState.update {
                        it.copy(submitting = false, banner = banner, httpErrorStatus = status)
                    }
                }
                is CloudLoginResult.Success -> {
                    // Convert the DEK bytes to the string stored with the cloud session.
                    val cloudDekB64 = vaultCloudDek(result.dek)
                    // The cloud session is saved before the children check, so it persists even
                    // when the flow continues to first-child setup.
                    sessionStore.saveCloudLogin(
                        token = result.token,
                        envelope = result.envelope,
                        username = result.username,
                        userId = result.userId,
                        vault = cloudDekB64,
                    )
                    // A new account has no children; a failed check fails open.
                    val hasChildren = if (state.cloudTab == CloudTab.CREATE_ACCOUNT) {
                        // A new account cannot have children yet, so there is no network check.
                        false
                    } else {
                        // Any exception counts as having children. SignedIn is then emitted and
                        // child setup is skipped.
                        try { cloudHasChildren() } catch (e: Exception) { BbLog.d(BbLog.TAG_LOGIN, "cloud hasChildren check failed (fail open): ${e.javaClass.simpleName}"); true }
                    }
                    _uiState.update {
                        if (hasChildren) {
                            it.copy(submitting = false, banner = null)
                        } else {
                            // No children yet: keep the cloud session and continue to
                            // first-child setup.
                            it.copy(
                                submitting = false,
                                banner = null,
                                pendingCloudChildSetup = true,
                                step = LoginStep.DEVICE_CHILD,
                            )
                        }
                    }
                    // SignedIn is emitted only after the state update. Without children it is left
                    // to startTracking once the first child is named.
                    if (hasChildren) _events.tryEmit(LoginEvent.SignedIn)
                }
            }
        }
    }
}
