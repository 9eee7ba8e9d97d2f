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

    private var rulesReturn: String? = null

    private var rulesIdentity: String? = null
}
