package app.dravato.start

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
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
import java.time.LocalDate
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
 *     tap TAG|TEXT           tap the node with that test tag, else the first with that text
 *     type TAG TEXT          replace the text of the field with that tag
 *     back                   press Back
 *     wait [MS]              let MS milliseconds pass (default 1000)
 *     shot FILE.png          save a screenshot of the front activity
 *     intent panel|stop TYPE send MainActivity the widgets' open-panel or stop-timer intent
 *     restart                close the app's activity and start it again from the launcher (the
 *                            process, with the session store on disk, stays)
 *     widget add quick|care  add a widget from the home screen: its configure screen opens
 *     widget show N          print what widget N shows
 *     widget tap N TEXT      tap widget N's item that shows TEXT
 *
 * Lines starting with # are echoed and skipped. Not part of the test suite; run it by name:
 *
 *     MAVEN_OPTS=-Xmx4g mvn -B -q test-compile surefire:test -DforkCount=0 \
 *         -Drobolectric.usePreinstrumentedJars=false -Dtest=StartSession < steps.txt
 *     mvn -B -q test-compile surefire:test -Dtest=StartSession -Dsteps=steps.txt
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartSession {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private var main: ActivityScenario<MainActivity>? = null
    private var config: ActivityScenario<Activity>? = null
    private var configuring = 0
    private var widgets = 0

    @Test
    fun run() {
        val babyBuddy = BabyBuddyStub(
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
    }

    private fun command(line: String) {
        val words = line.split(Regex("\\s+"), limit = 3)
        val arg = line.substringAfter(' ', "").trim()
        when (words[0]) {
            "tap" -> find(arg).performClick()
            "type" -> compose.onAllNodes(hasTestTag(words[1]))[0].performTextReplacement(words.getOrElse(2) { "" })
            "back" -> front()?.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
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
            else -> println("! unknown command")
        }
    }

    private fun launchFromLauncher() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
    )

    /** The foreground activity: a widget's configure screen while one is open, else the app. */
    private fun front(): ActivityScenario<out Activity>? = config ?: main

    private fun find(what: String) = listOf(hasTestTag(what), hasText(what)).map { compose.onAllNodes(it) }
        .firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }?.get(0) ?: compose.onAllNodes(hasContentDescription(what))[0]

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
                val (receiver, configure) = if (rest == "care") {
                    CareDashboardWidgetReceiver::class.java to CareDashboardConfigActivity::class.java
                } else {
                    QuickActionsWidgetReceiver::class.java to QuickActionsConfigActivity::class.java
                }
                val info = AppWidgetProviderInfo().apply {
                    provider = ComponentName(app, receiver)
                    this.configure = ComponentName(app, configure)
                }
                val id = ++widgets
                shadowOf(awm).addInstalledProvider(info)
                shadowOf(awm).addBoundWidget(id, info)
                awm.updateAppWidgetOptions(id, Bundle().apply {
                    putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(250f, 180f)))
                })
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
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
            // Compose's clock (its frames, and delays in its effects) is the test rule's own.
            runCatching { compose.mainClock.advanceTimeBy(20) }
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
        val shown = tag != null || text.isNotEmpty()
        if (shown) {
            val flags = listOfNotNull("disabled".takeIf { SemanticsProperties.Disabled in c })
            println("  ".repeat(depth) + listOfNotNull(tag?.let { "#$it" }, text.joinToString(" ").takeIf { it.isNotEmpty() }?.let { "\"$it\"" })
                .plus(flags).joinToString(" "))
        }
        node.children.forEach { printNode(it, if (shown) depth + 1 else depth) }
    }

    private fun screenshot(file: File) {
        front()?.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.absolutePath} (${view.width}x${view.height})")
        }
    }
}
