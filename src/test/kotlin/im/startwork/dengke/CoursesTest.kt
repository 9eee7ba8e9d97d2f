package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 17: courses in the parent area. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class CoursesTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /**
     * A course of the catalog, found by its search, is added for the child: its page shows the plan
     * the service keeps for it, its contents the lesson with its totals, and back home the child's
     * shelf has it, in the state of its package.
     */
    @Test
    fun catalogCourseIsAddedWithItsPlan() {
        app.enterParent()
        app.tap("添加课程")
        // The catalog's search keeps only the courses that match.
        app.type("搜索课程、年级或单元", "乘法")
        app.awaitGone("20以内进位加法")
        app.tap("添加课程：乘法口诀入门")
        app.tap("已添加课程：乘法口诀入门")
        app.tap("查看已添加课程")
        app.await("学到第 1 课")
        app.await("本课共 3 题")
        app.tap("看内容")
        app.await("练习 3 题 · 挑战 3 题")
        app.tap("返回")
        app.tap("返回")
        app.tap("返回")
        app.tap("返回学习")
        app.await("我的课程")
        app.await("乘法口诀入门，今天还没开始")
    }
}
