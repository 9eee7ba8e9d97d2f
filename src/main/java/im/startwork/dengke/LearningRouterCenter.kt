/*
 * The router center: the family's routers (controllers) as the center lists them, the commands
 * and changes sent to them, their software updates and recent domains, and the setup of a new
 * router on the local network (find it, give it an uplink, wait for the uplink, pair and name it).
 * Every request goes through http, local ones to the router at /local/v1/, center ones to /v1/.
 * epoch is bumped by reset and suspend; replies of an older epoch or another key drop themselves.
 *
 * Patterns for a device ID (4–40 letters, digits or hyphens) and a setup network name with a
 * four-character uppercase-or-digit suffix.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal val routerSetupDeviceID =
    Regex("[A-Za-z0-9-]{4,40}")
val routerSetupSSID =
    Regex("DDT-Setup-[0-9A-Z]{4}")

class LearningRouterCenter(
    private val http: (local: Boolean, path: String, body: JSONObject?, done: (JSONObject) -> Unit) -> Unit,
    private val key: () -> String,
    private val enabled: () -> Boolean,
    private val clock: () -> Long,
    private val changed: () -> Unit,
) {
    /** An uplink wait that a reopened setup screen can pick up again. */
    class PendingUplink internal constructor(
        internal val key: String,
        internal val candidate: JSONObject,
        internal val pairing: JSONObject?,
        internal val mode: String,
        internal val hidden: Boolean,
        internal val startedAt: Long,
    )

    /** Lets setup look for routers among the phone's setup networks when none answers directly. */
    var useSetupInventory = false
    /** While true, the uplink wait does not ask the router (the phone is on another network). */
    var holdUplinkPoll: () -> Boolean = { false }
    /** Runs a callback after a delay in milliseconds; the page sets it to its timer. */
    var scheduleConfirmationWake: (Int, () -> Unit) -> Unit = { _, _ -> }

    var version = 0
        private set
    var epoch = 0
        private set
    var busy = false
        private set
    var loading = false
        private set
    var loaded = false
        private set
    var notice = ""
        private set
    var controllers: List<JSONObject> = emptyList()
        private set
    var candidate: JSONObject? = null
        private set
    var pairing: JSONObject? = null
        private set
    /** "" while the candidate is online, "uplink" while it needs one, "bind" once its owner confirmed. */
    var pairingStage = ""
        private set
    var networks: List<JSONObject> = emptyList()
        private set
    var foundBoundRouter = false
        private set
    var manageableNearbyRouterID: String? = null
        private set
    internal var setupChoices: List<RouterSetupChoice> = emptyList()
        private set
    var uplinkUncertain = false
        private set
    var uplinkAttemptMode = ""
        private set
    var uplinkAttemptHidden = false
        private set
    private var uplinkStartedAt = 0L
    private var uplinkCheckedAt = Long.MIN_VALUE
    private var readAt = Long.MIN_VALUE
    private var owner = ""
    private val updates = mutableMapOf<String, JSONObject>()

    val uplinkWaitedSeconds: Int
        get() = if (uplinkAttemptMode.isEmpty()) 0 else ((clock() - uplinkStartedAt) / 1000).toInt().coerceAtLeast(0)
    /** The router's own Wi-Fi as the phone knows it, for the reconnect advice. */
    val routerWiFi: String
        get() = candidate?.optString("wifiName")?.takeIf { it.isNotEmpty() }?.let { "「$it」" } ?: "路由器的 Wi-Fi"
    /** The router being set up; local requests go to it by this id. */
    val localSetupDeviceID: String?
        get() = candidate?.optString("deviceID")?.takeIf { routerSetupDeviceID.matches(it) }

    private fun update() {
        version += 1
        changed()
    }

    private fun bind() {
        if (owner == key()) return
        reset()
        owner = key()
    }

    private fun current(id: Int) = id == epoch && owner == key() && enabled()

    private fun decode(reply: JSONObject): JSONObject? =
        runCatching { JSONObject(reply.optString("body")) }.getOrNull()

    private fun ok(reply: JSONObject) = reply.optInt("status") in 200..299

    private fun failure(reply: JSONObject, fallback: String): String =
        if (reply.optInt("status") == 0) "连不上网络，请稍后重试。"
        else decode(reply)?.optString("message")?.takeIf { it.isNotEmpty() } ?: fallback

    // The list --------------------------------------------------------------------------------

    /** Reads the controllers again; read hears the failure text when the read fails. */
    fun refresh(force: Boolean = false, read: (String) -> Unit = {}) {
        if (!enabled()) return
        bind()
        if (loading && !force) return
        val id = epoch
        loading = true
        update()
        http(false, "controllers", null) { reply ->
            if (!current(id)) return@http
            loading = false
            readAt = clock()
            val value = decode(reply)?.takeIf { ok(reply) }?.optJSONArray("controllers")
            if (value == null) {
                notice = failure(reply, "路由器暂时无法读取，请稍后重试。")
                update()
                read(notice)
                return@http
            }
            controllers = decode(reply)!!.objects("controllers")
            loaded = true
            notice = ""
            update()
        }
    }

    fun refreshIfStale() {
        if (!enabled() || loading) return
        if (!loaded || owner != key() || clock() - readAt >= 30_000L) refresh()
    }

    /** Called every second: the uplink wait asks the router every three seconds. */
    fun tick() {
        if (!enabled()) return
        if (uplinkUncertain && !busy && !holdUplinkPoll() && !uplinkCheckedWithin(3_000L)) checkUplink()
    }

    /** Whether the router was asked for its uplink within [milliseconds]; Long.MIN_VALUE means not yet. */
    private fun uplinkCheckedWithin(milliseconds: Long) =
        uplinkCheckedAt != Long.MIN_VALUE && clock() - uplinkCheckedAt < milliseconds

    fun later(milliseconds: Int, block: () -> Unit) {
        val id = epoch
        scheduleConfirmationWake(milliseconds) { if (id == epoch) block() }
    }

    /** Sends one command to a router and reads the list again; done runs after a success. */
    fun command(id: String, body: JSONObject, done: () -> Unit = {}) {
        change(id, body) { (success, _) -> if (success) done() }
    }

    fun change(id: String, body: JSONObject, done: (Pair<Boolean, JSONObject?>) -> Unit) {
        if (!enabled() || busy) return
        bind()
        val request = epoch
        busy = true
        notice = ""
        update()
        http(false, "controllers/$id/commands", body) { reply ->
            if (!current(request)) return@http
            busy = false
            if (!ok(reply)) {
                notice = failure(reply, "路由器没有收到这项设置，请稍后重试。")
                update()
                done(false to null)
                return@http
            }
            val value = decode(reply)
            value?.optJSONObject("controller")?.let { changed ->
                controllers = controllers.map { if (it.optString("id") == changed.optString("id")) changed else it }
            }
            update()
            done(true to value?.optJSONObject("result"))
            refresh(true)
        }
    }

    fun acceptManagerInvite(code: String, done: (JSONObject?, String) -> Unit) {
        if (!enabled() || busy) return
        bind()
        val request = epoch
        busy = true
        update()
        http(false, "controllers/manager-invitations/accept", obj("code" to code)) { reply ->
            if (!current(request)) return@http
            busy = false
            val controller = decode(reply)?.takeIf { ok(reply) }?.let { it.optJSONObject("controller") ?: it }
            if (controller == null) {
                update()
                done(null, failure(reply, "邀请码无效或已过期。"))
                return@http
            }
            controllers = controllers.filter { it.optString("id") != controller.optString("id") } + controller
            update()
            done(controller, "")
        }
    }

    fun readSoftwareUpdates(id: String, done: (JSONObject?, String) -> Unit) {
        if (!enabled()) return
        bind()
        val request = epoch
        updates[id]?.let { return done(it, "") }
        http(false, "controllers/$id/software", null) { reply ->
            if (!current(request)) return@http
            val value = decode(reply)?.takeIf { ok(reply) }
            if (value == null) return@http done(null, failure(reply, "暂时无法检查更新。"))
            updates[id] = value
            done(value, "")
        }
    }

    fun forgetSoftwareUpdates(id: String) {
        updates.remove(id)
    }

    fun softwareUpdates(id: String, request: JSONObject, done: (JSONObject?, String) -> Unit) {
        if (!enabled() || busy) return
        bind()
        val sent = epoch
        busy = true
        update()
        http(false, "controllers/$id/software", request) { reply ->
            if (!current(sent)) return@http
            busy = false
            val value = decode(reply)?.takeIf { ok(reply) }
            if (value != null) updates[id] = value
            update()
            done(value, if (value == null) failure(reply, "更新没有开始，请稍后重试。") else "")
        }
    }

    /** Asks for the domains one device reached lately; false when nothing was sent. */
    fun recentDomains(controllerID: String, deviceID: String, done: (JSONObject?, String, Int) -> Unit): Boolean {
        if (!enabled() || controllerID.isEmpty() || deviceID.isEmpty()) return false
        bind()
        val request = epoch
        http(false, "controllers/$controllerID/devices/$deviceID/recent", null) { reply ->
            if (!current(request)) return@http
            val value = decode(reply)?.takeIf { ok(reply) }
            done(value, if (value == null) failure(reply, "最近访问暂时无法读取。") else "", reply.optInt("status"))
        }
        return true
    }

    /** Leaves the screens: replies still out drop themselves, the list stays. */
    fun suspend() {
        epoch += 1
        busy = false
        loading = false
        uplinkUncertain = false
    }

    fun reset() {
        suspend()
        owner = ""
        controllers = emptyList()
        loaded = false
        notice = ""
        updates.clear()
        readAt = Long.MIN_VALUE
        cancelPairing()
        update()
    }

    // Setup of a new router --------------------------------------------------------------------

    /**
     * Asks the router on the local network who it is. An unpaired router becomes the candidate
     * and found runs; a router that already has an owner is reported through foundBoundRouter.
     * With no answer, the setup inventory is offered a setup network to join, else missing runs.
     */
    fun find(found: () -> Unit, missing: () -> Unit, join: (String) -> Unit) {
        if (!enabled() || busy) return
        bind()
        val request = epoch
        busy = true
        foundBoundRouter = false
        manageableNearbyRouterID = null
        notice = ""
        update()
        http(true, "status", null) { reply ->
            if (!current(request)) return@http
            val status = decode(reply)?.takeIf { ok(reply) }
            if (status == null) {
                busy = false
                update()
                val setup = setupChoices.firstOrNull { routerSetupSSID.matches(it.wifiName) }?.wifiName
                if (useSetupInventory && setup != null) join(setup) else missing()
                return@http
            }
            discovered(request, status, found)
        }
    }

    /** find, for the router whose setup network the phone has just joined. */
    fun findJoinedSetupWiFi(name: String, found: () -> Unit, missing: () -> Unit) {
        find(found, missing) { _ -> missing() }
    }

    internal fun selectSetupDevice(choice: RouterSetupChoice, identify: Boolean, found: () -> Unit, done: (String) -> Unit) {
        if (!enabled() || busy || choice.deviceID == null) return
        bind()
        val request = epoch
        if (identify) {
            busy = true
            update()
            http(true, "identify", obj("deviceID" to choice.deviceID)) { reply ->
                if (!current(request)) return@http
                busy = false
                update()
                done(if (ok(reply)) "" else failure(reply, "路由器没有回应，请靠近它再试。"))
            }
            return
        }
        find(found, { done("所选路由器没有回应，请靠近它再试。") }) { }
    }

    private fun discovered(request: Int, status: JSONObject, found: () -> Unit) {
        val controllerID = status.optString("controllerID").takeIf { it.isNotEmpty() && it != "null" }
        if (controllerID != null || status.optBoolean("paired")) {
            busy = false
            foundBoundRouter = true
            manageableNearbyRouterID = controllers.firstOrNull { it.optString("id") == controllerID }?.optString("id")
            update()
            return
        }
        http(true, "setup", obj("deviceID" to status.optString("deviceID"))) { reply ->
            if (!current(request)) return@http
            busy = false
            val setup = decode(reply)?.takeIf { ok(reply) }
            if (setup == null) {
                notice = failure(reply, "路由器没有进入绑定状态，请重启路由器后再试。")
                update()
                return@http
            }
            candidate = candidateOf(setup)
            pairing = setup
            pairingStage = if (setup.optBoolean("online")) "" else "uplink"
            update()
            found()
        }
    }

    private fun candidateOf(status: JSONObject): JSONObject = copyJSON(status).also {
        it.put("uplinkWiFiName", status.optJSONObject("uplink")?.optString("wifiName").orEmpty())
    }

    /** Goes on with the candidate already found. */
    fun confirmDiscovery(found: () -> Unit) {
        if (candidate == null || busy) return
        found()
        update()
    }

    fun clearPairingNotice() {
        if (notice.isEmpty()) return
        notice = ""
        update()
    }

    fun scanWiFi() {
        if (!enabled() || busy || candidate == null) return
        val request = epoch
        busy = true
        networks = emptyList()
        update()
        http(true, "discovery", null) { reply ->
            if (!current(request)) return@http
            busy = false
            val value = decode(reply)?.takeIf { ok(reply) }
            if (value == null) notice = failure(reply, "路由器暂时搜不到 Wi-Fi，请再试一次。")
            else networks = value.objects("networks").filter { !it.optBoolean("own") }.map { network ->
                copyJSON(network).also { it.put("name", network.optString("name").ifEmpty { network.optString("ssid") }) }
            }
            update()
        }
    }

    /** A wired uplink without a name, otherwise the named Wi-Fi (hidden when asked). */
    fun connectUplink(name: String = "", password: String = "", hidden: Boolean = false) {
        val body = if (name.isEmpty()) obj("mode" to "cable")
        else obj("mode" to "wifi", "wifiName" to name, "wifiPassword" to password, "hidden" to hidden)
        startUplink(body, if (name.isEmpty()) "wired" else "wifi", hidden)
    }

    fun connectMainRouter(protocol: String, username: String, password: String) {
        val body = if (protocol == "pppoe") obj("mode" to "pppoe", "username" to username, "password" to password)
        else obj("mode" to "dhcp")
        startUplink(body, "main", false)
    }

    private fun startUplink(body: JSONObject, mode: String, hidden: Boolean) {
        if (!enabled() || busy || candidate == null) return
        val request = epoch
        busy = true
        notice = ""
        uplinkAttemptMode = mode
        uplinkAttemptHidden = hidden
        uplinkStartedAt = clock()
        update()
        http(true, "uplink", body) { reply ->
            if (!current(request)) return@http
            busy = false
            if (reply.optInt("status") == 0 || ok(reply)) {
                // The router switches its uplink now; the phone may lose it for a while, so the
                // answer is checked until the router says it is online.
                uplinkUncertain = true
                uplinkCheckedAt = clock()
                accept(decode(reply))
            } else {
                uplinkAttemptMode = ""
                notice = failure(reply, "路由器没有接受这个上网方式。")
            }
            update()
        }
    }

    private fun accept(uplink: JSONObject?) {
        if (uplink?.optString("state") != "connected") return
        uplinkUncertain = false
        uplinkAttemptMode = ""
        pairingStage = ""
        candidate?.put("uplinkWiFiName", uplink.optString("wifiName"))
        candidate?.put("online", true)
    }

    fun checkUplink() {
        if (!enabled() || busy || candidate == null) return
        val request = epoch
        uplinkCheckedAt = clock()
        http(true, "uplink", null) { reply ->
            if (!current(request)) return@http
            uplinkCheckedAt = clock()
            if (ok(reply)) accept(decode(reply))
            // A hidden network may take up to three minutes, any other up to ninety seconds.
            if (uplinkUncertain && uplinkWaitedSeconds > (if (uplinkAttemptHidden) 180 else 90)) {
                uplinkUncertain = false
                uplinkAttemptMode = ""
                notice = "路由器还没连上网络，请检查后重试。"
            }
            update()
        }
    }

    /** Outside a wait, notices a router that came online by itself (e.g. a cable plugged in). */
    fun watchForUplink() {
        if (pairingStage != "uplink" || busy || uplinkUncertain || candidate == null) return
        if (uplinkCheckedWithin(5_000L)) return
        checkUplink()
    }

    fun abandonUplinkWait() {
        uplinkUncertain = false
        uplinkAttemptMode = ""
        update()
    }

    fun pendingUplink(): PendingUplink? {
        val value = candidate?.takeIf { uplinkUncertain } ?: return null
        return PendingUplink(key(), copyJSON(value), pairing?.let(::copyJSON), uplinkAttemptMode, uplinkAttemptHidden, uplinkStartedAt)
    }

    fun restoreUplink(pending: PendingUplink): Boolean {
        if (!enabled() || pending.key != key()) return false
        bind()
        candidate = copyJSON(pending.candidate)
        pairing = pending.pairing?.let(::copyJSON)
        pairingStage = "uplink"
        uplinkUncertain = true
        uplinkAttemptMode = pending.mode
        uplinkAttemptHidden = pending.hidden
        uplinkStartedAt = pending.startedAt
        uplinkCheckedAt = Long.MIN_VALUE
        update()
        return true
    }

    fun chooseUplink() {
        if (candidate == null || busy) return
        pairingStage = "uplink"
        update()
    }

    fun confirmPairing() {
        if (candidate == null || busy || pairingStage != "") return
        pairingStage = "bind"
        update()
    }

    fun returnToPairingButton() {
        if (pairingStage != "bind") return
        pairingStage = ""
        update()
    }

    /**
     * Pairs the candidate to the family through the center with the router's pairing code and
     * names it; preserve keeps the rules the router had before. done gets the router and whether
     * its rules were kept (null when unknown).
     */
    fun bind(name: String, preserve: Boolean, done: (JSONObject, Boolean?) -> Unit) {
        val setup = pairing ?: return
        if (!enabled() || busy || pairingStage != "bind") return
        val request = epoch
        busy = true
        notice = ""
        update()
        http(false, "controllers", obj(
            "deviceID" to candidate?.optString("deviceID"), "pairingCode" to setup.optString("pairingCode"),
            "name" to name, "preserve" to preserve,
        )) { reply ->
            if (!current(request)) return@http
            busy = false
            val value = decode(reply)?.takeIf { ok(reply) }
            val controller = value?.let { it.optJSONObject("controller") ?: it }
            if (controller == null || controller.optString("id").isEmpty()) {
                notice = failure(reply, "绑定没有成功，请重新开始。")
                update()
                return@http
            }
            controllers = controllers.filter { it.optString("id") != controller.optString("id") } + controller
            val restored = value?.takeIf { it.has("restored") }?.optBoolean("restored")
            cancelPairing()
            loaded = true
            update()
            done(controller, restored)
        }
    }

    fun cancelPairing() {
        candidate = null
        pairing = null
        pairingStage = ""
        networks = emptyList()
        foundBoundRouter = false
        manageableNearbyRouterID = null
        uplinkUncertain = false
        uplinkAttemptMode = ""
        uplinkAttemptHidden = false
    }
}
