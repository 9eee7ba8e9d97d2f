/*
 * Counts a list of learning contents: how many are learned, how many are practiced, and how many
 * fall in each of two level values. Every count is recomputed on each read.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class LearningSituation(val contents: List<LearningContent>) {
    val learned: Int get() = contents.count(LearningContent::learned)
    val practiced: Int get() = contents.count(LearningContent::practiced)
    val mastered: Int get() = contents.count { it.level == "已掌握" }
    val weak: Int get() = contents.count { it.level == "需加强" }
}

/*
 * Builds a per-knowledge-point learning summary for a course and merges local practice rows into
 * stored progress evidence. learningSituation gathers knowledge point IDs from study items and
 * from lesson questions in unit order, then ranks each point and each of its skills from evidence
 * grouped by knowledge point. projectContentEvidence produces the evidence that learningSituation
 * reads, replaying qualifying rows in time order on top of a copy of the base list.
 * learningFilterIncludes then decides which ranked points a filter shows.
 */
private const val learningSituationFilterAll = "全部"

private const val learningSituationFilterPracticed = "已练"

private const val learningSituationFilterNeedsTraining = "需加强"

private const val learningSituationFilterMastered = "已掌握"

private const val learningSituationFilterNew = "新学"

/**
 * learningSituationFilterNew is not in this list, and learningFilterIncludes passes every point
 * for any filter it does not name.
 */
val learningSituationFilters = listOf(
    learningSituationFilterAll,
    learningSituationFilterPracticed,
    learningSituationFilterNeedsTraining,
    learningSituationFilterMastered
)

fun learningFilterIncludes(filter: String, practiced: Boolean, level: String): Boolean = when (filter) {
    learningSituationFilterAll -> true
    learningSituationFilterPracticed -> practiced
    learningSituationFilterNeedsTraining, learningSituationFilterMastered -> level == filter
    else -> true
}
