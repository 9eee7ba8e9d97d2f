/*
 * Tracks the parent account page's detail panel for one child: which child is open, a rename
 * draft, an in-flight save and its error notice. Every action takes the identity string the view
 * rendered with and does nothing once it no longer matches, so stale taps are dropped. The serial
 * counter rises on every open and reset, and a save response compares its captured serial, owner
 * and child ID before touching state. Each visible change ends with model.parentChanged() so the
 * view re-renders.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningParentChildDetail(private val model: LearningController) {
    var childID = ""; private set
    var name = ""; private set
    var editing = false; private set
    var busy = false; private set
    var error: LearningNotice? = null; private set
    private var serial = 0
    private var owner = ""
    /**
     * An empty expected value never matches, even though identity is also empty whenever the panel
     * is hidden.
     */
    fun current(expected: String) = expected.isNotEmpty() && identity == expected
    /**
     * The panel counts as shown only while it belongs to the current reward owner and the parent
     * stays on the account page with access; otherwise every identity check fails.
     */
    val visible: Boolean get() = childID.isNotEmpty() && owner == model.rewardOwner && model.parent.hasAccess && model.parent.page == "account"
    /**
     * For example owner "a", child "c1" and serial 3 give "a|c1|3"; reopening the same child makes
     * serial 4, so a token from the earlier session stops matching.
     */
    val identity: String get() = if (visible) "$owner|$childID|$serial" else ""
    val child: JSONObject? get() = model.profile.objects("children").firstOrNull { it.optString("id") == childID }
    val currentChild: Boolean get() = childID == model.childID

    fun open(id: String) {
        if (!model.parent.hasAccess || model.parent.page != "account" || model.parent.busy || model.busy || busy) return
        val child = model.profile.objects("children").firstOrNull { it.optString("id") == id } ?: return
        model.dismissParentKeyboard()
        // Bumping serial before setting the child voids any pending save from a previous session.
        serial += 1
        owner = model.rewardOwner
        childID = id
        name = child.optString("name")
        editing = false
        error = null
        model.parentChanged()
    }

    fun reset() {
        serial += 1
        owner = ""
        childID = ""
        name = ""
        editing = false
        busy = false
        error = null
    }

    fun close(expected: String) {
        if (!current(expected) || busy || model.busy) return
        model.dismissParentKeyboard()
        reset()
        model.parentChanged()
    }

    fun toggleName(expected: String) {
        if (!current(expected) || busy || model.busy) return
        val child = child ?: return
        model.dismissParentKeyboard()
        // The draft restarts from the stored name both on entering and on leaving edit mode, so
        // unsaved typing is discarded.
        name = child.optString("name")
        editing = !editing
        error = null
        model.parentChanged()
    }

    fun editName(value: String, expected: String) {
        if (!current(expected) || !editing || busy || model.busy) return
        name = value
        model.parentChildInputChanged()
    }

    fun canSave(): Boolean {
        if (!visible || !editing || child == null || busy || model.busy || model.parent.busy) return false
        val next = name.trim()
        // Saving needs a trimmed name of 1 to 40 code points that differs from the stored one; "
        // Ann " trims to "Ann" and is rejected if the child is already named Ann.
        return next.isNotEmpty() && next.codePointCount() <= 40 && next != child?.optString("name")
    }

    fun save(expected: String) {
        if (!current(expected) || !canSave()) return
        val next = name.trim()
        val id = childID
        // Captured now so the callback can tell whether the response still belongs to this
        // session.
        val generation = serial
        val familyOwner = owner
        model.dismissParentKeyboard()
        busy = true
        error = null
        model.parentChanged()
        model.parentHTTP("children/$id/name", obj("name" to next), { current(expected) }) { response ->
            // Ignore responses that belong to an earlier detail session.
            if (generation != serial || familyOwner != model.rewardOwner || id != childID) return@parentHTTP
            // busy is cleared even when the identity no longer matches, so the session is not left
            // locked after the view moved away.
            busy = false
            if (!current(expected)) return@parentHTTP model.parentChanged()
            // A body that fails to parse becomes an empty object, which always falls to the error
            // branch.
            val body = try { JSONObject(response.optString("body")) } catch (_: Throwable) { obj() }
            val status = response.optInt("status")
            // Success needs a 2xx status, the same family ID as the loaded profile and the child
            // echoed back with the new name.
            if (status in 200..<300 && body.optString("familyID") == model.profile.optString("familyID") && body.objects("children").any { it.optString("id") == id && it.optString("name") == next }) {
                name = next
                editing = false
                model.applyParentProfile(body)
                model.parentChanged()
            } else {
                // Status 0 gets a fixed connectivity message; other failures use the server's
                // error field, or a generic retry message when it is empty.
                val message = if (response.optInt("status") == 0) "网络暂不可用，请联网后重试。" else body.optString("error").ifEmpty { "名字暂未保存，请重试。" }
                error = LearningNotice(message)
                model.parentChanged()
            }
        }
    }

    fun acknowledge(expected: LearningNotice) {
        // Compared by reference, so dismissing an older notice never clears a newer one with the
        // same text.
        if (error !== expected) return
        error = null
        model.parentChanged()
    }

    fun backgrounded() {
        // Clears the notice without notifying the view.
        error = null
    }

    fun switchChild(expected: String) {
        // Switching is refused for the child already being managed and while any related parent
        // panel is busy.
        if (!current(expected) || child == null || currentChild || busy || model.busy || model.parent.busy || model.parentLibrary.busy || model.parentRewards.busy) return
        val id = childID
        model.dismissParentKeyboard()
        // Resetting first closes the panel and, through the new serial, voids any late save
        // response.
        reset()
        model.parent.switchManagedChild(id)
    }
}
