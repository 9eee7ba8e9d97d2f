/*
 * Stand-in for a phone, because no device or emulator is served here: it starts the app under
 * Robolectric the way a phone does (LearningApplication from the manifest, then the launcher
 * activity from the launcher intent), prints the screen as text and takes typed lines:
 *   tap TEXT          tap the view whose text or description contains TEXT
 *   type HINT=VALUE   type VALUE into the field whose hint or text contains HINT
 *   back              press back (back out of the app ends the session)
 *   wait [ms]         let time pass (default 1000 ms), so timers and network answers arrive
 *   quit
 * With --server URL it types URL into the sign-in screen's service address field, as a user would;
 * with --router URL the router center and the home router are at URL (settings of the launch).
 * Run: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=im.startwork.dengke.phone.Phone
 *   -Drobolectric.usePreinstrumentedJars=false [-Dexec.args="--server URL"]
 */
package im.startwork.dengke.phone

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import im.startwork.dengke.LearningCourseDownloadService
import im.startwork.dengke.harmony.HarmonyClient
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

object Phone {
    /**
     * The arguments of main, read by the session. They pass through a system property because the
     * session runs in Robolectric's own class loader, with its own copy of this object.
     */
    internal val arguments: List<String>
        get() = System.getProperty("phone.args").orEmpty().split('\n').filter { it.isNotEmpty() }

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("phone.args", args.joinToString("\n"))
        val result = JUnitCore.runClasses(PhoneSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class PhoneSession {
    private lateinit var activity: Activity
    private var toast: CharSequence? = null
    private var logged = 0

    @Test
    fun run() {
        // As a launcher does: the activity that the manifest names for the launcher intent.
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: error("the manifest names no launcher activity")
        @Suppress("UNCHECKED_CAST")
        // --router URL points the router center and the home router at URL (launch settings).
        Phone.arguments.indexOf("--router").takeIf { it >= 0 }?.let { Phone.arguments.getOrNull(it + 1) }?.let {
            launcher.putExtra("routerCenterURL", it).putExtra("routerLocalURL", it)
        }
        val launched = Class.forName(launcher.component!!.className) as Class<out Activity>
        // --harmony: the page opens as the Harmony client opens it (stubs/harmony).
        HarmonyClient.host("--harmony" in Phone.arguments)
        // A phone has free storage (Robolectric reports none for a path it was not told about), and
        // its system answers a bind of the app's download service.
        ShadowStatFs.registerStats(context.filesDir, 1 shl 20, 1 shl 19, 1 shl 19)
        val download = Intent(context, LearningCourseDownloadService::class.java)
        val service = Robolectric.buildService(LearningCourseDownloadService::class.java, download).create().get()
        shadowOf(context).setComponentNameAndServiceForBindService(download.component, service.onBind(download))
        // A phone gives the started activity's window the focus (the clipboard asks for it).
        activity = Robolectric.buildActivity(launched, launcher).setup().windowFocusChanged(true).get()
        pass(1000)
        // The service address is typed as soon as the sign-in screen shows its field (the first-run
        // guide may cover it at first).
        var server = Phone.arguments.indexOf("--server").takeIf { it >= 0 }?.let { Phone.arguments.getOrNull(it + 1) }
        val input = System.`in`.bufferedReader()
        while (true) {
            server?.let { address ->
                fields().firstOrNull { (it.hint?.toString() + " " + it.text).let { text -> "://" in text || "服务" in text } }?.let {
                    enter(it, address)
                    server = null
                    pass(200)
                }
            }
            print()
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: return
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            when (command) {
                "tap" -> tap(argument)
                "type" -> type(argument.substringBefore('='), argument.substringAfter('=', ""))
                "back" -> if (back()) return
                "wait" -> pass(argument.toLongOrNull() ?: 1000)
                "quit" -> return
                "" -> {}
                else -> println("! commands: tap TEXT, type HINT=VALUE, back, wait [ms], quit")
            }
            pass(100)
        }
    }

    /** Lets [ms] pass on the main looper's clock and in real time, for background threads. */
    private fun pass(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50)
            Thread.sleep(step)
            looper.idleFor(Duration.ofMillis(step))
            left -= step
        }
        looper.idle()
    }

    /** The windows on screen, the top one last: the activity's, then dialogs and popups. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        (field.get(instance) as List<View>).toList()
    }.getOrDefault(emptyList()).filter { it.isShown }.ifEmpty { listOf(activity.window.decorView) }

    private fun label(view: View): String? {
        val parts = mutableListOf<String>()
        when (view) {
            is EditText -> parts += "[${view.text}]" + (view.hint?.let { " ($it)" } ?: "")
            is CompoundButton -> parts += (if (view.isChecked) "[x] " else "[ ] ") + view.text
            is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }?.let { parts += it }
            is ImageView -> if (view.drawable != null) parts += "<image>"
        }
        view.contentDescription?.toString()?.takeIf { it.isNotBlank() && it !in parts }?.let { parts += "{$it}" }
        if (view.isSelected) parts += "(selected)"
        if (parts.isEmpty()) return null
        if (!view.isEnabled) parts += "(disabled)"
        if (view.hasOnClickListeners()) parts.add(0, "*")
        return parts.joinToString(" ")
    }

    private fun print() {
        ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let {
            toast = it
            println("~ toast: $it")
        }
        // Errors that the app logged since the last screen, as a developer's log window shows them.
        ShadowLog.getLogs().drop(logged).also { logged += it.size }.filter { it.type >= Log.ERROR }.forEach {
            println("! log ${it.tag}: ${it.msg}" + (it.throwable?.let { error -> " ($error)" } ?: ""))
        }
        println("=".repeat(60))
        windows().forEach { print(it, 0) }
        println("=".repeat(60))
    }

    private fun print(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE || view.alpha == 0f) return
        val text = label(view)
        if (text != null) println("  ".repeat(depth) + text.replace("\n", "\n" + "  ".repeat(depth + 1)))
        if (view is ViewGroup && view !is EditText) {
            for (index in 0 until view.childCount) print(view.getChildAt(index), depth + if (text != null) 1 else 0)
        }
    }

    /** The shown views of the top window first, in tree order. */
    private fun shown(): List<View> = windows().reversed().flatMap { root ->
        val all = mutableListOf<View>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE || view.alpha == 0f) return
            all += view
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk(root)
        all
    }

    private fun fields() = shown().filterIsInstance<EditText>()

    private fun tap(text: String) {
        val target = shown().firstOrNull { view ->
            (view as? TextView)?.text?.contains(text) == true || view.contentDescription?.contains(text) == true
        } ?: return println("! nothing shows \"$text\"")
        if (target is EditText) {
            target.requestFocus()
            return
        }
        // The tap lands on the nearest view that takes taps, as a finger would.
        var view: View? = target
        while (view != null && !view.hasOnClickListeners() && view !is CompoundButton) view = view.parent as? View
        if (view == null) return println("! \"$text\" does not take taps")
        if (!view.isEnabled) return println("! \"$text\" is disabled")
        view.performClick()
    }

    private fun type(hint: String, value: String) {
        val field = fields().firstOrNull { it.hint?.contains(hint) == true }
            ?: fields().firstOrNull { it.text.contains(hint) || it.contentDescription?.contains(hint) == true }
            ?: return println("! no field \"$hint\"")
        enter(field, value)
    }

    private fun enter(field: EditText, value: String) {
        if (!field.isEnabled) return println("! the field is disabled")
        field.requestFocus()
        field.setText(value)
        field.setSelection(field.length())
    }

    /** Presses back; true when that closed the app, which ends the session. */
    @Suppress("DEPRECATION")
    private fun back(): Boolean {
        val top = windows().last()
        if (top !== activity.window.decorView) {
            top.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))
            top.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK))
        } else {
            activity.onBackPressed()
        }
        if (!activity.isFinishing) return false
        println("~ the app closed")
        return true
    }
}
