package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun audioInput(material: JSONObject): JSONObject? {
    if (material.optString("kind") != "audio") return null
    material.optJSONObject("asset")?.let { asset ->
        val sha = asset.optString("sha256")
        val size = asset.optInt("byteLength")
        // An asset reference takes precedence over inline base64 and needs the same hash and size
        // bounds as prepare().
        if (!sha.matches(Regex("[a-f0-9]{64}")) || size !in 1..<(2_097_153)) return null
        if (asset.optString("mimeType") !in listOf("audio/mpeg", "audio/wav")) return null
        return copyJSON(asset).apply { put("mediaKind", "audio") }
    }
    if (material.optString("mimeType") !in listOf("audio/mpeg", "audio/wav")) return null
    val base64 = material.optString("base64")
    // Accepts at least one Base64 quantum, up to the encoded length of LIMIT bytes.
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
    // Without a transcript object, the afterFirstAnswer policy applies.
    val policy = transcript?.optString("practice") ?: "afterFirstAnswer"
    if (policy != "always" && !(policy == "afterFirstAnswer" && submitted)) return null
    // Material text is used only when there is no transcript object.
    return transcript?.optString("text") ?: material.optString("text").takeIf { it.isNotBlank() }
}
