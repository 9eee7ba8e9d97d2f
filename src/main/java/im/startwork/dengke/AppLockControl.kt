/*
 * Describes an app lock with an id, owner, token list, enabled flag and an optional pending offer,
 * and moves it to and from JSON. from rejects a missing object, a missing tokens array or an empty
 * id, and drops empty tokens. An empty pendingOfferID reads as null, and json leaves that key out
 * when null.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** An app-wide lock with its tokens, enabled state and pending offer. */
class AppLockControl(
    val id: String,
    val owner: String,
    val tokens: List<String>,
    var enabled: Boolean,
    var pendingOfferID: String? = null,
) {
    fun json(): JSONObject = obj(
        "id" to id,
        "owner" to owner,
        "tokens" to arr(tokens),
        "enabled" to enabled,
    ).also { pendingOfferID?.let { id -> it.put("pendingOfferID", id) } }

    companion object {
        fun from(value: JSONObject?): AppLockControl? {
            value ?: return null
            value.optJSONArray("tokens") ?: return null
            if (value.optString("id").isEmpty()) return null
            return AppLockControl(
                id = value.optString("id"),
                owner = value.optString("owner"),
                tokens = value.strings("tokens").filter(String::isNotEmpty),
                enabled = value.optBoolean("enabled"),
                pendingOfferID = value.optString("pendingOfferID").ifEmpty { null },
            )
        }
    }
}
