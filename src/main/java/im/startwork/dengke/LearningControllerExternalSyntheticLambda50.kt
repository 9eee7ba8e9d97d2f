/*
 * Collects eighteen values at construction: four lists, six JSON objects, three strings and four
 * indices besides the controller. When invoked, it passes them and the JSON response to
 * LearningController.onBatchResponse and returns that method's result.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Field order mirrors the delegate's parameter order exactly. The lists are typed List<*>, so
 * their element types are known only inside the delegate.
 */
class LearningControllerExternalSyntheticLambda50(
    val index: Int,
    val controller: LearningController,
    val firstList: List<*>,
    val firstData: JSONObject,
    val firstText: String,
    val secondList: List<*>,
    val secondIndex: Int,
    val thirdList: List<*>,
    val secondData: JSONObject,
    val secondText: String,
    val thirdData: JSONObject,
    val thirdIndex: Int,
    val fourthData: JSONObject,
    val fourthList: List<*>,
    val thirdText: String,
    val fifthData: JSONObject,
    val sixthData: JSONObject,
    val fourthIndex: Int,
) : (JSONObject) -> Any? {
    /**
     * Same-typed slots are scattered among the arguments, so swapping two JSONObject or two
     * List<*> values still compiles but passes the wrong value.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onBatchResponse(
            index,
            controller,
            firstList,
            firstData,
            firstText,
            secondList,
            secondIndex,
            thirdList,
            secondData,
            secondText,
            thirdData,
            thirdIndex,
            fourthData,
            fourthList,
            thirdText,
            fifthData,
            sixthData,
            fourthIndex,
            response,
        )
}
