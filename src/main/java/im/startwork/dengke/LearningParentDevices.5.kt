/*
 * Drives the parent-side device pages by moving model.parent.page between the device list,
 * local-device, other-device, connect, router-binding, router-detail and per-device pages, and by
 * editing router and device identity. Each entry point first checks parent access, the current
 * page, whether center is busy and an expected scope string, so a tap made under a scope that has
 * since changed does nothing. The return fields record which page each screen was opened from.
 * Edits go through an Editor that snapshots its source, and save checks that snapshot before
 * sending a command through center.command.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningParentDevices(
    private val model: LearningController,
    private val port: NativePort,
    private val connections: LearningDeviceConnections,
    private val binding: LearningRouterBinding,
    private val pages: Set<String>,
) {
    /**
     * Selects which command save builds: rename, a Wi-Fi change from routerWiFiCommand,
     * renameDevice or mergeDevices.
     */
    enum class EditorKind { RouterName, WiFi, DeviceIdentity, DeviceMerge }

    private var allowDialog: AllowDialog? = null
    private var confirmation: LearningNotice? = null
    private var controllerListError: String? = null
    private var detailFirmware: JSONObject? = null
    /**
     * detail and device bump these counters on every visit.
     */
    private var detailVisit = 0
    private var deviceVisit = 0
    private var editor: Editor? = null
    /**
     * Incremented by each refreshDetail so a callback can tell whether it belongs to the latest
     * read.
     */
    private var listRead = 0
    private var openDevicesAfterBindingSuspension = false
    private var controllerID = ""
    private var deviceID = ""
    private var otherDeviceID = ""
    private var deviceReturn = ""
    private var bindingReturn = ""
    private var connectReturn = ""
    private var detailReturn = ""
    private val readErrors: MutableList<LearningNotice> = mutableListOf()
    private var name = ""
    private var wifiName = ""
    private var wifiPassword = ""
    private var wifiCombined = false
    private var validation = ""
    private var firmwareCheckDue = 0L

    /**
     * True only for a family that is neither guest nor trial and whose app lock is both enabled
     * and supported; both local-device entry points require it.
     */
    val offersLocalDevice: Boolean
        get() = !model.isGuestFamily && !model.isParentTrial && model.appLock.enabled && model.appLock.supported
    /**
     * Opens only from the device list under the current listScope, then refreshes app lock and
     * reward state so the new page starts from fresh data.
     */
    fun openLocalDevice(expected: String = listScope) {
        if (offersLocalDevice && model.parent.hasAccess && model.parent.page == "parentDevices" && expected == listScope) {
            model.parent.page = "localDevice"
            model.appLock.refresh()
            model.parentRewards.refresh()
        }
    }
    fun authorizeLocalDevice(expected: String = listScope) {
        val page = model.parent.page
        // Skipped while the lock is busy or already authorized; the page captured here is compared
        // in the callback, so an error is shown only if the parent is still on that page, with
        // access and the same scope.
        if (offersLocalDevice && model.parent.hasAccess && page in listOf("parentDevices", "localDevice") && expected == listScope &&
            !model.appLock.busy && !model.appLock.authorized
        ) model.appLock.authorize { error ->
            if (error != null && expected == listScope && model.parent.hasAccess && model.parent.page == page) model.parent.presentError(error)
        }
    }
    fun openListed(id: String, expected: String = listScope) {
        if (!model.parent.hasAccess || model.parent.page != "parentDevices" || center.busy || expected != listScope) return
        // Routers flagged by routerWasReset are not opened here; openAttention and rebind handle
        // them.
        val object1 = center.controllers.firstOrNull { it.optString("id") == id && !routerWasReset(it) } ?: return
        // A router that manages its own device opens that device instead of the router detail.
        val s = routerManagedSelf(object1)
        if (s == null) { detail(id); return }
        if (objects(object1, "devices").none { it.optString("id") == s }) return
        // device(s) takes its list from controller, so the router is selected first.
        controllerID = id
        device(s)
        // Set after device(s), which writes "routerDetail", so back from this device returns to
        // the list.
        deviceReturn = "parentDevices"
    }
    fun openAttention(device: ParentDeviceSummary) {
        if (!model.parent.hasAccess || model.parent.page != "parentDevices" || center.busy) return
        val routerID = device.routerID
        if (routerID == null) { other(device.id); return }
        // A reset router goes straight to detail because openListed would ignore it.
        if (center.controllers.any { it.optString("id") == routerID && routerWasReset(it) }) detail(routerID) else openListed(routerID)
    }
    fun other(id: String, expected: String = listScope) {
        if (!model.parent.hasAccess || model.parent.page != "parentDevices" || expected != listScope || center.busy) return
        if (parentOtherDevices(model.parentRewards.state).none { it.id == id }) return
        // The hook prefix selects the connection: "hook" passes an empty suffix and "hook-abc"
        // passes "abc".
        if (id == "hook" || id.startsWith("hook-")) {
            connections.hook(id.removePrefix("hook").removePrefix("-"))
            return
        }
        otherDeviceID = id
        model.parent.page = "otherDevice"
    }
    fun rebind(id: String, expected: String = listScope) {
        if (!model.parent.hasAccess || expected != listScope || model.parent.page !in listOf("parentDevices", "routerDetail")) return
        // Acts only for a router that routerWasReset reports as reset, and reopens binding through
        // find.
        if (center.controllers.none { it.optString("id") == id && routerWasReset(it) }) return
        find()
    }
    fun connect() {
        if (!model.parent.hasAccess || center.busy) return
        // Recorded only on entry from another page, so a repeat call keeps the first return page;
        // pages listed in pages collapse to "parentDevices".
        if (model.parent.page != "deviceConnect") connectReturn = if (model.parent.page in pages) "parentDevices" else model.parent.page
        model.parent.page = "deviceConnect"
        model.appConfiguration.refresh()
    }
    val addChoices: List<AddChoice>
        get() = buildList {
            // The router choice is offered whenever a router is configured, with a different
            // subtitle when no controller is bound yet.
            if (model.routerConfigured) {
                add(AddChoice("router", "兑兑题路由器",
                    if (center.controllers.isEmpty()) "推荐搭配 · 上网时间自动放行、到点断开" else "绑定后，上网时间自动放行、到点断开"))
            }
            val state = model.parentRewards.state
            if (state != null) {
                // The hook choice appears only without router configuration, with custom
                // enrollment enabled and hook redemption supported, and when there is a
                // hookDevices array or the hook endpoint is not connected.
                if (!model.routerConfigured && model.appConfiguration.customDeviceEnrollment && state.optBoolean("supportsHookRedemption") &&
                    (state.optJSONArray("hookDevices") != null || !hookConnected(hookEndpoint(state, "")))
                ) add(AddChoice("hook", "接入自己的设备", "高级：需要外网服务器和开发能力"))
                if (state.optBoolean("supportsSwitchRedemption")) add(AddChoice("switch", "Switch 时间", "给已绑定的 Switch 设兑换时长"))
            }
        }
    fun connectChoice(kind: String, expected: String = listScope) {
        if (model.needsGuestLogin || !model.parent.hasAccess || model.parent.page != "parentDevices" || expected != listScope || center.busy) return
        // Rechecked against the live choices so a stale kind cannot act.
        if (addChoices.none { it.kind == kind }) return
        when (kind) {
            "router" -> connect()
            "hook" -> connections.hook()
            "switch" -> model.parent.addDeviceReward("switch")
        }
    }
    fun find() {
        if (model.needsGuestLogin || !model.parent.hasAccess || !model.routerConfigured || center.busy) return
        validation = ""
        // The return page and suspension flag are reset only on first entry, so calling find again
        // from routerBind keeps them.
        if (model.parent.page != "routerBind") { bindingReturn = model.parent.page; openDevicesAfterBindingSuspension = false }
        model.parent.page = "routerBind"
        binding.start(port, model.rewardClock)
    }
    fun detail(id: String) {
        if (!model.parent.hasAccess || center.busy) return
        if (center.controllers.none { it.optString("id") == id }) return
        // Firmware data is kept when the same router is reopened and dropped when another router
        // is selected.
        if (id != controllerID) detailFirmware = null
        controllerID = id
        deviceID = ""
        detailReturn = "parentDevices"
        detailVisit++
        firmwareCheckDue = Long.MIN_VALUE
        model.parent.page = "routerDetail"
        tick()
    }
    val canRefreshDetail: Boolean
        get() = model.parent.hasAccess && model.parent.page in listOf("routerDetail", "routerDevice", "routerMore") && model.routerConfigured && controller != null &&
            !center.busy && editor == null && allowDialog == null && confirmation == null
    fun refreshDetail(expectedScope: String = deviceScope) {
        if (!canRefreshDetail || center.loading || expectedScope != deviceScope) return
        clearReadErrors()
        if (model.parent.page == "routerDetail") checkFirmware()
        // Only the latest read may report its error.
        val i = ++listRead
        center.refresh { message ->
            if (i == listRead && expectedScope == deviceScope && canRefreshDetail) {
                readErrors.add(LearningNotice(message))
                changed()
            }
        }
    }
    fun device(id: String) {
        if (!model.parent.hasAccess || center.busy) return
        val current = controller ?: return
        val list = objects(current, "devices") ?: return
        // The id must belong to the current router's devices; old rules are cleared before
        // deviceID changes, and inline rules are prepared after.
        if (list.none { it.optString("id") == id }) return
        clearRules()
        deviceReturn = "routerDetail"
        deviceVisit++
        deviceID = id
        model.parent.page = "routerDevice"
        prepareInlineRules()
        tick()
        // markSeen is sent only for devices whose isNew flag is true.
        if (device?.optBoolean("isNew") == true) center.command(controllerID, obj("type" to "markSeen", "deviceID" to id))
    }
    fun edit(wifi: Boolean) {
        if (!model.parent.hasAccess || model.parent.page != "routerDetail" || center.busy || !canEditRouterIdentity) return
        val current = controller!!
        validation = ""
        name = current.optString("name")
        wifiName = current.optString("wifiName")
        wifiPassword = current.optString("wifiPassword")
        // wifiCombined holds the opposite of routerWiFiSplit for the current router.
        wifiCombined = !routerWiFiSplit(current)
        val kind = if (wifi) EditorKind.WiFi else EditorKind.RouterName
        // editorSource(kind) is stored as the original that save compares against.
        editor = Editor(kind, deviceScope, editorSource(kind))
        model.parentChanged()
    }
    fun editDevice(merge: Boolean, expectedScope: String) {
        // Refuses while another editor is open, and refuses a merge when there is no merge choice.
        if (!model.parent.hasAccess || !canEditDevice || center.busy || editor != null || expectedScope != deviceScope ||
            (merge && mergeChoices.isEmpty())
        ) return
        val current = device ?: return
        val kind = if (merge) EditorKind.DeviceMerge else EditorKind.DeviceIdentity
        validation = ""
        name = current.optString("name")
        editor = Editor(kind, deviceScope, editorSource(kind)).also { it.deviceKind = current.optString("kind") }
        model.parentChanged()
    }
    fun save(expected: Editor? = editor) {
        if (expected == null || !currentEditor(expected) || center.busy) return
        // If the source differs from the snapshot taken when editing began, nothing is sent and
        // the parent is asked to reopen.
        if (editorSource(expected.kind) != expected.original) { validation = "设置已发生变化，请关闭后重新核对。"; changed(); return }
        if (!canSave(expected)) return
        val result = when (expected.kind) {
            // The name is trimmed and cut to 20 characters, so a 25-character name keeps its first
            // 20.
            EditorKind.RouterName -> obj("type" to "rename", "name" to name.trim().take(20))
            EditorKind.WiFi -> routerWiFiCommand(controller ?: return, wifiName, wifiPassword, wifiCombined)
            EditorKind.DeviceIdentity -> {
                val current = device ?: return
                obj("type" to "renameDevice", "deviceID" to deviceID).also {
                    // Only fields that differ from the device are included, so an unchanged name
                    // or kind is left out.
                    if (name.trim() != current.optString("name")) it.put("name", name.trim())
                    if (expected.deviceKind != current.optString("kind")) it.put("kind", expected.deviceKind)
                }
            }
            EditorKind.DeviceMerge -> obj("type" to "mergeDevices", "deviceID" to expected.mergeSource, "intoDeviceID" to deviceID)
        }
        expected.submitting()
        // The callback closes the editor and clears the password and validation only if this
        // editor is still current.
        center.command(controllerID, result) { if (currentEditor(expected)) { editor = null; wifiPassword = ""; validation = ""; changed() } }
    }
}
