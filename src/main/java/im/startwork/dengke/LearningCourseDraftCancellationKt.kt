/*
 * Formats a timestamp as month, day and zero-padded hour:minute, and returns the input unchanged
 * when either part cannot be read.
 */
@file:JvmName("LearningCourseDraftCancellationKt")

package im.startwork.dengke

fun courseUploadDateText(value: String): String {
    val day = shanghaiDay(value) ?: return value
    val minutes = resultTimestampOrder(value).substringAfter('|')
        .substringBefore(':').toIntOrNull() ?: return value
    return minutes.let {
        "${day.substring(5, 7).toInt()}月${day.substring(8, 10).toInt()}日 " +
            "${(it / 60).toString().padStart(2, '0')}:${(it % 60).toString().padStart(2, '0')}"
    }
}
