/*
 * Keeps a controller, an index, four strings and a count. It forwards them with each JSON response
 * to LearningController.onTextFieldsResponse and returns that method's value.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerExternalSyntheticLambda336(
    val controller: LearningController,
    val index: Int,
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val fourthText: String,
    val count: Int,
) : (JSONObject) -> Any? {
    /**
     * Every captured value is fixed at construction, so each response is handled with the same
     * four strings and count.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onTextFieldsResponse(
            controller,
            index,
            firstText,
            secondText,
            thirdText,
            fourthText,
            count,
            response,
        )
}
