/*
 * Reads the pending account-deletion due time from a login JSON and derives a display day and a
 * whole-day countdown, all against the server's "now".
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class PendingAccountDeletion(
    val login: JSONObject,
    val server: String,
    now: String
) {
    val dueAt: String = login.optJSONObject("profile")?.optJSONObject("accountDeletion")
        ?.optString("dueAt") ?: ""
    val dueDay: String = shanghaiDay(dueAt)?.let { ParentDay.parse(it) }?.let(::accountDeletionDayLabel) ?: ""
    /**
     * Rounds the gap up to whole days and clamps it to 1..7, so 36 hours gives 2, a due time
     * already past gives 1, and an unparseable time gives null.
     */
    val daysLeft: Int? = run {
        val due = instantMilliseconds(dueAt)
        val nowMs = instantMilliseconds(now)
        if (due == null || nowMs == null) null
        else (((due - nowMs).coerceAtLeast(1L) + 86_399_999L) / 86_400_000L).coerceAtMost(7L).toInt()
    }
}
