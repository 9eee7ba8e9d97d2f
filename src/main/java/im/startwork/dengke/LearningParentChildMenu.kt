/*
 * Drives the parent child-switch menu and the trial confirmation prompt that can open from it.
 * Opening captures a Request snapshot of owner, page, paging revision, children, selected child
 * and trial availability; every later action checks that snapshot against the live model and is
 * dropped if anything moved. Student menus, flagged by student, compare against the navigation
 * version and switcher availability instead. sync() discards a shown menu or prompt whose snapshot
 * went stale.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame

internal class LearningParentChildMenu(private val model: LearningController) {
    /**
     * Being a data class, lists of Child compare by value, which the snapshot check relies on.
     */
    data class Child(val id: String, val name: String)
    class Request(
        val owner: String,
        val page: String,
        val revision: Int,
        val children: List<Child>,
        val selected: String,
        val trial: Boolean,
        val anchor: Frame?,
        val student: Boolean = false,
    )
    class TrialPrompt(val context: Request) {
        val title = "家长试练"
        val message = "以学员的身份体验今天的课程，看看孩子会看到什么。作答不计分，也不影响学习记录。随时可以从顶部退出试练。"
    }

    private fun children() = model.profile.objects("children").map { Child(it.optString("id"), it.optString("name")) }
    /**
     * The parent menu is available only on a pageable root with no trial session, no library name
     * editor open and no library update shown.
     */
    private val available get() = model.parent.canPageRoot && model.parentTrial.session == null
        && model.parentLibrary.nameEditor.identity.isEmpty() && !model.parentLibrary.update.visible
    private fun context(anchor: Frame?) = Request(model.rewardOwner, model.parent.page, model.parent.rootPagingRevision, children(), model.childID, model.parentTrial.entryAvailable, anchor)
    private fun current(request: Request): Boolean {
        // A renamed, added or reordered child, or a changed owner or selected child, invalidates
        // any request.
        if (request.owner != model.rewardOwner || request.selected != model.childID || request.children != children()) return false
        // For student requests revision holds the navigation version and page holds the screen, so
        // the page is not compared.
        if (request.student) return model.parent.canOpenSwitcher && request.revision == model.navigationVersion
        return available && request.page == model.parent.page && request.revision == model.parent.rootPagingRevision
            && request.trial == model.parentTrial.entryAvailable
    }
    /**
     * Identity check: only the exact open request counts, not an equal copy.
     */
    fun currentMenu(request: Request) = menu === request && current(request)
    fun canRestoreMenuFocus(request: Request) = menu == null && confirmation == null && current(request)
    /**
     * A prompt stays valid only while trial entry is still available.
     */
    fun currentConfirmation(request: TrialPrompt) = confirmation === request && current(request.context) && request.context.trial
    fun sync() {
        val shown = menu
        if (shown != null && !currentMenu(shown)) menu = null
        val prompt = confirmation
        if (prompt != null && !currentConfirmation(prompt)) confirmation = null
    }

    var menu: Request? = null; private set
    var confirmation: TrialPrompt? = null; private set

    val childName: String get() = children().firstOrNull { it.id == model.childID }?.name.orEmpty()
    fun open(anchor: Frame? = null) {
        // A parent menu cannot open over a pending trial prompt or with no children.
        if (!available || children().isEmpty() || confirmation != null) return
        menu = context(anchor)
        model.parentChanged()
    }

    fun openStudent(anchor: Frame? = null) {
        if (!model.parent.canOpenSwitcher || menu != null) return
        menu = Request(model.rewardOwner, model.screen, model.navigationVersion, children(), model.childID, false, anchor, true)
        model.parentChanged()
    }

    fun dismiss(request: Request) {
        if (menu !== request) return
        menu = null
        model.parentChanged()
    }

    fun select(request: Request, id: String) {
        // The id must be in the snapshot's list; picking the already selected child just closes
        // the menu.
        if (!currentMenu(request) || request.children.none { it.id == id }) return
        menu = null
        if (id != model.childID) {
            // Student menus go through openSwitcher, parent menus switch the managed child
            // directly.
            if (request.student) model.parent.openSwitcher(id) else model.parent.switchManagedChild(id)
        }
        model.parentChanged()
    }

    fun askTrial(request: Request? = null) {
        // Student menus cannot start a trial; with no request the prompt snapshots the current
        // context without an anchor.
        if (request != null && (request.student || !currentMenu(request))) return
        // The selected child must still exist in the profile.
        if (!available || !model.parentTrial.entryAvailable || children().none { it.id == model.childID } || confirmation != null) return
        menu = null
        confirmation = TrialPrompt(request ?: context(null))
        model.parentChanged()
    }

    fun cancel(request: TrialPrompt) {
        if (confirmation !== request) return
        confirmation = null
        model.parentChanged()
    }

    fun confirm(request: TrialPrompt) {
        if (!currentConfirmation(request)) return
        confirmation = null
        model.parentTrial.start()
        model.parentChanged()
    }

    fun reset() {
        menu = null
        confirmation = null
    }

    fun back(): Boolean {
        // Closes the menu first, then a prompt, and returns false only when neither was open so
        // the caller can handle back itself.
        menu?.let { dismiss(it); return true }
        confirmation?.let { cancel(it); return true }
        return false
    }
}
