/*
 * Adapts LearningController.lambda59 as a one-argument callback over a captured item list, a
 * shared counter and completion callback.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * counter is a Ref.IntRef, so every instance built around the same Ref shares one mutable count.
 */
class LearningControllerLambda59(
    val controller: LearningController,
    val items: List<*>,
    val counter: Ref.IntRef,
    val flag: Boolean,
    val onDone: Function0<*>,
    val forced: Boolean,
    val index: Int,
    val id: String,
    val total: Int,
    val count: Int,
) : Function1<Any?, Any?> {
    /**
     * The argument is cast to JSONObject and passed last, after the ten captured values in
     * constructor order.
     */
    override fun invoke(p1: Any?): Any? = LearningController.lambda59(controller, items, counter, flag, onDone, forced, index, id, total, count, p1 as JSONObject)
}
