/*
 * Counts a list of learning contents: how many are learned, how many are practiced, and how many
 * fall in each of two level values. Every count is recomputed on each read.
 */
package im.startwork.dengke

data class LearningSituation(val contents: List<LearningContent>) {
    val learned: Int get() = contents.count(LearningContent::learned)
    val practiced: Int get() = contents.count(LearningContent::practiced)
    val mastered: Int get() = contents.count { it.level == "已掌握" }
    val weak: Int get() = contents.count { it.level == "需加强" }
}
