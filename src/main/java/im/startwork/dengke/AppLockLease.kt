/*
 * Models one time-bounded lease of a control for an order, moving through string phases from
 * "prepared" to a terminal receipt. create turns server times into local times. hasEnded checks
 * both the wall clock and uptime, so a changed clock or a reboot still ends the lease. recover
 * settles phases left in progress after a restart, and json and from round-trip the lease.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class AppLockLease(val orderID: String, val controlID: String, val owner: String,
                   val startsAt: Long, val endsAt: Long, val uptimeAtPreparation: Long,
                   val remainingAtPreparation: Long, var phase: String = "prepared",
                   var acknowledgedPhase: String? = null) {
    /**
     * Floors to the whole minute, e.g. endsAt 125_000 gives 120_000.
     */
    val relockAt get() = (endsAt / 60_000) * 60_000
    /**
     * Ends when the wall clock reaches relockAt, when uptime is below its value at preparation (a
     * reboot), or when the uptime elapsed since then reaches the remaining duration.
     */
    fun hasEnded(now: Long, uptime: Long) = now >= relockAt || uptime < uptimeAtPreparation || uptime - uptimeAtPreparation >= remainingAtPreparation
    /**
     * Null while the lease is still in progress.
     */
    val receipt get() = phase.takeUnless { it == "prepared" || it == "attempted" }
    val live get() = phase in listOf("prepared", "attempted", "applied")

    /**
     * A "prepared" lease becomes "notApplied" and an "attempted" one "revoked". An "applied" lease
     * is revoked if its owner is inactive, expired if ended, and otherwise left as is; terminal
     * phases stay unchanged.
     */
    fun recover(now: Long, uptime: Long, ownerIsActive: Boolean) {
        when (phase) {
            "prepared" -> phase = "notApplied"
            "attempted" -> phase = "revoked"
            "applied" -> phase = if (!ownerIsActive) "revoked" else if (hasEnded(now, uptime)) "expired" else phase
        }
    }

    fun json() = obj("orderID" to orderID, "controlID" to controlID, "owner" to owner,
        "startsAt" to startsAt, "endsAt" to endsAt, "uptimeAtPreparation" to uptimeAtPreparation,
        "remainingAtPreparation" to remainingAtPreparation, "phase" to phase)
        .apply { acknowledgedPhase?.let { put("acknowledgedPhase", it) } }

    companion object {
        val phases = listOf("prepared", "attempted", "applied", "expired", "revoked", "notApplied")

        fun create(orderID: String, controlID: String, owner: String, serverStart: Long,
                   serverEnd: Long, serverNow: Long, localNow: Long, uptime: Long): AppLockLease {
            // Example: start 1000, end 5000, server now 3000 and local now 10_000 give remaining
            // 2000, end 12_000 and start 8_000. A past end clamps remaining to 0.
            val remaining = (serverEnd - serverNow).coerceAtLeast(0)
            val end = localNow + remaining
            return AppLockLease(orderID, controlID, owner, end - (serverEnd - serverStart), end, uptime, remaining)
        }

        fun from(value: JSONObject?): AppLockLease? {
            if (value == null) return null
            val phase = value.optString("phase")
            // An unknown acknowledgedPhase becomes null rather than failing the parse.
            if (value.optString("orderID").isEmpty() || phase !in phases) return null
            val acknowledged = value.optString("acknowledgedPhase").takeIf { it in phases }
            return AppLockLease(value.optString("orderID"), value.optString("controlID"), value.optString("owner"),
                value.optLong("startsAt"), value.optLong("endsAt"), value.optLong("uptimeAtPreparation"),
                value.optLong("remainingAtPreparation"), phase, acknowledged)
        }
    }
}
