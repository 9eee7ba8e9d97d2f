/*
 * Binds an index, controller, three flags, four lists, two strings and a completion callback into
 * a handler. Given a JSON response, it calls LearningController.onFlagsResponse with all of them
 * and returns its result.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerExternalSyntheticLambda70(
    val index: Int,
    val controller: LearningController,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val firstList: List<*>,
    val secondList: List<*>,
    val thirdList: List<*>,
    val thirdFlag: Boolean,
    val firstText: String,
    val secondText: String,
    val fourthList: List<*>,
    val onDone: () -> Unit,
) : (JSONObject) -> Any? {
    /**
     * thirdFlag comes after the third list rather than beside the other two flags. This order
     * matches the delegate's signature and must be kept when either side changes.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onFlagsResponse(
            index,
            controller,
            firstFlag,
            secondFlag,
            firstList,
            secondList,
            thirdList,
            thirdFlag,
            firstText,
            secondText,
            fourthList,
            onDone,
            response,
        )
}
