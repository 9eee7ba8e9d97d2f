package im.startwork.dengke

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 23: the home router. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class RouterTest {
    private val app = AppDriver()

    // The router center and the home router pointed at the stand-in, as the launch's settings.
    private fun enterParent() = app.enterParent(mapOf("routerCenterURL" to app.server.baseURL(), "routerLocalURL" to app.server.baseURL()))

    @After
    fun stop() = app.stop()

    private fun exact(text: String): View? {
        fun walk(view: View): View? {
            if (view.visibility != View.VISIBLE) return null
            if ((view as? TextView)?.text?.toString() == text) return generateSequence<View>(view) { it.parent as? View }.firstOrNull(View::hasOnClickListeners)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))?.let { return it }
            return null
        }
        return walk(app.activity.window.decorView)
    }

    /** Taps the view whose whole text is [text] (other texts here hold it as a part). */
    private fun tapExact(text: String) {
        app.await(text)
        (exact(text) ?: error("\"$text\" takes no taps")).performClick()
        app.pass()
    }

    private fun bindRouter() {
        enterParent()
        app.tap("怎么兑")
        tapExact("接入设备")
        app.tap("我有这台路由器，去绑定")
        app.tap("网线连接")
        tapExact("检查网线连接")
        tapExact("继续绑定")
        tapExact("确认这台路由器")
        app.type("路由器名称", "客厅路由器")
        tapExact("完成绑定")
        // A new family sets its parent password before the router is bound to it.
        app.type("4 位家长密码", "3917")
        app.type("4 位家长密码", "3917")
        app.await("绑定完成")
    }

    /**
     * The home router found on the local network, joined by cable, confirmed, named and bound; its
     * page shows it online, and a rule saved for the whole router is what its rules show again.
     */
    @Test
    fun bindsTheHomeRouterAndKeepsItsRules() {
        bindRouter()
        tapExact("查看路由器")
        app.await("在线")
        app.await("客厅路由器")
        tapExact("上网规则")
        app.tap("没有免费时段")
        tapExact("保存全局规则")
        app.activity.onBackPressed()
        tapExact("上网规则")
        app.await("没有免费时段，需要积分兑换或家长放行才能上网，已选择")
    }

    /** The connection page's link to the router leads to its shop page, which offers to buy it. */
    @Test
    fun opensTheRouterShopPage() {
        enterParent()
        app.tap("怎么兑")
        tapExact("接入设备")
        app.tap("还没有？了解这台路由器")
        app.await("去购买")
    }

    private fun tapLast(text: String) {
        app.await(text)
        val all = mutableListOf<View>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if ((view as? TextView)?.text?.toString() == text) generateSequence<View>(view) { it.parent as? View }.firstOrNull(View::hasOnClickListeners)?.let { all += it }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(app.activity.window.decorView)
        all.last().performClick()
        app.pass()
    }

    /** A device the router sees (this phone, once the router page has asked who it is) opens, with its recent activity read from the router. */
    @Test
    fun showsADevicesRecentActivity() {
        bindRouter()
        tapExact("查看路由器")
        app.await("在线")
        app.pass(2000)
        app.activity.onBackPressed()
        app.activity.onBackPressed()
        app.tap("怎么兑")
        tapLast("已连接")
        app.tap("这台设备")
        tapExact("最近访问")
        app.await("还没有记录。让这台设备上一会儿网再来看。")
    }
}
