package app.dravato.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure, Android-free DRF 400 parser.
 *
 * All functions are side-effect-free.
 */
object ConflictPolicy {

    /**
     * Best-effort parse of a DRF 400 body into a structured [DrfError].
     *
     * DRF returns 400 bodies as either:
     *   - `{ "field": ["msg"], ... }` — field-level errors, or
     *   - `{ "non_field_errors": ["msg"] }` — non-field errors, or
     *   - `{ "detail": "msg" }` — fallback string.
     *
     * Returns `null` if the body is missing, blank, not JSON, or not a JSON object.
     *
     * The conflict link is taken from the first non-field message carrying an
     * HTML `<a href="…">` anchor; plain-text errors produce [ConflictRef] = null.
     */
    fun parse400Body(body: String?): DrfError? {
        if (body.isNullOrBlank()) return null

        // Any parse failure yields null, the same as a missing body.
        val root = try {
            json.parseToJsonElement(body)
        } catch (_: Exception) {
            return null
        }
        // A top-level array or primitive is rejected, even if it is valid JSON.
        if (root !is JsonObject) return null

        // Insertion order is kept, so displayReason lists fields in the order the body gave them.
        val fieldErrors = linkedMapOf<String, List<String>>()
        val nonFieldErrors = mutableListOf<String>()
        var detail: String? = null

        for ((key, value) in root) {
            val messages = value.asListOfStrings()
            // For "detail", only the first message is kept when the value is an array.
            when (key) {
                "non_field_errors" -> nonFieldErrors += messages
                "detail" -> detail = messages.firstOrNull()
                else -> fieldErrors[key] = messages
            }
        }

        // Detail goes after non_field_errors whatever the key order, so a link in non_field_errors
        // wins over one in detail.
        if (detail != null) {
            nonFieldErrors += detail
        }

        // The first message that yields a link wins. Messages whose href lacks the id pattern are
        // skipped.
        val link = nonFieldErrors.firstNotNullOfOrNull { parseConflictLink(it) }
        return DrfError(fieldErrors, nonFieldErrors, link)
    }

    /**
     * Extracts a resource link from a DRF rendered-HTML message of the form
     * `… <a href="/feed/12/">Feeding</a> …`. Returns null when there is no link.
     *
     * The resource type and server id come from the trailing two segments of the
     * href (e.g. `/api/v1/feeding/42/` → uiPath="feeding", serverId="42").
     */
    fun parseConflictLink(message: String): ConflictRef? {
        // Only double-quoted href attributes match.
        val hrefMatch = Regex("""href="([^"]+)"""").find(message) ?: return null
        // The href must end in lowercase letters or hyphens, then digits, with an optional slash.
        // A query string, uppercase type or non-numeric id gives null.
        val href = hrefMatch.groupValues[1]
        // From the full href, extract resourceType and ID from the trailing segments:
        // e.g. href="/api/v1/feeding/42/" → segments=[api,v1,feeding,42]
        //      segments[-2]="feeding", segments[-1]="42"
        val segMatch = Regex("""/([a-z-]+)/(\d+)/?$""").find(href) ?: return null
        return ConflictRef(
            uiPath = segMatch.groupValues[1], // resource-type segment
            serverId = segMatch.groupValues[2],
        )
    }

    /**
     * Strips HTML tags from a DRF error message for display.
     *
     * Tags are removed, whitespace runs collapsed to a single space, and
     * leading/trailing whitespace trimmed.
     */
    fun stripMarkup(message: String): String =
        message.replace(Regex("<[^>]*>"), "").replace(Regex("\\s+"), " ").trim()

    /**
     * Non-primitive array items are dropped. JsonNull is a JsonPrimitive, so a null value becomes
     * the message "null".
     */
    private fun JsonElement.asListOfStrings(): List<String> = when (this) {
        is JsonArray -> mapNotNull { (it as? JsonPrimitive)?.content }
        is JsonPrimitive -> listOf(content)
        else -> emptyList()
    }

    private val json = Json { ignoreUnknownKeys = true }
}
