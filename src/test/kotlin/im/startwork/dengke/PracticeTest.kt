package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Practice and review. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PracticeTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    private fun openCourse() {
        app.home().tap("20以内进位加法")
        app.await("开始挑战", 20_000)
    }

    /**
     * The course's practice menu opens free practice over the lesson's questions: a wrong choice
     * is shown the right answer and the course's explanation, a right typed answer is praised.
     */
    @Test
    fun freePracticeGradesEachAnswer() {
        openCourse()
        app.tap("按题型自由练习")
        app.tap("全部题目自由练习")
        app.await("第 1 题 · 共 4 题")
        app.tap("12")
        app.await("正确答案　13")
        app.await("9 + 1 = 10，10 + 3 = 13。")
        app.tap("继续")
        app.await("第 2 题 · 共 4 题")
        app.type("在这里输入答案", "13")
        app.tap("提交")
        app.await("答对了")
        app.await("已答 2 / 4 题")
    }

    /**
     * A question first answered wrong is answered right in the make-up; the review takes it once
     * the course's delay (a day) has passed, so none is due today.
     */
    @Test
    fun mistakeGoesToMakeupAndLaterToReview() {
        openCourse()
        // The first question answered wrong, the other three right.
        app.answerChallenge("12")
        app.await("待补答 1")
        app.tap("去补答")
        app.await("第 1 题 · 共 1 题")
        app.tap("13")
        app.await("补答答对 1")
        @Suppress("DEPRECATION") app.activity.onBackPressed()
        app.await("暂时没有到期的复习")
    }
}
