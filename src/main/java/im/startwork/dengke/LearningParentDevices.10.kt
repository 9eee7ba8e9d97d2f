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
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningParentDevices(private val model: LearningController) {
    private var controllerID: String? = null
    private var deviceID: String? = null
    private var allowDialog: AllowDialog? = null
    private var editor: Editor? = null
    private var dayEditor: DayEditor? = null

    /**
     * The draft being edited; mutators compare callers' drafts to it by reference, so a draft from
     * an earlier open is ignored.
     */
    private var rules: LearningRouterRuleDraft? = null
    /**
     * Selects what savedRules reads: the device's "ownRules" when true, the controller's "rules"
     * otherwise.
     */
    private var rulesForDevice = false
    private var blockingRules = false
    /**
     * Keeps an unsaved inline draft paired with its snapshot when openBlocking replaces the draft.
     */
    private var scheduleDraft: Pair<LearningRouterRuleDraft, String>? = null
    private var inlineRules = false
    private var rulesReturn: String? = null
    private var rulesIdentity: String? = null
    /**
     * Serialized JSON that rulesChanged compares the current draft against.
     */
    private var rulesSnapshot = ""
    private var domainInput = ""
    private var showDomains = false
    /**
     * Error text from the last domain add; empty means no error.
     */
    private var validation = ""
    private var dayWindows: List<RouterTimeWindow> = emptyList()
    private var copyDays: Set<Int> = emptySet()
    private var timePicker: TimePicker? = null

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
            return supportsRecentDomains(controller) || supportsRouterFilter(controller, "blockDomains") || supportsRouterFilter(controller, "blockApps") && objects(controller, "blockableApps").isNotEmpty()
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
}
