/*
 * Drives the login screen and MainActivity's intent handling end to end under Robolectric,
 * launching MainActivity through ActivityScenario and finding Compose nodes by test tag or text.
 * Each sign-in test takes one route: device-only setup, a Baby Buddy stub by password or by API
 * key, or the cloud host with a passphrase. It then waits for the dashboard and checks what the
 * app stored through App.container. The await helper polls in real time because sign-in goes over
 * real sockets, and tap waits for its node first. The widget test seeds the session and timers
 * directly, then sends stop and open-panel extras both at launch and as new intents.
 */
package app.dravato.ui.login

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import app.dravato.App
import app.dravato.MainActivity
import app.dravato.cloud.CloudTestHost
import app.dravato.domain.StopGuard
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.ui.TestTags
import app.dravato.widget.WidgetActions
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.babybuddy.BabyBuddyStub
import stubs.babybuddy.StubChild
import stubs.babybuddy.StubUser
import stubs.pocketbase.LocalTls

/** The sign-in jobs and the start's deep links, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginJobsTest {
    /**
     * Empty rule: the activities come from ActivityScenario, and the rule only finds and drives
     * the Compose nodes they show.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter rather than a stored field, so it reads the application Robolectric has set up for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Defaults to a plain launcher-style start; the widget test passes intents that carry widget
     * extras instead.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)
    /** Taps [tag] once it is there (the app draws nothing until the stored session has loaded). */
    private fun tap(tag: String) = await(tag).let { compose.onNodeWithTag(tag).performClick() }
    /**
     * Replaces the whole field content, so an empty string clears the field.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)

    /** Waits (in real time, for the network) until a node with [tag], or showing [text], is there. */
    private fun await(tag: String? = null, text: String? = null) = compose.waitUntil(15_000) {
        (if (tag != null) compose.onAllNodesWithTag(tag) else compose.onAllNodesWithText(text!!, substring = true))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A Baby Buddy stub with one user, whose password is "secret" and whose API key is KEY, and
     * one child; each test that starts it also stops it.
     */
    private fun babyBuddy() = BabyBuddyStub(StubUser("alice", "secret", KEY), listOf(StubChild("Ada", LocalDate.of(2025, 9, 1)))).start()

    @Test
    fun deviceSetupStartsTrackingAndTheSessionSurvivesARestart() {
        launch().use {
            tap(TestTags.LOGIN_MODE_DEVICE)
            type(TestTags.LOGIN_CHILD_NAME, "Ada")
            // Tomorrow's date must keep submit disabled, and so must the impossible 30 February
            // below.
            type(TestTags.LOGIN_CHILD_BIRTH_DATE, LocalDate.now().plusDays(1).toString())
            compose.onNodeWithTag(TestTags.LOGIN_CHILD_SUBMIT).assertIsNotEnabled()
            type(TestTags.LOGIN_CHILD_BIRTH_DATE, "2025-02-30")
            compose.onNodeWithTag(TestTags.LOGIN_CHILD_SUBMIT).assertIsNotEnabled()
            // Picked from the calendar: the 1st of this month.
            tap(TestTags.LOGIN_CHILD_DATE_PICK)
            // The picker's day cell is matched by its US-formatted label plus a click action, e.g.
            // 2025-03-01 gives "March 1, 2025".
            val first = LocalDate.now().withDayOfMonth(1)
            compose.onNode(hasText(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(first), substring = true) and hasClickAction())
                .performClick()
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText(first.toString()).assertExists()
            // Cleared after being picked: the assertion after the block shows that an empty field
            // saves today's date, not the picked one.
            type(TestTags.LOGIN_CHILD_BIRTH_DATE, "")
            tap(TestTags.LOGIN_CHILD_SUBMIT)
            await(TestTags.DASHBOARD)
            await(text = "Ada")
        }
        // single() also checks that the setup created exactly one child.
        val child = runBlocking { app.container.childRepository.children.first() }.single()
        assertEquals(LocalDate.now().toString(), child.birthDate)
        // A second launch reads the stored session, so the dashboard comes up and the login never
        // shows.
        launch().use {
            await(TestTags.DASHBOARD)
            compose.onNodeWithTag(TestTags.LOGIN).assertDoesNotExist()
        }
    }

    @Test
    fun serverSignInWithPasswordShowsTheServersChildrenAndEntries() {
        val server = babyBuddy()
        // An hour ago, so the note is an existing entry that the app must fetch after sign-in.
        val time = OffsetDateTime.now().minusHours(1)
        // Seeds the note directly on the stub through its REST API with token auth; the response
        // is only closed.
        OkHttpClient().newCall(
            Request.Builder().url("${server.url}/api/notes/").header("Authorization", "Token $KEY")
                .post("""{"child":1,"note":"First smile","time":"$time"}""".toRequestBody("application/json".toMediaType())).build(),
        ).execute().close()
        launch().use {
            tap(TestTags.LOGIN_MODE_SERVER)
            type(TestTags.LOGIN_SERVER_URL, server.url)
            tap(TestTags.LOGIN_CONTINUE)
            // The stub's address brings up the cleartext warning, which must be accepted before
            // the credential fields appear.
            await(TestTags.LOGIN_CLEARTEXT_DIALOG)
            tap(TestTags.LOGIN_CLEARTEXT_CONTINUE)
            await(TestTags.LOGIN_USERNAME)
            type(TestTags.LOGIN_USERNAME, "alice")
            // A wrong password comes first: the banner must call it not accepted, and the same
            // form is then retried with the right one.
            type(TestTags.LOGIN_PASSWORD, "wrong")
            tap(TestTags.LOGIN_SUBMIT)
            await(TestTags.LOGIN_ERROR_BANNER)
            compose.onNodeWithText("not accepted", substring = true).assertExists()
            type(TestTags.LOGIN_PASSWORD, "secret")
            tap(TestTags.LOGIN_SUBMIT)
            await(TestTags.DASHBOARD)
            await(text = "Ada")
            await(text = "First smile")
        }
        server.stop()
    }

    @Test
    fun unreachableAddressShowsItsBannerAndAnApiKeySignsIn() {
        val server = babyBuddy()
        launch().use {
            tap(TestTags.LOGIN_MODE_SERVER)
            // Nothing is expected to answer on this port, so Continue must fail with the
            // can't-reach banner.
            type(TestTags.LOGIN_SERVER_URL, "http://127.0.0.1:9")
            tap(TestTags.LOGIN_CONTINUE)
            tap(TestTags.LOGIN_CLEARTEXT_CONTINUE)
            await(TestTags.LOGIN_ERROR_BANNER)
            compose.onNodeWithText("Can't reach", substring = true).assertExists()
            type(TestTags.LOGIN_SERVER_URL, server.url)
            tap(TestTags.LOGIN_CONTINUE)
            // The API-key field sits behind the advanced toggle; a key used instead of a password
            // must still sign in.
            await(TestTags.LOGIN_ADVANCED_TOGGLE)
            tap(TestTags.LOGIN_ADVANCED_TOGGLE)
            type(TestTags.LOGIN_API_KEY, KEY)
            tap(TestTags.LOGIN_SUBMIT)
            await(TestTags.DASHBOARD)
            await(text = "Ada")
        }
        // The typed key is what the stored session keeps.
        assertEquals(KEY, runBlocking { app.container.sessionStore.sessionFlow.first() }.apiKey)
        server.stop()
    }

    @Test
    fun cloudAccountCreatedThenSignedInAgainWithItsPassphrase() {
        CloudTestHost.start()
        val user = CloudTestHost.newUsername()
        launch().use {
            tap(TestTags.LOGIN_MODE_CLOUD)
            // Create tab: the app generates the passphrase, and the user must type it back to
            // confirm it.
            tap(TestTags.LOGIN_CLOUD_TAB_CREATE)
            type(TestTags.LOGIN_CLOUD_USERNAME, user)
            type(TestTags.LOGIN_CLOUD_PASSWORD, "pass word 1")
            // The generated passphrase, read as the user reads it: shown, then copied down.
            compose.onNodeWithContentDescription("Show Passphrase").performClick()
            // Read from the field's editable-text semantics, so the test uses exactly the
            // passphrase the app generated.
            val passphrase = compose.onNodeWithTag(TestTags.LOGIN_CLOUD_PASSPHRASE_GENERATE).fetchSemanticsNode()
                .config[SemanticsProperties.EditableText].text
            tap(TestTags.LOGIN_CLOUD_PASSPHRASE_CONTINUE)
            // One extra character must raise the mismatch warning and keep submit disabled.
            type(TestTags.LOGIN_CLOUD_PASSPHRASE_VERIFY, passphrase + "x")
            compose.onNodeWithTag(TestTags.LOGIN_CLOUD_PASSPHRASE_WARNING).assertExists()
            compose.onNodeWithTag(TestTags.LOGIN_CLOUD_SUBMIT).assertIsNotEnabled()
            type(TestTags.LOGIN_CLOUD_PASSPHRASE_VERIFY, passphrase)
            tap(TestTags.LOGIN_CLOUD_SUBMIT)
            // A fresh account has no child yet, so the child form comes next.
            await(TestTags.LOGIN_CHILD_NAME)
            type(TestTags.LOGIN_CHILD_NAME, "Cleo")
            tap(TestTags.LOGIN_CHILD_SUBMIT)
            await(TestTags.DASHBOARD)
            await(text = "Cleo")
            val c = app.container
            runBlocking {
                val child = c.childRepository.children.first().single()
                val now = System.currentTimeMillis()
                // Written locally and then pushed by drain(), so it can only reappear after the
                // sign-in below if it reached the cloud.
                c.eventRepository.create(EventDraft(EventType.NOTE, child.id, now, now, noteText = "Cloud note"))
                c.drainer.drain()
            }
            tap(TestTags.DASHBOARD_OVERFLOW)
            // The overflow item opens a confirmation; more than one node then shows "Sign out", so
            // the first match is clicked.
            compose.onNodeWithText("Sign out").performClick()
            compose.onAllNodesWithText("Sign out")[0].performClick()
            await(TestTags.LOGIN_MODE_CLOUD)
            tap(TestTags.LOGIN_MODE_CLOUD)
            type(TestTags.LOGIN_CLOUD_USERNAME, user)
            type(TestTags.LOGIN_CLOUD_PASSWORD, "pass word 1")
            // The sign-in tab also asks for the passphrase, and a wrong one must be refused even
            // with the right password.
            type(TestTags.LOGIN_CLOUD_PASSPHRASE, "not the passphrase")
            tap(TestTags.LOGIN_CLOUD_SUBMIT)
            await(TestTags.LOGIN_ERROR_BANNER)
            compose.onNodeWithText("Wrong passphrase", substring = true).assertExists()
            type(TestTags.LOGIN_CLOUD_PASSPHRASE, passphrase)
            tap(TestTags.LOGIN_CLOUD_SUBMIT)
            await(TestTags.DASHBOARD)
            await(text = "Cleo")
            // Both the child and the drained note come back from the cloud account.
            await(text = "Cloud note")
        }
    }

    @Test
    fun widgetIntentsOpenThePanelAndStopTheTimerColdAndRunning() {
        val c = app.container
        val child = runBlocking {
            // Signs in as a device-only session with Ada active, without going through the login
            // screen.
            c.sessionStore.saveDeviceSession()
            c.childRepository.createLocal("Ada", "2025-09-01").also { c.sessionStore.setActiveChild(it.id) }
        }
        // Each intent carries the event type's enum name under the given widget extra key.
        fun intent(key: String, type: EventType) =
            Intent(app, MainActivity::class.java).putExtra(key, type.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Null once no timer of that type runs for the child.
        fun running(type: EventType) = runBlocking { c.timerRepository.findRunning(type, child.id) }
        /** The stop asks first ("Stop timer?"); saving it ends the timer. */
        fun confirmStop(type: EventType) {
            await(TestTags.STOP_DIALOG_SAVE)
            tap(TestTags.STOP_DIALOG_SAVE)
            // Idling lets the save run on the main looper between the checks.
            compose.waitUntil(15_000) { compose.waitForIdle(); running(type) == null }
        }
        // Both timers run past the stop guard's threshold, so each stop asks first.
        runBlocking { c.timerRepository.start(EventType.SLEEP, child.id); c.timerRepository.start(EventType.TUMMY_TIME, child.id) }
        // Lets real time pass so both timers are older than the threshold, with half a second to
        // spare.
        Thread.sleep(StopGuard.THRESHOLD_MILLIS + 500)
        // Cold path: the stop extra arrives with the launch intent itself.
        launch(intent(WidgetActions.EXTRA_STOP_TIMER, EventType.SLEEP)).use { scenario ->
            confirmStop(EventType.SLEEP)
            scenario.onActivity {
                // Warm path: a new intent delivered to the running activity must open the change
                // panel.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent(WidgetActions.EXTRA_OPEN_PANEL, EventType.CHANGE))
            }
            await(TestTags.panel("change"))
        }
        // Opening a panel must leave the tummy-time timer running; it stops only on the stop
        // intent that follows.
        launch(intent(WidgetActions.EXTRA_OPEN_PANEL, EventType.NOTE)).use { scenario ->
            await(TestTags.panel("note"))
            assertNotNull(running(EventType.TUMMY_TIME))
            scenario.onActivity {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent(WidgetActions.EXTRA_STOP_TIMER, EventType.TUMMY_TIME))
            }
            confirmStop(EventType.TUMMY_TIME)
        }
    }

    companion object {
        /**
         * Shared by the stub user and the API-key sign-in, and checked against the stored session.
         */
        const val KEY = "alice-key"

        /** Trusts the CLOUD stand-in before the app builds its HTTP client. */
        @JvmStatic @BeforeClass
        fun trustCloud() = LocalTls.trust()
    }
}
