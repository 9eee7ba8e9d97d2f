/*
 * Tracks the loading of image materials for each course version, keyed by course, version and
 * material id, and skips a material whose JSON text is unchanged since it was last stored. sync
 * runs first: it clears every entry when the namespace differs, then hands each image's request to
 * the injected load callback, whose answer updates the entry and calls changed. state, retry,
 * failed and forgetCourse read or drop those entries, and imageInput decides which image materials
 * can be requested at all.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningImageMedia(
    private val load: (JSONObject, (JSONObject) -> Unit) -> Unit,
    private val changed: () -> Unit,
) {
    private data class Entry(
        val fingerprint: String,
        var state: ImageMediaState,
    )

    /**
     * Bumped on each namespace switch, so load answers that captured an older value are dropped.
     */
    private var generation = 0
    private var owner = ""
    private val entries = linkedMapOf<String, Entry>()

    /**
     * For example, course "c1", version 2 and id "m" give the key "c1|2|m".
     */
    private fun key(courseID: String, version: Int, material: JSONObject) =
        "$courseID|$version|${material.optString("id")}"

    fun sync(namespace: String, courseID: String, version: Int, materials: List<JSONObject>) {
        if (namespace != owner) {
            generation++; owner = namespace; entries.clear()
        }
        // The namespace reset above still happens, so an empty course or a version of 0 clears
        // entries without loading anything.
        if (courseID.isEmpty() || version < 1) return
        materials.filter { it.optString("kind") == "image" }.forEach { material ->
            val entryKey = key(courseID, version, material)
            val fingerprint = material.toString()
            if (entries[entryKey]?.fingerprint == fingerprint) return@forEach
            // The entry is stored before loading so the callback's identity check can tell whether
            // a later sync or retry replaced it.
            val entry = Entry(fingerprint, ImageMediaState())
            entries[entryKey] = entry
            val input = imageInput(material)
            // An image that can't be requested is marked error at once, with no load and no
            // changed call.
            if (input == null) { entry.state = ImageMediaState(status = "error"); return@forEach }
            val expected = generation
            input.put("scope", "$namespace|$courseID|$version")
            material.optJSONObject("asset")?.let {
                // input is a copy of asset, so this sha256 is the asset's own.
                input.put("path", "courses/$courseID/assets/${input.optString("sha256")}?version=$version")
            }
            load(input) { value ->
                // Ignore answers for a replaced entry or an earlier namespace.
                if (expected != generation || entries[entryKey] !== entry) return@load
                val source = value.optString("source"); val width = value.optInt("width"); val height = value.optInt("height")
                entry.state = if (value.optBoolean("ok") && source.startsWith("file://") && width > 0 && height > 0) {
                    ImageMediaState("ready", source, width, height)
                } else ImageMediaState("error")
                changed()
            }
        }
    }

    fun state(courseID: String, version: Int, material: JSONObject): ImageMediaState {
        val entry = entries[key(courseID, version, material)]
        // An entry stored for different JSON text is not reported; the default state comes back
        // instead.
        return entry?.takeIf { it.fingerprint == material.toString() }?.state ?: ImageMediaState()
    }

    /**
     * Removing the entry makes the next sync load the image again.
     */
    fun retry(courseID: String, version: Int, material: JSONObject) { entries.remove(key(courseID, version, material)); changed() }
    /** Drops every entry of the course, so a later sync loads its images again. */
    fun forgetCourse(courseID: String) { entries.keys.removeAll { it.startsWith("$courseID|") } }
    fun failed(courseID: String, version: Int, material: JSONObject, source: String) {
        val entry = entries[key(courseID, version, material)] ?: return
        // Only the source currently shown as ready is demoted, so a failure reported for an older
        // source leaves the state unchanged.
        if (entry.state.source == source && entry.state.status == "ready") { entry.state = ImageMediaState("error"); changed() }
    }
}

/**
 * Passages are always supported, and unknown kinds never are.
 */
fun supportedMaterial(material: JSONObject): Boolean = when (material.optString("kind")) {
    "passage" -> true
    "audio" -> supportedAudio(material)
    "image" -> imageInput(material) != null
    "video" -> videoAsset(material) != null
    else -> false
}

// Builds the load request for an image material, or null when it can't be shown.
fun imageInput(material: JSONObject): JSONObject? {
    if (material.optString("kind") != "image") return null
    val asset = material.optJSONObject("asset")
    if (asset != null) {
        // The hash must be exactly 64 lowercase hex characters.
        if (!Regex("[a-f0-9]{64}").matches(asset.optString("sha256"))) return null
        val byteLength = asset.optInt("byteLength")
        // Assets may be WebP and at most 2097152 bytes, while inline base64 below allows only PNG
        // and JPEG.
        return if (byteLength in 1..2097152 && asset.optString("mimeType") in listOf("image/png", "image/jpeg", "image/webp")) {
            JSONObject(asset.toString())
        } else null
    }
    if (material.optString("mimeType") in listOf("image/png", "image/jpeg")) {
        val length = material.optString("base64").length
        if (length in 4..2796204) {
            return obj("mimeType" to material.optString("mimeType"), "base64" to material.optString("base64"))
        }
    }
    return null
}
