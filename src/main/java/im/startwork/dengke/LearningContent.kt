/*
 * Immutable record of one learning item: its study item, lessons, progress flags, level and
 * skills.
 */
package im.startwork.dengke

data class LearningContent(
    val id: String,
    val title: String,
    val detail: String,
    val studyItemID: String,
    val lessonIDs: Set<String>,
    val learned: Boolean,
    val practiced: Boolean,
    val level: String,
    val skills: List<ContentSkill>
)
