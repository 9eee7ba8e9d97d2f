/*
 * Holds the public app configuration for the current origin and client identity and turns its flat
 * dotted keys into typed getters, each with its own default. refresh() resets all state when the
 * origin or identity changes. It then loads a cached snapshot once through the native port's
 * "load" call and sends a conditional GET with the saved ETag, replacing and saving the snapshot
 * only on a 200 with a valid body. Every callback checks the epoch and scope, so answers that
 * belong to an earlier origin or identity are dropped. Each visible change bumps version and calls
 * changed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningAppConfiguration(
    private val port: NativePort,
    private val origin: () -> String,
    private val changed: () -> Unit,
    private val clientIdentity: () -> String = { "" },
) {
    // Keying the cache by both origin and identity means a new identity under the same origin gets
    // its own stored snapshot and forces a reset in refresh.
    private fun scope(address: String): String =
        address + "|publicConfiguration|" + clientIdentity.invoke()
    var version = 0
        private set
    private var cacheScope = ""
    private var loadedCache = false
    // Guards against overlapping reads. It is cleared by a current fetch callback, by a callback
    // dropped only because the origin or identity moved away, or by a scope change.
    private var reading = false
    // Bumped on every scope change. Callbacks capture it so they can tell when they are stale.
    private var epoch = 0
    private var etag = ""
    private var snapshot = obj()

    val values: JSONObject
        get() = if (cacheScope == scope(origin())) snapshot.optJSONObject("values") ?: snapshot.optJSONObject("flags") ?: obj() else obj()
    // Only a real boolean true enables this flag; a string such as "true" leaves it off.
    val aiGenerationEnabled: Boolean get() = values.opt("features.aiGeneration") == true
    // A missing or non-boolean value gives true, so only an explicit false turns this off.
    val customDeviceEnrollment: Boolean get() = values.opt("features.customDeviceEnrollment") as? Boolean != false
    val routerManagementEnabled: Boolean get() = values.opt("features.routerManagement") as? Boolean ?: true
    val requiresCourseMembership: Boolean
        get() = values.opt("commerce.courseEntryMembership") == true && values.opt("commerce.membershipRequired") == true
    val membershipVisible: Boolean
        get() = values.opt("commerce.enabled") == true || values.opt("commerce.membershipRequired") == true
    val membershipCampaign: String
        get() = (values.optJSONObject("ui.membershipCampaign")?.opt("label") as? String)?.trim() ?: ""
    val membershipWebsiteLink: Boolean get() = values.opt("ui.membershipWebsiteLink") == true
    // 扩展功能开关，默认关闭。
    val extendedFeatures: Boolean get() = values.opt("features.extended") == true
    // 课程分享开关，未配置时默认开启。
    val courseSharingEnabled: Boolean get() = !values.has("features.courseSharing") || values.opt("features.courseSharing") == true
    val reportSharingEnabled: Boolean get() = values.opt("features.reportSharing") as? Boolean ?: true
    val commerceEnabled: Boolean get() = values.opt("commerce.enabled") == true
    val parentCatalogEnabled: Boolean get() = values.opt("ui.parentCatalogEntry") as? Boolean ?: true
    val parentAuthorEnabled: Boolean get() = values.opt("ui.parentAuthorEntry") as? Boolean ?: true
    // 优先使用 channel 级别配置，其次使用全局配置，都未配置时默认展示。
    val courseAuthorNoticeEnabled: Boolean
        get() {
            val identity = clientIdentity.invoke()
            // For example, an identity containing "; channel=abc;" yields "abc". Without the
            // marker the channel is empty, and the key "ui.courseAuthorNotice." can never exist
            // because the key pattern in parseAppConfiguration rejects a trailing dot.
            val channel = identity.substringAfter("; channel=", "").substringBefore(';')
            val channelValue = values.opt("ui.courseAuthorNotice.$channel") as? Boolean
            if (channelValue != null) return channelValue
            return values.opt("ui.courseAuthorNotice") as? Boolean ?: true
        }
    val catalogQuickFilters: Boolean get() = values.opt("ui.catalogQuickFilters") as? Boolean ?: true
    val catalogGradePicker: Boolean get() = values.opt("ui.catalogGradePicker") as? Boolean ?: true
    val catalogGradeLabels: Boolean get() = values.opt("ui.catalogGradeLabels") as? Boolean ?: true
    val catalogGradeNames: JSONObject? get() = values.optJSONObject("ui.catalogGradeNames")
    val parentImportEnabled: Boolean get() = values.opt("ui.parentImportEntry") as? Boolean ?: true
    val parentAssignmentEnabled: Boolean get() = values.opt("ui.parentAssignmentEntry") == true
    val parentImportTitle: String get() = values.opt("ui.parentImportTitle") as? String ?: "导入学习资料"
    // 只接受企业微信客服地址，不符合格式时返回空字符串。
    val courseContactURL: String
        get() {
            val configured = values.opt("support.courseContactURL") as? String
            // The pattern is applied to the default as well, and any configured value that fails
            // it yields an empty string rather than the default.
            return (configured ?: "https://work.weixin.qq.com/ca/example-contact")
                .trim()
                .takeIf { it.matches(Regex("https://work\\.weixin\\.qq\\.com/ca/[A-Za-z0-9_-]+")) }
                .orEmpty()
        }

    fun refresh() {
        val current = origin()
        // With an invalid origin nothing changes, and the old snapshot stays in place.
        if (!validBaseURL(current)) return
        val newScope = scope(current)
        // After a reset, reading is false, so the new scope starts its own read even if an older
        // request is still pending; that older answer is later dropped by isCurrent.
        if (cacheScope != newScope) {
            epoch += 1
            cacheScope = newScope
            reading = false
            loadedCache = false
            etag = ""
            snapshot = obj()
            notifyChanged()
        }
        if (reading) return
        val epochAtStart = epoch
        reading = true
        // The cache is read only once per scope, and later refreshes go straight to the network.
        if (loadedCache) { fetch(current, newScope, epochAtStart); return }
        loadedCache = true
        port.call("load", obj("scope" to newScope, "key" to "snapshot")) { value ->
            if (!isCurrent(epochAtStart, newScope)) return@call
            // An unreadable stored value becomes an empty object, which parseAppConfiguration
            // rejects, so the snapshot is left as is and the fetch still runs.
            val stored = try { JSONObject(value.optString("value")) } catch (_: Throwable) { obj() }
            parseAppConfiguration(stored.optJSONObject("snapshot")?.toString() ?: "")?.let {
                snapshot = it
                val savedEtag = stored.optString("etag")
                etag = if (savedEtag.length <= 256) savedEtag else ""
                notifyChanged()
            }
            // The fetch runs whether or not the cache was usable. reading stays true until the
            // fetch answers.
            fetch(current, newScope, epochAtStart)
        }
    }
    // 回调返回时确认地址、身份和刷新轮次都未变化。
    private fun isCurrent(epochAt: Int, scopeAt: String): Boolean {
        val sameRound = epoch == epochAt && cacheScope == scopeAt
        val sameScope = scope(origin()) == scopeAt
        if (sameRound && !sameScope) reading = false
        return sameRound && sameScope
    }

    private fun fetch(address: String, scopeAt: String, epochAt: Int) {
        // The stored ETag is sent, which is empty when none has been saved.
        port.call("request", obj("url" to "$address/v1/app-configuration", "method" to "GET", "publicConfigurationETag" to etag)) { response ->
            if (!isCurrent(epochAt, scopeAt)) return@call
            // reading is cleared before any status check, so any current answer, including a
            // failure, allows the next refresh.
            reading = false
            if (response.optInt("status") == 304) return@call
            // The body must parse and the status must be exactly 200. Any other status, including
            // a 304, keeps the current snapshot.
            val configuration = parseAppConfiguration(response.optString("body")) ?: return@call
            if (response.optInt("status") != 200) return@call
            snapshot = configuration
            val responseEtag = response.optString("etag").let { if (it.length > 256) "" else it }
            etag = responseEtag
            notifyChanged()
            // The saved JSON string holds snapshot and etag, the same shape the load callback
            // reads. The save result is ignored.
            port.call("save", obj("scope" to scopeAt, "key" to "snapshot", "value" to obj("snapshot" to configuration, "etag" to responseEtag).toString())) { _ -> }
        }
    }
    private fun notifyChanged() {
        // version lets observers detect a change without comparing snapshots.
        version++
        changed()
    }

    internal val shop: RouterShopInfo
        get() {
            val openWeb = values.opt("routerShop.openWeb") == true
            // The web address is offered only when openWeb is true and the platform is android or
            // harmony.
            val showWeb = openWeb && ClientIdentity.platform in setOf("android", "harmony")
            // The price must be a whole, non-negative number no larger than 2^53−1; for example,
            // 259.5 or -1 falls back to 259, while 300 stays 300.
            return RouterShopInfo(
                name = values.opt("routerShop.name") as? String ?: "兑兑题家长管控路由器",
                price = ((values.opt("routerShop.price") as? Number)?.toDouble()?.takeIf { !it.isInfinite() && !it.isNaN() && it % 1.0 == 0.0 && it >= 0 && it <= 9_007_199_254_740_991.0 }?.toLong()) ?: 259L,
                // 任一条目格式不对时整体回退到默认功能列表。
                features = (values.optJSONArray("routerShop.features")?.let {
                    buildList<RouterShopFeature> {
                        for (index in 0 until it.length()) {
                            // Any malformed entry makes the let block return null, which orEmpty
                            // turns into an empty list, so the default features are used. An empty
                            // array also falls back this way.
                            val item = it.optJSONObject(index) ?: return@let null
                            val title = item.opt("title") as? String ?: return@let null
                            val text = item.opt("text") as? String ?: return@let null
                            val symbolValue = item.opt("symbol")
                            // symbol may be absent, JSON null (whose toString is "null") or a
                            // string. Any other type rejects the whole list.
                            if (symbolValue != null &&
                                symbolValue.toString() != "null" &&
                                symbolValue !is String
                            ) return@let null
                            add(
                                RouterShopFeature(
                                    symbolValue as? String,
                                    title,
                                    text,
                                ),
                            )
                        }
                    }
                }).orEmpty().ifEmpty { routerShopFeatures },
                webURL = if (showWeb) routerShopWebAddress(origin()) else null,
            )
        }
}
