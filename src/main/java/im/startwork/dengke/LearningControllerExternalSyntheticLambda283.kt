/*
 * Carries a controller, two flags, an index, key, a start and end pair, a shared counter and a
 * completion callback into LearningController.onCounterResponse once a JSON response arrives.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

class LearningControllerExternalSyntheticLambda283(
    val controller: LearningController,
    val flag: Boolean,
    val index: Int,
    val key: String,
    val start: Int,
    val end: Int,
    val counter: Ref.IntRef,
    val secondFlag: Boolean,
    val onDone: () -> Unit,
) : (JSONObject) -> Any? {
    /**
     * counter is a Ref.IntRef, so the delegate reads and can change the same integer as every
     * other holder of that reference. In contrast, start, end and index are fixed copies.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onCounterResponse(
            controller,
            flag,
            index,
            key,
            start,
            end,
            counter,
            secondFlag,
            onDone,
            response,
        )
}
