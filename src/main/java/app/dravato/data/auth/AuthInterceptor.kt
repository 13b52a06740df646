package app.dravato.data.auth

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Puts the API key the provider returns at that moment on each request as
 * `Authorization: Token <key>`. Without a key the request goes out unchanged.
 */
class AuthInterceptor(
    private val apiKeyProvider: () -> String?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val apiKey = apiKeyProvider()
        if (apiKey.isNullOrBlank()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", "Token $apiKey").build())
    }
}
