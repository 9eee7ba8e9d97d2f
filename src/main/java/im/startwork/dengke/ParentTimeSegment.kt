/*
 * Pairs a segment title with a duration in milliseconds that may be absent.
 */
package im.startwork.dengke

data class ParentTimeSegment(val title: String, val milliseconds: Long?)
