package im.startwork.dengke

import im.startwork.dengke.server.LearningServiceStandIn
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The kept session, logging out, the token refresh. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var app: AppDriver

    @After
    fun stop() = app.stop()

    private fun signInToHome() {
        app.home().await("20以内进位加法")
    }

    /** The session kept on the device opens home at the next start, for the service address the launch names. */
    @Test
    fun keptSessionOpensHome() {
        app = AppDriver()
        val service = mapOf("baseURL" to app.server.baseURL())
        app.home(service).await("20以内进位加法")
        app.close()
        app.launch(service).await("20以内进位加法")
        assertNull(app.find("获取验证码"))
    }

    /** Logging out from the parent area's account page lands on sign-in, which says so. */
    @Test
    fun logOutLandsOnSignIn() {
        app = AppDriver()
        signInToHome()
        app.tap("家长区")
        app.tap("账号与学员")
        app.tap("退出账号")
        app.tap("确认退出账号")
        app.await("已退出账号。")
        app.await("获取验证码")
    }

    /** Once the service lets the access token expire, the next call renews it with the refresh token: the parent area still opens. */
    @Test
    fun expiredTokenIsRefreshed() {
        System.setProperty("learning.stub.accessSeconds", "2")
        app = try { AppDriver(LearningServiceStandIn.start(0)) } finally { System.clearProperty("learning.stub.accessSeconds") }
        signInToHome()
        app.pass(3_500)
        app.tap("家长区")
        app.await("1 门课在学")
        app.pass(1_000)
        assertNull(app.find("获取验证码"))
    }
}
