package app.dravato.ui.login

/**
 * Phase of passphrase creation: [GENERATE] shows the generated passphrase; [VERIFY] asks the
 * user to re-enter it.
 */
enum class PassphraseStep { GENERATE, VERIFY }
