/*
 * The student column's stand-alone states that LearningPage's body picks before any screen: the
 * finished activity's animation layer, a recovered draft or a conflicting session of a parent's
 * trial, a trial that cannot start, a task that needs the network, and a device that has not
 * joined a family. Each reads the controller that the student column draws.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.View

/** The celebration layer of a finished activity follows the page's render version; its plain form draws nothing. */
internal fun ViewContainer<*, *>.renderAppAnimation(version: () -> Int) {
    vbind(version) { }
}

private fun ViewContainer<*, *>.studentNotice(title: String, text: String, content: ViewContainer<*, *>.() -> Unit = {}) {
    View {
        attr {
            width((pager.pageData.pageViewWidth - 40f).coerceIn(240f, 520f))
            alignSelfCenter()
            paddingTop(48f)
        }
        card {
            label(title, 20f, Design.ink, true)
            label(text, 15f, Design.soft)
            content()
        }
    }
}

internal fun ViewContainer<*, *>.renderDraftRecovery() {
    val m = studentModel()
    studentNotice("草稿已更新", m.draftNotice) {
        button("返回", true, enabled = !m.busy) { m.back() }
    }
}

internal fun ViewContainer<*, *>.renderSessionConflict() {
    val m = studentModel()
    studentNotice("体验已在别处打开", m.sessionConflict) {
        button("结束体验", true) { (pager as LearningPage).source.parentTrial.end() }
    }
}

internal fun ViewContainer<*, *>.renderTrialPrerequisite() {
    studentNotice("暂时无法开始体验", "请回到家长区，确认课程已下载完成后再试。") {
        button("结束体验", true) { (pager as LearningPage).source.parentTrial.end() }
    }
}

internal fun ViewContainer<*, *>.renderOfflineBlocked() {
    val m = studentModel()
    studentNotice("需要联网", "这项学习需要联网，请连接网络后再试。") {
        button("返回", true, enabled = !m.busy) { m.back() }
    }
}

internal fun ViewContainer<*, *>.renderStudentPairingBoundary() {
    studentNotice("这台设备还没有加入家庭", "请家长在家长区的设备管理中添加这台设备，然后回到这里开始学习。")
}
