/*
 * Stores a controller, four strings and two indices in interleaved order, and forwards them with
 * each JSON response to LearningController.onTextValuesResponse.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerExternalSyntheticLambda49(
    val controller: LearningController,
    val firstText: String,
    val secondText: String,
    val firstIndex: Int,
    val thirdText: String,
    val secondIndex: Int,
    val fourthText: String,
) : (JSONObject) -> Any? {
    /**
     * The delegate's parameters alternate text and index in exactly this order, so constructor
     * order and call order must be kept in step when either changes.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onTextValuesResponse(
            controller,
            firstText,
            secondText,
            firstIndex,
            thirdText,
            secondIndex,
            fourthText,
            response,
        )
}
