/*
 * Bundles a controller, key, index, label, list and three no-argument callbacks into a
 * one-argument function. Invoking it with a JSON response hands everything to
 * LearningController.onListCallbacksResponse.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerExternalSyntheticLambda150(
    val controller: LearningController,
    val key: String,
    val index: Int,
    val label: String,
    val items: List<*>,
    val onFirst: () -> Unit,
    val onSecond: () -> Unit,
    val onThird: () -> Unit,
) : (JSONObject) -> Any? {
    /**
     * The three callbacks are only passed on here, not called.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onListCallbacksResponse(
            controller,
            key,
            index,
            label,
            items,
            onFirst,
            onSecond,
            onThird,
            response,
        )
}
