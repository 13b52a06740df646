/*
 * A shared harness for the dashboard tests. It combines a Compose rule on a plain
 * ComponentActivity, the App's container, a test WorkManager, and the real DashboardScreen placed
 * under a ViewModelStoreOwner held in Compose state. Because owner and shown are snapshot state,
 * leaveAndReturn can remove the screen, clear its view model and recompose it under a fresh owner,
 * and model reads the view model that owner holds at the time. Every wait goes through waitFor,
 * which alternates waitForIdle with polling. Subclasses set up a session first, then call show(),
 * then interact.
 */
package app.dravato.ui.dashboard

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.dravato.App
import app.dravato.domain.model.Child
import app.dravato.domain.model.Event
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment

/** Hosts the real [DashboardScreen] on the real [App] container, behind a swappable view-model owner. */
abstract class DashboardTestBase {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    protected val app get() = RuntimeEnvironment.getApplication() as App
    protected val c get() = app.container
    /**
     * State-backed, so swapping it recomposes the screen under the new owner.
     */
    private var owner by mutableStateOf(newOwner())
    /**
     * Toggled by leaveAndReturn to take the screen out of composition and bring it back.
     */
    private var shown by mutableStateOf(true)
    /**
     * Set by the screen's callbacks; tests poll it with waitFor.
     */
    protected var signedOut = false
    protected var signInTapped = false

    @Before
    fun initWork() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    private fun newOwner() = object : ViewModelStoreOwner {
        // Each owner gets its own empty store, so a new owner holds no view model.
        override val viewModelStore = ViewModelStore()
    }

    /** Shows the dashboard and waits until its active child is there. */
    protected fun show() {
        rule.setContent {
            if (shown) {
                CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                    // model below looks up the view model in this same owner's store.
                    DashboardScreen(c, onSignedOut = { signedOut = true }, onSignIn = { signInTapped = true })
                }
            }
        }
        // Blocks until the view model has an active child, so tests start on a filled screen.
        waitFor { model.uiState.value.activeChild != null }
    }

    /** The dashboard leaves (its view model is cleared) and comes back with a new one. */
    protected fun leaveAndReturn() {
        // The screen leaves composition first, and only then is the store cleared.
        shown = false
        rule.waitForIdle()
        // Clearing the store clears every view model it holds.
        owner.viewModelStore.clear()
        // The new owner's store is empty, so the screen builds a new view model when it returns.
        owner = newOwner()
        shown = true
        rule.waitForIdle()
    }

    protected val model: DashboardViewModel
        get() = ViewModelProvider(
            owner,
            object : ViewModelProvider.Factory {
                // The factory throws, so model only returns a view model the screen already made.
                // Read before show(), it fails with "no dashboard yet".
                override fun <T : ViewModel> create(modelClass: Class<T>): T = error("no dashboard yet")
            },
        )[DashboardViewModel::class.java]

    /** A device-only session with [names] as children, the first one active. */
    protected fun localSession(vararg names: String): List<Child> = runBlocking {
        c.sessionStore.saveDeviceSession()
        // Every child gets the same birth date, and the first is made active.
        names.map { c.childRepository.createLocal(it, "2025-01-02") }
            .also { c.sessionStore.setActiveChild(it[0].id) }
    }

    /**
     * Takes the first value of the timeline flow as a snapshot of the child's rows at that moment.
     */
    protected fun events(childId: String): List<Event> = runBlocking { c.eventRepository.observeTimeline(childId).first() }

    protected fun waitTag(tag: String, present: Boolean = true) = waitFor("tag $tag present=$present") {
        // Uses the unmerged tree so tags on nodes inside merged parents are found.
        rule.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    protected fun waitText(text: String, present: Boolean = true) = waitFor("text $text present=$present") {
        // A substring match, so text may be part of a longer label.
        rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Waits for [condition], running the main looper meanwhile (compose's waitUntil only sleeps). */
    protected fun waitFor(what: String = "condition", condition: () -> Boolean) {
        // Waits up to ten seconds overall.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs pending Compose and main-looper work before each check.
            rule.waitForIdle()
            if (condition()) return
            // Throws with the name given in what once time is up.
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    protected fun tag(tag: String): SemanticsNodeInteraction = rule.onNodeWithTag(tag)

    protected fun click(tag: String) {
        waitTag(tag)
        // Rows and fields may sit below the list's visible part.
        runCatching { rule.onNodeWithTag(tag).performScrollTo() }
        rule.onNodeWithTag(tag).performClick()
        rule.waitForIdle()
    }

    protected fun type(tag: String, text: String) {
        waitTag(tag)
        rule.onNodeWithTag(tag).performTextInput(text)
        rule.waitForIdle()
    }

    protected fun clickText(text: String) {
        waitText(text)
        // Unlike waitText, this matches exactly on the merged tree, so text must be a node's whole
        // text and match only one node.
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    protected fun overflow(item: String) {
        // Opens the menu by its tag, then picks the item by its text.
        click("dashboard/overflow")
        clickText(item)
    }
}
