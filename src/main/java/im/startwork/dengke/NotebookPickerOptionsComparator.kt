/*
 * Orders JSON objects by their lessonID string, compared lexicographically, so "10" sorts before
 * "9".
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// notebookPickerOptions
class NotebookPickerOptionsComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.optString("lessonID"), b.optString("lessonID"))
}
