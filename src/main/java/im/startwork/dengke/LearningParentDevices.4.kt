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

    private var blockingRules = false

    private var confirmation: LearningNotice? = null

    private var confirmationPrefersSafety = false

    private var day = 0

    private var dayEditor: DayEditor? = null

    private var dayVersion = 0

    /**
     * Firmware offer built from the last update list, or null when no controller is selected.
     */
    internal var detailFirmware: JSONObject? = null

    internal var diagnosticsCopied: Boolean? = null

    private var editor: Editor? = null

    internal var installSelection: JSONObject? = null

    /**
     * Captured by update reads and clipboard copies; their callbacks are ignored once it has
     * changed.
     */
    internal var maintenanceRevision = 0

    private var rules: LearningRouterRuleDraft? = null

    private var rulesForDevice = false

    private var showsDomains = false

    private var timePicker: TimePicker? = null

    internal var updates: JSONObject? = null

    private var version = 0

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

    val pages: Set<String>

    private var domainDraft = ""

    private var dayWindows: List<RouterTimeWindow> = emptyList()

    private var copyDays: Set<Int> = emptySet()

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
}
