package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The mistakes and the learning of a challenge, kept for the child. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /**
     * The question answered wrong in the challenge is in the course's notebook; it stays under its
     * type's filter and opens as the original question with its right answer. The practice history
     * then recommends it for review.
     */
    @Test
    fun wrongAnswerGoesIntoTheNotebookAndThePracticeHistory() {
        app.home().tap("20以内进位加法")
        app.answerChallenge("12")
        app.activity.onBackPressed()
        app.tap("练习")
        app.tap("错题本")
        app.await("9 + 4 = ?")
        app.await("凑十法")
        app.tap("全部题型")
        app.tap("单选")
        app.await("单选 ▾")
        app.tap("9 + 4 = ?")
        app.await("单选 · 原题回看")
        app.await("13，正确答案")
        app.activity.onBackPressed()
        app.pass()
        app.activity.onBackPressed()
        app.tap("练习记录")
        app.await("推荐复习")
        app.tap("开始练习 · 1 题")
        app.await("第 1 题 · 共 1 题")
        app.await("9 + 4 = ?")
    }
}
