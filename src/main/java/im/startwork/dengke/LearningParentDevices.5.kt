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

    private var controllerListError: String? = null

    private var editor: Editor? = null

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

    private var firmwareCheckDue = 0L
}
