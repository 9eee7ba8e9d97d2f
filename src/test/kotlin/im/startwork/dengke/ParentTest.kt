package im.startwork.dengke

import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parent area, its overview, the children. */
@RunWith(RobolectricTestRunner::class)
class ParentTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** A new family's area opens on the overview with the family's course and its 兑兑点 balance; 返回学习 leaves it. */
    @Test
    fun parentAreaOpensOnTheOverviewAndLeaves() {
        app.enterParent()
        app.await("1 门课在学")
        app.tap("兑兑点")
        app.await("可用余额 0 兑兑点")
        repeat(2) { if (app.find("返回学习") == null) app.tap("返回") }
        app.tap("返回学习")
        app.await("家长区")
        assertNull(app.find("家长模式"))
    }

    /**
     * A parent password of the length chosen, set in the area, gates the next entry: a
     * wrong one is refused, the phone code resets it.
     */
    @Test
    fun parentPasswordGatesTheNextEntry() {
        app.enterParent()
        app.tap("家长密码")
        app.tap("设置密码")
        app.tap("6 位")
        app.type("6 位家长密码", "246802")
        app.type("6 位家长密码", "246802")
        app.await("6 位数字")
        app.tap("返回")
        app.tap("返回")
        app.tap("返回学习")
        app.tap("家长区")
        app.await("家长验证")
        app.type("位家长密码", "135799")
        app.await("密码不对")
        app.tap("忘记密码？")
        app.tap("发送验证码到")
        app.type("位手机验证码", app.server.lastCode("13800000001"))
        app.await("请设置新的账号家长密码")
        app.type("6 位家长密码", "135790")
        app.type("6 位家长密码", "135790")
        app.await("1 门课在学")
    }

    /** With a parent password set, a child's sheet renames it; a child added in the area is then picked from the child menu. */
    @Test
    fun childrenRenameAddAndSwitch() {
        app.enterParent()
        app.tap("家长密码")
        app.tap("设置密码")
        app.type("位家长密码", "2468")
        app.type("位家长密码", "2468")
        app.await("4 位数字")
        app.tap("返回")
        app.tap("返回")
        app.tap("账号与学员")
        app.tap("学员 1")
        app.tap("修改名字")
        app.type("学员名字", "小红")
        app.tap("保存")
        app.awaitGone("名字最多 40 个字。")
        app.tap("关闭")
        app.tap("1 位")
        app.tap("添加学员")
        app.type("请输入学员名字", "小明")
        app.tap("完成")
        app.await("已保存。")
        app.tap("返回")
        app.tap("家长模式，当前学员：小红")
        app.await("正在管理")
        app.tap("小明")
        app.await("家长模式，当前学员：小明")
    }

    /** The guest family opens from sign-in with its sample child; its parent area has no password gate, and the service is not asked. */
    @Test
    fun guestFamilyOpensItsParentAreaWithoutAGate() {
        app.launch().tap("跳过")
        app.type("https://", app.server.baseURL())
        app.tap("先看看体验家庭")
        app.await("体验学员")
        app.tap("家长区")
        app.await("登录后就可以在自己的家庭使用这项功能")
        assertNull(app.find("家长验证"))
    }
}
