/*
 * Stamps a practice state with the identity of one round and later decides whether a saved cursor
 * can resume that round. cursor writes schema 2, the course, version, learning generation and ID
 * list into the state. matches first recovers the saved IDs through readIDs, which accepts either
 * a schema-2 cursor or one carrying embedded questions. It then checks the saved results, each of
 * which must belong to a distinct question of this round.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// A fixed, ordered round of question IDs and the checks that tie a saved cursor to it.
class HistoryPracticeRound(
    private val courseID: String,
    private val version: Int,
    private val generation: Int,
    questionIDs: List<String>,
) {
    /**
     * A copy, so later changes to the caller's list cannot alter the round that matches compares
     * against.
     */
    val questionIDs = questionIDs.toList()
    /**
     * Built once and reused as the questionIDs value in every cursor this round stamps.
     */
    private val ids = arr(questionIDs)

    /**
     * Mutates and returns the given state itself, and these fields are exactly what readIDs checks
     * for schema 2.
     */
    fun cursor(state: JSONObject): JSONObject = state.apply {
        put("cursorSchema", 2)
        put("courseID", courseID)
        put("version", version)
        put("learningGeneration", generation)
        put("questionIDs", ids)
    }

    fun matches(
        saved: JSONObject,
        questions: List<JSONObject>,
        sources: List<JSONObject>,
    ): Boolean {
        // For a non-empty round, the empty list readIDs returns on any mismatch never equals
        // questionIDs, so a wrong course, version, generation or ID list rejects here.
        if (readIDs(saved, courseID, version, generation) != questionIDs) return false
        // Cursors without a schema are accepted only when their embedded items
        // are identical to the given questions and sources.
        if (saved.opt("cursorSchema") == null &&
            (saved.optJSONArray("questions")?.toString() != arr(questions).toString() ||
                saved.optJSONArray("sources")?.toString() != arr(sources).toString())) return false
        // The objects count must equal the raw array length, the saved index must lie inside the
        // round (a missing one reads as -1), and no two results may share a questionIndex.
        val results = saved.objects("results")
        if (results.size != saved.optJSONArray("results")?.length() ||
            saved.optInt("index", -1) !in questionIDs.indices ||
            results.map { it.optInt("questionIndex", -1) }.distinct().size != results.size) {
            return false
        }
        // Every result must point at its own question of this round and carry an answer and feedback.
        return results.all { result ->
            val index = result.optInt("questionIndex", -1)
            // A missing questionIndex reads as -1 and fails the range check before questionIDs is
            // indexed; a complete cursor for a round of 3 needs results for indexes 0, 1 and 2.
            index in questionIDs.indices && result.optString("questionID") == questionIDs[index] &&
                result.optJSONObject("answer") != null && result.opt("feedback") is String
        } && (!saved.optBoolean("complete") || results.size == questionIDs.size)
    }

    companion object {
        // Question IDs of the round a saved cursor belongs to; empty when the cursor
        // doesn't fit the course, version and generation or its IDs are blank or repeated.
        fun readIDs(saved: JSONObject, courseID: String, version: Int, generation: Int): List<String> {
            // The presence of cursorSchema selects the format, and a schema-2 cursor may not also
            // carry embedded questions or sources.
            val ids = if (saved.opt("cursorSchema") != null) {
                if (saved.optInt("cursorSchema") != 2 ||
                    saved.optString("courseID") != courseID ||
                    saved.optInt("version", -1) != version ||
                    saved.optInt("learningGeneration", -1) != generation ||
                    saved.optJSONArray("questions") != null ||
                    saved.optJSONArray("sources") != null) return emptyList()
                val raw = saved.optJSONArray("questionIDs") ?: return emptyList()
                // A single non-string entry rejects the whole list rather than being skipped.
                if ((0 until raw.length()).any { raw.opt(it) !is String }) return emptyList()
                saved.strings("questionIDs")
            } else {
                // A cursor without a schema takes its IDs from the embedded questions.
                if (saved.optJSONArray("questionIDs") != null) return emptyList()
                val questions = saved.objects("questions")
                // A missing array fails, because null never equals a size.
                if (questions.size != saved.optJSONArray("questions")?.length()) return emptyList()
                // A question without an id gives a blank string, which the check below rejects.
                questions.map { it.optString("id") }
            }
            if (ids.isEmpty()) return emptyList()
            // Example: IDs [a, b, a] give 2 distinct against 3 entries, so the cursor is rejected.
            if (ids.any { it.isBlank() } || ids.distinct().size != ids.size) return emptyList()
            return ids
        }
    }
}
