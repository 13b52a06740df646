/*
 * Signs in through LoginFlow against the BABYBUDDY stub and checks what ends up in a SessionStore
 * kept on disk. Each test starts its own stub servers, all stopped afterwards, and builds a fresh
 * store in its own temporary folder. Failures are checked as LoginResult.Failure errors with no
 * API key stored, and successes by reading the session back from the store's flow.
 */
package app.dravato.data.auth

import app.dravato.data.prefs.SessionStore
import app.dravato.server.API_KEY
import app.dravato.server.appJson
import app.dravato.server.loginClient
import app.dravato.server.startBabyBuddy
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.junit.rules.TemporaryFolder
import stubs.babybuddy.BabyBuddyStub

/** Server sign-in (jobs 3 and 4) through [LoginFlow] against the BABYBUDDY stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoginFlowServerTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Every server a test starts, so stop() can stop them all.
     */
    private val servers = mutableListOf<BabyBuddyStub>()

    @After fun stop() = servers.forEach { it.stop() }

    private fun server(vararg children: String) = startBabyBuddy(*children).also { servers += it }

    private fun flow(): Pair<LoginFlow, SessionStore> {
        // A new folder per call keeps each store's file apart from other tests and other calls.
        val store = SessionStore(tmp.newFolder().resolve("session.preferences_pb").toOkioPath())
        return LoginFlow(loginClient(), appJson, store) to store
    }

    @Test fun passwordSignInStoresTheSessionAndAWrongPasswordIsBadCredentials() = runBlocking {
        val url = server("Ada").url
        val (login, store) = flow()

        // The wrong password is rejected as BadCredentials, and the store still has no key
        // afterwards.
        assertEquals(LoginError.BadCredentials, (login.login(url, "alice", "wrong") as LoginResult.Failure).error)
        assertNull(store.sessionFlow.first().apiKey)

        // A trailing slash on the URL and spaces around the username are accepted; the stored URL
        // has no slash.
        val ok = login.login("$url/", " alice ", "secret") as LoginResult.Success
        assertEquals(API_KEY, ok.apiKey)
        val session = store.sessionFlow.first()
        // The session stores the URL, key and username, and reports itself logged in.
        assertEquals(listOf(url, API_KEY, "alice", true), listOf(session.serverUrl, session.apiKey, session.username, session.isLoggedIn))
    }

    @Test fun apiKeySignInStoresTheKeyWithTheProfileNameAndABadKeyIsBadCredentials() = runBlocking {
        val url = server("Ada").url
        val (login, store) = flow()

        assertEquals(LoginError.BadCredentials, (login.loginWithToken(url, "nope") as LoginResult.Failure).error)

        // Spaces around the key are trimmed before it is stored.
        assertEquals(API_KEY, (login.loginWithToken(url, " $API_KEY ") as LoginResult.Success).apiKey)
        val session = store.sessionFlow.first()
        // The username comes from the server's profile, since only the key was given.
        assertEquals(listOf(url, API_KEY, "alice"), listOf(session.serverUrl, session.apiKey, session.username))
    }

    @Test fun urlCheckAndServerWithoutChildren() = runBlocking {
        val url = server().url
        val (login, store) = flow()

        val reached = login.verifyUrl("$url/") as UrlVerifyResult.Reached
        // The stub serves plain http, so the normalized URL is flagged cleartext.
        assertEquals(listOf(url, true), listOf(reached.url.url, reached.cleartext))
        assertEquals(UrlVerifyResult.HttpError(404), login.verifyUrl("$url/not-here"))
        // Binding port 0 picks a free port and closing it frees it again, so nothing listens
        // there.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(UrlVerifyResult.Unreachable, login.verifyUrl("http://127.0.0.1:$closedPort"))

        // A server with no children fails both sign-in paths with NoChildren, and nothing is
        // stored.
        assertEquals(LoginError.NoChildren, (login.login(url, "alice", "secret") as LoginResult.Failure).error)
        assertEquals(LoginError.NoChildren, (login.loginWithToken(url, API_KEY) as LoginResult.Failure).error)
        assertNull(store.sessionFlow.first().apiKey)
    }
}
