/*
 * Provides reward helpers: a map from symbol keys to display labels, and a check that an order is
 * a manually handled reward.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.layout.Frame

val customRewardSymbols = mapOf(
    "tv" to "电视", "gift" to "礼物", "book" to "阅读",
    "gamecontroller" to "游戏", "figure.walk" to "户外"
)

// A pending TV-minutes reward with no automated delivery attached
fun manuallyManageableReward(order: JSONObject): Boolean {
    val pendingReward = order.optString("status") == "pending" && order.optLong("tvMinutes") > 0
    // all() is true only when no listed key holds a JSON object.
    val fullyManual = listOf("tvDelivery", "appTime", "switchCode", "netTime", "netDelivery", "hook", "hookDelivery").all { order.optJSONObject(it) == null }
    return pendingReward && fullyManual
}

/*
 * Holds the parent-side state for a child's reward offers and redemption orders, and drives the
 * screens that list, create, edit, delete and resolve them. Server snapshots arrive through
 * refresh() or send() and go into state through accept(). The editor fields (kind, title, cost,
 * minutes, daily, device choices) are filled by add()/chooseKind() or loadEditor(), checked by
 * canSave() and turned into a request body by save(). Each mutating request goes through
 * prepare(), which stores it on the device before send() posts it, and clears the stored copy only
 * once the result is known. Callbacks are dropped when generation, owner, requestID or
 * editorGeneration have moved on, so reset() or a newer request makes older replies harmless.
 */
internal class LearningParentRewards(
    private val model: LearningController,
    private val port: NativePort
) {
    /**
     * Last server snapshot that passed valid(); accept() is the only place it is replaced, and
     * adoptHook() edits it in place.
     */
    var state: JSONObject? = null; private set
    /**
     * Bumped by changed() and reset(), so a watcher can redraw when the number differs.
     */
    var version = 0; private set
    /**
     * The model.rewardOwner this instance is bound to; bind() calls reset() whenever the model's
     * owner differs, so state from one owner never shows under another.
     */
    private var owner = ""
    /**
     * The request stored by prepare() or restored from the device, as {path, body}; while it is
     * non-null canManage is false, so no second change can start until send() records a result.
     */
    var pending: JSONObject? = null; private set
    var loading = false; private set
    var busy = false; private set
    /**
     * Page that was showing when the current save began; saving is true only while busy and still
     * on that page.
     */
    private var savingPage = ""
    var notice = ""; private set
    /**
     * Example: a save begun on rewardEditor keeps saving true there, but after navigating to
     * parentRewards it reads false even though busy is still true.
     */
    val saving: Boolean get() = busy && savingPage == model.parent.page
    /**
     * Deep copy of the offer being edited, made in loadEditor(); null while creating a new offer,
     * which is what creating tests.
     */
    var original: JSONObject? = null; private set
    /**
     * Offer id sent with the save; empty for a new offer until parentUUID supplies one, after
     * which retries reuse the same id.
     */
    private var draftID = ""
    /**
     * Set when the server answers revision_conflict or reward_deleted; canSave() then stays false
     * until loadEditor() or add() clears it.
     */
    var conflict = false; private set
    /**
     * Copy of the order shown on parentRewardOrder; accept() replaces it from each fresh snapshot
     * whose orders contain orderID.
     */
    private var orderSnapshot: JSONObject? = null
    val order: JSONObject? get() = orderSnapshot
    var orderID = ""; private set
    var resolution = ""; private set
    /**
     * Page that back() returns to from the order page: the ledger or the rewards list, set in
     * openOrder().
     */
    private var orderReturn = "parentRewards"
    private var confirming: Confirmation? = null
    /**
     * A pending yes/no question. snapshot is the JSON text of original (or of order for
     * resolutions) taken when asked; validConfirmation() compares it again, so any change to that
     * object after asking voids the question.
     */
    private class Confirmation(val notice: LearningNotice, val action: String, val owner: String, val page: String, val snapshot: String)
    /**
     * A choice sheet tied to the owner, page and editorGeneration that were current when it
     * opened; currentPicker() rejects it once any of these differ. customAmount marks the copy
     * made by customEditor() for typing a number.
     */
    class Picker(val field: String, val title: String, val options: List<Pair<String, String>>, val selected: String, val anchor: Frame?, internal val owner: String, internal val page: String, internal val editor: Int, val customAmount: Boolean = false) {
        fun customEditor() = Picker(field, title, options, selected, anchor, owner, page, editor, true)
    }
    var picker: Picker? = null; private set
    val creating get() = original == null
    /**
     * Hides a stale confirmation without clearing it; confirming itself is dropped later by
     * accept(), navigationChanged() or leaving().
     */
    val confirmation: LearningNotice? get() = confirming?.takeIf { validConfirmation(it) }?.notice
    var kind = "offline"; private set
    var title = ""

    var enabled = true; private set
    var switchDevice = ""; private set
    var hookDeviceID = ""; private set
    var hookItemID = ""; private set
    var hookTimed = true; private set
    var netControllerID = ""; private set
    var netDeviceIDs = setOf<String>(); private set

    /**
     * Loads, once per owner, the ids of redeemed offline rewards the parent has already seen.
     * Guest and trial families skip it; the stored value is newline-separated ids, and only the
     * first 200 non-empty lines are kept. readingSeenRewards stops a second load while one is in
     * flight.
     */
    fun readOfflineRewardAcknowledgements() {
        if (!model.isGuestFamily() && !model.isParentTrial) {
            bind()
            if (seenOfflineRewards == null && !readingSeenRewards) {
                readingSeenRewards = true
                val id = generation
                port.call("load", obj("scope" to model.rewardScope, "key" to "seenRedeemedRewardOrders")) { value ->
                    if (!current(id)) return@call
                    readingSeenRewards = false
                    if (value.optBoolean("ok")) {
                        seenOfflineRewards = value.optString("value").lineSequence().filter { it.isNotEmpty() }.take(200).toSet()
                        changed()
                    }
                }
            }
        }
    }

    /**
     * Marks the current unseen offline rewards as seen, only while the parent overview is showing
     * with access.
     */
    fun acknowledgeOfflineRewards() {
        val updates = unseenOfflineRewards
        if (model.parent.hasAccess && model.parent.page == "parentOverview" && updates.isNotEmpty()) {
            // updates is newest first, so reversing appends the oldest first and the newest last;
            // takeLast(200) then keeps the 200 most recent ids. Example: 199 seen ids plus 3
            // updates gives 202, and the two oldest seen ids are dropped.
            val merged = ((seenOfflineRewards ?: emptySet()) + updates.asReversed().map { it.optString("id") }).toList().takeLast(200)
            seenOfflineRewards = merged.toSet()
            // The save reply is ignored; the in-memory set already counts the rewards as seen.
            port.call("save", obj("scope" to model.rewardScope, "key" to "seenRedeemedRewardOrders", "value" to merged.joinToString("\n"))) {}
            changed()
        }
    }

    // Offline rewards redeemed within the last seven days that the parent has not seen yet.
    val unseenOfflineRewards: List<JSONObject> get() {
        // Until the seen set is loaded nothing is reported, so the overview does not flash every
        // recent order as new.
        val seen = seenOfflineRewards ?: return emptyList()
        val snapshot = state ?: return emptyList()
        val now = routerInstant(snapshot.optString("serverTime")) ?: return emptyList()
        // An order counts only if it has an id, is not cancelled and carries no TV minutes or any
        // device or time delivery object, which leaves the rewards the parent hands over in
        // person.
        return objects(snapshot, "orders").filter { order ->
            val id = order.optString("id")
            id.isNotEmpty() && id !in seen && order.optString("status") != "cancelled" &&
                order.optLong("tvMinutes") == 0L &&
                listOf("tvDelivery", "appTime", "switchCode", "netTime", "netDelivery", "hook", "hookDelivery").all { order.optJSONObject(it) == null } &&
                routerInstant(order.optString("createdAt")).let { created -> created != null && now - created in 0 until 7L * 24 * 60 * 60 * 1000 }
        }.sortedByDescending { routerInstant(it.optString("createdAt")) ?: 0L }
    }
    /**
     * Gate for every editing action: access, nothing in flight, the pending request restored from
     * the device and empty, and a snapshot loaded.
     */
    val canManage get() = model.parent.hasAccess && !busy && !loading && restored && pending == null && state != null
    /**
     * Compares by identity, so a notice from an earlier request never matches the current one.
     */
    fun currentDeletion(request: LearningNotice) = deletionConfirmation === request
    val deletionConfirmation: LearningNotice? get() = confirming?.takeIf { it.action == "delete" && validConfirmation(it) }?.notice
    val devices get() = state?.let { objects(it, "switchDevices") } ?: emptyList()
    var showsPaused = false; private set
    val listOffers: Pair<List<JSONObject>, List<JSONObject>> get() =
        parentRewardListOrder(state, model.routerCenter.controllers, model.routerCenter.loaded)

    /**
     * Only flips the view when the second list from listOffers has entries.
     */
    fun togglePaused() {
        if (model.parent.hasAccess && model.parent.page == "parentRewards" && listOffers.second.isNotEmpty()) {
            showsPaused = !showsPaused
            changed()
        }
    }
    /**
     * Null when app locking is disabled, so the app kind is not offered at all. Otherwise the
     * first failing check, in the order listed, supplies the reason that blocks the kind; a null
     * reason leaves it available.
     */
    private val appKindChoice: ParentRewardKindChoice? get() = if (!appLock.enabled) null else ParentRewardKindChoice(
        "app",
        when {
            appLock.access == "unknown" -> "正在读取这台设备的状态"
            !appLock.supported -> "需要 HarmonyOS 6.0 及以上的手机或平板"
            state?.optBoolean("supportsAppTimeRedemption") != true -> "请先更新学习服务，再设置 App 时间"
            !appLock.canPrepareSelection -> "本机 App 管理记录暂不可用，请稍后重试"
            else -> null
        }
    )
    val offeredKinds get() = parentRewardKinds(state, model.routerConfigured, model.routerCenter.loaded, model.routerCenter.controllers, true, model.appConfiguration.customDeviceEnrollment, appKindChoice)
    // A blocked kind opens the page where it can be set up.
    private fun blockedKind(choice: ParentRewardKindChoice): Boolean {
        if (choice.reason == null) return false
        when (choice.destination) {
            "routerShop" -> model.parentDevices.connections.shop()
            "deviceConnect" -> model.parentDevices.connect()
            "routerSelfConnect" -> model.parentDevices.connections.hook()
        }
        return true
    }
    /**
     * True only when app locking is enabled and the app kind has no blocking reason.
     */
    val canAddLocalApp get() = canManage && appKindChoice?.let { it.reason == null } == true
    /**
     * Offers whose appTime belongs to this device; empty when the device has no id yet.
     */
    val localAppOffers get() = appLock.deviceID?.let { deviceID -> state?.let { objects(it, "offers") }.orEmpty().filter { it.optJSONObject("appTime")?.optString("deviceID") == deviceID } }.orEmpty()
    /**
     * Example: live devices A and B and a saved offer with B and C give A, B and C, where C is
     * marked missing. Saved devices are used only when the offer's controller is the one currently
     * chosen.
     */
    val netRows: List<JSONObject> get() {
        val live = netController?.let { objects(it, "devices") } ?: emptyList()
        val saved = original?.optJSONObject("netTime")?.takeIf { it.optString("controllerID") == netControllerID }?.let { objects(it, "devices") } ?: emptyList()
        // Devices saved with the offer that the controller no longer reports are listed as missing.
        return live + saved.filter { old -> live.none { it.optString("id") == old.optString("id") } }
            .map { obj("id" to it.optString("id"), "name" to it.optString("name"), "missing" to true) }
    }
    val appLock: LearningAppLock get() = model.appLock
    val preparedApp get() = original?.optJSONObject("appTime")
    /**
     * Reads as (prepared device id, or the local id when nothing is prepared) == local id, so it
     * is true for a new app offer and for one prepared on this device.
     */
    val appHere get() = preparedApp?.optString("deviceID") ?: appLock.deviceID == appLock.deviceID
    val appControl get() = preparedApp?.let { appLock.selection(it.optString("controlID")) }
    val appBusy get() = appLock.busy
    var appTokens: List<String> = emptyList(); private set
    var appSelectionChanged = false; private set
    var reconnectingApp = false; private set
    private var preparedRecovery: JSONObject? = null
    var symbol = "gift"; private set
    var cost = ""
    private var draftTVMinutes = "20"
    private var draftSwitchMinutes = "15"
    var minutes = ""
    var daily = ""
    private var originalDaily = ""
    private var lastConnectionRead: Long? = null
    /**
     * Checks every editor rule before a save: the page is rewardEditor with no question or picker
     * open, no conflict, title of 1 to 60 characters after trimming and cost of 1 to 1,000,000.
     * Per kind: switch minutes must be 5 to 240 in steps of 5 (35 passes, 37 and 250 fail); app
     * minutes must be 15, 20 or 30; netTime minutes 1 to 600; TV and netTime daily may be 0.
     */
    fun canSave(): Boolean = canManage && confirming == null && picker == null && model.parent.page == "rewardEditor" && !conflict && !appBusy &&
        (kind in listOf("offline", "tv", "switch", "netTime", "hook") || kind == "app" && appLock.enabled) &&
        title.trim().length in 1..60 && integer(cost, 1, 1_000_000) != null && when (kind) {
        "tv" -> integer(minutes, 1, MAX_SAFE_INTEGER) != null && integer(daily, 0, MAX_SAFE_INTEGER) != null &&
            state?.optBoolean("supportsTVOfferDailySettings") == true
        "switch" -> connected && integer(minutes, 5, 240)?.let { it % 5L == 0L } == true
        "app" -> state?.optBoolean("supportsAppTimeRedemption") == true && minutes in listOf("15", "20", "30") &&
            (preparedApp != null || connected) && (!appSelectionChanged || connected && appSelectionEditable) &&
            (!enabled || !appHere || connected)
        "netTime" -> connected && integer(minutes, 1, 600) != null && integer(daily, 0, MAX_SAFE_INTEGER) != null
        "hook" -> (hookDevices.any { it.optString("id") == hookDeviceID } || original?.optJSONObject("hook")?.optString("deviceID") == hookDeviceID) &&
            (!hookTimed || integer(minutes, 1, 600) != null) && hookSettingsValid(hookSettings(), hookItems, original?.optJSONObject("hook"))
        else -> true
    }
    /**
     * Whether the chosen kind can reach its target now; next() moves on from rewardConnection only
     * when this is true, and canSave() repeats it for most kinds.
     */
    val connected: Boolean get() = when (kind) {
        "offline" -> true
        "tv" -> state?.optJSONObject("tvControl")?.optBoolean("configured") == true
        "switch" -> state?.optBoolean("supportsSwitchRedemption") == true && devices.any { it.optString("deviceID") == switchDevice }
        "app" -> {
            // Without app authorization nothing counts as connected. With the saved selection
            // unchanged the offer must be from this device and its control must still exist; a new
            // selection is judged by appLockSelectionError.
            if (!appLock.authorized) false
            else if (!appSelectionChanged && preparedApp != null) appHere && appControl != null
            else appLockSelectionError(appTokens) == null
        }
        "netTime" -> validNet()
        "hook" -> hookConnected(hookDevice)
        else -> false
    }
    fun refreshNet() {
        if (!model.parent.allowed() || !model.routerConfigured) return
        model.routerCenter.refresh()
    }

    fun chooseNetController(id: String) {
        // Accepted only on the router or editor page, and only for a controller currently listed.
        if (!canManage || kind != "netTime" || picker != null || model.parent.page !in listOf("rewardRouter", "rewardEditor")) return
        val controllers = netControllers
        if (controllers.isEmpty() || controllers.none { it.optString("id") == id }) return
        // Devices belong to one controller, so switching controller empties the selection.
        if (netControllerID != id) netDeviceIDs = emptySet()
        netControllerID = id
        changed()
    }

    fun toggleNetDevice(id: String) {
        if (!canManage || kind != "netTime" || picker != null || model.parent.page !in listOf("rewardConnection", "rewardEditor")) return
        if (netRows.isEmpty() || netRows.none { it.optString("id") == id }) return
        // Removing a device is always allowed, even a missing one; adding needs fewer than 20
        // selected and a live row. Example: with 20 selected, tapping a new device leaves the set
        // unchanged.
        netDeviceIDs = if (id in netDeviceIDs) netDeviceIDs - id
        else if (netDeviceIDs.size < 20 && netRows.any { it.optString("id") == id && !it.optBoolean("missing") }) netDeviceIDs + id else netDeviceIDs
        changed()
    }

    /**
     * Picks the hook device and then its first item, if it has any.
     */
    fun chooseHookDevice(id: String) {
        if (!canSaveInput() || kind != "hook") return
        if (hookDevices.isEmpty() || hookDevices.none { it.optString("id") == id }) return
        // hookItems still reflects the previous device here, so a title copied from that device's
        // first item is cleared and can be replaced by the new item's title.
        if (title == hookItems.firstOrNull()?.optString("title")) title = ""
        hookDeviceID = id
        hookItemID = ""
        hookTimed = true
        // chooseHookItem() calls changed() itself; only a device without items needs it here.
        hookItems.firstOrNull()?.optString("id")?.let(::chooseHookItem) ?: changed()
    }

    fun chooseHookItem(id: String) {
        if (!canManage || kind != "hook" || model.parent.page !in listOf("rewardEditor", "rewardConnection")) return
        // Only ids listed by the current device are accepted.
        val item = hookItems.firstOrNull { it.optString("id") == id } ?: return
        hookItemID = id
        // Items measured in minutes make the reward timed; other units save with no minutes.
        hookTimed = item.optString("unit") == "minutes"
        // An amount the new item rejects is replaced by the item's minimum, at least 1; example:
        // min 0 gives "1", min 20 gives "20".
        if (hookTimed && !hookSettingsValid(hookSettings(), hookItems)) {
            minutes = maxOf(item.optLong("min"), 1).toString()
        }
        // A title the parent typed is kept; only an empty one takes the item's title.
        if (title.trim().isEmpty()) title = item.optString("title")
        changed()
    }

    fun toggleHookTimed() {
        // Manual switching between timed and untimed is possible only for a device that lists no
        // items.
        if (canSaveInput() && kind == "hook" && hookItems.isEmpty() && hookItemID.isEmpty()) {
            hookTimed = !hookTimed
            changed()
        }
    }
    /**
     * Controllers for which routerWasReset is true are left out of every choice.
     */
    val netControllers get() = model.routerCenter.controllers.filterNot(::routerWasReset)
    val netController get() = netControllers.firstOrNull { it.optString("id") == netControllerID }
    val hookDevices get() = availableHookDevices(state, original)
    val hookDevice get() = hookEndpoint(state, hookDeviceID)
    val hookItems get() = hookDevice?.let { objects(it, "items") } ?: emptyList()
    val hookItem get() = hookItems.firstOrNull { it.optString("id") == hookItemID }
    val fromHookDevice get() = editorReturn == "routerSelfConnect"
    private fun hookSettings(): JSONObject {
        // minutes is null for an untimed hook, or when the text is not a number.
        val settings = obj("minutes" to if (hookTimed) minutes.toLongOrNull() else null)
        if (hookItemID.isNotEmpty()) settings.put("item", hookItemID)
        if (hookDeviceID.isNotEmpty()) settings.put("deviceID", hookDeviceID)
        return settings
    }
    /**
     * False while creating, so a new netTime offer always goes through the duplicate check.
     */
    private fun netUnchanged(): Boolean {
        val netTime = original?.optJSONObject("netTime") ?: return false
        return netTime.optString("controllerID") == netControllerID &&
            objects(netTime, "devices").map { it.optString("id") }.toSet() == netDeviceIDs
    }
    /**
     * Another offer with the same controller and exactly the same device set; skipped when the
     * edited offer is unchanged, because it would otherwise match itself.
     */
    val duplicateNetOffer: JSONObject? get() = if (netUnchanged() || netDeviceIDs.isEmpty()) null else state?.let { snapshot ->
        objects(snapshot, "offers").firstOrNull { offer ->
            val netTime = offer.optJSONObject("netTime") ?: return@firstOrNull false
            netTime.optString("controllerID") == netControllerID &&
                objects(netTime, "devices").map { it.optString("id") }.toSet() == netDeviceIDs
        }
    }

    /**
     * Requires 1 to 20 devices and no duplicate. An unchanged offer may keep missing devices; any
     * change needs the controller present and every selected device live.
     */
    private fun validNet(): Boolean = duplicateNetOffer == null && netDeviceIDs.size in 1..20 &&
        (netUnchanged() || netController != null &&
            netRows.count { it.optString("id") in netDeviceIDs && !it.optBoolean("missing") } == netDeviceIDs.size)
    private fun netSettings(): JSONObject {
        // Only the chosen rows are sent, with names trimmed to 60 characters and a fallback when
        // empty.
        val selected = netRows.filter { it.optString("id") in netDeviceIDs }
            .map { obj("id" to it.optString("id"), "name" to netLabel(it.optString("name"), "未命名设备")) }
        // Falls back to the name saved with the offer when the controller is no longer listed.
        val controllerName = netLabel(netController?.optString("name") ?: original?.optJSONObject("netTime")?.optString("controllerName"), "管控设备")
        return obj(
            "controllerID" to netControllerID,
            "controllerName" to controllerName,
            "devices" to arr(selected),
            "minutes" to minutes.toLong(),
        )
    }

    // Cut to 60 characters without leaving half of a surrogate pair at the end.
    private fun netLabel(value: String?, fallback: String) =
        (value ?: "").trim().take(60).dropLastWhile { it.isHighSurrogate() }.ifEmpty { fallback }
    /**
     * Null for text that is not a whole number or falls outside the closed range.
     */
    private fun integer(value: String, minimum: Long, maximum: Long) = value.toLongOrNull()?.takeIf { it in minimum..maximum }
    /**
     * Builds the preset amounts for a hook picker, dropping any the current item would reject.
     */
    private fun hookAmountOptions(field: String): List<Pair<String, String>> {
        val unit = if (field == "cost") "积分" else "分钟"
        // For minutes the item's own minimum joins the presets; example: min 20 gives 10, 15, 20,
        // 30, 60, each kept only if validHookAmount() accepts it, followed by the custom entry.
        return (if (field == "cost") listOf(50, 150, 300, 600) else listOf(10, 15, 30, 60) + listOfNotNull(hookItem?.optInt("min")?.coerceAtLeast(1)))
            .distinct().sorted().filter { validHookAmount(field, it.toString()) != null }
            .map { value -> value.toString() to "$value $unit" } + ("custom" to "自定义…")
    }

    fun validHookAmount(field: String, value: String): Int? {
        // Digits only, so "-5" or "+5" never reach toIntOrNull; empty text and numbers beyond Int
        // give null there.
        if (kind != "hook" || value.any { it !in '0'..'9' }) return null
        val amount = value.toIntOrNull() ?: return null
        return when (field) {
            "cost" -> amount.takeIf { it in 1..1_000_000 }
            "minutes" -> amount.takeIf {
                // The candidate is tested in a copy of the current settings, so the item's own
                // limits apply.
                hookTimed && it in 1..600 &&
                    hookSettingsValid(hookSettings().apply { put("minutes", it) }, hookItems)
            }
            else -> null
        }
    }

    /**
     * Turns picker text into an amount: daily must be digits in 0 to MAX_SAFE_INTEGER for TV or
     * netTime, everything else goes through validHookAmount().
     */
    fun pickerAmount(field: String, value: String): Long? =
        if (field == "daily") if (kind in listOf("tv", "netTime") && value.all { it in '0'..'9' }) integer(value, 0, MAX_SAFE_INTEGER) else null
        else validHookAmount(field, value)?.toLong()

    /**
     * Opens a choice sheet when the current kind and page offer options for the field; nothing
     * opens when the list is empty.
     */
    fun showPicker(field: String, anchor: Frame? = null) {
        if (!canManage || confirming != null || picker != null || !model.parent.allowed()) return
        val options = if (field == "daily" && kind in listOf("tv", "netTime") && model.parent.page == "rewardEditor") {
            listOf(0, 15, 30, 45, 60, 90, 120).map { it.toString() to "$it 分钟" } + ("custom" to "自定义…")
        } else if (kind == "hook" && model.parent.page == "rewardEditor" && (field == "cost" || field == "minutes" && hookTimed)) {
            hookAmountOptions(field)
        } else if (field == "symbol" && kind in listOf("offline", "hook") && model.parent.page == "rewardEditor") customRewardSymbols.toList()
        else if (field == "minutes" && kind == "switch" && model.parent.page == "rewardEditor") (5..240 step 5).map { it.toString() to "$it 分钟" }
        else if (field == "minutes" && kind == "app" && model.parent.page == "rewardEditor") listOf(15, 20, 30).map { it.toString() to "$it 分钟" }
        else if (field == "device" && kind == "switch" && model.parent.page in listOf("rewardConnection", "rewardEditor")) devices.map { it.optString("deviceID") to it.optString("name").ifEmpty { "Switch" } }
        else if (field == "hookDevice" && kind == "hook" && model.parent.page == "rewardEditor") hookDevices.map { it.optString("id") to hookDisplayName(it) }
        else if (field == "hookItem" && kind == "hook" && model.parent.page == "rewardEditor") hookItems.map { it.optString("id") to it.optString("title") }
        else emptyList()
        if (options.isEmpty()) return
        model.dismissParentKeyboard()
        // The sheet's title and preselected value are chosen by field; a field not named falls
        // through to the Switch device ones. editorGeneration ties the sheet to the current draft.
        picker = Picker(field, when (field) { "symbol" -> "图标"; "hookItem" -> "兑换项目"; "cost" -> "每份所需积分"; "daily" -> "每日时长上限"; "hookDevice" -> "兑现设备"; "minutes" -> if (kind == "hook") "每份时长" else "分钟"; else -> "使用的 Switch" }, options, when (field) { "symbol" -> symbol; "hookItem" -> hookItemID; "cost" -> cost; "daily" -> daily; "hookDevice" -> hookDeviceID; "minutes" -> minutes; else -> switchDevice }, anchor, model.rewardOwner, model.parent.page, editorGeneration)
        changed()
    }
    /**
     * A picker is current only if it is the same object and owner, page, draft and canManage still
     * match, so a sheet left over from another draft or page does nothing.
     */
    fun currentPicker(expected: Picker) = picker === expected && expected.owner == model.rewardOwner && expected.page == model.parent.page && expected.editor == editorGeneration && canManage
    fun selectPicker(expected: Picker, value: String) {
        if (!currentPicker(expected) || !model.parent.allowed() || expected.options.none { it.first == value }) return
        // Amount pickers either open the custom number editor or apply the amount; in custom mode
        // option taps are ignored, because the typed value arrives through applyPickerAmount().
        if (expected.field == "daily" || kind == "hook" && expected.field in listOf("minutes", "cost")) {
            if (expected.customAmount) return
            if (value == "custom") {
                picker = expected.customEditor()
                changed()
            } else applyPickerAmount(expected, value)
            return
        }
        picker = null
        // Every other field closes the sheet first, so the setters below, which require picker ==
        // null, accept the value.
        when (expected.field) { "symbol" -> chooseSymbol(value); "device" -> chooseDevice(value); "minutes" -> input("minutes", value); "hookDevice" -> chooseHookDevice(value); "hookItem" -> chooseHookItem(value) }
        changed()
    }
    fun applyPickerAmount(request: Picker, value: String) {
        if (!currentPicker(request) || !model.parent.allowed()) return
        // An invalid amount keeps the picker open and changes nothing.
        pickerAmount(request.field, value)?.let {
            picker = null
            model.dismissParentKeyboard()
            input(request.field, it.toString())
            changed()
        }
    }
    /**
     * Steps cost or minutes by one; minutes only for TV and netTime.
     */
    fun adjust(field: String, delta: Int) {
        if (!canSaveInput() || field !in setOf("cost", "minutes") || field == "minutes" && kind !in listOf("tv", "netTime") || delta !in listOf(-1, 1)) return
        val maximum = if (field == "cost") 1_000_000L else if (kind == "netTime") 600L else MAX_SAFE_INTEGER
        // Text that is not a number counts as 1. Both ends are clamped: cost "" with +1 gives "2",
        // cost 1,000,000 with +1 stays 1,000,000, netTime minutes 1 with -1 stays 1.
        val value = (if (field == "cost") cost else minutes).toLongOrNull() ?: 1L
        input(field, (value.coerceIn(1, maximum) + delta).coerceIn(1, maximum).toString())
        changed()
    }
    /**
     * canSave() without the value checks: used by field setters so editing works while the input
     * is still invalid.
     */
    private fun canSaveInput() = canManage && confirming == null && picker == null && model.parent.page == "rewardEditor" && (kind != "app" || appLock.enabled) && model.parent.hasAccess
    fun cancelConfirmation(expected: LearningNotice? = confirmation) { if (expected != null && confirming?.notice === expected) { confirming = null; changed() } }
    /**
     * A question stays valid only for the owner and page where it was asked, with access. Offer
     * actions also need original to match the snapshot text; stopApp needs a control on this
     * device and reconnectApp no reconnect problem; order resolutions need the order unchanged and
     * still manually manageable.
     */
    private fun validConfirmation(value: Confirmation): Boolean {
        if (value.owner != model.rewardOwner || value.page != model.parent.page || !model.parent.hasAccess) return false
        if (value.action == "delete") {
            if (original?.toString() != value.snapshot || kind == "app" && !appLock.enabled) return false
        } else if (value.action == "stopApp") {
            if (original?.toString() != value.snapshot || kind != "app" || !appHere || appControl == null) return false
        } else if (value.action == "reconnectApp") {
            if (original?.toString() != value.snapshot || appReconnectProblem != null) return false
        } else {
            if (order?.toString() != value.snapshot) return false
            if (order?.let(::manuallyManageableReward) != true) return false
        }
        return true
    }
    /**
     * Re-checks the question when the answer arrives, since the data may have been refreshed after
     * it was shown.
     */
    fun confirm(expected: LearningNotice) {
        val value = confirming ?: return
        if (value.notice === expected && validConfirmation(value)) {
            when (value.action) {
                "delete" -> delete()
                "stopApp" -> stopApp()
                "reconnectApp" -> reconnectApp()
                else -> resolve()
            }
        }
    }
    /**
     * Bumped by reset(); callbacks compare it through current() and drop replies from before a
     * reset.
     */
    private var generation = 0
    private var editorReturn = "parentRewards"
    /**
     * Bumped by every refresh, prepare, retry, leaving() and adoptHook(); a refresh reply is
     * applied only while it still matches.
     */
    private var requestID = 0
    private fun changed() { version += 1; model.parentChanged() }
    /**
     * Both the generation and the bound owner must match, so a reply survives neither a reset()
     * nor an owner switch.
     */
    private fun current(id: Int) = id == generation && owner == model.rewardOwner
    private fun bind() { if (owner != model.rewardOwner) { reset(); owner = model.rewardOwner } }
    /**
     * Returns everything to its unloaded state and bumps generation, requestID and
     * editorGeneration, so every callback and picker started before is ignored. restored becomes
     * false, which keeps canManage false until restorePending() succeeds again.
     */
    fun reset() { seenOfflineRewards = null; readingSeenRewards = false; editorGeneration++; showsPaused = false; generation++; requestID++; owner = ""; restoring = false; restored = false; listReadError = null; state = null; pending = null; loading = false; busy = false; notice = ""; original = null; draftID = ""; conflict = false; orderID = ""; resolution = ""; title = ""; cost = ""; minutes = ""; daily = ""; kind = "offline"; symbol = "gift"; enabled = true; switchDevice = ""; version += 1; orderSnapshot = null; confirming = null; picker = null; completion = null; originalDaily = ""; lastConnectionRead = null; reconnectingApp = false; preparedRecovery = null; draftTVMinutes = "20"; draftSwitchMinutes = "15"; hookDeviceID = ""; hookItemID = ""; hookTimed = true; netControllerID = ""; netDeviceIDs = emptySet() }
    var listReadError: String? = null; private set
    /**
     * Cancels the in-flight refresh by bumping requestID and closes any question or picker;
     * pending and busy are left alone.
     */
    fun leaving() { requestID += 1; loading = false; confirming = null; picker = null }
    fun navigationChanged(page: String) { if (confirming?.page != page) confirming = null; if (picker?.page != page) picker = null }
    fun dismissPicker(expected: Picker? = picker) { if (expected != null && picker === expected) { picker = null; changed() } }
    /**
     * 2^53 − 1, the largest integer a double keeps exactly, used as the upper limit for TV minutes
     * and daily limits.
     */
    private val MAX_SAFE_INTEGER = 9_007_199_254_740_991L

    /**
     * Puts an updated hook endpoint into the current snapshot: an endpoint without id replaces the
     * single hook entry, otherwise it replaces the listed endpoint with that id or is appended.
     * requestID is bumped first so an older refresh reply cannot overwrite it.
     */
    fun adoptHook(value: JSONObject) {
        if (!model.parent.hasAccess || owner != model.rewardOwner) return
        requestID += 1; loading = false
        val snapshot = state ?: return
        val replacement = safeHookEndpoint(value)
        val id = replacement.optString("id")
        if (id.isEmpty()) snapshot.put("hook", replacement)
        else {
            val endpoints = objects(snapshot, "hookDevices")
            snapshot.put("hookDevices", arr(if (endpoints.any { it.optString("id") == id }) endpoints.map { if (it.optString("id") == id) replacement else it } else endpoints + replacement))
        }
        changed()
    }

    /**
     * Entry point for the rewards list: binds the owner, restores any stored request and starts
     * reading the list, router, app configuration and app lock state.
     */
    fun open() { if (model.parent.allowed()) {
        if (model.childID.isEmpty()) return
        bind(); notice = ""; model.parent.page = "parentRewards"
        restorePending(); refresh(); refreshNet(); model.appConfiguration.refresh(); appLock.refresh()
    } }
    /**
     * A body that is not a JSON object becomes an empty object, which valid() then rejects.
     */
    private fun decode(response: JSONObject) = runCatching { JSONObject(response.optString("body")) }.getOrDefault(obj())
    /**
     * A snapshot must be for the current child and carry the balance and both lists; anything else
     * is treated as a failed read.
     */
    private fun valid(value: JSONObject) = value.optString("childID") == model.childID &&
        value.has("availablePoints") && value.optJSONArray("offers") != null && value.optJSONArray("orders") != null

    private fun accept(value: JSONObject) {
        listReadError = null
        state = value
        // The app lock is updated from every accepted snapshot together with the reward clock.
        model.appLock.consume(value, model.rewardClock)
        // A fresh copy, so edits to the snapshot later do not change the order on screen.
        objects(value, "orders").firstOrNull { it.optString("id") == orderID }?.let { orderSnapshot = JSONObject(it.toString()) }
        // A question whose offer or order changed in this snapshot is dropped here.
        if (confirming != null && !validConfirmation(confirming!!)) confirming = null
        if (model.parent.hasAccess) model.rewardBalance(value.optLong("availablePoints"))
    }

    /**
     * Reads the reward list. editor reloads the offer being edited from the reply; quiet leaves
     * errors and notices alone and redraws only when visible fields changed.
     */
    fun refresh(editor: Boolean = false, quiet: Boolean = false) { if (!model.parent.allowed()) return
        // Only the fields shown on screen decide whether a quiet refresh needs a redraw.
        fun visibleState(value: JSONObject?) = value?.let { snapshot ->
            obj(*listOf("childID", "offers", "orders", "availablePoints", "earnedPoints", "spentPoints", "tvDaily", "tvControl", "switchDevices", "supportsSwitchRedemption", "supportsTVOfferDailySettings", "supportsRewardQuantities", "supportsNetTimeRedemption", "supportsHookRedemption", "hook", "hookDevices")
                .map { key -> key to snapshot.opt(key) }.toTypedArray()).toString()
        }
        // Only one read at a time, and none while a change is being sent.
        bind(); restorePending(); if (loading || busy) return
        // id, request and the edited id are captured now, so a reply is checked against the state
        // when it was asked.
        val id = generation; val request = ++requestID; val editedID = original?.optString("id")
        val previous = visibleState(state)
        val page = model.parent.page
        if (!quiet) listReadError = null
        loading = true; if (!quiet) changed()
        // Marks the time of this read so tick() waits 5 seconds before the next one.
        if (kind == "tv") lastConnectionRead = model.rewardClock
        model.parentHTTP("rewards?childID=${model.childID}", null) { response ->
            if (!current(id) || request != requestID) return@parentHTTP
            loading = false
            if (!model.parent.hasAccess) { changed(); return@parentHTTP }
            val value = decode(response)
            if (response.optInt("status") in 200..299 && valid(value)) {
                accept(value)
                // A missing daily setting counts as 30 minutes.
                val serverDaily = (value.optJSONObject("tvDaily")?.optLong("dailyMinutes") ?: 30L).toString()
                // The draft follows the server only if the parent has not edited it. Example:
                // daily and originalDaily "30", server says 45: daily becomes "45". If the parent
                // typed "60", it stays "60" while originalDaily becomes "45", so save() sends the
                // change.
                if (daily == originalDaily) daily = serverDaily
                originalDaily = serverDaily
                if (editor && editedID != null) {
                    val latest = objects(value, "offers").firstOrNull { it.optString("id") == editedID }
                    // The edited offer is gone from the server, so the editor closes back to the
                    // list.
                    if (latest == null) {
                        notice = "这项奖励已被删除。已有兑换记录保留。"
                        model.parent.page = "parentRewards"
                    }
                    else loadEditor(latest)
                }
            } else if (!quiet) {
                // The error may be an object with a message or a plain string; an empty one adds
                // nothing.
                val failure = value.optJSONObject("error")?.optString("message")?.takeIf { it.isNotEmpty() } ?: (value.opt("error") as? String)?.takeIf { it.isNotEmpty() }
                val message = "兑兑题暂时无法加载奖励列表${failure?.let { "。$it" } ?: ""}"
                // List pages show the failure in place; other pages get it as a notice only if the
                // user has not moved since the read began.
                if (model.parent.page in listOf("parentDevices", "parentRewards", "parentOverview")) listReadError = message else if (model.parent.page == page) notice = message
            }
            if (!quiet || visibleState(state) != previous) changed()
        }
    }

    private var editorGeneration = 0
    /**
     * Starts a new offer from the list, from the local device page for an app offer, or from a
     * hook device page.
     */
    fun add(initialKind: String? = null, fromHookDevice: String? = null) {
        val page = model.parent.page
        val localApp = page == "localDevice" && initialKind == "app" && model.parentDevices.offersLocalDevice
        val hookPage = page == "routerSelfConnect" && fromHookDevice != null
        // From a hook device page the device must be connected and not already have an offer.
        if (canManage && (model.parent.hasRootPages || hookPage || localApp) && model.parent.allowed() && (fromHookDevice == null || hookOffers(state, fromHookDevice).isEmpty()) &&
            (fromHookDevice == null || hookConnected(hookEndpoint(state, fromHookDevice)))) {
            if (initialKind != null) {
                val choice = offeredKinds.firstOrNull { it.kind == initialKind }
                // A blocked initial kind opens its setup page instead, and the editor is not
                // reset.
                if (choice == null || blockedKind(choice)) return
            }
            // Resets the draft to defaults; kind stays empty until chooseKind(), and the switch
            // device defaults to the first listed.
            editorGeneration++; picker = null; editorReturn = page; original = null; draftID = ""; conflict = false; notice = ""; title = ""; cost = "100"; symbol = "gift"; enabled = true; minutes = "20"; hookDeviceID = ""; hookItemID = ""; hookTimed = true; netControllerID = ""; netDeviceIDs = emptySet(); appTokens = emptyList(); appSelectionChanged = false; reconnectingApp = false; preparedRecovery = null; kind = ""; completion = null; picker = null; draftTVMinutes = "20"; draftSwitchMinutes = "15"; lastConnectionRead = null; daily = state?.optJSONObject("tvDaily")?.optLong("dailyMinutes")?.toString() ?: "30"; originalDaily = daily; switchDevice = devices.firstOrNull()?.optString("deviceID").orEmpty(); model.parent.page = "rewardType"
            if (initialKind != null) chooseKind(initialKind, fromHookDevice)
            changed()
        }
    }
    /**
     * Sets kind-specific defaults and moves to the next page: offline and hook go straight to the
     * editor, netTime to the router page, the rest to the connection page.
     */
    fun chooseKind(value: String, fromHookDevice: String? = null) { if (canManage && model.parent.page == "rewardType" && model.parent.allowed() && value in listOf("offline", "tv", "switch", "hook", "netTime", "app")) {
        val choice = offeredKinds.firstOrNull { it.kind == value }
        if (choice == null || blockedKind(choice)) return
        // TV and app start from the last TV minutes typed and switch from the last switch minutes;
        // later lines override netTime, hook and app.
        kind = value; symbol = when (value) { "tv" -> "tv"; "switch", "app" -> "gamecontroller"; "hook" -> "gamecontroller"; "netTime" -> "wifi"; else -> "gift" }; title = when (value) { "switch" -> "Switch 时间"; "tv" -> "电视时间"; "app" -> "App 时间"; "netTime" -> "上网时间"; else -> "" }; minutes = if (value == "switch") draftSwitchMinutes else draftTVMinutes
        if (value == "netTime") minutes = "1"; if (value == "hook") minutes = "30"
        if (value == "app") { minutes = "15"; appTokens = emptyList(); appSelectionChanged = false; appLock.refresh() }
        // Cost defaults to ten points per minute except offline, which starts at 100. Example:
        // switch with 15 minutes gives 150, hook with 30 gives 300, netTime with 1 gives 10.
        cost = if (value == "offline") "100" else minutes.toLongOrNull()?.let { (it * 10).toString() }.orEmpty(); if (value == "netTime") refreshNet(); model.parent.page = when (value) { "offline" -> "rewardEditor"; "hook" -> "rewardEditor"; "netTime" -> "rewardRouter"; else -> "rewardConnection" }
        // Picks the device the editor was opened from, else the first hook device.
        if (value == "hook") chooseHookDevice(fromHookDevice ?: hookDevices.firstOrNull()?.optString("id").orEmpty())
        changed()
    } }
    /**
     * Advances router → connection once a controller is chosen, and connection → editor once
     * connected.
     */
    fun next() { if (!canManage || picker != null || !model.parent.allowed()) return; when {
        model.parent.page == "rewardRouter" -> if (netController != null) { model.parent.page = "rewardConnection"; refreshNet() }
        model.parent.page == "rewardConnection" && connected -> model.parent.page = "rewardEditor"
    }; changed() }
    /**
     * Backward steps exist only while creating; an edited offer leaves through back() instead.
     */
    fun previous() { if (!creating || !canManage || picker != null || !model.parent.allowed()) return
        val page = when (model.parent.page) {
            "rewardConnection" -> if (kind == "netTime") "rewardRouter" else "rewardType"
            "rewardEditor" -> if (editorReturn == "routerSelfConnect") editorReturn else if (kind in listOf("offline", "hook")) "rewardType" else "rewardConnection"
            "rewardRouter" -> "rewardType"
            else -> return
        }
        model.dismissParentKeyboard(); model.parent.page = page
        if (kind == "netTime" && page in listOf("rewardRouter", "rewardConnection")) refreshNet()
        changed()
    }
    /**
     * Leaves the done page to where the editor was opened from.
     */
    fun finish() { if (model.parent.page != "rewardDone" || completion == null || !model.parent.allowed()) return
        completion = null; model.parent.page = editorReturn; changed()
    }
    /**
     * While TV control is not ready on the connection or editor page, polls quietly at most every
     * 5,000 ms of rewardClock.
     */
    fun tick() { if (model.screen == "parent" && model.parent.hasAccess && kind == "tv" && model.parent.page in listOf("rewardConnection", "rewardEditor") &&
        state?.optJSONObject("tvControl")?.optBoolean("ready") != true &&
        canManage && picker == null && confirming == null && (lastConnectionRead == null || model.rewardClock - lastConnectionRead!! >= 5_000)) refresh(quiet = true) }

    /**
     * Opens the editor for an offer found in the list shown by the current page; other pages do
     * nothing.
     */
    fun edit(offerID: String) { val page = model.parent.page; if (!canManage || !model.parent.allowed()) return
        // The rewards list shows on every root page (the home's rewards pane), as add() allows.
        val offer = when (if (model.parent.hasRootPages) "parentRewards" else page) {
            "parentRewards" -> state?.let { objects(it, "offers") } ?: emptyList()
            "localDevice" -> if (model.parentDevices.offersLocalDevice) localAppOffers else emptyList()
            "routerSelfConnect" -> hookOffers(state, model.parentDevices.connections.deviceID)
            else -> return
        }.firstOrNull { it.optString("id") == offerID } ?: return
        editorReturn = page
        loadEditor(offer)
        model.parent.page = "rewardEditor"
        changed()
    }

    /**
     * Fills the editor from a server offer; editorGeneration is bumped so pickers and app
     * callbacks from the previous draft are ignored.
     */
    private fun loadEditor(offer: JSONObject) { editorGeneration++; picker = null; original = JSONObject(offer.toString()); draftID = offer.optString("id"); conflict = false; notice = ""; picker = null; completion = null
        // The checks run in this order, so an offer with both netTime and TV minutes is edited as
        // netTime.
        kind = when {
            offer.optJSONObject("netTime") != null -> "netTime"
            offer.optJSONObject("hook") != null -> "hook"
            offer.optJSONObject("appTime") != null -> "app"
            offer.optJSONObject("switchTime") != null -> "switch"
            offer.optLong("tvMinutes") > 0 -> "tv"
            else -> "offline"
        }
        title = offer.optString("title"); cost = offer.optLong("cost").toString(); symbol = offer.optString("symbol"); enabled = offer.optBoolean("enabled"); minutes = rewardUnitMinutes(offer).toString()
        daily = state?.optJSONObject("tvDaily")?.optLong("dailyMinutes")?.toString() ?: "30"; originalDaily = daily
        switchDevice = offer.optJSONObject("switchTime")?.optString("deviceID").orEmpty()
        hookDeviceID = offer.optJSONObject("hook")?.optString("deviceID").orEmpty()
        hookItemID = offer.optJSONObject("hook")?.optString("item").orEmpty()
        // Non-hook offers count as timed; a hook offer is timed only when its unit minutes are
        // above 0.
        hookTimed = offer.optJSONObject("hook") == null || rewardUnitMinutes(offer) > 0
        netControllerID = offer.optJSONObject("netTime")?.optString("controllerID").orEmpty()
        netDeviceIDs = offer.optJSONObject("netTime")?.let { objects(it, "devices") }?.map { it.optString("id") }?.toSet() ?: emptySet()
        appTokens = emptyList(); appSelectionChanged = false; reconnectingApp = false; preparedRecovery = null
        if (kind == "netTime") refreshNet()
        if (kind == "app") appLock.refresh()
    }
    /**
     * Number fields keep only digits, at most 16 ("1,200" becomes "1200"); the title is kept as
     * typed. Minutes are also stored as the draft for switch or TV, which chooseKind() reuses. It
     * reports through parentRewardInputChanged rather than changed(), so version is not bumped.
     */
    fun input(field: String, value: String) { if (!canSaveInput()) return; val digits = value.filter { it in '0'..'9' }.take(16); when (field) { "title" -> title = value; "cost" -> cost = digits; "daily" -> daily = digits; "minutes" -> minutes = digits; else -> return }; if (field == "minutes") if (kind == "switch") draftSwitchMinutes = minutes else draftTVMinutes = minutes; model.parentRewardInputChanged() }
    /**
     * Symbols are chosen only for offline and hook offers and only from customRewardSymbols.
     */
    fun chooseSymbol(value: String) { if (canSaveInput() && kind in listOf("offline", "hook") && customRewardSymbols.containsKey(value) && model.parent.allowed()) { symbol = value; changed() } }
    fun toggleEnabled() { if (canSaveInput() && model.parent.allowed()) { enabled = !enabled; changed() } }
    /**
     * Only a device in the current switch list is accepted.
     */
    fun chooseDevice(value: String) { if (canManage && picker == null && kind == "switch" && model.parent.page in listOf("rewardConnection", "rewardEditor") && devices.any { it.optString("deviceID") == value } && model.parent.allowed()) { switchDevice = value; changed() } }

    /**
     * Stops when requestFirstPassword returns true, handing it ::save.
     */
    fun save() { if (!model.parent.allowed() || !canSave() || model.parent.requestFirstPassword(::save)) return
        // revision is 0 for a new offer; the server compares it for edits, and send() uses it to
        // recognise the reply.
        val body = obj("childID" to model.childID, "id" to draftID, "revision" to (original?.optInt("revision") ?: 0), "title" to title.trim(), "cost" to cost.toLong(), "symbol" to symbol, "enabled" to enabled, "tvMinutes" to if (kind == "tv") minutes.toLong() else 0L)
        if (kind == "netTime") body.put("netTime", netSettings())
        if (kind == "hook") body.put("hook", hookSettings())
        // The daily limit is sent only when it differs from the server's value.
        if (kind in listOf("tv", "netTime") && daily != originalDaily) body.put("dailyMinutes", daily.toLong())
        if (kind == "switch") body.put("switchTime", obj("deviceID" to switchDevice, "minutes" to minutes.toLong()))
        if (kind == "app") { saveApp(body); return }
        // An edited offer already has its id; a new one first gets an id from parentUUID, with
        // busy shown while waiting.
        if (draftID.isNotEmpty()) prepare("rewards/offers", body)
        else { savingPage = model.parent.page; model.dismissParentKeyboard(); busy = true; changed(); val id = generation; model.parentUUID { uuid -> if (!current(id)) return@parentUUID; busy = false
            // An empty id stops the save with a notice; otherwise draftID keeps it for retries.
            if (uuid.isEmpty()) { notice = "未能准备奖励，请重试。"; changed(); return@parentUUID }; draftID = uuid; body.put("id", uuid)
            // Access may have lapsed while waiting for the id; the draft is kept and a notice asks
            // to verify again.
            if (model.parent.hasAccess) prepare("rewards/offers", body) else { notice = "请重新验证后保存，编辑内容仍保留。"; changed() } } } }

    /**
     * Saves an app offer along one of three paths: reconnect an offer from another device, keep
     * the existing selection, or prepare a new selection on this device first.
     */
    private fun saveApp(body: JSONObject) {
        body.put("symbol", "gamecontroller"); body.put("tvMinutes", 0L)
        // Callbacks below compare token and id, so an app prompt that returns after the draft or
        // owner changed does nothing.
        val token = editorGeneration; val id = generation
        val currentApp = preparedApp
        // Sends the new selection together with the selection it replaces on the original device.
        fun saveRecovery(recovery: JSONObject) {
            // Also requires the editor page still showing, since the recovery is tied to this
            // draft.
            if (!current(id) || token != editorGeneration || model.parent.page != "rewardEditor") return
            // Cached so a retry of the same reconnect reuses the prepared selection instead of
            // preparing another one.
            preparedRecovery = recovery
            body.put("appTime", copyJSON(recovery).put("minutes", minutes.toLong()))
            body.put("appTimeRecovery", currentApp)
            if (model.parent.hasAccess) prepare("rewards/offers", body)
            else { notice = "请重新验证后保存，编辑内容仍保留。"; changed() }
        }
        // Uses the draft id when there is one, otherwise requests a new id and keeps it in
        // draftID.
        fun withID(done: (String) -> Unit) {
            if (draftID.isNotEmpty()) { done(draftID); return }
            model.parentUUID { uuid ->
                if (current(id) && token == editorGeneration) {
                    if (uuid.isEmpty()) { notice = "未能准备奖励，请重试。"; changed() }
                    else { draftID = uuid; done(uuid) }
                }
            }
        }
        // Reconnect path: a selection prepared earlier is reused; otherwise one is prepared
        // without an id for the old control.
        if (reconnectingApp && currentApp != null) {
            val recovery = preparedRecovery
            if (recovery != null) { saveRecovery(recovery); return }
            appLock.prepareSelection(appTokens, minutes.toLong(), draftID, null) { selection, message ->
                if (!current(id) || token != editorGeneration || model.parent.page != "rewardEditor") return@prepareSelection
                if (selection != null) saveRecovery(selection)
                else { notice = message ?: "未能保存本机 App 选择，请重试。"; changed() }
            }
            return
        }
        // Unchanged selection: the saved appTime is resent with the new minutes.
        if (currentApp != null && !appSelectionChanged) { body.put("appTime", copyJSON(currentApp).put("minutes", minutes.toLong())); prepare("rewards/offers", body); return }
        // A changed selection needs appSelectionEditable, which waits for running app time to end.
        if (!appSelectionEditable) { notice = "请等本次 App 时间结束并确认后再更换选择。"; changed(); return }
        savingPage = model.parent.page; model.dismissParentKeyboard()
        withID { offerID ->
            body.put("id", offerID)
            // The previous control id, if any, is passed so the new selection takes over from it.
            appLock.prepareSelection(appTokens, minutes.toLong(), offerID, currentApp?.optString("controlID")) { selection, message ->
                if (!current(id) || token != editorGeneration) return@prepareSelection
                if (selection == null) { notice = message ?: "未能保存本机 App 选择，请重试。"; changed(); return@prepareSelection }
                // original now carries the prepared selection, so a retry after a failed send
                // takes the unchanged-selection path.
                original = original?.let { copyJSON(it).put("appTime", selection) }
                appSelectionChanged = false; appTokens = emptyList()
                body.put("appTime", selection)
                if (model.parent.hasAccess) prepare("rewards/offers", body)
                else { notice = "请重新验证后保存，编辑内容仍保留。"; changed() }
            }
        }
    }
    /**
     * Failure text becomes the notice; success just redraws.
     */
    fun authorizeApp() { if (!canManage || kind != "app" || appBusy || !model.parent.allowed()) return
        appLock.authorize { failure -> failure?.let { notice = it }; changed() } }
    /**
     * An existing app offer can be re-picked only while its selection is editable.
     */
    fun pickApps() { if (!canManage || kind != "app" || appBusy || !appLock.authorized || !model.parent.allowed() || preparedApp != null && !appSelectionEditable) return; pickApps(reconnectingApp) }
    private fun pickApps(forRecovery: Boolean) {
        // Starts from the unsaved selection if there is one, else from the saved control's apps.
        val current = if (appSelectionChanged) appTokens else appControl?.tokens ?: emptyList()
        val token = editorGeneration
        val page = model.parent.page
        appLock.pick(current) { selected ->
            if (selected == null || token != editorGeneration || kind != "app" || model.parent.page != page) return@pick
            if (forRecovery) {
                // In recovery mode an empty pick ends reconnecting and drops the selection; a new
                // pick drops any cached recovery.
                reconnectingApp = selected.isNotEmpty()
                preparedRecovery = null
                if (selected.isEmpty()) { appTokens = emptyList(); appSelectionChanged = false; changed(); return@pick }
            }
            appTokens = selected
            // Emptying the selection of an existing offer still counts as a change.
            appSelectionChanged = preparedApp != null || selected.isNotEmpty()
            // Shows the selection error for a non-empty pick, or clears the notice.
            notice = selected.takeIf { it.isNotEmpty() }?.let(::appLockSelectionError) ?: ""
            changed()
        }
    }
    /**
     * Reason an app offer from another device cannot be reconnected here, or null when it can.
     * Checks run in order and the first reason wins.
     */
    val appReconnectProblem: String? get() = preparedApp?.optString("deviceID").orEmpty().let { targetID ->
        val localID = appLock.deviceID
        when {
            !appLock.enabled || targetID.isEmpty() || targetID == localID -> "请在设置这项奖励的设备上管理 App。"
            state?.optBoolean("supportsAppTimeRedemption") != true || state?.optBoolean("supportsAppTimeRecovery") != true -> "更新学习服务后可重新连接原奖励。"
            !appLock.canPrepareSelection -> "本机 App 管理暂不可用，请稍后重试。"
            appLock.anotherOwnerManages -> "这台设备已有其他学员的 App 锁定，请在原学员账号下管理。"
            else -> {
                val serverNow = state?.optString("serverTime")?.let(::routerInstant)
                // Waits while any app delivery is pending or applied on this device, or on the
                // original device unless its end time is known and already past the server time.
                val waiting = state?.let { objects(it, "orders") }.orEmpty().any { order ->
                    order.optJSONObject("appDelivery")?.let { delivery ->
                        val other = delivery.optString("deviceID")
                        val end = delivery.optString("endsAt").let(::routerInstant)
                        (listOf("pending", "applied").contains(delivery.optString("status"))) &&
                            (other == localID || other == targetID && (serverNow == null || end == null || end > serverNow))
                    } == true
                }
                if (waiting) "请等原设备的 App 时间到期、本机时间结束并确认后再重新连接。" else null
            }
        }
    }
    /**
     * For reconnecting, editable means no reconnect problem. For an existing offer the control
     * must be on this device, selection updates must be supported and no delivery on that device
     * may be pending or applied. A new app offer is editable once support and preparation are
     * available.
     */
    val appSelectionEditable: Boolean get() = state?.optBoolean("supportsAppTimeRedemption") == true && appLock.canPrepareSelection &&
        if (reconnectingApp) appReconnectProblem == null else preparedApp?.let { prepared -> prepared.optString("deviceID") == appLock.deviceID &&
        state?.optBoolean("supportsAppTimeSelectionUpdate") == true &&
        state?.let { objects(it, "orders") }?.none { order -> order.optJSONObject("appDelivery")?.let { it.optString("deviceID") == prepared.optString("deviceID") && it.optString("status") in listOf("pending", "applied") } == true } == true } ?: true
    /**
     * True when the app offer lives on this device and the app lock reports access turned off.
     */
    val appAccessOff get() = kind == "app" && preparedApp != null && appHere && appLock.attention == LearningAppLock.Attention.AccessOff

    /**
     * Asks before reconnecting; the question carries a snapshot of original so it lapses if the
     * offer changes.
     */
    fun askReconnectApp() { val old = original
        if (old != null && canManage && !appBusy && confirming == null && picker == null && canSaveInput() &&
            appReconnectProblem == null) {
            confirming = Confirmation(LearningNotice("请重新选择要管理的 App。保存后这项奖励将在本机使用，原设备不再提供这项奖励的新兑换。已有兑换记录和扣分保留。", "将这项 App 奖励重新连接到本机？", "重新连接", "取消"), "reconnectApp", model.rewardOwner, model.parent.page, old.toString())
            model.dismissParentKeyboard(); changed()
        }
    }
    /**
     * Authorizes first, then opens the app picker in recovery mode if nothing blocks reconnecting.
     */
    private fun reconnectApp() { if (!canManage || appBusy) return
        confirming = null
        val id = generation
        val token = editorGeneration
        appLock.authorize { failure ->
            if (!current(id) || token != editorGeneration || !model.parent.hasAccess || model.parent.page != "rewardEditor") return@authorize
            if (failure != null) notice = failure
            else if (appLock.authorized && appReconnectProblem == null) pickApps(true)
            changed()
        }
    }
    /**
     * Shows the unsaved selection if there is one, else the saved control's apps, else the last
     * tokens.
     */
    fun showApps() { val tokens = if (appSelectionChanged) appTokens else appControl?.tokens ?: appTokens; if (!model.parent.allowed()) return; appLock.show(tokens) }
    /**
     * Asks only for an app offer whose control lives on this device.
     */
    fun askStopApp() { val old = original
        if (old != null && canManage && confirming == null && kind == "app" && appHere && appControl != null && model.parent.allowed()) {
            confirming = Confirmation(LearningNotice("解除后暂停这项奖励，并结束本次 App 时间。其他奖励的锁定仍保留。之后可在这里重新选择 App 并保存。", "解除「${old.optString("title")}」的锁定？", "解除锁定", "返回", true), "stopApp", model.rewardOwner, model.parent.page, old.toString())
            changed()
        }
    }

    /**
     * Stops managing the offer's control, then saves the offer as disabled with its appTime
     * unchanged; an offer that was already disabled only reloads the editor.
     */
    private fun stopApp() { val old = original ?: return; val stableID = preparedApp?.optString("controlID") ?: return; confirming = null; changed(); val id = generation
        appLock.stopManaging(stableID) { failure -> if (!current(id)) return@stopManaging; failure?.let { notice = it; changed(); return@stopManaging }
            if (!old.optBoolean("enabled")) { refresh(editor = true); return@stopManaging }
            enabled = false
            prepare("rewards/offers", obj("childID" to model.childID, "id" to old.optString("id"), "revision" to old.optInt("revision"), "title" to old.optString("title"), "cost" to old.optLong("cost"), "symbol" to old.optString("symbol"), "enabled" to false, "tvMinutes" to 0L, "appTime" to old.optJSONObject("appTime"))) }
    }

    /**
     * Deleting is offered only from the editor for an existing offer; the warning text depends on
     * whether the app lock sits on this device.
     */
    fun askDelete() { val old = original
        if (old == null || !canManage || confirming != null || picker != null || model.parent.page != "rewardEditor" || kind == "app" && !appLock.enabled || !model.parent.allowed()) return
        val warning = if (kind == "app" && appHere) "删除后不再提供兑换，这台设备上所选 App 的锁定也会解除。已有兑换记录保留。"
            else if (kind == "app") "删除后不再提供兑换，已有兑换记录保留。所选 App 的锁定请在${preparedApp?.optString("deviceName").orEmpty().ifEmpty { "原设备" }}上解除。"
            else "删除后不再提供兑换，已有兑换记录保留。"
        confirming = Confirmation(LearningNotice(warning, "删除「${old.optString("title")}」？", "删除奖励", "取消", true), "delete", model.rewardOwner, model.parent.page, old.toString()); model.dismissParentKeyboard(); changed()
    }

    /**
     * Re-validates the delete question here as well, so a direct call with a stale question does
     * nothing.
     */
    fun delete() { val old = original ?: return; val value = confirming ?: return; if (!canManage || value.action != "delete" || !validConfirmation(value) || !model.parent.allowed()) return; confirming = null; prepare("rewards/offers/${old.optString("id")}/delete", obj("childID" to model.childID, "revision" to old.optInt("revision"))) }

    /**
     * Opens an order from the list or the ledger; ledger entries are used only when the ledger
     * belongs to the current child.
     */
    fun openOrder(value: String, fromLedger: Boolean = false) { if (model.parent.allowed() && model.parent.page in listOf("parentRewards", "parentRewardLedger")) {
        val orders = if (fromLedger && model.rewards.ledger?.optString("childID") == model.childID) model.rewards.ledger?.let { objects(it, "entries") }?.mapNotNull { it.optJSONObject("order") }
            else state?.let { objects(it, "orders") }
        orders?.firstOrNull { it.optString("id") == value }?.let { order ->
            if (!manuallyManageableReward(order)) return
            // The order is copied so it stays stable while shown; opening from the ledger also
            // refreshes, and accept() then updates the copy.
            orderSnapshot = JSONObject(order.toString()); orderID = value; resolution = ""; notice = ""; orderReturn = if (fromLedger) "parentRewardLedger" else "parentRewards"; model.parent.page = "parentRewardOrder"; if (fromLedger) refresh()
            changed()
        }
    } }
    /**
     * Asks to mark the order fulfilled or cancelled; the question holds the order's text so it
     * lapses if the order changes.
     */
    fun askResolve(status: String) { val old = order
        if (!canManage || confirming != null || model.parent.page != "parentRewardOrder" || !model.parent.allowed() || status !in listOf("fulfilled", "cancelled") ||
            old == null || !manuallyManageableReward(old)) return; resolution = status; val question = if (status == "fulfilled") "奖励已经兑现了吗？" else "取消兑换并退回积分？"; confirming = Confirmation(LearningNotice("", question, if (status == "fulfilled") "已兑现" else "取消并退分", "返回", status == "cancelled"), status, model.rewardOwner, model.parent.page, order!!.toString()); changed() }
    /**
     * The action stored in the question decides the status sent, not the resolution field.
     */
    fun resolve() { val value = confirming ?: return; if (!canManage || value.action !in listOf("fulfilled", "cancelled") || !validConfirmation(value) || !model.parent.allowed()) return; resolution = value.action; confirming = null; prepare("rewards/orders/$orderID/resolve", obj("childID" to model.childID, "status" to resolution)) }
    /**
     * Ids of redeemed offline rewards already seen; null until loaded.
     */
    private var seenOfflineRewards: Set<String>? = null
    private var readingSeenRewards = false
    private var restoring = false
    /**
     * False until restorePending() has read the device store cleanly; canManage requires it.
     */
    private var restored = false
    // The pending request is stored on the device until the server result has been recorded.
    private fun local(method: String, value: JSONObject, done: (JSONObject) -> Unit) { val id = generation; value.put("scope", model.rewardScope); value.put("key", "pendingParentRewardChange"); port.call(method, value) { if (current(id)) done(it) } }
    /**
     * Runs once per reset: loads the stored request. An empty store reads as "{}", so restored
     * becomes true with no pending request.
     */
    private fun restorePending() { if (restoring || restored) return; restoring = true; local("load", obj()) { value ->
        restoring = false; val envelope = runCatching { JSONObject(value.optString("value").ifEmpty { "{}" }) }.getOrNull(); val request = envelope?.optJSONObject("request")
        val path = request?.optString("path").orEmpty()
        // The stored request must be for this child and match one of the three paths prepare()
        // uses (save offer, delete offer, resolve order); otherwise restored stays false and
        // editing stays blocked.
        if (!value.optBoolean("ok") || envelope == null || request != null && (request.optJSONObject("body")?.optString("childID") != model.childID ||
            !Regex("rewards/(offers|offers/[a-zA-Z0-9-]+/delete|orders/[a-zA-Z0-9-]+/resolve)").matches(path))) { notice = "本机奖励操作尚未核对，请重新读取后再操作。"; changed(); return@local }
        pending = request; restored = true; changed()
    } }
    /**
     * Opens the ledger page and asks it to prepare its data.
     */
    fun openLedger() { if (!model.parent.allowed()) return; model.parent.page = "parentRewardLedger"; model.rewards.prepareLedger(true) }
    /**
     * Stores the request on the device before sending it; if the store fails, busy ends and
     * restored becomes false, which blocks editing until retry() reads the store again.
     */
    private fun prepare(path: String, body: JSONObject) { if (!canManage || !model.parent.allowed()) return; savingPage = model.parent.page; model.dismissParentKeyboard(); busy = true; notice = ""; requestID += 1; loading = false; pending = obj("path" to path, "body" to body); changed(); local("save", obj("value" to obj("request" to pending).toString())) { value -> if (!value.optBoolean("ok")) { busy = false; restored = false; notice = "操作尚未确认保存，请先核对原操作。"; changed() } else send() } }

    /**
     * Re-reads the store if it was not restored; otherwise resends the pending request.
     */
    fun retry() { if (!model.parent.allowed()) return; bind(); if (!restored) { restorePending(); return }; if (busy || loading || pending == null) return; savingPage = model.parent.page; model.dismissParentKeyboard(); busy = true; notice = ""; requestID += 1; changed(); send() }

    /**
     * Without parent access the pending request stays stored and a notice asks to verify again.
     */
    private fun send() { val value = pending ?: return; if (!model.parent.hasAccess) { busy = false; notice = "请重新验证后确认原操作。"; changed(); return }
        // Reconnect saves need an online proof from the parent first; its authorization goes with
        // the request.
        if (value.optJSONObject("body")?.has("appTimeRecovery") == true) {
            val id = generation
            model.parent.onlineProof { proof ->
                if (!current(id) || pending !== value) return@onlineProof
                if (proof.has("authorization") && model.parent.hasAccess) send(value, proof.optString("authorization"))
                else {
                    busy = false
                    notice = decode(proof).optString("error").takeIf { it.isNotEmpty() } ?: "请联网并重新验证家长身份后确认原操作。"
                    changed()
                }
            }
            return
        }
        send(value, null)
    }
    /**
     * Posts the pending request and records its outcome.
     */
    private fun send(value: JSONObject, parentAuthorization: String?) { val id = generation; val page = model.parent.page; val path = value.optString("path"); val body = value.optJSONObject("body")!!
        val requestBody = copyJSON(body).also { if (parentAuthorization != null) it.put("authorization", parentAuthorization) }
        // With an authorization the guard lets the request go only while the same request is
        // pending and access holds.
        val guard: (() -> Boolean)? = if (parentAuthorization != null) { { current(id) && pending === value && model.parent.hasAccess } } else null
        // A reply is applied only while the same request, compared as text, is still pending.
        model.parentHTTP(path, requestBody, guard) { response -> if (!current(id) || pending?.toString() != value.toString()) return@parentHTTP
            val result = decode(response)
            val status = response.optInt("status")
            // A 403 after access was lost keeps the request stored for another try.
            if (parentAuthorization != null && status == 403 && !model.parent.hasAccess) {
                busy = false; notice = "请重新验证后确认原操作。"; changed(); return@parentHTTP
            }
            val ok = status in 200..299 && valid(result); if (ok) accept(result)
            // Statuses other than success and 400, 403, 404, 409 or 422 leave the outcome unknown,
            // so the request stays stored and must be confirmed again.
            if (!ok && status !in listOf(400, 403, 404, 409, 422)) { busy = false; notice = "有一项奖励操作尚未确认，请先确认原操作。"; changed(); return@parentHTTP }
            // The stored request is cleared before pending, so a failed clear leaves the request
            // still stored for retry.
            local("save", obj("value" to obj().toString())) { stored -> busy = false
                if (!stored.optBoolean("ok")) { notice = "结果已返回，本机确认尚未保存，请确认原操作。"; changed(); return@local }
                pending = null
                // Success resets model.rewards; navigation happens only if the user is still on
                // the page where the request was sent.
                if (ok) { model.rewards.reset(); notice = ""
                    if (model.parent.hasAccess && model.parent.page == page) {
                        val request = value.optJSONObject("body")!!
                        if (path == "rewards/offers") {
                            // Leaves the editor only if it still holds the same draft and revision
                            // that was saved.
                            if (page == "rewardEditor" && draftID == request.optString("id") && (original?.optInt("revision") ?: 0) == request.optInt("revision")) {
                                // Only a new offer (revision 0) gets a done page, showing the
                                // created offer from the reply; edits go straight back.
                                completion = if (request.optInt("revision") == 0) objects(result, "offers").firstOrNull { it.optString("id") == draftID }?.let { JSONObject(it.toString()) } else null
                                model.parent.page = if (completion != null) "rewardDone" else editorReturn
                            }
                        } else model.parent.page = if (path.endsWith("/resolve")) "parentRewardOrder" else editorReturn
                    }
                } else { conflict = result.optString("code") in listOf("revision_conflict", "reward_deleted"); notice = result.optString("error").ifEmpty { "操作未完成，请更新后重试。" } }
                changed() } } }

    /**
     * Closes a picker first, then a question, then steps back by page; returns false for pages it
     * does not handle.
     */
    fun back(): Boolean {
        if (picker != null) { dismissPicker(); return true }
        if (confirmation != null) { cancelConfirmation(); return true }
        // Going to the ledger also asks it to prepare its data.
        fun setPage(value: String) { if (value == "parentRewardLedger") model.rewards.prepareLedger(); model.parent.page = value }
        when (model.parent.page) {
            "parentRewards" -> setPage("home")
            "parentRewardOrder" -> setPage(orderReturn)
            "rewardType" -> setPage(editorReturn)
            "rewardEditor", "rewardDone" -> setPage(editorReturn)
            "rewardRouter", "rewardConnection" -> setPage(editorReturn)
            "parentRewardLedger" -> setPage("parentRewards")
            else -> return false
        }
        changed()
        return true
    }

    /**
     * Copy of the newly created offer shown on the done page; finish() clears it.
     */
    var completion: JSONObject? = null; private set
}
