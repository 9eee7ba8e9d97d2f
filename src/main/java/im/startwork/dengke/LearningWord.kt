/*
 * Bundles a word's JSON item with learned and practiced flags and a level.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal data class LearningWord(val item: JSONObject, val learned: Boolean, val level: String, val practiced: Boolean)
