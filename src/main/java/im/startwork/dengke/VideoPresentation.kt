/*
 * Immutable video display state; defaults give an unwatched, idle video at zero milliseconds.
 */
package im.startwork.dengke

data class VideoPresentation(
    val watching: Boolean = false,
    val status: String = "idle",
    val token: String = "",
    val positionMS: Int = 0,
    val durationMS: Int = 0,
    val historyError: Boolean = false,
)
