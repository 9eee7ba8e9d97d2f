/*
 * Holds the parent-side state for managing routers and their devices: the selected controller and
 * device, one open editor with its draft fields, and a maintenance panel with its invitation,
 * update and install state. Each public action first checks access, the current page,
 * `center.busy` and often whether the editor is still current, then changes drafts and notifies
 * through `model.parentChanged()` or `changed()`. Asynchronous replies from `center` and `port`
 * capture a revision or scope string before the call and are dropped if it no longer matches, so a
 * late reply never writes over state the user has moved away from.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningParentDevices(
    private val model: LearningController,
    private val port: NativePort
) {
    /**
     * Router kinds are valid only on the routerDetail page and device kinds only on the
     * routerDevice page; see currentEditor.
     */
    internal enum class EditorKind { RouterName, WiFi, DeviceIdentity, DeviceMerge }

    /**
     * Actions compare this by identity with the Editor they were handed, so a handle left over
     * from an earlier open is rejected.
     */
    var editor: Editor? = null
        private set
    /**
     * Part of deviceScope: any change to it changes the scope and invalidates editors carrying the
     * old one.
     */
    private var presentationRevision = 0
    private var currentRouterHere: RouterHere? = null
    private var currentWiFiRead = 0
    private var currentWiFiDue = Long.MIN_VALUE
    private var currentWiFiInFlightUntil = Long.MIN_VALUE

    /**
     * Resets both timestamps to Long.MIN_VALUE and bumps currentWiFiRead, so the counter differs
     * from any value recorded before the clear.
     */
    private fun clearCurrentWiFiDevice() {
        currentRouterHere = null
        currentWiFiInFlightUntil = Long.MIN_VALUE
        currentWiFiRead++
        currentWiFiDue = Long.MIN_VALUE
    }

    /**
     * False with no controller or a reset router, or when the role string is exactly "manager";
     * any other role, including an empty one, allows editing.
     */
    val canEditRouterIdentity: Boolean get() {
        val controller = controller ?: return false
        return !routerWasReset(controller) && controller.optString("role") != "manager"
    }
    private val canEditDevice: Boolean get() =
        model.parent.page == "routerDevice" &&
            controller?.takeUnless { routerWasReset(it) } != null &&
            device != null
    /**
     * Pipe-joined key; owner "a", epoch 3, revision 0, controller "c1" and no device give
     * "a|3|0|c1|". A change in any part invalidates editors and replies that stored the old key.
     */
    val deviceScope: String get() =
        "${model.rewardOwner}|${center.epoch}|$presentationRevision|$controllerID|$deviceID"
    /**
     * Skips the current device and entries with an empty id; empty when there is no controller.
     */
    val mergeChoices: List<JSONObject> get() =
        controller?.objects("devices")?.filter { it.optString("id").let { id -> id.isNotEmpty() && id != deviceID } }.orEmpty()

    /**
     * The same object as editor is not enough: access, an unchanged scope, and the page and rights
     * required by the kind must all still hold.
     */
    fun currentEditor(expected: Editor): Boolean =
        editor === expected && model.parent.hasAccess && expected.scope == deviceScope && when (expected.kind) {
            EditorKind.RouterName, EditorKind.WiFi -> model.parent.page == "routerDetail" && canEditRouterIdentity
            EditorKind.DeviceIdentity, EditorKind.DeviceMerge -> canEditDevice
        }

    /**
     * Applies when editor is already null, so there is no identity check; the other router-editor
     * checks from currentEditor still apply.
     */
    fun canRestoreRouterEditorFocus(expected: Editor): Boolean =
        editor == null &&
            model.parent.hasAccess &&
            model.parent.page == "routerDetail" &&
            expected.scope == deviceScope &&
            canEditRouterIdentity &&
            expected.kind in listOf(EditorKind.RouterName, EditorKind.WiFi)

    /**
     * Wi-Fi and device identity pack several fields into a JSON array string; a missing controller
     * or device gives an empty string.
     */
    private fun editorSource(kind: EditorKind): String = when (kind) {
        EditorKind.RouterName -> controller?.optString("name").orEmpty()
        EditorKind.WiFi -> controller?.let {
            arr(listOf(it.optString("wifiName"), it.optString("wifiPassword"), routerWiFiSummary(it))).toString()
        }.orEmpty()
        EditorKind.DeviceIdentity -> device?.let {
            arr(listOf(it.optString("name"), it.optString("kind"))).toString()
        }.orEmpty()
        EditorKind.DeviceMerge -> device?.optString("name").orEmpty()
    }
    internal var controllerID = ""
        private set
    internal var deviceID = ""
        private set
    /**
     * Drafts written by editField; closeEditor wipes only wifiPassword, so name and wifiName keep
     * their text.
     */
    internal var name = ""
    internal var wifiName = ""
    internal var wifiPassword = ""
    internal var wifiCombined = false
        private set
    /**
     * Null means the Wi-Fi draft is acceptable; canSave depends on that.
     */
    val wifiProblem: String? get() = routerWiFiProblem(wifiName, wifiPassword)
    // A combined network is the opposite of split bands, so equal values mean the choice was changed.
    val wifiEditorChanged: Boolean get() = controller?.let {
        wifiName.trim() != it.optString("wifiName") ||
            wifiPassword != it.optString("wifiPassword") ||
            (wifiBands && wifiCombined == routerWiFiSplit(it))
    } ?: false
    /**
     * Rejects a stale editor, a busy center, a router without separate bands, or a value that is
     * already set; otherwise stores it and clears validation.
     */
    fun setWiFiCombined(expected: Editor, combined: Boolean): Boolean {
        if (!currentEditor(expected) || center.busy || !wifiBands || wifiCombined == combined) return false
        wifiCombined = combined
        validation = ""
        model.parentChanged()
        return true
    }
    /**
     * Cleared by every accepted edit or choice.
     */
    var validation = ""
        private set
    /**
     * Looked up again on every read; null once the id is no longer among center.controllers.
     */
    val controller: JSONObject? get() = center.controllers.firstOrNull { it.optString("id") == controllerID }
    /**
     * Name of the open panel: "accept", "managers", or empty when closed.
     */
    var maintenance = ""
        private set
    var maintenanceDraft = ""
    var maintenanceProblem = ""
        private set
    var showsAllRouterEvents = false
        private set
    var invitation: JSONObject? = null
        private set
    var updates: JSONObject? = null
        private set
    var installSelection: JSONObject? = null
        private set
    var softwareOperation = ""
        private set
    var detailFirmware: JSONObject? = null
        private set
    var showingWiFiPassword = false
        private set
    var diagnosticsCopied: Boolean? = null
        private set
    /**
     * Bumped by clearMaintenance; submit and accept capture it and drop replies that arrive after
     * the panel was reset.
     */
    private var maintenanceRevision = 0
    private var installWatchDue = Long.MAX_VALUE
    /**
     * Needs router editing rights and a controller whose selfConnected reads as false.
     */
    val canInstallUpdates: Boolean get() = canEditRouterIdentity && controller?.optBoolean("selfConnected") == false
    private val onMore: Boolean get() =
        model.parent.hasAccess && model.parent.page == "routerMore" && controller != null

    fun canSave(expected: Editor): Boolean {
        if (!currentEditor(expected) || center.busy) return false
        return when (expected.kind) {
            EditorKind.RouterName -> name.isNotBlank()
            EditorKind.WiFi -> wifiProblem == null && wifiEditorChanged
            // The name must be non-blank and at most 20 characters, unless it equals the stored
            // name, so a stored 25-character name may stay while only the kind changes. Something
            // must also differ: a new 21-character name fails, and so does an unchanged name and
            // kind.
            EditorKind.DeviceIdentity -> device.let { currentDevice ->
                currentDevice != null &&
                    name.trim().let { trimmed ->
                        trimmed.isNotBlank() &&
                            (trimmed == currentDevice.optString("name") || trimmed.length <= 20)
                    } &&
                    (name.trim() != currentDevice.optString("name") ||
                        expected.deviceKind != currentDevice.optString("kind"))
            }
            // The chosen mergeSource must still be among the current mergeChoices.
            EditorKind.DeviceMerge -> {
                val choices = mergeChoices
                choices.isNotEmpty() && choices.any { it.optString("id") == expected.mergeSource }
            }
        }
    }

    /**
     * Only device editors take a value here. An unknown kind key or an id outside mergeChoices
     * leaves the editor unchanged but still clears validation and notifies.
     */
    fun chooseDeviceEditorValue(expected: Editor, value: String) {
        if (!currentEditor(expected) || center.busy) return
        when (expected.kind) {
            EditorKind.DeviceIdentity -> {
                if (routerDeviceKinds.containsKey(value)) expected.deviceKind = value
            }
            EditorKind.DeviceMerge -> {
                val choices = mergeChoices
                if (choices.any { it.optString("id") == value }) expected.mergeSource = value
            }
            else -> return
        }
        validation = ""
        model.parentChanged()
    }

    /**
     * Any field name other than these three returns without notifying.
     */
    fun editField(expected: Editor, field: String, value: String) {
        if (!currentEditor(expected) || center.busy) return
        when (field) {
            "name" -> name = value
            "wifiName" -> wifiName = value
            "wifiPassword" -> wifiPassword = value
            else -> return
        }
        validation = ""
        model.parentChanged()
    }

    /**
     * The default argument lets a call with no arguments close whatever editor is open.
     */
    fun closeEditor(expected: Editor? = editor) {
        if (expected == null || editor !== expected || center.busy) return
        editor = null
        wifiPassword = ""
        validation = ""
        model.parentChanged()
    }

    fun expandEditor(expected: Editor, expanded: Boolean) {
        if (!currentEditor(expected)) return
        // Expansion is stored on the Editor object itself, not in this class.
        expected.expanded = expanded
        model.parentChanged()
    }

    // Handles the router's local identity answer, falling back to the Wi-Fi status when it can't be used.
    private fun readRouterHereResponse(
        function: (RouterHere?) -> Unit,
        listScope: String,
        deviceID: String,
        data: JSONObject
    ) {
        // Re-reads the router entry first, because it may have gone while the request ran. Only a
        // 2xx status with a body that parses as JSON gives a response; runCatching turns a parse
        // failure into null.
        val now = readRouterHereCurrent(listScope, deviceID) ?: return function(null)
        val status = data.optInt("status")
        val response = if (status in 200..299) {
            runCatching { JSONObject(data.optString("body")) }.getOrNull()
        } else {
            null
        }
        // The local answer is used only if it names the same device and the router lists the
        // localIdentity capability.
        if (response != null &&
            response.optString("deviceID") == deviceID &&
            strings(now, "capabilities").contains("localIdentity")
        ) {
            function(routerLocalHere(now, response))
        } else {
            readRouterHereFallback(function, listScope, deviceID)
        }
    }

    private fun readRouterHereFallback(
        function: (RouterHere?) -> Unit,
        listScope: String,
        deviceID: String
    ) {
        val current = readRouterHereCurrent(listScope, deviceID) ?: return function(null)
        // An offline router is not asked for its Wi-Fi status.
        if (!current.optBoolean("online")) return function(null)
        port.call("routerWiFiStatus", obj("request" to false)) { wifi ->
            val now = readRouterHereCurrent(listScope, deviceID)
            // Checked again after the port reply, because the entry may vanish during the call; a
            // null entry or device id reports null.
            val here = now?.let { routerCurrentDeviceID(it, wifi) }
            function(here?.let { RouterHere(it) })
        }
    }

    private fun clearMaintenance() {
        // The revision is bumped before clearing, so in-flight invite and accept replies are
        // discarded.
        maintenanceRevision++
        maintenance = ""
        maintenanceDraft = ""
        maintenanceProblem = ""
        showsAllRouterEvents = false
        invitation = null
        updates = null
        installSelection = null
        showingWiFiPassword = false
        diagnosticsCopied = null
        softwareOperation = ""
        installWatchDue = Long.MAX_VALUE
    }

    fun openMaintenance(panel: String) {
        // "accept" is allowed only on parentDevices, "managers" only on routerDetail with install
        // rights, and any other panel name returns at once.
        if (
            !model.parent.hasAccess ||
            center.busy ||
            when (panel) {
                "accept" -> model.parent.page != "parentDevices"
                "managers" -> model.parent.page != "routerDetail" || !canInstallUpdates
                else -> return
            }
        ) return
        // Read before clearMaintenance empties maintenance, so opening the panel that is already
        // open closes it instead.
        val same = maintenance == panel
        clearMaintenance()
        if (!same) maintenance = panel
        changed()
        if (maintenance == "managers") refreshDetail()
    }

    fun openMore() {
        val controller = controller ?: return
        if (
            !model.parent.hasAccess ||
            model.parent.page != "routerDetail" ||
            center.busy ||
            routerWasReset(controller)
        ) return
        // Updates are read only after switching to routerMore and only when canInstallUpdates
        // holds.
        model.parent.page = "routerMore"
        tick()
        if (canInstallUpdates) readUpdates()
    }

    fun toggleWiFiPassword() {
        if (!model.parent.hasAccess || model.parent.page != "routerDetail" || !canEditRouterIdentity) return
        showingWiFiPassword = !showingWiFiPassword
        changed()
    }

    fun toggleRouterEvents() {
        if (!onMore) return
        showsAllRouterEvents = !showsAllRouterEvents
        changed()
    }

    fun submitManagerInvite() {
        if (
            !model.parent.hasAccess ||
            model.parent.page != "routerDetail" ||
            maintenance != "managers" ||
            !canEditRouterIdentity ||
            center.busy
        ) return
        val trimmed = maintenanceDraft.trim()
        // Length is measured after trimming: "  ab  " becomes "ab" with 2 characters and passes,
        // while blank or over-24 drafts set a problem and send nothing.
        if (trimmed.length !in 1..24) {
            maintenanceProblem = "\u8bf7\u4e3a\u7ba1\u7406\u5458\u586b\u5199 1 \u5230 24 \u4e2a\u5b57\u7684\u5907\u6ce8\u3002"
            changed()
            return
        }
        val revision = maintenanceRevision
        val submittedScope = deviceScope
        // Cleared before the request, so the old code is gone while the new one is pending.
        invitation = null
        center.change(controllerID, obj("type" to "inviteManager", "label" to trimmed)) { (success, result) ->
            if (revision != maintenanceRevision || submittedScope != deviceScope || !model.parent.hasAccess) return@change
            invitation = result
            // A failure shows center.notice, and a success with no result shows its own message.
            maintenanceProblem = when {
                !success -> center.notice
                invitation == null -> "\u6ca1\u6709\u6536\u5230\u9080\u8bf7\u7801\uff0c\u8bf7\u91cd\u65b0\u751f\u6210\u3002"
                else -> ""
            }
        }
    }

    fun cancelManagerInvite() {
        if (!model.parent.hasAccess || maintenance != "managers" || !canEditRouterIdentity) return
        // The invitation is cleared only when center.command calls back.
        center.command(controllerID, obj("type" to "cancelManagerInvite")) {
            invitation = null
        }
    }

    fun acceptManagerInvite() {
        if (
            !model.parent.hasAccess ||
            maintenance != "accept" ||
            model.parent.page != "parentDevices" ||
            center.busy
        ) return
        // The code is trimmed and must not be empty; the listScope captured next guards the reply
        // just as the revision does.
        val invitationCode = maintenanceDraft.trim()
        if (invitationCode.isEmpty()) {
            maintenanceProblem = "\u8bf7\u586b\u5199\u673a\u4e3b\u53d1\u6765\u7684\u9080\u8bf7\u7801\u3002"
            changed()
            return
        }
        val revision = maintenanceRevision
        val listScope = listScope
        center.acceptManagerInvite(invitationCode) { accepted, failure ->
            if (revision != maintenanceRevision || listScope != this.listScope || !model.parent.hasAccess) return@acceptManagerInvite
            // On success the detail opens for the accepted router's id; otherwise the failure text
            // goes to maintenanceProblem.
            if (accepted != null) detail(accepted.optString("id")) else maintenanceProblem = failure
        }
    }

    fun selectUpdate(update: JSONObject?) {
        // A null update clears the selection and skips the installability check; a non-null update
        // must pass routerUpdateCanInstall.
        if (
            !onMore ||
            !canInstallUpdates ||
            center.busy ||
            (update != null && !routerUpdateCanInstall(update))
        ) return
        installSelection = update
        changed()
    }

}
