/*
 * Renders the sync diagnostics screen from the controller's syncDiagnostics state. It shows an
 * explanatory panel, a generate button, a share button once a file is ready, and a notice line.
 * Each button is disabled while either exporting or sharing is in progress, so generating and
 * sharing can never run at the same time.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderLearningSyncDiagnostics(m: LearningController) {
    val diagnostics = m.syncDiagnostics
    parentPanel {
        View {
            attr { padding(16f) }
            parentCopy(
                "遇到不同设备的题数或进度不一致时，先打开有问题的页面，再在这里生成文件并分享给开发者。",
                size = 15f,
                color = Design.parentInk,
            )
            parentCopy(
                "记录包含前后台切换、网络恢复、同步结果和自由练习题数。" +
                    "不包含手机号、学员答案、课程正文或账号凭据，不会自动上传。",
            )
        }
    }
    parentAction(
        if (diagnostics.exporting) "正在生成…" else "生成同步诊断文件",
        !diagnostics.exporting && !diagnostics.sharing,
    ) {
        diagnostics.generate()
    }
    if (diagnostics.ready) {
        parentAction(
            if (diagnostics.sharing) "正在打开分享…" else "分享同步诊断文件",
            !diagnostics.sharing && !diagnostics.exporting,
        ) {
            diagnostics.share()
        }
    }
    View {
        attr { marginTop(18f) }
        parentCopy(diagnostics.notice)
        parentCopy(
            "记录自动保存在本机，最多保留 7 天；无法补录安装此版本之前的过程。",
            size = 12f,
        )
    }
}
