/*
 * Deferred action that runs `loadHistoryDetails$read$173$fetch` with eight values captured at
 * construction and passed in the same order. The saved and head objects and the remaining list are
 * held by reference, so the call works on the very instances the creator supplied, including any
 * later changes to them.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

private class LearningControllerLoadHistoryDetails_Read_3(
    private val controller: LearningController,
    private val id: String,
    private val captured: String,
    private val nav: Int,
    private val identity: String,
    private val saved: JSONObject,
    private val remaining: List<JSONObject>,
    private val head: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // The target returns nothing, so this action produces no value; any effect comes only from
        // that call.
        LearningController.`loadHistoryDetails$read$173$fetch`(
            controller, id, captured, nav, identity, saved, remaining, head,
        )
    }
}
