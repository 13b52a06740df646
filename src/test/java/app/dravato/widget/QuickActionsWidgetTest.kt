package app.dravato.widget

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.dravato.App
import app.dravato.MainActivity
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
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

        // A timer button starts its timer for the active child.
        host.tap(7, "Tummy")
        host.idleUntil("the tummy-time timer") {
            runBlocking { c.timerRepository.snapshotRunning() }.any { it.kind == EventType.TUMMY_TIME && it.childId == child.id }
        }
    }
}
