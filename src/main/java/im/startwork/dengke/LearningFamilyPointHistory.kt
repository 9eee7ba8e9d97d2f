/*
 * Keeps a paged list of point-history entries for the parent point-history page, fetched through
 * the controller's parentHTTP call. refresh starts from an empty cursor and more continues from
 * nextCursor. Each load captures the request id, passcode owner and paging revision so that stale
 * replies are dropped. Every state change bumps version and calls parentChanged.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningFamilyPointHistory(private val model: LearningController) {
    var version = 0
        private set
    var wallet: JSONObject? = null
        private set
    var entries: List<JSONObject> = emptyList()
        private set
    var nextCursor: String = ""
        private set
    var error = ""
        private set
    var showsDetails = false
        private set
    var loading = false
        private set
    private var request = 0

    fun reset() {
        // Incrementing request makes any in-flight reply fail its id check, so it is ignored.
        request++
        wallet = null; entries = emptyList(); nextCursor = ""; loading = false; error = ""; showsDetails = false; version++
    }

    fun refresh() = load("")
    fun toggleDetails() {
        if (model.parent.hasAccess && model.parent.page == "parentPointHistory") {
            showsDetails = !showsDetails
            changed()
        }
    }
    fun more() { if (nextCursor.isNotEmpty()) load(nextCursor) }

    private fun load(before: String) {
        val parent = model.parent
        // Only one load runs at a time; a call made while loading is dropped, not queued.
        if (loading || !parent.hasAccess || parent.page != "parentPointHistory") return
        val owner = model.parentPasscodeOwner; val revision = parent.rootPagingRevision
        val id = ++request; loading = true; error = ""; changed()
        val path = "commerce/history?includeScanUsage=1${if (before.isEmpty()) "" else "&before=${rewardQuery(before)}"}"
        model.parentHTTP(path, null, { id == request && owner == model.parentPasscodeOwner && parent.hasAccess && parent.page == "parentPointHistory" && parent.rootPagingRevision == revision }) { response ->
            // Ignore responses that belong to an outdated request, owner or page visit
            if (id != request || owner != model.parentPasscodeOwner || !parent.hasAccess || parent.page != "parentPointHistory" || parent.rootPagingRevision != revision) return@parentHTTP
            loading = false
            val body = runCatching { JSONObject(response.optString("body")) }.getOrDefault(obj())
            val loadedWallet = body.optJSONObject("wallet")
            val status = response.optInt("status")
            // A reply is accepted only with a 2xx status, a boolean wallet.enabled and an entries
            // array; otherwise earlier entries stay and an error message is shown.
            if (status !in 200..299 || loadedWallet?.opt("enabled") !is Boolean || body.optJSONArray("entries") == null) {
                error = body.optString("error").ifEmpty { "暂时无法读取兑兑点，请重试。" }
            } else {
                wallet = loadedWallet
                entries = if (loadedWallet.optBoolean("enabled")) {
                    // A first page replaces the list and later pages append to it; for a repeated
                    // id only the first entry is kept.
                    val current = if (before.isEmpty()) emptyList() else entries
                    val seen = HashSet<String>()
                    (current + objects(body, "entries")).filter { seen.add(it.optString("id")) }
                } else emptyList()
                // A cursor equal to the one just sent, or a disabled wallet, gives an empty
                // cursor, which makes more do nothing.
                nextCursor = (body.opt("nextCursor") as? String).orEmpty().let { it.takeIf { cursor -> cursor != before && loadedWallet.optBoolean("enabled") } }.orEmpty()
            }
            changed()
        }
    }
    private fun changed() { version++; model.parentChanged() }
}
