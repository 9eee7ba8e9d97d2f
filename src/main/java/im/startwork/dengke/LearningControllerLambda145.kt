/*
 * Adapts a one-argument callback: the argument must be a JSONObject, and it is appended after the
 * seven captured values when LearningController.lambda145 is called.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

class LearningControllerLambda145(
    val handler: Function1<*, *>,
    val payload: JSONObject,
    val startedAt: Ref.LongRef,
    val fallback: Function0<*>,
    val controller: LearningController,
    val id: String,
    val extra: JSONObject,
) : Function1<Any?, Any?> {
    /**
     * A null or non-JSONObject argument makes the cast throw before the controller runs; startedAt
     * is a shared LongRef, not a snapshot.
     */
    override fun invoke(p1: Any?): Any? = LearningController.lambda145(handler, payload, startedAt, fallback, controller, id, extra, p1 as JSONObject)
}
