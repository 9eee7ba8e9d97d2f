/*
 * Builds a cover reference from a course entry. It returns null when the entry lacks an id or a
 * positive version, or has no cover that imageInput accepts.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun courseCoverReference(entry: JSONObject): CourseCoverReference? {
  // An enrolled version takes precedence over the catalog version.
  val version = entry.optInt("enrolledVersion").takeIf { it > 0 } ?: entry.optInt("version")
  val material =
    if (entry.optInt("enrolledVersion") > 0) {
      // With an enrolled version, the cover comes from enrolledContent. If that is missing, the
      // entry itself is used only when its catalog version matches. For example, enrolled 3 with
      // version 3 uses the entry, while enrolled 3 with version 4 returns null.
      entry.optJSONObject("enrolledContent")
        ?: entry.takeIf { entry.optInt("version") == version }
        ?: return null
    } else {
      entry
    }
  val cover = material.optJSONObject("cover") ?: return null
  val input = obj("id" to "course-cover", "kind" to "image", "asset" to cover)
  if (entry.optString("id").isEmpty() || version < 1 || imageInput(input) == null) {
    return null
  }
  return CourseCoverReference(entry.optString("id"), version, input)
}
