package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The child's points and rewards. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PointsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** The points a challenge earned (2 a right answer, the course's scoring) show on home; a tap opens the rewards with that balance and its ledger. */
    @Test
    fun earnedPointsOpenTheRewards() {
        app.home().tap("20以内进位加法")
        app.answerChallenge("12")
        app.backHome()
        app.tap("6 积分")
        app.await("兑换奖励")
        app.await("可用积分")
        app.await("6")
        app.tap("积分明细")
        app.await("第 1 单元 · 第 1 课 · 凑十法")
        app.await("获得 +6")
    }
}
