/*
 * Predicate that returns `readFrozenChoiceCourse$current$654` for the held controller, owner and
 * list of available JSON objects, which is passed by reference rather than copied.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

private class LearningControllerReadFrozenChoiceCourse_1_1(
    private val controller: LearningController,
    private val available: List<JSONObject>,
    private val owner: String,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`readFrozenChoiceCourse$current$654`(controller, available, owner)
}
