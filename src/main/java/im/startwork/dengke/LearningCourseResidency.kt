/*
 * Converts full course JSON into a lightweight directory form and bundles courses into a home
 * archive. courseDirectory builds a localIndex summary from the original study items, lessons and
 * questions before emptying those bodies. The presence of localIndex is what isCourseDirectory
 * checks, so converting twice returns the input unchanged. courseHomeArchive stores the directory
 * form of every package and keeps the full bodies separately under courseBodies.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun isCourseDirectory(course: JSONObject) = course.optJSONObject("localIndex") != null

/** Reduces a course to a directory entry: content bodies are emptied and summarised under "localIndex". */
fun courseDirectory(course: JSONObject): JSONObject {
    if (isCourseDirectory(course)) return course
    // The result's nullness is recorded as assetsValid, and a null result is stored as an empty
    // assets array.
    val assets = courseInstallAssets(course)
    // Vocabulary-mode practice entries come first with lessonID "". Each lesson's practice
    // questions follow, tagged with that lesson's ID.
    val metadata = buildList {
        if (course.optString("mode") == "vocabulary")
            addAll(vocabularyPractice(course, course.objects("studyItems")).map { courseDirectoryMetadata(it, "") })
        course.objects("lessons").forEach { lesson ->
            practiceQuestions(lesson).forEach { add(courseDirectoryMetadata(it, lesson.optString("id"))) }
        }
    }
    // Every summary value reads the original course, so the counts and metadata reflect content
    // that the lines below empty.
    return copyJSON(course).apply {
        put("localIndex", obj(
            "studyItemCount" to course.objects("studyItems").size,
            "assetsValid" to (assets != null),
            "assets" to arr(assets.orEmpty()),
            "practiceMetadata" to arr(metadata),
            "lessonQuestionCounts" to obj(
                *course.objects("lessons").map { it.optString("id") to it.objects("questions").size }.toTypedArray(),
            ),
            "reviewCapacity" to ParentCoursePlan.reviewCapacity(course),
            "questionSkills" to arr(course.objects("lessons").flatMap { it.objects("questions") + it.objects("practiceQuestions") }
                .map { it.optString("skill") }.distinct()),
            "studyMetadata" to arr(course.objects("studyItems").map { item ->
                obj("id" to item.optString("id"), "knowledgePointIDs" to item.optJSONArray("knowledgePointIDs"))
            }),
        ))
        put("studyItems", null)
        put("materials", arr(emptyList()))
        put("lessons", arr(course.objects("lessons").map { lesson -> copyJSON(lesson).apply {
            put("questions", arr(emptyList()))
            // practiceQuestions is emptied only where a lesson already had it, so lessons without
            // it do not gain the key.
            if (has("practiceQuestions")) put("practiceQuestions", arr(emptyList()))
        } }))
    }
}

/**
 * One compact record per practice item, keeping only the identifiers and skill that the directory
 * summary needs.
 */
private fun courseDirectoryMetadata(item: JSONObject, lessonID: String) = obj(
    "id" to item.optString("id"), "knowledgePointID" to item.optString("knowledgePointID"),
    "skill" to item.optString("skill"), "lessonID" to lessonID,
)

/** Builds a schema-1 home archive; full bodies are kept for packages that are not already directories. */
fun courseHomeArchive(
    snapshot: JSONObject,
    catalog: List<JSONObject>,
    packages: Collection<JSONObject>,
    wallet: Int?,
    catalogDistribution: String? = null,
) = obj(
    "snapshot" to snapshot,
    "catalog" to arr(catalog),
    "packages" to arr(packages.map(::courseDirectory)),
    "courseArchiveSchema" to 1,
    "courseBodies" to arr(packages.filterNot(::isCourseDirectory)),
    "wallet" to wallet,
    "catalogDistribution" to catalogDistribution,
)
