/*
 * Chinese messages that warn a router change may cut this device off the network, with advice on
 * how to reconnect.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

private const val routerChangeNetworkFirst = "返回，先切换网络"
private const val routerChangeNetworkAdvice = "建议先切到 4G/5G、其他 Wi-Fi，或换一台设备操作。"
private const val routerCurrentDeviceWarning = "本机可能断网"

internal const val routerReconnectAfterPause =
    "可以关掉手机 Wi-Fi，用 4G/5G 移动网络重新进入控制中心恢复上网，" +
        "也可以换用其他网络。"

/*
 * Holds the parent-side state for the router and device pages and wires the connection, binding
 * and recent-activity helpers to the shared controller model. It keeps the selected controller,
 * device and other device, plus the return pages used to navigate back. tick() is meant to be
 * called repeatedly as model.rewardClock advances. On each call it polls the phone's Wi-Fi on the
 * binding page, polls the router's view of this device, refreshes the router center every 30000
 * clock units and samples the wall clock on the same period. Asynchronous replies carry a read
 * counter and a captured scope, and they are dropped once either has moved on.
 */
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
    /**
     * Set when the app is backgrounded on a bind step where the binding should count as finished;
     * resumeBinding() then opens the device list instead of resuming binding.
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
    /**
     * Token for open(): each call increments it, and an older list callback whose value no longer
     * matches skips changed().
     */
    /**
     * Incremented by each refreshDetail so a callback can tell whether it belongs to the latest
     * read.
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
    /**
     * Actions compare this by identity with the Editor they were handed, so a handle left over
     * from an earlier open is rejected.
     */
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
    /**
     * Advanced by suspend() and navigationChanged() together with presentationRevision.
     */
    private var clockRead = 0
    var currentRouterHere: RouterHere? = null
        private set
    private var currentWiFiDue = Long.MIN_VALUE
    private var currentWiFiInFlightUntil = Long.MIN_VALUE
    private var currentWiFiRead = 0
    /**
     * Error text from the last domain add; empty means no error.
     */
    var validation = ""
        private set
    /**
     * Bumped by clearMaintenance; submit and accept capture it and drop replies that arrive after
     * the panel was reset.
     */
    private var maintenanceRevision = 0
    private var maintenance = ""
    private var maintenanceDraft = ""
    private var maintenanceProblem = ""
    private var softwareOperation = ""
    private var diagnosticsCopied: Boolean? = null
    /**
     * detail and device bump these counters on every visit.
     */
    /**
     * Visit counter that a pending `confirmPauseAll` call compares against its captured `visit`; a
     * callback carrying an older number is dropped.
     */
    private var detailVisit = 0
    /**
     * Generation counter read by mode before the router lookup and compared in its callback, so an
     * answer that arrives after a later visit is discarded.
     */
    private var deviceVisit = 0
    /**
     * True only while open() is running; the finally block resets it even if a refresh throws.
     */
    private var opening = false
    /**
     * Uplink kept across backgrounding so resumeBinding() can try binding.restoreUplink() before
     * starting discovery again.
     */
    private var pendingSetup: LearningRouterCenter.PendingUplink? = null
    private var firmwareCheckDue = Long.MIN_VALUE
    private var reportsDue = Long.MIN_VALUE
    /**
     * MAX_VALUE means an installation watch is never due until this is set lower.
     */
    /**
     * Long.MAX_VALUE means no install watch is scheduled; watchInstallation() arms it and resets
     * it.
     */
    private var installWatchDue = Long.MAX_VALUE
    /**
     * Part of deviceScope: any change to it changes the scope and invalidates editors carrying the
     * old one.
     */
    private var presentationRevision = 0
    var version = 0
        private set
    /**
     * The same strings as the page constants at the bottom. Used to decide whether connectReturn
     * lies inside the device pages.
     */
    val pages = setOf("parentDevices", "localDevice", "otherDevice", "deviceConnect", "routerBind",
        "routerDetail", "routerDevice", "routerRecent", "routerMore", "routerRename", "routerWiFi",
        "routerRules", "routerSelfConnect", "routerShop")
    /**
     * The draft being edited; mutators compare callers' drafts to it by reference, so a draft from
     * an earlier open is ignored.
     */
    var rules: LearningRouterRuleDraft? = null
        private set
    /**
     * Selects what savedRules reads: the device's "ownRules" when true, the controller's "rules"
     * otherwise.
     */
    /**
     * Chooses between the setDeviceRules and setRules commands.
     */
    var rulesForDevice = false
        private set
    var blockingRules = false
        private set
    private var inlineRules = false
    val showsDomains: Boolean get() = showDomains
    private var showsAllRouterEvents = false
    private var showingWiFiPassword = false
    /**
     * Serialized JSON that rulesChanged compares the current draft against.
     */
    /**
     * JSON text of the rules when editing began; saveRules compares the stored rules against it.
     */
    private var rulesSnapshot = ""
    private var rulesReturn = learningRouterDetailPage
    private var rulesIdentity = ""
    /**
     * Typed but unadded domain text; while it is non-blank, saveRules refuses to save.
     */
    var domainDraft: String get() = domainInput; set(value) { domainInput = value }
    /**
     * Keeps an unsaved inline draft paired with its snapshot when openBlocking replaces the draft.
     */
    /**
     * Draft and snapshot string that back() restores as inline rules when it leaves a blocking
     * rules page.
     */
    private var scheduleDraft: Pair<LearningRouterRuleDraft, String>? = null
    /**
     * While a day editor is open (non-null), mode ignores every request.
     */
    var dayEditor: DayEditor? = null
        private set
    var day = 0
        private set
    var dayVersion = 0
        private set
    var dayWindows: List<RouterTimeWindow> = emptyList()
        private set
    /**
     * Days that saveDay writes along with day; day itself cannot be toggled, and saveDay always
     * adds it.
     */
    var copyDays: Set<Int> = emptySet()
        private set
    var timePicker: TimePicker? = null
        private set
    /**
     * The open prompt. While it is non-null, `ask` returns without doing anything.
     */
    var confirmation: LearningNotice? = null
        private set
    /**
     * Closure from `askSend` for the main command. It is null when `ask` was given no body.
     */
    private var confirmationAction: (() -> Unit)? = null
    /**
     * Button label paired with the `askSend` closure for the second command, built from the
     * `alternative` argument of `ask`.
     */
    private var confirmationAlternative: Pair<String, () -> Unit>? = null
    /**
     * Copy of the `preferSafety` argument of the latest prompt.
     */
    var confirmationPrefersSafety = false
        private set
    /**
     * Page, scope and controller id captured when the prompt opens. The failure and send closures
     * capture the same page and scope as locals.
     */
    private var confirmationPage = ""
    private var confirmationScope = ""
    private var confirmationController = ""
    /**
     * Result of `confirmationState(id, type)` taken at opening time, next to the command type and
     * symbol below.
     */
    private var confirmationState = ""
    private var confirmationCommand = ""
    var confirmationSymbol = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC"
        private set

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
            readRouterHereFallback(done, scope, id)
            return
        }
        model.routerLocalIdentity(id) { result ->
            readRouterHereResponse(done, scope, id, result)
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


    /*
     * Holds the parent-side state for managing routers and their devices: the selected controller and
     * device, one open editor with its draft fields, and a maintenance panel with its invitation,
     * update and install state. Each public action first checks access, the current page,
     * `center.busy` and often whether the editor is still current, then changes drafts and notifies
     * through `model.parentChanged()` or `changed()`. Asynchronous replies from `center` and `port`
     * capture a revision or scope string before the call and are dropped if it no longer matches, so a
     * late reply never writes over state the user has moved away from.
     */
    /**
     * Router kinds are valid only on the routerDetail page and device kinds only on the
     * routerDevice page; see currentEditor.
     */
    internal enum class EditorKind { RouterName, WiFi, DeviceIdentity, DeviceMerge }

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
     * Looked up again on every read; null once the id is no longer among center.controllers.
     */
    val controller: JSONObject? get() = center.controllers.firstOrNull { it.optString("id") == controllerID }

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
        val now = readRouterHereCurrent(this, listScope, deviceID) ?: return function(null)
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
        val current = readRouterHereCurrent(this, listScope, deviceID) ?: return function(null)
        // An offline router is not asked for its Wi-Fi status.
        if (!current.optBoolean("online")) return function(null)
        port.call("routerWiFiStatus", obj("request" to false)) { wifi ->
            val now = readRouterHereCurrent(this, listScope, deviceID)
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

    /*
     * Holds the state behind the parent's router screens and the navigation between them: device
     * lists, update checks and installs, copying maintenance text, day editing, confirmations and
     * router binding. Most state-changing methods end by calling changed(), which bumps version and
     * tells the model the parent screen changed. Async reads capture a token such as
     * maintenanceRevision, deviceScope, controllerID or listRead before the call and drop the callback
     * if the token has moved since. suspend() and navigationChanged() clear transient editors, dialogs
     * and pickers, and reset() also forgets which router and device are selected.
     */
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
                center.softwareUpdates(controllerID, request ?: obj()) { result, error ->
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
            expected.scope == deviceScope && rulesValid()

    /**
     * Allows focus to return to a closed day editor only if its draft, scope and page are still
     * the current ones.
     */
    fun canRestoreDayFocus(expected: DayEditor): Boolean =
        dayEditor == null && rules === expected.draft && expected.scope == deviceScope &&
            expected.page == model.parent.page && rulesValid()

    /**
     * Recomputed from dayWindows on every read.
     */
    val dayProblem
        get() = routerWindowProblem(dayWindows)

    internal fun changed() {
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
            if (!model.isParentTrial) {
                model.appLock.refresh()
            }
            tick()
        } finally {
            opening = false
            // Always reports a change, even when a refresh throws.
            changed()
        }
    }

    /*
     * Drives the parent-side device pages by moving model.parent.page between the device list,
     * local-device, other-device, connect, router-binding, router-detail and per-device pages, and by
     * editing router and device identity. Each entry point first checks parent access, the current
     * page, whether center is busy and an expected scope string, so a tap made under a scope that has
     * since changed does nothing. The return fields record which page each screen was opened from.
     * Edits go through an Editor that snapshots its source, and save checks that snapshot before
     * sending a command through center.command.
     */
    /**
     * True only for a family that is neither guest nor trial and whose app lock is both enabled
     * and supported; both local-device entry points require it.
     */
    val offersLocalDevice: Boolean
        get() = !model.isGuestFamily() && !model.isParentTrial && model.appLock.enabled && model.appLock.supported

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
        val router = center.controllers.firstOrNull { it.optString("id") == id && !routerWasReset(it) } ?: return
        // A router that manages its own device opens that device instead of the router detail.
        val s = routerManagedSelf(router)
        if (s == null) { detail(id); return }
        if (objects(router, "devices").none { it.optString("id") == s }) return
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
        changed()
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
        if (model.needsGuestLogin() || !model.parent.hasAccess || model.parent.page != "parentDevices" || expected != listScope || center.busy) return
        // Rechecked against the live choices so a stale kind cannot act.
        if (addChoices.none { it.kind == kind }) return
        when (kind) {
            "router" -> connect()
            "hook" -> connections.hook()
            "switch" -> model.parent.addDeviceReward("switch")
        }
    }

    fun find() {
        if (model.needsGuestLogin() || !model.parent.hasAccess || !model.routerConfigured || center.busy) return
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

    /*
     * Shows confirmation prompts before router commands are sent, or sends a command directly when no
     * prompt is needed. Each public entry point first checks its gates: the request's scope matches
     * `listScope`, the more-actions view is open, editing is allowed, and the router is the current
     * `controller`. It then either calls `ask` or sends through `center.command`. `ask` records the
     * prompt's context in the confirmation fields, wraps each command body in a closure from
     * `askSend`, stores a `LearningNotice` and calls `changed()`. While a notice is stored, further
     * `ask` calls do nothing, so only one prompt is open at a time.
     */
    /**
     * Only delegates to `binding`. This class keeps no binding state of its own.
     */
    fun bind() {
        binding.bind()
    }

    /**
     * Prompts only if `expected` equals the current `listScope`, so a request made under another
     * scope is ignored. The controller must also not be `selfConnected`. The prompt is destructive
     * and targets the default `controllerID`.
     */
    fun askClearManagement(expected: String) {
        // Read once into a local so that the null check covers every later use in this method.
        val controller = this.controller
        if (controller != null && expected == listScope && onMore
            && canEditRouterIdentity && !controller.optBoolean("selfConnected")
        ) {
            ask(
                "\u6e05\u9664\u300c" + controller.optString("name") + "\u300d\u7684\u4e0a\u7f51\u7ba1\u63a7\uff1f",
                "\u4f1a\u6e05\u9664\u5168\u5c40\u548c\u5355\u53f0\u8bbe\u5907\u7684\u4e0a\u7f51\u89c4\u5219\uff0c\u5305\u62ec\u4e0a\u7f51\u65f6\u6bb5\u3001\u6682\u505c\u3001\u5e94\u7528\u548c\u7f51\u5740\u62e6\u622a\uff0c\u4ee5\u53ca\u79ef\u5206\u5151\u6362\u4e0a\u7f51\u9650\u5236\u3002\u4fdd\u7559\u5bb6\u5ead\u7ed1\u5b9a\u3001Wi-Fi \u8bbe\u7f6e\u548c\u91cd\u7f6e\u4fdd\u62a4\u3002",
                obj("type" to "clearManagement"),
                true,
                button = "\u786e\u8ba4\u6e05\u9664",
            )
        }
    }

    /**
     * `controller === router` compares references, so an equal but different object is rejected.
     * Example: stored false and required true gives a prompt; stored true and required false sends
     * at once; equal values or a null current setting do nothing.
     */
    fun setResetProtection(router: JSONObject, required: Boolean) {
        if (onMore && !center.busy && controller === router && canEditRouterIdentity) {
            // Current protection setting as read by `routerResetProtection`; null means the
            // setting is unknown.
            val current = routerResetProtection(router)
            if (current != null && current != required) {
                val body = obj("type" to "setResetPolicy", "required" to required)
                // Turning protection on needs confirmation; turning it off is sent directly.
                if (required) {
                    ask(
                        "\u5f00\u542f\u91cd\u7f6e\u4fdd\u62a4\uff1f",
                        "\u5f00\u542f\u540e\uff0c\u5373\u4f7f\u5b69\u5b50\u957f\u6309\u8def\u7531\u5668\u673a\u8eab\u4e0a\u7684 Reset\uff08\u91cd\u7f6e\uff09\u952e\u6062\u590d\u51fa\u5382\u8bbe\u7f6e\uff0c\u4e5f\u8981\u7531\u539f\u7ed1\u5b9a\u5bb6\u5ead\u91cd\u65b0\u6fc0\u6d3b\uff0c\u8fde\u63a5\u8fd9\u53f0\u8def\u7531\u5668\u7684\u8bbe\u5907\u624d\u80fd\u6062\u590d\u6b63\u5e38\u4e0a\u7f51\u3002\u8981\u89e3\u7ed1\uff0c\u8bf7\u5148\u5173\u95ed\u91cd\u7f6e\u4fdd\u62a4\u3002",
                        body,
                        true,
                        router.optString("id"),
                        "\u786e\u8ba4\u5f00\u542f",
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEnklEQVR4nO2b4VEbSRCFuyNgLwLWGcgR3BIBEAGrCI6L4HAGXASICJAjOBEBygApAi8R6L6uxT+8mlmpTzPYo9NX9apdY+v1vGeBbMlWOTHKqaAdnArawU8raLPZ1CLyO7pCFaqll7GSXh2ao2dVXclPQNGHQjE3jFs0QR6W6J6iHpkfhqIPgWIaEXlAtRyGFfUnRS3kA1CUHcqxYlpJy4ySpsysKMoGxVSMJ9RIHhYick1RHTML2Qp6L+cfNEE5WaILzVRSzoKsnEbGWaP5u1aEXAnw2FpEaulf4UznaIwFj71gJkdRcgj4wGglzhrdEWome4BfK/x6GS9qht+UmRRFSSFMI/2XVoyvqCVMx9wbfCvGTEQuUYwLTfzqlqOgV0YtYR5VtZUDwH8mIjcoxBL/z8xkKEoGl2+l/7NOiEc9sJzvsGfOiD2Tprrnl+4+pC7ohTFBQ9ZowsU75sGwp2Is0TkasmRPsmeRoiRw6VpEXlGIqSb8XTXY10r82fpJ318RDyVlQa2EL7xW1VoywM6VhJ9FU030G6IoCVx2zrhEQ/7msrfM5LDznvEHGvKVnVfMg0lZ0EL6ty+GXGjil97vsLOR8B8pnlW1kQSkLOiVUcs2nzTR94Mh7JwwXtCQZN+oFSWBy24YW3DRZDtCsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarHuTmBjcM+tFY7A2694kJgb3zHrRGKzNutdlwl0a6f++1Qjv76AKlUCHlmgh/d/TFrInexVEMRXjAV2hY2COprrHG3g7C6KcCeMJ1XJcrKT/0HHJjKIoCuVUjBdUy3GyEpHPlNQxgyiKQkFPjCt0zMwp6JoZJFoQ5TQSfjPqGLnQyDfusYLuROQvNOQN3SJrvmMWAXlaEblHZ2jIF1W9kwBjBS2kf0kfco3ZnFkcZGqlfzUe8qyRt2jHCvrGqNAPYBR9zK8OmSyP5RrSEes35hbRsJhtGFtgFH1MCRDLlSt4aODjMioFYrlyBQ8NfFxGpUAsV67goYGPy6gUiOXKFTw08HEZlQKxXLmChwY+LqNSIJYrV/DQwMdlVArEcuUKHhr4uIxKgViuXMFDAx+XUSkQy5UreGjg4zIqBWK5cgUPDXxcRqVALFeu4KGBj8uoFIjlyhU8NPBxGZUCsVy5gocGPi6jUiCWK1fw0MDHZVQKxHLlCh4a+LiMSoFYrlzBQwMfl1EpEMuVK3ho4OMyKgViuXIFDw18XEalQCxXruChgY/LqBSI5coVPDTwcRmVArFcuYKHBj4d4wz9AD7Rx/zqkKlifEND3ohlP7dFNCxmCzl9LjZa0J2EP1ntUCu9qf24CMhzw7hHFRryRf/DJ6uNnD6bjxdkUNKccYmOmUcd+a+iuwqqGEt0jo6RNZpQUMcMomgUSpow5ujYSlqjK8pZMqMo2gklVYyZHM+X2yO6pZyOOYqivaGoRvp/4doIT010hkrgDS3RQhDFLGRPXAX9HzkVtINTQTv4F/jyGGdkrkenAAAAAElFTkSuQmCC",
                    )
                    // Stops here so the direct command below is not also sent once the prompt is
                    // open.
                    return
                }
                // Reached only when `required` is false, and it is sent with no confirmation.
                center.command(router.optString("id"), body)
            }
        }
    }

    /**
     * Sends with no prompt. The router must be the same object as `controller`, and nothing is
     * sent while `center.busy` is true.
     */
    fun setStatusLight(router: JSONObject, enabled: Boolean) {
        if (onMore && !center.busy && controller === router && canEditRouterIdentity) {
            val statusLight = router.optJSONObject("statusLight")
            // Skips the request when `statusLight` is missing, still pending, or already matches.
            // Example: stored enabled true and request true sends nothing.
            if (statusLight != null && !statusLight.optBoolean("pending") && statusLight.optBoolean("enabled") != enabled) {
                center.command(router.optString("id"), obj("type" to "setStatusLight", "enabled" to enabled))
            }
        }
    }

    /**
     * On top of the usual gates, the router must support reboot, be online and have no reboot
     * pending. This prevents a second reboot request while one is still outstanding.
     */
    fun askReboot(router: JSONObject, expected: String) {
        if (expected == listScope && onMore && controller === router
            && canEditRouterIdentity && routerSupportsReboot(router)
            && router.optBoolean("online") && !routerRebootPending(router)
        ) {
            // Targets the default `controllerID`, not `router.optString("id")`, and supplies its
            // own image data URL as the symbol.
            ask(
                "\u91cd\u542f\u300c" + router.optString("name") + "\u300d\uff1f",
                "\u8fde\u63a5\u8fd9\u53f0\u8def\u7531\u5668\u7684\u8bbe\u5907\u4f1a\u77ed\u6682\u65ad\u7f51\u3002\u4f60\u53ef\u4ee5\u79bb\u5f00\u6b64\u9875\u9762\uff0c\u91cd\u65b0\u8054\u7f51\u540e\u56de\u6765\u67e5\u770b\u7ed3\u679c\u3002",
                obj("type" to "reboot"),
                true,
                button = "\u786e\u8ba4\u91cd\u542f",
                symbol = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGR0lEQVR4nO2agXXaSBRF/98GrFQQtoIoFUSuIKSCyBWAKzBUELkCQwUhFRga2OAKjCuwaGC1dyKzhzB/JIFBxDb3nHeej0Dz3zzLAmOrnKjkVFANp4JqOBVUw6mgGk4F1XCUgoqi+IzFyJFISYRi5JijHDmmUrIQkR+qujq+E8yOsCuUSsmINS9xk1YKIlRHRD6h7pOew1REJmimqnN8K8iSYT20zjVr9XGPgxZEmETK71Yih2EhXAFSbjDHayHTIxahdXLOf4d7HKQgQiRy2GI2yVGfTY7xSshWYB6cq5iHeXBXmN2RsphUjsNCRAbsdYybkLHAPDhHMQ/z4C4wt4vdoAgdmzk6V+PHjpwF5sFzzS7Mg9vCzB6WoaYs0QQtpLzpOnIyznG3XoxFyJGISEdKf4+akqNzfVpzBWsXmAfPU8zDPLgNzLvBUqnnAU2cyDKVHWBWjCVSzvuAmnChqiN5gjUKzIPnKOZhHmwCcyLsFsWoCne1ZMwfyB5hfiLcb6R8+1DHiPkXuDuvwDx4XDEP82AdzIiwWxSjEL+KcWJ2jh8EsiTCDFR3RY3IccHzC7724DGzC/NgHcy4wVIJ84C6zJzjrUCmPvYNVTGSQG6yKuZhHqyiQZA7lDAvx1uFbIlwj0NnaCvIa3ZhHgxBgC72HYUYq2oqR4SMHSlL+oAaQ26zC/OgxdPgnyhCFmM9cjkryOoyZugragTZzS7MgxYMHUl44B3rx/gfRU3m3yC/2YV5cBMGJVK+alk8oJj1c7wVyBNhVyiV8BW9FeRXzMM8uAmBbrFEfJYoYe053hrkybAe2hvswezCPLgOYRIJXz1D3fMbwCaQ6RGL0N5gH2YX5sF1COPKScTHXT0d1s3xViGTm3mG9kXBPv7CPSoLIkhHRO6RxVCPcPU4yJVhPbQvpuzlHPdQFIQgqZQfYWzyoKodOSJkcyWl8rwrqUAzDZTjUBSEEBPsM9rkmkX7+KunriDXsMW57viRxUsjWBDddLHvaJMl5UT4m6CqoIGUb8Y2GatqKm+EXQoa6pFevY5BVUFTsT+tO9c3cv9xvLmC2Je7f16hVEpG7OcSN6kq6B7riM9HFpzjLxL2lWE9tM41e+rjHopMWKjAPFgoeM5LgG09YhFaJ2db73CP4GZZKMfO0DpLForwFwv72uobbx50sE6G9dA6Q33Br2DsKcZ+ok3u2Jd7zCNYkIMFMyyVkoxFBvKCYT+J2B/dzFQ1EYPKgl4bp4JqoKCBlC/xmww18NPx1goaif0h/lBPBf0q6BGL0CZfKGiCe7yZgignEfv+E3yJdwQfeG1QUIb10CY/6KeLmwQLYsH32HcUo+DzGpCjESEu8aPBfu6xjvhc6Nr/D22iyIQF/8E+on1xTZA+3jrsZSD2q5fjb1VdSICqgv7Fgo/vQE6Qd3irsI8Iu0fON5lp4P3PimABLFxg+2RJGCvkQWEbAwlfPeda89FNmwUNNfBe41CwhRj7iSxmWnP1ONooaIkywgykRYgfYffIucVHMs3xSvZR0IhBF/gfBfHdlRMji7E2/MODIhMGNC3IMRKRS4bm+NEh+g2Wio27omOyLqQB+yrIMUdfmg4+BESOsG8olTAu4wRvxD4LcuTIBZhKyxA3wm5RjEJcki3DG7NLQWP0FVXRJ8g13gpEjbFbFKEQY21431lHkQlDC8yDIcpDI6kvaY7cd2wqB4IcEdZDA6nmjhwxvjU7FYS5x0dSX5JjKuV7oKnsEeZfYX0UoSruUML8HN+aX5u1IECBeTDo/3N4Sir2/w9ZzNFIyjdo7uutYd4nrPukjtQz1h1+rNZRZEKYAvNg4G/n8LQYm4r/J6IqFlKes5DSHUuWnuOrNVfrJSLSkbKUCDXlkvUy/FkoMiFko4IcPDXCprLlf7cfiCVKiTnBn4232RVsunFBKzgllfKG+R4dgzEaEHEhe0KRCZstMA+GB89Zwamp8PsXOkNtMEPurcUc3yuKTNhkjm1ucEmICK+F893z+iiVw11RMzQg01QOhCITNphhPbTOUHf4rZy1YiyR8kb7CT2HH2iCpmRZyIEJFuRgYxmWSklGoIE8E9aMsC7qSEkiJRH6gBx3KEeOqZTMmT/BW0XRiQpOBdVwKqiGU0E1nAqq4VRQDf8BK9ZgZ8z0Q8oAAAAASUVORK5CYII=",
            )
        }
    }

    /**
     * Opens a prompt only when the parent has access, `center` is idle, no prompt is open and the
     * page is one of the five listed. `alternative` adds a second labelled command. `done` and the
     * optional failure alert are passed to `askSend` for both commands.
     */
    fun ask(
        title: String,
        message: String,
        body: JSONObject?,
        destructive: Boolean = false,
        id: String = controllerID,
        button: String = "\u786e\u8ba4",
        symbol: String = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GKnmRS/oI1rQ3IokdctPBWCUvckkfwZr2RiSxQ246GOuK9oqK3GGd0Aeo+gje9JwRSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC",
        alternative: Pair<String, JSONObject>? = null,
        cancel: String? = "\u53d6\u6d88",
        preferSafety: Boolean = false,
        showFailureAlert: Boolean = false,
        done: (() -> Unit)? = null,
    ) {
        if (model.parent.hasAccess && !center.busy
            && confirmation == null && listOf(
                "parentDevices", "routerDetail",
                "routerRecent", "routerMore", "routerDevice"
            ).contains(model.parent.page)
        ) {
            // The target router must still be among the known controllers.
            if (center.controllers.any { it.optString("id") == id }) {
                // A null body leaves the command null, so `confirmationAction` stays null and the
                // type becomes empty.
                val command = body?.let { copyJSON(it) }
                // Scope is captured now, so the failure closure and `askSend` receive the value
                // from opening time, not whatever `listScope` becomes later.
                val scope = listScope
                confirmationPage = model.parent.page
                confirmationController = id
                confirmationScope = scope
                // An empty type when there is no body, which is then stored and also passed to
                // `confirmationState`.
                val type = command?.optString("type") ?: ""
                confirmationCommand = type
                confirmationState = confirmationState(id, type)
                confirmationSymbol = symbol
                // Local copy of the page, so the failure closure keeps the opening page even after
                // the field is overwritten by a later prompt.
                val page = confirmationPage
                // Built only when `showFailureAlert` is true. It shows the error only if
                // `askStillOnPage` accepts the captured scope and page.
                val failure: ((String) -> Unit)? = if (showFailureAlert) {
                    { error: String ->
                        if (askStillOnPage(scope, this, page)) {
                            model.parent.presentError(error)
                        }
                    }
                } else {
                    null
                }
                // The main and alternative commands share the same id, failure handler, scope,
                // page and `done`. Only their bodies differ.
                confirmationAction = command?.let { askSend(this, id, failure, scope, page, done, it) }
                confirmationAlternative = alternative?.let {
                    it.first to askSend(this, id, failure, scope, page, done, copyJSON(it.second))
                }
                confirmationPrefersSafety = preferSafety
                // `LearningNotice` takes the message before the title, then the button, the cancel
                // label (which may be null) and the destructive flag.
                confirmation = LearningNotice(message, title, button, cancel, destructive)
                // Called last, after every confirmation field has been set for the new prompt.
                changed()
            }
        }
    }

    /**
     * What a prompt for a command of this type depends on: whether the router is online or was
     * reset, and the mode of each of its devices. The prompt stops being current once this moves.
     */
    private fun confirmationState(id: String, type: String): String {
        val router = center.controllers.firstOrNull { it.optString("id") == id } ?: return type
        return type + "|" + router.optBoolean("online") + "|" + routerWasReset(router) + "|" +
            objects(router, "devices").joinToString(",") { it.optString("id") + ":" + it.optString("mode") }
    }

    /**
     * Accepts the reply only while the prompt's scope and page are still the ones it opened on.
     */
    private fun askStillOnPage(scope: String, devices: LearningParentDevices, page: String): Boolean =
        scope == devices.listScope && devices.model.parent.page == page

    /**
     * Wraps one command body in the closure that confirm or confirmAlternative runs. A failure goes
     * to `failure` when given; `done` runs after a success while the page is still current.
     */
    private fun askSend(
        devices: LearningParentDevices,
        id: String,
        failure: ((String) -> Unit)?,
        scope: String,
        page: String,
        done: (() -> Unit)?,
        body: JSONObject,
    ): () -> Unit = {
        devices.center.change(id, body) { (success, _) ->
            if (!success) failure?.invoke(devices.center.notice)
            else if (askStillOnPage(scope, devices, page)) done?.invoke()
        }
    }

    /**
     * The stored prompt counts only while it is the same notice and its page, scope, router and
     * router state are those it was opened with.
     */
    fun currentConfirmation(expected: LearningNotice?): Boolean =
        expected != null && confirmation === expected && model.parent.hasAccess &&
            confirmationPage == model.parent.page && confirmationScope == listScope &&
            confirmationState == confirmationState(confirmationController, confirmationCommand)

    fun confirmationAlternative(expected: LearningNotice): String? =
        if (confirmation === expected) confirmationAlternative?.first else null

    private fun clearConfirmation() {
        confirmation = null
        confirmationAction = null
        confirmationAlternative = null
        confirmationPrefersSafety = false
        confirmationPage = ""
        confirmationScope = ""
        confirmationController = ""
        confirmationState = ""
        confirmationCommand = ""
    }

    fun cancelConfirmation(expected: LearningNotice? = confirmation) {
        if (expected == null || confirmation !== expected) return
        clearConfirmation()
        changed()
    }

    /**
     * Closes the prompt, then sends its main command.
     */
    fun confirm(expected: LearningNotice) {
        if (!currentConfirmation(expected) || center.busy) return
        val action = confirmationAction
        cancelConfirmation(expected)
        action?.invoke()
    }

    fun confirmAlternative(expected: LearningNotice) {
        if (!currentConfirmation(expected) || center.busy) return
        val action = confirmationAlternative?.second ?: return
        cancelConfirmation(expected)
        action()
    }

    /**
     * Run on every parent redraw: a prompt that is no longer current is dropped without another
     * redraw.
     */
    fun syncPresentation() {
        confirmation?.let { if (!currentConfirmation(it)) clearConfirmation() }
    }

    /*
     * Shows the recently visited domains for one router device and lets a parent block or unblock
     * them, each step behind a confirmation. Every public entry point first checks parent access, that
     * nothing is busy, that no editor or dialog is open, and that the page and scope still match; only
     * then does it act. Opening always goes through showRecent, which records the page to return to
     * and opens the shared recent list. Block and unblock hand router commands to ask and reload the
     * list on success. pauseAll captures scope and visit state before an asynchronous router read and
     * ignores results that arrive after the view has moved on.
     */
    /**
     * expectedScope must equal the current deviceScope, so a request made for another device is
     * ignored.
     */
    fun openRecent(expectedScope: String) {
        val parent = model.parent
        val controller = controller
        if (!parent.hasAccess) return
        if (center.busy) return
        if (dayEditor != null) return
        if (allowDialog != null) return
        if (expectedScope != deviceScope) return
        // The rules page only counts while blockingRules is set; any other page ends the call.
        if (parent.page != "routerDevice" && !(parent.page == "routerRules" && blockingRules)) return
        if (device == null) return
        if (controller == null || !controller.supportsRecentDomains()) return
        // Unsaved changes to this device's own rules stop the switch, so the parent is asked to
        // save first instead of leaving the edits behind.
        if (ownRulesChanged) {
            validation = "请先保存这台设备的规则，再看最近访问的网址。"
            changed()
        } else showRecent(parent.page)
    }

    /**
     * Opened from the router detail page, so deviceID is set here only after id matches a device
     * in the controller's "devices" list. An unknown id does nothing.
     */
    fun openLatestBlocked(id: String, expectedScope: String = deviceScope) {
        val controller = controller
        if (controller == null || !model.parent.hasAccess || center.busy) return
        if (editor != null || allowDialog != null || confirmation != null) return
        if (expectedScope != deviceScope) return
        if (model.parent.page != "routerDetail") return
        if (routerWasReset(controller)) return
        if (!controller.supportsRecentDomains()) return
        for (device in controller.objects("devices")) if (device.optString("id") == id) {
            deviceID = id
            showRecent("routerDetail")
            return
        }
    }

    /**
     * Sets the return page and page before recent.open(), so the list opens with the new page
     * already in place; tick() then runs last.
     */
    private fun showRecent(from: String) {
        recentReturn = from
        validation = ""
        model.parent.page = "routerRecent"
        recent.open()
        tick()
    }

    /**
     * True only while the recent page is showing for a known controller and device; block and
     * unblock require it.
     */
    private val onRecent: Boolean
        get() = model.parent.hasAccess && model.parent.page == "routerRecent" && controller != null && device != null

    /**
     * entry is a row from the list. When it is null, the domain comes from recent.typed(), and the
     * call ends quietly if nothing was typed.
     */
    fun blockRecent(
        entry: RouterRecentDomain? = null
    ) {
        val controller = controller ?: return
        val device = device ?: return
        // A stale entry no longer in recent.domains is ignored.
        if (!onRecent || center.busy || confirmation != null ||
            entry != null && entry !in recent.domains) return
        val value = entry?.name ?: recent.typed() ?: return
        model.dismissParentKeyboard()
        // The entry's app title wins. Otherwise a non-empty title from routerAppOf is used, which
        // turns the hint into a whole-app block.
        val appRule = entry?.appTitle
            ?: routerAppOf(controller, value)?.optString("title")?.takeIf { it.isNotEmpty() }
        val hint = appRule?.let { "「$value」属于「$it」，会拦截整个应用。" }
            ?: "「$value」和它下面的网址都会拦截。"
        // The extra hint appears only when the device has no "ownRules" object yet. The reason is
        // that choosing the device-only block gives this device its own rules.
        val choiceHint =
            if (device.optJSONObject("ownRules") != null) null
            else "选「只拦截这台设备」，这台设备会改为单独设置规则。"
        val body = listOfNotNull(hint, choiceHint).joinToString("\n")
        // The main button blocks for this device only (global false); the alternative blocks on
        // all devices (global true). Both commands carry deviceID.
        ask(
            title = "拦截 ${appRule ?: value}",
            message = body,
            body = routerBlockDomainCommand(value, false, deviceID),
            button = "只拦截这台设备",
            symbol = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEnklEQVR4nO2b4VEbSRCFuyNgLwLWGcgR3BIBEAGrCI6L4HAGXASICJAjOBEBygApAi8R6L6uxT+8mlmpTzPYo9NX9apdY+v1vGeBbMlWOTHKqaAdnArawU8raLPZ1CLyO7pCFaqll7GSXh2ao2dVXclPQNGHQjE3jFs0QR6W6J6iHpkfhqIPgWIaEXlAtRyGFfUnRS3kA1CUHcqxYlpJy4ySpsysKMoGxVSMJ9RIHhYick1RHTML2Qp6L+cfNEE5WaILzVRSzoKsnEbGWaP5u1aEXAnw2FpEaulf4UznaIwFj71gJkdRcgj4wGglzhrdEWome4BfK/x6GS9qht+UmRRFSSFMI/2XVoyvqCVMx9wbfCvGTEQuUYwLTfzqlqOgV0YtYR5VtZUDwH8mIjcoxBL/z8xkKEoGl2+l/7NOiEc9sJzvsGfOiD2Tprrnl+4+pC7ohTFBQ9ZowsU75sGwp2Is0TkasmRPsmeRoiRw6VpEXlGIqSb8XTXY10r82fpJ318RDyVlQa2EL7xW1VoywM6VhJ9FU030G6IoCVx2zrhEQ/7msrfM5LDznvEHGvKVnVfMg0lZ0EL6ty+GXGjil97vsLOR8B8pnlW1kQSkLOiVUcs2nzTR94Mh7JwwXtCQZN+oFSWBy24YW3DRZDtCsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarHuTmBjcM+tFY7A2694kJgb3zHrRGKzNutdlwl0a6f++1Qjv76AKlUCHlmgh/d/TFrInexVEMRXjAV2hY2COprrHG3g7C6KcCeMJ1XJcrKT/0HHJjKIoCuVUjBdUy3GyEpHPlNQxgyiKQkFPjCt0zMwp6JoZJFoQ5TQSfjPqGLnQyDfusYLuROQvNOQN3SJrvmMWAXlaEblHZ2jIF1W9kwBjBS2kf0kfco3ZnFkcZGqlfzUe8qyRt2jHCvrGqNAPYBR9zK8OmSyP5RrSEes35hbRsJhtGFtgFH1MCRDLlSt4aODjMioFYrlyBQ8NfFxGpUAsV67goYGPy6gUiOXKFTw08HEZlQKxXLmChwY+LqNSIJYrV/DQwMdlVArEcuUKHhr4uIxKgViuXMFDAx+XUSkQy5UreGjg4zIqBWK5cgUPDXxcRqVALFeu4KGBj8uoFIjlyhU8NPBxGZUCsVy5gocGPi6jUiCWK1fw0MDHZVQKxHLlCh4a+LiMSoFYrlzBQwMfl1EpEMuVK3ho4OMyKgViuXIFDw18XEalQCxXruChgY/LqBSI5coVPDTwcRmVArFcuYKHBj4d4wz9AD7Rx/zqkKlifEND3ohlP7dFNCxmCzl9LjZa0J2EP1ntUCu9qf24CMhzw7hHFRryRf/DJ6uNnD6bjxdkUNKccYmOmUcd+a+iuwqqGEt0jo6RNZpQUMcMomgUSpow5ujYSlqjK8pZMqMo2gklVYyZHM+X2yO6pZyOOYqivaGoRvp/4doIT010hkrgDS3RQhDFLGRPXAX9HzkVtINTQTv4F/jyGGdkrkenAAAAAElFTkSuQmCC",
            alternative = "所有设备都拦截" to routerBlockDomainCommand(value, true, deviceID)
        ) {
            // Only a typed domain has a draft to clear; a list row leaves the input untouched.
            if (entry == null) recent.clearDraft()
            recent.reload()
            changed()
        }
    }

    fun unblockRecent(
        entry: RouterRecentDomain
    ) {
        // Only entries with a blocking rule can be unblocked; anything else is ignored.
        val rule = entry.blockedBy
        if (rule == null || !onRecent || center.busy ||
            confirmation != null || entry !in recent.domains) return
        model.dismissParentKeyboard()
        // App rules are shown by the entry's label, other rules by the rule's value.
        val value = if (rule.kind == "app") entry.label else rule.value
        ask(
            title = "取消拦截 $value？",
            message = (if (rule.global) "这是全局规则，取消后所有设备都能访问。" else "取消后，这台设备可以再访问它。"),
            body = routerUnblockDomainCommand(rule, deviceID),
            button = "取消拦截",
            symbol = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEZElEQVR4nO2bgXHTShRF36vASgWICnAqQK4gTgXYFXz/Cn5SAemAuIKYCr5SAaKCOBWgVGDOjmCGyLuSH1mZrNGZuXNhGV/pXmKS2ERlpJNxoB7GgXr4YwPtdrtcRC7QFOUiUshzShGpUSki96pa4UdH0dFglAxzoyxkf5A+KnTDUGv8aCg6CoxTiMgnlMvL2IrIUlVLOQKKBoVhMuwjWkhc3EfTv/igDDrQj3H+R1M0BBWaqWqND8JgAx1hnJ9UaKYDjTTkQF+wKerjMypFZEPJrQCPLUQkl0YrNEFdVDz2HI+OouhQ8Ab7B4V4QitK3UoPZGXY6ocmKMQteUs8KoqiQqE5dodCfEVzymzFALkZdoM+oBCX5G7waAwx0AOWi581WlGixn8L8ivsHfKxJfstHg1F0eDmF9J8rePjXlULeSFcI8NKCY+01AOeuocSe6AHLBc/b9X4tArBddxIFXqD2lRc5xyPgqIocNO5iDwgH9eqeiUR4Xor7CPyccb1avzFxBxoIf6n16Oq5hIZrpdL+C9kqZGeZoqiwA1vsAvUZq2qCxmAjmt+5ppz/MXEHKgUkfeozbVGfnr9hGu6Ee5Qm1c50AOWyz4zHfA7b65bYe/Qr8w00jUVRYEb3WE+zrjZGh8ELpthG/QePaIV13O/j4KiKHCjO2wPbjbaNf4E0W6efcaBumCfcaAu2GccqAv2GQfqgn3Ggbpgn3GgLthnHKgL9hkHYoNCmq9YC2lekM9QCtSoQqU0L9yVciAHDcQwGfYJzdEpsEFLPeBboN6BGGeK3aFcToutNC/yV3gQRUEYJ8O+oFxOk62InDNSjXtRFISB7rA5OmU2DHSJewkOxDiFNG8d/w3MNPAPd9dAVyLyH2rzhFbILV/jSUCfhTRvPE5Qm2sNvOrZNVApzaf0NpeEbfDkoNNCms/Gbe418J5d10DfsAw9g6DgY147dHJ9XK82NbXO8D2CZQnbYXsQFHxMClDL1Mt76CDHFJQK1DL18h46yDEFpQK1TL28hw5yTEGpQC1TL++hgxxTUCpQy9TLe+ggxxSUCtQy9fIeOsgxBaUCtUy9vIcOckxBqUAtUy/voYMcU1AqUMvUy3voIMcUlArUMvXyHjrIMQWlArVMvbyHDnJMQalALVMv76GDHFNQKlDL1Mt76CDHFJQK1DL18h46yDEFpQK1TL28hw5yTEGpQC1TL++hgxxTUCpQy9TLe+ggxxSUCtQy9fIeOsgxBaUCtUy9vIcOckxBqUAtUy/voYMcU1AqUMvUy3voIKfGJugZ5AQf89qhU4Z9Q22eqOX+bI9gWcJKGd8X6xzoSvzvrNZoIU2o+3US0OcDdoMy1OZaf+Od1ULG9+bDAzkYaYNdoFNmrR0/rtU3UIZV6A06RR7RlIFq3IuiThhpim3QqY30iOaMU+FBFPXCSBl2K6fzdFujFePUeCeKDoahCmn+h2shfGiiCUqBJ1ShUhDDlHIgpoH+RsaBehgH6uE7Vsj1WPXm5T4AAAAASUVORK5CYII=",
            cancel = "继续拦截"
        ) {
            recent.reload()
            changed()
        }
    }

    /**
     * Falls back from the device's own rules to the controller's rules, then to an empty object,
     * and reads timeChoice from a draft built on the first one found.
     */
    val deviceTimeChoice: String
        get() = (device?.optJSONObject("ownRules") ?: controller?.optJSONObject("rules") ?: obj())
            .let(::LearningRouterRuleDraft).timeChoice

    /**
     * A paused device still counts as on points when its resumeMode is "points"; with no device
     * the result is false.
     */
    val devicePoints: Boolean
        get() = device?.let {
            it.optString("mode") == "points" ||
                (it.optString("mode") == "paused" && it.optString("resumeMode") == "points")
        } == true

    val pointsUnavailable: Boolean
        get() = device?.optString("mode") == "paused"

    /**
     * Runs only on the router detail page, with a controller that is online and has not been
     * reset.
     */
    fun pauseAll() {
        val controller = controller ?: return
        if (!model.parent.hasAccess || center.busy || model.parent.page != "routerDetail" ||
            routerWasReset(controller) || !controller.optBoolean("online")) return
        // When every device is already paused, nothing is sent.
        if (controller.objects("devices").any { it.optString("mode") != "paused" }) {
            // These copies are taken before the asynchronous read so they can be compared with the
            // live fields once it returns.
            val listScope = listScope
            val visit = detailVisit
            val requestID = controllerID
            val snapshot = confirmationState(requestID, "pauseAll")
            readRouterHere(controller) { here ->
                // The list may have been left or reopened while the router was read.
                if (listScope != this.listScope || visit != detailVisit) return@readRouterHere
                confirmPauseAll(listScope, visit, snapshot, requestID, here)
            }
        }
    }

    /*
     * Manages the pause-all and resume-all actions for the devices on one router, using the router
     * snapshot that `controller` exposes and the page state in `model.parent`. `confirmPauseAll` is a
     * late callback: it fires after the router has reported which device this phone is, so it first
     * checks that the detail page, visit and confirmation it was started for are still current. Only
     * then does it build a warning and pass it to `ask`. `resumeAll` does not ask first; once its
     * guards pass, it sends a `resumeAll` command to `controllerID` through `center`.
     */
    // Runs once the router reports which device this phone is; asks before pausing every device,
    // but only while the same router detail page and confirmation are still current.
    private fun confirmPauseAll(scope: String?, visit: Int, state: String?, id: String, here: RouterHere?) {
        // With no router snapshot there is nothing to describe, so the prompt is skipped silently.
        val controller = this.controller ?: return
        // Any single mismatch (another scope, an older visit, the user having left `routerDetail`,
        // or a changed confirmation) drops the call with no prompt, so a late answer cannot open a
        // dialog over a different screen.
        if (scope != listScope || visit != detailVisit || model.parent.page != "routerDetail"
            || state != confirmationState(id, "pauseAll")
        ) return
        // The whole device list is read here, and its size is the count printed in the body text.
        val devices = objects(controller, "devices")
        val currentID = here?.deviceID
        // This is true only when the list holds this phone's id and that device is not already
        // paused. If `here` is null, `currentID` is null and never equals an `optString` result,
        // so it is false.
        val impactsCurrent = devices.any { it.optString("id") == currentID && it.optString("mode") != "paused" }
        // The title and the body's first sentence are chosen first. For 3 devices, the body begins
        // with the count 3.
        var action = Pair(if (impactsCurrent) "本机可能断网" else "全部暂停上网？", "路由器上的 ${devices.size} 台设备都会暂停上网。")
        // A warning is appended to the body: when this phone is affected it advises moving to
        // mobile data or another network first, and otherwise it explains how to regain access
        // over 4G/5G.
        action = if (impactsCurrent) Pair(action.first, action.second + "你正在使用的设备也可能断网。建议先切到 4G/5G、其他 Wi-Fi，或换一台设备操作。") else Pair(action.first, action.second + "如果你也通过它上网，将无法访问此页面。可以关掉手机 Wi-Fi，用 4G/5G 移动网络重新进入控制中心恢复上网，也可以换用其他网络。")
        // The payload carries only the action type, whatever the device count.
        val data = obj("type" to "pauseAll")
        // The confirm text, image, cancel text and `danger` flag all follow `impactsCurrent`, so
        // the dialog is marked dangerous only when this phone itself would lose its connection.
        ask(
            title = action.first, message = action.second, body = data,
            button = if (!impactsCurrent) "全部暂停" else "仍要全部暂停", symbol = if (impactsCurrent) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGRUlEQVR4nO2ajVHjSBCFeyJYXQSrDBARICJYXQSICDARYCJYEwEiAkwEJyJAZGBHcCIC3TeWmZMsyaNf8Fbpq3r1tlCr+03j391VMnOUeUEW5gVZmBdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVmYF2ThyxaUZZmDnSHtnlLqHm8N999hCUrRO/drnxyFJoNDXWC+iATIQwYO2Gk2vTKsSILWKKbVKz4JCo0GZ3BF5AIFyJf80VILh+o0m94Z1kSKYskX9qqU2shIdArZBNl9EblDvrSEQ3SazYwMa0ssIvdKqVgG0inkIWT2peNiPiF8aTa9XBH5hTQvXN5IAa5nWFdiGbioUsi2kNWXnov5hNBm9r7fM3KQJkWXSqkE30FNhvUllp6LMiHbQMYrLJT+i9kifeiEsEvZQ983zENFdM05voOapeQ1Wj9RH2LpuCiFrBDOwR5RgLrwgWLJtSbYRmqgf4ZVoL42H+Wu5Fl8yfUDdSESkVvap/hRagMUIYyHPSNX2rFFay0CxNICZnRa0CHc7ku+MK2fqA0JulaFp3EdRwMw+AZboTZs0ZKBkXSEORlWgV4K6wStQiGHtFtUivQjKZIGagMwxMEeUYBsbNHy2BAbzMuwCvRUWC9oGQq5pN2iIskXleIlKgFo7GHPyJXjbNGSppEMhJkZVoHeChsErUMhp9gXlaBrdfCUKwWgmYe9IRsPNFrgo8DcDKvAjFK+ITBihd2gY6ToUhWWVApAkzfMQ03od6WQBmt8NJg7+YI0jAmwSI6/6yWMPcd3lALQoDbonncUcPNGRoaxtXOZVco3BoxyhXdYdIZqYayZa/6g4eZY8i+bh4z2lGKGK3yloN8DvoOfZVgFakw+Sq6wVzXSL4h+K+wGHfKqlPJljwmg4SYPi+X/h+AHCrlhjfeGvhdYgHzZP4XpaWZzPcMqUFJXk6BYRJ5U4bWiD7QMsEjK5/WLfU2AT7jJwQKkWVOc4p2hjyv597UAOagEfc1sajOsAiW2mhSt0b3q+ciirYMFSFM5rwkwFvuBv1EoRyCImc09dYdvVVMgkobPMkMwAYZCfge7QQvkoKNwEDObe2sPT4m15oAUrdADt6b4YEyAIZA9lPxR46BWcAAzm/trD0+JtaaBFN1yeyQDMQH6Qu47bCndeCe8h++gR4ZVoMbkoyTBzlAXlrS4x3ujUC8I7GCPKEBteEGx5C+EGylArwyrQF0pH2Wu5PN84aMCasMaXaueT7lSgLbsgz4jD9l4QksCbqQB+rVaUBFucYW+InKFbCTob9ptpCONAZogmIf9gxx0jCe0bBOKnhlWgXsVdhRudYU5Yl9Uii5V4TNOG6wBDiHQGvuFmtiikCCxtISeGVaBHgprBS18yd/qf6ImXmgZ4K1pHeATgmRYE68oIESKt4aWtT3po7DW0MbB1ugC1ULLTj07FWsIkWBn6JAnpVQoPaBnhlWgX+d8GtpFUv+Ue6elh7emcwCG+5L/ln4gzQdaMDiSntAzwyrQs3O+T2gZSv6hsZgzoGUsHegVgOGu8DojORFDNzIA+o2+IA1tXRmYc1CAseAgkyxoDL48ALu4whac/Rzfwc8yrAI1Jh8lb9iKHz3hX4ZCXwIH9CX/5O0KcFCF7eBahlWgpK4mQbdciuULMAGmhLM9YqEU4IBmNtczrAIlx2oiLl/jk6LQZHAmB3tGvhzA4cxs6g4Pv4MSW00s+VeIFJ8EE2AKONMb5qEKHMrMpi7BzlCRV1X4u2Fq6hakSagzr2djY0KODecJJX/NqYVDmdnUelgs5c8sPiUJvoOaDGtCP4rW+OiYkGPDeZaS/510HVullCsFqHeFD3JIE3E9xQ1c30jz96x7VfjvNGOi0CRwIA97Q4e8oJADpXhr6OdgkdR/UT6nX4KPzmQL0nCoBfYbfXKvBv6m6bmU8iPzlp4rfBImXZCGAzmYh/SLaYoPZoqeTUy+oD+deUEW5gVZmBdk4SQWtH/R1e9MoeREkr/jpfi3cioLWmE3qMgDC1rg38qpLOhfzEFFUhb0F/6tnMqCUuwHKvLBghz8WzmVBa2wG1TkgQUt8G/lJBak2S8plJxI+NdSFpTi38rJLOhUmRdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVn4DyGkf2es0IHcAAAAAElFTkSuQmCC"
            else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHUklEQVR4nO2agXXaSBRF/68gSgUrKrBSwcoV2KkguAKggoUKLFcQqCCkgsgVGCoIHViugL0TgRdJM5JGAozP+p7zzrOPR09/noVATlQ+qOWjoAY+Cmrg7AVtt9tQRG5QgAyx5JjvI2RYoQwZUskx3/9U1Y2ckbMURCkR9g3F8l8JXVmhVEQWqmq+PiknK4hSQhH5B92iAJ2CDC3RTE90ZR29IIoJsHs0lPMyF5EJRWX40ThaQbtiRmiMAvQWZChBD8cq6igFUc5Q8qsmQJdAhiaUNJee9C6IckwxY+TDGqWSbySVnIwNrXCTGWEBMsSSfx2LyBXyYUrmDO+Mok6wCTP0d3SL2vATpcJNlaE30gHOGUp+vljyjwptWKI77fiS61TQbtAfKEJNLNC464AumCHAEvQNNbFCX5lhI54o8oLBIuwXClAdC2Qu8Y2cEOYJJS/qBtWRoWvdvYzboqg1u2GeUIBcrJG5YlI5I8wWS17UFXKRoS/MtpGWtC6IAQLMXDkRcvGIbhkgw8/ObsYl+hu5WKFrbTmjolZw8h/YLXKxUNWhXADMOpf6e9OSWb/ijbQqiBMm2Ai5uNMjfOY4Jsw8lPxd1sVMVafSQGNBLU50pxdWzp5jzF5bECcIsN/IuI2FXsjLygV7mIv75Zahgdbcj5oKmkr+RG7jUVVjeQewj1TcN+6Z1rzUnAURGmC/kfEyaxQTnOEXz24vqdg/AmRooI691BU0F/elea1n/pzTF/YTS/4xxcZCHbcKa0GEhZJfPTYW6gi7dNjXErtBNgZq+QDpKmgu7qtnoJag9wD7CsXzF+8q6BkLUJmFWkLaQq7J/AcNJWdO3gS34ru+DWTOxf7Lz8j+jBeoFERAhD0hG58JyfBOkJ1gI3TIA5ljvILv+jaQGWDPyMYXslf4K7aCEmyEyvzk4Fu8M2Q/YwE6xPqbM/iubwu5S+wGlXkge4y/YivoCYtQmQkHJ3hnyN5iFcitzGFgudf6thA7xu5RmRXRX/BXCifiwFDcN7GB9rw5k7/FKpBbmGMPy73Wt4XYUFrus3AiDnQ1u+agCO8F+VusAtmFOfaw3Gu9D0SvsCtUZkJ8gv+hcCIOmkr+rlHmgYPGeC/I32IVyC7MsYflXut9IDrBRqjMTA8ePQon4qCp2AuacJAJ7AX5W6wC2YU59rDca70PRE/FvteZ1hSUiv2h7lqP8GhB/harQHZhjj0s91rvA9Gx2B89HvXgIbxwIg5K5aOgR60p6AmLUJmBHtzZu0L+FqtAdmGOPSz3Wu8D0WafZr9lCm/1hRNx0MkGMhDvlc9yr/W+EN+Y//qFgfWNB/SBeK98lnut94X4xvzXLwys34jIX6jMQP8/L7E18eZnfyiciINS+bhJP2rNTTqVj4IetaagBBuhMhMOMj/rBflbrALZhTn2sNxrvQ9ET6XDB8Wp2A964KAx3gvyt1gFsgtz7GG513ofiE4w28Uw05qCxtg9KlP4bNAV8r02zHKv9T4Q/YRFqMyE+AT/Q+FEHBRKyz8DdIH8LVaB3MIce1jutb4txIbScp+VE3HwCrtCZQrNdoHsLVaB3MocBpZ7rW8LsWPsHpVZEx3hr1ROxMEJNkJlfnLwLd4ZsjPsEzrkhdwAr+C7vi3kLrEbVOaB7DH+iq2gCHtCNj4TkOGdIDvBRuiQmR7cFA/xXd8GMgPsGdn4QvYKf6VSkIGQDPuEyiy0xz/7GMhOsKHkJORNpQbf9U2QNxf7P/u8kB3gBVwFzcUeYhjowU3sPcG+QnHfnBdq+eW7CgrFM+g9wL5+YLfIxkAtv3hrQQbC5uK+iq71CI8e54T9xGJ/tDAs1PFLrysowDZivxet0LX2uGGfk91eTDkRKvOCQtdenAUZCJ6K/dHDkBJ6jV887OMXFoudmdbc+BU5ITjANmK/igxzwu/wi4U9fMeGYqf26jEoqoUTDKXnf4R8K1rM/pXZl7iTxoIMnCjBRsjFnV5YScw8lPpyZlrz0trTqiADJ1xiN8jFnBPe4W8Os5pihuJmoY53rTKKWsFJAywV+4PsnlTyyzbDz85uxh8oFjdrFLedsXVBBgYIJX+L/4RcmJ9PGCCVM8JsseRP6BFy8YIiZttIS7wKMjCIGSCV+pIMS2SK2sgJYZ5Q8mJuUR2mHHPlrPDWeBdk2A21RFeoibnkRWX40WCGALtHQ2lmjUw5Ge5Fp4IMuwHnUn/jPmSJUsn/rrSRDnDOUPLzxdJ8xexZoDHnzHBvFPWCoRNshHxYoVREMpRKzgubWOEmM8I+IUMs+f9TjIX7B/Jhpi3eyuvoXZCBDQ2Fv9Wg/abemhc0pJwl3oujFGSgpAAb7/RWRZliEiPKyfDeHK2gPbuiEvQNnZMFGh+rmD2KTgJFhSIylfxmeqorylwxSzSlmI2cgJMVdAhlRdhQ8hvtFerDGqXCOyilrPCTcpaCDqGsUPKrKkCGWHLM9/vyTAkZMqSSY75fUspGzsjZC3pvfBTUwEdBDfwLEGxcdldr/TEAAAAASUVORK5CYII=",
            cancel = if (impactsCurrent) "返回，先切换网络" else "取消", destructive = impactsCurrent
        )
    }

    fun resumeAll() {
        // The snapshot is read once into a local, so every check below sees the same object and it
        // can be smart-cast to non-null.
        val controller = this.controller
        // Without access, while `center` is busy, off the router detail page, with the router
        // offline or with no devices, the call does nothing. The empty-list check matters here
        // because `all` on an empty list would return true.
        if (controller != null && model.parent.hasAccess && !center.busy && model.parent.page == "routerDetail"
            && controller.optBoolean("online") && !objects(controller, "devices").isEmpty()
        ) {
            // Resume only when every device on the router is paused.
            if (!objects(controller, "devices").all { it.optString("mode") == "paused" }) return
            // The command is sent to `controllerID`, not to an id read from the snapshot.
            center.command(controllerID, obj("type" to "resumeAll"))
        }
    }

    /*
     * Handles a request to switch a device between the modes "free", "points" and "paused". mode runs
     * a chain of guards and then builds one setMode command. Safe changes go straight to
     * center.command. Pausing, or a first switch to points on a device whose time choice is "always",
     * first looks up the router through readRouterHere. Its asynchronous answer is only used if
     * deviceVisit, deviceScope, edit rights and the device's mode have not moved since the request; it
     * then opens a warning dialog through ask.
     */
    fun mode(value: String, expectedScope: String) {
        // Requests are silently dropped without parent access, while the center is busy, or during
        // day editing; nothing is queued for later.
        if (!model.parent.hasAccess || center.busy || dayEditor != null) {
            return
        }
        // The caller's scope must still match the current deviceScope, and the router-device page
        // must be showing, so a stale tap cannot act on another device.
        if (expectedScope != deviceScope || model.parent.page != "routerDevice") {
            return
        }
        if (value !in listOf("free", "points", "paused")) {
            return
        }
        if (device == null) {
            return
        }
        // Asking for the current mode is a no-op. This also means a paused device can never be
        // paused again here.
        if (value == device!!.optString("mode")) {
            return
        } else {
            val paused = device!!.optString("mode") == "paused"
            if (paused) {
                // A paused device may only be resumed into its previous mode
                val resumeMode = device!!.optString("resumeMode")
                // Example: resumeMode "points" allows only "points"; resumeMode empty or any other
                // value falls back to "free", so only "free" is accepted.
                val allowedMode = resumeMode.takeIf { it in listOf("free", "points") } ?: "free"
                if (value != allowedMode) {
                    return
                }
            }
            // Built once. It is either sent directly or handed to the dialogs, where it stays the
            // plain mode change.
            val command = obj(
                "type" to "setMode", "deviceID" to deviceID, "mode" to value,
            )
            // Only an unpaused device whose time choice is "always" needs the points warning.
            // Example: "free" to "points" with "always" asks first. Resuming a paused device into
            // "points" sends at once.
            val firstPoints = value == "points" && !paused && deviceTimeChoice == "always"
            // Every path other than pausing or that first points switch skips the router lookup.
            if (value == "paused" || firstPoints) {
                // Without a controller the request ends here with no command and no dialog.
                val router = controller ?: return
                // Snapshot of the mode before the asynchronous call. It is compared in the
                // callback so the dialog is not shown if the device changed mode meanwhile.
                val modeBefore = device!!.optString("mode")
                // Captured so the callback can tell whether deviceVisit advanced while
                // readRouterHere was pending.
                val generation = deviceVisit
                readRouterHere(router) here@{ here ->
                    val currentDevice = device ?: return@here
                    // Ignore the answer if the page or the device changed meanwhile
                    if (deviceVisit != generation || expectedScope != deviceScope || !canEditDevice) {
                        return@here
                    }
                    // A mode change made elsewhere during the lookup makes this confirmation
                    // stale, so it is dropped.
                    if (currentDevice.optString("mode") != modeBefore) {
                        return@here
                    }
                    // A null answer makes sameRouter false, so the milder, other-device wording is
                    // used.
                    val sameRouter = here?.deviceID == deviceID
                    val deviceName = currentDevice.optString("name")
                    // Image passed as primaryImage whenever the change may cut the device running
                    // this page.
                    val defaultImage = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGRUlEQVR4nO2ajVHjSBCFeyJYXQSrDBARICJYXQSICDARYCJYEwEiAkwEJyJAZGBHcCIC3TeWmZMsyaNf8Fbpq3r1tlCr+03j391VMnOUeUEW5gVZmBdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVmYF2ThyxaUZZmDnSHtnlLqHm8N999hCUrRO/drnxyFJoNDXWC+iATIQwYO2Gk2vTKsSILWKKbVKz4JCo0GZ3BF5AIFyJf80VILh+o0m94Z1kSKYskX9qqU2shIdArZBNl9EblDvrSEQ3SazYwMa0ssIvdKqVgG0inkIWT2peNiPiF8aTa9XBH5hTQvXN5IAa5nWFdiGbioUsi2kNWXnov5hNBm9r7fM3KQJkWXSqkE30FNhvUllp6LMiHbQMYrLJT+i9kifeiEsEvZQ983zENFdM05voOapeQ1Wj9RH2LpuCiFrBDOwR5RgLrwgWLJtSbYRmqgf4ZVoL42H+Wu5Fl8yfUDdSESkVvap/hRagMUIYyHPSNX2rFFay0CxNICZnRa0CHc7ku+MK2fqA0JulaFp3EdRwMw+AZboTZs0ZKBkXSEORlWgV4K6wStQiGHtFtUivQjKZIGagMwxMEeUYBsbNHy2BAbzMuwCvRUWC9oGQq5pN2iIskXleIlKgFo7GHPyJXjbNGSppEMhJkZVoHeChsErUMhp9gXlaBrdfCUKwWgmYe9IRsPNFrgo8DcDKvAjFK+ITBihd2gY6ToUhWWVApAkzfMQ03od6WQBmt8NJg7+YI0jAmwSI6/6yWMPcd3lALQoDbonncUcPNGRoaxtXOZVco3BoxyhXdYdIZqYayZa/6g4eZY8i+bh4z2lGKGK3yloN8DvoOfZVgFakw+Sq6wVzXSL4h+K+wGHfKqlPJljwmg4SYPi+X/h+AHCrlhjfeGvhdYgHzZP4XpaWZzPcMqUFJXk6BYRJ5U4bWiD7QMsEjK5/WLfU2AT7jJwQKkWVOc4p2hjyv597UAOagEfc1sajOsAiW2mhSt0b3q+ciirYMFSFM5rwkwFvuBv1EoRyCImc09dYdvVVMgkobPMkMwAYZCfge7QQvkoKNwEDObe2sPT4m15oAUrdADt6b4YEyAIZA9lPxR46BWcAAzm/trD0+JtaaBFN1yeyQDMQH6Qu47bCndeCe8h++gR4ZVoMbkoyTBzlAXlrS4x3ujUC8I7GCPKEBteEGx5C+EGylArwyrQF0pH2Wu5PN84aMCasMaXaueT7lSgLbsgz4jD9l4QksCbqQB+rVaUBFucYW+InKFbCTob9ptpCONAZogmIf9gxx0jCe0bBOKnhlWgXsVdhRudYU5Yl9Uii5V4TNOG6wBDiHQGvuFmtiikCCxtISeGVaBHgprBS18yd/qf6ImXmgZ4K1pHeATgmRYE68oIESKt4aWtT3po7DW0MbB1ugC1ULLTj07FWsIkWBn6JAnpVQoPaBnhlWgX+d8GtpFUv+Ue6elh7emcwCG+5L/ln4gzQdaMDiSntAzwyrQs3O+T2gZSv6hsZgzoGUsHegVgOGu8DojORFDNzIA+o2+IA1tXRmYc1CAseAgkyxoDL48ALu4whac/Rzfwc8yrAI1Jh8lb9iKHz3hX4ZCXwIH9CX/5O0KcFCF7eBahlWgpK4mQbdciuULMAGmhLM9YqEU4IBmNtczrAIlx2oiLl/jk6LQZHAmB3tGvhzA4cxs6g4Pv4MSW00s+VeIFJ8EE2AKONMb5qEKHMrMpi7BzlCRV1X4u2Fq6hakSagzr2djY0KODecJJX/NqYVDmdnUelgs5c8sPiUJvoOaDGtCP4rW+OiYkGPDeZaS/510HVullCsFqHeFD3JIE3E9xQ1c30jz96x7VfjvNGOi0CRwIA97Q4e8oJADpXhr6OdgkdR/UT6nX4KPzmQL0nCoBfYbfXKvBv6m6bmU8iPzlp4rfBImXZCGAzmYh/SLaYoPZoqeTUy+oD+deUEW5gVZmBdk4SQWtH/R1e9MoeREkr/jpfi3cioLWmE3qMgDC1rg38qpLOhfzEFFUhb0F/6tnMqCUuwHKvLBghz8WzmVBa2wG1TkgQUt8G/lJBak2S8plJxI+NdSFpTi38rJLOhUmRdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVn4DyGkf2es0IHcAAAAAElFTkSuQmCC"
                    val offlineTitle = "本机可能断网"
                    // Here firstPoints is false, so the requested value is "paused".
                    if (!firstPoints) {
                        val message = if (sameRouter) {
                            "暂停「$deviceName」可能会让你正在使用的设备断网。建议先切到 4G/5G、其他 Wi-Fi，或换一台设备操作。"
                        } else {
                            "如果选中的是你正在使用的设备，暂停后就无法通过当前网络访问此页面。可以关掉手机 Wi-Fi，用 4G/5G 移动网络重新进入控制中心恢复上网，也可以换用其他网络。"
                        }
                        // Title, button texts, cancel label and the destructive flag all switch on
                        // sameRouter. The stronger warning is used when the router reports the
                        // same device. The unchanged setMode command is passed along, and
                        // returning ends the callback so the points dialog below is never reached
                        // for a pause.
                        return@here ask(
                            if (sameRouter) offlineTitle else "暂停「$deviceName」上网？",
                            message,
                            command,
                            button = if (sameRouter) "仍要暂停" else "确认暂停",
                            symbol = if (sameRouter) defaultImage else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHUklEQVR4nO2agXXaSBRF/68gSgUrKrBSwcoV2KkguAKggoUKLFcQqCCkgsgVGCoIHViugL0TgRdJM5JGAozP+p7zzrOPR09/noVATlQ+qOWjoAY+Cmrg7AVtt9tQRG5QgAyx5JjvI2RYoQwZUskx3/9U1Y2ckbMURCkR9g3F8l8JXVmhVEQWqmq+PiknK4hSQhH5B92iAJ2CDC3RTE90ZR29IIoJsHs0lPMyF5EJRWX40ThaQbtiRmiMAvQWZChBD8cq6igFUc5Q8qsmQJdAhiaUNJee9C6IckwxY+TDGqWSbySVnIwNrXCTGWEBMsSSfx2LyBXyYUrmDO+Mok6wCTP0d3SL2vATpcJNlaE30gHOGUp+vljyjwptWKI77fiS61TQbtAfKEJNLNC464AumCHAEvQNNbFCX5lhI54o8oLBIuwXClAdC2Qu8Y2cEOYJJS/qBtWRoWvdvYzboqg1u2GeUIBcrJG5YlI5I8wWS17UFXKRoS/MtpGWtC6IAQLMXDkRcvGIbhkgw8/ObsYl+hu5WKFrbTmjolZw8h/YLXKxUNWhXADMOpf6e9OSWb/ijbQqiBMm2Ai5uNMjfOY4Jsw8lPxd1sVMVafSQGNBLU50pxdWzp5jzF5bECcIsN/IuI2FXsjLygV7mIv75Zahgdbcj5oKmkr+RG7jUVVjeQewj1TcN+6Z1rzUnAURGmC/kfEyaxQTnOEXz24vqdg/AmRooI691BU0F/elea1n/pzTF/YTS/4xxcZCHbcKa0GEhZJfPTYW6gi7dNjXErtBNgZq+QDpKmgu7qtnoJag9wD7CsXzF+8q6BkLUJmFWkLaQq7J/AcNJWdO3gS34ru+DWTOxf7Lz8j+jBeoFERAhD0hG58JyfBOkJ1gI3TIA5ljvILv+jaQGWDPyMYXslf4K7aCEmyEyvzk4Fu8M2Q/YwE6xPqbM/iubwu5S+wGlXkge4y/YivoCYtQmQkHJ3hnyN5iFcitzGFgudf6thA7xu5RmRXRX/BXCifiwFDcN7GB9rw5k7/FKpBbmGMPy73Wt4XYUFrus3AiDnQ1u+agCO8F+VusAtmFOfaw3Gu9D0SvsCtUZkJ8gv+hcCIOmkr+rlHmgYPGeC/I32IVyC7MsYflXut9IDrBRqjMTA8ePQon4qCp2AuacJAJ7AX5W6wC2YU59rDca70PRE/FvteZ1hSUiv2h7lqP8GhB/harQHZhjj0s91rvA9Gx2B89HvXgIbxwIg5K5aOgR60p6AmLUJmBHtzZu0L+FqtAdmGOPSz3Wu8D0WafZr9lCm/1hRNx0MkGMhDvlc9yr/W+EN+Y//qFgfWNB/SBeK98lnut94X4xvzXLwys34jIX6jMQP8/L7E18eZnfyiciINS+bhJP2rNTTqVj4IetaagBBuhMhMOMj/rBflbrALZhTn2sNxrvQ9ET6XDB8Wp2A964KAx3gvyt1gFsgtz7GG513ofiE4w28Uw05qCxtg9KlP4bNAV8r02zHKv9T4Q/YRFqMyE+AT/Q+FEHBRKyz8DdIH8LVaB3MIce1jutb4txIbScp+VE3HwCrtCZQrNdoHsLVaB3MocBpZ7rW8LsWPsHpVZEx3hr1ROxMEJNkJlfnLwLd4ZsjPsEzrkhdwAr+C7vi3kLrEbVOaB7DH+iq2gCHtCNj4TkOGdIDvBRuiQmR7cFA/xXd8GMgPsGdn4QvYKf6VSkIGQDPuEyiy0xz/7GMhOsKHkJORNpQbf9U2QNxf7P/u8kB3gBVwFzcUeYhjowU3sPcG+QnHfnBdq+eW7CgrFM+g9wL5+YLfIxkAtv3hrQQbC5uK+iq71CI8e54T9xGJ/tDAs1PFLrysowDZivxet0LX2uGGfk91eTDkRKvOCQtdenAUZCJ6K/dHDkBJ6jV887OMXFoudmdbc+BU5ITjANmK/igxzwu/wi4U9fMeGYqf26jEoqoUTDKXnf4R8K1rM/pXZl7iTxoIMnCjBRsjFnV5YScw8lPpyZlrz0trTqiADJ1xiN8jFnBPe4W8Os5pihuJmoY53rTKKWsFJAywV+4PsnlTyyzbDz85uxh8oFjdrFLedsXVBBgYIJX+L/4RcmJ9PGCCVM8JsseRP6BFy8YIiZttIS7wKMjCIGSCV+pIMS2SK2sgJYZ5Q8mJuUR2mHHPlrPDWeBdk2A21RFeoibnkRWX40WCGALtHQ2lmjUw5Ge5Fp4IMuwHnUn/jPmSJUsn/rrSRDnDOUPLzxdJ8xexZoDHnzHBvFPWCoRNshHxYoVREMpRKzgubWOEmM8I+IUMs+f9TjIX7B/Jhpi3eyuvoXZCBDQ2Fv9Wg/abemhc0pJwl3oujFGSgpAAb7/RWRZliEiPKyfDeHK2gPbuiEvQNnZMFGh+rmD2KTgJFhSIylfxmeqorylwxSzSlmI2cgJMVdAhlRdhQ8hvtFerDGqXCOyilrPCTcpaCDqGsUPKrKkCGWHLM9/vyTAkZMqSSY75fUspGzsjZC3pvfBTUwEdBDfwLEGxcdldr/TEAAAAASUVORK5CYII=",
                            cancel = if (sameRouter) "返回，先切换网络" else "取消",
                            destructive = sameRouter,
                        )
                    }
                    // deviceTimeChoice is checked again because it may have changed while the
                    // lookup was pending. Without "always", no points dialog is shown and no
                    // command is sent.
                    if (deviceTimeChoice != "always") {
                        return@here
                    }
                    // The same-router text adds the warning that this device itself may lose its
                    // network.
                    val secondaryLabel = if (sameRouter) {
                        "给「$deviceName」开启兑换并断网，可能会断开本机网络。这台设备目前全天免费。选择断网后，孩子兑换或家长放行后才能上网。建议先切到 4G/5G、其他 Wi-Fi，或换一台设备操作。"
                    } else {
                        "这台设备目前全天免费。选择断网后，孩子兑换或家长放行后才能上网。如果本机断网，可用 4G/5G 重新进入控制中心。"
                    }
                    // Two actions are offered. The main one carries a separate enablePointsOnly
                    // command for this deviceID. The option pairs its label with the plain setMode
                    // command, so points can be enabled while free access is kept.
                    ask(
                        if (sameRouter) offlineTitle else "开启「$deviceName」的积分兑换？",
                        secondaryLabel,
                        obj(
                            "type" to "enablePointsOnly", "deviceID" to deviceID,
                        ),
                        button = "开启兑换并断网",
                        symbol = if (sameRouter) defaultImage else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEZElEQVR4nO2bgXHTShRF36vASgWICnAqQK4gTgXYFXz/Cn5SAemAuIKYCr5SAaKCOBWgVGDOjmCGyLuSH1mZrNGZuXNhGV/pXmKS2ERlpJNxoB7GgXr4YwPtdrtcRC7QFOUiUshzShGpUSki96pa4UdH0dFglAxzoyxkf5A+KnTDUGv8aCg6CoxTiMgnlMvL2IrIUlVLOQKKBoVhMuwjWkhc3EfTv/igDDrQj3H+R1M0BBWaqWqND8JgAx1hnJ9UaKYDjTTkQF+wKerjMypFZEPJrQCPLUQkl0YrNEFdVDz2HI+OouhQ8Ab7B4V4QitK3UoPZGXY6ocmKMQteUs8KoqiQqE5dodCfEVzymzFALkZdoM+oBCX5G7waAwx0AOWi581WlGixn8L8ivsHfKxJfstHg1F0eDmF9J8rePjXlULeSFcI8NKCY+01AOeuocSe6AHLBc/b9X4tArBddxIFXqD2lRc5xyPgqIocNO5iDwgH9eqeiUR4Xor7CPyccb1avzFxBxoIf6n16Oq5hIZrpdL+C9kqZGeZoqiwA1vsAvUZq2qCxmAjmt+5ppz/MXEHKgUkfeozbVGfnr9hGu6Ee5Qm1c50AOWyz4zHfA7b65bYe/Qr8w00jUVRYEb3WE+zrjZGh8ELpthG/QePaIV13O/j4KiKHCjO2wPbjbaNf4E0W6efcaBumCfcaAu2GccqAv2GQfqgn3Ggbpgn3GgLthnHKgL9hkHYoNCmq9YC2lekM9QCtSoQqU0L9yVciAHDcQwGfYJzdEpsEFLPeBboN6BGGeK3aFcToutNC/yV3gQRUEYJ8O+oFxOk62InDNSjXtRFISB7rA5OmU2DHSJewkOxDiFNG8d/w3MNPAPd9dAVyLyH2rzhFbILV/jSUCfhTRvPE5Qm2sNvOrZNVApzaf0NpeEbfDkoNNCms/Gbe418J5d10DfsAw9g6DgY147dHJ9XK82NbXO8D2CZQnbYXsQFHxMClDL1Mt76CDHFJQK1DL18h46yDEFpQK1TL28hw5yTEGpQC1TL++hgxxTUCpQy9TLe+ggxxSUCtQy9fIeOsgxBaUCtUy9vIcOckxBqUAtUy/voYMcU1AqUMvUy3voIKfGJugZ5AQf89qhU4Z9Q22eqOX+bI9gWcJKGd8X6xzoSvzvrNZoIU2o+3US0OcDdoMy1OZaf+Od1ULG9+bDAzkYaYNdoFNmrR0/rtU3UIZV6A06RR7RlIFq3IuiThhpim3QqY30iOaMU+FBFPXCSBl2K6fzdFujFePUeCeKDoahCmn+h2shfGiiCUqBJ1ShUhDDlHIgpoH+RsaBehgH6uE7Vsj1WPXm5T4AAAAASUVORK5CYII=",
                        alternative = "仅开启兑换，保留免费上网" to command,
                        destructive = sameRouter,
                    )
                }
            } else {
                // Direct send for changes that cannot cut the network, such as resuming or
                // choosing "free".
                center.command(controllerID, command)
            }
        }
    }

    /*
     * Holds the parent-side state for a router controller's temporary-allow dialog and its rule
     * drafts, with every change reported through model.parentChanged. The allow flow starts in
     * openAllow, which creates an AllowDialog capturing scope, page and optional device. Every later
     * step re-checks that same dialog object through currentAllow and canAllow, and sendAllow then
     * clears it and issues an "allowFor" command. Rule editing starts in editRules, openBlocking or
     * prepareInlineRules, which build a LearningRouterRuleDraft from saved JSON and record its
     * serialized snapshot and identity. Mutators act only while rulesValid still holds for that exact
     * draft, and rulesChanged compares the draft against the snapshot.
     */
    private var domainInput = ""

    private var showDomains = false

    /**
     * A single-device dialog needs the device page and that device in "points" mode. A
     * controller-wide dialog needs the detail page and at least one device in "points" mode.
     * Nothing opens while busy, offline, or while another dialog or editor is open.
     */
    fun openAllow(single: Boolean) {
        if (!model.parent.hasAccess || center.busy || allowDialog != null || editor != null || dayEditor != null) return
        if (controller?.optBoolean("online") != true) return
        if (single) {
            if (model.parent.page != "routerDevice") return
            if (device?.optString("mode") != "points") return
        } else {
            if (model.parent.page != "routerDetail") return
            // controller is non-null here, because the online check above returns otherwise.
            val points = objects(controller!!, "devices")
            if (points.isEmpty() || points.all { it.optString("mode") != "points" }) return
        }
        val name = if (single) device!!.optString("name") else null
        // With a device named "Tablet" the title is "放行「Tablet」"; controller-wide dialogs use
        // "临时放行" and carry no device ID.
        allowDialog = AllowDialog(deviceScope, model.parent.page, if (single) deviceID else null, name?.let { "放行「$it」" } ?: "临时放行", name)
        model.parentChanged()
    }

    /**
     * Identity comparison makes a closed or replaced dialog refuse input, and scope and page must
     * still match what was captured at open.
     */
    fun currentAllow(expected: AllowDialog): Boolean {
        return allowDialog === expected && model.parent.hasAccess && expected.scope == deviceScope && model.parent.page == expected.page
    }

    /**
     * Re-evaluates busy, online and points-mode state at action time, since any of them may have
     * changed after the dialog opened.
     */
    fun canAllow(expected: AllowDialog): Boolean {
        if (!currentAllow(expected) || center.busy) return false
        if (controller?.optBoolean("online") != true) return false
        if (expected.deviceID == null) {
            val points = objects(controller!!, "devices")
            return points.isNotEmpty() && points.any { it.optString("mode") == "points" }
        }
        // The shown device must still be the one the dialog was opened for and still be in
        // "points" mode.
        return device?.optString("id") == expected.deviceID && device?.optString("mode") == "points"
    }

    /**
     * With the default argument it closes whatever is open; a stale dialog passed in leaves the
     * current one alone.
     */
    fun closeAllow(expected: AllowDialog? = allowDialog) {
        if (expected != null && allowDialog === expected) {
            allowDialog = null
            model.parentChanged()
        }
    }

    fun allow(minutes: Int, expected: AllowDialog? = allowDialog) {
        // Presets are limited to 15, 30 or 60 minutes and work only outside custom mode, so
        // allow(45) does nothing.
        if (expected != null && !expected.custom && canAllow(expected) && minutes in listOf(15, 30, 60)) {
            sendAllow(minutes, expected)
        }
    }

    /**
     * Switches to typed entry, after which allow refuses presets for this dialog.
     */
    fun customAllow(expected: AllowDialog) {
        if (!expected.custom && canAllow(expected)) {
            expected.custom = true
            model.parentChanged()
        }
    }

    /**
     * Typing itself triggers no redraw; one is requested only when a shown problem has to be
     * cleared.
     */
    fun editAllowMinutes(expected: AllowDialog, value: String) {
        if (expected.custom && currentAllow(expected)) {
            expected.minutes = value
            if (expected.problem.isNotEmpty()) {
                expected.problem = ""
                model.parentChanged()
            }
        }
    }

    fun allowCustom(expected: AllowDialog? = allowDialog) {
        if (expected == null || !expected.custom || !canAllow(expected)) return
        // Only 1 to 3 ASCII digits are accepted as a minute count.
        val minutes = expected.minutes.trim().takeIf { it.length in 1..3 && it.all { c -> c in '0'..'9' } }?.toInt()
        // " 90 " becomes 90 and is sent; "0" or "700" set the problem text. "1000" fails the
        // length check, so toInt never sees more than three digits.
        if (minutes == null || minutes !in 1..600) {
            expected.problem = "放行时长请填 1 到 600 之间的分钟数。"
            model.parentChanged()
            return
        }
        sendAllow(minutes, expected)
    }

    /**
     * deviceIDs is added only for single-device dialogs, and the dialog is cleared before the
     * command is sent.
     */
    private fun sendAllow(minutes: Int, expected: AllowDialog) {
        val command = obj("type" to "allowFor", "minutes" to minutes)
        expected.deviceID?.let { command.put("deviceIDs", arr(listOf(it))) }
        allowDialog = null
        model.parentChanged()
        center.command(controllerID, command)
    }

    /**
     * Drops the draft and also forgets whose rules were edited and where saving returns.
     */
    private fun clearRules() {
        resetDraft()
        rulesForDevice = false
        rulesReturn = learningRouterDetailPage
    }

    /**
     * Clears draft and editor state but leaves rulesForDevice and rulesReturn as they were.
     */
    private fun resetDraft() {
        rules = null
        inlineRules = false
        blockingRules = false
        scheduleDraft = null
        rulesIdentity = ""
        rulesSnapshot = ""
        domainInput = ""
        showDomains = false
        dayWindows = emptyList()
        copyDays = emptySet()
        dayEditor = null
        timePicker = null
    }

    private fun savedRules(): JSONObject? {
        val source = (if (rulesForDevice) device else controller)
        return source?.optJSONObject(if (rulesForDevice) "ownRules" else "rules")
    }

    /**
     * The rules the device actually follows: its own if present, else the controller's, else an
     * empty object.
     */
    private fun effectiveDeviceRules(): JSONObject {
        return device?.optJSONObject("ownRules") ?: controller?.optJSONObject("rules") ?: obj()
    }

    val canOpenBlocking: Boolean
        get() {
            val controller = controller ?: return false
            // && binds tighter than ||, so app blocking needs a non-empty blockableApps list,
            // while recent-domain or domain-filter support is enough alone.
            return controller.supportsRecentDomains() || controller.supportsRouterFilter("blockDomains") || controller.supportsRouterFilter("blockApps") && objects(controller, "blockableApps").isNotEmpty()
        }

    private fun rulesValid(): Boolean {
        // The draft stays editable only on the same page and identity, for a router that was not
        // reset. Device drafts also need the device present, and inline drafts need it to still
        // have own rules.
        return model.parent.hasAccess && !center.busy && rules != null && model.parent.page == rulesPage && rulesIdentity == ruleIdentity() && controller?.let { !routerWasReset(it) } == true && (!rulesForDevice || device != null && (!inlineRules || device?.optJSONObject("ownRules") != null))
    }

    /**
     * Rebuilds the inline draft from the device's own rules, or drops it once those rules are
     * gone.
     */
    fun prepareInlineRules() {
        if (!model.parent.hasAccess || model.parent.page != "routerDevice") return
        val saved = device?.optJSONObject("ownRules")
        if (saved == null) {
            if (inlineRules) resetDraft()
            return
        }
        val next = LearningRouterRuleDraft(saved)
        val nextSnapshot = next.json().toString()
        // Keeps the existing draft if the saved rules are unchanged or the user has unsaved edits,
        // so a refresh does not wipe in-progress work.
        if (inlineRules && rulesIdentity == ruleIdentity() && rules != null && (rulesSnapshot == nextSnapshot || rulesChanged)) return
        rulesForDevice = true
        inlineRules = true
        rulesReturn = "routerDevice"
        rulesIdentity = ruleIdentity()
        rules = next
        rulesSnapshot = nextSnapshot
        domainInput = ""
        // The domain list starts expanded only if saved domains exist.
        showDomains = strings(saved, "domains").isNotEmpty()
        validation = ""
    }

    /**
     * The action runs only while the passed draft is still current and no day editor is open.
     */
    fun changeRules(expected: LearningRouterRuleDraft, action: () -> Unit) {
        if (rulesValid() && dayEditor == null && rules === expected) {
            action()
        }
    }

    fun toggleDomains(expected: LearningRouterRuleDraft) {
        changeRules(expected) {
            showDomains = !showDomains
            changed()
        }
    }

    /**
     * Compares serialized JSON, so any edit that alters the draft's json output counts as a
     * change.
     */
    val rulesChanged: Boolean
        get() = rules != null && rules?.json()?.toString() != rulesSnapshot

    val ownRulesChanged: Boolean
        get() = inlineRules && rulesChanged

    /**
     * Replaces the draft locally with empty rules without sending anything, so the result shows as
     * an unsaved change against the snapshot.
     */
    fun clearOwnRules(expected: LearningRouterRuleDraft? = rules) {
        if (rulesValid() && dayEditor == null && inlineRules && model.parent.page == "routerDevice" && expected === rules) {
            rules = LearningRouterRuleDraft(JSONObject("""{"schedule":null,"blockedApps":[],"domains":[]}"""))
            domainInput = ""
            validation = ""
            changed()
        }
    }

    fun editRules(single: Boolean) {
        if (!model.parent.hasAccess || center.busy || controller == null || (single && device == null)) return
        rulesForDevice = single
        inlineRules = false
        rulesReturn = model.parent.page
        rulesIdentity = ruleIdentity()
        // A device without own rules starts from the controller's rules, falling back to an empty
        // schedule, app and domain set.
        rules = LearningRouterRuleDraft(savedRules() ?: (if (single) controller?.optJSONObject("rules") else null) ?: JSONObject("""{"schedule":null,"blockedApps":[],"domains":[]}"""))
        // The snapshot comes only from saved rules, so a device draft seeded from controller rules
        // reads as changed immediately.
        rulesSnapshot = savedRules()?.toString().orEmpty()
        validation = ""
        domainInput = ""
        showDomains = rules!!.domains.isNotEmpty()
        model.parent.page = "routerRules"
    }

    fun openBlocking(expectedScope: String) {
        if (!model.parent.hasAccess || center.busy || dayEditor != null) return
        if (model.parent.page != "routerDevice" || expectedScope != deviceScope || device == null || controller?.let { !routerWasReset(it) } != true || !canOpenBlocking) return
        // An inline draft with unsaved edits is stashed with its snapshot before being replaced.
        scheduleDraft = rules?.takeIf { ownRulesChanged }?.let { it to rulesSnapshot }
        rulesForDevice = true
        inlineRules = false
        blockingRules = true
        rulesReturn = "routerDevice"
        rulesIdentity = ruleIdentity()
        rules = LearningRouterRuleDraft(effectiveDeviceRules())
        // The snapshot equals the new draft, so blocking edits start out unchanged.
        rulesSnapshot = rules!!.json().toString()
        domainInput = ""
        showDomains = rules!!.domains.isNotEmpty()
        validation = ""
        model.parent.page = "routerRules"
        tick()
    }

    fun followRules(expectedScope: String = deviceScope) {
        chooseDeviceRules(false, expectedScope)
    }

    /**
     * Sends a command only when the device's own-rules state differs from own. Choosing own rules
     * copies the controller's rules into the device, and following sends null rules.
     */
    fun chooseDeviceRules(own: Boolean, expectedScope: String = deviceScope) {
        if (!model.parent.hasAccess || center.busy || dayEditor != null || expectedScope != deviceScope || model.parent.page != "routerDevice" || device == null) return
        val target = device!!
        if ((target.optJSONObject("ownRules") != null) != own) {
            val command = JSONObject("""{"type":"setDeviceRules","rules":null}""")
            command.put("deviceID", deviceID)
            // With no controller rules to copy, the method returns before any command is sent.
            if (own) command.put("rules", copyJSON(controller?.optJSONObject("rules") ?: return))
            // The callback rebuilds the inline draft only if the same device page is still
            // showing.
            center.command(controllerID, command) { if (expectedScope == deviceScope && model.parent.page == "routerDevice") {
                resetDraft()
                prepareInlineRules()
                changed()
            } }
        }
    }

    fun pickTime(value: String) {
        if (rulesValid() && dayEditor == null && model.parent.page == rulesPage) {
            // Any earlier validation message is cleared once a time is picked.
            rules!!.pickTime(value)
            validation = ""
            changed()
        }
    }

    fun toggleApp(id: String, on: Boolean) {
        if (!rulesValid() || dayEditor != null || model.parent.page != rulesPage) return
        val apps = controller?.let { objects(it, "blockableApps") } ?: return
        // Only IDs listed in blockableApps are accepted; removing then re-adding keeps at most one
        // entry per ID.
        if (apps.any { app -> app.optString("id") == id }) {
            rules!!.blockedApps.removeAll { value -> value == id }
            if (on) rules!!.blockedApps.add(id)
            changed()
        }
    }

    fun addDomain() {
        if (rulesValid() && dayEditor == null && model.parent.page == rulesPage) {
            // addDomain returns an error message or null; the input is cleared only on success.
            validation = rules!!.addDomain(domainInput) ?: ""
            if (validation.isEmpty()) domainInput = ""
            changed()
        }
    }

    fun removeDomain(value: String) {
        if (rulesValid() && dayEditor == null && model.parent.page == rulesPage) {
            // Removes every entry equal to the value, not just the first.
            rules!!.domains.removeAll { it == value }
            changed()
        }
    }

    /*
     * Edits a rules draft one day at a time, drives a native time chooser for each window edge, sends
     * the finished rules to the router center, and decides what the back action closes or where it
     * leads. Day actions work on the working copies dayWindows and copyDays, and the draft changes
     * only when saveDay calls applyDay. Most day actions pass their DayEditor to currentDayEditor and
     * stop when it fails, so late callbacks are ignored. While timePicker is set, window edits and
     * saveDay are refused, so the picker must be resolved or dismissed first. saveRules and back both
     * read the shared rule fields (rules, rulesSnapshot, rulesReturn, inlineRules, blockingRules).
     */
    fun editDay(value: Int) {
        if (!rulesValid() || dayEditor != null || value !in 0..6) return
        val current = rules!!
        if (current.days == null) return
        model.dismissParentKeyboard()
        day = value
        /**
         * toList copies the windows, so edits stay out of the draft until saveDay; editDay(2)
         * starts with copyDays = {2}.
         */
        dayWindows = current.days!![value].toList()
        copyDays = setOf(value)
        validation = ""
        dayEditor = DayEditor(current, deviceScope, model.parent.page, value)
        dayChanged()
    }

    fun cancelDay(expected: DayEditor? = dayEditor) { if (!currentDayEditor(expected)) return; dayEditor = null; timePicker = null; dayChanged() }

    /**
     * When routerNextWindow returns null, nothing is added and no redraw happens.
     */
    fun addWindow(expected: DayEditor? = dayEditor) { if (!currentDayEditor(expected) || timePicker != null) return; dayWindows = dayWindows + (routerNextWindow(dayWindows) ?: return); dayChanged() }

    /**
     * An index outside the list leaves the windows unchanged, but the screen still redraws.
     */
    fun removeWindow(index: Int, expected: DayEditor? = dayEditor) { if (!currentDayEditor(expected) || timePicker != null) return; dayWindows = dayWindows.filterIndexed { current, _ -> current != index }; dayChanged() }

    fun copyTo(value: Int, on: Boolean, expected: DayEditor? = dayEditor) { if (!currentDayEditor(expected) || timePicker != null || value !in 0..6 || value == day) return; copyDays = if (on) copyDays + value else copyDays - value; dayChanged() }

    fun saveDay(expected: DayEditor? = dayEditor) {
        if (!currentDayEditor(expected) || timePicker != null) return
        // On day 2 with copyDays {2, 4}, the windows go to days 2 and 4; if applyDay returns
        // false, the editor stays open.
        if (!rules!!.applyDay(dayWindows, copyDays + day)) return
        validation = ""
        dayEditor = null
        changed()
    }

    fun chooseTime(index: Int, end: Boolean, expected: DayEditor? = dayEditor) {
        if (!currentDayEditor(expected) || timePicker != null) return
        val window = dayWindows.getOrNull(index) ?: return
        // Titles count from 1, so index 0 gives the first segment.
        val picker = TimePicker(title = "第 ${index + 1} 段${if (end) "结束" else "开始"}", options = routerTimeOptions(if (end) window.end else window.start, end), row = index, end = end)
        model.dismissParentKeyboard()
        timePicker = picker
        dayChanged()
        port.call(
            "chooseConfiguration",
            obj(
                "title" to picker.title,
                "options" to arr(picker.options),
                "selected" to picker.options.indexOf(if (end) window.end else window.start)
            )
        ) { result ->
            if (timePicker !== picker || !currentDayEditor(expected)) return@call
            // The identity check drops answers that come after the picker was dismissed or
            // replaced.
            if (!result.optBoolean("ok")) { picker.fallback = true; dayChanged(); return@call }
            // A missing or out-of-range index, where the default is -1, dismisses the picker with
            // no change.
            picker.options.getOrNull(result.optInt("index", -1))?.let { selectTime(picker, it) } ?: dismissTime(picker)
        }
    }

    fun dismissTime(picker: TimePicker) { if (timePicker !== picker) return; timePicker = null; dayChanged() }

    fun selectTime(picker: TimePicker, value: String) {
        // Only a value from the picker's own options is accepted, and only that row's start or end
        // changes.
        if (timePicker !== picker || !currentDayEditor(dayEditor) || value !in picker.options) return
        val window = dayWindows.getOrNull(picker.row) ?: return
        dayWindows = dayWindows.mapIndexed { index, it -> if (index != picker.row) it else if (picker.end) window.copy(end = value) else window.copy(start = value) }
        timePicker = null
        dayChanged()
    }

    fun saveRules(expected: LearningRouterRuleDraft? = rules) {
        if (!rulesValid() || dayEditor != null || model.parent.page != rulesPage || expected !== rules) return
        val draft = rules ?: return
        // Inline or blocking edits take the merge path below; other edits first need the stored
        // rules to still match the snapshot, with null counted as an empty string.
        val appearsUnchanged = inlineRules || blockingRules
        if (!appearsUnchanged && (savedRules()?.toString() ?: "") != rulesSnapshot) {
            validation = "规则已发生变化，请返回后重新核对。"
            changed()
            return
        }
        draft.problem()?.let { validation = it; changed(); return }
        if (domainDraft.isNotBlank()) { validation = "请先添加网址，或清空输入框。"; changed(); return }
        // Nothing is sent when the draft matches what is stored.
        if (!rulesChanged) return
        val replacement = if (appearsUnchanged) {
            val previous = JSONObject(rulesSnapshot)
            val current = effectiveDeviceRules()
            val base = previous.optJSONObject("schedule")?.toString()
            val edited = draft.json().optJSONObject("schedule")?.toString()
            val latest = current.optJSONObject("schedule")?.toString()
            // The stored schedule moved away from both the snapshot and the edit.
            if (edited != base && latest != base && latest != edited) { validation = "上网时段已发生变化，请返回后重新核对。"; changed(); return }
            draft.applyingTo(previous, current)
        } else draft.json()
        val command = obj("type" to if (rulesForDevice) "setDeviceRules" else "setRules", "rules" to replacement).also {
            if (rulesForDevice) it.put("deviceID", deviceID)
        }
        // Page, scope and mode are captured before the asynchronous command, because they may
        // change before it answers.
        val page = rulesReturn
        val scope = deviceScope
        val inline = appearsUnchanged || !rulesForDevice
        center.command(controllerID, command) {
            // The reply is ignored once the scope, the draft object or the page has changed.
            if (scope != deviceScope || rules !== draft || model.parent.page != rulesPage) return@command
            if (appearsUnchanged) {
                // The draft is rebuilt from the stored rules, and the user's draft object is kept
                // only if it equals the result.
                val saved = LearningRouterRuleDraft(effectiveDeviceRules())
                rulesSnapshot = saved.json().toString()
                if (draft.json().toString() != rulesSnapshot) rules = saved
                validation = ""
                changed()
            } else {
                // Editing shared rules stays on the page and resyncs the snapshot; per-device
                // rules return to the captured page.
                if (inline) { rulesSnapshot = savedRules()?.toString() ?: ""; validation = ""; changed() }
                else model.parent.page = page
            }
        }
    }

    fun back(): Boolean {
        // Each step closes the topmost layer and returns true, so one back press closes one thing.
        confirmation?.let { cancelConfirmation(it); changed(); return true }
        if (connections.back()) return true
        allowDialog?.let { closeAllow(it); return true }
        if (editor != null) { closeEditor(); return true }
        // In the day editor, an open picker closes first and the editor closes on the next press.
        if (dayEditor != null) { timePicker?.let { dismissTime(it); return true }; cancelDay(); return true }
        if (model.parent.page == "routerBind" && binding.back()) return true
        if (model.parent.page !in pages || model.parent.page == "parentDevices") return false
        // While center is busy, back is taken and nothing happens, except on the bind page.
        if (center.busy && model.parent.page != "routerBind") return true
        timePicker?.let { dismissTime(it); return true }
        cancelConfirmation()
        wifiPassword = ""
        validation = ""
        val target = when(model.parent.page) {
            "routerWiFi", "routerMore" -> "routerDetail"
            "routerBind" -> { center.cancelPairing(); bindingReturn }
            "deviceConnect" -> connectReturn
            "routerRecent" -> recentReturn
            "routerDevice" -> deviceReturn
            "routerRules" -> rulesReturn
            "routerRename" -> "routerDetail"
            "routerDetail" -> detailReturn
            else -> "parentDevices"
        }
        // Going from bind back to the list while the router is configured but not loaded reopens
        // the screen.
        if (target == "parentDevices" && model.parent.page == "routerBind" && model.routerConfigured && !center.loaded) { open(); return true }
        val recent = model.parent.page == "routerRecent"
        // A blocking rules page sets page directly and can bring back the earlier draft as inline
        // rules when the device has ownRules.
        if (model.parent.page == "routerRules" && blockingRules) {
            val original = scheduleDraft
            clearRules()
            original?.let { restored ->
                if (device?.optJSONObject("ownRules") != null) { rules = restored.first; rulesSnapshot = restored.second; inlineRules = true; rulesIdentity = ruleIdentity() }
            }
            model.parent.page = target
            prepareInlineRules()
            return true
        }
        model.parent.setBackPage(target)
        // Leaving recent for detail clears deviceID; leaving it for any other page prepares inline
        // rules.
        if (recent && target == "routerDetail") deviceID = "" else if (recent) prepareInlineRules()
        if (target == "routerDetail" || target == "routerDevice") tick()
        return true
    }

    /**
     * Plain value holder of kind, title and detail text.
     */
    data class AddChoice(val kind: String, val title: String, val detail: String)

    /*
     * Holds the state a parent uses when managing learning devices: an access-grant dialog, editors, a
     * day editor and a time picker. Each nested class is plain data, and its internal setters let only
     * this module change it. Editor's submitted flag can only be raised through submitting().
     */
    class AllowDialog(internal val scope: String, internal val page: String, internal val deviceID: String?, val title: String, deviceName: String?) {
        /**
         * With a null deviceID the text covers every points-redeemable device, otherwise only this
         * one. It also says a grant extends any running grant and costs no points.
         */
        val message = (if (deviceID == null) "所有「积分可兑换」的设备" else "这台设备") + "马上可以上网，到时自动断开；已经在放行的，接着原来的时间往后算。不扣孩子的积分，也不占兑换额度；可上网时段之外同样放行。"
        /**
         * A null deviceName leaves the quoted name out of the title.
         */
        val customTitle = if (deviceName == null) "放行多久？" else "放行「$deviceName」多久？"
        var minutes = ""
            internal set
        var custom = false
            internal set
        var problem = ""
            internal set
    }

    class Editor(val kind: EditorKind, internal val scope: String, internal val original: String) {
        var expanded = false
            internal set
        var deviceKind = ""
            internal set
        var mergeSource = ""
            internal set
        var submitted = false
            /**
             * Only submitting() sets this, and nothing here resets it to false.
             */
            private set
        val wifi get() = kind == EditorKind.WiFi
        /**
         * Every kind except RouterName is shown as a sheet, for example WiFi and DeviceMerge.
         */
        val sheet get() = kind != EditorKind.RouterName
        internal fun submitting() { submitted = true }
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

/**
 * A controller that is not a gateway (a TV or other single device) manages only itself: its one
 * device is opened directly. A gateway, or a controller with more than one device, gives null.
 */
private fun routerManagedSelf(controller: JSONObject): String? =
    if (routerControllerKind(controller) == "router") null
    else objects(controller, "devices").singleOrNull()?.optString("id")?.ifEmpty { null }
