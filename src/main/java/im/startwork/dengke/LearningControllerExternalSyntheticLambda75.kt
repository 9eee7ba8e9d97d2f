/*
 * Captures JSON data, a controller, three indices, a list, a key, a map and a shared object
 * holder. It forwards them with the response to LearningController.onMappedResponse.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

class LearningControllerExternalSyntheticLambda75(
    val data: JSONObject,
    val controller: LearningController,
    val firstIndex: Int,
    val secondIndex: Int,
    val items: List<*>,
    val key: String,
    val values: Map<*, *>,
    val holder: Ref.ObjectRef<*>,
    val thirdIndex: Int,
) : (JSONObject) -> Any? {
    /**
     * holder is a Ref.ObjectRef, so a value the delegate stores in it stays visible to all other
     * code sharing that same reference.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onMappedResponse(
            data,
            controller,
            firstIndex,
            secondIndex,
            items,
            key,
            values,
            holder,
            thirdIndex,
            response,
        )
}
