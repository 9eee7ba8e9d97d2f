/*
 * Comparator on JSONObject that ranks by whether phase equals "complete". The type parameter T is
 * never used by the comparison.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Orders entries whose phase is not "complete" ahead of completed ones.
class LearningControllerWarmQuestionContentSortedBy_1<T> : Comparator<JSONObject> {
    /**
     * compareValues puts false before true. Example: left phase "complete" and right phase
     * "active" give compareValues(true, false), a positive result, so left sorts after right;
     * equal phases give 0.
     */
    override fun compare(
        left: JSONObject,
        right: JSONObject,
    ): Int =
        compareValues(
            left.optString("phase") == "complete",
            right.optString("phase") == "complete",
        )
}
