/*
 * The parent's "自己制作课程" pages that LearningCourseAuthor opens: its notice page
 * (parentCourseAuthorNotice, which goes on with open()) and the author page (parentCourseAuthor):
 * the upload authorization's state, the upload code (toggleToken, askRegenerate), copying the
 * making instructions (copy) and the owner's drafts (openDrafts). A failed authorization read
 * offers a retry and the membership page, which returns here. The navigation header draws the
 * title and back (author.back()); every action redraws through the author's didChange.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderCourseAuthor(model: LearningController) {
    val author = model.parentLibrary.author
    if (model.parent.page == "parentCourseAuthorNotice") {
        parentAction("知道了", primary = true) { author.open() }
        return
    }
    if (author.loading) View { attr { padding(16f); allCenter() }; ActivityIndicator { attr { isGrayStyle(true) } } }
    if (author.authorizationReadFailed) {
        parentCopy("暂时无法读取上传码，请稍后重试。", 14f, Design.coral)
        parentAction("重试", !author.working) { author.refresh() }
        parentAction("会员") { model.parent.openMembership("parentCourseAuthor") }
    }
    author.authorization?.let {
        parentAction("上传码", !author.working) { author.toggleToken() }
        if (author.tokenExpanded) {
            parentCopy(author.token, 14f, Design.parentInk)
            parentAction("作废并重新生成", !author.working && !author.loading, destructive = true) { author.askRegenerate() }
        }
    }
    parentAction("复制制作说明", !author.working && !author.loading, primary = true) { author.copy() }
    parentCopy(author.copyNotice, 14f, Design.parent)
    parentCopy(author.notice, 14f, Design.coral)
    parentCopy(author.supportError, 14f, Design.coral)
    parentAction("我制作的课程", !author.working) { author.openDrafts(); model.parentChanged() }
}
