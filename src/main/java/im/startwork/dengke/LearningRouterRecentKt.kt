/*
 * Turns router JSON into recent-domain entries and builds the JSON commands that block or unblock
 * a domain.
 */
@file:JvmName("LearningRouterRecentKt")

package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun routerRecentDomains(body: JSONObject): List<RouterRecentDomain> =
    body.objects("domains").mapNotNull { domain ->
        val name = domain.opt("name") as? String
            ?: return@mapNotNull null
        // Entries whose name is missing, not a string or blank are skipped; a missing at becomes
        // an empty string.
        if (name.isBlank()) null else RouterRecentDomain(
            name = name,
            at = domain.opt("at") as? String ?: "",
            appTitle = routerAppTitle(domain),
            blockedBy = domain.optJSONObject("blockedBy")?.let { block ->
                val kind = block.optString("kind")
                val value = block.optString("value")
                val scope = block.optString("scope")
                // A block is kept only when kind is app or domain, value is non-empty and scope is
                // device or global; otherwise blockedBy is null.
                RouterDomainBlock(kind, value, scope).takeIf {
                    kind in listOf("app", "domain") && value.isNotEmpty() &&
                        scope in listOf("device", "global")
                }
            }
        )
    }.sortedByDescending { routerInstant(it.at) ?: Long.MIN_VALUE }.take(100)

fun routerBlockDomainCommand(
    domain: String,
    everyDevice: Boolean,
    deviceID: String
): JSONObject = obj(
    "type" to "blockDomain",
    "domain" to domain,
    "scope" to if (everyDevice) "all" else "device"
).also {
    // deviceID is sent only for a single-device block; scope all omits it.
    if (!everyDevice) it.put("deviceID", deviceID)
}

internal fun routerUnblockDomainCommand(
    block: RouterDomainBlock,
    deviceID: String
): JSONObject = obj(
    "type" to "unblockDomain",
    "kind" to block.kind,
    "value" to block.value,
    "scope" to block.scope,
    "deviceID" to deviceID
)
