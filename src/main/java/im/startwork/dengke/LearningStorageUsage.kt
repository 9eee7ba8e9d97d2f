/*
 * Holds the byte counts reported by the native storage query and validates the raw reply into
 * them. total adds database, media and temporary, treating courses, details and records as parts
 * of the database, and other is the database remainder plus temporary.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal data class LearningStorageUsage(
    val database: Long,
    val courses: Long,
    val media: Long,
    val temporary: Long,
    val details: Long,
    val records: Long,
    val cutoffDay: String = "",
    val reclaimableCount: Int = 0,
    val reclaimableBytes: Long = 0
) {
    val total get() = database + media + temporary
    val other get() = (database - courses - details - records).coerceAtLeast(0) + temporary

    companion object {
        fun parse(response: JSONObject): LearningStorageUsage? {
            if (!response.optBoolean("ok")) { return null }
            // The usage arrives as a JSON string inside value, and any parse failure yields null.
            val value = runCatching { JSONObject(response.optString("value")) }.getOrElse { return null }
            // The return inside the inline map leaves parse, so one missing or non-integer field
            // rejects the whole reply.
            val numbers = listOf("databaseBytes", "courseBytes", "mediaBytes", "temporaryBytes", "detailBytes", "recordBytes").map { value.opt(it)?.toString()?.toLongOrNull() ?: return null }
            if (numbers.any { it < 0 || it >= 1L shl 60 }) { return null }
            val cutoff = value.optString("cutoffDay")
            if (cutoff.isNotEmpty() && ParentDay.parse(cutoff) == null) { return null }
            val count = if (value.has("reclaimableCount")) value.opt("reclaimableCount")?.toString()?.toIntOrNull()?.takeIf { it >= 0 } ?: return null else 0
            // Reclaimable bytes may not exceed the detail bytes.
            val reclaimable = if (value.has("reclaimableBytes")) value.opt("reclaimableBytes")?.toString()?.toLongOrNull()?.takeIf { it in 0..numbers[4] } ?: return null else 0L
            // Without a cutoff nothing may be reclaimable, and a zero count must come with zero
            // bytes.
            if (cutoff.isEmpty() && (count != 0 || reclaimable != 0L)) { return null }
            if (count == 0 && reclaimable != 0L) { return null }
            return LearningStorageUsage(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], cutoff, count, reclaimable)
        }
    }
}
