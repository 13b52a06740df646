package app.dravato.domain

/** Structured form of a DRF 400 JSON body. */
data class DrfError(
    /** Field-level errors: `{ fieldName: ["msg", …] }`. */
    val fieldErrors: Map<String, List<String>>,
    /** `non_field_errors` + `detail` messages (flattened). */
    val nonFieldErrors: List<String>,
    /** Non-null when a non-field error text carries a conflict link. */
    val conflictingEntry: ConflictRef?,
) {
    /**
     * Human-readable summary: non-field errors followed by `field: msg` entries,
     * joined with `; ` and stripped of HTML tags.
     */
    val displayReason: String
        get() {
            // Each field message is prefixed with its name, e.g. {"amount":["Required."]} gives
            // "amount: Required.".
            val fieldMsgs = fieldErrors.flatMap { (field, msgs) ->
                msgs.map { "$field: $it" }
            }
            // Non-field messages come first. With no errors at all the result is an empty string.
            return (nonFieldErrors + fieldMsgs)
                .joinToString("; ") { ConflictPolicy.stripMarkup(it) }
        }
}
