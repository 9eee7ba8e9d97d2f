package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A task from the installed course. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class TaskTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /**
     * The challenge's four questions (single choice, text, multiple choice, word order) answered
     * right and submitted one by one; a first round grades at its end, so the result shows there.
     */
    @Test
    fun challengeAnswersAndShowsTheResult() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.tap("20以内进位加法")
        app.tap("开始挑战")
        app.await("第 1 题 · 共 4 题")
        app.await("9 + 4 = ?")
        app.tap("13")
        app.tap("提交")
        app.await("第 2 题 · 共 4 题")
        app.await("8 + 5 = ?")
        app.type("在这里输入答案", "13")
        app.tap("提交")
        app.await("第 3 题 · 共 4 题")
        app.tap("9 + 2")
        app.tap("6 + 5")
        app.tap("提交")
        app.await("第 4 题 · 共 4 题")
        app.tap("把 6 分成 3 和 3")
        app.tap("7 + 3 = 10")
        app.tap("10 + 3 = 13")
        app.tap("提交")
        app.await("本课挑战得分")
        app.await("全部答对，满分！")
    }
}
