/*
 * Carries one course's home-screen summary and derives whether a continue action applies and an
 * answered-of-total progress line for the current activity.
 */
package im.startwork.dengke

data class HomeCourseSummary(
    val status: String,
    val title: String,
    val points: Int?,
    val maximum: Int?,
    val activity: CourseActivity?,
    val completedToday: Boolean,
    val unavailable: String,
    val activities: List<CourseActivity>,
    val completion: HomeChallengeCompletion? = null
) {
    val showsContinue: Boolean
        get() = status in listOf("ready", "active", "makeup", "speedrun")

    val progressText: String?
        get() {
            val item = activity ?: return null
            // Returns null unless an activity exists and reports both answered and total counts;
            // for example 3 and 10 give "已答 3 题 · 共 10 题".
            val answered = item.answered ?: return null
            val total = item.total ?: return null
            val prefix = if (item.status == "makeup") "补答已答" else "已答"
            return "$prefix $answered 题 · 共 $total 题"
        }
}
