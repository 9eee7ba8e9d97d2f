/*
 * Holds a course card's pace and score as strings, compared by value.
 */
package im.startwork.dengke

data class ParentCourseCardFacts(val pace: String, val score: String)
