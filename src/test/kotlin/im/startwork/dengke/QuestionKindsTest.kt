package im.startwork.dengke

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.startwork.dengke.phone.stroke
import im.startwork.dengke.server.LearningServiceStandIn
import java.nio.file.Paths
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The question kinds beyond choices, text and word order, from a course of the tests' own.
 * Math kinds other than a number are drawn in a web page (math-input.html), whose script does not
 * run here: they are left out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class QuestionKindsTest {
    private val app = AppDriver(LearningServiceStandIn.start(0, Paths.get("src/test/data/courses/question-kinds")))

    @After
    fun stop() = app.stop()

    private fun views(view: View = app.activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Taps the shown key whose text is exactly [key] (a digit also stands in other texts). */
    private fun key(key: String) {
        val label = views().first { it.isShown && (it as? TextView)?.text?.toString() == key }
        generateSequence(label) { it.parent as? View }.first(View::hasOnClickListeners).performClick()
        app.pass()
    }

    /**
     * A number typed on the math keypad; a handwritten answer that the device can't recognise (it
     * has no model), typed instead; a matching and a fill-in answer. The round is graded on the
     * service: the wrong fill-in shows with the right answer, and opens as the original question.
     */
    @Test
    fun answerEachKindAndSeeTheMistake() {
        app.launch().tap("跳过")
        app.signIn()
        app.tap("我是监护人，同意并启用")
        app.tap("算一算写一写")
        app.tap("开始挑战")
        app.await("12 + 5 = ?")
        key("1")
        key("7")
        app.tap("提交")
        app.await("写出“大”的反义词")
        stroke(views().first { it is LearningInkCanvasView })
        app.pass(300)
        app.await("没有认出来，请擦掉重写")
        app.tap("键盘")
        app.type("在这里输入答案", "小")
        app.tap("提交")
        app.await("把算式和得数连起来")
        app.tap("请选择")
        key("7")
        app.tap("请选择")
        key("10")
        app.tap("提交")
        app.await("凑十法：9 + 6")
        app.type("9 + 1 =", "10")
        app.type("10 + 5 =", "14")
        app.tap("提交")
        app.await("首次答对 3")
        app.await("/ 8")
        app.await("9 + 1 =：10；10 + 5 =：14")
        app.await("9 + 1 =：10；10 + 5 =：15")
        app.tap("凑十法：9 + 6")
        app.await("逐空填词 · 原题回看")
        app.await("先把 9 凑成 10，再加上剩下的 5。")
    }
}
