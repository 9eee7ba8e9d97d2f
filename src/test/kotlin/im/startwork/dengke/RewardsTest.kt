package im.startwork.dengke

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Rewards in the parent area. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class RewardsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /**
     * The overview's step adds an offline reward; saving it first sets the parent password. The
     * service keeps the reward, the rewards list shows it, and it opens there to be renamed.
     */
    @Test
    fun parentAddsAndRenamesAnOfflineReward() {
        app.enterParent()
        // The first save asks for a parent password first, entered twice, then goes on.
        app.addOfflineReward("看一场电影")
        // Opened from the list, the reward is renamed at the revision it was read.
        app.tap("看一场电影，线下奖励")
        app.type("看一场电影", "看两场电影")
        app.tap("保存修改")
        app.await("看两场电影，线下奖励")
    }

    /**
     * On the parent home's rewards pane, 添加奖励 opens the type page and 返回 closes it; a device of
     * this machine, connected by the protocol for a reward, passes the service's test request.
     */
    @Test
    fun rewardsPaneAddsAndConnectsADevice() {
        val device = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        device.createContext("/reward") { call ->
            val answer = (if (call.requestHeaders.getFirst("Authorization").orEmpty().startsWith("Bearer ")) "{\"ok\":true}" else "{}").toByteArray()
            call.sendResponseHeaders(200, answer.size.toLong())
            call.responseBody.use { it.write(answer) }
        }
        device.start()
        try {
            app.enterParent()
            app.tapLast("添加奖励")
            app.await("选择奖励类型")
            app.tap("返回")
            app.awaitGone("选择奖励类型")
            app.tapLast("添加奖励")
            app.tap("家里的其他娱乐")
            app.tap("我已具备，继续")
            app.type("设备名称", "客厅电视盒")
            app.tapExact("复制接入说明")
            app.await("接入说明已复制。")
            app.type("https://", "http://127.0.0.1:${device.address.port}/reward")
            app.tapExact("保存")
            app.tapExact("测试一下")
            app.await("测试通过")
        } finally {
            device.stop(0)
        }
    }

    /** The ledger counts the points of the child's challenge (answered as in TaskTest) for the week. */
    @Test
    fun ledgerCountsTheChallengePoints() {
        app.home().tap("20以内进位加法")
        app.answerChallenge()
        app.backHome()
        app.tap("家长区")
        app.tap("积分明细")
        app.await("获得 +8")
        app.await("净增 +8")
    }
}
