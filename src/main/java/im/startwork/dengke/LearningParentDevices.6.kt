/*
 * Shows confirmation prompts before router commands are sent, or sends a command directly when no
 * prompt is needed. Each public entry point first checks its gates: the request's scope matches
 * `listScope`, the more-actions view is open, editing is allowed, and the router is the current
 * `controller`. It then either calls `ask` or sends through `center.command`. `ask` records the
 * prompt's context in the confirmation fields, wraps each command body in a closure from
 * `askSend`, stores a `LearningNotice` and calls `changed()`. While a notice is stored, further
 * `ask` calls do nothing, so only one prompt is open at a time.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Confirmation prompts for router actions: clearing management, toggling reset
 * protection and the status light, and rebooting a router.
 */
class LearningParentDevices(
    private val model: LearningController,
    private val binding: LearningRouterBinding,
) {
    /**
     * Target id that `ask` uses when the caller passes none. `askClearManagement` and `askReboot`
     * rely on it.
     */
    private var controllerID = ""

    private var confirmationSymbol = ""
}
