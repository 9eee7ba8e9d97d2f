package im.startwork.dengke

import android.view.ViewGroup
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 17: a course's configuration in the parent area. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class CourseSettingsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /**
     * The course page saves another start lesson and shows it as the plan. From the course page
     * the scoring page and, through 复习和速通, the speedrun page open with the settings the
     * service keeps; the course is renamed from its "more" page, whose 清理与重置 previews redoing
     * today, and the parent's list and the child's shelf show the name the service now keeps.
     */
    @Test
    fun courseSettingsOpenAndItsNameIsKept() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.await("20以内进位加法")
        app.tap("家长区")
        app.await("家长模式")
        app.tap("20以内进位加法")
        // Another start lesson, saved from the bar below the course page (its save button has a
        // blank label: the bar's last control), is the plan the page shows.
        app.tap("选择学习起点")
        app.tap("第 2 课 · 第 1 单元 · 第 2 课")
        val bar = app.await("有未保存的修改").parent as ViewGroup
        bar.getChildAt(bar.childCount - 1).performClick()
        app.tap("确认保存课程设置")
        app.await("已保存学习安排")
        app.await("学到第 2 课")
        app.tap("答对一题")
        app.await("全部每题 2 分")
        app.tap("返回")
        app.tap("复习和速通")
        app.tap("每天一次，最多 10 题")
        app.await("跟随题型计分，已选择")
        app.tap("返回")
        app.tap("返回")
        app.tap("更多")
        app.tap("修改课程名称")
        app.type("课程名称", "口算二十")
        app.tap("保存")
        app.awaitGone("取消修改课程名称")
        // The more page's 清理与重置 leads to redoing today's activity, previewed by the service.
        app.tap("清理与重置")
        app.tap("重做今日活动")
        app.await("本次影响范围")
        app.tap("返回")
        app.tap("返回")
        app.tap("返回")
        app.tap("返回")
        app.await("口算二十")
        app.tap("返回")
        app.tap("返回学习")
        app.await("我的课程")
        app.await("口算二十")
    }
}
