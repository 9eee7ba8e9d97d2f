package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The account deletion, and its cancellation at the next sign-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AccountDeletionTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    @Test
    fun deletionIsRequestedAndCancelled() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.await("20以内进位加法")
        app.tap("家长区")
        app.tap("账号与学员")
        app.tap("注销账号")
        app.type("请输入「注销账号」", "注销账号")
        app.tap("申请注销")
        app.await("已申请注销")
        // Reopened (no resend wait for the first code; the guide is done), the same phone signs in to the deletion on hold.
        app.close()
        app.launch()
        app.signIn()
        app.await("账号正在注销")
        app.await("还有 7 天")
        app.tap("撤销注销")
        app.await("20以内进位加法")
    }
}
