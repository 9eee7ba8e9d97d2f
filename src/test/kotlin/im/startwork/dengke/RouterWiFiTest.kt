package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The home router's Wi-Fi and its blocked sites, as the router reports them afterwards. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class RouterWiFiTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** From a new install: the home router bound by cable as 客厅路由器, its page open. */
    private fun openBoundRouter() {
        app.bindRouter()
        app.tapExact("查看路由器")
        app.await("在线")
    }

    /** The Wi-Fi saved in the editor is what the router reports: the editor opened again shows the new name. */
    @Test
    fun changesTheRoutersWiFi() {
        openBoundRouter()
        app.tapExact("Wi-Fi 设置")
        app.type("Wi-Fi 名称", "书房的网")
        app.type("至少 8 位", "kitchen-2024")
        app.tapExact("保存")
        val end = System.currentTimeMillis() + 10_000
        while (app.find("路由器的 Wi-Fi") != null && System.currentTimeMillis() < end) app.pass(40)
        check(app.find("路由器的 Wi-Fi") == null) { "the Wi-Fi editor stayed open: ${app.screenText()}" }
        app.tapExact("Wi-Fi 设置")
        app.await("书房的网")
    }

    /** A site added to the router-wide rules is kept by the router: its rules show one site again. */
    @Test
    fun blocksASiteForTheWholeRouter() {
        openBoundRouter()
        app.tapExact("上网规则")
        app.tap("自定义网址")
        app.type("输入网址", "example.com")
        app.tapExact("添加")
        app.tapExact("保存全局规则")
        app.activity.onBackPressed()
        app.tapExact("上网规则")
        app.await("自定义网址 1 个")
    }
}
