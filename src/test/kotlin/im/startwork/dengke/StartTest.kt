package im.startwork.dengke

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The start, signing in and out, consent and the legal documents, the first-run guide. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** A new install opens on the first-run guide, over the sign-in screen. */
    @Test
    fun newInstallOpensOnTheGuideOverSignIn() {
        app.launch().await("代替一百次催促")
        app.tap("跳过")
        app.await("使用家长手机号登录")
        app.await("请输入手机号")
        app.await("获取验证码")
    }

    /** A code from the service signs in, and after the guardian's consent home shows the course. */
    @Test
    fun signInWithACode() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.await("20以内进位加法")
    }

    /** A remote address without https is refused; a wrong code is refused by the service. */
    @Test
    fun signInRefusesAPlainAddressAndAWrongCode() {
        app.launch().tap("跳过")
        app.type("https://", "http://learning.test:8080")
        app.type("请输入手机号", PHONE)
        app.tap("我已阅读并同意")
        app.tap("获取验证码")
        app.await("请输入 HTTPS 服务地址")
        app.type("https://", app.server.baseURL())
        app.tap("获取验证码")
        app.await("验证码已")
        val wrong = app.server.lastCode(PHONE).map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        app.type("位手机验证码", wrong)
        app.await("验证码不正确")
    }

    /** Without the tick the consent card asks first; a legal link opens the reader; refusing the guardian consent signs out. */
    @Test
    fun consentCardLegalReaderAndGuardianRefusal() {
        app.launch().tap("跳过")
        app.type("https://", app.server.baseURL())
        app.type("请输入手机号", PHONE)
        app.tap("获取验证码")
        app.tap("同意并获取验证码")
        app.await("验证码已")
        app.tap("儿童隐私政策")
        assertEquals("儿童隐私政策", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        app.pass()
        app.type("位手机验证码", app.server.lastCode(PHONE))
        app.await("请家长确认")
        app.tap("暂不同意，退出账号")
        app.await("获取验证码")
    }

    /** The guide pages through to its end once; the next start goes straight to sign-in. */
    @Test
    fun guidePagesThroughOnce() {
        app.launch().await("代替一百次催促")
        app.pass(300)
        repeat(4) { app.tap("继续") }
        app.tap("确定开启")
        app.await("使用家长手机号登录")
        app.close()
        app.launch().await("使用家长手机号登录")
        assertNull(app.find("跳过"))
    }

    private companion object {
        const val PHONE = "13800000002"
    }
}
