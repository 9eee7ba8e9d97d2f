package im.startwork.dengke

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 18: private courses and document import, for a family without membership. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PrivateCourseTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** A photographed page as the document picker hands it back: a file the app reads. */
    private fun pickPage() {
        val file = File(app.activity.cacheDir, "page.png")
        val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.pass(500)
    }

    /**
     * The import opens from the library with its sources; a page picked as a file is listed, and
     * its recognition is refused by the service (402, no membership): the page stays, with the
     * app's notice.
     */
    @Test
    fun unpaidImportIsRefusedAtRecognition() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.await("20以内进位加法")
        app.tap("家长区")
        app.tap("导入学习资料")
        app.tap("导入 PDF 或图片")
        pickPage()
        app.await("移除第 1 页")
        app.tap("开始识别 1 页")
        app.await("资料识别未完成，原页面仍保留")
        app.await("第 1 页")
    }
}
