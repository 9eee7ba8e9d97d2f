/*
 * Captures twelve values when the handler is built. When a JSON response arrives, it passes them
 * and the response to LearningController.onPayloadResponse and returns whatever that method
 * returns.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerExternalSyntheticLambda118(
    val data: JSONObject,
    val controller: LearningController,
    val key: String,
    val index: Int,
    val firstData: JSONObject,
    val secondData: JSONObject,
    val thirdData: JSONObject,
    val fourthData: JSONObject,
    val flag: Boolean,
    val label: String,
    val fifthData: JSONObject,
    val sixthData: JSONObject,
) : (JSONObject) -> Any? {
    /**
     * Arguments go in the order the constructor stores them, with the response last. Swapping two
     * of the six JSONObject fields would still compile but hand the wrong object on.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onPayloadResponse(
            data,
            controller,
            key,
            index,
            firstData,
            secondData,
            thirdData,
            fourthData,
            flag,
            label,
            fifthData,
            sixthData,
            response,
        )
}
