/*
 * Captures start and result callbacks, a shared elapsed-time holder, a fixed start time, a
 * controller, key and JSON data. It then hands them all, with the response, to
 * LearningController.onTimedResponse.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

class LearningControllerExternalSyntheticLambda349(
    val onStart: () -> Unit,
    val onProgress: Function1<*, *>,
    val elapsed: Ref.LongRef,
    val startTime: Long,
    val onResult: Function1<*, *>,
    val controller: LearningController,
    val key: String,
    val data: JSONObject,
) : (JSONObject) -> Any? {
    /**
     * elapsed is a Ref.LongRef shared by reference, while startTime is a plain copied Long, so
     * only elapsed can carry changes from one call to the next.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onTimedResponse(
            onStart,
            onProgress,
            elapsed,
            startTime,
            onResult,
            controller,
            key,
            data,
            response,
        )
}
