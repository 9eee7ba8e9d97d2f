/*
 * Orders child objects so the one whose childID matches the controller's current childID sorts
 * first, since false sorts before true; all other children compare as equal.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// 当前选中的孩子排在最前。
internal class CurrentChildFirstComparator(private val controller: LearningController) : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int {
        val differentChildren = { child: JSONObject -> child.optString("childID") != controller.childID }
        return compareValues(differentChildren(left), differentChildren(right))
    }
}
