/*
 * Describes one challenge row for display: its title, note and status, the ids it refers to, flags
 * for how it shows, and an optional badge and image.
 */
package im.startwork.dengke

data class CourseChallengeEntry(
    val title: String,
    val note: String,
    val status: String,
    val taskID: String = "",
    val lessonID: String = "",
    val enabled: Boolean = true,
    val prominent: Boolean = false,
    val results: Boolean = false,
    val menu: Boolean = false,
    val details: List<ChallengeEntryDetail> = listOf(ChallengeEntryDetail(note)),
    val badge: String? = null,
    val challengePlanID: String = "",
    // An empty image means the status's own picture; null shows none.
    val imageURL: String? = "",
    val locked: Boolean = false,
)
