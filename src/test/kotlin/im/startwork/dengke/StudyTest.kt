package im.startwork.dengke

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 9: study, its items and materials, the reading controls and reading aloud. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class StudyTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /**
     * A lesson's study menu from the directory: its explanation, the passage linked to it at a
     * larger text size, read aloud by the device and stopped.
     */
    @Test
    fun studyAnExplanationAndReadItsPassageAloud() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.tap("20以内进位加法")
        app.tap("课程学习情况")
        app.tap("全部课时")
        app.tap("第 2 单元 · 用加法解决问题")
        app.tap("读一读，算一算")
        app.tap("读题找数")
        app.await("先读故事，找出原来有的数和又添上的数")
        app.tap("打开关联阅读材料 · 1 篇")
        app.tap("买苹果")
        val passage = app.await("他数了数，果盘里真的有 14 个苹果。") as TextView
        val standard = passage.textSize
        app.tap("文字大小，标准")
        app.tap("特大")
        assertTrue((app.await("他数了数，果盘里真的有 14 个苹果。") as TextView).textSize > standard)
        app.tap("听朗读")
        app.pass(1000)
        app.tap("停止朗读")
        app.await("听朗读")
    }
}
