package im.startwork.dengke

import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15-16: the parent area, its overview, the children. */
@RunWith(RobolectricTestRunner::class)
class ParentTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    private fun enterParent() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.await("20以内进位加法")
        app.tap("家长区")
    }

    /** Job 15: a new family's area opens on the overview with the family's course; 返回学习 leaves it. */
    @Test
    fun parentAreaOpensOnTheOverviewAndLeaves() {
        enterParent()
        app.await("1 门课在学")
        app.await("账号与学员")
        app.tap("返回学习")
        app.await("家长区")
        assertNull(app.find("家长模式"))
    }

    /** Job 15: a parent password set in the area gates the next entry: a wrong one is refused, the phone code resets it. */
    @Test
    fun parentPasswordGatesTheNextEntry() {
        enterParent()
        app.tap("家长密码")
        app.tap("设置密码")
        app.type("位家长密码", "2468")
        app.type("位家长密码", "2468")
        app.await("4 位数字")
        app.tap("返回")
        app.tap("返回")
        app.tap("返回学习")
        app.tap("家长区")
        app.await("家长验证")
        app.type("位家长密码", "1357")
        app.await("密码不对")
        app.tap("忘记密码？")
        app.tap("发送验证码到")
        app.type("位手机验证码", app.server.lastCode("13800000001"))
        app.await("请设置新的账号家长密码")
        app.type("位家长密码", "1357")
        app.type("位家长密码", "1357")
        app.await("1 门课在学")
    }
}
