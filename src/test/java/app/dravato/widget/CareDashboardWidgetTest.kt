/*
 * Checks the care dashboard widget end to end. It seeds entries and timers for two children, binds
 * a widget under id 8 through WidgetHost, saves a setup in CareDashboardConfigActivity and reads
 * back the rendered texts. A second setup then moves the widget to Ben, who is not the active
 * child.
 */
package app.dravato.widget

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import org.junit.Assert.assertNull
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
class CareDashboardWidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: App
    private lateinit var host: WidgetHost

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as App
        host = WidgetHost(app)
        // WorkManager runs synchronously here, so the test drives the widget's work.
        host.installTestWorkManager()
    }

    @Test
    fun configuredRowsShowLatestEntriesAndRunningTimers() {
        val c = app.container
        val (ada, ben) = host.signInWithChildren("Ada", "Ben")
        runBlocking {
            // Three hours ago; the feed lasts 20 minutes and the pump 10, with amounts 4.5 and
            // 3.0.
            val t = System.currentTimeMillis() - 3 * 3_600_000L
            c.eventRepository.create(EventDraft(EventType.FEEDING, ada.id, t, t + 1_200_000L, "breast milk", "left breast", amount = 4.5))
            c.eventRepository.create(EventDraft(EventType.CHANGE, ada.id, t, t, wet = true, solid = true))
            c.eventRepository.create(EventDraft(EventType.PUMPING, ada.id, t, t + 600_000L, amount = 3.0))
            c.timerRepository.start(EventType.SLEEP, ada.id)
            // Ben's running pump shows up in Ada's widget as "Ben's pump", while Ada's own pump
            // entry sits in a row that is switched off.
            c.timerRepository.start(EventType.PUMPING, ben.id)
        }
        host.bind(8, CareDashboardWidgetReceiver::class.java)

        // The configure screen: the child and the rows; the pump row is switched off.
        val scenario = ActivityScenario.launchActivityForResult<CareDashboardConfigActivity>(
            host.configureIntent(CareDashboardConfigActivity::class.java, 8),
        )
        // Choosing Ada makes her the child this widget shows.
        compose.onNodeWithText("Ada").performClick()
        compose.onNodeWithText("Last pump").performClick()
        compose.onNodeWithText("Save").performClick()
        host.awaitFinished(scenario)
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)

        // Ada's running sleep, her latest feed and diaper (no sleep entry, pump row hidden), Ben's pump.
        val shown = host.awaitShown(8) { "Last feed" in it && "Last pump" !in it }
        assertTrue(shown.containsAll(listOf("Ada", "Last feed", "Last diaper", "Ben's pump")))
        assertTrue(shown.any { it.startsWith("Asleep since ") })
        // Detail texts end with " · " and the entry's detail, e.g. "Amount: 4.5" for the feed and
        // "Wet + Solid" for the change.
        assertTrue(shown.any { it.endsWith(" · Amount: 4.5") })
        assertTrue(shown.any { it.endsWith(" · Wet + Solid") })
        assertFalse("Last nap" in shown)

        // A tap on a row opens the app plainly, with no panel extra.
        host.tap(8, "Last feed")
        val open = host.nextStartedActivity()!!
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertNull(open.getStringExtra(WidgetActions.EXTRA_OPEN_PANEL))

        // Set up again for Ben, who is not the app's active child: the widget shows him.
        scenario.close()
        val again = ActivityScenario.launchActivityForResult<CareDashboardConfigActivity>(
            host.configureIntent(CareDashboardConfigActivity::class.java, 8),
        )
        compose.onNodeWithText("Ben").performClick()
        compose.onNodeWithText("Save").performClick()
        host.awaitFinished(again)
        // Waits for Ben's setup to render, then checks that Ada is gone from it.
        assertFalse("Ada" in host.awaitShown(8) { "Ben" in it })
    }
}
