package im.startwork.dengke

import android.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** Membership and purchases, and the parent trial, for a family that has not paid. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** Confirms the app's native notice (its own window) whose title or message shows [text]. */
    private fun confirmNotice(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            if (dialog != null && dialog.isShowing && text in "${shadowOf(dialog).title} ${shadowOf(dialog).message}") {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                return app.pass()
            }
            if (System.currentTimeMillis() > end) fail("no notice \"$text\"; the screen: ${app.screenText()}")
            app.pass(40)
        }
    }

    /** The service's plan is offered; paying goes to Alipay, which answers unpaid, and the service keeps the order unpaid. */
    @Test
    fun membershipOfferEndsUnpaid() {
        app.enterParent()
        app.tap("会员")
        app.tap("开通 按年")
        confirmNotice("通过支付宝支付 ¥198")
        app.await("已取消付款，可以继续这笔订单。")
        // The service has had no payment either: the order is still open.
        app.tap("核对付款")
        app.await("还没有收到付款结果")
    }

    /** Without membership the child menu offers the children but no parent trial. */
    @Test
    fun trialNotOfferedWithoutMembership() {
        app.enterParent()
        app.tap("账号与学员")
        app.tap("学员")
        app.tap("添加学员")
        app.type("请输入学员名字", "小明")
        app.tap("完成")
        app.await("已保存。")
        app.tap("返回")
        app.tap("家长模式，当前学员")
        app.await("正在管理")
        app.await("小明")
        assertNull(app.find("的身份试练"))
    }
}
