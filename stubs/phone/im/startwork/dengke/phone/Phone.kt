/*
 * Stand-in for a phone, because no device or emulator is served here: it starts the app under
 * Robolectric the way a phone does (LearningApplication from the manifest, then the launcher
 * activity from the launcher intent), prints the screen as text and takes typed lines:
 *   tap TEXT          tap a view showing TEXT (text or description) that takes taps, itself or
 *                     its nearest clickable parent, or a row of a dialog's list; one whose whole
 *                     text is TEXT before a part
 *   tap #N            tap the view printed as "* #N": views that take taps and show no text,
 *                     description or image print as marks, numbered #1, #2 ... in screen order
 *   type HINT=VALUE   type VALUE into the field whose hint or text contains HINT
 *   pull              pull the list on screen down from its top (pull to refresh)
 *   draw TEXT         a finger stroke across the view showing TEXT (text or description), the top
 *                     window's first: the handwriting canvas, the scratch paper
 *   pick FILE         answer the camera or the picker that the app opened with FILE
 *   back              press back (back out of the app closes it; the phone waits for open or quit)
 *   home              press home: the app goes to the background (its activity paused and stopped)
 *   open              tap the app's icon: the app back from the background, or, after it closed,
 *                     started again from the launcher intent with the same launch settings
 *   wait [ms]         let time pass (default 1000 ms), so timers and network answers arrive
 *   quit              end the phone
 * With --server URL the app starts with URL as its service address (the baseURL launch setting),
 * and URL is typed into the sign-in screen's service address field, as a user would; with --router
 * URL the router center and the home router are at URL (settings of the launch); --tablet gives a
 * tablet's screen (800 dp by 1280 dp, landscape) instead of a phone's.
 * Run: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=im.startwork.dengke.phone.Phone
 *   -Drobolectric.usePreinstrumentedJars=false [-Dexec.args="--server URL"]
 */
package im.startwork.dengke.phone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.kuikly.core.render.android.expand.component.list.KRRecyclerView
import im.startwork.dengke.LearningCourseDownloadService
import im.startwork.dengke.harmony.HarmonyClient
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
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

// A phone decodes images for real (sizes and type), as the tests do: Robolectric's legacy graphics report no type.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PhoneSession {
    private lateinit var launch: ActivityController<out Activity>
    private val activity: Activity get() = launch.get()
    private var toast: CharSequence? = null
    private var logged = 0
    /** Why the app is off the screen: "home" after home was pressed, "closed" after back closed it; null while it shows. */
    private var away: String? = null

    @Test
    fun run() {
        if ("--tablet" in Phone.arguments) RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land")
        start()
        pass(1000)
        // The service address is typed as soon as the sign-in screen shows its field (the first-run
        // guide may cover it at first).
        var server = setting("--server")
        val input = System.`in`.bufferedReader()
        while (true) {
            server?.takeIf { away == null }?.let { address ->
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
            // Off the screen, the app takes no taps, typing or keys: open brings it.
            if (away != null && command in listOf("tap", "type", "pull", "draw", "pick", "back", "home")) {
                println("! the app is not open")
                continue
            }
            when (command) {
                "tap" -> tap(argument)
                "type" -> type(argument.substringBefore('='), argument.substringAfter('=', ""))
                "pull" -> pull()
                "draw" -> draw(argument)
                "pick" -> pick(argument)
                "back" -> back()
                "home" -> home()
                "open" -> open()
                "wait" -> pass(argument.toLongOrNull() ?: 1000)
                "quit" -> return
                "" -> {}
                else -> println("! commands: tap TEXT, tap #N, type HINT=VALUE, pull, draw TEXT, pick FILE, back, home, open, wait [ms], quit")
            }
            pass(100)
        }
    }

    /** Starts the app as a phone does when its icon is tapped: the launcher intent with the launch settings. */
    private fun start() {
        // As a launcher does: the activity that the manifest names for the launcher intent.
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: error("the manifest names no launcher activity")
        // --router URL points the router center and the home router at URL (launch settings).
        setting("--router")?.let { launcher.putExtra("routerCenterURL", it).putExtra("routerLocalURL", it) }
        // --server URL: the service address is a setting of the launch too.
        setting("--server")?.let { launcher.putExtra("baseURL", it) }
        @Suppress("UNCHECKED_CAST")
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
        launch = Robolectric.buildActivity(launched, launcher).setup().windowFocusChanged(true)
    }

    private fun setting(name: String): String? =
        Phone.arguments.indexOf(name).takeIf { it >= 0 }?.let { Phone.arguments.getOrNull(it + 1) }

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

    private fun label(view: View, marks: List<View>): String? {
        val parts = mutableListOf<String>()
        when (view) {
            is EditText -> parts += "[${view.text}]" + (view.hint?.let { " ($it)" } ?: "")
            is CompoundButton -> parts += (if (view.isChecked) "[x] " else "[ ] ") + view.text
            is CheckedTextView -> parts += (if (view.isChecked) "(x) " else "( ) ") + view.text
            is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }?.let { parts += it }
            is ImageView -> if (view.drawable != null) parts += "<image>"
        }
        view.contentDescription?.toString()?.takeIf { it.isNotBlank() && it !in parts }?.let { parts += "{$it}" }
        if (view.isSelected) parts += "(selected)"
        if (parts.isEmpty()) return marks.indexOf(view).takeIf { it >= 0 }?.let { "* #${it + 1}" }
        // Disabled as the view or, for the app's own accessible views, as the screen reader is told.
        if (!view.isEnabled || !view.createAccessibilityNodeInfo().isEnabled) parts += "(disabled)"
        if (takesTaps(view)) parts.add(0, "*")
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
        if (away != null) return
        println("=".repeat(60))
        val marks = marks()
        windows().forEach { print(it, 0, marks) }
        println("=".repeat(60))
    }

    /** Prints [view] and what it holds; [tapped]: a parent with nothing of its own to show takes taps, so this view's taps reach it. */
    private fun print(view: View, depth: Int, marks: List<View>, tapped: Boolean = false) {
        if (view.visibility != View.VISIBLE || view.alpha == 0f || beside(view)) return
        val text = label(view, marks)?.let { if (tapped && !it.startsWith("*")) "* $it" else it }
        if (text != null) println("  ".repeat(depth) + text.replace("\n", "\n" + "  ".repeat(depth + 1)))
        if (view is ViewGroup && view !is EditText) {
            for (index in 0 until view.childCount) {
                print(view.getChildAt(index), depth + if (text != null) 1 else 0, marks, text == null && (tapped || takesTaps(view)))
            }
        }
    }

    /** The shown views of the top window first, in tree order. */
    private fun shown(): List<View> = windows().reversed().flatMap(::tree)

    /** The shown views of [root], in tree order. */
    private fun tree(root: View): List<View> {
        val all = mutableListOf<View>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE || view.alpha == 0f || beside(view)) return
            all += view
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk(root)
        return all
    }

    /** A page of a page list whose pages stand side by side that lies beside the list's width (not the page in view): a phone shows none of it. */
    private fun beside(view: View): Boolean {
        val list = (view.parent?.parent as? KRRecyclerView)?.takeIf { it.content.orientation == LinearLayout.HORIZONTAL } ?: return false
        val x = IntArray(2).also(view::getLocationOnScreen)[0]
        val left = IntArray(2).also(list::getLocationOnScreen)[0]
        return x + view.width <= left || x >= left + list.width
    }

    /** The views that take taps and show no text, description or image, nor hold one, in printed order (the windows in order): #1, #2 ... */
    private fun marks(): List<View> = windows().flatMap(::tree)
        .filter { takesTaps(it) && tree(it).all { shown -> label(shown, emptyList()) == null } }

    private fun fields() = shown().filterIsInstance<EditText>()

    /**
     * Taps what a finger would: of the views showing [text], the top window's first, those that take
     * taps (themselves or their nearest parent that does), one whose whole text is [text] before one
     * that holds it as a part. A field showing [text] takes the focus. "#N" taps the view marked #N.
     */
    private fun tap(text: String) {
        val marked = text.takeIf { it.startsWith("#") }?.drop(1)?.toIntOrNull()?.let { marks().getOrNull(it - 1) }
        val showing = marked?.let(::listOf) ?: showing(text)
        if (showing.isEmpty()) return println("! nothing shows \"$text\"")
        val view = showing.sortedBy { view -> if (text in labels(view)) 0 else 1 }.firstNotNullOfOrNull { view ->
            if (view is EditText) view
            else generateSequence(view) { it.parent as? View }.firstOrNull(::takesTaps)
        } ?: return println("! \"$text\" does not take taps")
        if (view is EditText) {
            view.requestFocus()
            return
        }
        if (!view.isEnabled) return println("! \"$text\" is disabled")
        // A row of a list (a dialog's choices) is tapped through its list, as a finger's tap reaches it.
        val list = view.parent as? AdapterView<*> ?: return run { view.performClick() }
        val position = list.getPositionForView(view)
        list.performItemClick(view, position, list.getItemIdAtPosition(position))
    }

    /** Whether a finger's tap acts on [view]: it listens for taps, is a check box or switch, or is a row of a list. */
    private fun takesTaps(view: View) = view.hasOnClickListeners() || view is CompoundButton || view.parent is AdapterView<*>

    /** The shown views whose text or description holds [text], the top window's first. */
    private fun showing(text: String) = shown().filter { view -> labels(view).any { text in it } }

    private fun labels(view: View) = listOfNotNull((view as? TextView)?.text, view.contentDescription).map(CharSequence::toString)

    /** A finger drags the first list shown that refreshes by a pull down from its top, and lets go. */
    private fun pull() {
        val list = shown().filterIsInstance<KRRecyclerView>().firstOrNull { it.refreshHeader() != null }
            ?: return println("! nothing here refreshes by a pull")
        dragDown(list)
    }

    /** A finger draws a stroke across the first view showing [text], the top window's first. */
    private fun draw(text: String) {
        val view = showing(text).firstOrNull() ?: return println("! nothing shows \"$text\"")
        stroke(view)
    }

    /**
     * Answers the camera or the picker that the app started last with [path], as Android does: the
     * camera writes its photo to the place that the app named (EXTRA_OUTPUT), a picker hands back
     * the file's address; either as the activity's result.
     */
    private fun pick(path: String) {
        val file = File(path).takeIf(File::isFile) ?: return println("! no file \"$path\"")
        if (!answerPicker(activity, file)) println("! no camera or picker is open")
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

    /** Presses back; out of the app, that closes it. */
    @Suppress("DEPRECATION")
    private fun back() {
        val top = windows().last()
        if (top !== activity.window.decorView) {
            top.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))
            top.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK))
        } else {
            activity.onBackPressed()
        }
        if (!activity.isFinishing) return
        // As the system does with a finished activity: it is paused, stopped and destroyed.
        launch.pause().stop().destroy()
        away = "closed"
        println("~ the app closed")
    }

    /** Presses home: the app goes to the background, its activity paused and stopped (not destroyed). */
    private fun home() {
        launch.pause().stop()
        away = "home"
        println("~ the app is in the background")
    }

    /** Taps the app's icon: the stopped activity restarts and resumes, or a closed app starts again. */
    private fun open() {
        when (away) {
            null -> return println("! the app is open")
            "home" -> launch.restart().resume()
            else -> start()
        }
        away = null
        pass(1000)
    }
}

/** A finger on [list]: down near its top, two steps down and up again, a pull (the tests' AppDriver does the same). */
internal fun dragDown(list: View) {
    val time = SystemClock.uptimeMillis()
    val step = 50 * list.resources.displayMetrics.density
    listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to step, MotionEvent.ACTION_MOVE to 2 * step, MotionEvent.ACTION_UP to 2 * step)
        .forEach { (action, y) -> list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, step, step + y, 0)) }
}

/** A finger stroke across [view]: down near its top left, three moves, up near its bottom right (the tests write and draw the same). */
internal fun stroke(view: View) {
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        .forEachIndexed { i, action -> view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50L, action, view.width * (i + 1) / 6f, view.height * (i + 1) / 6f, 0)) }
}

/**
 * Answers the camera or the picker that [activity] started last with [file], as Android does: the
 * camera writes its photo where the app asked (EXTRA_OUTPUT), a picker hands back the file's address;
 * either as the activity's result. False when no camera or picker is open.
 */
internal fun answerPicker(activity: Activity, file: File): Boolean {
    val started = shadowOf(activity).nextStartedActivityForResult ?: return false
    @Suppress("DEPRECATION")
    val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
    output?.let { uri -> activity.contentResolver.openOutputStream(uri)!!.use { file.inputStream().copyTo(it) } }
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, if (output != null) Intent() else Intent().setData(Uri.fromFile(file)))
    return true
}
