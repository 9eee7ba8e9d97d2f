package im.startwork.dengke

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 23: the home router's Wi-Fi and its blocked sites, as the router reports them afterwards. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class RouterWiFiTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** Taps the view whose whole text is [text] (other texts here hold it as a part). */
    private fun tapExact(text: String) {
        app.await(text)
        fun walk(view: View): View? {
            if (view.visibility != View.VISIBLE) return null
            if ((view as? TextView)?.text?.toString() == text) return generateSequence<View>(view) { it.parent as? View }.firstOrNull(View::hasOnClickListeners)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))?.let { return it }
            return null
        }
        (walk(app.activity.window.decorView) ?: error("\"$text\" takes no taps")).performClick()
        app.pass()
    }

    /** From a new install: the home router bound by cable as 客厅路由器, its page open. */
    private fun openBoundRouter() {
        app.enterParent(mapOf("routerCenterURL" to app.server.baseURL(), "routerLocalURL" to app.server.baseURL()))
        app.tap("怎么兑")
        tapExact("接入设备")
        app.tap("我有这台路由器，去绑定")
        app.tap("网线连接")
        tapExact("检查网线连接")
        tapExact("继续绑定")
        tapExact("确认这台路由器")
        app.type("路由器名称", "客厅路由器")
        tapExact("完成绑定")
        app.type("4 位家长密码", "3917")
        app.type("4 位家长密码", "3917")
        app.await("绑定完成")
        tapExact("查看路由器")
        app.await("在线")
    }

    /** The Wi-Fi saved in the editor is what the router reports: the editor opened again shows the new name. */
    @Test
    fun changesTheRoutersWiFi() {
        openBoundRouter()
        tapExact("Wi-Fi 设置")
        app.type("Wi-Fi 名称", "书房的网")
        app.type("至少 8 位", "kitchen-2024")
        tapExact("保存")
        val end = System.currentTimeMillis() + 10_000
        while (app.find("路由器的 Wi-Fi") != null && System.currentTimeMillis() < end) app.pass(40)
        check(app.find("路由器的 Wi-Fi") == null) { "the Wi-Fi editor stayed open: ${app.screenText()}" }
        tapExact("Wi-Fi 设置")
        app.await("书房的网")
    }

    /** A site added to the router-wide rules is kept by the router: its rules show one site again. */
    @Test
    fun blocksASiteForTheWholeRouter() {
        openBoundRouter()
        tapExact("上网规则")
        app.tap("自定义网址")
        app.type("输入网址", "example.com")
        tapExact("添加")
        tapExact("保存全局规则")
        app.activity.onBackPressed()
        tapExact("上网规则")
        app.await("自定义网址 1 个")
    }
}
