package im.startwork.dengke

import android.widget.TextView
import im.startwork.dengke.server.LearningServiceStandIn
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Study, its items and materials, the reading controls, listening and reading aloud. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class StudyTest {
    private lateinit var app: AppDriver

    @After
    fun stop() = app.stop()

    /** Signs in on a service with the given course data and opens [course] from the shelf. */
    private fun openCourse(course: String, server: LearningServiceStandIn = LearningServiceStandIn.start(0)) {
        app = AppDriver(server)
        app.home().tap(course)
    }

    /**
     * A lesson's study menu from the directory: its explanation, the passage linked to it at a
     * larger text size, read aloud by the device and stopped.
     */
    @Test
    fun studyAnExplanationAndReadItsPassageAloud() {
        openCourse("20以内进位加法")
        app.tap("课程学习情况")
        app.tap("全部课时")
        app.tap("第 2 单元 · 用加法解决问题")
        app.tap("读一读，算一算")
        app.tap("看课文、听读和词卡")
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

    /** An explanation in three sections: the header's section menu opens its third. */
    @Test
    fun openAnExplanationsThirdSection() {
        openCourse("20以内进位加法")
        app.tap("看课文、听读和词卡")
        app.tap("凑十法三步走")
        app.tap("小节")
        app.tap("第三步：十加几")
        app.await("9 + 4 = 9 + 1 + 3 = 10 + 3 = 13")
    }

    /** A listening material without a recording: the device reads it aloud, and its transcript opens. */
    @Test
    fun listenToAMaterialReadByTheDevice() {
        openCourse("听一听", LearningServiceStandIn.start(0, Paths.get("src/test/data/courses")))
        app.tap("看课文、听读和词卡")
        app.tap("早晨的声音")
        app.await("设备朗读 · 可以停止或重听")
        app.tap("开始朗读")
        app.pass(1000)
        app.tap("停止朗读")
        app.await("开始朗读")
        app.tap("查看听力原文")
        app.await("小鸟在树上唱歌，公鸡喔喔叫。")
    }
}
