/*
 * Holds one device's app-lock state: controls keyed by id, leases keyed by order ID, an optional
 * active owner and a revoked incident. from parses text and returns null on bad JSON, a version
 * other than 1, a bad device ID, or any control or lease that fails its own parse. json writes the
 * same shape back, and the LinkedHashMaps keep entry order across that round trip.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class AppLockJournal(val deviceID: String) {
    val controls = LinkedHashMap<String, AppLockControl>()
    val leases = LinkedHashMap<String, AppLockLease>()
    var activeOwner: String? = null
    var incident: AppLockIncident? = null

    fun json() = obj(
        "version" to 1,
        "deviceID" to deviceID,
        "controls" to arr(controls.values.map { it.json() }),
        "leases" to arr(leases.values.map { it.json() })
    ).apply {
        activeOwner?.let { put("activeOwner", it) }
        incident?.let { put("incident", it.json()) }
    }

    fun accessOff(now: Long) {
        // Records the revocation only once, so repeat calls keep the first time: calling at 100
        // and then at 200 leaves at = 100.
        if (incident?.kind != "revoked") incident = AppLockIncident("revoked", now)
    }

    /**
     * False when there are no controls.
     */
    val managing get() = controls.values.any { it.enabled }

    companion object {
        fun from(text: String): AppLockJournal? {
            val root = try { JSONObject(text) } catch (_: Throwable) { return null }
            // The device ID must be 16 to 80 letters, digits or hyphens, so an absent ID, read as
            // empty, is rejected.
            if (root.optInt("version") != 1 || !Regex("[a-zA-Z0-9-]{16,80}").matches(root.optString("deviceID")))
                return null
            val journal = AppLockJournal(root.optString("deviceID"))
            journal.activeOwner = root.optString("activeOwner").ifEmpty { null }
            for (value in objects(root, "controls")) {
                // A later entry with the same id replaces the earlier one.
                journal.controls[value.optString("id")] = AppLockControl.from(value) ?: return null
            }
            for (value in objects(root, "leases")) {
                journal.leases[value.optString("orderID")] = AppLockLease.from(value) ?: return null
            }
            journal.incident = root.optJSONObject("incident")?.let {
                AppLockIncident(it.optString("kind"), it.optLong("at"))
            }?.takeIf { it.kind == "revoked" }
            return journal
        }
    }
}
