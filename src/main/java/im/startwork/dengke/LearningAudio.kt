/*
 * Plays a learning material's audio through a native port: audioInput checks and shapes the
 * material into a load request, LearningAudio.play loads it and then issues audioPlay, and control
 * and poll send audioControl and audioState calls whose replies all pass through accept. The
 * generation, command counter and requestID together let late callbacks from a stopped playback, a
 * changed owner or an older command be dropped. supportedAudio and listeningTranscript decide
 * whether an audio material is usable and when its transcript text may be shown.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningAudio(
    private val port: NativePort,
    private val load: (JSONObject, (JSONObject) -> Unit) -> Unit,
    private val identity: () -> String,
    private val changed: () -> Unit,
    private val ended: (Boolean) -> Unit = {},
    private val requestPrefix: String = "recording",
) {
    private var state = AudioPlaybackState()
    private var owner = ""
    private var key = ""
    private var requestID = ""
    // Incremented by each stop; every async callback compares the serial it captured, so replies
    // for an earlier playback are ignored.
    private var generation = 0L
    // Advanced for each control; a control or poll reply is applied only if no newer control was
    // issued after it was sent.
    private var command = 0L
    private var starting = false
    private var polling = false
    var rate = 1.0
        private set

    private fun key(course: String, version: Int, material: JSONObject): String =
        "$course|$version|${material.optString("id")}|${material.optJSONObject("asset")?.optString("sha256")}"

    // The live state is returned only to the same identity and the same material key; any other
    // caller sees a fresh default state.
    fun state(course: String, version: Int, material: JSONObject): AudioPlaybackState =
        if (owner == identity() && key == key(course, version, material)) state
        else AudioPlaybackState()

    val controlsIdentity: String
        get() = "$owner|$key|${state.state}|$rate"

    fun stop() {
        generation += 1
        command += 1
        starting = false
        val active = requestID
        requestID = ""
        key = ""
        owner = ""
        polling = false
        state = AudioPlaybackState()
        // The native side is told to stop only when a request was active.
        if (active.isNotEmpty()) port.call("audioStop", obj("requestID" to active)) {}
        changed()
    }

    fun play(namespace: String, course: String, version: Int, material: JSONObject) {
        val input = audioInput(material) ?: return
        stop()
        owner = identity()
        key = key(course, version, material)
        val serial = generation
        val bridgeOwner = owner
        starting = true
        // With the default prefix, an owner hash of 42 and generation 3, the id is
        // "recording42-3".
        val id = "$requestPrefix${bridgeOwner.hashCode()}-$serial"
        requestID = id
        state = AudioPlaybackState("loading")
        changed()
        input.put("scope", "$namespace|$course|$version")
        if (material.optJSONObject("asset") != null) {
            // The asset path uses the sha256 from the validated asset copy, with the version as a
            // query parameter.
            input.put("path", "courses/$course/assets/${input.optString("sha256")}?version=$version")
        }
        load(input) { source ->
            // Ignore results that belong to a superseded playback or owner.
            if (serial != generation || bridgeOwner != identity() || id != requestID) return@load
            if (!source.optBoolean("ok") || !source.optString("source").startsWith("file://") || source.optInt("durationMS") <= 0) {
                state = AudioPlaybackState("error")
                requestID = ""
                starting = false
                changed()
                if (serial == generation && bridgeOwner == identity()) ended(false)
                return@load
            }
            val expectedRate = rate
            port.call("audioPlay", obj("requestID" to id, "source" to source.optString("source"), "rate" to expectedRate)) {
                if (serial != generation || bridgeOwner != identity() || id != requestID) return@call
                starting = false
                accept(it)
                // If the rate was changed while audioPlay was pending, a rate control is sent so
                // the native player picks up the current rate.
                if (rate != expectedRate) sendControl("rate", 0)
            }
        }
    }

    private fun accept(value: JSONObject) {
        if (value.optString("requestID") != requestID) return
        val reported = value.optString("state")
        val supplied = value.optBoolean("ok") && reported != "error"
        state = if (supplied) {
            when (reported) {
                "preparing" -> AudioPlaybackState("loading")
                "playing", "paused" -> AudioPlaybackState(reported, value.optInt("positionMS").coerceAtLeast(0), value.optInt("durationMS").coerceAtLeast(0))
                else -> AudioPlaybackState()
            }
        } else AudioPlaybackState("error")
        // Both idle and error end the request. Clearing requestID turns later controls and polls
        // into no-ops. Because "complete" falls through to the default idle state, ended(true) is
        // reported only for an ok reply whose state is "complete".
        val terminal = state.state in listOf("idle", "error")
        val serial = generation
        val bridgeOwner = owner
        if (terminal) requestID = ""
        changed()
        if (terminal && serial == generation && bridgeOwner == identity()) ended(supplied && reported == "complete")
    }

    fun control(action: String, positionMS: Int = 0) {
        if (action == "rate") {
            // Each call cycles the rate 1.0 → 1.25 → 0.75 → 1.0; any other value resets it to 1.0.
            rate = when (rate) {
                1.0 -> 1.25
                1.25 -> 0.75
                else -> 1.0
            }
            changed()
        }
        sendControl(action, positionMS)
    }

    private fun sendControl(action: String, position: Int) {
        if (requestID.isEmpty()) return
        if (owner != identity()) return
        // The counter advances even while audioPlay is pending. The action itself is not sent
        // then, but any older control reply still in flight is discarded.
        val next = ++command
        if (starting) return
        val serial = generation
        val id = requestID
        val bridgeOwner = owner
        port.call("audioControl", obj("requestID" to id, "action" to action, "positionMS" to position, "rate" to rate)) {
            if (serial != generation || bridgeOwner != identity() || id != requestID || next != command) return@call
            accept(it)
        }
    }

    fun poll() {
        if (requestID.isEmpty()) return
        if (owner != identity()) {
            stop()
            return
        }
        // Only one audioState request is outstanding at a time. The flag clears when a reply for
        // the current playback arrives, or through stop.
        if (polling) return
        if (starting) return
        val serial = generation
        val id = requestID
        val bridgeOwner = owner
        val next = command
        polling = true
        port.call("audioState", obj("requestID" to id)) {
            if (serial != generation || id != requestID || bridgeOwner != identity()) return@call
            polling = false
            // The reply is skipped if a control was issued after the poll started, because that
            // control's reply is newer.
            if (next != command) return@call
            if (it.optString("requestID") == id) accept(it)
        }
    }
}

fun audioInput(material: JSONObject): JSONObject? {
    if (material.optString("kind") != "audio") return null
    material.optJSONObject("asset")?.let { asset ->
        val sha = asset.optString("sha256")
        val size = asset.optInt("byteLength")
        // The sha256 must be 64 lowercase hex characters, and the size must be between 1 and
        // 2,097,152 bytes.
        if (!sha.matches(Regex("[a-f0-9]{64}")) || size !in 1..<(2_097_153)) return null
        if (asset.optString("mimeType") !in listOf("audio/mpeg", "audio/wav")) return null
        return copyJSON(asset).apply { put("mediaKind", "audio") }
    }
    if (material.optString("mimeType") !in listOf("audio/mpeg", "audio/wav")) return null
    val base64 = material.optString("base64")
    // The upper bound of 2,796,204 characters is the base64 length of 2,097,152 bytes (699,051
    // groups × 4), matching the asset size limit.
    if (base64.length !in 4..<2_796_205) return null
    return obj(
        "mimeType" to material.optString("mimeType"),
        "base64" to base64,
        "mediaKind" to "audio",
    )
}

fun supportedAudio(material: JSONObject): Boolean =
    material.optString("kind") == "audio" &&
        (audioInput(material) != null || material.optJSONObject("asset") == null && material.optString("base64").isEmpty() && material.optString("text").isNotBlank()) &&
        (material.optJSONObject("transcript") == null ||
            material.optJSONObject("transcript")!!.optString("practice") in listOf("always", "afterFirstAnswer", "hidden"))

fun listeningTranscript(material: JSONObject, practice: Boolean, submitted: Boolean): String? {
    if (material.optString("kind") != "audio" || !practice) return null
    val transcript = material.optJSONObject("transcript")
    // A missing transcript counts as afterFirstAnswer. "always" shows the text at once,
    // "afterFirstAnswer" only after a submission, and "hidden" never.
    val policy = transcript?.optString("practice") ?: "afterFirstAnswer"
    if (policy != "always" && !(policy == "afterFirstAnswer" && submitted)) return null
    // Without a transcript object, the material's own text is used if it is not blank.
    return transcript?.optString("text") ?: material.optString("text").takeIf { it.isNotBlank() }
}
