/*
 * Holds a controller, key, index, list and two strings. On each JSON response it forwards all of
 * them plus the response to LearningController.onListSelectionResponse and returns its result.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerExternalSyntheticLambda125(
    val controller: LearningController,
    val key: String,
    val index: Int,
    val items: List<*>,
    val firstText: String,
    val secondText: String,
) : (JSONObject) -> Any? {
    override fun invoke(response: JSONObject): Any? =
        LearningController.onListSelectionResponse(controller, key, index, items, firstText, secondText, response)
}
