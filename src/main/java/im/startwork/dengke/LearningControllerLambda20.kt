/*
 * Adapts LearningController.lambda20 into a one-argument callback, pairing nine captured values
 * with the JSONObject supplied at call time.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerLambda20(
    val index: Int,
    val controller: LearningController,
    val originals: List<*>,
    val conflicts: List<*>,
    val pending: List<*>,
    val owner: String,
    val title: String,
    val enabled: Boolean,
    val options: List<*>,
) : Function1<Any?, Any?> {
    /**
     * originals, conflicts, pending and options are declared as List<*>, so nothing here restricts
     * their element types; the argument must cast to JSONObject.
     */
    override fun invoke(p1: Any?): Any? = LearningController.lambda20(index, controller, originals, conflicts, pending, owner, title, enabled, options, p1 as JSONObject)
}
