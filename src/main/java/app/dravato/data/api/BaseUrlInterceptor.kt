/*
 * Sends each request to the server URL the provider returns at that moment, keeping the request's
 * own path and query. Changing the configured server therefore takes effect without rebuilding the
 * client.
 */
package app.dravato.data.api

import okhttp3.Interceptor
import okhttp3.Response
import java.net.URI
import java.util.Locale

/**
 * Rewrites every request's scheme/host/port to the user's configured server.
 * The path (e.g. /api/feedings/) is kept as-is. The URL is read from the
 * provider on every request; a missing or unparsable URL leaves the request
 * unchanged, and a missing scheme falls back to https.
 */
class BaseUrlInterceptor(
    private val serverUrlProvider: () -> String?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // runCatching turns an unparsable string into null. A string that URI parses without a
        // host, such as one lacking "//", is also passed through unchanged by the check below.
        val server = serverUrlProvider()
            ?.trim()
            ?.runCatching { URI(this) }
            ?.getOrNull()
        val request = chain.request()
        if (server == null || server.host.isNullOrBlank()) return chain.proceed(request)
        val newUrl = request.url.newBuilder()
            .scheme(server.scheme?.lowercase(Locale.ROOT) ?: "https")
            .host(server.host.lowercase(Locale.ROOT))
            .port(server.port.takeIf { it != -1 } ?: if (server.scheme.equals("http", ignoreCase = true)) 80 else 443)
            .build()
        // Only the URL is replaced. The method, headers and body are carried over from the
        // original request.
        return chain.proceed(request.newBuilder().url(newUrl).build())
    }
}
