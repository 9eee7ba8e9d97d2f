package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 10: the lesson's word cards. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class VocabularyTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** The cards page through the lesson's words; a word practised right moves on to the next card. */
    @Test
    fun wordCardsPageAndPractice() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.tap("20以内进位加法")
        app.tap("看课文、听读和词卡")
        app.tap("本课词卡 · 3 个")
        app.await("把一个加数拆开，先和另一个数凑成 10，再加上剩下的数。")
        app.await("1 / 3")
        app.tap("下一个")
        app.await("加法算式里相加的数。")
        app.tap("练这个词")
        app.await("9 + 4 = ?")
        app.tap("13")
        app.await("答对了")
        app.tap("完成练习")
        app.await("加法算式的得数。")
        app.await("3 / 3")
    }
}
