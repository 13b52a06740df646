package app.dravato.domain.model

/** A child record. */
data class Child(
    val id: String,
    val firstName: String,
    val lastName: String?,
    val slug: String,
    val birthDate: String,
    val birthTime: String?,
)
