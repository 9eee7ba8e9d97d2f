/*
 * Relays video calls from a trial page to a native port, but only for assets listed in captured
 * course materials, with at most one active request at a time. Each caller request ID is paired
 * with a native ID from this namespace, and every reply is rewritten to carry the caller's ID
 * again. The allowed check runs before each call and again on each reply. A revoked permission or
 * a newer prepare stops the older playback and turns late replies into denials. When a
 * prepareDraft hook is set, it must report ok and complete before the native prepare is sent.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningTrialVideo(
    private val native: NativePort,
    packages: List<JSONObject>,
    private val realScope: String,
    private val namespace: String,
    private val allowed: () -> Boolean,
    private val prepareDraft: ((JSONObject, () -> Boolean, (JSONObject) -> Unit) -> Unit)? = null
) {
    private class Request(val publicID: String, val nativeID: String)
    /**
     * Keyed by trial scope; each value pairs the real scope with the approved video assets. A
     * course captured again under the same id and version replaces the earlier entry.
     */
    private val courses = mutableMapOf<String, Pair<String, List<JSONObject>>>()
    private var serial = 0L
    private var active: Request? = null
    init {
        packages.forEach { course -> captureCourse(course) }
    }
    // Maps the trial scope of a course to its real scope and the video assets it may play.
    fun captureCourse(course: JSONObject) {
        // For example, id "c1" and version 3 give key "c1|3", so the fixed trial prefix plus
        // "|c1|3" maps to "$realScope|c1|3".
        val key = "${course.optString("id")}|${course.optInt("version")}"
        courses["https://parent-trial.invalid|parent-trial|parent-trial|$key"] = "$realScope|$key" to
            course.objects("materials").mapNotNull { it.videoAsset() }
    }
    private fun denied(id: String) = obj("ok" to false, "status" to 403, "requestID" to id, "state" to "stopped")
    private fun stop(request: Request) { native.call("videoStop", obj("requestID" to request.nativeID)) { _ -> } }
    fun close() {
        val request = active ?: return
        // Clearing active first makes any reply still pending for this request fail the active
        // check in deliver.
        active = null
        stop(request)
    }
    fun call(method: String, input: JSONObject, done: (JSONObject) -> Unit) {
        val id = input.optString("requestID")
        if (method == "videoStop") {
            // Stop succeeds for any ID and skips the allowed check, but it only stops playback
            // when the ID matches the active request.
            if (id.isNotEmpty() && active?.publicID == id) close()
            done(obj("ok" to true, "requestID" to id, "state" to "stopped")); return
        }
        if (!allowed()) { close(); done(denied(id)); return }
        if (id.isBlank() || id.length > 512) { done(denied(id)); return }
        val request: Request; val payload: JSONObject
        when (method) {
            "videoPrepare" -> {
                val course = courses[input.optString("scope")]; val asset = input.optJSONObject("asset")
                // A missing scope or asset denies the call, as does any mismatch in hash, byte
                // length or MIME type.
                val approved = course?.second?.firstOrNull { candidate ->
                    asset != null && candidate.optString("sha256") == asset.optString("sha256") &&
                        candidate.optLong("byteLength") == asset.optLong("byteLength") &&
                        candidate.optString("mimeType") == asset.optString("mimeType")
                }
                if (approved == null) { done(denied(id)); return }
                // A new prepare replaces the active request, and serial gives native IDs such as
                // "$namespace-1", then "$namespace-2".
                close(); request = Request(id, "$namespace-${++serial}"); active = request
                payload = obj("requestID" to request.nativeID, "scope" to course.first,
                    "asset" to obj("sha256" to approved.optString("sha256"), "byteLength" to approved.optLong("byteLength"), "mimeType" to "video/mp4"))
            }
            "videoState", "videoControl" -> {
                // State and control apply only to the request that is currently active.
                request = active?.takeIf { it.publicID == id } ?: run { done(denied(id)); return }
                payload = obj("requestID" to request.nativeID)
                if (method == "videoControl") {
                    val action = input.optString("action"); val position = input.optInt("positionMS", -1)
                    // A seek position must lie between 0 and 3,600,000 ms, so 3600001 is denied.
                    if (action !in setOf("resume", "pause", "seek") || action == "seek" && (position < 0 || position >= 3_600_001)) {
                        done(denied(id)); return
                    }
                    payload.put("action", action); if (action == "seek") payload.put("positionMS", position)
                }
            }
            else -> { done(denied(id)); return }
        }
        fun deliver(output: JSONObject) {
            if (!allowed() || active != request) {
                // A superseded prepare is stopped again by its native ID.
                if (active == request) close() else if (method == "videoPrepare") stop(request)
                done(denied(id)); return
            }
            val result = copyJSON(output); result.put("requestID", id); done(result)
        }
        if (method == "videoPrepare" && prepareDraft != null) {
            // The hook gets a copy of the payload and a liveness check that fails once the request
            // is superseded.
            prepareDraft.invoke(copyJSON(payload), { allowed() && active == request }, { draft ->
                if (allowed() && active == request && draft.optBoolean("ok") && draft.optBoolean("complete")) {
                    native.call("videoPrepare", payload, ::deliver)
                } else deliver(obj("ok" to false, "state" to "error", "status" to draft.optInt("status")))
            })
            return
        }
        native.call(method, payload, ::deliver)
    }
}
