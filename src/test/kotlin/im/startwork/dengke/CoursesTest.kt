package im.startwork.dengke

import android.app.AlertDialog
import android.content.ClipboardManager
import android.widget.TextView
import im.startwork.dengke.server.giveOwnCourse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Courses in the parent area. */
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

    /**
     * On a device whose storage takes no course (a full disk; the home already reports that its own
     * save failed), the app starts again from the home that the parent area's visit kept: opening
     * the course fetches its package, which can't be saved either, so the child is told, and the
     * app is not left busy.
     */
    @Test
    fun courseThatCannotBeSavedSaysSo() {
        Journal(RuntimeEnvironment.getApplication()).use { it.writableDatabase.execSQL("CREATE TRIGGER full BEFORE INSERT ON snapshots WHEN NEW.key LIKE 'course:%' BEGIN SELECT RAISE(ABORT, 'disk full'); END") }
        app.home()
        app.awaitDialog("提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.tap("家长区")
        app.await("1 门课在学")
        app.leaveParent()
        app.close()
        app.launch().await("积分 0")
        // The shelf takes taps once the home's refresh after the start is done.
        app.pass(1000)
        app.tap("20以内进位加法")
        val notice = app.awaitDialog("提示")
        assertEquals("课程未能保存到本机，请重试。", shadowOf(notice).message)
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.tap("家长区")
        app.await("1 门课在学")
    }

    /**
     * 自己制作课程 from 我制作的课程 shows its notice, then the author page, whose upload code this
     * unpaid family can't read: the refusal offers 会员, which returns to it; back returns to 我制作的课程.
     */
    @Test
    fun courseMakingIsRefusedToAnUnpaidFamily() {
        app.enterParent()
        app.tap("我制作的课程")
        app.tap("自己制作课程")
        app.tap("知道了")
        app.await("暂时无法读取上传码")
        app.tap("会员")
        app.await("购买记录")
        app.tap("返回")
        app.await("暂时无法读取上传码")
        app.tap("返回")
        app.awaitGone("复制制作说明")
        app.await("我制作的课程")
        app.await("自己制作课程")
    }

    /**
     * A family's own course (given by test code: the stand-in sells no membership to make one) shares
     * from its page: 分享 makes a join link, 复制链接 puts it on the clipboard after the message, and
     * 停用链接, once confirmed, takes it away, so the page offers 生成链接 again.
     */
    @Test
    fun ownCourseLinkIsMadeCopiedAndRevoked() {
        app.home().await("20以内进位加法")
        app.server.giveOwnCourse("13800000001", "times-table")
        app.tap("家长区")
        app.tap("学什么")
        app.tap("乘法口诀入门")
        app.tap("分享")
        app.await("还可分享给 10 个家庭")
        app.tap("生成链接")
        val link = (app.await("https://share.example/c/") as TextView).text.toString()
        app.tap("复制链接")
        app.await("已复制")
        val copied = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(link, copied.substringAfterLast("\n"))
        app.tap("停用链接")
        app.awaitDialog("停用这个链接？").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.await("生成链接")
        app.awaitGone(link)
    }

    /**
     * 布置练习 on the course the child answered 14 for 9 + 4: 容易错的题 of 全部时间, 10 of them,
     * previews and saves 1 题, which the child finishes with 13 on the course page for its 2 points.
     * A second one (指定课时／单元 › 进位加法练习) shows on the parent's course page, and 撤回, once
     * confirmed, takes it off the child's.
     */
    @Test
    fun parentAssignmentIsDoneAndOneWithdrawn() {
        app.home().tap("20以内进位加法")
        app.answerChallenge("14")
        app.backHome()
        app.await("积分 6")
        app.tap("家长区")
        app.tap("学什么")
        app.tap("20以内进位加法")
        app.tap("布置练习")
        app.tap("容易错的题")
        app.tap("全部时间")
        app.tap("下一步")
        app.tapExact("10")
        app.tap("下一步")
        app.await("预览：共 1 题")
        app.tap("确认布置练习")
        app.await("已安排，共 1 题")
        app.tap("返回")
        app.backHome()
        app.tap("20以内进位加法")
        app.await("加学与家长练习")
        app.tap("容易错的题")
        app.tap("13")
        app.await("全部答对")
        app.backHome()
        app.await("积分 8")
        app.tap("家长区")
        app.tap("学什么")
        app.tap("20以内进位加法")
        app.tap("布置练习")
        app.tap("指定课时／单元")
        app.tap("进位加法练习")
        app.tap("下一步")
        app.tap("下一步")
        app.tap("确认布置练习")
        app.await("已安排，共 4 题")
        app.tap("返回")
        app.await("共 4 题，已完成 0 题")
        app.tap("撤回")
        app.awaitDialog("撤回「第 1 单元 · 第 2 课 · 进位加法练习」？").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.awaitGone("共 4 题，已完成 0 题")
        app.backHome()
        app.tap("20以内进位加法")
        app.await("加学与家长练习")
        app.awaitGone("进位加法练习")
    }

    /**
     * 加学 on 动物单词, added from the catalog: 今天多学一些 › 多学新词 of 1 word previews 1 个词 and
     * shows under the child's 加学与家长练习, where its word spelled right earns its points.
     */
    @Test
    fun extraWordIsAssignedAndLearnt() {
        app.enterParent()
        app.tap("添加课程")
        app.tap("添加课程：动物单词")
        app.tap("已添加课程：动物单词")
        app.tap("查看已添加课程")
        app.tap("今天多学一些")
        app.tap("下一步")
        app.tap("多学新词")
        app.tap("加学词数")
        app.type("加学词数，数量输入", "1")
        app.tap("确定数量输入")
        app.tap("下一步")
        app.await("预览：共 1 个词")
        app.tap("确认加学")
        app.await("已安排，共 1 个词")
        app.tap("返回")
        app.backHome()
        app.tap("动物单词")
        app.await("加学与家长练习")
        app.tap("多学新词")
        app.type("在这里输入答案", "cat")
        app.tap("写好了")
        app.await("全部答对")
        app.backHome()
        app.await("积分 2")
    }

    /**
     * 布置练习 on 动物单词, added from the catalog: 自己选词 of cat and pig with 认词 previews 2 个词,
     * and the child's 自己选词 asks what each means; both answered right earn their points.
     */
    @Test
    fun chosenWordsArePractisedByMeaning() {
        chooseCatAndPigByMeaning()
        app.await("预览：共 2 个词")
        app.tap("确认布置练习")
        app.await("已安排，共 2 个词")
        app.tap("返回")
        app.backHome()
        app.tap("动物单词")
        app.await("加学与家长练习")
        app.tap("自己选词")
        app.await("“cat” 是什么意思？")
        app.tap("猫")
        app.await("“pig” 是什么意思？")
        app.tap("猪")
        app.await("全部答对")
        app.backHome()
        app.await("积分 4")
    }

    /**
     * 布置练习 on 动物单词 of cat and pig with 认词, withdrawn before it is done: the notice counts the
     * 2 words left, as the assignment does, not its questions.
     */
    @Test
    fun chosenWordsAreWithdrawnInWords() {
        chooseCatAndPigByMeaning()
        app.tap("确认布置练习")
        app.await("已安排，共 2 个词")
        app.tap("返回")
        app.tap("撤回")
        assertEquals("还没做完的 2个词会从学员 1的课程里拿走。", shadowOf(app.awaitDialog("撤回「自己选词」？")).message)
    }

    /** From the parent home: adds 动物单词 and opens its 布置练习 on 自己选词 of cat and pig with 认词, up to the preview. */
    private fun chooseCatAndPigByMeaning() {
        app.enterParent()
        app.tap("添加课程")
        app.tap("添加课程：动物单词")
        app.tap("已添加课程：动物单词")
        app.tap("查看已添加课程")
        app.tap("布置练习")
        app.tap("自己选词")
        app.tapExact("cat")
        app.tapExact("pig")
        app.tap("认词：看英文选中文")
        app.tap("下一步")
        app.tap("下一步")
    }
}
