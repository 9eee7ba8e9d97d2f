/*
 * Captures a root object, six further JSON objects and some scalars, then forwards them with the
 * call's JSONObject argument to LearningController.lambda207.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerLambda207(
    val root: JSONObject,
    val controller: LearningController,
    val owner: String,
    val epoch: Int,
    val first: JSONObject,
    val second: JSONObject,
    val third: JSONObject,
    val fourth: JSONObject,
    val enabled: Boolean,
    val fifth: JSONObject,
    val sixth: JSONObject,
) : Function1<Any?, Any?> {
    /**
     * The twelve arguments keep the constructor's order, with the runtime JSONObject last; a
     * non-JSONObject argument makes the cast throw.
     */
    override fun invoke(p1: Any?): Any? = LearningController.lambda207(root, controller, owner, epoch, first, second, third, fourth, enabled, fifth, sixth, p1 as JSONObject)
}
