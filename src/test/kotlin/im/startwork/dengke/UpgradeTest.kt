/*
 * Signs in on a new install, then reads the upgrade offer from the latest alert dialog Robolectric
 * recorded and clicks its positive button. It checks the view intent the application started, then
 * asks again from About and expects a fresh dialog.
 */
package im.startwork.dengke

import android.app.AlertDialog
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The app upgrade. */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /**
     * Signed in, the app asks the service for a newer build, offers it, and "去更新" opens its
     * address; the parent area's About page offers it again when asked.
     */
    @Test
    fun newerBuildIsOfferedAndOpened() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.await("20以内进位加法")
        // Read right after home shows, so the latest dialog recorded is the upgrade offer.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("发现新版本 1.1.0 (100100)", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.pass()
        // Takes the next intent the application started and removes it from Robolectric's queue.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://updates.example/android", opened.dataString)
        assertFalse(dialog.isShowing)
        app.tap("家长区")
        app.tap("关于")
        app.tap("检查更新")
        val again = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Identity, not equality: About must build a new dialog rather than reshow the dismissed
        // one.
        assertTrue(again !== dialog && again.isShowing)
        assertEquals("发现新版本 1.1.0 (100100)", shadowOf(again).title)
    }
}
