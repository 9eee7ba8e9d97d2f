/*
 * The sharing page of a family's own published course (parentCourseShare), drawn from
 * LearningCourseSharing alone: the places left, the join link with 生成链接 when there is none,
 * 复制链接 and 停用链接, the families that joined with their removal, and a failed read with its retry.
 * The navigation header draws the title (on wide layouts the page does) and back (sharing.back());
 * LearningPage draws the confirmation notices, and every action redraws through the library's notice.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderCourseSharing(model: LearningController) {
    val sharing = model.parentLibrary.sharing
    if (getPager().pageData.pageViewWidth >= 768f) parentTitle("分享给亲友")
    parentCopy("《${sharing.title}》", 15f, Design.parentInk, true)
    if (sharing.working) View { attr { padding(16f); allCenter() }; ActivityIndicator { attr { isGrayStyle(true) } } }
    if (sharing.loadFailure.isNotEmpty()) {
        parentCopy(sharing.loadFailure, 14f, Design.coral)
        parentAction("重试", !sharing.working) { sharing.load(true) }
    }
    val state = sharing.state ?: return
    parentCopy("还可分享给 ${state.optInt("remaining")} 个家庭")
    if (sharing.link.isEmpty()) {
        parentAction("生成链接", !sharing.working && state.optInt("remaining") > 0, primary = true) { sharing.createLink() }
    } else {
        parentCopy(sharing.link, 14f, Design.parentInk)
        parentAction("复制链接", !sharing.working, primary = true) { sharing.copyLink() }
        if (sharing.copied) parentCopy("已复制", 14f, Design.parent)
        parentAction("停用链接", !sharing.working, destructive = true) { sharing.askRevokeLink() }
    }
    for (share in sharing.shares) {
        parentCopy("${share.optString("familyName")} · ${share.optString("joinedAt").take(10)} 加入", 14f, Design.parentInk)
        if (share.optBoolean("revoked")) parentCopy("已停止分享")
        else parentAction("停止分享", !sharing.working, destructive = true) { sharing.askRevokeShare(share.optString("id")) }
    }
}
