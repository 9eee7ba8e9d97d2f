/*
 * Keeps a scope, course and day index beside the daily statistics summaries, and pages through a
 * course's days newest first. Create builds the table and backfills it once, guarded by a marker
 * row in snapshots. Replace rewrites one day's rows from its summary groups. Read joins the index
 * back to the summaries.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

object LearningActivityDays {
    private const val VERSION = "activityDaysVersion"

    fun create(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS activity_course_days(scope TEXT NOT NULL,course TEXT NOT NULL,day TEXT NOT NULL,PRIMARY KEY(scope,course,day))")
        db.execSQL("CREATE INDEX IF NOT EXISTS activity_course_days_replace ON activity_course_days(scope,day)")
        val exists = db.rawQuery("SELECT 1 FROM snapshots WHERE scope='__device__' AND key='$VERSION'", null).use { it.moveToFirst() }
        if (exists) return
        // Fill the index once from the stored day summaries.
        db.beginTransaction()
        try {
            db.rawQuery("SELECT scope,day,summary FROM activity_statistics_day", null).use { rows ->
                while (rows.moveToNext()) replace(db, rows.getString(0), rows.getString(1), JSONObject(rows.getString(2)))
            }
            // The marker is written inside the transaction, so a failed backfill leaves no marker
            // and runs again next time.
            db.execSQL("INSERT INTO snapshots VALUES ('__device__','$VERSION','1')")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun replace(db: SQLiteDatabase, scope: String, day: String, summary: JSONObject) {
        val groups = summary.optJSONArray("groups") ?: JSONArray()
        val courses = (0 until groups.length()).map { groups.getJSONObject(it).optString("courseID") }
            .filter(String::isNotEmpty).toSet().let { if (it.isEmpty()) emptySet() else it + "" }
        // Deleting first makes replace repeatable and drops courses that are no longer present.
        db.execSQL("DELETE FROM activity_course_days WHERE scope=? AND day=?", arrayOf(scope, day))
        for (course in courses) {
            db.execSQL("INSERT INTO activity_course_days VALUES (?,?,?)", arrayOf(scope, course, day))
        }
    }

    fun read(db: SQLiteDatabase, input: JSONObject): JSONObject {
        val scope = input.getString("scope")
        val course = input.optString("courseID")
        val before = input.optString("before").ifEmpty { "9999-12-31" }
        // Parsing only checks the bound; an ill-formed date throws.
        LocalDate.parse(before)
        val out = JSONArray()
        val summaries = JSONArray()
        var extra = false
        // One row beyond the page of 30 tells whether another page follows.
        db.rawQuery("""SELECT i.day,s.summary FROM activity_course_days i
            JOIN activity_statistics_day s ON s.scope=i.scope AND s.day=i.day
            WHERE i.scope=? AND i.course=? AND i.day<? ORDER BY i.day DESC LIMIT 31""",
            arrayOf(scope, course, before)).use { rows ->
            while (rows.moveToNext()) {
                if (out.length() == 30) { extra = true; break }
                out.put(rows.getString(0)); summaries.put(JSONObject(rows.getString(1)))
            }
        }
        val value = JSONObject().put("days", out).put("summaries", summaries)
            .put("nextBefore", if (extra) out.getString(29) else JSONObject.NULL)
        return JSONObject().put("ok", true).put("value", value.toString())
    }
}
