/*
 * Pairs a catalog entry with an identity number and a list page, and exposes the entry's id.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class CatalogSelection(val entry: JSONObject, val identity: Int, val listPage: String) {
    val id: String get() = entry.optString("id")
}
