package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 12: the child's points and rewards. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PointsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** The points a challenge earned show on home; a tap opens the rewards with that balance and its ledger. */
    @Test
    fun earnedPointsOpenTheRewards() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.tap("20以内进位加法")
        app.tap("开始挑战")
        app.tap("12")
        app.tap("提交")
        app.type("在这里输入答案", "13")
        app.tap("提交")
        app.tap("9 + 2")
        app.tap("6 + 5")
        app.tap("提交")
        app.tap("把 6 分成 3 和 3")
        app.tap("7 + 3 = 10")
        app.tap("10 + 3 = 13")
        app.tap("提交")
        app.await("本课挑战得分")
        // Back home from the result, through the course page.
        repeat(3) { if (app.find("家长区") == null) { app.activity.onBackPressed(); app.pass(300) } }
        app.tap("75 积分")
        app.await("兑换奖励")
        app.await("可用积分")
        app.await("75")
        app.tap("积分明细")
        app.await("第 1 单元 · 第 1 课 · 凑十法")
        app.await("获得 +75")
    }
}
