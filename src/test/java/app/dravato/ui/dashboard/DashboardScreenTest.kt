/*
 * Drives the real DashboardScreen through Compose semantics on a device-only LOCAL session, using
 * the helpers in DashboardTestBase. Each test seeds children and entries directly through the
 * container's repositories, calls show(), then taps by test tag or text. It checks both what the
 * screen shows and the rows stored behind it. The Config qualifiers fix the screen size, which
 * matters where a test taps nodes where they are drawn without scrolling. One test swaps the JVM
 * default time zone and another feeds connectivity callbacks by hand, so both reach outside the
 * screen.
 */
package app.dravato.ui.dashboard

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.SyncState
import app.dravato.ui.TestTags
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The dashboard's jobs on the LOCAL backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DashboardScreenTest : DashboardTestBase() {
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L

    @Test
    fun childrenTimelineByDayRefreshAndOlderEntries() {
        // Two local children are created, and the first is active, so the timeline opens on it.
        val (ada, ben) = localSession("Ada", "Ben")
        val now = System.currentTimeMillis()
        runBlocking {
            // A change one minute ago falls under the Today header.
            c.eventRepository.create(EventDraft(EventType.CHANGE, ada.id, now - 60_000, now - 60_000, wet = true, solid = false))
            // 34 more notes two days back: more than one page of the timeline.
            repeat(34) {
                // Notes go back in one-minute steps from two days ago, so Note 0 is the newest and
                // Note 33 the oldest.
                val t = now - 2 * day - it * 60_000L
                c.eventRepository.create(EventDraft(EventType.NOTE, ada.id, t, t, noteText = "Note $it"))
            }
        }
        show()
        waitText("Wet")
        tag(TestTags.DASHBOARD_CHILD_SWITCHER).assertTextContains("Ada")
        // Headers come newest first: index 0 is today and index 1 is two days back, labelled by
        // dayLabel.
        val headers = rule.onAllNodesWithTag(TestTags.DAY_HEADER)
        headers[0].assertTextContains("Today")
        headers[1].assertTextContains(dayLabel(now - 2 * day))
        // The accessibility refresh runs a pull without disturbing the list.
        val actions = rule.onNodeWithTag(TestTags.DASHBOARD_TIMELINE).fetchSemanticsNode().config[SemanticsActions.CustomActions]
        // Runs on the UI thread because the action changes Compose state.
        rule.runOnUiThread { actions.single { it.label == "Refresh" }.action() }
        // The oldest note is past the first page; scrolling to the end loads it.
        assertEquals(30, model.uiState.value.timeline.size)
        // Scrolling the list until Note 33 appears makes it load the rest, after which all 35 are
        // in the state.
        rule.onNodeWithTag(TestTags.DASHBOARD_TIMELINE).performScrollToNode(hasText("Note 33"))
        assertEquals(35, model.uiState.value.timeline.size)

        click(TestTags.DASHBOARD_CHILD_SWITCHER)
        clickText("Ben")
        // The second child has no entries, so the empty-timeline tag shows.
        waitTag(TestTags.DASHBOARD_EMPTY_TIMELINE)
        tag(TestTags.DASHBOARD_CHILD_SWITCHER).assertTextContains("Ben")
        // The switch must also be stored as the session's active child, which is polled rather
        // than read once.
        waitFor { runBlocking { c.sessionStore.sessionFlow.first().activeChildId } == ben.id }
    }

    @Test
    fun diaperAndNotePanelsSaveSyncAndAnOpenPanelIsRestored() {
        val (ada) = localSession("Ada")
        show()
        click(TestTags.quickAction("change"))
        // Picking both wet and solid gives the row text Wet + Solid.
        click(TestTags.PANEL_WET)
        click(TestTags.PANEL_SOLID)
        click(TestTags.diaperColorChip("green"))
        click(TestTags.PANEL_SAVE)
        waitText("Wet + Solid")
        click(TestTags.quickAction("note"))
        type(TestTags.PANEL_NOTE_TEXT, "First smile")
        click(TestTags.PANEL_SAVE)
        waitText("First smile")
        // LOCAL drains inline: both end up synced.
        waitFor { events(ada.id).count { it.syncState == SyncState.SYNCED } == 2 }
        val change = events(ada.id).single { it.type == EventType.CHANGE }
        // Each pick made in the panel is expected to be stored on the change row.
        assertEquals(Triple(true, true, "green"), Triple(change.wet, change.solid, change.color))
        assertEquals("First smile", events(ada.id).single { it.type == EventType.NOTE }.noteText)

        // A panel left open with a pick comes back with it.
        click(TestTags.quickAction("change"))
        click(TestTags.PANEL_WET)
        // The open panel's draft is stored per child and type. Waiting for wet to be stored keeps
        // leaveAndReturn from racing that write.
        waitFor { runBlocking { c.quickActionStore.panel(ada.id, "CHANGE")?.wet == true } }
        // The view model is cleared and replaced, so the panel seen afterwards has to come from
        // what was stored, not from the old view model.
        leaveAndReturn()
        waitTag(TestTags.panel("change"))
        assertTrue(model.uiState.value.openPanel!!.draft.wet)
    }

    @Test
    fun timerRunsAndSavesThroughTheStopGuardOrIsDiscarded() {
        val (ada) = localSession("Ada")
        show()
        // Tapping feeding starts a timer card instead of saving an entry at once.
        click(TestTags.quickAction("feeding"))
        val card = TestTags.timerCard("feeding")
        waitTag(card)
        click(TestTags.PANEL_FEEDING_SUMMARY)
        click(TestTags.feedingTypeChip("formula"))
        click(TestTags.feedingMethodChip("parent fed"))
        type(TestTags.PANEL_AMOUNT, "60")
        // An hour later by the server clock the counter has moved on.
        c.serverClock.restoreOffset(3_600_000)
        // Advances the Compose clock past one second so the counter redraws.
        rule.mainClock.advanceTimeBy(1_100)
        waitText("01:00:")

        // A long timer asks first: keep running leaves it, save stores it.
        click(TestTags.quickAction("feeding"))
        click(TestTags.STOP_DIALOG_KEEP)
        waitTag(TestTags.STOP_DIALOG, present = false)
        tag(card).assertExists()
        // A picked start ten minutes before the timer began is the saved start.
        val picked = runBlocking { c.timerRepository.snapshotRunning() }.single().startedAtMillis - 600_000
        rule.runOnUiThread { model.onPanelStartTimePicked(picked) }
        // The draft is expected to report the pick as startedMinutesAgo 10.
        waitFor { model.uiState.value.openPanel?.draft?.startedMinutesAgo == 10 }
        // Closing the panel of a long timer raises the stop dialog, and save turns the timer into
        // one entry.
        click(TestTags.PANEL_CLOSE)
        click(TestTags.STOP_DIALOG_SAVE)
        waitTag(card, present = false)
        waitFor { events(ada.id).isNotEmpty() }
        val feeding = events(ada.id).single()
        // The amount typed as 60 is stored as 60.0.
        assertEquals(listOf("formula", "parent fed", 60.0), listOf(feeding.feedingType, feeding.feedingMethod, feeding.amount))
        assertEquals(picked, feeding.startMillis)
        // The end is at least an hour after the start because the server clock was moved an hour
        // ahead.
        assertTrue(feeding.endMillis - feeding.startMillis >= 3_600_000)

        // Discard drops a long timer without an entry.
        click(TestTags.quickAction("sleep"))
        waitTag(TestTags.timerCard("sleep"))
        // Two hours ahead, so the sleep timer counts as long and stopping it asks first.
        c.serverClock.restoreOffset(7_200_000)
        click(TestTags.quickAction("sleep"))
        click(TestTags.STOP_DIALOG_DISCARD)
        waitTag(TestTags.timerCard("sleep"), present = false)
        waitFor { runBlocking { c.timerRepository.snapshotRunning().isEmpty() } }
        // Only the feeding entry remains; the discarded sleep left no row.
        assertEquals(1, events(ada.id).size)
    }

    @Test
    fun aTimerCardOpensInViewOverALongTimeline() {
        val (ada) = localSession("Ada")
        val now = System.currentTimeMillis()
        runBlocking {
            repeat(30) {
                // Thirty notes from an hour back and older, enough to fill the timeline well
                // beyond one screen.
                val t = now - 3_600_000 - it * 60_000L
                c.eventRepository.create(EventDraft(EventType.NOTE, ada.id, t, t, noteText = "Note $it"))
            }
        }
        show()
        waitText("Note 0")
        click(TestTags.quickAction("sleep"))
        waitTag(TestTags.timerCard("sleep"))
        // Tapped where they are drawn, unscrolled: a card out of view or under the header misses.
        rule.onNodeWithTag(TestTags.startedAgoStep("+15m")).performClick()
        rule.onNodeWithTag(TestTags.timerSave("sleep")).performClick()
        waitFor { events(ada.id).any { it.type == EventType.SLEEP } }
        val sleep = events(ada.id).single { it.type == EventType.SLEEP }
        // The +15m step moves the start fifteen minutes earlier, so the saved sleep lasts at least
        // that long.
        assertTrue(sleep.endMillis - sleep.startMillis >= 15 * 60_000)
    }

    @Test
    fun secondEntryWithinTheWindowAsksAboutADuplicate() {
        val (ada) = localSession("Ada")
        // An existing change from one minute ago. The test relies on it being inside the duplicate
        // window.
        val t = System.currentTimeMillis() - 60_000
        runBlocking { c.eventRepository.create(EventDraft(EventType.CHANGE, ada.id, t, t, wet = true, solid = false)) }
        show()
        click(TestTags.quickAction("change"))
        click(TestTags.PANEL_SOLID)
        click(TestTags.PANEL_SAVE)
        waitTag(TestTags.DUPLICATE_DIALOG)
        // View last entry dismisses the dialog without saving, so the count stays at one.
        clickText("View last entry")
        waitTag(TestTags.DUPLICATE_DIALOG, present = false)
        assertEquals(1, events(ada.id).size)
        // Saving again brings the dialog back, and Add saves the entry anyway.
        click(TestTags.PANEL_SAVE)
        click(TestTags.DUPLICATE_ADD)
        waitFor { events(ada.id).size == 2 }
    }

    @Test
    fun rowOpensTheEditSheetThatValidatesSavesAndDeletes() {
        val (ada) = localSession("Ada")
        val now = System.currentTimeMillis()
        val sleep = runBlocking {
            // The sleep runs from two hours ago to one hour ago.
            c.eventRepository.create(EventDraft(EventType.SLEEP, ada.id, now - 2 * 3_600_000, now - 3_600_000))
        }
        show()
        click(TestTags.timelineRow(sleep.localUuid))
        waitTag(TestTags.EDIT_SHEET)
        tag("edit/sheet/time_start").assertExists()
        tag("edit/sheet/time_end").assertExists()
        // An end before the start is refused with a reason.
        model.onEditEndTimeSet(sleep.startMillis - 60_000)
        waitTag(TestTags.EDIT_VALIDATION)
        tag(TestTags.EDIT_SAVE).assertIsNotEnabled()
        // Half an hour ago is after the start, so the validation clears.
        model.onEditEndTimeSet(now - 1_800_000)
        waitTag(TestTags.EDIT_VALIDATION, present = false)
        type(TestTags.PANEL_NOTE, "Nap")
        click(TestTags.EDIT_SAVE)
        waitTag(TestTags.EDIT_SHEET, present = false)
        waitFor { runBlocking { c.eventRepository.event(sleep.localUuid) }?.noteText == "Nap" }
        assertEquals(now - 1_800_000, runBlocking { c.eventRepository.event(sleep.localUuid) }!!.endMillis)

        click(TestTags.timelineRow(sleep.localUuid))
        click(TestTags.EDIT_DELETE)
        waitTag(TestTags.EDIT_DELETE_CONFIRM)
        // Scoped to the confirm dialog so that no other node with the text Delete is matched.
        rule.onNode(hasText("Delete") and hasAnyAncestor(hasTestTag(TestTags.EDIT_DELETE_CONFIRM))).performClick()
        waitFor { events(ada.id).isEmpty() }
        waitTag(TestTags.DASHBOARD_EMPTY_TIMELINE)
    }

    @Test
    fun theDateStepKeepsTheEntrysLocalDateEastOfUtc() {
        val zone = TimeZone.getDefault()
        // Changes the JVM default zone for this test only. The finally block restores it for later
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val (ada) = localSession("Ada")
            // 03:00 yesterday in Tokyo is the day before in UTC.
            val at = LocalDate.now(ZoneId.of("Asia/Tokyo")).minusDays(1).atTime(3, 0).atZone(ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli()
            val change = runBlocking { c.eventRepository.create(EventDraft(EventType.CHANGE, ada.id, at, at, wet = true)) }
            show()
            click(TestTags.timelineRow(change.localUuid))
            waitTag(TestTags.EDIT_SHEET)
            rule.onNodeWithContentDescription("Pick date").performClick()
            // The two OK taps confirm the picker dialogs without changing the pick, so the label
            // must still read Yesterday 03:00.
            clickText("OK")
            clickText("OK")
            tag("edit/sheet/time_time").assertTextContains("Yesterday 03:00")
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun syncChipFollowsConnectivityAndTheDrain() {
        localSession("Ada")
        show()
        // The app's network callbacks are taken from the shadow ConnectivityManager and driven by
        // hand.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = ShadowNetwork.newInstance(7)
        val callbacks = shadowOf(cm).networkCallbacks
        // Reporting the network as lost is expected to switch the chip to Offline.
        callbacks.forEach { it.onLost(network) }
        waitText("Offline")
        // Capabilities with internet and validated stand for a working network, and the chip then
        // leaves Offline.
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        callbacks.forEach { it.onCapabilitiesChanged(network, caps) }
        waitText("Offline", present = false)
        // drainActive is set directly: Syncing shows while it is true and All synced once it is
        // false.
        c.drainActive.value = true
        waitText("Syncing")
        c.drainActive.value = false
        waitText("All synced")
    }

    @Test
    fun signOutAfterConfirmationClearsTheDevice() {
        localSession("Ada")
        show()
        // On LOCAL, the confirm dialog warns that there is no server copy.
        overflow("Sign out")
        waitText("There is no server copy.")
        clickText("Sign out")
        // signedOut is set by the onSignedOut callback wired up in show().
        waitFor { signedOut }
        runBlocking {
            assertTrue(c.childRepository.children.first().isEmpty())
            assertFalse(c.sessionStore.sessionFlow.first().isLoggedIn)
        }
    }

    @Test
    fun helpPagesAndAboutOpenFromTheOverflowMenu() {
        localSession("Ada")
        show()
        overflow("Help")
        // Pages are labelled "n of m".
        waitText("1 of ")
        clickText("Next")
        waitText("2 of ")
        // Next is tapped until Done appears, which marks the last page.
        while (rule.onAllNodesWithText("Done").fetchSemanticsNodes().isEmpty()) clickText("Next")
        clickText("Done")
        // Once the dialog closes, no " of " page label remains.
        waitText(" of ", present = false)
        overflow("About")
        waitText("OK")
        clickText("OK")
        waitText("OK", present = false)
    }
}
