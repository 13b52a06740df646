package app.dravato.start

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SizeF
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import app.dravato.App
import app.dravato.MainActivity
import app.dravato.cloud.CloudTestHost
import app.dravato.domain.model.EventType
import app.dravato.widget.CareDashboardConfigActivity
import app.dravato.widget.CareDashboardWidgetReceiver
import app.dravato.widget.QuickActionsConfigActivity
import app.dravato.widget.QuickActionsWidgetReceiver
import app.dravato.widget.WidgetActions
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import stubs.babybuddy.BabyBuddyStub
import stubs.babybuddy.StubChild
import stubs.babybuddy.StubUser
import stubs.pocketbase.LocalTls

/**
 * The start: boots the real [App] and [MainActivity] on Robolectric, as the launcher does, with the
 * BABYBUDDY and CLOUD stand-ins running, then plays the device's part for a script of one command
 * a line (from the file in -Dsteps=FILE, else standard input: surefire's forked JVM reads its own
 * pipe there, so run it in Maven's JVM with -DforkCount=0), printing the screen after each:
 *
 *     tap TAG|TEXT           tap the node with that test tag, else with that text (of several, the one in
 *                            the front window), scrolled into view first as a finger would
 *     press TAG|TEXT         long-press that node
 *     swipe down|up TAG      swipe on that node: down pulls to refresh, up scrolls a list on
 *     type TAG TEXT          replace the text of the field with that tag
 *     back                   press Back (the front window, a sheet or dialog if one is open, takes it)
 *     wait [MS]              let MS milliseconds pass (default 1000)
 *     shot FILE.png          save a screenshot of the front activity and the windows over it (sheets,
 *                            dialogs, menus)
 *     intent panel|stop TYPE send MainActivity the widgets' open-panel or stop-timer intent
 *     restart                close the app's activity and start it again from the launcher (the
 *                            process, with the session store on disk, stays)
 *     widget add quick|care  add a widget from the home screen: its configure screen opens
 *     widget show N          print what widget N shows
 *     widget tap N TEXT      tap widget N's item that shows TEXT
 *     network off|on         the device loses or regains its network (the app's callbacks and
 *                            WorkManager see it)
 *     server add TYPE COUNT [CHILD_ID]
 *                            another phone posts COUNT entries of TYPE (changes, feedings, sleep, notes,
 *                            pumping, tummy-times) to the BABYBUDDY stand-in, 90 minutes apart back in time
 *     server newkey          the BABYBUDDY user's API key is regenerated on the server: her sessions end
 *
 * The screen marks a node that is selected or switched on. An activity the app starts (a browser
 * for a web address) is printed. WorkManager runs the App's work as on a device: constrained work
 * while the network is up, delayed and periodic work when its time has come on the start's clock
 * (`wait`). Lines starting with # are echoed and skipped. Not part of the test suite; run it by name:
 *
 *     MAVEN_OPTS=-Xmx4g mvn -B -q test-compile surefire:test -DforkCount=0 \
 *         -Drobolectric.usePreinstrumentedJars=false -Dtest=StartSession < steps.txt
 *     mvn -B -q test-compile surefire:test -Dtest=StartSession -Dsteps=steps.txt
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [StartSession.DeviceNetwork::class])
class StartSession {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private var main: ActivityScenario<MainActivity>? = null
    private var config: ActivityScenario<Activity>? = null
    private var configuring = 0
    private var widgets = 0
    private val providers by lazy {
        mapOf(
            "quick" to (QuickActionsWidgetReceiver::class.java to QuickActionsConfigActivity::class.java),
            "care" to (CareDashboardWidgetReceiver::class.java to CareDashboardConfigActivity::class.java),
        ).mapValues { (_, classes) ->
            AppWidgetProviderInfo().apply {
                provider = ComponentName(app, classes.first)
                configure = ComponentName(app, classes.second)
            }
        }
    }
    private lateinit var babyBuddy: BabyBuddyStub

    @Test
    fun run() {
        // The app's widget providers (its manifest's receivers) are on the home screen from boot, as on a device.
        providers.values.forEach(shadowOf(AppWidgetManager.getInstance(app))::addInstalledProvider)
        babyBuddy = BabyBuddyStub(
            StubUser("alice", "secret", "alice-api-key"),
            listOf(StubChild("Ada Lovelace", LocalDate.now().minusMonths(3)), StubChild("Ben", LocalDate.now().minusYears(1))),
            System.getProperty("start.babybuddy.port", "8000").toInt(),
        ).start()
        println("BABYBUDDY stand-in: ${babyBuddy.url}/  user alice, password secret, API key alice-api-key")
        CloudTestHost.start()
        println("CLOUD stand-in: ${System.getProperty("dravato.cloud.url")}  (and the device key store)")

        val steps = System.getProperty("steps")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        main = launchFromLauncher()
        settle(1500)
        printScreen()
        steps.useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
                println("\n> $line")
                if (line.startsWith("#")) return@forEach
                try {
                    command(line)
                } catch (e: Throwable) {
                    println("! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
                }
                settle(500)
                generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started ${it.action} ${it.dataString ?: it.component?.shortClassName}") }
                finishConfigIfDone()
                printScreen()
            }
        }
        main?.close()
        babyBuddy.stop()
    }

    companion object {
        /** Trusts the CLOUD stand-in before the app builds its HTTP client. */
        @JvmStatic @BeforeClass
        fun trustCloud() = LocalTls.trust()

        /** The device's network: Wi-Fi with validated internet, or (after `network off`) none. */
        @Volatile var online = true

        /** Tells the registered network callbacks (the app's, WorkManager's) the network's state, as a device does. */
        fun announce() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val net = cm.activeNetwork ?: return
            val caps = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            if (online) listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
                NetworkCapabilities.NET_CAPABILITY_FOREGROUND, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ).forEach(caps::addCapability)
            shadowOf(cm).setNetworkCapabilities(net, caps.build())
            shadowOf(cm).networkCallbacks.forEach { Handler(Looper.getMainLooper()).post { it.onBlockedStatusChanged(net, !online) } }
        }
    }

    /** Robolectric's ConnectivityManager, which also tells a new callback the current network, as a device does. */
    @Implements(ConnectivityManager::class)
    class DeviceNetwork : ShadowConnectivityManager() {
        @Implementation
        override fun registerNetworkCallback(request: NetworkRequest?, callback: ConnectivityManager.NetworkCallback?, handler: Handler?) {
            super.registerNetworkCallback(request, callback, handler)
            announce()
        }

        @Implementation
        override fun registerDefaultNetworkCallback(callback: ConnectivityManager.NetworkCallback?, handler: Handler?) {
            super.registerDefaultNetworkCallback(callback, handler)
            announce()
        }
    }

    private fun command(line: String) {
        val words = line.split(Regex("\\s+"), limit = 3)
        val arg = line.substringAfter(' ', "").trim()
        when (words[0]) {
            "tap" -> find(arg).performClick()
            "press" -> find(arg).performTouchInput { longClick() }
            // A finger's swipe from the node's middle to its edge (its top may be a header that doesn't scroll).
            "swipe" -> find(words[2]).performTouchInput { if (words[1] == "down") swipeDown(startY = centerY) else swipeUp(startY = centerY) }
            "type" -> compose.onAllNodes(hasTestTag(words[1]))[0].performTextReplacement(words.getOrElse(2) { "" })
            "back" -> WindowManagerGlobal.getInstance().windowViews.last { it.isShown }.let { w ->
                // The front window takes it: a sheet or dialog over the activity, else the activity.
                listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { w.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            }
            "wait" -> settle(arg.toLongOrNull() ?: 1000)
            "shot" -> screenshot(File(arg))
            "intent" -> {
                val type = EventType.valueOf(words[2].uppercase())
                val key = if (words[1] == "stop") WidgetActions.EXTRA_STOP_TIMER else WidgetActions.EXTRA_OPEN_PANEL
                deliver(Intent(app, MainActivity::class.java).putExtra(key, type.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            "restart" -> {
                main?.close()
                settle(300)
                main = launchFromLauncher()
            }
            "widget" -> widget(words[1], words.getOrNull(2).orEmpty())
            "network" -> {
                online = arg == "on"
                announce()
            }
            "server" -> server(words[1], words.getOrNull(2).orEmpty())
            else -> println("! unknown command")
        }
    }

    private fun launchFromLauncher() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
    )

    /** The foreground activity: a widget's configure screen while one is open, else the app. */
    private fun front(): ActivityScenario<out Activity>? = config ?: main

    /** The node with that tag, text or description; of several, the first in the front window (windows come in the order they opened), scrolled into view. */
    private fun find(what: String): SemanticsNodeInteraction {
        val all = listOf(hasTestTag(what), hasText(what), hasContentDescription(what)).map { compose.onAllNodes(it) }
            .firstOrNull { it.fetchSemanticsNodes().isNotEmpty() } ?: error("no node shows \"$what\"")
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.id }
        val nodes = all.fetchSemanticsNodes()
        val node = all[nodes.indices.maxBy { roots.indexOf(generateSequence(nodes[it]) { n -> n.parent }.last().id) }]
        runCatching { node.performScrollTo() }
        return node
    }

    /** Another phone on the BABYBUDDY server: posts entries through its REST API, or the key is regenerated there. */
    private fun server(verb: String, rest: String) {
        if (verb == "newkey") return println("server: API key now ${babyBuddy.newKey()}, sessions ended")
        val (type, count, child) = (rest.split(' ') + "1").let { Triple(it[0], it[1].toInt(), it[2]) }
        val added = (1..count).count { i ->
            val at = OffsetDateTime.now(ZoneOffset.UTC).minusMinutes(90L * i).withNano(0)
            val span = "\"start\": \"$at\", \"end\": \"${at.plusMinutes(15)}\""
            val fields = when (type) {
                "changes" -> "\"time\": \"$at\", \"wet\": true, \"solid\": ${i % 3 == 0}"
                "notes" -> "\"time\": \"$at\", \"note\": \"Note $i from another phone\""
                "feedings" -> "$span, \"type\": \"breast milk\", \"method\": \"left breast\""
                "pumping" -> "$span, \"amount\": 60"
                else -> span
            }
            val http = URL("${babyBuddy.url}/api/$type/").openConnection() as HttpURLConnection
            http.requestMethod = "POST"
            http.doOutput = true
            http.setRequestProperty("Authorization", "Token ${babyBuddy.apiKey}")
            http.setRequestProperty("Content-Type", "application/json")
            http.outputStream.use { it.write("{\"child\": $child, $fields}".toByteArray()) }
            (http.responseCode == 201).also { http.disconnect() }
        }
        println("server: $added of $count $type added for child $child")
    }

    /** Starts MainActivity with [intent], or hands it to the running one (singleTop). */
    private fun deliver(intent: Intent) {
        val running = main?.takeIf { it.state.isAtLeast(Lifecycle.State.CREATED) }
        if (running == null) {
            main = ActivityScenario.launch(intent)
        } else {
            running.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        }
    }

    private fun widget(verb: String, rest: String) {
        val awm = AppWidgetManager.getInstance(app)
        when (verb) {
            "add" -> {
                val info = providers.getValue(if (rest == "care") "care" else "quick")
                val id = ++widgets
                shadowOf(awm).addBoundWidget(id, info)
                awm.updateAppWidgetOptions(id, Bundle().apply {
                    putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(250f, 180f)))
                })
                // What the system sends the widget's receiver once the home screen has sized it.
                app.sendBroadcast(
                    Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(info.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, awm.getAppWidgetOptions(id)),
                )
                // The home screen is in front: the app's activity goes away, the configure screen opens.
                main?.close()
                main = null
                configuring = id
                config = ActivityScenario.launchActivityForResult(
                    Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                )
                println("widget $id added; its configure screen is open")
            }
            "show" -> printWidget(rest.trim().toInt())
            "tap" -> {
                val id = rest.substringBefore(' ').toInt()
                val text = rest.substringAfter(' ')
                val target = textViews(shadowOf(awm).getViewFor(id)).firstOrNull { it.text.toString() == text }
                    ?: error("widget $id shows no \"$text\"")
                var view: View = target
                while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
                view.performClick()
                settle(300)
                // An activity the tap started (a widget's PendingIntent) comes to the front.
                generateSequence { shadowOf(app).nextStartedActivity }.forEach { started ->
                    println("widget tap started ${started.component?.shortClassName} ${started.extras?.keySet()?.associateWith { started.getStringExtra(it) } ?: ""}")
                    if (started.component?.className == MainActivity::class.java.name) deliver(started)
                    else ActivityScenario.launch<Activity>(started)
                }
            }
        }
    }

    /** Once the open configure screen has finished, the home screen (its widget) is in front. */
    private fun finishConfigIfDone() {
        val open = config ?: return
        var finishing = true
        runCatching { open.onActivity { finishing = it.isFinishing } }
        if (!finishing) return
        println("widget $configuring configure screen closed: ${if (open.result.resultCode == Activity.RESULT_OK) "saved" else "cancelled"}")
        open.close()
        config = null
        settle(2000)
        printWidget(configuring)
    }

    private fun printWidget(id: Int) {
        settle(1000)
        val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        println("widget $id shows: " + textViews(view).joinToString(" | ") { it.text.toString() + if (clickable(it)) " (tap)" else "" })
    }

    private fun clickable(v: View): Boolean = v.hasOnClickListeners() || (v.parent as? View)?.let(::clickable) == true

    private fun textViews(v: View?): List<TextView> = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE && v.text.isNotEmpty()) listOf(v) else emptyList()
        is ViewGroup -> if (v.visibility == View.VISIBLE) (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) } else emptyList()
        else -> emptyList()
    }

    /** Lets [ms] of real time pass for the network, with the main looper's and Compose's clocks kept in step. */
    private fun settle(ms: Long) {
        var last = System.currentTimeMillis()
        val end = last + ms
        while (last < end) {
            Thread.sleep(20)
            // Each step moves the clocks by the real time it took, so delayed work (WorkManager's
            // delays, which it checks against the wall clock) comes due on time.
            val step = System.currentTimeMillis() - last
            last += step
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
            // Compose's clock (its frames, and delays in its effects) is the test rule's own.
            runCatching { compose.mainClock.advanceTimeBy(step) }
        }
        runCatching { compose.waitForIdle() }
    }

    /** Prints every node that shows a text or has a test tag, indented by depth, for each window. */
    private fun printScreen() {
        val roots = runCatching { compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes() }.getOrDefault(emptyList())
        if (roots.isEmpty()) println("(no app screen in front)")
        roots.forEach { printNode(it, 0) }
    }

    private fun printNode(node: SemanticsNode, depth: Int) {
        val c = node.config
        val tag = c.getOrNull(SemanticsProperties.TestTag)
        val text = (c.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[$it]") } ?: emptyList()) +
            (c.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (c.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
        val marks = listOfNotNull(
            "selected".takeIf { c.getOrNull(SemanticsProperties.Selected) == true },
            "on".takeIf { c.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On },
        )
        // A selected or switched-on node shows even without a text of its own (a toggle around its label).
        val shown = tag != null || text.isNotEmpty() || marks.isNotEmpty()
        if (shown) {
            val flags = listOfNotNull("disabled".takeIf { SemanticsProperties.Disabled in c }) + marks
            println("  ".repeat(depth) + listOfNotNull(tag?.let { "#$it" }, text.joinToString(" ").takeIf { it.isNotEmpty() }?.let { "\"$it\"" })
                .plus(flags).joinToString(" "))
        }
        node.children.forEach { printNode(it, if (shown) depth + 1 else depth) }
    }

    private fun screenshot(file: File) {
        front()?.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The activity's window, then the windows opened over it (sheets, dialogs, menus), each at its place.
            val windows = WindowManagerGlobal.getInstance().windowViews
            windows.drop(windows.indexOf(view)).filter { it.isShown }.forEach { w ->
                val params = w.layoutParams as? WindowManager.LayoutParams
                if (w !== view && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                }
                val at = IntArray(2).also(w::getLocationOnScreen)
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                w.draw(canvas)
                canvas.restore()
            }
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.absolutePath} (${view.width}x${view.height})")
        }
    }
}
