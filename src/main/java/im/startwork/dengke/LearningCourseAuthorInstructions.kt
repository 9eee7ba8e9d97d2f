/*
 * The upload token check and the locally built course-making instructions of the parent's course
 * authoring screen (LearningCourseAuthor). The token has the same form that the native
 * "copyCourseInstructions" call requires exactly once in the copied text.
 */
package im.startwork.dengke

internal fun courseUploadToken(value: String): Boolean =
    Regex("dkcourse_[A-Za-z0-9_-]{43}").matches(value)

/** Used when the authorization answer carries no "instructions" of its own. */
internal fun courseAuthorInstructions(baseURL: String, token: String): String = listOf(
    "请帮我为孩子制作一门课程，做好后上传为我的课程草稿。",
    "上传地址：$baseURL/v1/course-uploads",
    "请求方法：POST，请求头 Authorization: Bearer $token，正文为 JSON，其中 course 含课程标题 title 和课时列表 lessons。",
    "上传后我会在 App 的“自己制作课程”里检查、试用并应用。",
).joinToString("\n")
