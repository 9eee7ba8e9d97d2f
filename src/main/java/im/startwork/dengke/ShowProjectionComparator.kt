/*
 * Sorts JSON objects numerically by vocabularySequence, ascending.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class ShowProjectionComparator : Comparator<JSONObject> {
    /**
     * Integers compare by value, so sequence 2 precedes 10, unlike a string comparison.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(
            a.optInt("vocabularySequence"),
            b.optInt("vocabularySequence")
        )
}
