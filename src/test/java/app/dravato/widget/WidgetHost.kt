package app.dravato.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.dravato.App
import app.dravato.domain.model.Child
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The home screen for the widget tests: Robolectric's widget host and a signed-in device. */
internal class WidgetHost(private val app: App) {
    private val awm = AppWidgetManager.getInstance(app)

    /** Puts a test WorkManager (synchronous, driven by the test) in place of the App's own. */
    fun installTestWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /** A device-only session with [names] as children, the first one active. */
    fun signInWithChildren(vararg names: String): List<Child> = runBlocking {
        app.container.sessionStore.saveDeviceSession()
        val children = names.map { app.container.childRepository.createLocal(it, "2025-01-02") }
        app.container.sessionStore.setActiveChild(children.first().id)
        children
    }

    /** Places a widget of [receiver] under [id] on the home screen. */
    fun bind(id: Int, receiver: Class<*>) {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver) }
        shadowOf(awm).addBoundWidget(id, info)
        // What the system sends once the launcher has sized the widget. (Robolectric hands an
        // explicit APPWIDGET_UPDATE to every receiver that declares it, so that one is not used.)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, awm.getAppWidgetOptions(id)),
        )
        idleUntil("widget $id to render") { texts(id).isNotEmpty() }
    }

    /** The intent a home screen starts [activity] with to configure widget [id]. */
    fun configureIntent(activity: Class<*>, id: Int): Intent =
        Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, activity)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    /** Runs [block] on another thread while idling the main looper, which a live Glance session's update needs. */
    fun <T> idleWhile(what: String, block: suspend () -> T): T {
        val run = CoroutineScope(Dispatchers.Default).async { block() }
        idleUntil(what) { run.isCompleted }
        return runBlocking { run.await() }
    }

    /** Idles the main looper in small steps (Glance sessions need that) until [done]. */
    fun idleUntil(what: String, timeoutMs: Long = 90_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // The looper's clock moves on about as fast as the real one.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /** Waits until the configure screen in [scenario] has finished (or is gone). */
    fun awaitFinished(scenario: ActivityScenario<*>) = idleUntil("the configure screen to finish") {
        runCatching { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }.getOrDefault(true)
    }

    /** Every text widget [id] shows now. */
    fun texts(id: Int): List<String> = textsOf(shadowOf(awm).getViewFor(id))

    /** Waits until the texts widget [id] shows pass [check]; returns them. */
    fun awaitShown(id: Int, check: (List<String>) -> Boolean): List<String> {
        var shown = emptyList<String>()
        runCatching { idleUntil("widget $id") { shown = texts(id); check(shown) } }
            .onFailure { throw AssertionError("widget $id shows $shown", it) }
        return shown
    }

    /** Taps the tappable part of widget [id] that shows [text]. */
    fun tap(id: Int, text: String) {
        fun find(v: View): View? {
            if (v.hasOnClickListeners() && text in textsOf(v)) return v
            return (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        }
        val cell = find(shadowOf(awm).getViewFor(id)) ?: error("no tappable '$text' in ${texts(id)}")
        cell.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The next activity the app was asked to start. */
    fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

    companion object {
        const val TICK_WORK = "widget-live-tick"
    }

    private fun textsOf(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { textsOf(v.getChildAt(it)) }
        else -> emptyList()
    }
}
