/*
 * Holds a day label and an optional, nullable millisecond count.
 */
package im.startwork.dengke

data class LearningWeekDay(val day: String, val milliseconds: Long?)
