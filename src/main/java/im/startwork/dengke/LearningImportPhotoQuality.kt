/*
 * Converts an import result's "pages" array into per-page metadata. When the page's luma string
 * parses through ImportPhotoQuality.read, it also attaches a quality hash and blurry and dark
 * flags. importPageWarning then labels a page as a near-duplicate of an earlier page, as blurry,
 * or as too dark, in that priority.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun importPageMetadata(result: JSONObject): List<JSONObject> =
    result.objects("pages").map { page ->
        obj(
            "id" to page.optString("id"),
            "source" to page.optString("source"),
            "width" to page.optInt("width"),
            "height" to page.optInt("height")
        ).also { metadata ->
            ImportPhotoQuality.read(page.optString("qualityLuma"))?.let { quality ->
                metadata.put("qualityHash", quality.hash.toString())
                metadata.put("blurry", quality.blurry)
                metadata.put("dark", quality.dark)
            }
        }
    }

fun importPageWarning(pages: List<JSONObject>, index: Int): String? {
    val page = pages.getOrNull(index) ?: return null
    val hash = page.optString("qualityHash").toLongOrNull() ?: return null
    // A page is a duplicate when its hash differs in at most 4 bits from any earlier page's hash;
    // for example, an xor with 3 set bits matches. Pages without a hash get no warning at all.
    if (pages.take(index).any {
        it.optString("qualityHash").toLongOrNull()?.let { previous ->
            java.lang.Long.bitCount(previous xor hash) <= 4
        } == true
    }) return "重复"
    return when {
        page.optBoolean("blurry") -> "可能模糊"
        page.optBoolean("dark") -> "太暗"
        else -> null
    }
}
