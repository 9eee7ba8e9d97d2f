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
    private var validation = ""
    /**
     * Draft and snapshot string that back() restores as inline rules when it leaves a blocking
     * rules page.
     */
    private var scheduleDraft: Pair<LearningRouterRuleDraft, String>? = null
    /**
     * back() handles only these pages and returns false for any other page.
     */
    private val pages = setOf("routerDetail", "routerRules", "routerWiFi", "routerRename", "routerMore", "routerBind", "routerDevice", "deviceConnect", "routerRecent", "loginMethod")
    /**
     * JSON text of the rules when editing began; saveRules compares the stored rules against it.
     */
    private var rulesSnapshot = ""
    private var rulesReturn = ""
    private var rulesIdentity = ""
    /**
     * Chooses between the setDeviceRules and setRules commands.
     */
    private var rulesForDevice = false
    private var rules: LearningRouterRuleDraft? = null
    private var blockingRules = false
    private var inlineRules = false
    /**
     * Typed but unadded domain text; while it is non-blank, saveRules refuses to save.
     */
    private var domainDraft = ""
    var editor: Editor? = null
        private set
    private var dayEditor: DayEditor? = null
    private var timePicker: TimePicker? = null
    private var allowDialog: AllowDialog? = null
    private var dayWindows: List<RouterTimeWindow> = emptyList()
    /**
     * Days that saveDay writes along with day; day itself cannot be toggled, and saveDay always
     * adds it.
     */
    private var copyDays: Set<Int> = emptySet()
    private var day = 0
    private var confirmation: LearningNotice? = null

    /**
     * Captures the draft, scope, page and day when the editor opens.
     */
    class DayEditor(internal val draft: LearningRouterRuleDraft, internal val scope: String, internal val page: String, internal val day: Int)

    fun editDay(value: Int) {
        if (!editableRules() || dayEditor != null || value !in 0..6) return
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
        if (!editableRules() || dayEditor != null || model.parent.page != rulesPage || expected !== rules) return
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
        model.parent.backPage = target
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
}
