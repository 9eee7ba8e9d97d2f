package im.startwork.dengke

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Learning reports and statistics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** The child answers the installed course's challenge (as in TaskTest), then opens learning data from home. */
    private fun openLearningDataAfterTheChallenge() {
        app.home().tap("20以内进位加法")
        app.answerChallenge()
        app.backHome()
        app.tap("学习数据")
    }

    /**
     * The week's statistics count today; the full report shows the service's figures for the day, and
     * a pull reads them again; sharing makes the report's long image (393 wide, as the page draws it)
     * and saves it to the photos, copies the link the service made, and sends it to WeChat's chat share.
     */
    @Test
    fun reportShowsTheDaysAnswersAndSharesIt() {
        openLearningDataAfterTheChallenge()
        app.await("本周，学习 1 天")
        app.tap("查看完整报告")
        app.await("今天答了 4 道题，首答正确 4 道。")
        app.await("100.0%")
        val requests = app.requestsDuring { app.pull() }
        assertTrue(requests.toString(), requests.any { it.startsWith("GET /v1/learning-reports?") })
        app.tap("分享学习报告")
        app.await("完整学习报告长图预览")
        app.tap("保存图片")
        val saved = app.awaitDialog("学习报告")
        assertEquals("完整报告长图已保存到照片。", shadowOf(saved).message)
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val image = File(app.activity.cacheDir, "report-exports").walk().single { it.name == "report.png" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(image.path, it) }
        assertEquals("image/png", bounds.outMimeType)
        assertEquals(393 * app.activity.resources.displayMetrics.density, bounds.outWidth.toFloat(), 1f)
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
