package im.startwork.dengke

import im.startwork.dengke.server.LearningServiceStandIn
import java.nio.file.Paths
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A course's newer version, from a course of the tests' own shipped in two versions (the family starts on the first). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class CourseUpdateTest {
    private val app = AppDriver(LearningServiceStandIn.start(0, Paths.get("src/test/data/courses/course-update")))

    @After
    fun stop() = app.stop()

    /**
     * The parent area reminds of the newer version; its course page offers it, the sheet names the
     * versions, and once upgraded the course has the lesson that only the new version holds.
     */
    @Test
    fun parentIsRemindedAndAppliesTheNewVersion() {
        app.home().await("数一数")
        app.tap("家长区")
        app.await("数一数有新版本")
        app.tap("查看")
        app.await("共 1 课")
        app.tap("有新版本 · 第 2 版")
        app.await("第 1 版 → 第 2 版")
        app.tap("升级")
        app.await("共 2 课")
        // 看内容 opens once the course list and detail show the new version (the list is read again every
        // five seconds until it does; the page shows no sign of it): tap again until then.
        repeat(100) { if (app.find("第 2 课 · 数到十") == null && app.find("看内容") != null) app.tap("看内容"); app.pass(200) }
        app.await("第 2 课 · 数到十")
    }
}
