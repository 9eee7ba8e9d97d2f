// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    private var foreground = false
    /**
     * speak calls this whenever questionHint is non-null, so it must be assigned before then or
     * the lateinit access throws.
     */
    private lateinit var hintVideoChanged: () -> Unit

    private var swipeMistakeID = ""
}
