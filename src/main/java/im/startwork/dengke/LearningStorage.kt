/*
 * Tracks local storage usage for the current owner and runs a confirm-then-clean flow for old
 * history details through the native port. refresh loads usage up to the cutoff day, ask turns
 * that usage into a confirmation, and confirm sends the clean request, reports the cleared IDs and
 * reloads. State changes go through next, which bumps version and calls changed. The revision and
 * operation counters let late replies be recognised and dropped.
 */
package im.startwork.dengke

internal class LearningStorage(
    private val port: NativePort,
    private val owner: () -> String,
    private val scope: () -> String,
    private val allowed: () -> Boolean,
    private val changed: () -> Unit,
    private val cutoff: () -> String = { "" },
    private val protecting: () -> List<String> = { emptyList() },
    private val removed: (List<String>) -> Unit = {}
) {
    var version = 0
        private set
    var value: LearningStorageUsage? = null
        private set
    var loading = false
        private set
    var cleaning = false
        private set
    var notice = ""
        private set
    var confirmation: LearningNotice? = null
        private set
    // Owner the cached state belongs to; refresh resets everything when owner() no longer matches,
    // and ask and confirm do nothing until it does.
    private var boundOwner = ""
    private var revision = 0
    private var operation = 0

    private fun next() { version += 1; changed() }

    fun reset() {
        revision += 1
        value = null
        loading = false
        cleaning = false
        notice = ""
        confirmation = null
        boundOwner = ""
        // Bumps version without calling changed; refresh notifies through next afterwards.
        version += 1
    }

    fun suspend() {
        // Bumping revision drops any pending usage reply, while cleaning is left set so a running
        // clean still finishes through its operation check.
        revision += 1
        loading = false
        confirmation = null
    }

    fun refresh(clearNotice: Boolean = true) {
        if (!allowed()) { return }
        if (boundOwner != owner()) {
            reset()
            boundOwner = owner()
        }
        // After an owner change reset has already cleared both flags, so loading for the new owner
        // is never blocked by the old one.
        if (loading || cleaning) { return }
        val ownerSnapshot = boundOwner
        val requestRevision = ++revision
        val before = cutoff()
        loading = true
        confirmation = null
        if (clearNotice) { notice = "" }
        next()
        port.call("storageUsage", obj("scope" to scope(), "before" to before, "protectedIDs" to arr(protecting().distinct()))) { result ->
            if (requestRevision == revision) loading = false
            if (requestRevision == revision && ownerSnapshot == owner() && allowed()) {
                val usage = LearningStorageUsage.parse(result)
                // A reply for a different cutoff counts as a failure, so value never disagrees
                // with the cutoff that was sent.
                if (usage != null && usage.cutoffDay == before) {
                    value = usage
                } else {
                    notice = "暂时无法统计本机存储，请重试。"
                }
                next()
            }
        }
    }

    fun ask() {
        val current = value ?: return
        if (!allowed() || boundOwner != owner() || loading || cleaning || current.reclaimableCount == 0 || current.cutoffDay.isEmpty()) { return }
        // Usage computed for a cutoff that has since moved cannot become a confirmation.
        if (current.cutoffDay != cutoff()) { return }
        val size = storageSize(current.reclaimableBytes)
        confirmation = LearningNotice(
            message = "将清理约 $size。成绩仍然可以查看；${current.cutoffDay} 之前的原题和答案详情，之后查看时需要联网重新加载。正在使用和等待同步的记录会跳过。",
            title = "清理旧的历史详情？",
            button = "清理约 $size",
            cancelButton = "取消",
            true
        )
        next()
    }

    fun cancel(expected: LearningNotice) {
        // Identity check: only the exact notice object currently shown can be dismissed.
        if (confirmation !== expected) { return }
        confirmation = null
        next()
    }

    fun confirm(expected: LearningNotice) {
        val current = value ?: return
        if (confirmation !== expected || !allowed() || boundOwner != owner() || loading || cleaning || current.cutoffDay != cutoff()) { return }
        val ownerSnapshot = owner()
        val requestRevision = revision
        val requestOperation = ++operation
        val request = obj("scope" to scope(), "before" to current.cutoffDay, "protectedIDs" to arr(protecting().distinct()))
        confirmation = null
        cleaning = true
        notice = ""
        next()
        port.call("clearHistoryDetails", request) { result ->
            val clearedIDs = result.strings("ids")
            // The reply is trusted only when it lists unique, non-blank IDs.
            val valid = result.optBoolean("ok") && result.optJSONArray("ids") != null && clearedIDs.distinct().size == clearedIDs.size && clearedIDs.none { it.isBlank() }
            // Cleared IDs are reported whenever the owner is unchanged, even if a suspend or a
            // newer refresh made the rest of the reply stale.
            if (ownerSnapshot == owner() && valid) { removed(clearedIDs) }
            if (requestOperation == operation && ownerSnapshot == owner()) {
                cleaning = false
                if (requestRevision == revision && allowed()) {
                    notice = if (valid) "已清理 ${clearedIDs.size} 轮" else "未能完成清理，请重试"
                    next()
                    // Keeps the result notice visible while usage reloads.
                    refresh(clearNotice = false)
                } else {
                    next()
                    refresh()
                }
            }
        }
    }
}
