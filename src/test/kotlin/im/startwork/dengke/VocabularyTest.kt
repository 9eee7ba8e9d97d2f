package im.startwork.dengke

import im.startwork.dengke.server.LearningServiceStandIn
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Words and their cards. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class VocabularyTest {
    private lateinit var app: AppDriver

    @After
    fun stop() = app.stop()

    /** Signs in on a service with the given course data and opens [course] from the shelf. */
    private fun openCourse(course: String, server: LearningServiceStandIn = LearningServiceStandIn.start(0)) {
        app = AppDriver(server)
        app.home().tap(course)
    }

    /** The lesson's cards page through its words; a word practised right moves on to the next card. */
    @Test
    fun wordCardsPageAndPractice() {
        openCourse("20以内进位加法")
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

    /** A vocabulary course lists its words; a search narrows the list and a word opens on its own card. */
    @Test
    fun wordListSearchesAndOpensACard() {
        app = AppDriver()
        app.enterParent()
        app.tap("添加课程")
        app.tap("添加课程：动物单词")
        app.await("已添加课程：动物单词")
        app.backHome()
        app.tap("动物单词")
        app.tap("课程学习情况")
        app.tap("我的单词")
        app.await("The cat is sleeping.")
        app.type("查找单词或释义", "dog")
        app.await("I have a dog.")
        assertNull(app.find("The cat is sleeping."))
        app.tap("打开词卡")
        app.await("狗")
        app.await("2 / 6")
    }

    /**
     * 动物单词 added from the catalog with 2 new words a day: 选择挑战 offers 背单词 with those 2 words,
     * answered with one mistake they show 新词得分 with their points, and 复习单词 has nothing that
     * day; a day on, 开始复习 holds them.
     */
    @Test
    fun newWordsAreLearntThenReviewed() {
        app = AppDriver()
        app.enterParent()
        app.tap("添加课程")
        app.tap("添加课程：动物单词")
        app.tap("已添加课程：动物单词")
        app.tap("查看已添加课程")
        app.tap("每天最多新词，5 个")
        app.type("请输入数量", "2")
        app.tap("确定数量输入")
        app.saveSettings()
        app.leaveParent()
        app.tap("动物单词")
        app.tap("选择挑战")
        app.await("2 个新词")
        app.tap("开始背单词")
        app.tap("猫")
        app.type("在这里输入答案", "cap")
        app.tap("写好了")
        app.tap("狗")
        app.type("在这里输入答案", "dog")
        app.tap("写好了")
        app.await("新词得分")
        app.await("首次答对 3")
        app.await("/ 8")
        app.activity.onBackPressed()
        app.await("得 6 分")
        app.activity.onBackPressed()
        app.await("暂无需要复习的单词。")
        LearningServiceStandIn.moveClock(1)
        app.pull()
        app.await("2 个复习词")
        app.tap("开始复习")
        app.await("“cat” 是什么意思？")
    }
}
