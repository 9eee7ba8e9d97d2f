/*
 * Keeps one child's reward screens in step with the server: it loads reward state over the parent
 * HTTP channel, saves a redemption request through the native port before sending it, and pages
 * through a points ledger. Every async reply is checked against the generation counter and the
 * bound owner, and state and ledger replies are also checked against their request counters. A
 * reply that arrives after a reset, an owner change or a newer request is therefore dropped.
 * bind() runs first in every load, so stored data always belongs to model.rewardOwner. Each
 * visible change ends with changed(), and tick() and foregrounded() drive the periodic reloads.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * model supplies the child, screen, clock and HTTP access, and port supplies storage, uuid and the
 * current time.
 */
class LearningRewards(
    private val model: LearningController,
    private val port: NativePort
) {
    /**
     * Last server reply that passed validState; only acceptState replaces it.
     */
    var state: JSONObject? = null
        private set
    /**
     * Redemption request saved on the device but not yet settled. While it is set, blocked()
     * refuses every offer and quantity edits are ignored.
     */
    var pending: JSONObject? = null
        private set
    /**
     * Copy of the offer shown on the confirm screen, so later state refreshes do not alter it.
     */
    var selected: JSONObject? = null
        private set
    /**
     * Holds digits only, at most 16 of them, or the maximum written as text.
     */
    var quantityText: String = "1"
        private set
    var busy: Boolean = false
        private set
    var loading: Boolean = false
        private set
    var notice: String = ""
        private set
    /**
     * Server day taken from serverTime; it is empty until a reply is accepted and compared against
     * the port clock by tick().
     */
    var day: String = ""
        private set
    var lastOrder: JSONObject? = null
        private set
    var ledger: JSONObject? = null
        private set
    /**
     * Ledger filter; setLedgerFilter accepts only week, month or all here, and all, earn or spend
     * for kind.
     */
    var range: String = "week"
        private set
    var kind: String = "all"
        private set
    var ledgerLoading: Boolean = false
        private set
    var moreLoading: Boolean = false
        private set
    var ledgerFailed: Boolean = false
        private set
    var moreFailed: Boolean = false
        private set

    /**
     * The pending record must be read successfully once per owner before redemption is allowed;
     * restoring keeps that read from overlapping itself.
     */
    private var restored = false
    private var restoring = false
    /**
     * Bumped by reset() and captured before each async call, so current() can reject replies from
     * an older binding.
     */
    private var generation = 0
    /**
     * Bumped by each refresh and by confirm and retry, so an older state reply is ignored.
     */
    private var stateRequest = 0
    private var ledgerRequest = 0
    /**
     * These timestamps are in model.rewardClock units; tick() compares them with 3_000 and 60_000.
     */
    private var lastLedgerRefresh = 0L
    /**
     * Gives each result alert a distinct liveID, such as reward-1, then reward-2.
     */
    private var resultSequence = 0
    /**
     * clearResult() bumps this value; a redemption shows its alert only if the value is unchanged
     * since the request began.
     */
    private var resultGeneration = 0
    private var lastClockCheck = 0L
    private var lastRefresh = 0L
    /**
     * rewardOwner the stored data belongs to; it is empty after reset().
     */
    private var owner = ""

    internal var resultAlert: LearningNotice? = null
        private set
    /**
     * Example: "12" gives 12 and "" gives 0 when quantities are supported; otherwise the value is
     * always 1.
     */
    val quantity: Long
        get() = if (state?.optBoolean("supportsRewardQuantities") == true)
            quantityText.toLongOrNull() ?: 0L else 1L
    /**
     * Zero when there is no selection or no state.
     */
    val maximum: Long
        get() = selected?.let { offer ->
            state?.let { currentState -> rewardMaximum(offer, currentState) }
        } ?: 0L

    /**
     * Returns null when the state belongs to another owner, the day is unknown, or the family is a
     * guest or trial.
     */
    internal fun todayFigures(day: String): LearningRewardFigures? {
        val currentState = state ?: return null
        if (owner != model.rewardOwner || day.isEmpty() || model.isGuestFamily() || model.isParentTrial) return null
        return LearningRewardFigures.today(model.todayPoints(), currentState, day)
    }

    /**
     * Refreshes without clearing the notice when the owner changed, no state exists, or 60_000
     * clock units have passed since the last refresh.
     */
    internal fun refreshTodayFigures() {
        if (!model.isGuestFamily() && !model.isParentTrial &&
            (owner != model.rewardOwner || state == null || model.rewardClock - lastRefresh >= 60_000L)
        ) {
            refresh(false)
        }
    }

    private fun changed() {
        model.parentChanged()
    }

    fun clearResult() {
        // A redemption already in flight captured the older value, so its alert will not appear.
        resultGeneration++
        lastOrder = null
        resultAlert = null
    }

    fun acknowledgeResult(expected: LearningNotice) {
        // Identity check, so acknowledging an alert that acceptState has since replaced does
        // nothing.
        if (resultAlert !== expected) return
        resultAlert = null
        changed()
    }

    fun refreshFromGesture() {
        clearResult()
        refresh()
        changed()
    }

    /**
     * The counter bumps make every in-flight reply fail current() or its request check; all fields
     * then return to their defaults.
     */
    fun reset() {
        clearResult()
        generation += 1
        stateRequest += 1
        ledgerRequest += 1
        lastLedgerRefresh = 0L
        owner = ""
        restored = false
        restoring = false
        state = null
        pending = null
        selected = null
        quantityText = "1"
        busy = false
        loading = false
        notice = ""
        lastOrder = null
        ledger = null
        range = "week"
        kind = "all"
        ledgerLoading = false
        moreLoading = false
        ledgerFailed = false
        moreFailed = false
        day = ""
        lastClockCheck = 0L
        lastRefresh = 0L
    }

    private fun bind() {
        // Switching owners wipes everything first, so no state leaks between owners.
        if (owner == model.rewardOwner) return
        reset()
        owner = model.rewardOwner
    }

    /**
     * Changes on owner or filter changes and on each first-page load; next-page loads keep the
     * same query.
     */
    internal val ledgerQuery: String
        get() = "$owner|$range|$kind|$ledgerRequest"
    val dailySpent: Long? get() = state?.let {
        rewardDailySpent(it, day)
    }
    fun getTerms(): RewardTerms? = selected?.let { rewardTerms(it, quantity) }
    /**
     * True only while no reset happened since the call began and the owner is unchanged.
     */
    private fun current(id: Int): Boolean = id == generation && owner == model.rewardOwner

    // Calls the native port for the pending redemption record; replies after a reset or owner change are dropped.
    private fun local(method: String, value: JSONObject, done: (JSONObject) -> Unit) {
        val id = generation
        // Every record is stored under the model's scope with one fixed key, so each scope holds
        // at most one pending request.
        value.put("scope", model.rewardScope)
        value.put("key", "pendingRewardRedemption")
        port.call(method, value) { response -> if (current(id)) done(response) }
    }

    /**
     * Trial users, a missing child and a busy model are refused before any state changes.
     */
    fun open() {
        if (model.isParentTrial || model.childID.isEmpty() || model.busy) return
        bind()
        model.parentNavigate("rewards")
        restore()
        refresh()
    }

    private fun restore() {
        // On success this runs once per owner; a failed or rejected read leaves restored false, so
        // the next refresh or retry tries again.
        if (restored || restoring) return
        restoring = true
        local("load", obj()) { response ->
            restoring = false
            val raw = response.optString("value")
            val record = if (!response.optBoolean("ok")) null else try {
                // An empty stored value counts as no record; an unparsable one becomes null and is
                // rejected.
                if (raw.isEmpty()) obj() else JSONObject(raw)
            } catch (_: Throwable) {
                null
            }
            val request = record?.optJSONObject("request")
            // A record without a request is accepted; one with a request for another child or with
            // an empty operationID is rejected.
            if (record == null || request != null && (
                    request.optString("childID") != model.childID ||
                        request.optString("operationID").isEmpty()
                    )
            ) {
                // The notice differs between a read that failed and a record that was read but
                // needs checking.
                notice = if (response.optBoolean("ok")) {
                    "本机兑换记录需要核对，暂时不能再次兑换。"
                } else {
                    "未能读取兑换记录，请重试。"
                }
                changed()
                return@local
            }
            // Null when the record holds no request, which is the case after sendPending saves
            // "{}".
            pending = record.optJSONObject("request")
            restored = true
            changed()
        }
    }

    fun refresh(clearNotice: Boolean = true) {
        bind()
        restore()
        // restore() is still started even when a load or redemption is running.
        if (loading || busy || model.childID.isEmpty()) return
        val id = generation
        val requestID = ++stateRequest
        loading = true
        // Stamped at send time, so tick() and refreshTodayFigures measure from the request, not
        // the reply.
        lastRefresh = model.rewardClock
        changed()
        model.parentHTTP("rewards?childID=${model.childID}", null) { response ->
            if (!current(id) || requestID != stateRequest) return@parentHTTP
            loading = false
            val value = decode(response)
            if (response.optInt("status") in 200..299 && validState(value)) {
                acceptState(value)
                // The notice is cleared only once the record is restored, so a restore warning
                // survives a successful refresh.
                if (clearNotice && restored) notice = ""
            } else {
                notice = "奖励暂时无法更新，请联网后重试。"
            }
            changed()
        }
    }

    /**
     * A body that fails to parse becomes an empty object, which then fails validState.
     */
    private fun decode(response: JSONObject): JSONObject = try {
        JSONObject(response.optString("body"))
    } catch (_: Throwable) {
        obj()
    }

    /**
     * The reply must name the current child and carry availablePoints, offers and orders.
     */
    private fun validState(value: JSONObject): Boolean =
        value.optString("childID") == model.childID && value.has("availablePoints") &&
            value.optJSONArray("offers") != null && value.optJSONArray("orders") != null

    private fun acceptState(value: JSONObject) {
        // If a shown result changed on the server (the JSON text is compared), the stored order is
        // swapped. The alert is rebuilt only on the rewards screen, keeping its liveID and
        // fallback flag.
        val shown = lastOrder
        if (shown != null) {
            val fresh = objects(value, "orders")
                .firstOrNull { it.optString("id") == shown.optString("id") }
            if (fresh != null && shown.toString() != fresh.toString()) {
                lastOrder = fresh
                if (model.screen == "rewards") {
                    val alert = resultAlert
                    if (alert != null) {
                        resultAlert = rewardResultNotice(fresh, alert.liveID).also {
                            it.useInlineFallback = alert.useInlineFallback
                        }
                    }
                }
            }
        }
        state = value
        // A serverTime that cannot be turned into a day leaves day empty.
        day = value.optString("serverTime").shanghaiDay() ?: ""
        model.rewardBalance(value.optLong("availablePoints"))
        model.appLock.consume(value, model.rewardClock)
        model.reports.refreshImageRewards()
    }

    /**
     * Returns the first reason in a fixed order, or null when the offer can be redeemed. Example:
     * 30 points against a cost of 50 gives the shortfall text with 20.
     */
    fun blocked(offer: JSONObject): String? {
        val currentState = state ?: return "请先更新奖励"
        if (!restored) return if (restoring) "正在读取兑换记录" else "兑换记录需要核对"
        // Any pending or in-flight redemption, or a pending device in the state, blocks every
        // offer.
        if (busy || loading || pending != null || rewardHasPendingDevice(currentState)) {
            return "正在确认兑换"
        }
        // The app-lock check runs only for offers that carry appTime.
        offer.optJSONObject("appTime")?.let { model.appLock.unavailableReason(offer, currentState) }
            ?.let { return it }
        automaticRewardReason(offer, currentState)?.let { return it }
        if (!offer.optBoolean("enabled")) return "这个奖励已暂停"
        if (currentState.optLong("availablePoints") < offer.optLong("cost")) {
            return "积分不足 · 还差 ${offer.optLong("cost") - currentState.optLong("availablePoints")}"
        }
        if (offer.optLong("tvMinutes") > 0) {
            val control = currentState.optJSONObject("tvControl")
            if (control == null || !control.optBoolean("configured") || !control.optBoolean("ready")) {
                // A non-empty reason from the server wins over the generic TV message.
                return control?.optString("reason")
                    ?.takeIf { it.isNotEmpty() }
                    ?: "电视暂时无法连接"
            }
            if (rewardMaximum(offer, currentState) < 1) {
                return "今天的剩余电视额度不足一份"
            }
        }
        // Catches every other offer for which not even one unit is possible.
        if (rewardMaximum(offer, currentState) < 1) return "暂时不能兑换"
        return null
    }

    fun select(offerID: String) {
        // Ignored off the rewards screen, for unknown IDs, for guests needing login and for
        // blocked offers.
        if (model.screen != "rewards") return
        val currentState = state ?: return
        val offer = objects(currentState, "offers").firstOrNull {
            it.optString("id") == offerID
        } ?: return
        if (model.needsGuestLogin() || blocked(offer) != null) return
        selected = JSONObject(offer.toString())
        quantityText = "1"
        notice = ""
        model.parentNavigate("rewardConfirm")
    }

    fun cancelConfirmation() {
        if (model.screen != "rewardConfirm") return
        selected = null
        quantityText = "1"
        model.parentNavigate("rewards")
    }

    fun editQuantity(text: String, notify: Boolean = true) {
        if (model.screen != "rewardConfirm" || selected == null || busy || pending != null) return
        // The literal 全部 selects the maximum; other text keeps only its digits, so "1a2 3" becomes
        // "123". Capping at 16 digits keeps the value within Long range for toLongOrNull.
        quantityText = if (text.trim() == "全部") {
            maximum.toString()
        } else {
            buildString { for (character in text) if (character in '0'..'9') append(character) }
                .take(16)
        }
        if (notify) changed()
    }

    fun adjustQuantity(delta: Int) {
        // Example with maximum 3: quantity 0 counts as 1, so +1 gives 2, and 3 with +1 stays 3.
        // When maximum is 0 the result is always 1.
        editQuantity(
            (quantity.coerceAtLeast(1) + delta).coerceIn(1, maximum.coerceAtLeast(1)).toString()
        )
    }

    fun allQuantities() { if (maximum > 0) editQuantity(maximum.toString()) }
    fun canConfirm(): Boolean {
        // Requires the confirm screen, no blocking reason, usable terms and a quantity from 1 up
        // to maximum.
        val offer = selected ?: return false
        return model.screen == "rewardConfirm" &&
            blocked(offer) == null && getTerms() != null && quantity in 1..maximum
    }

    fun confirm() {
        val offer = selected ?: return
        if (!canConfirm()) return
        // Child, quantity and capability are captured now because the confirm screen and selection
        // are cleared before the reply arrives.
        val id = generation
        val childID = model.childID
        val count = quantity
        val allowsQuantity = state?.optBoolean("supportsRewardQuantities") == true
        val presentation = resultGeneration
        busy = true
        notice = ""
        // The bump and the reset flag make any in-flight refresh reply be ignored and free later
        // refreshes.
        stateRequest += 1
        loading = false
        selected = null
        model.parentNavigate("rewards")
        port.call("uuid", obj()) { response ->
            if (!current(id)) return@call
            // The port's uuid becomes the operationID, which sendPending uses to find the matching
            // order in the reply.
            val operationID = if (response.optBoolean("ok")) response.optString("value") else ""
            if (operationID.isEmpty()) {
                busy = false
                notice = "未能保存兑换，请重试。"
                changed()
                return@call
            }
            val request = obj(
                "childID" to childID,
                "offerID" to offer.optString("id"),
                "revision" to offer.optInt("revision"),
                "operationID" to operationID
            )
            // quantity is sent only when the state supports it, so otherwise the request has no
            // quantity field.
            if (allowsQuantity) request.put("quantity", count)
            if (offer.optJSONObject("switchTime") != null) request.put("switchCapability", "switchCode@2")
            offer.optJSONObject("appTime")?.let {
                request.put("deviceID", it.optString("deviceID"))
                request.put("controlID", it.optString("controlID"))
                request.put("appTimeCapability", "appTime@1")
            }
            // Set before saving, so sendPending can read it and its stale-reply check has
            // something to compare.
            pending = request
            // The request is persisted before it is sent so it can be resent after a restart.
            local("save", obj("value" to obj("request" to request).toString())) { saved ->
                if (!saved.optBoolean("ok")) {
                    busy = false
                    // Clearing restored blocks new redemptions until retry re-reads the stored
                    // record.
                    restored = false
                    notice = "兑换记录尚未确认保存，请重新读取后确认原请求。"
                    changed()
                    return@local
                }
                sendPending(presentation)
            }
        }
    }

    fun retry() {
        // Until the record is restored, retry only re-reads it; it resends only when a pending
        // request exists and nothing is running.
        bind()
        if (!restored) {
            restore()
            return
        }
        if (busy || loading || pending == null) return
        busy = true
        notice = ""
        stateRequest += 1
        changed()
        sendPending(resultGeneration)
    }

    private fun sendPending(presentation: Int) {
        // With nothing pending, this only releases busy.
        val request = pending ?: run {
            busy = false
            changed()
            return
        }
        // A request for another child is not sent.
        if (request.optString("childID") != model.childID) return
        val id = generation
        // A copy is sent so that the body cannot affect the pending object.
        model.parentHTTP(
            "rewards/redeem",
            JSONObject(request.toString())
        ) { response ->
            if (!current(id) || pending?.toString() != request.toString()) return@parentHTTP
            // A reply counts only if the request is unchanged and still current.
            val value = decode(response)
            val status = response.optInt("status")
            val order = objects(value, "orders").firstOrNull {
                it.optString("id") == request.optString("operationID")
            }
            // Success also requires that the reply lists an order whose id equals the operationID.
            val accepted = status in 200..299 && validState(value) && order != null
            if (accepted) {
                acceptState(value)
            }
            // Outside client errors (and on 401) the outcome is unknown, so the pending record is kept.
            if (!accepted && (status !in 400..499 || status == 401)) {
                busy = false
                notice = "有一笔兑换还没确认，请确认原兑换结果。"
                changed()
                return@parentHTTP
            }
            // Saving "{}" clears the stored request, so a later restore finds no pending record.
            local("save", obj("value" to obj().toString())) { saved ->
                busy = false
                // pending stays set when clearing fails, so retry resends the identical request.
                if (!saved.optBoolean("ok")) {
                    notice = "兑换结果已返回，本机确认尚未保存，请确认原请求。"
                    changed()
                    return@local
                }
                pending = null
                if (accepted) {
                    selected = null
                    notice = ""
                    // The alert appears only if the user is still on the rewards screen and
                    // nothing called clearResult since the request began.
                    if (model.screen == "rewards" && presentation == resultGeneration) {
                        lastOrder = order
                        resultAlert = rewardResultNotice(order!!, "reward-${++resultSequence}")
                    }
                    changed()
                } else {
                    // The server's error text is used when present; refresh(false) keeps this
                    // notice.
                    notice = value.optString("error").ifEmpty { "本次兑换未完成，请更新奖励后重新确认。" }
                    selected = null
                    if (model.screen == "rewardConfirm") model.parentNavigate("rewards")
                    changed()
                    refresh(false)
                }
            }
        }
    }

    /**
     * Always starts from the week/all filter with an empty ledger.
     */
    fun openLedger() {
        bind()
        range = "week"
        kind = "all"
        ledger = null
        model.parentNavigate("rewardLedger")
        loadLedger()
    }

    fun prepareLedger(resetFilters: Boolean = false) {
        bind()
        if (resetFilters) {
            range = "week"
            kind = "all"
            ledger = null
        }
        loadLedger()
    }

    internal fun ledgerVisible(): Boolean =
        model.screen == "rewardLedger" || model.screen == "parent" &&
            model.parent.page == "parentRewardLedger" && model.parent.hasAccess &&
            model.parent.gate.isEmpty()

    internal fun loadVisibleLedgerPage(expected: JSONObject) {
        // The identity check means only the ledger instance that asked for more pages triggers a
        // load, and not after a failed page.
        if (ledgerVisible() && ledger === expected && !moreFailed) {
            loadLedger(true)
        }
    }

    fun setLedgerFilter(newRange: String = range, newKind: String = kind) {
        if (newRange !in listOf("week", "month", "all") || newKind !in listOf("all", "earn", "spend")) return
        // Choosing the same filter again while a ledger is loaded does nothing.
        if (newRange == range && newKind == kind && ledger != null) return
        range = newRange
        kind = newKind
        ledger = null
        loadLedger()
    }

    /**
     * Only the first-page load bumps ledgerRequest, so a reload orphans every outstanding page
     * request.
     */
    fun loadLedger(more: Boolean = false, snapshotRetries: Int = 0) {
        bind()
        if (more && (ledgerLoading || moreLoading)) return
        // A missing, empty or "null" cursor means there is no next page, so nothing is sent.
        val cursor = if (more) {
            (ledger?.optString("nextCursor") ?: return).takeIf { it.isNotEmpty() && it != "null" }
                ?: return
        } else null
        val id = generation
        if (!more) ledgerRequest += 1
        val requestID = ledgerRequest
        if (!more) lastLedgerRefresh = model.rewardClock
        // Compared in the reply, so changing the filter mid-request discards that reply.
        val requestedFilter = "$range|$kind"
        if (more) moreLoading = true else {
            ledgerLoading = true
            ledgerFailed = false
            moreLoading = false
        }
        moreFailed = false
        changed()
        model.parentHTTP(
            "rewards/ledger?childID=${model.childID}&limit=30&range=$range&kind=$kind${cursor?.let { "&cursor=${it.rewardQuery()}" }.orEmpty()}",
            null
        ) { response ->
            if (!current(id) || requestID != ledgerRequest ||
                requestedFilter != "$range|$kind"
            ) return@parentHTTP
            // A page reply is dropped if the ledger's cursor moved since it was sent.
            if (more && ledger?.optString("nextCursor") != cursor) return@parentHTTP
            ledgerLoading = false
            moreLoading = false
            val value = decode(response)
            // The ledger changed between pages; the first page is reloaded once.
            if (response.optInt("status") == 409 && value.optString("code") == "ledger_changed") {
                ledger = null
                if (snapshotRetries < 1) {
                    loadLedger(false, snapshotRetries + 1)
                } else {
                    ledgerFailed = true
                    changed()
                }
                return@parentHTTP
            }
            // The reply must echo this child and the requested range and kind.
            if (response.optInt("status") in 200..299 &&
                value.optString("childID") == model.childID &&
                value.optJSONArray("entries") != null &&
                value.optString("range") == range &&
                value.optString("kind") == kind
            ) {
                if (more) {
                    // Merges pages and drops repeated ids, keeping the earlier entry. Example: a,b
                    // plus b,c gives a,b,c.
                    val seen = HashSet<String>()
                    value.put(
                        "entries",
                        arr(
                            ((ledger?.let { objects(it, "entries") }
                                ?: emptyList()) + objects(value, "entries"))
                                .filter { seen.add(it.optString("id")) }
                        )
                    )
                }
                ledger = value
                ledgerFailed = false
                moreFailed = false
                // Each page also updates the day from its serverTime.
                day = value.optString("serverTime").shanghaiDay() ?: ""
            } else if (more) {
                moreFailed = true
            } else {
                ledgerFailed = true
            }
            changed()
        }
    }

    fun tick() {
        // State is polled at most every 3_000 clock units, and only while on the rewards screen.
        if (model.screen == "rewards" && owner == model.rewardOwner &&
            model.rewardClock - lastRefresh >= 3_000
        ) {
            // Refreshes only while something is live: a configured TV, time-based offers, net
            // deliveries still pending or applied, or a pending device.
            val shouldRefresh = state?.optJSONObject("tvControl")?.optBoolean("configured") == true ||
                state?.let { objects(it, "offers").any { offer ->
                    offer.optJSONObject("appTime") != null || offer.optJSONObject("netTime") != null
                } } == true ||
                state?.let { objects(it, "orders").any { order ->
                    order.optJSONObject("netDelivery")?.optString("status") in
                        listOf("pending", "applied")
                } } == true ||
                state?.let(::rewardHasPendingDevice) == true
            if (shouldRefresh) refresh(false)
        }
        val parentLedgerVisible = model.screen == "parent" && model.parent.page == "parentRewardLedger" &&
            model.parent.hasAccess
        // The first page is reloaded only when the ledger holds 30 entries or fewer (one page at
        // limit=30) and some delivery is still pending.
        if (ledgerVisible() && !ledgerLoading &&
            !moreLoading && model.rewardClock - lastLedgerRefresh >= 3_000 &&
            ledger?.let { objects(it, "entries") }?.let { entries ->
                entries.size <= 30 && entries.any { entry ->
                    entry.optJSONObject("order")?.optJSONObject("tvDelivery")
                        ?.optString("status") in listOf("pending", "cancelling") ||
                        entry.optJSONObject("order")?.optJSONObject("appDelivery")
                            ?.optString("status") == "pending" ||
                        entry.optJSONObject("order")?.optJSONObject("netDelivery")
                            ?.optString("status") == "pending" ||
                        entry.optJSONObject("order")?.optJSONObject("hookDelivery")
                            ?.optString("status") == "pending"
                }
            } == true
        ) loadLedger()
        // The day is checked against the port clock at most every 60_000 clock units on any
        // rewards view.
        if ((model.screen in listOf("rewards", "rewardConfirm", "rewardLedger") || parentLedgerVisible) &&
            owner == model.rewardOwner &&
            model.rewardClock - lastClockCheck >= 60_000
        ) {
            lastClockCheck = model.rewardClock
            val id = generation
            port.call("now", obj()) { response ->
                if (!current(id) || !response.optBoolean("ok")) return@call
                val nextDay = response.optString("value").shanghaiDay() ?: return@call
                // Nothing changes until a server day is known; when the day rolls over, state and
                // the visible ledger reload.
                if (day.isNotEmpty() && nextDay != day) {
                    day = nextDay
                    // The parent ledger view reloads only its ledger, not the reward state.
                    if (!parentLedgerVisible) refresh()
                    if (model.screen == "rewardLedger" || parentLedgerVisible) {
                        ledger = null
                        loadLedger()
                    }
                }
                changed()
            }
        }
    }

    fun foregrounded() {
        // Does nothing until an owner is bound, then reloads whatever view is showing.
        if (owner != model.rewardOwner) return
        if (model.screen in listOf("rewards", "rewardConfirm")) refresh(false)
        if (model.screen == "rewardLedger" || model.screen == "parent" &&
            model.parent.page == "parentRewardLedger" && model.parent.hasAccess
        ) loadLedger()
    }
}

/*
 * Turns reward offers, orders and account state, all JSON objects, into the text, limits and costs
 * the reward screens show. The kind of an offer or order depends on which object it carries:
 * switchTime, appTime, netTime, hook, or a positive tvMinutes. These are tested in a fixed
 * priority, and rewardUnitMinutes uses the same order to pick the unit length. rewardTerms checks
 * a requested quantity against integer-safety limits and per-kind caps. rewardMaximum runs it at
 * quantity 1, then narrows the result by points, device item limits and the daily TV allowance.
 * The order helpers read the *Delivery status objects to choose a notice title and summary, and
 * fall back to rewardOrderStatus.
 */
// Largest integer a double can represent exactly (2^53 - 1).
private const val SAFE_REWARD_INTEGER = 9007199254740991L

/**
 * The summary takes the first case that matches, so a switchCode wins over any pending delivery.
 * The title reflects only pending states and checks TV first. For example, a tvDelivery status of
 * "cancelling" gives the TV title even when netDelivery is also pending.
 */
fun rewardResultNotice(order: JSONObject, liveID: String? = null): LearningNotice {
    val delivery = order.optJSONObject("tvDelivery")
    // For TV, "cancelling" also counts as pending. Network and hook deliveries count as pending
    // only on exactly "pending".
    val pending = listOf("pending", "cancelling").contains(delivery?.optString("status"))
    val networkDelivery = order.optJSONObject("netDelivery")
    val networkPending = networkDelivery?.optString("status") == "pending"
    val hookDelivery = order.optJSONObject("hookDelivery")
    val hookPending = hookDelivery?.optString("status") == "pending"
    val switchCode = order.optJSONObject("switchCode")
    val summary = if (switchCode != null) {
        "兑换码：${switchCode.optString("code")}\n在 Switch 输入，可玩 ${switchCode.optLong("minutes")} 分钟。"
    } else if (networkPending) {
        "正在等待设备确认，请稍等。可以在「积分账单」中查看。"
    } else if (hookPending) {
        "正在等待对方确认，请稍等。可以在「积分账单」中查看。"
    } else if (order.optJSONObject("hook") != null) {
        val code = hookDelivery?.optString("code")
        // A missing or empty code falls through to the generic status line rather than showing an
        // empty code.
        if (code?.isNotEmpty() == true) {
            "兑换码：$code\n之后可以在「积分账单」里找到。"
        } else {
            rewardOrderStatus(order)
        }
    } else if (order.optJSONObject("netTime") != null) {
        rewardOrderStatus(order)
    } else if (pending) {
        "正在等待电视连接确认，请稍等。可以在「积分账单」中查看。"
    } else if (
        delivery == null &&
        order.optJSONObject("appTime") == null &&
        order.optLong("tvMinutes") <= 0
    ) {
        // This branch covers orders with no TV delivery, no appTime and no positive tvMinutes.
        // Only a cancelled one gets the status text; any other status gets the parent-handoff
        // message.
        if (order.optString("status") == "cancelled") {
            rewardOrderStatus(order)
        } else {
            "已兑换，请和家长约好怎么领这份奖励。"
        }
    } else {
        rewardOrderStatus(order)
    }
    val title = if (pending) {
        "正在解锁电视"
    } else if (networkPending) {
        "正在确认上网时间"
    } else if (hookPending) {
        "正在确认兑换"
    } else {
        "兑换结果"
    }
    return LearningNotice(summary, title, liveID = liveID)
}

/**
 * Returns null when there is no tvDaily object or the offer has no positive minutes. Otherwise it
 * tells an exhausted quota (remaining exactly 0) apart from one smaller than a single unit, e.g. a
 * 30-minute offer with 20 minutes remaining.
 */
fun rewardTVLimitReason(offer: JSONObject, state: JSONObject): String? {
    val minutes = offer.optLong("tvMinutes")
    val daily = state.optJSONObject("tvDaily")
    if (daily != null) {
        val remaining = daily.optLong("remainingMinutes")
        if (minutes > 0 && minutes > remaining) {
            return if (remaining == 0L) "今天的电视额度已用完" else "剩余时长不足一份"
        }
    }
    return null
}

fun rewardOfferDetail(
    offer: JSONObject,
    state: JSONObject,
    appReason: String? = "请在已支持的设备兑换 App 时间"
): String {
    // Kinds are tested in the same priority as in rewardUnitMinutes. Passing a null appReason
    // selects the default app-time text.
    return if (offer.optJSONObject("switchTime") != null) {
        "按份兑换 · 输入兑换码生效"
    } else if (offer.optJSONObject("appTime") != null) {
        appReason ?: "兑换后开始计时，离开 App 仍会计时"
    } else if (offer.optJSONObject("netTime") != null) {
        automaticRewardReason(offer, state) ?: "按份兑换 · 自动解锁上网"
    } else if (offer.optJSONObject("hook") != null) {
        automaticRewardReason(offer, state) ?: "按份兑换 · 兑换后自动开通"
    } else if (offer.optLong("tvMinutes") > 0) {
        // A daily-limit reason takes precedence over device readiness. An unready control shows
        // its own reason if that reason is non-empty.
        rewardTVLimitReason(offer, state) ?: run {
            val control = state.optJSONObject("tvControl")
            if (control?.optBoolean("ready") == true) {
                if (state.optBoolean("supportsRewardQuantities")) "按份兑换 · 自动解锁电视" else "兑换后自动解锁电视"
            } else {
                control?.optString("reason")?.takeIf { it.isNotEmpty() } ?: "电视暂时无法连接"
            }
        }
    } else {
        "由家长兑现"
    }
}

/**
 * Takes minutes from the first kind object present. Otherwise it falls back to tvMinutes, which
 * optLong gives as 0 when the key is absent.
 */
fun rewardUnitMinutes(offer: JSONObject): Long {
    val time = offer.optJSONObject("switchTime") ?: offer.optJSONObject("appTime") ?:
        offer.optJSONObject("netTime") ?: offer.optJSONObject("hook")
    return time?.optLong("minutes") ?: offer.optLong("tvMinutes")
}

fun rewardTerms(offer: JSONObject, quantity: Long): RewardTerms? {
    val unitCost = offer.optLong("cost")
    val unit = rewardUnitMinutes(offer)
    // Each bound keeps the products below SAFE_REWARD_INTEGER so they stay exact. Quantity at most
    // SAFE/unitCost protects the cost, and the unit checks protect the minutes. For example, a
    // cost of 1_000_000 allows a quantity up to 9007199254. A quantity of zero or below is always
    // rejected.
    if (
        unitCost !in 1..1_000_000 ||
        quantity !in 1..(SAFE_REWARD_INTEGER / unitCost) ||
        unit !in 0..SAFE_REWARD_INTEGER ||
        (unit > 0 && quantity > SAFE_REWARD_INTEGER / unit)
    ) {
        return null
    }
    // switchTime units must be multiples of 5 from 5 to 240, and the total must stay at or under
    // 240 minutes. For example, a 30-minute unit allows a quantity of at most 8.
    if (offer.optJSONObject("switchTime") != null && (unit !in 5..240 || unit % 5 != 0L || quantity > 240 / unit)) {
        return null
    }
    // netTime totals are capped at 600 minutes, so a 60-minute unit allows a quantity of at most
    // 10.
    if (offer.optJSONObject("netTime") != null && (unit !in 1..600 || quantity > 600 / unit)) {
        return null
    }
    return RewardTerms(cost = unitCost * quantity, minutes = unit * quantity)
}

fun rewardMaximum(offer: JSONObject, state: JSONObject): Long {
    // If the single-unit terms are invalid, the maximum is 0.
    val terms = rewardTerms(offer, 1) ?: return 0L
    // Points are clamped to be non-negative, so a negative balance gives 0. For example, 250
    // points at a cost of 100 gives 2.
    var limit = state.optLong("availablePoints").coerceIn(0L, SAFE_REWARD_INTEGER) / terms.cost
    if (terms.minutes > 0) {
        limit = minOf(limit, SAFE_REWARD_INTEGER / terms.minutes)
    }
    if (offer.optJSONObject("switchTime") != null) {
        limit = minOf(limit, 240 / terms.minutes)
    }
    if (offer.optJSONObject("netTime") != null) {
        limit = minOf(limit, 600 / terms.minutes)
    }
    // The hook item's max is treated as minutes when the unit has minutes, and as a count
    // otherwise. A missing device or item, or a max of 0 or less, leaves the limit unchanged.
    offer.optJSONObject("hook")?.let { hook ->
        val item = hookEndpoint(state, hook.optString("deviceID"))
            ?.objects("items")
            ?.firstOrNull { it.optString("id") == hook.optString("item") }
        val maximum = item?.optLong("max") ?: 0L
        if (maximum > 0) {
            limit = minOf(limit, if (terms.minutes > 0) maximum / terms.minutes else maximum)
        }
    }
    if (rewardUsesDailyAllowance(offer)) {
        state.optJSONObject("tvDaily")?.let { daily ->
            limit = minOf(limit, daily.optLong("remainingMinutes").coerceAtLeast(0) / terms.minutes)
        }
    }
    // Without quantity support, the result is only 0 or 1.
    return if (state.optBoolean("supportsRewardQuantities")) limit else minOf(1L, limit)
}

/**
 * Returns null for an empty day. Otherwise it sums the cost of non-cancelled orders whose
 * createdAt maps to that day, so 0 means nothing was spent.
 */
fun rewardDailySpent(state: JSONObject, day: String): Long? {
    if (day.isEmpty()) {
        return null
    }
    return state.objects("orders").filter {
        it.optString("status") != "cancelled" && shanghaiDay(it.optString("createdAt")) == day
    }.sumOf { it.optLong("cost") }
}

/**
 * Uses the same pending rules as rewardResultNotice, and also counts a pending appDelivery.
 */
fun rewardHasPendingDevice(state: JSONObject): Boolean {
    return state.objects("orders").any { order ->
        listOf("pending", "cancelling").contains(order.optJSONObject("tvDelivery")?.optString("status")) ||
            order.optJSONObject("appDelivery")?.optString("status") == "pending" ||
            order.optJSONObject("netDelivery")?.optString("status") == "pending" ||
            order.optJSONObject("hookDelivery")?.optString("status") == "pending"
    }
}

/**
 * The first object present decides the text, checked in this order: code, TV, app, network, hook.
 * For netTime, the status comes from netDelivery, and a missing delivery reads as still
 * confirming.
 */
fun rewardOrderStatus(order: JSONObject): String {
    if (order.optJSONObject("switchCode") != null) {
        return "验证码已领取，输入后生效"
    }
    order.optJSONObject("tvDelivery")?.let {
        return when (it.optString("status")) {
            "applied" -> "电视已解锁"
            "expired" -> "本次观看已结束"
            "revoked" -> "本次观看已关闭"
            "cancelled" -> "未能解锁 · 积分已退回"
            else -> "正在确认电视解锁"
        }
    }
    order.optJSONObject("appDelivery")?.let {
        return when (it.optString("status")) {
            "applied" -> "App 时间已开启"
            "expired" -> "本次 App 时间已结束"
            "revoked" -> "本次 App 时间已关闭"
            "cancelled" -> "未能开启 · 积分已退回"
            else -> "正在确认 App 时间"
        }
    }
    order.optJSONObject("netTime")?.let {
        return when (order.optJSONObject("netDelivery")?.optString("status")) {
            "applied" -> "已解锁上网"
            "expired" -> "本次上网已结束"
            "revoked" -> "本次上网已关闭"
            "cancelled" -> "未能解锁 · 积分已退回"
            else -> "正在确认上网解锁"
        }
    }
    if (order.optJSONObject("hook") != null) {
        return when (order.optJSONObject("hookDelivery")?.optString("status")) {
            "fulfilled" -> "已兑现"
            "cancelled" -> "未能兑现 · 积分已退回"
            else -> "正在确认兑换"
        }
    }
    // Parent-handled rewards (no appTime and zero tvMinutes) that are pending or fulfilled all
    // read as simply redeemed.
    if (
        order.optJSONObject("appTime") == null &&
        order.optLong("tvMinutes") == 0L &&
        listOf("pending", "fulfilled").contains(order.optString("status"))
    ) {
        return "已兑换"
    }
    return if (order.optString("status") == "cancelled") {
        "已取消 · 积分已退回"
    } else if (order.optString("status") == "fulfilled") {
        if (order.optLong("tvMinutes") > 0) {
            "已记录 · ${order.optLong("tvMinutes")} 分钟电视时间"
        } else {
            "已兑现"
        }
    } else {
        "正在确认兑换"
    }
}

// Percent-encodes the UTF-8 bytes of the value, keeping only unreserved characters (A-Z, a-z, 0-9, -._~).
fun rewardQuery(value: String): String {
    // Encodes each UTF-8 byte on its own. A space becomes %20, and a two-byte character becomes
    // two %XX groups.
    return value.encodeToByteArray().joinToString("") { byte ->
        val scalar = byte.toInt() and 0xFF
        // The 0xFF mask maps signed bytes into 0..255, so bytes of multi-byte characters never
        // match the ASCII ranges.
        if (scalar in 65..90 || scalar in 97..122 || scalar in 48..57 || scalar in listOf(45, 46, 95, 126)) {
            scalar.toChar().toString()
        } else {
            "%${scalar.toString(16).uppercase().padStart(2, '0')}"
        }
    }
}

// The same, in the extension form that callers use.
@JvmName("rewardQueryOf")
fun String.rewardQuery(): String = rewardQuery(this)
