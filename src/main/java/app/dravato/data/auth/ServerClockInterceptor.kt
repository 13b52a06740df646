package app.dravato.data.auth

import app.dravato.domain.ServerClock
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Feeds each response's `Date` header to [ServerClock.onServerTimeSample]. A response without a
 * parsable `Date` header leaves the clock as it was.
 */
class ServerClockInterceptor(
    private val serverClock: ServerClock,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        response.headers.getDate("Date")?.let { serverClock.onServerTimeSample(it.time) }
        return response
    }
}
