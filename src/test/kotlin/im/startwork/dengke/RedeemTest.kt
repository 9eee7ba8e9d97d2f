package im.startwork.dengke

import android.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The child redeems a reward the parent made, and the parent is told. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class RedeemTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /**
     * The child earns 8 points in the challenge (answered as in TaskTest); the parent adds a
     * 5-point offline reward; the child exchanges it: the result, 3 points left. The parent's
     * overview then names what the child took, to be handed over, and the ledger lists it as spent.
     */
    @Test
    fun childRedeemsAnOfflineRewardAndTheParentIsTold() {
        app.home().tap("20以内进位加法")
        app.answerChallenge()
        app.backHome()
        app.tap("家长区")
        app.addOfflineReward("看一场电影", "5")
        app.tap("返回")
        app.tap("返回学习")
        app.tap("8 积分")
        app.tap("看一场电影，5 积分，兑换")
        app.await("兑换后剩余 3")
        app.tap("我知道了，这份奖励由家长线下兑现。")
        app.tap("用 5 积分兑换")
        val result = app.awaitDialog("兑换结果")
        assertEquals("已兑换，请和家长约好怎么领这份奖励。", shadowOf(result).message)
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.await("积分不足 · 还差 2")
        app.activity.onBackPressed()
        app.tap("家长区")
        app.type("位家长密码", "1357")
        app.await("学员 1 换了「看一场电影」")
        app.await("积分已扣，记得按约定兑现")
        app.tap("积分明细")
        app.await("−5")
    }
}
