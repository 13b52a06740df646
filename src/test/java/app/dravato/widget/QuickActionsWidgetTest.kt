package app.dravato.widget

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.dravato.App
import app.dravato.MainActivity
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.ui.TestTags
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class QuickActionsWidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: App
    private lateinit var host: WidgetHost

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as App
        host = WidgetHost(app)
        host.installTestWorkManager()
    }

    @Test
    fun configuredButtonsShowTheirStateAndAct() {
        val c = app.container
        val child = host.signInWithChildren("Ada").single()
        runBlocking {
            val twoHoursAgo = System.currentTimeMillis() - 2 * 3_600_000L
            c.eventRepository.create(EventDraft(EventType.CHANGE, child.id, twoHoursAgo, twoHoursAgo, wet = true, solid = false))
            c.timerRepository.start(EventType.SLEEP, child.id)
        }
        host.bind(7, QuickActionsWidgetReceiver::class.java)

        // The configure screen: the child and four button pickers; the fourth button becomes Tummy.
        val scenario = ActivityScenario.launchActivityForResult<QuickActionsConfigActivity>(
            host.configureIntent(QuickActionsConfigActivity::class.java, 7),
        )
        compose.onNodeWithText("Ada").performClick()
        for (i in 1..4) compose.onNodeWithText("Button $i").assertExists()
        compose.onAllNodesWithText("Tummy")[3].performClick()
        compose.onNodeWithText("Save").performClick()
        host.awaitFinished(scenario)
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)

        // Sleep runs (its elapsed minutes), Bottle and Tummy have no entry, Diaper was two hours ago.
        val shown = host.awaitShown(7) { "Tummy" in it }
        assertTrue(shown.containsAll(listOf("Bottle", "Diaper")) && shown.any { Regex("2h0\\dm").matches(it) })
        val sleepElapsed = shown.single { Regex("\\d+m").matches(it) }
        assertFalse("Sleep" in shown || "Pump" in shown)

        host.tap(7, "Diaper")
        assertEquals("CHANGE", host.nextStartedActivity()!!.getStringExtra(WidgetActions.EXTRA_OPEN_PANEL))
        host.tap(7, sleepElapsed)
        val stop = host.nextStartedActivity()!!
        assertEquals(MainActivity::class.java.name, stop.component!!.className)
        assertEquals("SLEEP", stop.getStringExtra(WidgetActions.EXTRA_STOP_TIMER))

        // A timer button starts its timer for the active child (a minute after the sleep timer),
        // and the widget shows it running.
        c.serverClock.restoreOffset(60_000)
        host.tap(7, "Tummy")
        host.idleUntil("the tummy-time timer") {
            runBlocking { c.timerRepository.snapshotRunning() }.any { it.kind == EventType.TUMMY_TIME && it.childId == child.id }
        }
        host.awaitShown(7) { "Tummy" !in it && "0m" in it }

        // Its button stops it in the app (past the stop guard's 10 s: Save), and the widget shows it idle again.
        c.serverClock.restoreOffset(120_000)
        host.tap(7, "0m")
        ActivityScenario.launch<MainActivity>(host.nextStartedActivity()!!)
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(TestTags.STOP_DIALOG_SAVE).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(TestTags.STOP_DIALOG_SAVE).performClick()
        // The last button is Tummy, with the age of the entry just saved.
        assertEquals(listOf("Tummy", "0m"), host.awaitShown(7) { "Tummy" in it }.takeLast(2))
    }
}
