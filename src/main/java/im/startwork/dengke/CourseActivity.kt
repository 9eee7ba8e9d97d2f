/*
 * Records one course activity's kind and status, with optional answered, total and maximum counts
 * and a completion flag.
 */
package im.startwork.dengke

data class CourseActivity(
    val kind: String,
    val status: String,
    val taskID: String = "",
    val lessonID: String = "",
    val answered: Int? = null,
    val total: Int? = null,
    val maximum: Int? = null,
    val complete: Boolean = false
)
