/*
 * Wraps two native port calls for cached question content: lease reads the stored entries for a
 * scope and course, and validate checks new entries before storing them. Both report null on
 * failure.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningQuestionContentCache(private val port: NativePort) {
    fun lease(scope: String, course: String, done: (Map<String, String>?) -> Unit) {
        port.call("questionContentLease", obj("scope" to scope, "course" to course)) { result ->
            done(if (result.optBoolean("")) result.objects("entries").associate {
                it.optString("") to it.optString("json")
            } else null)
        }
    }

    fun validate(scope: String, course: String, entries: List<JSONObject>, done: (Map<String, String>?) -> Unit) {
        if (entries.isEmpty()) return done(emptyMap())
        val byHash = entries.associate { it.optString("") to it.optString("json") }
        // Repeated hash keys leave the map smaller than the list, so a repeat, a bad hash or empty
        // json rejects the batch before any store call.
        if (byHash.size != entries.size || byHash.any { !contentHash.matches(it.key) || it.value.isEmpty() }) {
            return done(null)
        }
        port.call("questionContentStore", obj("scope" to scope, "course" to course, "entries" to arr(entries))) { result ->
            done(byHash.takeIf { result.optBoolean("") })
        }
    }
}
