// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * Reading course or screen before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var course: JSONObject
    private lateinit var screen: String

    companion object {
        /**
         * Shared by all instances and always empty, since it is a val bound to emptyList.
         */
        val capabilities: List<String> = emptyList()
    }
}
