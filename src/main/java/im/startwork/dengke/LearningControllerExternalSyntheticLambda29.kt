/*
 * Stores a controller, key, list and three callbacks. Each JSON response becomes a call to
 * LearningController.onCallbacksResponse with those values followed by the response, and its
 * result is returned.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerExternalSyntheticLambda29(
    val controller: LearningController,
    val key: String,
    val items: List<*>,
    val onFirst: () -> Unit,
    val onSecond: () -> Unit,
    val onThird: () -> Unit,
) : (JSONObject) -> Any? {
    override fun invoke(response: JSONObject): Any? =
        LearningController.onCallbacksResponse(controller, key, items, onFirst, onSecond, onThird, response)
}
