/*
 * Holds the parent-side state for the router and device pages and wires the connection, binding
 * and recent-activity helpers to the shared controller model. It keeps the selected controller,
 * device and other device, plus the return pages used to navigate back. tick() is meant to be
 * called repeatedly as model.rewardClock advances. On each call it polls the phone's Wi-Fi on the
 * binding page, polls the router's view of this device, refreshes the router center every 30000
 * clock units and samples the wall clock on the same period. Asynchronous replies carry a read
 * counter and a captured scope, and they are dropped once either has moved on.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningParentDevices(
    private val model: LearningController,
    private val port: NativePort,
) {
    /**
     * Ties a rule draft to the scope and page it was opened from and to the day index being
     * edited.
     */
    internal class DayEditor(
        internal val draft: LearningRouterRuleDraft,
        internal val scope: String,
        internal val page: String,
        internal val day: Int,
    )

    internal class TimePicker(
        val title: String,
        val options: List<String>,
        val row: Int,
        val end: Boolean,
    ) {
        /**
         * Starts false and can only be set from inside the module.
         */
        var fallback = false
            internal set
    }

    /**
     * Read through the model on every access, so a replaced routerCenter is picked up without
     * rebuilding this class.
     */
    val center: LearningRouterCenter
        get() = model.routerCenter

    /**
     * Gets ::changed so connection updates trigger the same change notification as the rest of
     * this class.
     */
    val connections: LearningDeviceConnections = LearningDeviceConnections(
            model,
            port,
            ::changed,
        )

    /**
     * Several lambdas below read fields declared further down. This works only because they run
     * after construction, when those fields are initialized. The first lambda limits the helper to
     * the binding page while the parent has access.
     */
    val binding: LearningRouterBinding =
        LearningRouterBinding(
            center,
            { model.parent.hasAccess && model.parent.page == learningRouterBindingPage },
            { model.rewardOwner },
            { model.rewardClock },
            ::changed,
            { resume -> model.parent.requestFirstPassword(resume) },
            { id ->
                val shouldReturnToDeviceConnection =
                    bindingReturn == learningDeviceConnectionPage &&
                        connectReturn !in pages
                // The flag is true only when binding was entered from device connection and that
                // page's own origin is outside the pages set. For example, connectReturn =
                // "rewardRouter" gives true, but the default "parentDevices" gives false.
                if (id != null) {
                    detail(id)
                    if (shouldReturnToDeviceConnection) {
                        // Written after detail(id), so backing out of the detail page leads to the
                        // outside origin.
                        detailReturn = connectReturn
                    }
                } else if (shouldReturnToDeviceConnection) {
                    // No router was bound, so control goes straight back to the outside origin.
                    model.parent.page = connectReturn
                } else {
                    open()
                }
            },
        )

    /**
     * These IDs can be read from outside but are changed only inside this class. They start empty
     * and feed the scroll identities below.
     */
    var controllerID = ""
        private set
    var deviceID = ""
        private set
    var otherDeviceID = ""
        private set
    private var deviceReturn = learningRouterDetailPage

    /**
     * Recent activity is active only on its own page, with access, and while device is non-null.
     * It reads the current controller/device pair and wall time lazily.
     */
    val recent = LearningRouterRecent(
        center,
        {
            model.parent.hasAccess &&
                model.parent.page == learningRouterRecentPage &&
                device != null
        },
        { controllerID to deviceID },
        { model.rewardClock },
        { currentWallTime },
    )
    private var recentReturn = learningRouterDevicePage
    private var bindingReturn = learningDeviceConnectionPage
    private var connectReturn = learningParentDevicesPage
    /**
     * Both flags start false.
     */
    private var openDevicesAfterBindingSuspension = false
    private var resumeSetupDiscovery = false
    private var detailReturn = learningParentDevicesPage
    private var installSelection: JSONObject? = null
    /**
     * Queued notices, of which only the head is ever shown or acknowledged.
     */
    private val readErrors = mutableListOf<LearningNotice>()
    /**
     * Incremented in clearReadErrors, like the other read counters in this class.
     */
    private var listRead = 0
    var controllerListError: String? = null
        private set
    private var invitation: JSONObject? = null

    /**
     * Searches the parent rewards state again on every access. It returns null when no entry has
     * the id, including while the id is still empty.
     */
    val otherDevice: LearningOtherDevice?
        get() = parentOtherDevices(model.parentRewards.state).firstOrNull { it.id == otherDeviceID }

    val readError: LearningNotice?
        get() {
            // The notice stays queued while another page is shown and reappears when the user
            // returns to one of these three pages.
            val notice = readErrors.firstOrNull()
            if (
                notice != null && model.parent.hasAccess &&
                model.parent.page in listOf(learningParentDevicesPage, learningRouterDetailPage,
                    learningRouterMorePage)
            ) {
                return notice
            }
            return null
        }

    fun acknowledgeReadError(expected: LearningNotice) {
        // The identity check makes a late or repeated acknowledgement a no-op. A second tap, for
        // example, finds a different head (or none) and removes nothing.
        if (readErrors.firstOrNull() !== expected) return
        readErrors.removeAt(0)
        changed()
    }

    private fun clearReadErrors() {
        // Bumping the counter before clearing marks any list read still in flight as outdated.
        listRead++
        controllerListError = null
        readErrors.clear()
    }

    val loading: Boolean
        get() = opening || model.routerConfigured && center.loading || model.parentRewards.loading

    val listScope: String
        get() = "${model.rewardOwner}|${center.epoch}|$presentationRevision"

    var name = ""
    var wifiName = ""
    var wifiPassword = ""

    val wifiBands: Boolean
        get() = controller?.let(::routerSupportsWiFiBands) == true

    var wifiCombined = true
        private set
    var editor: Editor? = null
        private set
    var allowDialog: AllowDialog? = null
        private set
    private var updates: JSONObject? = null
    private var detailFirmware: JSONObject? = null
    /**
     * The last wall time reported by the port, or null when that read failed. wallSampleAt records
     * the rewardClock at which it arrived.
     */
    var wallTime: Long? = null
        private set
    private var wallSampleAt = 0L
    /**
     * A replaceable provider that by default evaluates currentWallTime at call time.
     */
    var clockPresentation: () -> Long? = { currentWallTime }
    /**
     * MIN_VALUE makes the first tick's clock read due at once.
     */
    private var clockDue = Long.MIN_VALUE
    private var clockRead = 0
    var currentRouterHere: RouterHere? = null
        private set
    private var currentWiFiDue = Long.MIN_VALUE
    private var currentWiFiInFlightUntil = Long.MIN_VALUE
    private var currentWiFiRead = 0
    private var validation = ""
    private var maintenanceRevision = 0
    private var maintenance = ""
    private var maintenanceDraft = ""
    private var maintenanceProblem = ""
    private var softwareOperation = ""
    private var diagnosticsCopied: Boolean? = null
    private var detailVisit = 0
    private var deviceVisit = 0
    private var opening = false
    private var pendingSetup: LearningRouterCenter.PendingUplink? = null
    private var firmwareCheckDue = Long.MIN_VALUE
    private var reportsDue = Long.MIN_VALUE
    /**
     * MAX_VALUE means an installation watch is never due until this is set lower.
     */
    private var installWatchDue = Long.MAX_VALUE
    private var presentationRevision = 0
    private var version = 0
    /**
     * The same strings as the page constants at the bottom. Used to decide whether connectReturn
     * lies inside the device pages.
     */
    private val pages = setOf("parentDevices", "localDevice", "otherDevice", "deviceConnect", "routerBind",
        "routerDetail", "routerDevice", "routerRecent", "routerMore", "routerRename", "routerWiFi",
        "routerRules", "routerSelfConnect", "routerShop")
    private var rules: LearningRouterRuleDraft? = null
    private var rulesForDevice = false
    private var blockingRules = false
    private var inlineRules = false
    private var showsDomains = false
    private var showsAllRouterEvents = false
    private var showingWiFiPassword = false
    private var rulesSnapshot = ""
    private var rulesReturn = learningRouterDetailPage
    private var rulesIdentity = ""
    private var domainDraft = ""
    private var scheduleDraft: Pair<LearningRouterRuleDraft, String>? = null
    private var dayEditor: DayEditor? = null
    private var day = 0
    private var dayVersion = 0
    private var dayWindows: List<RouterTimeWindow> = emptyList()
    private var copyDays: Set<Int> = emptySet()
    private var timePicker: TimePicker? = null
    private var confirmation: LearningNotice? = null
    private var confirmationAction: (() -> Unit)? = null
    private var confirmationAlternative: Pair<String, () -> Unit>? = null
    private var confirmationPrefersSafety = false
    private var confirmationPage = ""
    private var confirmationScope = ""
    private var confirmationController = ""
    private var confirmationState = ""
    private var confirmationCommand = ""
    private var confirmationSymbol = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC"

    val detailScrollIdentity: String
        get() = "$controllerID|$detailVisit"

    val deviceScrollIdentity: String
        get() = "$controllerID|$deviceID|$deviceVisit"

    fun tick() {
        // Runs before the access check, so the binding page polls Wi-Fi even without parent
        // access.
        if (model.parent.page == learningRouterBindingPage) readSetupWiFi()
        val current = model.parent.page
        if (
            model.parent.hasAccess &&
            current in listOf(learningRouterDetailPage, learningRouterDevicePage,
                learningRouterMorePage)
        ) {
            // The more page skips the router-here poll but still refreshes reports.
            if (current != learningRouterMorePage) {
                readCurrentWiFiDevice()
            }
            if (model.rewardClock >= reportsDue) {
                // The slot is used even when the center is busy, so the next refresh attempt waits
                // another 30000 units.
                reportsDue = model.rewardClock + 30000
                if (!center.busy) center.refreshIfStale()
            }
        }
        if (
            model.parent.hasAccess &&
            current == learningRouterDetailPage &&
            model.rewardClock >= firmwareCheckDue
        ) {
            checkFirmware()
        }
        // Called on every tick, whatever the page.
        watchInstallation()
        // Evaluated as the listed pages, or rules with blockingRules, or "rewardRouter", or
        // "rewardEditor" with kind "netTime".
        val updatesNeeded = current in listOf(learningParentDevicesPage,
            learningRouterDetailPage, learningRouterDevicePage, learningRouterRecentPage,
            learningRouterMorePage) ||
            current == learningRouterRulesPage &&
            blockingRules || current == "rewardRouter" ||
            current == "rewardEditor" &&
            model.parentRewards.kind == "netTime"
        if (model.parent.hasAccess && updatesNeeded && model.rewardClock >= clockDue) {
            clockDue = model.rewardClock + 30000
            // Incrementing before the call lets the reply check below recognize superseded reads.
            val read = ++clockRead
            val scope = deviceScope
            port.call("now", obj()) {
                // A reply is dropped if a newer read started, the device scope changed or access
                // was lost.
                if (read == clockRead &&
                    scope == deviceScope && model.parent.hasAccess
                ) {
                    // A failed read clears wallTime rather than keeping the older value.
                    wallTime = if (it.optBoolean("ok")) routerInstant(it.optString("value")) else null
                    wallSampleAt = model.rewardClock
                    model.parentChanged()
                }
            }
        }
    }

    val currentWallTime: Long?
        get() = wallTime?.plus((model.rewardClock - wallSampleAt).coerceAtLeast(0))

    private fun readCurrentWiFiDevice() {
        if (model.rewardClock < currentWiFiDue) return
        // A controller for which routerWasReset returns true is treated as absent.
        val current = controller?.takeIf { !routerWasReset(it) }
        if (current == null) {
            // Clearing happens only once, so repeated ticks without a controller do not keep
            // calling changed().
            if (currentRouterHere == null) return
            clearCurrentWiFiDevice()
            changed()
            return
        }
        // The 7000 in-flight guard outlasts the 2000 or 5000 due interval. For example, while
        // awaiting confirmation, the next request waits for the reply or for 7000 units to pass.
        if (model.rewardClock < currentWiFiInFlightUntil) return
        currentWiFiDue = model.rewardClock +
            if (current.optBoolean("awaitingConfirmation")) 2000 else 5000
        currentWiFiInFlightUntil = model.rewardClock + 7000
        val read = ++currentWiFiRead
        val scope = deviceScope
        readRouterHere(current) { value ->
            if (read != currentWiFiRead) return@readRouterHere
            currentWiFiInFlightUntil = Long.MIN_VALUE
            if (scope != deviceScope || !model.parent.hasAccess) return@readRouterHere
            // changed() fires only when the reading actually differs.
            if (value != currentRouterHere) {
                currentRouterHere = value
                changed()
            }
        }
    }

    private fun readRouterHere(router: JSONObject, done: (RouterHere?) -> Unit) {
        val id = router.optString("id")
        val scope = deviceScope
        // Routers whose capabilities lack "localIdentity" go through the fallback path instead of
        // the model's identity call.
        if ("localIdentity" !in router.strings("capabilities")) {
            readRouterHereFallback(done, this, scope, id)
            return
        }
        model.routerLocalIdentity(id) { result ->
            readRouterHereResult(done, this, id, scope, result)
        }
    }

    // The controller, only while the read still belongs to the same scope and router.
    private fun readRouterHereCurrent(devices: LearningParentDevices, scope: String, id: String): JSONObject? {
        // The controller is read once, so every check below applies to the same object. The id
        // comparison rejects replies after a switch to another router.
        val controller = devices.controller
        if (
            controller != null && scope == devices.deviceScope &&
            devices.model.parent.hasAccess &&
            controller.optString("id") == id &&
            !routerWasReset(controller)
        ) {
            return controller
        }
        return null
    }

    val currentWiFiDeviceID: String?
        get() = currentRouterHere?.deviceID

    fun readSetupWiFi(request: Boolean = false) {
        // request defaults to false and is passed through unchanged with the current clock.
        binding.readPhoneWiFi(port, model.rewardClock, request, settingsLinks)
    }

    val settingsLinks: Boolean
        get() = model.appConfiguration.extendedFeatures

    fun openWiFiSettings() {
        // Does nothing when extended features are off, and the reply is ignored.
        if (settingsLinks) {
            port.call("openWiFiSettings", obj()) {}
        }
    }

}

/**
 * Page names compared against model.parent.page. The pages set repeats these same strings.
 */
internal val learningRouterBindingPage = "routerBind"

internal val learningDeviceConnectionPage = "deviceConnect"

internal val learningParentDevicesPage = "parentDevices"

internal val learningRouterDetailPage = "routerDetail"

internal val learningRouterDevicePage = "routerDevice"

internal val learningRouterRecentPage = "routerRecent"

internal val learningRouterMorePage = "routerMore"

internal val learningRouterRulesPage = "routerRules"
