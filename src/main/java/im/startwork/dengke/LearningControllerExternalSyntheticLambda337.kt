/*
 * Holds an index, controller, JSON data, completion callback, flag and key. On a JSON response it
 * calls LearningController.onObjectCallbackResponse with them, index first and response last.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerExternalSyntheticLambda337(
    val index: Int,
    val controller: LearningController,
    val data: JSONObject,
    val onDone: () -> Unit,
    val flag: Boolean,
    val key: String,
) : (JSONObject) -> Any? {
    override fun invoke(response: JSONObject): Any? =
        LearningController.onObjectCallbackResponse(index, controller, data, onDone, flag, key, response)
}
