/*
 * Wraps a guard callback, controller, key, index, label, list and two completion callbacks so that
 * a JSON response is routed to LearningController.onGuardedListResponse, with the guard as its
 * first argument.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerExternalSyntheticLambda278(
    val guard: () -> Unit,
    val controller: LearningController,
    val key: String,
    val index: Int,
    val label: String,
    val onDone: () -> Unit,
    val items: List<*>,
    val onFinish: () -> Unit,
) : (JSONObject) -> Any? {
    /**
     * Nothing runs before the delegate, so whether guard, onDone or onFinish fire is decided
     * entirely there.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onGuardedListResponse(
            guard,
            controller,
            key,
            index,
            label,
            onDone,
            items,
            onFinish,
            response,
        )
}
