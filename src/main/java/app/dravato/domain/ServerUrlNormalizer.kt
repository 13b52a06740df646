package app.dravato.domain

/** Trims whitespace and trailing slashes; adds `https://` when no scheme is given. */
fun normalizeServerUrl(input: String): NormalizedServerUrl {
    val trimmed = input.trim()
    val withScheme = if (trimmed.startsWith("http://", ignoreCase = true) ||
        trimmed.startsWith("https://", ignoreCase = true)
    ) trimmed else "https://$trimmed"
    val url = withScheme.trimEnd('/')
    return NormalizedServerUrl(url, isCleartext = url.startsWith("http://", ignoreCase = true))
}
