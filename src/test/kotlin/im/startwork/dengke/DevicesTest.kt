package im.startwork.dengke

import android.content.ClipboardManager
import com.tencent.kuikly.core.render.android.KuiklyRenderView
import com.tencent.kuikly.core.render.android.expand.component.list.KRRecyclerView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The parent's devices: connecting a device of one's own, and the other devices. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /**
     * From the devices tab: connect a device by the protocol (its name, its instructions from the
     * service copied with the key it made, its address saved); back on the list the new device shows, and opens on its page with the address the service keeps.
     */
    @Test
    fun connectsAnOwnDeviceAndOpensIt() {
        app.enterParent()
        app.tap("怎么兑")
        app.await("还没有接入设备")
        app.tapExact("接入设备")
        app.tap("高级：按协议接入自己的设备")
        app.tap("我已具备，继续")
        app.type("设备名称", "客厅电视盒")
        app.tapExact("复制接入说明")
        app.await("接入说明已复制。")
        val copied = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.matches(Regex("接入说明：.*Authorization: Bearer [A-Za-z0-9_-]{16,}，.*")))
        app.type("https://", "https://hooks.example.com/reward")
        app.tapExact("保存")
        app.await("地址已保存，点“测试一下”确认能连上。")
        app.activity.onBackPressed()
        app.await("我有这台路由器，去绑定")
        app.activity.onBackPressed()
        app.tapExact("还没接完")
        app.await("https://hooks.example.com/reward")
    }

    /** The prerequisites sheet sizes its scrolling list to its short content, below the page's cap. */
    @Test
    fun prerequisitesSheetFitsItsContent() {
        app.enterParent()
        app.tap("怎么兑")
        app.tapExact("接入设备")
        app.tap("高级：按协议接入自己的设备")
        val confirm = app.await("我已具备，继续")
        app.pass(500)
        val list = generateSequence(confirm.parent) { it.parent }.filterIsInstance<KRRecyclerView>().first()
        val page = generateSequence(list.parent) { it.parent }.filterIsInstance<KuiklyRenderView>().first()
        // The cap is the page height less 48.
        val cap = page.height - 48 * list.resources.displayMetrics.density
        assertTrue("list ${list.height} of cap $cap", list.height < cap)
    }
}
