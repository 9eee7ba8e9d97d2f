/*
 * Keeps practice question bodies as JSON text in SQLite, keyed by scope, course, version and
 * question id, and serves batch reads and writes through one dispatcher. The table must be created
 * before execute runs. Execute parses the request, checks the shared fields and then branches on
 * the method name. Every failure surfaces as an exception from require, check or JSON parsing,
 * never as an error result.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

object LearningPracticeQuestions {
    /**
     * The composite key lets one question id exist separately for each scope, course and version.
     */
    fun create(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE IF NOT EXISTS practice_questions(" +
            "scope TEXT NOT NULL,course TEXT NOT NULL," +
            "version INTEGER NOT NULL,id TEXT NOT NULL,body TEXT NOT NULL," +
            "PRIMARY KEY(scope,course,version,id))",
    )

    fun execute(db: SQLiteDatabase, method: String, p: JSONObject): JSONObject {
        val owner = p.getString("scope")
        // The value field is itself a JSON string and is parsed a second time.
        val request = JSONObject(p.getString("value"))
        val course = request.getString("courseID")
        val version = request.getInt("version")
        require(owner.isNotBlank())
        // The opt type checks reject values that getString or getInt would coerce, such as a
        // numeric courseID or the string "3". The getDouble comparison rejects 2.5, which getInt
        // would truncate to 2.
        require(request.opt("courseID") is String && course.isNotBlank() &&
            request.opt("version") is Number && version > 0 &&
            request.getDouble("version") == version.toDouble())
        when (method) {
            "practiceQuestionsRead" -> {
                val ids = request.getJSONArray("ids")
                // A read asks for 1 to 32 ids, and seen.add returning false rejects a repeated id.
                require(ids.length() in 1..32)
                val seen = mutableSetOf<String>()
                val questions = JSONArray()
                for (index in 0 until ids.length()) {
                    val id = ids.getString(index)
                    require(ids.opt(index) is String && id.isNotBlank() && seen.add(id))
                    // A missing row makes check throw, so one absent id fails the whole read.
                    val body = db.rawQuery(
                        "SELECT body FROM practice_questions WHERE scope=? AND course=? AND version=? AND id=?",
                        arrayOf(owner, course, version.toString(), id),
                    ).use { cursor ->
                        check(cursor.moveToFirst())
                        cursor.getString(0)
                    }
                    // The stored body must carry the same id it is filed under.
                    check(JSONObject(body).getString("id") == id)
                    questions.put(JSONObject(body))
                }
                // The result value is JSON encoded as a string, matching how the request arrives.
                return JSONObject().put("ok", true).put(
                    "value",
                    JSONObject().put("courseID", course).put("version", version)
                        .put("questions", questions).toString(),
                )
            }
            "practiceQuestionsWrite" -> {
                val questions = request.getJSONArray("questions")
                require(questions.length() > 0)
                val seen = mutableSetOf<String>()
                // If any question throws, endTransaction runs without setTransactionSuccessful, so
                // every insert from this batch is rolled back.
                db.beginTransaction()
                try {
                    for (index in 0 until questions.length()) {
                        val source = questions.getJSONObject(index)
                        val id = source.getString("id")
                        val body = source.getString("body")
                        // opt("id") == id compares objects, so a numeric id inside the body never
                        // matches the string id.
                        require(source.opt("id") is String && source.opt("body") is String &&
                            id.isNotBlank() && seen.add(id) &&
                            JSONObject(body).opt("id") == id)
                        // A stored question must stay identical; only new ids are inserted.
                        val old = db.rawQuery(
                            "SELECT body FROM practice_questions WHERE scope=? AND course=? AND version=? AND id=?",
                            arrayOf(owner, course, version.toString(), id),
                        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                        // Resending an identical body is a no-op. Any textual difference, even
                        // reformatted JSON, throws and rolls back the batch.
                        check(old == null || old == body)
                        if (old == null) db.execSQL(
                            "INSERT INTO practice_questions VALUES (?,?,?,?,?)",
                            arrayOf<Any>(owner, course, version, id, body),
                        )
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return JSONObject().put("ok", true)
            }
            else -> throw IllegalArgumentException("Failed requirement.")
        }
    }
}
