/*
 * Writes a task detail JSON through LearningTaskCache, first merging it with the last known copy
 * of the same scope and id. When both copies describe the same paper, published first-attempt
 * results are carried into a makeup copy. When they share the exact revision, non-empty body
 * arrays are also carried into any empty slot of the incoming copy. The last known copy comes from
 * an in-memory map, then rawDetail, then load. After a successful write the merged text goes back
 * into the map, so later writes compare against it.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/** Preserves freshly downloaded sensitive material while persisting a metadata update. */
internal class LearningTaskWriter(private val db: SQLiteDatabase) {
  // Last written detail per (scope, id), so repeated writes need not reread it from the database.
  private val details = mutableMapOf<Pair<String, String>, String>()

  fun write(scope: String, id: String, value: String, recoverable: Boolean = false): Boolean {
    // Values for which LearningTaskCache.header returns null are rejected before any parsing or
    // write, and the method reports false.
    if (LearningTaskCache.header(scope, id, value) == null) return false
    val incoming = JSONObject(value)
    // A null from all three sources means there is nothing to merge, and the value is stored as
    // given.
    val previousValue = details[scope to id] ?: LearningTaskCache.rawDetail(db, scope, id) ?: LearningTaskCache.load(db, scope, id)
    val materialized =
      previousValue?.let {
        val previous = JSONObject(it)
        // Each field is wrapped in a one-element JSONArray and compared as text, so nested arrays
        // compare by content and two missing fields match each other.
        val samePaper =
          listOf("id", "childID", "courseID", "version", "questionIDs").all { field ->
            JSONArray().put(incoming.opt(field)).toString() == JSONArray().put(previous.opt(field)).toString()
          }
        var result = value
        // The previous revision must not be newer: previous 3 with incoming 4 passes, previous 5
        // with incoming 4 does not.
        if (samePaper && incoming.optString("phase") == "makeup" && incoming.optBoolean("firstComplete") && previous.optBoolean("firstComplete") && previous.optInt("revision") <= incoming.optInt("revision")) {
          // Previous first results come from a non-empty publishedFirstResults, or else from
          // results, but only when the previous phase was "complete".
          val previousFirstResults = previous.optJSONArray("publishedFirstResults")?.takeIf { it.length() > 0 } ?: previous.optJSONArray("results")?.takeIf { previous.optString("phase") == "complete" }
          val incomingFirstResults = incoming.optJSONArray("publishedFirstResults")
          if ((incomingFirstResults?.length() ?: 0) == 0 && previousFirstResults != null && previousFirstResults.length() > 0) {
            incoming.put("publishedFirstResults", previousFirstResults)
            // Points follow the same fallback, publishedFirstPoints first and points otherwise.
            incoming.put("publishedFirstPoints", previous.opt("publishedFirstPoints") ?: previous.opt("points"))
            result = incoming.toString()
          }
        }
        // Adds revision and phase to the paper fields, so differing copies get only the makeup
        // carry-over above.
        val sameRevision = samePaper && listOf("id", "childID", "courseID", "version", "revision", "phase", "questionIDs").all { field ->
          JSONArray().put(incoming.opt(field)).toString() == JSONArray().put(previous.opt(field)).toString()
        }
        if (!sameRevision) return@let result
        // Within an identical revision, carry over bodies that the incoming copy lacks.
        var preserved = false
        listOf("questions", "results", "materials", "gradingQuestions", "studyItems", "practiceQuestions", "publishedFirstResults").forEach { field ->
          val currentCount = incoming.optJSONArray(field)?.length() ?: 0
          val previousCount = previous.optJSONArray(field)?.length() ?: 0
          // Only an empty or absent incoming array is filled: incoming questions [] with 10
          // previous questions yields 10, while a non-empty incoming array always wins.
          if (currentCount == 0 && previousCount > 0) {
            incoming.put(field, previous.getJSONArray(field))
            preserved = true
          }
        }
        if (preserved) {
          // Once a body is carried over, the copy stops being a summary unless the previous copy
          // was itself summaryOnly.
          if (!previous.optBoolean("summaryOnly")) incoming.put("summaryOnly", false)
          incoming.toString()
        } else {
          result
        }
      } ?: value
    val updated = LearningTaskCache.write(db, scope, id, materialized, recoverable)
    // The map is refreshed only when the incoming revision is not older than the previous one, so
    // a late, older write cannot replace newer text there.
    if (updated && (previousValue == null || JSONObject(previousValue).optInt("revision") <= incoming.optInt("revision"))) {
      val summaryOnly = incoming.optBoolean("summaryOnly")
      val hasSensitiveBody =
        listOf("questions", "results", "gradingQuestions", "publishedFirstResults").any {
          (incoming.optJSONArray(it)?.length() ?: 0) > 0
        }
      // Summary-only copies with no questions, results, grading questions or first results leave
      // the map's existing entry in place.
      if (!summaryOnly || hasSensitiveBody) details[scope to id] = materialized
    }
    return updated
  }
}
