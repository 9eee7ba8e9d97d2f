/*
 * Bundles a navigation value, controller, JSON group and id into a no-argument callback that
 * passes them to LearningController.enterTaskOpenSaved.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class EnterTaskOpenSaved(
    private val navigation: Int,
    private val controller: LearningController,
    private val group: List<JSONObject>,
    private val id: String,
) : Function0<Unit> {
    /**
     * All four fields are fixed at construction, so every call repeats the same arguments.
     */
    override fun invoke() {
        LearningController.enterTaskOpenSaved(navigation, controller, group, id)
    }
}
