/*
 * Edits a rules draft one day at a time, drives a native time chooser for each window edge, sends
 * the finished rules to the router center, and decides what the back action closes or where it
 * leads. Day actions work on the working copies dayWindows and copyDays, and the draft changes
 * only when saveDay calls applyDay. Most day actions pass their DayEditor to currentDayEditor and
 * stop when it fails, so late callbacks are ignored. While timePicker is set, window edits and
 * saveDay are refused, so the picker must be resolved or dismissed first. saveRules and back both
 * read the shared rule fields (rules, rulesSnapshot, rulesReturn, inlineRules, blockingRules).
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Day schedule editing, the time picker flow, saving the rules and the back navigation
// of LearningParentDevices.
// Members used here and declared elsewhere in the class:
//   val center: LearningRouterCenter
//   fun tick()
//   val deviceScope: String
//   fun closeEditor(editor: Editor? = this.editor)
//   val device: JSONObject?
//   private val rulesPage: String
//   private fun ruleIdentity(): String
//   private fun dayChanged()
//   fun currentDayEditor(expected: DayEditor?): Boolean
//   fun changed()
//   fun open()
//   fun cancelConfirmation(expected: LearningNotice? = confirmation)
//   fun closeAllow(dialog: AllowDialog? = allowDialog)
//   private fun clearRules()
//   private fun savedRules(): JSONObject?
//   private fun effectiveDeviceRules(): JSONObject
//   private fun editableRules(): Boolean
//   fun prepareInlineRules()
//   val rulesChanged: Boolean
//   class AllowDialog
//   class Editor
internal class LearningParentDevices(
    internal val model: LearningController,
    private val port: NativePort,
) {
    /**
     * row indexes dayWindows, and end chooses whether the window's end or its start is replaced.
     */
    class TimePicker(
        val title: String,
        val options: List<String>,
        val row: Int,
        val end: Boolean,
    ) {
        /**
         * Set to true only when the native chooser answers without ok; the picker then stays open.
         */
        var fallback = false
            internal set
    }

    private val connections = LearningDeviceConnections(model, port, ::changed)

    /**
     * Receives callbacks for toasts, redraws, writing backPage and pendingRouterDeviceName, and
     * reopening this screen.
     */
    private val binding = LearningRouterBinding(
        model,
        port,
        ::toast,
        ::changed,
        { state -> model.parent.backPage = state },
        { state -> model.parent.pendingRouterDeviceName = state },
        ::open,
    )

    /**
     * Target of the rules command that saveRules sends through center.
     */
    private var controllerID = ""

    private var deviceID = ""

    /**
     * These return fields hold the page names that back() moves to from each page.
     */
    private var deviceReturn = ""

    private var recentReturn = ""

    private var bindingReturn = ""

    private var connectReturn = ""

    private var detailReturn = ""

    private var wifiPassword = ""

    /**
     * back() handles only these pages and returns false for any other page.
     */
    private val pages = setOf("routerDetail", "routerRules", "routerWiFi", "routerRename", "routerMore", "routerBind", "routerDevice", "deviceConnect", "routerRecent", "loginMethod")

    private var rulesReturn = ""

    private var allowDialog: AllowDialog? = null

    /**
     * Captures the draft, scope, page and day when the editor opens.
     */
    class DayEditor(internal val draft: LearningRouterRuleDraft, internal val scope: String, internal val page: String, internal val day: Int)
}
