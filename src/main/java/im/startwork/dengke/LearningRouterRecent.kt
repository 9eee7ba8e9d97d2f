/*
 * Polls the router through center.recentDomains for the domains one device recently reached, while
 * the view is shown and the target pair is unchanged. The host calls tick repeatedly. A new read
 * starts five seconds after the previous request, and a request unanswered for 30 seconds is
 * abandoned. The read counter acts as a generation: each reset bumps it so that late replies are
 * ignored. listChanged fires only when the visible rows, live flag, problem or draft validation
 * change.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningRouterRecent(
    private val center: LearningRouterCenter,
    private val shown: () -> Boolean,
    private val target: () -> Pair<String, String>,
    private val now: () -> Long,
    private val wallTime: () -> Long?
) {
    var listChanged: () -> Unit = {}
    internal var domains: List<RouterRecentDomain> = emptyList()
        private set
    var live: Boolean = false
        private set
    var problem: String = ""
        private set
    var draft: String = ""
        private set
    var validation: String = ""
        private set

    private var reading = false
    private var askedAt = 0L
    /**
     * Long.MAX_VALUE marks the list closed, so tick and reload do nothing; Long.MIN_VALUE makes
     * the next tick read at once.
     */
    private var dueAt = Long.MAX_VALUE
    private var read = 0

    /**
     * Rows include the relative time against wallTime, so a change in the clock alone can trigger
     * listChanged.
     */
    private fun presented(): Triple<List<List<Any?>>, Boolean, String> {
        val rows = domains.map { domain ->
            listOf(
                domain.name,
                domain.appTitle,
                domain.blockedBy,
                routerRelativeTime(domain.at, wallTime())
            )
        }
        return Triple(rows, live, problem)
    }

    val status: String
        get() = when {
            problem.isNotEmpty() -> problem
            domains.isNotEmpty() -> ""
            live -> "还没有记录。让这台设备上一会儿网再来看。"
            else -> "正在向路由器读取…"
        }

    private fun forget() {
        read++
        reading = false
        domains = emptyList()
        live = false
        problem = ""
        draft = ""
        validation = ""
    }

    fun open() {
        forget()
        dueAt = Long.MIN_VALUE
        tick()
    }

    fun close() {
        forget()
        dueAt = Long.MAX_VALUE
    }

    /**
     * Acts only while open: it drops the shown data and reads again on the next tick.
     */
    fun suspend() {
        if (dueAt != Long.MAX_VALUE) {
            forget()
            dueAt = Long.MIN_VALUE
        }
    }

    /**
     * Unlike suspend, this keeps the current rows while discarding any reply still in flight.
     */
    fun reload() {
        if (dueAt == Long.MAX_VALUE) return
        read++
        reading = false
        dueAt = Long.MIN_VALUE
        tick()
    }

    fun tick() {
        if (dueAt == Long.MAX_VALUE || !shown()) return
        if (reading && now() - askedAt >= 30_000L) {
            read++
            reading = false
        }
        if (reading || now() < dueAt) return
        val (device, epoch) = target()
        val generation = ++read
        reading = true
        askedAt = now()
        dueAt = askedAt + 5_000L
        val watched = center.recentDomains(device, epoch, result@{ body, failure, statusCode ->
            if (generation != read) return@result
            reading = false
            if (!shown() || target() != (device to epoch)) return@result
            val before = presented()
            if (body == null) {
                problem = failure
                // Only 4xx and 5xx replies clear the list; other failures keep the last rows
                // alongside the problem text.
                if (statusCode in 400..599) {
                    domains = emptyList()
                    live = false
                }
            } else {
                val observed = routerRecentDomains(body)
                val networkLive = body.optBoolean("live")
                // An empty reply that is not live does not wipe a list already shown.
                if (networkLive || observed.isNotEmpty() || domains.isEmpty()) {
                    domains = observed
                    live = networkLive
                }
                problem = ""
            }
            if (before != presented()) listChanged()
        })
        // If recentDomains returns false and no newer read has begun, the flag is cleared so a
        // later tick can ask again.
        if (!watched && generation == read) reading = false
    }

    fun edit(value: String) {
        draft = value
        if (validation.isNotEmpty()) {
            validation = ""
            listChanged()
        }
    }

    fun typed(): String? {
        val name = routerDomainName(draft)
        val message = if (name == null) "请输入有效域名，如 example.com。" else ""
        if (message != validation) {
            validation = message
            listChanged()
        }
        return name
    }
    /**
     * Unlike edit and typed, this does not call listChanged.
     */
    fun clearDraft() {
        draft = ""
        validation = ""
    }
}
