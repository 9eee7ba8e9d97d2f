package im.startwork.dengke

import android.content.ClipboardManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 20: learning reports and statistics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** The child answers the installed course's challenge (as in TaskTest), then opens learning data from home. */
    private fun openLearningDataAfterTheChallenge() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.tap("20以内进位加法")
        app.tap("开始挑战")
        app.tap("13")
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
        app.activity.onBackPressed()
        app.pass(500)
        app.activity.onBackPressed()
        app.tap("学习数据")
    }

    /**
     * The week's statistics count today; the full report shows the service's figures for the day;
     * sharing copies the link the service made, and sends it to WeChat's chat share.
     */
    @Test
    fun reportShowsTheDaysAnswersAndSharesIt() {
        openLearningDataAfterTheChallenge()
        app.await("本周，学习 1 天")
        app.tap("查看完整报告")
        app.await("今天答了 4 道题，首答正确 4 道。")
        app.await("100.0%")
        app.tap("分享学习报告")
        app.tap("复制链接")
        app.await("链接已复制")
        val link = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).uri.toString()
        assertTrue(link, link.matches(Regex(Regex.escape(app.server.baseURL()) + "/r/[A-Za-z0-9_-]{8}")))
        // Robolectric starts an explicit intent without asking for its app: as on a phone with WeChat.
        app.tap("微信·链接")
        val send = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.tencent.mm", send.component?.packageName)
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT)!!.substringAfterLast("\n"))
    }
}
