/*
 * Snapshot of audio playback, defaulting to idle with zero position and duration.
 */
package im.startwork.dengke

data class AudioPlaybackState(
    val state: String = "idle",
    val positionMS: Int = 0,
    val durationMS: Int = 0,
)
