package im.startwork.dengke

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Analytics consent follows the guardian's consent to children's data. */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** The consent analytics keeps on the device (false when never given). */
    private fun analyticsConsent() =
        app.activity.getSharedPreferences("analytics", Context.MODE_PRIVATE).getBoolean("consent", false)

    /**
     * The guardian's consent turns analytics on; in the parent area's about page its document
     * opens in the reader, and withdrawing the consent there turns analytics off again.
     */
    @Test
    fun guardianConsentTurnsAnalyticsOnAndWithdrawalOff() {
        app.launch().tap("跳过")
        app.signIn()
        app.await("请家长确认")
        assertEquals(false, analyticsConsent())
        app.tap("我是监护人，同意并启用")
        app.await("20以内进位加法")
        assertEquals(true, analyticsConsent())
        app.tap("家长区")
        app.tap("关于")
        app.tap("儿童隐私政策")
        val reader = (app.await("正在加载协议").parent as ViewGroup).getChildAt(0) as WebView
        assertEquals("https://reader.example/legal/2026-11-27/children", shadowOf(reader).lastLoadedUrl)
        app.tap("撤回儿童信息处理同意")
        app.tap("撤回同意")
        app.await("请家长确认")
        assertEquals(false, analyticsConsent())
    }
}
