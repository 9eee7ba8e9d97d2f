/*
 * Tracks the order in which course keys were opened and which keys are backed. Trim then shrinks
 * backed packages to course directories, except the active key and the most recently opened key.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class CourseResidency {
    private val recent = mutableListOf<String>()
    private val backed = mutableSetOf<String>()

    fun clear() {
        recent.clear()
        backed.clear()
    }

    fun backed(key: String) {
        backed.add(key)
    }

    fun opened(key: String) {
        recent.remove(key)
        recent.add(key)
    }

    fun trim(packages: MutableMap<String, JSONObject>, active: String) {
        // Example: with active "a" and recent [b, c, a], the keep set is {a, c}. With an empty
        // active key, the last two opened keys are kept.
        val keep = (listOf(active).filter { it.isNotEmpty() } + recent.asReversed()).distinct().take(2).toSet()
        for ((key, value) in packages.toMap()) {
            if (key !in keep && key in backed && !isCourseDirectory(value)) {
                packages[key] = courseDirectory(value)
            }
        }
    }
}
