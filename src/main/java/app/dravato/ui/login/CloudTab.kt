package app.dravato.ui.login

/** Inner tabs of the cloud entry step. */
enum class CloudTab { SIGN_IN, CREATE_ACCOUNT }
