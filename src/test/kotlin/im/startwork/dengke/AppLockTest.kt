package im.startwork.dengke

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Job 24 and the Harmony parts of jobs 4 and 22: the app lock, the page opened as the Harmony client opens it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val app = AppDriver(harmony = true)

    @After
    fun stop() = app.stop()

    /**
     * The first-run guide's trial asks for the app lock and locks an app picked in the system's
     * picker until the parent ends it; in the parent area this device then shows the lock allowed,
     * on the overview and on its own page, with no reward using it yet.
     */
    @Test
    fun trialAllowsTheLockThatThisDeviceShows() {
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
        app.await("20以内进位加法")
        app.tap("家长区")
        app.await("已允许锁定 App")
        app.tap("怎么兑")
        app.tapLast("鸿蒙手机", exact = true)
        app.await("还没有奖励用它")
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
