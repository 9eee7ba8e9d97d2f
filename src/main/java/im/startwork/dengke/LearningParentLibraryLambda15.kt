/*
 * Completion callback that takes a success flag and forwards it to
 * LearningParentLibrary.handleLambda15 together with the captured library, list items, index,
 * course, lesson, name, flags, count and label, so the handler receives the state exactly as it
 * was when the callback was built.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningParentLibraryLambda15(
    private val items: List<*>,
    private val library: LearningParentLibrary,
    private val index: Int,
    private val course: JSONObject,
    private val name: String,
    private val lesson: JSONObject,
    private val first: Boolean,
    private val second: Boolean,
    private val count: Int,
    private val label: String,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) = LearningParentLibrary.handleLambda15(
        items, library, index, course, name, lesson, first, second, count, label, success,
    )
}
