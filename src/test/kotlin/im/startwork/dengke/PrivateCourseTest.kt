package im.startwork.dengke

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import java.io.File
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Private courses and document import, for a family without membership. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PrivateCourseTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** A photographed page, as a file. */
    private fun page(): File {
        val file = File(app.activity.cacheDir, "page.png")
        val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * The import opens from the library with its sources; a page from the camera and one picked as
     * a file are listed; the scan needs a scan pack that a family with no points can't buy: the app
     * refuses it by the service's wallet, and the pages stay. A page's original opens in place of
     * the list with its photo, its page chooser shows 第 2 页, and 返回 brings the list back; ending the
     * import leads to 添加课程.
     */
    @Test
    fun unpaidFamilyIsRefusedTheScan() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.await("20以内进位加法")
        app.tap("家长区")
        app.tap("导入学习资料")
        app.tap("拍照")
        app.pick(page())
        app.await("移除第 1 页")
        app.tap("导入 PDF 或图片")
        app.pick(page())
        app.await("移除第 2 页")
        app.tap("开始识别 2 页")
        app.await("本次需要 1 兑兑点购买扫描包，当前余额 0 点。")
        app.await("第 2 页")
        app.tap("查看第 1 页原稿")
        app.awaitGone("移除第 1 页")
        assertNotNull((app.await("第 1 页原稿") as ImageView).drawable)
        app.tapExact("第 1 页")
        shadowOf(app.awaitDialog("原稿页码")).clickOnItem(1)
        assertNotNull((app.await("第 2 页原稿") as ImageView).drawable)
        app.tap("返回")
        app.await("移除第 1 页")
        app.tap("返回")
        app.awaitDialog("结束本次导入？").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.await("搜索课程、年级或单元")
    }
}
