/*
 * Drives app locking on Harmony devices from reward state: it keeps a per-device journal of
 * controls (chosen app tokens per owner) and leases (one per app-time order), persists it through
 * the native port, and pushes a block plan to the native layer. Every public operation is queued
 * through controlled, so steps run one at a time, each usually as status, then load, then an edit
 * of the journal, then save, then apply. Shared state (journal, access, now, uptime) is only
 * touched inside those steps. Phase changes on leases produce receipts, which sendReceipts reports
 * to the server one at a time until each is acknowledged.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// 鸿蒙设备上的 App 锁定：维护本机管理记录，按奖励订单锁定和解锁 App，并回传回执。
internal class LearningAppLock(
    private val port: NativePort,
    private val ownerOf: () -> String?,
    private val childOf: () -> String,
    private val clock: () -> Long,
    private val http: (String, JSONObject?, (JSONObject) -> Unit) -> Unit,
    private val rewardsVisible: () -> Boolean,
    private val platform: () -> String = { ClientIdentity.platform },
    private val notify: () -> Unit
) {
    // Parsed journal; null when nothing is stored yet, when parsing failed, or after a failed
    // save.
    var journal: AppLockJournal? = null
        private set
    // True once a load reply was ok; cleared by a failed save so the next load reads storage
    // again.
    var loaded = false
        private set
    // Set when stored text exists but would not parse; while true, save refuses to write, so that
    // text is never overwritten.
    var damaged = false
        private set
    var supported = false
        private set
    // One of "unknown", "unsupported" or the native access string such as "granted", "denied" or
    // "init", rewritten on every status call.
    var access = "unknown"
        private set
    var tablet = false
        private set
    // Device wall clock and uptime from the last status reply that had a positive now; leases and
    // the block plan are computed against these.
    private var now = 0L
    private var uptime = 0L
    // Time of the last tick-driven refresh, used to throttle tick to once per 20 seconds.
    private var lastSync = 0L
    private var previousInstallations = emptySet<String>()
    // Device ID for which the installation history was last read successfully, so it is fetched
    // again only when the ID changes.
    private var historyFor: String? = null
    // True while queued work is running; reset when the queue drains.
    var busy = false
        private set
    // Incremented on every queue drain so observers can tell a new state apart.
    var revision = 0
        private set
    // Serial queue of steps; each step receives a finish callback that starts the next one.
    private val work = ArrayList<((() -> Unit) -> Unit)>()
    private var running = false
    private val scope = "appLock"

    val deviceID get() = journal?.deviceID
    val enabled get() = platform() == "harmony"
    val authorized get() = access == "granted"
    // Choosing apps needs the journal loaded and readable, with native support reported.
    val canPrepareSelection get() = enabled && supported && loaded && !damaged
    private val owner get() = ownerOf()

    // True when any enabled control belongs to someone other than the current owner.
    val anotherOwnerManages: Boolean
        get() = journal?.controls?.values?.any { it.enabled && it.owner != owner } == true

    enum class Attention { AccessOff, AccessWasOff }

    // AccessOff takes priority: the journal still manages apps while permission is denied or not
    // yet given; otherwise a recorded incident means access was switched off earlier.
    val attention: Attention?
        get() {
            val item = journal ?: return null
            if (item.managing && supported && access in listOf("denied", "init")) return Attention.AccessOff
            if (item.incident != null) return Attention.AccessWasOff
            return null
        }

    // True for an ID listed as an earlier installation of this app, but never for this device's
    // current ID.
    fun isPreviousInstallation(id: String): Boolean = enabled && id != deviceID && id in previousInstallations

    // A control counts as selected while enabled or while it still waits for the server to confirm
    // its offer.
    fun selections(owner: String? = this.owner): List<AppLockControl> =
        journal?.controls?.values?.filter { it.owner == owner && (it.enabled || it.pendingOfferID != null) }.orEmpty()

    fun selection(controlID: String, owner: String? = this.owner): AppLockControl? =
        journal?.controls?.get(controlID)?.takeIf { it.owner == owner && (it.enabled || it.pendingOfferID != null) }

    // Returns null for offers without appTime, since only app-time offers are checked. The checks
    // run in order and the first failure wins: platform, server support, stale installation,
    // loaded journal and matching device, permission, an active confirmed control, then any
    // pending or applied delivery for this device, which blocks a second redemption.
    fun unavailableReason(offer: JSONObject, state: JSONObject?): String? {
        val target = offer.optJSONObject("appTime") ?: return null
        if (!enabled) return "请在已支持的设备兑换 App 时间"
        if (state == null || !state.optBoolean("supportsAppTimeRedemption")) return "请刷新奖励后再试"
        if (isPreviousInstallation(target.optString("deviceID"))) return "请家长重新连接这项 App 奖励"
        // With no journal yet, the message depends on whether loading has finished.
        val current = deviceID ?: return if (loaded) "请在${target.optString("deviceName").ifEmpty { "原设备" }}上兑换" else "正在读取本机 App 管理记录"
        if (target.optString("deviceID") != current || owner == null) return "请在${target.optString("deviceName").ifEmpty { "原设备" }}上兑换"
        if (!authorized) return "请家长恢复 App 锁定权限"
        val active = selection(target.optString("controlID")) ?: return "请家长先设置 App"
        if (!active.enabled || active.pendingOfferID != null) return "请家长先设置 App"
        val unfinished = objects(state, "orders").any { order ->
            val appDelivery = order.optJSONObject("appDelivery") ?: return@any false
            appDelivery.optString("deviceID") == current && appDelivery.optString("status") in listOf("pending", "applied")
        }
        return if (unfinished) "本次时间尚未结束或确认" else null
    }

    val incidentAt: Long? get() = journal?.incident?.at

    // Syncs the journal with a fetched reward state; receivedAt is the local clock when that state
    // arrived and is used to age the server time.
    fun consume(state: JSONObject, receivedAt: Long) {
        // Ignored off Harmony, when the server lacks app-time support, with no owner, or when the
        // state belongs to another child.
        if (!enabled || !state.optBoolean("supportsAppTimeRedemption")) return
        val active = owner ?: return
        if (state.optString("childID") != childOf()) return
        controlled { finish ->
            status {
                load {
                    val current = journal
                    if (current == null || damaged || !supported) return@load finish()
                    val available = objects(state, "offers")
                        .filter { it.optJSONObject("appTime")?.optString("deviceID") == current.deviceID }
                    // For each of the owner's controls: a pending control is confirmed once an
                    // offer for this device names both its pending offer ID and its control ID; an
                    // enabled control that no offer references any more is stopped.
                    current.controls.values.filter { it.owner == active }.forEach { control ->
                        val offerID = control.pendingOfferID
                        if (offerID != null && available.any {
                                it.optString("id") == offerID &&
                                    it.optJSONObject("appTime")?.optString("controlID") == control.id
                            }
                        ) {
                            control.pendingOfferID = null
                            control.enabled = true
                            return@forEach
                        }
                        if (control.enabled && available.none { it.optJSONObject("appTime")?.optString("controlID") == control.id }) {
                            stop(current, control)
                        }
                    }
                    reconcile(active)
                    // Server time is moved forward by the local time spent since receipt, e.g.
                    // serverTime 10:00:00 with receivedAt 1000 and clock 4000 gives 10:00:03;
                    // negative gaps count as zero.
                    val serverNow = routerInstant(state.optString("serverTime"))
                        ?.let { it + (clock() - receivedAt).coerceAtLeast(0L) }
                    // Only pending orders for this device that have no lease yet become new
                    // leases. Non-pending orders are used only to end a live lease: cancelled,
                    // expired or revoked turns a prepared lease into notApplied, otherwise into
                    // expired or revoked.
                    val candidates = objects(state, "orders").filter { order ->
                        val appDelivery = order.optJSONObject("appDelivery") ?: return@filter false
                        if (appDelivery.optString("deviceID") != current.deviceID) return@filter false
                        val existing = current.leases[order.optString("id")]
                        if (appDelivery.optString("status") != "pending") {
                            if (existing?.live == true && appDelivery.optString("status") in listOf("cancelled", "expired", "revoked")) {
                                existing.phase = when {
                                    existing.phase == "prepared" -> "notApplied"
                                    appDelivery.optString("status") == "expired" -> "expired"
                                    else -> "revoked"
                                }
                            }
                            return@filter false
                        }
                        existing == null
                    }
                    // The control and lease edits are saved first; a failed save ends the step
                    // without opening leases.
                    save { saved ->
                        if (!saved) return@save finish()
                        open(candidates, active, serverNow) { apply { save { finish() } } }
                    }
                }
            }
        }
        // Queued after the sync step, so receipts for phases changed there are sent once it
        // finishes.
        sendReceipts()
    }

    // Re-reads status and storage, re-evaluates leases and re-applies the plan without server
    // data.
    fun refresh(endSession: Boolean = false) {
        if (!enabled) return
        val expected = owner
        controlled { finish ->
            status {
                load {
                    val current = journal
                    if (current == null) return@load finish()
                    // Without a current owner, endSession makes the journal ownerless; otherwise
                    // the last stored owner is kept.
                    reconcile(expected ?: if (endSession) null else current.activeOwner)
                    save { apply { finish() } }
                }
            }
        }
        sendReceipts()
    }

    fun tick() {
        // Runs at most every 20 seconds and only while someone is signed in.
        if (!enabled || owner == null || clock() - lastSync < 20_000) return
        val activeOwner = owner!!
        // A refresh is only worth it before the first load, or while the owner has active or
        // pending controls or unsent receipts.
        if (!loaded || journal?.controls?.values?.any {
                it.owner == activeOwner && (it.enabled || it.pendingOfferID != null)
            } == true || receipts(activeOwner).isNotEmpty()
        ) {
            lastSync = clock()
            val idle = !busy
            refresh()
            // Fetches rewards itself only when the rewards view is not showing them and the queue
            // is idle; the reply is dropped if the child changed in the meantime or the body is
            // not valid JSON.
            if (!rewardsVisible() && idle) {
                val child = childOf()
                http("rewards?childID=$child", null) { response ->
                    val body = response.takeIf { it.optInt("status") in 200..299 }?.optString("body")
                    val state = runCatching { body?.let(::JSONObject) }.getOrNull()
                    if (state != null && child == childOf()) {
                        consume(state, clock())
                    }
                }
            }
        }
    }

    // Calls done with null on success or with a message to show.
    fun authorize(done: (String?) -> Unit) {
        if (!enabled) return done("这台设备不支持锁定 App。")
        val active = owner
        controlled { finish ->
            status {
                load {
                    // Nothing to ask for when status already reports granted access.
                    if (authorized) {
                        finish()
                        return@load done(null)
                    }
                    // Saved before the native prompt so the journal reflects the pre-prompt access
                    // state.
                    reconcile(active)
                    save {
                        port.call("appLockAuthorize", obj()) { response ->
                            status {
                                // Status is read again after the prompt because the prompt's reply
                                // alone does not update access; reply code 1019000003 yields no
                                // message.
                                if (!authorized) {
                                    finish()
                                    return@status done(
                                        if (response.optInt("code") != 1019000003) "未能允许锁定 App，请在弹出的页面里同意。" else null
                                    )
                                }
                                // Granted access clears any earlier incident before leases are
                                // re-evaluated and the plan applied.
                                journal?.incident = null
                                reconcile(active)
                                save { apply { finish(); done(null) } }
                            }
                        }
                    }
                }
            }
        }
    }

    // Returns null unless the picker reports ok with a token array; blank tokens are dropped and
    // duplicates removed.
    fun pick(current: List<String>, done: (List<String>?) -> Unit) {
        if (!enabled) return done(null)
        port.call("appLockPick", obj("tokens" to arr(current))) {
            val tokens = it.optJSONArray("tokens")
            done(if (it.optBoolean("ok") && tokens != null)
                it.strings("tokens").filter(String::isNotEmpty).distinct()
            else null)
        }
    }

    // Only shows a preview; the reply is ignored.
    fun show(tokens: List<String>) {
        if (enabled && tokens.isNotEmpty()) {
            port.call(
                "appLockShow",
                obj("tokens" to arr(tokens), "subtitle" to "这项奖励锁定的 App")
            ) {}
        }
    }

    // Creates a new control for an offer being set up and returns the device data the server
    // needs, or an error message.
    fun prepareSelection(
        tokens: List<String>,
        minutes: Long,
        offerID: String,
        replacingControlID: String?,
        done: (JSONObject?, String?) -> Unit
    ) {
        // Selection errors from appLockSelectionError are reported before any queued work.
        val active = owner ?: return done(null, "请回到当前学员的奖励设置后重试。")
        appLockSelectionError(tokens)?.let { return done(null, it) }
        controlled { finish ->
            status {
                load {
                    if (!supported || damaged || !loaded) {
                        finish()
                        return@load done(null, "本机 App 管理记录暂不可用，请稍后重试；不会覆盖原记录。")
                    }
                    if (!authorized) {
                        finish()
                        return@load done(null, "请先允许锁定 App。")
                    }
                    // Two fresh IDs: the first names the device if no journal exists yet, the
                    // second names the new control.
                    port.call("uuid", obj()) { localID ->
                        port.call("uuid", obj()) { controlID ->
                            val local = localID.optString("value")
                            val control = controlID.optString("value")
                            if (!localID.optBoolean("ok") || !controlID.optBoolean("ok") || local.isEmpty() || control.isEmpty()) {
                                finish()
                                return@call done(null, "未能准备 App 选择，请重试。")
                            }
                            var current = journal ?: AppLockJournal(local)
                            journal = current
                            // Checks in order: another owner already manages this device; the
                            // control being replaced belongs to someone else; a replacement while
                            // any lease is live or has an unacknowledged receipt; more than 100
                            // distinct apps across the new tokens and other enabled controls, e.g.
                            // 60 new plus 50 existing with 10 shared gives 100 and passes, while
                            // 101 fails.
                            val problem = when {
                                current.controls.values.any { it.enabled && it.owner != active } ->
                                    "请在设置这项奖励的设备和账号上操作。"
                                replacingControlID?.let(current.controls::get)?.let { it.owner != active } == true ->
                                    "请在设置这项奖励的设备和账号上操作。"
                                replacingControlID != null && current.leases.values.any { lease ->
                                    lease.live || lease.receipt != null && lease.acknowledgedPhase != lease.phase
                                } -> "请等本次 App 时间结束并确认后再修改。"
                                (tokens + current.controls.values.filter {
                                    it.enabled && it.id != replacingControlID
                                }.flatMap(AppLockControl::tokens)).distinct().size > 100 ->
                                    "这台设备最多管理 100 个 App，请减少选择。"
                                else -> null
                            }
                            if (problem != null) {
                                // A journal created just for this attempt is dropped so nothing
                                // empty gets saved.
                                if (current.controls.isEmpty() && current.leases.isEmpty()) journal = null
                                finish()
                                return@call done(null, problem)
                            }
                            current.activeOwner = active
                            // The control starts disabled with the offer ID pending; consume
                            // enables it once the server's offer refers to it.
                            current.controls[control] = AppLockControl(control, active, tokens, false, offerID)
                            save { saved ->
                                finish()
                                if (!saved) done(null, "未能保存本机 App 选择，请重试。") else done(
                                    obj(
                                        "deviceID" to current.deviceID,
                                        "controlID" to control,
                                        "deviceName" to appLockDeviceName(tablet),
                                        "minutes" to minutes
                                    ), null
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Ends management of one of the owner's controls and re-applies the plan so its apps unlock.
    fun stopManaging(controlID: String, done: (String?) -> Unit) {
        val active = owner ?: return done("请回到当前学员的奖励设置后重试。")
        controlled { finish ->
            status {
                load {
                    val current = journal
                    val control = current?.controls?.get(controlID)
                    if (current == null || control == null || control.owner != active) {
                        finish()
                        return@load done("请在设置这项奖励的设备和账号上操作。")
                    }
                    stop(current, control)
                    save { saved ->
                        if (!saved) {
                            finish()
                            return@save done("未能保存，请重试。")
                        }
                        apply { finish(); done(null) }
                    }
                }
            }
        }
        sendReceipts()
    }

    // Clears the recorded incident without asking native status first.
    fun acknowledgeIncident() {
        controlled { finish ->
            load {
                if (journal?.incident == null) return@load finish()
                journal?.incident = null
                save { finish() }
            }
        }
    }

    // Lets the next tick refresh immediately.
    fun reset() {
        lastSync = 0L
    }

    private fun changed() {
        revision++
        notify()
    }

    // Appends a step and starts the queue only if nothing is running, so steps never overlap.
    private fun controlled(step: (() -> Unit) -> Unit) {
        work += step
        if (!running) runNext()
    }

    // An empty queue marks work finished and notifies observers.
    private fun runNext() {
        if (work.isEmpty()) {
            running = false
            busy = false
            changed()
            return
        }
        running = true
        busy = true
        val step = work.removeAt(0)
        var done = false
        // The done flag makes a repeated finish call harmless, so the next step starts only once.
        step { if (!done) { done = true; runNext() } }
    }

    // Refreshes support, access and clocks; a reported switch-off time is recorded as an
    // access-off event only while the journal manages apps.
    private fun status(done: () -> Unit) {
        port.call("appLockStatus", obj()) {
            supported = it.optBoolean("ok") && it.optBoolean("supported")
            // A failed call gives "unknown", unsupported devices give "unsupported", and otherwise
            // the native access string is used, with empty treated as unknown.
            access = if (!it.optBoolean("ok")) "unknown" else if (!supported) "unsupported" else it.optString("access").ifEmpty { "unknown" }
            tablet = it.optBoolean("tablet")
            if (it.optLong("now") > 0) {
                now = it.optLong("now")
                uptime = it.optLong("uptime")
            }
            val switchedOffAt = it.optLong("switchedOffAt")
            if (switchedOffAt > 0 && journal?.managing == true) journal?.accessOff(switchedOffAt)
            done()
        }
    }

    // Storage is read only until one load succeeds; later calls only re-check the installation
    // history.
    private fun load(done: () -> Unit) {
        if (loaded) return syncInstallationHistory(done)
        port.call("load", obj("scope" to scope, "key" to "journal")) {
            if (it.optBoolean("ok")) {
                val saved = it.optString("value")
                journal = saved.takeIf(String::isNotEmpty)?.let { value -> AppLockJournal.from(value) }
                // An empty stored value means no journal; non-empty text that does not parse marks
                // the journal damaged.
                damaged = saved.isNotEmpty() && journal == null
                loaded = true
            }
            if (loaded) syncInstallationHistory(done) else done()
        }
    }

    // Skipped when unsupported, damaged, or already read for this device ID; a failed reply leaves
    // historyFor unset so it is retried.
    private fun syncInstallationHistory(done: () -> Unit) {
        val current = deviceID.orEmpty()
        if (!supported || damaged || historyFor == current) return done()
        port.call("appLockInstallationHistory", obj("deviceID" to current)) {
            // 回复里没有历史时保留之前读取的结果。
            if (it.has("previousInstallations")) {
                previousInstallations = it.strings("previousInstallations").toSet()
            }
            if (it.optBoolean("ok")) {
                historyFor = current
                done()
            } else done()
        }
    }

    // Reports true without writing when there is no journal, and false when damaged.
    private fun save(done: (Boolean) -> Unit) {
        val current = journal
        if (current == null) return done(true)
        if (damaged) return done(false)
        port.call(
            "save",
            obj("scope" to scope, "key" to "journal", "value" to current.json().toString())
        ) { response ->
            if (response.optBoolean("ok")) syncInstallationHistory { done(true) }
            else {
                // After a failed write the in-memory journal is discarded so the next load
                // re-reads what storage really holds.
                loaded = false
                journal = null
                done(false)
            }
        }
    }

    // Reports false without calling native code when there is no journal or access is not granted.
    private fun apply(done: (Boolean) -> Unit) {
        val current = journal
        if (current == null || !authorized) return done(false)
        // The plan is built from the current journal using the device time and uptime from the
        // last status.
        val plan = appLockPlan(current, now, uptime)
        port.call(
            "appLockApply",
            obj(
                "blocked" to arr(plan.blocked),
                "relocks" to arr(plan.relocks.map(AppLockRelock::json)),
                "prefix" to "ddt_lease_"
            )
        ) {
            // A denial reported here updates access at once, without waiting for the next status
            // call.
            if (it.optString("access") == "denied") access = "denied"
            done(it.optBoolean("ok"))
        }
    }

    // Does nothing while access is unknown, so a failed status call cannot drop the owner. Without
    // granted access the active owner becomes null and each lease is recovered as not owned;
    // losing access while managing records an access-off event.
    private fun reconcile(owner: String?) {
        val current = journal ?: return
        if (access == "unknown") return
        val effectiveOwner = if (authorized) owner else null
        current.activeOwner = effectiveOwner
        current.leases.values.forEach { it.recover(now, uptime, it.owner == effectiveOwner) }
        if (!authorized && current.managing) current.accessOff(now)
    }

    // Disables the control and ends its leases: prepared becomes notApplied, applied or attempted
    // becomes revoked, other phases stay.
    private fun stop(current: AppLockJournal, control: AppLockControl) {
        control.enabled = false
        control.pendingOfferID = null
        current.leases.values.filter { it.controlID == control.id }.forEach { lease ->
            when {
                lease.phase == "prepared" -> lease.phase = "notApplied"
                lease.phase in listOf("applied", "attempted") -> lease.phase = "revoked"
            }
        }
    }

    // Opens leases one order at a time, recursing on the rest.
    private fun open(orders: List<JSONObject>, owner: String, serverNow: Long?, done: () -> Unit) {
        val current = journal
        val order = orders.firstOrNull()
        if (current == null || order == null) return done()
        val rest = orders.drop(1)
        val appDelivery = order.optJSONObject("appDelivery")!!
        val start = routerInstant(appDelivery.optString("startsAt"))
        val end = routerInstant(appDelivery.optString("endsAt"))
        // Orders with unreadable start or end times, or with no server time, are skipped without a
        // lease.
        if (start == null || end == null || serverNow == null) return open(rest, owner, serverNow, done)
        val lease = AppLockLease.create(
            order.optString("id"),
            appDelivery.optString("controlID"),
            owner,
            start,
            end,
            serverNow,
            now,
            uptime
        )
        current.leases[lease.orderID] = lease
        val control = current.controls[lease.controlID]
        // Applied only with access granted, an enabled control owned by this owner, at least 5
        // seconds left and a relock time still ahead.
        val appliable = authorized && control?.run { enabled && this.owner == owner } == true &&
            lease.remainingAtPreparation >= 5_000 && lease.relockAt > now
        if (!appliable) {
            lease.phase = "notApplied"
            return save { open(rest, owner, serverNow, done) }
        }
        // Each phase is saved before the next step (attempted, then applied), so the stored phase
        // shows how far applying got; any failed save stops the chain and leaves the remaining
        // orders for a later sync.
        save { prepared ->
            if (!prepared) return@save done()
            lease.phase = "attempted"
            save { saved ->
                if (!saved) return@save done()
                lease.phase = "applied"
                apply { applied ->
                    if (!applied) lease.phase = "notApplied"
                    save { persisted ->
                        if (!persisted) return@save done()
                        // After a failed apply the lease is stored as notApplied and the plan is
                        // applied again without it before moving on.
                        if (applied) open(rest, owner, serverNow, done) else apply { open(rest, owner, serverNow, done) }
                    }
                }
            }
        }
    }

    // Sends one receipt per queued step and queues another while receipts remain.
    private fun sendReceipts() {
        val active = owner ?: return
        val child = childOf()
        controlled { finish ->
            val current = journal
            val lease = receipts(active).firstOrNull()
            if (current == null || lease == null) return@controlled finish()
            val phase = lease.receipt!!
            http(
                "rewards/orders/${lease.orderID}/app-receipt",
                obj(
                    "childID" to child,
                    "deviceID" to current.deviceID,
                    "controlID" to lease.controlID,
                    "phase" to phase
                )
            ) {
                val ok = it.optInt("status") in 200..299
                // The receipt counts as acknowledged only if the owner, the journal instance and
                // the lease phase are all unchanged since sending; otherwise it stays pending for
                // a later send.
                if (ok && this.owner == active && journal === current && lease.phase == phase) {
                    lease.acknowledgedPhase = phase
                    save { saved -> if (saved && receipts(active).isNotEmpty()) sendReceipts(); finish() }
                } else finish()
            }
        }
    }

    // Leases of this owner whose receipt phase has not been acknowledged yet.
    private fun receipts(owner: String) = journal?.leases?.values
        ?.filter { it.owner == owner && it.receipt != null && it.acknowledgedPhase != it.phase }
        .orEmpty()
}
