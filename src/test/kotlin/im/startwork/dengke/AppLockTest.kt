package im.startwork.dengke

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The app lock, and the Harmony parts of the first-run guide and the devices: the page opened as the Harmony client opens it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val app = AppDriver(harmony = true)

    @After
    fun stop() = app.stop()

    /**
     * The first-run guide's trial asks for the app lock and locks an app picked in the system's
     * picker until the parent ends it; in the parent area this device then shows the lock allowed,
     * with no reward using it yet. The parent sets an App-time reward on a picked app; the child
     * redeems it with the points of a challenge; the device opens the app for its 15 minutes and
     * locks it again once they are over, and the points journal shows each step as the device
     * reported it.
     */
    @Test
    fun trialThenAnAppTimeRewardOpensAndRelocksTheApp() {
        app.launch()
        // The guide's pages move on one at a time, each after its own turn.
        repeat(4) { if (app.find("现在试一下") == null) { app.tapExact("继续"); app.pass(1000) } }
        app.tap("现在试一下")
        pick("小游戏")
        app.await("约 5 分钟后自动解开")
        app.tap("不回桌面了，直接继续")
        app.awaitGone("不回桌面了，直接继续")
        assertNull(app.find("暂时无法解除"))
        app.tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.tap("20以内进位加法")
        app.answerChallenge()
        app.backHome()
        app.tap("家长区")
        app.await("已允许锁定 App")
        app.tap("怎么兑")
        app.tapLast("鸿蒙手机", exact = true)
        app.await("还没有奖励用它")
        app.tap("返回")
        app.tap("返回")
        app.tap("添加奖励")
        app.tap("这台设备的 App")
        app.tap("选择 App")
        pick("小游戏")
        app.await("已选 1 个 App")
        app.tap("下一步")
        app.type("150", "5")
        app.tap("完成设置")
        app.type("4 位家长密码", "1357")
        app.await("请再输入一遍刚才的密码")
        app.type("4 位家长密码", "1357")
        app.await("已添加「App 时间」")
        app.tap("完成")
        app.tap("返回")
        app.tap("返回学习")
        app.tap("8 积分")
        app.tap("App 时间，5 积分，兑换")
        app.await("兑换后剩余 3")
        app.tap("用 5 积分兑换")
        val result = app.awaitDialog("兑换结果")
        assertEquals("正在确认 App 时间", shadowOf(result).message)
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.tap("积分明细")
        app.await("1 份 · 15 分钟 · App 时间已开启")
        app.await("使用设备：鸿蒙手机")
        // The device's 15 minutes pass (its uptime, by which a lease ends); as the rewards page
        // reads the state again (a pull), the app is locked again and the device reports it.
        app.activity.onBackPressed()
        app.await("本次时间尚未结束或确认")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        app.pull()
        app.pass(1500)
        app.tap("积分明细")
        app.await("1 份 · 15 分钟 · 本次 App 时间已结束")
    }

    /** Ticks [name] in the system's app picker and confirms it. */
    private fun pick(name: String) {
        app.pass(300)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        fun boxes(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { boxes(group.getChildAt(it)) } } ?: emptyList())
        boxes(picker.window!!.decorView).filterIsInstance<CheckBox>().first { it.text == name }.performClick()
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.pass()
    }
}
