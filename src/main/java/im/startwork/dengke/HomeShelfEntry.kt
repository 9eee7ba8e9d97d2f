/*
 * Builds a home-shelf row from a course JSON object and its summary, asking the controller once at
 * construction for the download state, unsupported capabilities and installed status. The display
 * status, resumability and spoken summary are then computed on each read from these stored values.
 * The title falls back from displayTitle to the enrolled content title to the plain title.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** One course row in the home shelf, with summary and local download state. */
class HomeShelfEntry(
    controller: LearningController,
    val course: JSONObject,
    val summary: HomeCourseSummary
) {
    val id: String = course.optString("id")
    val title: String =
        course.optString("displayTitle").ifEmpty { course.optJSONObject("enrolledContent")?.optString("title") ?: "" }.ifEmpty { course.optString("title") }
    val download: CourseDownloadState? = controller.homeDownloadState(id)
    val unsupported: Boolean = controller.homeCourseHasUnsupportedCapabilities(course)
    /**
     * Installed status comes from comparing the controller's download title text, so it is true
     * only when that title equals "进入课程".
     */
    val installed: Boolean = controller.homeDownloadTitle(id) == "进入课程"
    val completedToday: Boolean
        get() = summary.completedToday
    val resumable: Boolean
        get() = installed && !unsupported && summary.showsContinue
    val earned: Int
        get() = summary.points ?: 0

    val status: String
        get() = when {
            unsupported -> "部分功能还在适配"
            installed -> summary.title + if (summary.status == "pending") " · 成绩确认中" else ""
            completedToday -> summary.title
            // A null download state, or a null checking flag, also matches here, so the download
            // branches below run only when checking is explicitly false.
            download?.checking != false -> "正在核对课程文件"
            download?.downloading == true -> "课程正在下载"
            download?.message == "下载已暂停" -> "课程下载已暂停"
            download?.message?.isNotEmpty() == true -> "课程下载未完成"
            else -> "课程还没下载"
        }

    val spokenSummary: String
        get() {
            val points = homeSpokenPoints(summary.points, summary.maximum)
            return if (completedToday) {
                // listOfNotNull drops the points text when it is null, and drops the
                // not-downloaded note when the course is installed.
                listOfNotNull(title, summary.title, points, if (installed) null else "课程还没下载到这台设备").joinToString("，")
            } else {
                listOf(title, status, points).joinToString("，")
            }
        }
}
