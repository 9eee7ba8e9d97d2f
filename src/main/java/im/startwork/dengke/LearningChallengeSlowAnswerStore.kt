/*
 * Keeps, per scope and per calendar day in UTC+8, a list of at most ten slowest answer entries in
 * the snapshots table. With method "slowSave", execute merges incoming entries into the stored
 * list inside a transaction. Any other method only reads and checks the stored list. valid checks
 * each entry and copies only the listed keys. readSnapshot accepts a missing row, a bare array, or
 * an object, and the reply adds a 300000 ms countdown from the last save.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

object LearningChallengeSlowAnswerStore {
    // Keys copied into each stored entry.
    private val fields: List<String> = listOf(
        "operationID", "childID", "courseID",
        "version", "generation", "taskID", "questionID", "round", "submittedAt", "elapsedMilliseconds"
    )
    // Calendar day of the instant in UTC+8.
    private fun day(at: String): String = Instant.parse(at).atOffset(ZoneOffset.ofHours(8)).toLocalDate().toString()
    /**
     * Throws IllegalArgumentException at the first failing entry, so one bad entry rejects the
     * whole batch.
     */
    private fun valid(scope: String, date: String, values: JSONArray): List<JSONObject> = (0 until values.length()).map { index ->
        val value = values.getJSONObject(index)
        // The childID must equal the text after the last '|' in scope.
        require(value.getString("childID") == scope.substringAfterLast('|'))
        require(day(value.getString("submittedAt")) == date)
        for (name in listOf("operationID", "courseID", "taskID", "questionID")) require(value.getString(name).isNotEmpty())
        require(value.getString("round") in listOf("first", "makeup"))
        require(value.getLong("elapsedMilliseconds") in 1L..86_400_000L)
        require(value.getInt("version") > 0 && value.getInt("generation") >= 0)
        JSONObject().also { allowed -> fields.forEach { allowed.put(it, value.get(it)) } }
    }

    fun execute(db: SQLiteDatabase, method: String, input: JSONObject): JSONObject {
        val scope: String = input.getString("scope")
        val slowWall = input.optLong("slowWall", System.currentTimeMillis())
        val supplied = input.optString("day")
        // With no day supplied, the day is derived from slowWall, which itself defaults to the
        // current clock.
        val day: String = if (supplied.isEmpty()) this.day(Instant.ofEpochMilli(slowWall).toString()) else supplied
        // Parsing throws on malformed text, and the round-trip check keeps the storage key in
        // canonical ISO form.
        require(LocalDate.parse(day).toString() == day)
        require(scope.substringAfterLast('|').isNotEmpty())
        val key = "challenge-slowest:$day"
        val payload: JSONObject = if (method == "slowSave") {
            db.beginTransaction()
            try {
                val current: JSONObject = readSnapshot(db, scope, key)
                val accepted: List<JSONObject> = valid(scope, day, current.getJSONArray("entries"))
                // Stored entries come first, so distinctBy keeps the stored copy of a duplicate
                // operationID. The sort puts the slowest first and breaks ties by earlier
                // submittedAt, then operationID.
                val candidate: List<JSONObject> = (accepted + valid(scope, day, input.getJSONArray("entries")))
                    .distinctBy { it.getString("operationID") }
                    .sortedWith(compareByDescending<JSONObject> { it.getLong("elapsedMilliseconds") }
                        .thenBy { it.getString("submittedAt") }
                        .thenBy { it.getString("operationID") })
                    .take(10)
                // Writes only when the kept list differs as text. Otherwise current is returned
                // unchanged, and lastSavedAt is not refreshed.
                val result: JSONObject = if (candidate.map { it.toString() } != accepted.map { it.toString() }) {
                    val stored: JSONObject = JSONObject()
                        .put("entries", JSONArray(candidate))
                        .put("lastSavedAt", Instant.ofEpochMilli(slowWall).toString())
                    db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,?,?)", arrayOf(scope, key, stored.toString()))
                    stored
                } else current
                // Any require failure above skips this line, so endTransaction rolls back.
                db.setTransactionSuccessful()
                result
            } finally { db.endTransaction() }
        } else readSnapshot(db, scope, key).also { valid(scope, day, it.getJSONArray("entries")) }
        val saved = payload.optString("lastSavedAt").takeIf(String::isNotEmpty)?.let { Instant.parse(it).toEpochMilli() }
        return JSONObject().put("ok", true).put("day", day)
            .put("entries", payload.getJSONArray("entries"))
            .put("lastSavedAt", payload.optString("lastSavedAt"))
            .put("remainingMilliseconds", if (saved == null) 300_000L else (300_000L - (slowWall - saved).coerceAtLeast(0L)).coerceAtLeast(0L))
    }
    private fun readSnapshot(database: SQLiteDatabase, scope: String, key: String): JSONObject {
        val encoded = database.rawQuery("SELECT value FROM snapshots WHERE scope=? AND key=?", arrayOf(scope, key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else ""
        }
        if (encoded.isEmpty()) return JSONObject().put("entries", JSONArray())
        // The bare-array form carries no lastSavedAt, so the countdown reports the full 300000.
        if (encoded.startsWith("[")) return JSONObject().put("entries", JSONArray(encoded))
        return JSONObject(encoded)
    }
}
