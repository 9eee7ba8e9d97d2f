/*
 * Decides whether the learning home should show a history entry for the current reward owner, and
 * tries to confirm that from activity days. refresh() reads the cached days and the local day page
 * at once, then asks the server once the local reply arrives, and caches the server's valid days.
 * Each reply goes through accept(), which checks the owner and revision captured when the call was
 * sent.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningHomeHistory(private val model: LearningController, private val port: NativePort) {
    private var attempted = false
    private var confirmed = false
    /**
     * Bumped on every owner switch and every refresh that sends calls, so only replies from the
     * newest refresh still pass current().
     */
    private var revision = 0
    private var owner = ""

    /**
     * Until a reply confirms days for this owner, any task that is not reset and has a submission
     * counts as history.
     */
    val hasHistory: Boolean get() {
        if (model.isParentTrial) return false
        if (owner != model.rewardOwner || !confirmed) {
            if (model.projectedTasks().any { !it.optBoolean("isReset") && it.optInt("submittedCount") > 0 }) {
                return true
            }
            return false
        }
        return true
    }

    fun refresh(force: Boolean = false) {
        if (model.isParentTrial) return
        // A new owner drops the old confirmation and allows one more automatic attempt.
        if (owner != model.rewardOwner) {
            revision += 1
            owner = model.rewardOwner
            confirmed = false
            attempted = false
        }
        // Only the courses screen with an empty catalog loads history, and only once per owner
        // unless force is set.
        if (
            model.requiresLegalConsent ||
            !model.homeReady ||
            model.childID.isEmpty() ||
            model.catalog.isNotEmpty() ||
            model.screen != "courses" ||
            (attempted && !force)
        ) return
        attempted = true
        val ownerSnapshot = owner
        // Taking a new revision here makes replies from an earlier refresh for the same owner
        // stale.
        val revisionSnapshot = revision + 1
        val scope = model.rewardScope
        val child = model.childID
        revision = revisionSnapshot
        port.call("load", obj("scope" to scope, "key" to "homeLearningHistory")) { envelope ->
            if (current(ownerSnapshot, revisionSnapshot) && envelope.optBoolean("ok")) {
                accept(ownerSnapshot, revisionSnapshot, runCatching { JSONObject(envelope.optString("value")) }.getOrNull())
            }
        }
        port.call("activityDayPage", obj("scope" to scope, "courseID" to "", "before" to "9999-12-31")) { local ->
            if (!current(ownerSnapshot, revisionSnapshot)) return@call
            if (local.optBoolean("ok")) {
                accept(ownerSnapshot, revisionSnapshot, runCatching { JSONObject(local.optString("value")) }.getOrNull())
            }
            // The server is asked after the local reply, even when that reply failed, but only
            // while this refresh is still current.
            model.parentHTTP(
                "answer-activity/days?childID=${child.rewardQuery()}",
                null,
                { current(ownerSnapshot, revisionSnapshot) },
            ) { response ->
                if (!current(ownerSnapshot, revisionSnapshot)) return@parentHTTP
                if (response.optInt("status") !in 200..299) return@parentHTTP
                val document = runCatching { JSONObject(response.optString("body")) }.getOrNull() ?: return@parentHTTP
                accept(ownerSnapshot, revisionSnapshot, document)
                // Only days that ParentDay.parse accepts are cached, and nothing is written when
                // none are valid.
                val days = document.strings("days").filter { ParentDay.parse(it) != null }
                if (days.isNotEmpty()) port.call("save", obj("scope" to scope, "key" to "homeLearningHistory", "value" to obj("days" to arr(days)).toString())) {}
            }
        }
    }

    private fun accept(ownerSnapshot: String, revisionSnapshot: Int, document: JSONObject?) {
        // A reply with no parsable day leaves confirmed unchanged, so the task-count fallback
        // stays in force.
        if (!current(ownerSnapshot, revisionSnapshot) || document?.strings("days").orEmpty().none { ParentDay.parse(it) != null }) return
        confirmed = true
        model.parentChanged()
    }

    // Guards callbacks against a changed owner or a newer refresh.
    private fun current(ownerSnapshot: String, revisionSnapshot: Int): Boolean =
        ownerSnapshot == model.rewardOwner && revisionSnapshot == revision && !model.isParentTrial
}
