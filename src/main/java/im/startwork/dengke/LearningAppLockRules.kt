/*
 * Computes which app tokens stay under lock and which leases need relocking, from a journal of
 * controls and leases. Enabled controls contribute their tokens to the managed set, and each live
 * applied lease of the active owner removes its control's tokens from that set. Each such lease
 * then yields a relock entry with a generated lease name.
 */
package im.startwork.dengke

const val appLockRelockPrefix = "ddt_lease_"
const val appLockTokenLimit = 100

// Lease names keep only ASCII letters and digits; everything else becomes '_'.
fun appLockRelockName(orderID: String): String {
    val safe = orderID.map { if (it.isLetterOrDigit() && it.code < 128) it else '_' }.joinToString("")
    // Total length is at most 64 characters: the 10-character prefix plus up to 54 sanitized
    // characters, so "A-1" becomes "ddt_lease_A_1".
    return "ddt_lease_" + safe.take(54)
}

fun appLockPlan(journal: AppLockJournal, now: Long, uptime: Long): AppLockPlan {
    val managed = linkedSetOf<String>()
    val skipped = linkedSetOf<String>()
    val relocks = mutableListOf<AppLockRelock>()
    for (control in journal.controls.values.filter { it.enabled }) managed += control.tokens
    for (lease in journal.leases.values) {
        if (lease.phase == "applied" && lease.owner == journal.activeOwner && !lease.hasEnded(now, uptime)) {
            // A lease counts only if its control still exists, is enabled and has the same owner
            // as the lease; otherwise the lease is ignored.
            val control = journal.controls[lease.controlID]?.takeIf { it.enabled && it.owner == lease.owner } ?: continue
            skipped += control.tokens; relocks += AppLockRelock(appLockRelockName(lease.orderID), lease.endsAt, control.tokens)
        }
    }
    // Tokens are removed even if another enabled control also lists them; the result is sorted for
    // a stable order.
    return AppLockPlan(managed.filterNot(skipped::contains).sorted(), relocks)
}

fun appLockSelectionError(tokens: List<String>): String? = when {
    tokens.isEmpty() -> "请选择至少一个 App。"
    tokens.size > appLockTokenLimit -> "这台设备最多管理 $appLockTokenLimit 个 App，请减少选择。"
    else -> null
}

fun appLockDeviceName(tablet: Boolean) = if (tablet) "鸿蒙平板" else "鸿蒙手机"
