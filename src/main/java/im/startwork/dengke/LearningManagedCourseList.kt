/*
 * Keeps the search text and subject filter for a course list. update supplies the active courses
 * and drops a query or category that no longer fits. shown then applies both to an ordered list.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** Holds the search and category filter state of the managed-course list. */
class LearningManagedCourseList {
    var query = ""
        private set
    var category: String? = null
        private set

    private var courses: List<JSONObject> = emptyList()

    /**
     * Below 7 courses, shown returns the list unchanged even when a category is set.
     */
    val dense: Boolean get() = courses.size >= 7
    val showsSearch: Boolean get() = courses.size >= 20
    val categories: List<String> get() = courses.map { managedCourseSubject(it) }.distinct()

    fun update(active: List<JSONObject>) {
        courses = active
        if (!showsSearch) query = ""
        // A subject that is no longer among the courses clears the filter.
        if (category !in categories) category = null
    }

    /** Ignores the query unless the search field is shown. */
    fun search(value: String) {
        if (showsSearch) query = value
    }

    fun filter(value: String?) {
        // An unknown subject clears the filter rather than keeping the old one.
        category = value?.takeIf(categories::contains)
    }

    fun shown(ordered: List<JSONObject>): List<JSONObject> {
        if (!dense) return ordered
        val needle = query.trim()
        // The query is trimmed and matched without regard to case against the title or the
        // subject.
        return ordered.filter { course ->
            (category == null || managedCourseSubject(course) == category) &&
                (needle.isEmpty() || course.parentCourseTitle().contains(needle, true) ||
                    managedCourseSubject(course).contains(needle, true))
        }
    }

    /** Clears the courses, the query and the category. */
    fun reset() {
        courses = emptyList()
        query = ""
        category = null
    }
}
