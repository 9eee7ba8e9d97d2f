/*
 * Orders JSON objects by the title questionTypeTitle gives each, using compareValues, which places
 * null before any non-null value.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// notebookTypes
class NotebookTypesComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(questionTypeTitle(a), questionTypeTitle(b))
}
