package im.startwork.dengke

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The home shelf and a course. */
// A phone decodes images for real (sizes and type); Robolectric's legacy graphics report no type.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    private fun openCourse() {
        app.home().tap("20以内进位加法")
    }

    /**
     * The course on the shelf opens; its overview leads to the directory of its units and
     * lessons, a lesson opens on its own page with its own word cards, and back on the course page
     * the day's challenge starts again.
     */
    @Test
    fun shelfOpensTheCourse() {
        openCourse()
        app.await("开始挑战", 20_000)
        app.tap("课程学习情况")
        app.tap("全部课时")
        app.await("第 2 单元 · 用加法解决问题")
        app.tap("返回")
        app.awaitGone("第 2 单元 · 用加法解决问题")
        app.await("本课程学习累计")
        app.tap("全部课时")
        app.await("第 2 单元 · 用加法解决问题")
        app.tap("进位加法练习")
        app.await("第 1 单元 · 第 2 课 · 进位加法练习")
        app.tap("看课文、听读和词卡")
        app.await("和 · 进位")
        repeat(4) { app.activity.onBackPressed(); app.pass(300) }
        app.tap("开始挑战")
        app.await("9 + 4 = ?")
    }

    /** A pull on the home shelf reads the family's courses from the service again. */
    @Test
    fun pullRefreshesTheShelf() {
        app.home().await("今天还没开始", 20_000)
        app.pass(1000)
        val requests = app.requestsDuring { app.pull() }
        assertTrue(requests.toString(), requests.any { it.startsWith("GET /v1/courses?") })
    }

    /** The opened course downloads and installs; its page then offers study and the challenge. */
    @Test
    fun courseDownloadsAndInstalls() {
        openCourse()
        app.await("开始挑战", 20_000)
        app.await("看课文、听读和词卡")
    }
}
