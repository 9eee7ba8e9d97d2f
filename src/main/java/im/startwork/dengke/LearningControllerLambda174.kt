/*
 * Turns LearningController.lambda174 into a one-argument callback whose JSONObject argument
 * follows six values captured at construction.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerLambda174(
    val index: Int,
    val controller: LearningController,
    val payload: JSONObject,
    val fallback: Function0<*>,
    val enabled: Boolean,
    val id: String,
) : Function1<Any?, Any?> {
    /**
     * The cast throws if the argument is not a JSONObject, so callers must only ever deliver JSON
     * objects.
     */
    override fun invoke(p1: Any?): Any? = LearningController.lambda174(index, controller, payload, fallback, enabled, id, p1 as JSONObject)
}
