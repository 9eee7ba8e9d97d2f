package im.startwork.dengke

import android.view.ViewGroup
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A course's configuration in the parent area. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class CourseSettingsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** From the speedrun settings of a new family's course, its threshold set to [threshold] and saved, then the course on the child's side. */
    private fun speedrunThreshold(threshold: String, includeToday: Boolean = false) {
        app.tap("家长区")
        app.tap("20以内进位加法")
        app.tap("复习和速通")
        app.tap("每天一次，最多 10 题")
        // The switch takes no tap listener of its own: it toggles when clicked.
        if (includeToday) app.await("包含今天的学习内容，已关闭").performClick()
        app.type("可用内容超过（项）开放", threshold)
        app.saveSettings()
        app.leaveParent()
        app.tap("20以内进位加法")
    }

    /** A saved scoring scores today's answered challenge again: its 8 points (2 a question) become 16 at 4 a question. */
    @Test
    fun savedScoringRescoresTodaysPoints() {
        app.home().tap("20以内进位加法")
        app.answerChallenge()
        app.backHome()
        app.await("8 积分")
        app.tap("家长区")
        app.tap("20以内进位加法")
        app.tap("答对一题")
        app.tap("全部每题 4 分")
        app.saveSettings()
        app.leaveParent()
        app.await("16 积分")
    }

    /**
     * The speedrun opens once more is learnt than the family's threshold: with today's lesson
     * counted (4 questions) a threshold of 4 keeps it shut; at 3 it opens with those questions and
     * their points, and starts once its rules are confirmed.
     */
    @Test
    fun speedrunOpensAboveTheThreshold() {
        app.home().await("20以内进位加法")
        speedrunThreshold("4", includeToday = true)
        app.await("可用内容还不够：目前 4 项，至少 5 项才能开始")
        app.leaveParent()
        speedrunThreshold("3")
        app.tap("速通挑战")
        app.await("本轮 4 题，全部答对获得 8 积分。")
        app.tapLast("开始挑战")
        app.await("第 1 题 · 共 4 题")
    }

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
