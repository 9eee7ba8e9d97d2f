package im.startwork.dengke

import android.view.View
import im.startwork.dengke.phone.stroke
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The scratch paper beside a question (a tablet shows it). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** Whether the undo button takes a tap, as the screen reader tells it. */
    private fun undoEnabled(): Boolean = generateSequence(app.await("撤销")) { it.parent as? View }
        .first(View::hasOnClickListeners).createAccessibilityNodeInfo().isEnabled

    /**
     * The paper opens beside the first practice question; a stroke on it can be undone; the next
     * question closes the paper, and opened again it is blank.
     */
    @Test
    fun scratchPaperTakesInkPerQuestion() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.tap("20以内进位加法")
        app.await("开始挑战", 20_000)
        app.tap("按题型自由练习")
        app.tap("全部题目自由练习")
        app.await("第 1 题 · 共 4 题")
        app.tap("打开草稿")
        assertEquals(false, undoEnabled())
        stroke(app.await("草稿书写区"))
        app.pass()
        assertEquals(true, undoEnabled())
        app.tap("13")
        app.tap("继续")
        app.await("第 2 题 · 共 4 题")
        assertNull(app.find("草稿书写区"))
        app.tap("打开草稿")
        assertEquals(false, undoEnabled())
    }
}
