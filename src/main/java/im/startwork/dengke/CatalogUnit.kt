/*
 * Groups lesson objects under one catalog unit title.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class CatalogUnit(val title: String, val lessons: List<JSONObject>)
