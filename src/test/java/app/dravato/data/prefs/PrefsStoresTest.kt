/*
 * Checks the DataStore-backed SessionStore and QuickActionStore on files in a JUnit temporary
 * folder, so each test starts from an empty store. The session test walks through a server login,
 * clear, a device session and a cloud login; another writes an old-format preference file directly
 * and reads it through SessionStore; the last round-trips quick-action defaults, panel drafts and
 * the hint flag.
 */
package app.dravato.data.prefs

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import app.dravato.data.backend.Backend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.Path
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PrefsStoresTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * An Okio path under the temporary folder, which JUnit deletes after each test.
     */
    private fun file(name: String): Path = tmp.root.toOkioPath() / name

    @Test
    fun sessionRoundTripsAndClearKeepsServerUrl() = runBlocking {
        val store = SessionStore(file("session.preferences_pb"))
        assertFalse(store.sessionFlow.first().isLoggedIn)
        // saveLogin records a server login: the URL, the key and a user name.
        store.saveLogin("https://bb.test/", "key", "ann")
        store.setActiveChild("7")
        store.setServerOffsetMs(4_000)
        store.setSessionExpired(true)
        val s = store.sessionFlow.first()
        // A plain server login is tagged Backend.BABYBUDDY.
        assertEquals(listOf(Backend.BABYBUDDY, "key", "7", 4_000L, true), listOf(s.backend, s.apiKey, s.activeChildId, s.serverOffsetMs, s.sessionExpired))
        assertTrue(s.isLoggedIn)

        // clear drops the login and active child but keeps the server URL and clock offset.
        store.clear()
        val cleared = store.sessionFlow.first()
        assertFalse(cleared.isLoggedIn)
        assertNull(cleared.activeChildId)
        assertEquals("https://bb.test/" to 4_000L, cleared.serverUrl to cleared.serverOffsetMs)

        // A device session counts as logged in, under Backend.LOCAL, with no server credentials.
        store.saveDeviceSession()
        assertEquals(Backend.LOCAL to true, store.sessionFlow.first().let { it.backend to it.isLoggedIn })
        store.saveCloudLogin("tok", "env", "ann", "u1", "vault")
        assertEquals(Backend.CLOUD to "tok", store.sessionFlow.first().let { it.backend to it.cloudToken })
    }

    @Test
    fun oldLongActiveChildIdMigratesToString() = runBlocking {
        val path = file("old.preferences_pb")
        // A separate Job lets the old store be cancelled and joined, so its file is released
        // before SessionStore opens the same path; DataStore allows only one active instance per
        // file.
        val job = Job()
        val old = PreferenceDataStoreFactory.createWithPath(scope = CoroutineScope(Dispatchers.IO + job)) { path }
        old.edit { it[longPreferencesKey("active_child_id")] = 42L }
        job.cancel()
        job.join()
        // The old long value 42 reads back as the string "42".
        assertEquals("42", SessionStore(path).sessionFlow.first().activeChildId)
    }

    @Test
    fun quickActionStoreRoundTrips() = runBlocking {
        val store = QuickActionStore(file("quick.preferences_pb"))
        // With nothing stored for a child, feedingDefault returns FALLBACK.
        assertEquals(FeedingDefault.FALLBACK, store.feedingDefault("c1"))
        store.rememberFeeding("c1", "formula", "bottle")
        assertEquals(FeedingDefault("formula", "bottle"), store.feedingDefault("c1"))
        // Defaults are kept per child: c2 still gets FALLBACK.
        assertEquals(FeedingDefault.FALLBACK, store.feedingDefault("c2"))

        val draft = PanelDraft(open = true, feedingType = "formula", amountText = "60", startedMinutesAgo = 5)
        store.savePanel("c1", "FEEDING", draft)
        assertEquals(draft, store.panel("c1", "FEEDING"))
        // Panels are keyed by child and kind, so SLEEP has none.
        assertNull(store.panel("c1", "SLEEP"))
        store.setLongPressHintShown()
        assertTrue(store.wasLongPressHintShown())

        // clearAll also resets the long-press hint.
        store.clearAll()
        assertEquals(FeedingDefault.FALLBACK, store.feedingDefault("c1"))
        assertNull(store.panel("c1", "FEEDING"))
        assertFalse(store.wasLongPressHintShown())
    }
}
