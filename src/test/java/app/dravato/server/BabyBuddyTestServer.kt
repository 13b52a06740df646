/*
 * Helpers that start the BABYBUDDY stub on a free port and build the app's JSON settings, login
 * HTTP client and Retrofit API against it. The stub always has user alice with password secret and
 * key API_KEY, and each named child is born on the same fixed date.
 */
package app.dravato.server

import app.dravato.data.api.BabyBuddyApi
import app.dravato.data.api.BaseUrlInterceptor
import app.dravato.data.auth.AuthInterceptor
import app.dravato.data.auth.ServerClockInterceptor
import app.dravato.domain.Clock
import app.dravato.domain.ServerClock
import java.time.LocalDate
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.babybuddy.BabyBuddyStub
import stubs.babybuddy.StubChild
import stubs.babybuddy.StubUser

/** Starts the BABYBUDDY stand-in on a free local port for user alice / secret / [API_KEY]. */
fun startBabyBuddy(vararg children: String): BabyBuddyStub =
    BabyBuddyStub(
        StubUser("alice", "secret", API_KEY),
        children.map { StubChild(it, LocalDate.of(2026, 1, 2)) },
    ).start()

/**
 * The key the stub returns for alice and accepts; the tests compare the stored session's key with
 * it.
 */
const val API_KEY = "k3y-alice"

/** AppContainer's JSON configuration. */
val appJson: Json = Json {
    // Extra fields in server JSON are skipped instead of failing decoding.
    ignoreUnknownKeys = true
    // Null properties are left out of requests, and missing nullable fields decode as null.
    explicitNulls = false
    encodeDefaults = false
    // A null or unknown value for a non-null property with a default decodes as that default.
    coerceInputValues = true
}

/** AppContainer's loginClient. */
fun loginClient(): OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .addInterceptor(ServerClockInterceptor(ServerClock(Clock.SYSTEM)))
    .build()

/** AppContainer's api, with the session's server URL and key fixed to [serverUrl] and [apiKey]. */
fun babyBuddyApi(serverUrl: String, apiKey: String = API_KEY): BabyBuddyApi {
    // Each request first gets the key from AuthInterceptor and the server clock reading, then goes
    // through BaseUrlInterceptor, which is given serverUrl.
    val client = OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor { apiKey })
        .addInterceptor(ServerClockInterceptor(ServerClock(Clock.SYSTEM)))
        .addInterceptor(BaseUrlInterceptor { serverUrl })
        .build()
    // The fixed base URL only gives Retrofit a valid root; the requests still reach the stub at
    // serverUrl.
    return Retrofit.Builder()
        .baseUrl("http://babybuddy.local/api/")
        .client(client)
        .addConverterFactory(appJson.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(BabyBuddyApi::class.java)
}
