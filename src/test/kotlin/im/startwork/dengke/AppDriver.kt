package im.startwork.dengke

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tencent.kuikly.core.render.android.expand.component.list.KRRecyclerView
import im.startwork.dengke.harmony.HarmonyClient
import im.startwork.dengke.phone.answerPicker
import im.startwork.dengke.phone.dragDown
import im.startwork.dengke.server.LearningServiceStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs

/**
 * Acts as a user on the app: the service stand-in in-process, MainActivity from the launcher intent;
 * with [harmony], the page opens as the Harmony client opens it (stubs/harmony).
 */
class AppDriver(val server: LearningServiceStandIn = LearningServiceStandIn.start(0), harmony: Boolean = false) {
    init { HarmonyClient.host(harmony) }
    private var controller: ActivityController<out Activity>? = null
    val activity: Activity get() = controller!!.get()

    /**
     * Starts the app as the launcher does, from the activity the manifest names for MAIN/LAUNCHER,
     * with the service's address as its baseURL and the launch's [extras].
     */
    fun launch(extras: Map<String, String> = emptyMap()): AppDriver {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        intent.putExtra("baseURL", server.baseURL())
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        // A phone has free storage: Robolectric reports none for a path it was not told about.
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 19, 1 shl 19)
        // Robolectric binds no service by itself: the download service answers a bind as the system would.
        val download = Intent(app, LearningCourseDownloadService::class.java)
        val service = Robolectric.buildService(LearningCourseDownloadService::class.java, download).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(download.component, service.onBind(download))
        // On a phone the started activity's window has the focus (the clipboard, for one, asks for it).
        controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true)
        return this
    }

    /** Closes the app (the session stays saved on the device). */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    fun stop() {
        close()
        server.stop()
    }

    /** Lets [ms] pass on the main looper and in real time, for the background HTTP calls. */
    fun pass(ms: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            Thread.sleep(20)
            looper.idleFor(Duration.ofMillis(20))
            left -= 20
        }
        looper.idle()
    }

    private fun shown(): List<View> {
        val all = mutableListOf<View>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE || view.alpha == 0f) return
            all += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return all
    }

    private fun labels(view: View) =
        listOfNotNull((view as? TextView)?.text, (view as? TextView)?.hint, view.contentDescription).map(CharSequence::toString)

    fun find(text: String): View? = shown().firstOrNull { view -> labels(view).any { text in it } }

    /** The screen's texts and the errors logged so far, for a failure message. */
    fun screenText(): String = shown().flatMap(::labels).filter(String::isNotBlank).joinToString(" | ") +
        ShadowLog.getLogs().filter { it.type >= Log.ERROR }.joinToString("") { "\n${it.tag}: ${it.msg} ${it.throwable?.stackTraceToString()?.take(1500)}" }

    /** Waits until a view shows [text]; fails with the screen's texts after [timeout] ms. */
    fun await(text: String, timeout: Long = 10_000): View {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            find(text)?.let { return it }
            if (System.currentTimeMillis() > end) fail("\"$text\" never showed; the screen: ${screenText()}")
            pass(40)
        }
    }

    /** Waits for the app's notice dialog titled [title] (sign-in may have left an upgrade offer before it). */
    fun awaitDialog(title: String): AlertDialog {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
            if (dialog != null && dialog.isShowing && shadowOf(dialog).title == title) return dialog
            if (System.currentTimeMillis() > end) fail("no dialog \"$title\"; the screen: ${screenText()}")
            pass(40)
        }
    }

    /** Waits until no view shows [text] (an editor closing once its save is done). */
    fun awaitGone(text: String, timeout: Long = 10_000) {
        val end = System.currentTimeMillis() + timeout
        while (find(text) != null) {
            if (System.currentTimeMillis() > end) fail("\"$text\" stayed; the screen: ${screenText()}")
            pass(40)
        }
    }

    /** Taps the first view showing [text] that takes taps (itself or the nearest parent that does). */
    fun tap(text: String) = tapWhere(text) { view -> labels(view).any { text in it } }

    /** Like [tap], for the view whose whole text is [text], where other texts hold it as a part. */
    fun tapExact(text: String) = tapWhere(text) { (it as? TextView)?.text?.toString() == text }

    /** Like [tap] (with [exact], like [tapExact]), the last such view: a sheet's button over the page. */
    fun tapLast(text: String, exact: Boolean = false) = tapWhere(text, last = true) { view ->
        (view as? TextView)?.text?.toString()?.let { if (exact) it == text else text in it } == true
    }

    private fun tapWhere(text: String, last: Boolean = false, matches: (View) -> Boolean) {
        await(text)
        val targets = shown().filter(matches).mapNotNull { view ->
            generateSequence(view) { it.parent as? View }.firstOrNull(View::hasOnClickListeners)
        }
        val target = (if (last) targets.lastOrNull() else targets.firstOrNull())
            ?: return fail("\"$text\" takes no taps; the screen: ${screenText()}")
        target.performClick()
        pass()
    }

    /** A finger drags the first list shown that refreshes by a pull down from its top, and lets go. */
    fun pull() {
        val list = shown().filterIsInstance<KRRecyclerView>().firstOrNull { it.refreshHeader() != null }
            ?: return fail("nothing refreshes by a pull; the screen: ${screenText()}")
        dragDown(list)
        pass()
    }

    /** The requests that the service logged ("METHOD /path -> status") while [action] ran and for 1 s after. */
    fun requestsDuring(action: () -> Unit): List<String> {
        val console = System.out
        val log = ByteArrayOutputStream()
        System.setOut(PrintStream(log, true, "UTF-8"))
        try {
            action()
            pass(1000)
        } finally {
            System.setOut(console)
        }
        return log.toString("UTF-8").lines().filter { " -> " in it }
    }

    /**
     * Answers the camera or the picker that the app started last with [file], as Android does: the
     * camera writes its photo where the app asked (EXTRA_OUTPUT), a picker hands back the file's address.
     */
    fun pick(file: File) {
        if (!answerPicker(activity, file)) fail("no camera or picker is open")
        pass(500)
    }

    /** Types [value] into the field whose hint, text or description shows [field]. */
    fun type(field: String, value: String) {
        await(field)
        val input = shown().filterIsInstance<EditText>().firstOrNull { labels(it).any { field in it } }
            ?: return fail("no field \"$field\"; the screen: ${screenText()}")
        input.requestFocus()
        input.setText(value)
        pass()
    }

    /** Signs in on the sign-in screen with [phone] and the code the service sent. */
    fun signIn(phone: String = "13800000001") {
        type("https://", server.baseURL())
        type("请输入手机号", phone)
        tap("我已阅读并同意")
        tap("获取验证码")
        await("验证码已")
        type("位手机验证码", server.lastCode(phone))
    }

    /** A new install to home: the guide skipped, signed in, the guardian's consent given. */
    fun home(extras: Map<String, String> = emptyMap()): AppDriver {
        launch(extras).tap("跳过")
        signIn()
        tap("我是监护人，同意并启用")
        return this
    }

    /** From a new install into the parent area, through the home's way in. */
    fun enterParent(extras: Map<String, String> = emptyMap()) {
        home(extras).await("20以内进位加法")
        tap("家长区")
    }

    /**
     * From the shipped course's page, its first challenge answered to the graded result: [first]
     * answers the first question (9 + 4; "13" is right), the other three are answered right.
     */
    fun answerChallenge(first: String = "13") {
        tap("开始挑战")
        await("9 + 4 = ?")
        tap(first)
        tap("提交")
        type("在这里输入答案", "13")
        tap("提交")
        tap("9 + 2")
        tap("6 + 5")
        tap("提交")
        tap("把 6 分成 3 和 3")
        tap("7 + 3 = 10")
        tap("10 + 3 = 13")
        tap("提交")
        await("本课挑战得分")
    }

    /** Back from a challenge's result to home, through the course page. */
    fun backHome() = repeat(3) { if (find("家长区") == null) { activity.onBackPressed(); pass(300) } }

    /** Back from a parent page to home (back waits while a save is under way). */
    fun leaveParent() = repeat(20) { if (find("家长区") == null) { activity.onBackPressed(); pass(300) } }

    /** Saves a settings page from its save bar (its button, the screen's last, shows no text) and confirms. */
    fun saveSettings() {
        fun all(view: View): Sequence<View> = sequence { yield(view); if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(all(view.getChildAt(i))) }
        all(activity.window.decorView).last { it.isShown && it.hasOnClickListeners() }.performClick()
        tap("确认保存课程设置")
        awaitGone("确认保存课程设置")
    }

    /** The router center and the home router at the stand-in, as settings of the launch. */
    val routerSettings: Map<String, String> get() = mapOf("routerCenterURL" to server.baseURL(), "routerLocalURL" to server.baseURL())

    /** From a new install: the home router found on the local network, joined by cable, named 客厅路由器 and bound. */
    fun bindRouter() {
        enterParent(routerSettings)
        tap("怎么兑")
        tapExact("接入设备")
        tap("我有这台路由器，去绑定")
        tap("网线连接")
        tapExact("检查网线连接")
        tapExact("继续绑定")
        tapExact("确认这台路由器")
        type("路由器名称", "客厅路由器")
        tapExact("完成绑定")
        // A new family sets its parent password before the router is bound to it.
        type("4 位家长密码", "3917")
        type("4 位家长密码", "3917")
        await("绑定完成")
    }

    /**
     * In the parent area of a new family, the offline reward [name] added (at [cost] points, else
     * the editor's); the first save asks for a parent password, 1357, entered twice.
     */
    fun addOfflineReward(name: String, cost: String? = null) {
        tap("添加奖励")
        tap("线下奖励")
        type("如：户外玩耍 30 分钟", name)
        cost?.let { type("每次所需积分", it) }
        tap("完成设置")
        type("4 位家长密码", "1357")
        await("请再输入一遍刚才的密码")
        type("4 位家长密码", "1357")
        await("已添加「$name」")
        tap("完成")
    }
}
