package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5 onward: the home shelf and a course. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    private fun openCourse() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.tap("20以内进位加法")
    }

    /** Job 5: the course on the shelf opens on its page. */
    @Test
    fun shelfOpensTheCourse() {
        openCourse()
        app.await("数学 · 3 课时")
    }
}
