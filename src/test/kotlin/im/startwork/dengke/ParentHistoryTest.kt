package im.startwork.dengke

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The history and its timeline. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ParentHistoryTest {
    private val app = AppDriver()

    @After
    fun stop() = app.stop()

    /** The child answers the installed course's challenge (as in TaskTest), then opens learning data from home. */
    private fun openLearningDataAfterTheChallenge() {
        app.home().tap("20以内进位加法")
        app.answerChallenge()
        app.backHome()
        app.tap("学习数据")
    }

    /** The day's course record lists the challenge; it opens on its results. */
    @Test
    fun timelineOpensTheChallengeResults() {
        openLearningDataAfterTheChallenge()
        app.tap("学习 1 分钟")
        app.await("累计作答　4 题次")
        app.tap("共 4 题 · 已完成")
        app.await("首次答对 4")
    }
}
