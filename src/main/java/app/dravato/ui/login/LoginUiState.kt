package app.dravato.ui.login

import app.dravato.domain.NormalizedServerUrl
import app.dravato.domain.normalizeServerUrl
import java.time.LocalDate

/**
 * Every gate below is derived from the fields on each read, so copying the state cannot leave a
 * gate stale.
 */
data class LoginUiState(
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val passwordVisible: Boolean = false,
    val submitting: Boolean = false,
    val banner: LoginBanner? = null,
    val httpErrorStatus: Int = 0,
    /** Fields pre-filled from persisted session data. */
    val sessionPrefill: Boolean = false,
    val cleartextWarningVisible: Boolean = false,
    /** The stored session expired; cleared once the user edits or picks a mode. */
    val sessionExpired: Boolean = false,
    /** API-key mode on the CREDENTIALS step. */
    val apiKeyMode: Boolean = false,
    val apiKey: String = "",
    /** Which wizard screen is showing. */
    val step: LoginStep = LoginStep.MODE,
    /** Which path the user picked on the picker screen. */
    val mode: LoginMode = LoginMode.SERVER,
    /** True while the typed URL is being reachability-probed before advancing. */
    val verifying: Boolean = false,
    /** The normalized URL that passed reachability verification. */
    val verifiedServerUrl: String = "",
    /** First-run child profile: name is required, birth date optional. */
    val childName: String = "",
    /** ISO yyyy-MM-dd. Blank = skipped. */
    val childBirthDate: String = "",
    // ---- Dravato cloud account path ----
    val cloudTab: CloudTab = CloudTab.SIGN_IN,
    val cloudUsername: String = "",
    val cloudPassword: String = "",
    /** Sign-in tab passphrase. */
    val cloudPassphrase: String = "",
    val cloudPassphraseVisible: Boolean = false,
    /** Create-tab only: optional contact email. */
    val contactEmail: String = "",
    /** Create-tab passphrase, either generated or custom-entered, and its
     *  GENERATE → VERIFY flow. */
    val cloudCreatePassphrase: String = "",
    val cloudCreatePassphraseCustom: Boolean = false,
    val cloudPassphraseStep: PassphraseStep = PassphraseStep.GENERATE,
    val cloudPassphraseVerify: String = "",
    /** Whether the cloud account path is available. */
    val cloudAvailable: Boolean = false,
    /** Set when the first-run child setup should run after the cloud login lands. */
    val pendingCloudChildSetup: Boolean = false,
) {
    /** Continue needs only a non-blank URL and no verification in progress. */
    val canContinue: Boolean get() = !verifying && serverUrl.isNotBlank()

    /**
     * Recomputed on every access. Blank input yields null without calling the normalizer.
     */
    val normalizedServer: NormalizedServerUrl?
        get() = if (serverUrl.isBlank()) null else normalizeServerUrl(serverUrl)

    /** True when the normalized URL differs from what was typed. */
    val showNormalizationHint: Boolean
        get() {
            val n = normalizedServer ?: return false
            // Compared against the trimmed input, so leading or trailing spaces alone never show
            // the hint.
            return n.url != serverUrl.trim()
        }

    /**
     * A null normalization counts as not cleartext, so blank input never triggers the cleartext
     * warning.
     */
    val isCleartext: Boolean get() = normalizedServer?.isCleartext == true

    /** Birth date may be skipped entirely; if typed it must parse and not be in
     *  the future. */
    val childBirthDateValid: Boolean
        get() = childBirthDate.isBlank() || runCatching {
            // LocalDate.parse accepts only ISO yyyy-MM-dd, and a malformed date throws, which
            // runCatching turns into false. isAfter is strict, so today's date is valid. now()
            // uses the device's default time zone.
            !LocalDate.parse(childBirthDate).isAfter(LocalDate.now())
        }.getOrDefault(false)

    /**
     * A blank birth date still allows tracking, because childBirthDateValid treats blank as
     * skipped.
     */
    val canStartTracking: Boolean get() = childName.isNotBlank() && childBirthDateValid

    /** Optional Create-tab email: valid when blank or containing "@". */
    val contactEmailValid: Boolean get() = contactEmail.isBlank() || contactEmail.contains("@")

    /** VERIFY-step mismatch warning: show only once the user has typed
     *  SOMETHING that doesn't match. Empty is not a mismatch — just keep typing. */
    val cloudVerifyMismatch: Boolean
        get() = cloudPassphraseStep == PassphraseStep.VERIFY &&
            cloudPassphraseVerify.isNotEmpty() &&
            cloudPassphraseVerify != cloudCreatePassphrase

    /** Continue past GENERATE: a generated passphrase is already non-blank; a
     *  custom one must be at least 8 characters. */
    val canContinuePassphrase: Boolean
        get() = !cloudCreatePassphrase.isBlank() &&
            (!cloudCreatePassphraseCustom || cloudCreatePassphrase.length >= 8)

    /** Gate for the cloud submit. Sign-in tab: credentials + passphrase.
     *  Create tab: credentials + email syntax validity + a re-entered passphrase
     *  matching on the VERIFY step. */
    val canSubmitCloud: Boolean
        get() {
            // Returning false while submitting blocks a second submit, and the step check keeps
            // cloud fields from enabling submit on any other screen.
            if (submitting || step != LoginStep.CLOUD_ENTRY) return false
            return if (cloudTab == CloudTab.SIGN_IN) {
                // The sign-in tab ignores the email and create-passphrase fields. isNotBlank
                // rejects whitespace-only input.
                cloudUsername.isNotBlank() && cloudPassword.isNotBlank() &&
                    cloudPassphrase.isNotBlank()
            } else {
                // Create tab: the re-entered passphrase on the VERIFY step must match.
                cloudPassphraseStep == PassphraseStep.VERIFY &&
                    cloudUsername.isNotBlank() && cloudPassword.isNotBlank() &&
                    contactEmailValid && cloudCreatePassphrase.isNotBlank() &&
                    cloudPassphraseVerify == cloudCreatePassphrase
            }
        }

    /** Gate for the manual SERVER-URL path. PASSWORD mode needs all three
     *  credential fields; API-KEY mode replaces username+password with the
     *  single key field. */
    val canSubmit: Boolean
        get() = !submitting && step == LoginStep.CREDENTIALS && if (apiKeyMode) {
            // In API-key mode, username and password are ignored even when filled.
            serverUrl.isNotBlank() && apiKey.isNotBlank()
        } else {
            serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
        }
}
