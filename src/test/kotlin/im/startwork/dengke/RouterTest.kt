package im.startwork.dengke

import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The home router. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class RouterTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /**
     * The home router found on the local network, joined by cable, confirmed, named and bound; its
     * page shows it online, and a rule saved for the whole router is what its rules show again.
     */
    @Test
    fun bindsTheHomeRouterAndKeepsItsRules() {
        app.bindRouter()
        app.tapExact("查看路由器")
        app.await("在线")
        app.await("客厅路由器")
        app.tapExact("上网规则")
        app.tap("没有免费时段")
        app.tapExact("保存全局规则")
        app.activity.onBackPressed()
        app.tapExact("上网规则")
        app.await("没有免费时段，需要积分兑换或家长放行才能上网，已选择")
    }

    /**
     * The connection page's link to the router leads to its shop page, which names the router, its
     * price and features and offers to buy it.
     */
    @Test
    fun opensTheRouterShopPage() {
        app.enterParent(app.routerSettings)
        app.tap("怎么兑")
        app.tapExact("接入设备")
        app.tap("还没有？了解这台路由器")
        app.await("兑兑题家长管控路由器")
        app.await("¥259")
        app.await("按时段管上网")
        app.await("去购买")
    }

    /**
     * A reward kind that needs a device opens the connection page; binding by cable there offers
     * the modem, which makes the router the main router.
     */
    @Test
    fun rewardKindLeadsToBindingByTheModem() {
        app.enterParent(app.routerSettings)
        app.tap("添加奖励")
        app.tap("家里的其他娱乐")
        app.tap("我有这台路由器，去绑定")
        app.tap("网线连接")
        app.tap("连接光猫")
        app.await("路由器直接连接光猫，由它拨号或自动获取地址。")
    }

    /**
     * A device the router sees (this phone, once the router page has asked who it is) opens, with
     * its recent activity read from the router, and its own rules.
     */
    @Test
    fun showsADevicesRecentActivity() {
        app.bindRouter()
        app.tapExact("查看路由器")
        app.await("在线")
        app.pass(2000)
        app.activity.onBackPressed()
        app.activity.onBackPressed()
        app.tap("怎么兑")
        app.tapLast("已连接", exact = true)
        app.tap("这台设备")
        app.tapExact("最近访问")
        app.await("还没有记录。让这台设备上一会儿网再来看。")
        // The device's 上网规则 opens its own rules, saved on the page, not the router-wide ones.
        app.activity.onBackPressed()
        app.tapExact("上网规则")
        app.await("保存规则")
    }

    /**
     * A router found offline, then plugged in by cable at the router itself: the binding page
     * notices that it came online and goes on.
     */
    @Test
    fun noticesARouterThatComesOnlineByItself() {
        app.enterParent(app.routerSettings)
        app.tap("怎么兑")
        app.tapExact("接入设备")
        app.tap("我有这台路由器，去绑定")
        app.await("网线连接")
        val cable = URL(app.server.baseURL() + "/local/v1/uplink").openConnection() as HttpURLConnection
        cable.requestMethod = "POST"
        cable.doOutput = true
        cable.outputStream.use { it.write("""{"mode":"cable"}""".toByteArray()) }
        check(cable.responseCode == 202)
        app.await("继续绑定")
    }
}
