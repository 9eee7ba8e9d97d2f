/*
 * Drives a router setup flow from discovery through uplink choice, waiting for the uplink, owner
 * confirmation and naming to binding, while LearningRouterCenter does the device work. The current
 * step is never stored: it is derived on each read from local flags (finding, confirmingOwner,
 * bound) and the center's candidate and pairingStage. Most user actions take the identity string
 * captured when the screen was drawn and do nothing if it no longer matches, so taps from an
 * outdated screen are dropped. Native calls through NativePort number each request and ignore any
 * reply that is not the newest. tick must be called periodically, because discovery retries, the
 * manual hint and the waiting clock only advance there.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * The function parameters are read on every use rather than cached. active gates all work. owner
 * identifies the session, so replies that arrive after it changes are dropped. time supplies the
 * clock for retry, hint and Wi-Fi read deadlines. changed requests a redraw. finish ends the flow
 * with a router id or null.
 */
class LearningRouterBinding(
    private val center: LearningRouterCenter,
    private val active: () -> Boolean,
    private val owner: () -> String,
    private val time: () -> Long,
    private val changed: () -> Unit,
    private val requestFirstPassword: (resume: () -> Unit) -> Boolean = { false },
    private val finish: (String?) -> Unit,
) {
    // Bumped by notifyChanged and reset; because it is part of identity, each bump invalidates
    // every identity captured before it.
    private var visit = 0
    // While true, step stays "find" even if the center already has a candidate;
    // advanceFromDiscovery and restoreUplink clear it, and back from "connected" sets it again.
    private var finding = true
    private var confirmingOwner = false
    // The last pairing object handled by sync, compared by reference so the same object is
    // processed only once.
    private var prepared: JSONObject? = null
    // Set once the user has been asked for permission; it hides the permission card until a reset
    // without keepWiFiPrompt.
    private var wifiAsked = false
    private var scanning = false
    var networksReady = false
        private set
    // Numbers each phone Wi-Fi read so only the newest reply is applied; wifiDue is the earliest
    // time an unrequested read may run again, and readingWifi blocks unrequested reads while one
    // is in flight.
    private var wifiRead = 0
    private var wifiDue = Long.MIN_VALUE
    private var readingWifi = false
    private var pendingUplinkConfirmation: LearningNotice? = null
    // Time of the next scheduled discovery retry; Long.MAX_VALUE means none is pending, and any
    // other value keeps discovering true.
    private var retryAfter = Long.MAX_VALUE
    var showManualWiFiHint = false
        private set
    // Time after which tick may show the manual Wi-Fi hint; it is set 2_000 after a reset or a
    // fresh search.
    private var manualHintDue = Long.MAX_VALUE
    var joiningSetupWiFi = false
        private set
    // Records that a setup hotspot join was attempted, so a later miss shows advice instead of
    // prompting again, and releaseSetupWiFi knows to release the hotspot.
    private var triedJoin = false
    private var setupPort: NativePort? = null
    // Numbers join requests; releaseSetupWiFi also bumps it, so a join reply still in flight is
    // ignored after release.
    private var joinAttempt = 0
    private var hasJoinPermission = false
    private var setupHotspot = ""
    // Quick re-searches left after a successful hotspot join; it is set to 4, so the first miss is
    // followed by up to four more searches, each 1_000 after the previous miss.
    private var discoveryRetries = 0
    // True after joining a named hotspot, so search looks for the router on that hotspot and a
    // final miss reports that the chosen router did not answer.
    private var checkJoinedHotspot = false
    var discoveryMessage = ""
        private set

    init {
        // The center reads this predicate; it is true only while this flow is active, waiting for
        // the uplink, and the phone is on some other network during a non-wired attempt.
        center.holdUplinkPoll = { active() && waiting && holdsChecks }
    }

    var phoneWiFiState = ""
        private set
    private var phoneSSID = ""
    var clockChanged: () -> Unit = {}
    // The last waiting second reported; -1 means not waiting, so re-entering the wait fires
    // clockChanged again even at the same count.
    private var shownSecond = -1

    val wifiPermissionCard: Boolean
        get() = phoneWiFiState == "permission" && !wifiAsked

    val wifiPermissionMissing: Boolean
        get() = phoneWiFiState in setOf("permission", "settings", "locationOff")

    // A plain permission prompt can always be handled in the app; the settings and locationOff
    // states count as fixable only when settings links can be opened.
    fun wifiPermissionFixable(settingsLinks: Boolean): Boolean {
        return phoneWiFiState == "permission" || settingsLinks && wifiPermissionMissing
    }

    fun wifiPermissionProblem(settingsLinks: Boolean): String? = when (phoneWiFiState) {
        "permission" -> "没有位置权限，读不到 Wi-Fi 名称，点此允许"
        "settings" -> if (settingsLinks) "没有位置权限，读不到 Wi-Fi 名称，点此去设置开启"
        else "没有位置权限，读不到 Wi-Fi 名称。可在系统设置的应用权限里为兑兑题开启位置"
        "locationOff" -> if (settingsLinks) "手机定位没开，读不到 Wi-Fi 名称，点此去开启"
        else "手机定位没开，读不到 Wi-Fi 名称。可在系统下拉的快捷开关里打开位置"
        else -> null
    }

    private val routerSSID: String
        get() = center.candidate?.optString("wifiName") ?: ""

    val phoneWiFiName: String?
        get() {
            // An empty phone SSID means nothing is known, so no sentence is shown.
            val ssid = phoneSSID.ifEmpty { null } ?: return null
            // The home network is the derived hidden name in manual mode and the selected network
            // otherwise, falling back to the candidate's uplink name only when that lookup gives
            // null.
            val home = (if (uplink == "manual") manualWiFiName.ifEmpty { null } else selectedNetwork?.optString("name"))
                ?: center.candidate?.optString("uplinkWiFiName")
            // The home wording is used only when the phone is on that network and it is not also
            // the router's own Wi-Fi name.
            if (ssid != routerSSID && ssid == home) return "手机当前连接家里的 Wi-Fi「$ssid」。"
            return "手机当前连接「$ssid」。"
        }

    val waitingHidden: Boolean
        get() = waitingMode == "wifi" && center.uplinkAttemptHidden

    // Hidden Wi-Fi attempts get twice the visible budget (180 against 90); these figures sit
    // beside waitingElapsed, which counts seconds from the center.
    val waitingExpected: Int
        get() = when (waitingMode) {
            "wifi" -> if (waitingHidden) 180 else 90
            "main" -> 75
            else -> 60
        }

    val waitingElapsed: Int
        get() = center.uplinkWaitedSeconds

    val routerWiFiName: String
        get() = routerSSID

    val reconnectHint: String
        get() {
            val router = routerSSID
            if (router.isEmpty()) return "请连接路由器标签上的 Wi-Fi，回到这里再试。"
            // The phone already reports the router's name, so the hint asks the user to wait
            // rather than reconnect.
            if (phoneSSID == router) return "手机连接的 Wi-Fi 名称与路由器一致。请稍等，再检查连接。"
            return "请连接「$router」，回到这里再试。"
        }

    // Gives the router Wi-Fi name only when both names are known and differ, so the phone has to
    // switch back; otherwise null.
    val bindingReconnect: String?
        get() {
            val router = routerSSID
            if (router.isEmpty() || phoneSSID.isEmpty() || phoneSSID == router) return null
            return router
        }

    // Counts as waiting in the uplink step either while the center is unsure whether the uplink
    // came up, or while it is busy with one of the four submit modes; a busy "networks" scan is
    // not waiting.
    val waiting: Boolean
        get() = step == "uplink" && (
            center.uplinkUncertain ||
                (center.busy && uplink in setOf("cable", "main", "password", "manual"))
            )

    // The submit request itself is still running, as opposed to the later uncertain check phase
    // that back may abandon.
    val submitting: Boolean
        get() = waiting && center.busy && !center.uplinkUncertain

    // Prefers the mode the center recorded for the running attempt; otherwise it is inferred from
    // the current uplink screen, where "choose" and "cable" fall to "wired".
    val waitingMode: String
        get() = center.uplinkAttemptMode.ifEmpty {
            when (uplink) {
                "password", "manual", "networks" -> "wifi"
                "main" -> "main"
                else -> "wired"
            }
        }

    val waitingUpstream: String?
        get() = when (uplink) {
            "password" -> selectedNetwork?.optString("name")
            "manual" -> manualWiFiName
            else -> null
        }?.ifEmpty { null }

    // Checked in order: Wi-Fi off, then an unknown phone network (split by whether permission
    // explains it), then an unknown router name. So "router" and "elsewhere" arise only when both
    // names are known; phone "Home" with router "R1" gives "elsewhere".
    val phoneLink: String
        get() = when {
            phoneWiFiState == "wifiOff" -> "off"
            phoneSSID.isEmpty() -> if (wifiPermissionMissing) "permission" else "unknown"
            routerSSID.isEmpty() -> "named"
            phoneSSID == routerSSID -> "router"
            else -> "elsewhere"
        }

    val phoneLinkName: String
        get() = phoneSSID

    // True only when the phone is known to be off the router's network during a Wi-Fi or
    // main-router attempt; a wired attempt never holds checks.
    val holdsChecks: Boolean
        get() = phoneLink == "elsewhere" && waitingMode != "wired"

    fun tick() {
        // Fires the retry scheduled by a search miss once its time has come and the center is
        // idle.
        if (active() && step == "find" && !center.busy && time() >= retryAfter) search()
        // The hint appears only while discovery is still running with no candidate and no
        // already-bound router nearby, and is set just once until search or reset clears it.
        if (active() && step == "find" && discovering && center.candidate == null && !center.foundBoundRouter &&
            !showManualWiFiHint && time() >= manualHintDue
        ) {
            showManualWiFiHint = true
            changed()
        }
        // Reports each new waiting second once; when not waiting the value drops to -1 silently,
        // with no callback.
        val second = if (active() && waiting) waitingElapsed else -1
        if (second != shownSecond) {
            shownSecond = second
            if (second >= 0) clockChanged()
        }
        // Outside a wait, the center is asked on every tick in the find and uplink steps to watch
        // for an uplink.
        if (active() && step in setOf("find", "uplink") && !waiting) center.watchForUplink()
    }

    // A scheduled retry counts as discovering, so selectSetup and finishNearbyBoundRouter stay
    // blocked between retries.
    val discovering: Boolean
        get() = center.busy || joiningSetupWiFi || retryAfter != Long.MAX_VALUE

    // Uplink screen: choose, cable, main, networks, password or manual. main is reachable only
    // from cable, and password and manual only from networks once a scan is ready.
    var uplink = "choose"
        private set
    var selectedNetwork: JSONObject? = null
        private set
    var name = "客厅路由器"
        private set
    var password = ""
        private set
    var manualName = ""
        private set
    var mainProtocol = "dhcp"
        private set
    var broadbandUsername = ""
        private set
    var broadbandPassword = ""
        private set
    var showPassword = false
        private set
    var restore = true
        private set
    var previousName: String? = null
        private set
    var bound: JSONObject? = null
        private set
    var restored: Boolean? = false
        private set
    // Edits call this instead of notifyChanged, so typing does not bump visit or invalidate
    // identities held by other pending actions.
    var inputsChanged: () -> Unit = {}

    val manualWiFiName: String
        get() = routerHiddenWiFiName(manualName)

    // The limit applies to the UTF-8 bytes of the derived name, so 11 three-byte characters (33
    // bytes) count as too long.
    val manualNameTooLong: Boolean
        // Wi-Fi 名称最长 32 字节
        get() = manualWiFiName.encodeToByteArray().size > 32

    // The prompt is exposed only while a connect could actually run; it stays pending but hidden
    // when canConnect turns false.
    val uplinkConfirmation: LearningNotice?
        get() = pendingUplinkConfirmation?.takeIf { canConnect && !center.uplinkUncertain }

    // The order decides precedence: a binding result wins over everything, and owner verification
    // is reached only when the center is in neither the uplink nor the bind stage.
    val step: String
        get() = when {
            bound != null -> "done"
            finding || center.candidate == null -> "find"
            center.pairingStage == "uplink" -> "uplink"
            center.pairingStage == "bind" -> "name"
            confirmingOwner -> "verify"
            else -> "connected"
        }

    // 操作时带上的界面状态标识，不一致的过期操作会被忽略
    val identity: String
        get() = "${owner()}|${center.epoch}|$visit|$step|$uplink|${center.uplinkUncertain}"

    // While the center is unsure about the uplink, connect only rechecks it, so any screen may
    // proceed; otherwise each mode needs its own complete input.
    val canConnect: Boolean
        get() = active() && !center.busy && step == "uplink" && when {
            center.uplinkUncertain -> true
            uplink == "cable" -> true
            uplink == "main" && (
                mainProtocol == "dhcp" ||
                    (broadbandUsername.isNotEmpty() && broadbandPassword.isNotEmpty())
                ) -> true

            uplink == "password" -> {
                val chosen = selectedNetwork
                // An empty password is allowed; otherwise it must be 8 to 63 UTF-8 bytes, so "abc"
                // (3 bytes) is rejected and an eight-letter ASCII password is accepted.
                chosen != null && (password.isEmpty() || (
                    password.encodeToByteArray().size in 8..63
                    ))
            }

            uplink == "manual" -> routerHiddenWiFiProblem(manualName, password) == null
            else -> false
        }

    // An action goes ahead only if nothing in identity has changed since the caller captured it.
    private fun current(expected: String): Boolean {
        return active() && expected == identity
    }

    private fun notifyChanged() {
        visit++
        changed()
    }

    // Returns every field to its opening state and bumps visit, invalidating outstanding
    // identities.
    fun reset(keepWiFiPrompt: Boolean = false) {
        visit++
        finding = true
        confirmingOwner = false
        prepared = null
        scanning = false
        networksReady = false
        // Bumping the counter makes any phone Wi-Fi reply still in flight stale.
        wifiRead++
        wifiDue = Long.MIN_VALUE
        readingWifi = false
        phoneWiFiState = ""
        phoneSSID = ""
        retryAfter = Long.MAX_VALUE
        showManualWiFiHint = false
        // A fresh reset starts the hint delay over.
        manualHintDue = time() + 2_000L
        // With keepWiFiPrompt, the hotspot join state, the permission-asked flag and the discovery
        // message survive, so a restart can rejoin the same hotspot.
        if (!keepWiFiPrompt) {
            wifiAsked = false
            releaseSetupWiFi()
            triedJoin = false
            hasJoinPermission = false
            discoveryMessage = ""
        }
        uplink = "choose"
        selectedNetwork = null
        name = "客厅路由器"
        password = ""
        manualName = ""
        mainProtocol = "dhcp"
        broadbandUsername = ""
        broadbandPassword = ""
        showPassword = false
        pendingUplinkConfirmation = null
        restore = true
        previousName = null
        bound = null
        restored = false
    }

    fun readPhoneWiFi(port: NativePort, now: Long, request: Boolean = false, settingsLinks: Boolean = false) {
        // Reads run only in the four steps before naming; an unrequested read is skipped while
        // another is running or before wifiDue, while a requested read bypasses both.
        if (!active() || step !in setOf("find", "uplink", "connected", "verify") || (!request && (readingWifi || now < wifiDue))) return
        // Computed before wifiAsked is set, because setting it hides the card; the redraw below
        // shows that change at once.
        val firstView = request && wifiPermissionCard
        if (request) {
            wifiAsked = true
        }
        // Any read, requested or not, pushes the next unrequested one 3_000 later.
        wifiDue = now + 3_000L
        readingWifi = true
        val attempt = ++wifiRead
        // Captured so a reply that lands after the session changes is discarded.
        val generation = owner()
        if (firstView) changed()
        port.call("routerWiFiStatus", obj("request" to request, "settings" to settingsLinks)) { reply ->
            // 只处理最新一次读取的回复
            if (attempt != wifiRead) return@call
            // Only the newest reply clears the in-flight flag; a stale one leaves it set until the
            // newest returns.
            readingWifi = false
            if (!active() || generation != owner() || step !in setOf("find", "uplink", "connected", "verify")) return@call
            // A missing state is treated as "unavailable", and the SSID is kept only in the
            // connected state.
            val state = reply.optString("state").ifEmpty { "unavailable" }
            val wifi = if (state == "connected") reply.optString("ssid") else ""
            val previousWiFi = phoneSSID
            val statusChanged = state != phoneWiFiState || wifi != previousWiFi
            phoneWiFiState = state
            phoneSSID = wifi
            // An unchanged status causes no redraw at all.
            if (!statusChanged) return@call
            // A lost or unchanged network, or a busy center, only redraws. A newly named network
            // rechecks an uncertain uplink, reruns discovery when there is no candidate yet or the
            // phone moved from another network, and otherwise redraws.
            if (wifi.isEmpty() || wifi == previousWiFi || center.busy) changed()
            else if (step == "uplink" && center.uplinkUncertain) center.checkUplink()
            else if (step == "find" && (center.candidate == null || previousWiFi.isNotEmpty())) search()
            else changed()
        }
    }

    fun sync() {
        if (!active()) return
        // A scan is finished once the center is no longer busy; this is the only place
        // networksReady turns true.
        if (scanning && !center.busy) {
            scanning = false
            networksReady = true
        }
        // Secrets and uplink inputs are cleared whenever the center leaves the uplink stage,
        // including the pending connection prompt.
        if (center.pairingStage != "uplink") {
            password = ""
            manualName = ""
            broadbandUsername = ""
            broadbandPassword = ""
            showPassword = false
            pendingUplinkConfirmation = null
        }
        val pairing = center.pairing ?: return
        // The same pairing object as last time needs no update.
        if (pairing === prepared) return
        val paired = pairing.optString("previousName").takeIf(String::isNotEmpty)
        // Compares the new pairing with the previous one, before previousName is overwritten; if
        // either the controller or the previous name differs, the name field and restore choice
        // are reset.
        val sameOwner = pairing.optString("controllerID") == prepared?.optString("controllerID") &&
            paired == previousName
        prepared = pairing
        previousName = paired
        if (!sameOwner) {
            name = paired ?: "客厅路由器"
            restore = true
        }
    }

    fun start(port: NativePort, now: Long, keepWiFiPrompt: Boolean = false) {
        if (!active()) return
        // reset must come first: without keepWiFiPrompt it releases the hotspot and clears
        // setupPort, so the port is stored only afterwards.
        reset(keepWiFiPrompt)
        setupPort = port
        // A join still running is left alone; otherwise an allowed join to the remembered hotspot
        // is repeated without a prompt, or discovery starts fresh.
        if (joiningSetupWiFi) changed()
        else if (hasJoinPermission && setupHotspot.isNotEmpty()) joinSetupWiFi(false, setupHotspot)
        else search(joinRequested = hasJoinPermission)
        // This read is unrequested, so it is subject to the usual throttle.
        readPhoneWiFi(port, now)
    }

    // finding is cleared first so the step can leave "find" if the center accepts the pending
    // uplink; on refusal it is set again.
    fun restoreUplink(pending: LearningRouterCenter.PendingUplink): Boolean {
        if (!active()) return false
        finding = false
        if (center.restoreUplink(pending)) return true
        finding = true
        return false
    }

    fun search(expected: String = identity, joinRequested: Boolean = false) {
        if (!current(expected) || center.busy || step != "find" || joiningSetupWiFi) return
        // Only a fresh search, not a scheduled retry or one of the post-join re-searches, restarts
        // the hint delay and hides the hint.
        if (retryAfter == Long.MAX_VALUE && discoveryRetries == 0) {
            showManualWiFiHint = false
            manualHintDue = time() + 2_000L
        }
        // Join permission is consumed by this search and any scheduled retry is cancelled, since
        // this run replaces it.
        hasJoinPermission = false
        retryAfter = Long.MAX_VALUE
        if (joinRequested) discoveryMessage = ""
        val family = owner()

        // Callbacks check this so results arriving after the session or step changed are ignored.
        fun stillHere(): Boolean = active() && owner() == family && step == "find"

        // Handles a discovery miss, in order: spend a quick retry, report a silent joined hotspot,
        // show advice after an earlier join, or try joining the setup hotspot.
        fun missing() {
            if (!stillHere()) return
            // The retry itself is started by tick once retryAfter has passed.
            if (discoveryRetries > 0) {
                discoveryRetries--
                retryAfter = time() + 1_000L
                changed()
                return
            }
            if (checkJoinedHotspot) {
                checkJoinedHotspot = false
                discoveryMessage = "所选路由器没有回应，请靠近它再试。"
                changed()
                return
            }
            if (!joinRequested && triedJoin) {
                if (discoveryMessage.isEmpty()) {
                    discoveryMessage =
                        "路由器尚未回应。请在系统 Wi-Fi 设置中连接路由器，再回到这里查找。"
                }
                changed()
                return
            }
            // Called without a hotspot name.
            joinSetupWiFi(joinRequested)
        }

        // After joining a named hotspot, discovery is confined to that hotspot.
        if (checkJoinedHotspot && setupHotspot.isNotEmpty()) {
            center.findJoinedSetupWiFi(setupHotspot, ::advanceFromDiscovery, ::missing)
            return
        }
        // The third callback offers a hotspot name to join, taken only when a join was requested
        // or none has been tried yet.
        center.find(::advanceFromDiscovery, ::missing) { wifiName ->
            if (stillHere() && (joinRequested || !triedJoin)) joinSetupWiFi(joinRequested, wifiName)
        }
    }

    internal fun selectSetup(choice: RouterSetupChoice, identify: Boolean, expected: String = identity) {
        // The choice must still be one the center offers, and nothing may be discovering.
        if (!current(expected) || step != "find" || discovering || choice !in center.setupChoices) return
        discoveryMessage =
            if (identify) "请留意「${choice.wifiName}」的状态灯。" else ""
        // A choice without a device id can only be joined, and identifying it does nothing beyond
        // showing the message; one with an id goes through the center, and its error callback sets
        // the message.
        if (choice.deviceID == null) {
            if (!identify) joinSetupWiFi(true, choice.wifiName)
        } else {
            center.selectSetupDevice(choice, identify, ::advanceFromDiscovery) { error ->
                discoveryMessage = error.ifEmpty { "「${choice.wifiName}」闪灯已结束。" }
            }
        }
    }

    private fun joinSetupWiFi(prompt: Boolean, name: String = "") {
        // Without a port from start nothing happens and no state changes.
        val port = setupPort ?: return
        triedJoin = true
        hasJoinPermission = false
        setupHotspot = name
        joiningSetupWiFi = true
        // The request number lets a late reply from an earlier join be ignored.
        val request = ++joinAttempt
        changed()
        port.call("routerJoinSetupWiFi", obj("prompt" to prompt, "name" to name)) { reply ->
            if (request != joinAttempt) return@call
            joiningSetupWiFi = false
            discoveryMessage = reply.optString("message")
            val ok = reply.optBoolean("ok")
            // A successful join grants four quick re-searches and, if a name was given, confines
            // discovery to that hotspot.
            if (ok) {
                discoveryRetries = 4
                checkJoinedHotspot = name.isNotEmpty()
            }
            hasJoinPermission = reply.optBoolean("permissionGranted")
            // Still finding: with permission and a name, rejoin without prompting; with neither
            // success nor permission, only redraw; otherwise search again, carrying the
            // permission.
            if (active() && step == "find") {
                if (hasJoinPermission && name.isNotEmpty()) {
                    joinSetupWiFi(false, name)
                } else if (!ok && !hasJoinPermission) {
                    changed()
                } else {
                    search(joinRequested = hasJoinPermission)
                }
            } else {
                changed()
            }
        }
    }

    private fun releaseSetupWiFi() {
        // The hotspot is released on the native side only if a join was ever tried; the local
        // state is cleared regardless.
        if (triedJoin) {
            setupPort?.call("routerReleaseSetupWiFi", obj()) {}
        }
        setupPort = null
        joinAttempt++
        joiningSetupWiFi = false
        hasJoinPermission = false
        discoveryRetries = 0
        setupHotspot = ""
        checkJoinedHotspot = false
    }

    fun next(expected: String = identity) {
        if (!current(expected) || center.busy || step != "find" || center.candidate == null) return
        // The center confirms the current candidate and calls advanceFromDiscovery on success.
        center.confirmDiscovery(::advanceFromDiscovery)
    }

    // Leaving discovery clears its retries and message and opens the uplink choice with no network
    // or password; the resulting step then follows the center's pairing stage.
    private fun advanceFromDiscovery() {
        if (!active()) return
        discoveryRetries = 0
        checkJoinedHotspot = false
        discoveryMessage = ""
        finding = false
        confirmingOwner = false
        uplink = "choose"
        selectedNetwork = null
        password = ""
    }

    fun cable(expected: String = identity) {
        if (!current(expected) || center.busy || step != "uplink" || uplink != "choose") return
        uplink = "cable"
        notifyChanged()
    }

    // dial picks "pppoe" and otherwise "dhcp"; with dhcp no broadband credentials are needed to
    // connect.
    fun main(expected: String = identity, dial: Boolean = false) {
        if (!current(expected) || center.busy || step != "uplink" || uplink != "cable") return
        mainProtocol = if (dial) "pppoe" else "dhcp"
        center.clearPairingNotice()
        uplink = "main"
        notifyChanged()
    }

    fun setMainProtocol(value: String, expected: String = identity) {
        // Inputs are frozen while a submit or uplink check runs and while the confirmation prompt
        // is shown.
        if (!current(expected) || center.busy || center.uplinkUncertain || uplink != "main" || uplinkConfirmation != null) return
        mainProtocol = value
        notifyChanged()
    }

    fun editBroadband(value: String, passwordField: Boolean, expected: String = identity) {
        if (!current(expected) || center.busy || center.uplinkUncertain || uplink != "main" || uplinkConfirmation != null) return
        if (passwordField) broadbandPassword = value
        else broadbandUsername = value
        inputsChanged()
    }

    fun togglePassword(expected: String = identity) {
        if (!current(expected) || center.busy) return
        showPassword = !showPassword
        notifyChanged()
    }

    fun wifi(expected: String = identity) {
        if (current(expected) && !center.busy && step == "uplink" && uplink == "choose") {
            uplink = "networks"
            // scan rechecks the same identity, which still matches because uplink changed without
            // bumping visit.
            scan()
        }
    }

    fun scan(expected: String = identity) {
        if (!current(expected) || center.busy || step != "uplink" || uplink != "networks") return
        // networksReady stays false until sync sees the center idle again.
        networksReady = false
        scanning = true
        center.scanWiFi()
    }

    fun select(network: JSONObject, expected: String = identity) {
        if (!current(expected) || center.busy || step != "uplink" || uplink != "networks" || !networksReady) return
        // Only a network the center actually listed, matched by its JSON text, can be chosen; a
        // copy is kept so later changes to the argument do not reach it.
        if (center.networks.none { it.toString() == network.toString() }) return
        center.clearPairingNotice()
        selectedNetwork = network.copyJSON()
        password = ""
        showPassword = false
        uplink = "password"
        notifyChanged()
    }

    fun manual(expected: String = identity) {
        if (!current(expected) || center.busy || step != "uplink" || uplink != "networks" || !networksReady) return
        center.clearPairingNotice()
        selectedNetwork = null
        manualName = ""
        password = ""
        showPassword = false
        uplink = "manual"
        notifyChanged()
    }

    fun editManualName(value: String, expected: String = identity) {
        if (!current(expected) || center.busy || center.uplinkUncertain || uplink != "manual" || uplinkConfirmation != null) return
        manualName = value
        inputsChanged()
    }

    fun editPassword(value: String, expected: String = identity) {
        if (!current(expected) || center.busy || center.uplinkUncertain || uplink !in setOf("password", "manual") || uplinkConfirmation != null) return
        password = value
        inputsChanged()
    }

    fun editName(value: String, expected: String = identity) {
        if (!current(expected) || center.busy || step != "name") return
        name = value
        inputsChanged()
    }

    fun restore(value: Boolean, expected: String = identity) {
        if (!current(expected) || center.busy || step != "name" || previousName == null) return
        restore = value
        inputsChanged()
    }

    fun requestConnection(expected: String = identity) {
        if (!current(expected) || !canConnect || pendingUplinkConfirmation != null) return
        // Wi-Fi uplinks first show a notice that the phone will drop off the router's Wi-Fi; the
        // connection starts only through confirmConnection.
        if (!center.uplinkUncertain && uplink in setOf("password", "manual")) {
            pendingUplinkConfirmation = LearningNotice(
                "路由器换到家里的 Wi-Fi 时，手机会从它的 Wi-Fi 断开${
                    if (uplink == "manual") "，隐藏的 Wi-Fi 最长约 3 分钟" else "一两分钟"
                }，这不代表连接失败。手机一般会自己连回${center.routerWiFi}；没有连回时，到系统设置里选它，再回到兑兑题，会接着检查。",
                "连接时 Wi-Fi 会断开一下",
                "知道了，开始连接",
                "先不连接",
            )
            notifyChanged()
            return
        }
        connect(expected)
    }

    // Matched by reference, so only the notice currently pending can cancel it.
    fun cancelConnection(expected: LearningNotice) {
        if (pendingUplinkConfirmation !== expected) return
        pendingUplinkConfirmation = null
        notifyChanged()
    }

    // Goes through uplinkConfirmation, so a hidden prompt cannot be confirmed; connect then
    // captures a fresh identity.
    fun confirmConnection(expected: LearningNotice) {
        if (uplinkConfirmation !== expected) return
        pendingUplinkConfirmation = null
        connect()
    }

    fun connect(expected: String = identity) {
        if (!current(expected) || !canConnect) return
        // An uncertain uplink is only rechecked; otherwise the uplink screen picks the center
        // call, and the password branch relies on canConnect having required a selected network.
        if (center.uplinkUncertain) center.checkUplink()
        else if (uplink == "cable") center.connectUplink()
        else if (uplink == "main") center.connectMainRouter(mainProtocol, broadbandUsername, broadbandPassword)
        else if (uplink == "manual") center.connectUplink(manualWiFiName, password, true)
        else center.connectUplink(selectedNetwork!!.optString("name"), password)
    }

    fun chooseUplink(expected: String = identity) {
        if (!current(expected) || center.busy || step != "connected") return
        uplink = "choose"
        // The center is told to reopen the uplink choice.
        center.chooseUplink()
    }

    fun continueBinding(expected: String = identity) {
        if (!current(expected) || center.busy || step != "connected") return
        // Moves the step to "verify" as long as the center stays outside the uplink and bind
        // stages.
        confirmingOwner = true
        notifyChanged()
    }

    fun confirm(expected: String = identity) {
        if (!current(expected) || center.busy || step != "verify") return
        center.confirmPairing()
    }

    fun bind(expected: String = identity) {
        // Runs first so name and previousName reflect the latest pairing before the guard and the
        // request are built.
        sync()
        if (!current(expected) || center.busy || step != "name") return
        // 需要先设置首个口令时，设置完成后会回调重新绑定
        if (requestFirstPassword { bind(expected) }) return
        // Restoring is only possible when the pairing carried a previous name and the user kept
        // restore on.
        val preserve = previousName != null && restore
        // A name of only spaces becomes the default, so "  " is sent as "路由器".
        val name = name.trim().ifEmpty { "路由器" }
        center.bind(name, preserve) { binding, restoreResult ->
            if (!active()) return@bind
            // Binding ends setup, so the hotspot is released and a binding copy is stored; once
            // bound is set, step becomes "done".
            releaseSetupWiFi()
            val result = binding.copyJSON()
            bound = result
            restored = restoreResult
            password = ""
            notifyChanged()
        }
    }

    fun finish(openRouter: Boolean, expected: String = identity) {
        if (!current(expected) || step != "done" || center.busy) return
        // Reaching "done" requires bound to be set, so the router id is read from it.
        finish.invoke(if (openRouter) bound!!.optString("id") else null)
    }

    fun finishNearbyBoundRouter(expected: String) {
        // Allowed only when discovery has stopped and the center found a router that is already
        // bound.
        if (!current(expected) || step != "find" || discovering || !center.foundBoundRouter) return
        finish.invoke(center.manageableNearbyRouterID)
    }

    // true：返回操作已在这里处理
    fun back(): Boolean {
        // Returns false when nothing is handled here: inactive, or on the find step, where back
        // leaves the flow.
        if (!active()) return false
        // An open connection prompt is dismissed first and nothing else changes.
        pendingUplinkConfirmation?.let { cancelConnection(it); return true }
        if (step == "find") return false
        // An uncertain wait is abandoned, but a submit still running is not.
        if (waiting && !submitting) center.abandonUplinkWait()
        // While the center is busy, back is consumed without moving.
        if (center.busy) return true
        center.clearPairingNotice()
        // Each step goes one screen back. From password or manual, back returns to the network
        // list and clears all typed input; from main it returns to cable and clears the broadband
        // fields; from choose it falls back to finding.
        when (step) {
            "done" -> { finish.invoke(null); return true }
            "connected" -> finding = true
            "verify" -> confirmingOwner = false
            "name" -> center.returnToPairingButton()
            "uplink" -> when (uplink) {
                "password", "manual" -> {
                    uplink = "networks"
                    password = ""
                    manualName = ""
                    showPassword = false
                    selectedNetwork = null
                }
                "main" -> {
                    uplink = "cable"
                    broadbandUsername = ""
                    broadbandPassword = ""
                    showPassword = false
                    notifyChanged()
                    return true
                }
                "cable", "networks" -> uplink = "choose"
                else -> finding = true
            }
        }
        notifyChanged()
        return true
    }
}
