package im.startwork.dengke

import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The storage this device uses, and the sync diagnostics file. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    @Test
    fun storageCountsTheCourseAndDiagnosticsAreWritten() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        // The course is opened and installed first, so there is something to count.
        app.tap("20以内进位加法")
        app.await("开始挑战", 20_000)
        app.tap("返回")
        app.tap("家长区")
        app.tap("存储空间")
        app.await("学习数据总占用")
        app.await("课程下载，已下载的课程内容")
        // The installed course is counted.
        assertNull(app.find("已下载的课程内容（估算），0 B"))
        app.await("没有可清理的内容")
        app.tap("返回")
        app.tap("同步诊断")
        app.tap("生成同步诊断文件")
        app.await("分享同步诊断文件")
    }
}
