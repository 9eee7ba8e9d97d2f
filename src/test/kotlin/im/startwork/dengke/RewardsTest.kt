package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 19: rewards in the parent area. */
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
