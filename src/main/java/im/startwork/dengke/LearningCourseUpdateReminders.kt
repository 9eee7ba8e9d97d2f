/*
 * Keeps, per scope, a map from course id to snoozed update version, loaded and saved through the
 * native port under one key. bind switches scope and reloads, save writes a copied map and adopts
 * it only on success, and reset forgets everything. revision guards every callback so responses
 * for an older scope are dropped.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningCourseUpdateReminders(
    private val port: NativePort,
    private val changed: () -> Unit
) {
    var ready = false; private set
    var saving = false; private set
    private var scope = ""; private var revision = 0; private var versions = obj()

    fun bind(value: String) {
        if (scope == value && ready) return
        // Clearing first makes contains answer false until this load finishes; a failed load
        // leaves ready false, so binding the same scope again reloads.
        scope = value; ready = false; saving = false; versions = obj(); val id = ++revision
        port.call("load", obj("scope" to value, "key" to "courseUpdateReminders")) { response ->
            if (id == revision && scope == value) {
                if (response.optBoolean("ok")) {
                    versions = runCatching {
                        JSONObject(response.optString("value").ifEmpty { "{}" })
                    }.getOrDefault(obj()); ready = true
                }; changed()
            }
        }
    }

    /**
     * Matches only the exact stored version, so a newer version of a snoozed course counts as not
     * snoozed.
     */
    fun contains(entry: JSONObject): Boolean = ready &&
        versions.optInt(entry.optString("id")) == entry.optInt("version")

    fun save(entry: JSONObject, done: (Boolean) -> Unit) {
        if (!ready || saving) return; val target = scope.takeIf { it.isNotEmpty() } ?: return
        val id = revision; val updated = JSONObject(versions.toString()).apply {
            put(entry.optString("id"), entry.optInt("version"))
        }
        saving = true; changed()
        port.call("save", obj("scope" to target, "key" to "courseUpdateReminders",
            "value" to updated.toString())) { response ->
            if (id == revision && target == scope) {
                saving = false; val ok = response.optBoolean("ok")
                if (ok) versions = updated; done(ok); changed()
            }
        }
    }

    fun reset() { revision++; scope = ""; versions = obj(); ready = false; saving = false }
}
