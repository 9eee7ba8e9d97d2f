/*
 * Binds an owner, index, title, options and three no-argument callbacks to
 * LearningController.lambda65, adding the JSONObject received at call time.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerLambda65(
    val controller: LearningController,
    val owner: String,
    val index: Int,
    val title: String,
    val options: List<*>,
    val onAccept: Function0<*>,
    val onReject: Function0<*>,
    val onSkip: Function0<*>,
) : Function1<Any?, Any?> {
    /**
     * The three callbacks are forwarded uninvoked; whether any runs is left to lambda65.
     */
    override fun invoke(p1: Any?): Any? = LearningController.lambda65(controller, owner, index, title, options, onAccept, onReject, onSkip, p1 as JSONObject)
}
