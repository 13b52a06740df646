/*
 * Carries a failed PocketBase call's HTTP status and raw body; the message shows at most 200 body
 * characters, or only the status when the body is null.
 */
package app.dravato.data.cloud

class PocketBaseException(val status: Int, val body: String?) :
    Exception("PocketBase HTTP $status${body?.take(200)?.let { ": $it" } ?: ""}")
