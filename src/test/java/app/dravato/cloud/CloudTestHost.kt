package app.dravato.cloud

import app.dravato.data.auth.ServerClockInterceptor
import app.dravato.data.backend.CloudBackend
import app.dravato.data.cloud.PocketBaseClient
import app.dravato.domain.Clock
import app.dravato.domain.ServerClock
import java.net.BindException
import java.util.UUID
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import stubs.keystore.AndroidKeyStoreStub
import stubs.pocketbase.LocalTls
import stubs.pocketbase.PocketBaseStub

/**
 * The CLOUD host for tests: the key store and PocketBase stand-ins, started once per JVM, and the
 * app's cloud classes wired as data/AppContainer.kt wires them (its json, its loginClient).
 */
object CloudTestHost {
    private val started: Unit by lazy {
        System.setProperty("dravato.cloud.url", "https://localhost/")
        LocalTls.trust()
        AndroidKeyStoreStub.install()
        try {
            PocketBaseStub()
        } catch (e: BindException) {
            // A stand-in started elsewhere (another class loader or its main) already serves it.
        }
        Unit
    }

    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = false
        coerceInputValues = true
    }

    /** AppContainer.loginClient's construction. */
    private fun loginClient(): OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(ServerClockInterceptor(ServerClock(Clock.SYSTEM)))
        .build()

    /** Starts the stand-ins and makes this JVM trust the PocketBase one, as the start does. */
    fun start() = started

    /** The client AppContainer.cloudBackend builds, at [url] (default: the stand-in). */
    fun client(url: String? = null): PocketBaseClient {
        start()
        return PocketBaseClient(url ?: System.getProperty("dravato.cloud.url"), loginClient(), json)
    }

    fun backend(url: String? = null): CloudBackend = CloudBackend(client(url), json)

    fun newUsername(): String = "u" + UUID.randomUUID().toString().take(12)
}
