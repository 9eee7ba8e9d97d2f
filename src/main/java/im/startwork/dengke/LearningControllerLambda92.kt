/*
 * Forwards a captured root object, index range, item list, id map and result holder, plus the
 * runtime JSONObject, to LearningController.lambda92.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

class LearningControllerLambda92(
    val root: JSONObject,
    val controller: LearningController,
    val start: Int,
    val end: Int,
    val items: List<*>,
    val owner: String,
    val byId: Map<*, *>,
    val result: Ref.ObjectRef<*>,
    val limit: Int,
) : Function1<Any?, Any?> {
    /**
     * result is a shared ObjectRef, so any value the callee stores in it stays visible to whoever
     * else holds that Ref.
     */
    override fun invoke(p1: Any?): Any? = LearningController.lambda92(root, controller, start, end, items, owner, byId, result, limit, p1 as JSONObject)
}
