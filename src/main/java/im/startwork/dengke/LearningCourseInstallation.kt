/*
 * Checks a course install manifest and the course's media assets before anything is installed, and
 * returns null on the first violation rather than a partial result. courseInstallAssets builds the
 * set of distinct assets, either from a precomputed local index or by walking the cover, the
 * materials and the study-item media. courseInstallParts then checks that each part's byte slices
 * match those assets exactly. In the planned format an asset may be split across several parts,
 * and each part is returned as an annotated copy naming the assets it finishes; in the older
 * format every asset must lie whole inside one part.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Unknown MIME types map to 0, so the range 1..0 is empty and any asset of such a type fails the
 * size checks below.
 */
fun courseAssetLimit(mime: String): Int = when (mime) {
    "image/png", "image/jpeg", "image/webp" -> 2_097_152
    "audio/mpeg", "audio/wav" -> 2_097_152
    "video/mp4" -> 512 * 1_048_576
    else -> 0
}

/**
 * Returns the distinct assets, or null if any asset or video setting is invalid.
 */
fun courseInstallAssets(course: JSONObject): List<JSONObject>? {
    // A present localIndex replaces the walk below: it is accepted only if flagged valid, then
    // returned in its own order without the MIME-placement or video checks.
    course.optJSONObject("localIndex")?.let { idx ->
        val assets = idx.objects("assets")
        // Comparing the raw array length with the extracted list rejects an index whose two counts
        // differ, and distinct hashes rule out repeated entries.
        if (!idx.optBoolean("assetsValid") || idx.optJSONArray("assets")?.length() != assets.size ||
            assets.map { it.optString("sha256") }.distinct().size != assets.size
        ) return null
        return if (assets.all { asset ->
                "[a-f0-9]{64}".toRegex().matches(asset.optString("sha256")) &&
                    asset.optInt("byteLength") in 1..courseAssetLimit(asset.optString("mimeType"))
            }) assets else null
    }
    val out = linkedMapOf<String, JSONObject>()
    // Stores assets keyed by hash, so one asset referenced from several places is kept once; later
    // callers return null when this reports false.
    fun add(asset: JSONObject, fromVideo: Boolean = false): Boolean {
        val mime = asset.optString("mimeType")
        val bytes = asset.optInt("byteLength")
        val hash = asset.optString("sha256")
        // mp4 assets are accepted only from video materials, and video materials accept only mp4.
        if (mime == "video/mp4" && !fromVideo || fromVideo && mime != "video/mp4") return false
        if (!"[a-f0-9]{64}".toRegex().matches(hash) ||
            bytes !in 1..courseAssetLimit(mime)
        ) return false
        // A repeated hash must agree on length and type, or the whole course is rejected.
        out[hash]?.let { if (it.optInt("byteLength") != bytes || it.optString("mimeType") != mime) return false }
        out[hash] = asset
        return true
    }
    (course.optJSONObject("cover"))?.let { if (!add(it)) return null }
    for (material in course.objects("materials")) {
        val video = material.optString("kind") == "video"
        if (video) {
            val setting = material.optJSONObject("video")
            // A missing video object gives a null mode, which fails the linear check; a missing
            // autoplay defaults to oncePerActivity.
            if (setting?.optString("mode") != "linear" ||
                setting?.optString("autoplay", "oncePerActivity") !in listOf("oncePerActivity", "manual") ||
                material.has("base64") || material.has("text") || material.optJSONObject("asset") == null
            ) return null
        }
        material.optJSONObject("asset")?.let { if (!add(it, video)) return null }
    }
    for (item in course.objects("studyItems")) {
        for (key in listOf("image", "pronunciationUK", "pronunciationUS", "exampleAudio")) {
            (item.optJSONObject("media")?.optJSONObject(key))?.let { if (!add(it)) return null }
        }
    }
    // Sorting by hash makes the walked result independent of where assets were first met.
    return out.values.toList().sortedBy { it.optString("sha256") }
}

/**
 * Returns the manifest parts (annotated copies in the planned format) or null when any size, order
 * or coverage rule fails.
 */
fun courseInstallParts(
    manifest: JSONObject,
    id: String,
    version: Int,
    supportedCapabilities: List<String> = LearningController.capabilities,
): List<JSONObject>? {
    val course = manifest.optJSONObject("course") ?: return null
    // The materialAssets@1 capability selects the planned format, which decides the required
    // format string and the slicing rules below.
    val planned = course.strings("capabilities").contains("materialAssets@1")
    if (manifest.optString("format") != (if (planned) "courseInstall@2" else "courseInstall@1") ||
        course.optString("id") != id || course.optInt("version") != version || course.optJSONArray("capabilities") == null ||
        course.strings("capabilities").any { it !in supportedCapabilities } ||
        !"[a-f0-9]{64}".toRegex().matches(manifest.optString("courseDigest")) ||
        manifest.optJSONArray("parts") == null
    ) return null
    val assets = courseInstallAssets(course)?.associateBy { it.optString("sha256") } ?: return null
    val video = assets.values.any { it.optString("mimeType") == "video/mp4" }
    // Any mp4 asset requires the planned format plus all three video capabilities.
    if (video && (!planned || !course.strings("capabilities").containsAll(listOf("materialAssets@1", "video@1", "videoLinear@1")))) return null
    val parts = manifest.objects("parts")
    if (parts.size > 1000 || parts.map { it.optString("sha256") }.distinct().size != parts.size) return null
    val installed = linkedSetOf<String>()
    val usage = linkedMapOf<String, Long>()
    val commands = linkedMapOf<String, MutableList<JSONObject>>()
    val completions = linkedMapOf<Int, MutableList<JSONObject>>()
    var total = 0L
    for ((partIndex, part) in parts.withIndex()) {
        if (!"[a-f0-9]{64}".toRegex().matches(part.optString("sha256")) ||
            part.optInt("byteLength") !in 1..(32 * 1_048_576) || part.objects("assets").isEmpty()
        ) return null
        // In the planned format the first 16 bytes of each part carry no slice. For example, a
        // 116-byte part holding one 100-byte slice starts at 16 and ends exactly at 116.
        var offset = if (planned) 16L else 0L
        for (use in part.objects("assets")) {
            val hash = use.optString("sha256")
            val asset = assets[hash] ?: return null
            val resourceLength = use.optLong("byteLength", -1)
            // Slices must be contiguous, each starting where the previous one ended.
            if (use.optLong("offset", -1) != offset || resourceLength <= 0 ||
                resourceLength > part.optInt("byteLength") ||
                use.optString("mimeType") != asset.optString("mimeType")
            ) return null
            // Planned slices of one asset must appear in order. For example, a 300-byte asset
            // sliced 200 in part 0 and 100 in part 1 has assetOffset 0 then 200, and it is
            // completed in part 1 with both chunks. The older format instead requires each asset
            // once, whole and without slice fields.
            if (planned) {
                val assetOffset = usage[hash] ?: 0L
                if (use.optLong("assetByteLength", -1) != asset.optLong("byteLength") ||
                    use.optLong("assetOffset", -1) != assetOffset ||
                    resourceLength > asset.optLong("byteLength") - assetOffset
                ) return null
                val complete = assetOffset + resourceLength
                usage[hash] = complete
                installed += hash
                commands.getOrPut(hash) { mutableListOf() }.add(
                    obj(
                        "partSHA256" to part.optString("sha256"),
                        "partByteLength" to part.optInt("byteLength"),
                        "partIndex" to partIndex,
                        "offset" to offset,
                        "byteLength" to resourceLength,
                        "assetOffset" to assetOffset,
                    )
                )
                if (complete == asset.optLong("byteLength")) {
                    completions.getOrPut(partIndex) { mutableListOf() }.add(
                        obj(
                            "sha256" to hash,
                            "byteLength" to asset.optInt("byteLength"),
                            "mimeType" to asset.optString("mimeType"),
                            "chunks" to arr(commands.getValue(hash)),
                        )
                    )
                }
            } else if (!installed.add(hash) || resourceLength != asset.optLong("byteLength") ||
                use.has("assetOffset") || use.has("assetByteLength")
            ) return null
            offset += resourceLength
            // The running offset may never pass the part's length, and after the loop it must fill
            // the part exactly.
            if (offset > part.optInt("byteLength")) return null
        }
        if (offset != part.optInt("byteLength").toLong()) return null
        total += offset
    }
    // The total must match the manifest's declared length, and every collected asset must have
    // been placed.
    if (total > 2_000_016_000L || total != manifest.optLong("byteLength", -1) || installed != assets.keys) return null
    // Every asset must be fully covered, so a split asset missing its last slice fails.
    if (planned && assets.isNotEmpty()) {
        for ((hash, asset) in assets) {
            if (usage[hash] != asset.optLong("byteLength")) return null
        }
    }
    if (!planned) return parts

    val digest = manifest.optString("courseDigest")
    // The ID joins the course digest with every part hash in order, so any change to a part or to
    // the part order gives a different ID.
    val installation = digest + "|" + parts.joinToString("|") { it.optString("sha256") }
    return parts.mapIndexed { index, part ->
        JSONObject(part.toString()).apply {
            put("format", "courseInstall@2")
            put("installationID", installation)
            put("partIndex", index)
            // Only assets whose last slice lies in this part are listed, each with all its chunks
            // from earlier parts.
            put("completedAssets", arr(completions[index].orEmpty()))
            put("finalPart", index == parts.lastIndex)
        }
    }
}
