/*
 * Converts a course's attributions array into CourseCredit entries. Name, license and changes are
 * kept as given. Both links pass through courseCreditURL, which returns the input unchanged or
 * null.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun courseCreditURL(value: String): String? {
    if (!value.startsWith("https://") || value.length > 4096 || value.any {
            it.isWhitespace() || it.code < 0x20 || it.code == 0x7f || it == '\\'
        }) {
        return null
    }
    val remainder = value.removePrefix("https://")
    val endAt = remainder.indexOfFirst { it == '/' || it == '?' || it == '#' }
    val authority = if (endAt == -1) remainder else remainder.substring(0, endAt)
    // The authority is the text before the first '/', '?' or '#', with no user info allowed;
    // "example.org:8080" passes, while "example.org:0" fails the port range check below.
    if (!Regex(
            """[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?(?::[0-9]{1,5})?"""
        ).matches(authority)
    ) {
        return null
    }
    if (authority.contains(':') && authority.substringAfter(':').toIntOrNull() !in 1..65535) {
        return null
    }
    return value
}

fun courseCredits(course: JSONObject): List<CourseCredit> {
    // 链接只保留通过校验的 https 地址。
    return objects(course, "attributions").map {
        CourseCredit(
            it.optString("name"),
            courseCreditURL(it.optString("url")),
            it.optString("license"),
            courseCreditURL(it.optString("licenseURL")),
            it.optString("changes")
        )
    }
}
