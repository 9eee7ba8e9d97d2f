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
    private var currentRouterHere: RouterHere? = null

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
     * Cleared by every accepted edit or choice.
     */
    private var validation = ""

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
}
