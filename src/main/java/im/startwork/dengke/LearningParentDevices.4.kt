/*
 * Holds the state behind the parent's router screens and the navigation between them: device
 * lists, update checks and installs, copying maintenance text, day editing, confirmations and
 * router binding. Most state-changing methods end by calling changed(), which bumps version and
 * tells the model the parent screen changed. Async reads capture a token such as
 * maintenanceRevision, deviceScope, controllerID or listRead before the call and drop the callback
 * if the token has moved since. suspend() and navigationChanged() clear transient editors, dialogs
 * and pickers, and reset() also forgets which router and device are selected.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Keeps the state of the parent's router device screens: firmware checks, software update
 * reads and installs, copying maintenance text, day and time-window editing, confirmations,
 * and the navigation, binding and opening flow.
 */
class LearningParentDevices(
    private val model: LearningController,
    private val port: NativePort,
    private val connections: LearningDeviceConnections,
    private val binding: LearningRouterBinding
) {
    private var allowDialog: AllowDialog? = null
    var blockingRules = false
        private set
    /**
     * Advanced by suspend() and navigationChanged() together with presentationRevision.
     */
    private var clockRead = 0
    var confirmation: LearningNotice? = null
        private set
    var confirmationPrefersSafety = false
        private set
    var day = 0
        private set
    var dayEditor: DayEditor? = null
        private set
    var dayVersion = 0
        private set
    /**
     * Firmware offer built from the last update list, or null when no controller is selected.
     */
    internal var detailFirmware: JSONObject? = null
    internal var diagnosticsCopied: Boolean? = null
    private var editor: Editor? = null
    private var inlineRules = false
    internal var installSelection: JSONObject? = null
    /**
     * Token for open(): each call increments it, and an older list callback whose value no longer
     * matches skips changed().
     */
    private var listRead = 0
    /**
     * Captured by update reads and clipboard copies; their callbacks are ignored once it has
     * changed.
     */
    internal var maintenanceRevision = 0
    /**
     * Set when the app is backgrounded on a bind step where the binding should count as finished;
     * resumeBinding() then opens the device list instead of resuming binding.
     */
    private var openDevicesAfterBindingSuspension = false
    /**
     * True only while open() is running; the finally block resets it even if a refresh throws.
     */
    private var opening = false
    /**
     * Uplink kept across backgrounding so resumeBinding() can try binding.restoreUplink() before
     * starting discovery again.
     */
    private var pendingSetup: LearningRouterCenter.PendingUplink? = null
    private var presentationRevision = 0
    private var resumeSetupDiscovery = false
    var rules: LearningRouterRuleDraft? = null
        private set
    var rulesForDevice = false
        private set
    var showsDomains = false
        private set
    var timePicker: TimePicker? = null
        private set
    internal var updates: JSONObject? = null
    var version = 0
        private set
    internal var wallTime: Long? = null
    internal var controllerID = ""
    internal var deviceID = ""
    private var otherDeviceID = ""
    internal var deviceReturn = "routerDetail"
    internal val recent: LearningRouterRecent
    internal var bindingReturn = ""
    internal var connectReturn = "parentDevices"
    internal var detailReturn = "parentDevices"
    internal var name = ""
    internal var wifiName = ""
    internal var wifiPassword = ""
    /**
     * suspend() and navigationChanged() set this to Long.MIN_VALUE.
     */
    internal var clockDue = 0L
    internal var validation = ""
    internal var maintenance = ""
    internal var maintenanceProblem = ""
    internal var softwareOperation = ""
    /**
     * Set to 120 seconds past rewardClock each time checkFirmware() runs, whether or not a read is
     * started.
     */
    private var firmwareCheckDue = 0L
    /**
     * Long.MAX_VALUE means no install watch is scheduled; watchInstallation() arms it and resets
     * it.
     */
    private var installWatchDue = Long.MAX_VALUE
    val pages: Set<String>
    var domainDraft = ""
    var dayWindows: List<RouterTimeWindow> = emptyList()
        private set
    var copyDays: Set<Int> = emptySet()
        private set
    /**
     * Page on which the current confirmation was raised; navigating to any other page cancels it.
     */
    private var confirmationPage: String? = null
    var confirmationSymbol: String? = null
        private set

    /**
     * Ties a day being edited to its rules draft, device scope, page and day, so later calls can
     * check that the same draft is still shown.
     */
    class DayEditor(
        internal val draft: LearningRouterRuleDraft,
        internal val scope: String,
        internal val page: String,
        internal val day: Int
    )

    /**
     * Describes an open time picker: its options, the window row it edits, and whether it sets
     * that row's end or its start.
     */
    class TimePicker(
        val title: String,
        val options: List<String>,
        val row: Int,
        val end: Boolean
    ) {
        var fallback = false
            internal set
    }

    /**
     * Reads updates only when installs are allowed and the controller was not reset. routerID and
     * scope are captured so a reply for a router or scope that is no longer selected is dropped.
     */
    private fun checkFirmware() {
        firmwareCheckDue = model.rewardClock + 120_000
        if (canInstallUpdates) {
            val current = controller
            if (current != null && !routerWasReset(current)) {
                val scope = deviceScope
                val routerID = controllerID
                center.readSoftwareUpdates(routerID) { result, _ ->
                    if (scope == deviceScope && routerID == controllerID && result != null &&
                        model.parent.hasAccess
                    ) {
                        // Built from the current controller at reply time, not the one captured
                        // before the read.
                        detailFirmware = controller?.let { routerFirmwareOffer(result, it) }
                        changed()
                    }
                }
            }
        }
    }

    /**
     * Stores the raw update list and derives the firmware offer from it, so the two stay in step.
     */
    private fun acceptSoftwareUpdates(result: JSONObject) {
        updates = result
        detailFirmware = controller?.let { routerFirmwareOffer(result, it) }
    }

    /** Re-reads the update list every 15 seconds while an update is still being installed. */
    private fun watchInstallation() {
        // Needs the More page, install rights, no running check or install, and a controller;
        // otherwise the watch is cleared at the end.
        val current = controller
        if (onMore && canInstallUpdates && softwareOperation.isEmpty() && current != null) {
            val list = updates?.objects("updates").orEmpty()
            for (update in list) {
                if (routerUpdatePending(update) && !routerUpdateFinished(update, current)) {
                    // The first pending update found only arms the timer. For example, seen at
                    // rewardClock 100000 it sets the due time to 115000; a call at 110000 returns,
                    // and one at 116000 reads and re-arms for 131000.
                    if (installWatchDue == Long.MAX_VALUE) {
                        installWatchDue = model.rewardClock + 15_000
                        return
                    }
                    if (model.rewardClock < installWatchDue) {
                        return
                    }
                    installWatchDue = model.rewardClock + 15_000
                    val revision = maintenanceRevision
                    val scope = deviceScope
                    if (!center.busy) {
                        // Refreshes the center as well, but only when it is not already busy.
                        center.refresh(true) { }
                    }
                    center.readSoftwareUpdates(controllerID) { result, _ ->
                        if (revision == maintenanceRevision && scope == deviceScope && onMore && result != null) {
                            acceptSoftwareUpdates(result)
                            maintenanceProblem = ""
                            changed()
                        }
                    }
                    return
                }
            }
        }
        // Reached when no unfinished pending update remains or the guards fail, so the next
        // pending update starts a fresh 15-second wait.
        installWatchDue = Long.MAX_VALUE
    }

    /**
     * Without install it checks for updates. With install it needs installSelection to be
     * installable, because && binds tighter than ||: (!install) || (selection != null &&
     * canInstall). Nothing happens while the center is busy or another software operation is
     * running.
     */
    fun readUpdates(install: Boolean = false, manual: Boolean = false) {
        if (onMore && canInstallUpdates && !center.busy) {
            if (softwareOperation.isNotEmpty()) {
                return
            }
            val selection = installSelection
            if (!install || selection != null && routerUpdateCanInstall(selection)) {
                val revision = maintenanceRevision
                val scope = deviceScope
                if (!install) {
                    maintenanceProblem = ""
                    // Marks the check as running before the read, so the screen and
                    // watchInstallation() both see it.
                    softwareOperation = "check"
                    changed()
                    val started = model.rewardClock
                    center.readSoftwareUpdates(controllerID) { result, error ->
                        fun show() {
                            if (revision == maintenanceRevision && scope == deviceScope && model.parent.hasAccess) {
                                softwareOperation = ""
                                if (result != null) {
                                    acceptSoftwareUpdates(result)
                                }
                                maintenanceProblem = error
                                changed()
                            }
                        }
                        // A manual check stays visible for at least two seconds.
                        val wait = if (manual) 2000 - (model.rewardClock - started) else 0L
                        if (wait > 0L) {
                            center.later(wait.toInt()) { show() }
                        } else {
                            show()
                        }
                    }
                    return
                }
                // Sends only the kind, sequence and digest of the chosen update.
                val request = if (install && selection != null) {
                    obj(
                        "kind" to selection.optString("kind"),
                        "sequence" to selection.optInt("sequence"),
                        "digest" to selection.optString("digest")
                    )
                } else {
                    null
                }
                // The selection is used once; a second install needs a new selection.
                installSelection = null
                maintenanceProblem = ""
                softwareOperation = if (install) "install" else "check"
                // Drops the center's stored update list for this router before the install call
                // runs.
                center.forgetSoftwareUpdates(controllerID)
                center.softwareUpdates(controllerID, request) { result, error ->
                    if (revision == maintenanceRevision && scope == deviceScope && model.parent.hasAccess) {
                        softwareOperation = ""
                        if (result != null) {
                            acceptSoftwareUpdates(result)
                        }
                        maintenanceProblem = error
                    }
                }
            }
        }
    }

    /**
     * Empty text and a parent without access do nothing. Copying happens only from the More page
     * (diagnostics) or from the managers maintenance view (invite).
     */
    fun copyMaintenance(text: String) {
        // Captured before the call so the reply updates the target chosen when the copy started,
        // even if the page changes meanwhile.
        val diagnostics = onMore
        if (model.parent.hasAccess) {
            if (text.isEmpty()) {
                return
            }
            if (diagnostics || maintenance == "managers") {
                val revision = maintenanceRevision
                port.call(
                    "copyPublicText",
                    obj(
                        "text" to text,
                        "purpose" to if (diagnostics) "routerDiagnostics" else "managerInvite"
                    )
                ) { reply ->
                    if (revision == maintenanceRevision && model.parent.hasAccess) {
                        if (diagnostics) {
                            diagnosticsCopied = reply.optBoolean("ok")
                        } else {
                            // Shows one of two fixed messages, depending on the reply's ok flag.
                            maintenanceProblem = if (reply.optBoolean("ok")) "\u5df2\u590d\u5236\u3002"
                            else "\u6682\u65f6\u65e0\u6cd5\u590d\u5236\uff0c\u8bf7\u91cd\u8bd5\u3002"
                        }
                        changed()
                    }
                }
            }
        }
    }

    /**
     * Finds the selected device in the controller's device list by id; null when there is no
     * controller or no match.
     */
    val device: JSONObject?
        get() = controller?.objects("devices")?.firstOrNull { it.optString("id") == deviceID }

    private val rulesPage: String
        get() = if (inlineRules) "routerDevice" else "routerRules"

    /**
     * Key built from owner, router and, for device rules only, the device id; for example owner a
     * and router r1 give a|r1| for router-wide rules and a|r1|d2 for device d2.
     */
    private fun ruleIdentity(): String =
        model.rewardOwner + "|" + controllerID + "|" + (if (rulesForDevice) deviceID else "")

    private fun dayChanged() {
        dayVersion++
        model.parentChanged()
    }

    /**
     * Uses identity (===) so that a new draft or editor with equal contents still counts as a
     * different one.
     */
    fun currentDayEditor(expected: DayEditor?): Boolean =
        expected != null && dayEditor === expected && rules === expected.draft &&
            expected.scope == deviceScope && editableRules()

    /**
     * Allows focus to return to a closed day editor only if its draft, scope and page are still
     * the current ones.
     */
    fun canRestoreDayFocus(expected: DayEditor): Boolean =
        dayEditor == null && rules === expected.draft && expected.scope == deviceScope &&
            expected.page == model.parent.page && editableRules()

    /**
     * Recomputed from dayWindows on every read.
     */
    val dayProblem
        get() = routerWindowProblem(dayWindows)

    private fun changed() {
        version++
        model.parentChanged()
    }

    fun refreshUI() {
        changed()
    }

    /**
     * Calls center.reset() before suspend(), which then calls center.suspend(); the selection and
     * names are cleared afterwards.
     */
    fun reset() {
        connectReturn = "parentDevices"
        detailReturn = "parentDevices"
        openDevicesAfterBindingSuspension = false
        pendingSetup = null
        resumeSetupDiscovery = false
        center.reset()
        suspend()
        recent.close()
        connections.reset()
        controllerID = ""
        deviceID = ""
        otherDeviceID = ""
        deviceReturn = "routerDetail"
        name = ""
        wifiName = ""
        clearRules()
    }

    /**
     * Clears transient UI and pauses the center, recent list and connections without forgetting
     * the selected router or device. keepWiFiPrompt is passed on to binding.reset().
     */
    fun suspend(keepWiFiPrompt: Boolean = false) {
        clearReadErrors()
        clearMaintenance()
        center.suspend()
        recent.suspend()
        connections.suspend()
        binding.reset(keepWiFiPrompt)
        editor = null
        dayEditor = null
        allowDialog = null
        presentationRevision++
        clockRead++
        clockDue = Long.MIN_VALUE
        clearCurrentWiFiDevice()
        wallTime = null
        wifiPassword = ""
        timePicker = null
        cancelConfirmation()
    }

    fun backgrounded() {
        if (model.parent.page == "routerBind") {
            // && binds tighter than ||, so either a finished binding or a naming step while the
            // center is busy marks the devices list to open on return.
            if (binding.step == "done" || binding.step == "name" && center.busy) {
                openDevicesAfterBindingSuspension = true
            }
            val uplink = center.pendingUplink() ?: pendingSetup
            pendingSetup = uplink
            // Fresh discovery is resumed only when there is nothing else to resume, that is, no
            // devices list to open and no uplink.
            resumeSetupDiscovery = !(openDevicesAfterBindingSuspension || uplink != null)
        }
        // Keeps the Wi-Fi prompt only when backgrounded on the bind page.
        suspend(model.parent.page == "routerBind")
    }

    /**
     * Arms discovery for the next resumeBinding() and makes binding return to the devices list.
     */
    fun prepareLinkedBinding() {
        openDevicesAfterBindingSuspension = false
        pendingSetup = null
        resumeSetupDiscovery = true
        bindingReturn = "parentDevices"
    }

    fun openLinkedBinding() {
        if (model.needsGuestLogin() || !model.parent.hasAccess) {
            return
        }
        // Without a configured router this opens the devices list instead of binding.
        if (!model.routerConfigured) {
            open()
            return
        }
        validation = ""
        model.parent.page = "routerBind"
        openDevicesAfterBindingSuspension = false
        pendingSetup = null
        resumeSetupDiscovery = false
        bindingReturn = "parentDevices"
        binding.start(port, model.rewardClock)
    }

    /**
     * Tries, in this order: opening the devices list, restoring the saved uplink, then restarting
     * discovery. With no router configured, open() is called instead of discovery.
     */
    fun resumeBinding() {
        if (model.parent.hasAccess && model.parent.page == "routerBind") {
            if (openDevicesAfterBindingSuspension) {
                open()
                return
            }
            val setup = pendingSetup
            pendingSetup = null
            val discovery = resumeSetupDiscovery
            resumeSetupDiscovery = false
            if ((setup == null || !binding.restoreUplink(setup)) && discovery) {
                if (model.routerConfigured) {
                    binding.start(port, model.rewardClock, true)
                    return
                }
                open()
            }
        }
    }

    fun routerOriginChanged() {
        pendingSetup = null
        resumeSetupDiscovery = false
        center.reset()
        // Any router-specific page is left for the devices list, since its data belonged to the
        // previous router origin.
        if (setOf(
                "routerBind", "routerDetail", "routerDevice", "routerRecent", "routerMore",
                "routerRename", "routerWiFi", "routerRules"
            ).contains(model.parent.page)
        ) {
            model.parent.page = "parentDevices"
        }
        if (model.parent.page == "parentDevices" && model.routerConfigured) {
            center.refresh()
        }
    }

    /**
     * Runs before the page switch: model.parent.page is still the old page and page is the new
     * one.
     */
    fun navigationChanged(page: String) {
        clearReadErrors()
        clearCurrentWiFiDevice()
        if (page != model.parent.page) {
            clearMaintenance()
        }
        presentationRevision++
        editor = null
        allowDialog = null
        clockRead++
        clockDue = Long.MIN_VALUE
        connections.navigationChanged(page)
        dayEditor = null
        timePicker = null
        // Blocking rules stay open while recent activity is shown from the rules page.
        val keepsRules = blockingRules && page == "routerRecent" && model.parent.page == "routerRules"
        // Rules survive only on the rules page, on the device page when rules are inline, or under
        // keepsRules.
        if (page != "routerRules" && (page != "routerDevice" || !inlineRules) && !keepsRules) {
            clearRules()
        }
        if (confirmationPage != page) {
            cancelConfirmation()
        }
        if (model.parent.page == "routerRecent" && page != "routerRecent") {
            recent.close()
        }
        if (page != "routerWiFi" && page != "routerBind") {
            wifiPassword = ""
        }
        // Leaving the bind page drops all binding resume state and cancels pairing.
        if (model.parent.page == "routerBind" && page != "routerBind") {
            openDevicesAfterBindingSuspension = false
            pendingSetup = null
            resumeSetupDiscovery = false
            binding.reset()
            center.cancelPairing()
        }
        // Pauses the center only when navigation leaves the set of pages for the first time.
        if (page !in pages && model.parent.page in pages) {
            center.suspend()
        }
    }

    fun open() {
        if (!model.parent.hasAccess) {
            return
        }
        opening = true
        try {
            model.parent.page = "parentDevices"
            // Saves the new listRead and the owner so that a late list reply for an older open()
            // or another owner skips changed().
            val read = ++listRead
            val owner = model.rewardOwner
            val done: (String) -> Unit = { _ ->
                if (read == listRead && owner == model.rewardOwner) {
                    changed()
                }
            }
            model.appConfiguration.refresh()
            if (model.routerConfigured) {
                center.refresh(read = done)
            }
            model.parentRewards.refresh()
            if (!model.isParentTrial()) {
                model.appLock.refresh()
            }
            tick()
        } finally {
            opening = false
            // Always reports a change, even when a refresh throws.
            changed()
        }
    }
}
