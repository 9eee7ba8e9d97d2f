/*
 * Keeps a per-scope SQLite history of course days, task-to-activity mappings and daily scores, and
 * serves it back as JSON. create must run first to build or migrate the three tables. replace
 * loads a whole ready snapshot under its key and records its revision in the index, while task and
 * confirmed apply single updates on top of it. The private score helper decides whether a day's
 * stored score may be overwritten. read answers index-status, day-page and single-day queries from
 * these tables, joined with task_state and snapshots.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

object LearningHistoryStore {
  fun create(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS course_history_index(scope TEXT NOT NULL,key TEXT NOT NULL,revision INTEGER NOT NULL,PRIMARY KEY(scope,key))")
    db.execSQL("CREATE TABLE IF NOT EXISTS course_history_day(scope TEXT NOT NULL,course TEXT NOT NULL,generation INTEGER NOT NULL,day TEXT NOT NULL,score TEXT,sequence INTEGER NOT NULL DEFAULT -1,authoritative INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(scope,course,generation,day))")
    // Row index 1 of table_info is the column name, so found is true only when the authoritative
    // column already exists.
    val authoritative = db.rawQuery("PRAGMA table_info(course_history_day)", null).use { c -> var found = false; while (c.moveToNext()) { if (c.getString(1) == "authoritative") found = true }; found }
    // Older tables lack the authoritative column: add it and mark scores that match their own row.
    if (!authoritative) {
      // The ALTER and the backfill share one transaction, so an exception while parsing an old
      // score rolls back the new column too and the migration runs again on the next create.
      db.beginTransaction()
      try {
        db.execSQL("ALTER TABLE course_history_day ADD COLUMN authoritative INTEGER NOT NULL DEFAULT 0")
        db.rawQuery("SELECT scope,course,generation,day,score FROM course_history_day WHERE score IS NOT NULL", null).use { c ->
          while (c.moveToNext()) {
            val score = JSONObject(c.getString(4))
            // A row is marked authoritative only when its score names the same child (the last '|'
            // segment of scope), course and generation as the row itself; for example, scope
            // "a|c7" matches childID "c7".
            if (score.optString("childID") == c.getString(0).substringAfterLast('|') && score.optString("courseID") == c.getString(1) && score.optInt("generation", -1) == c.getInt(2)) db.execSQL("UPDATE course_history_day SET authoritative=1 WHERE scope=? AND course=? AND generation=? AND day=?", arrayOf(c.getString(0), c.getString(1), c.getInt(2), c.getString(3)))
          }
        }
        db.setTransactionSuccessful()
      } finally { db.endTransaction() }
    }
    db.execSQL("CREATE TABLE IF NOT EXISTS course_history_task(scope TEXT NOT NULL,key TEXT NOT NULL,course TEXT NOT NULL,generation INTEGER NOT NULL,id TEXT NOT NULL,activity TEXT NOT NULL,PRIMARY KEY(scope,key,id))")
    db.execSQL("CREATE INDEX IF NOT EXISTS course_history_activity ON course_history_task(scope,key,activity)")
    db.execSQL("CREATE INDEX IF NOT EXISTS course_history_task_update ON course_history_task(scope,id)")
  }

  /**
   * True only for an ISO date that parses and prints back unchanged, so a non-padded or impossible
   * date is rejected rather than normalised.
   */
  private fun date(value: String) = runCatching { LocalDate.parse(value).toString() == value }.getOrDefault(false)

  /**
   * Always ensures the day row exists, even with no score. An empty task means no task_state
   * revision check is made.
   */
  private fun score(db: SQLiteDatabase, scope: String, course: String, generation: Int, day: String, score: JSONObject?, task: String = "", revision: Int = -1) {
    if (!date(day)) return
    db.execSQL("INSERT OR IGNORE INTO course_history_day(scope,course,generation,day) VALUES (?,?,?,?)", arrayOf(scope, course, generation, day))
    if (score == null) return
    // A missing sequence reads as 0.
    val sequence = score.optInt("sequence")
    val authoritative = score.optString("childID") == scope.substringAfterLast('|') && score.optString("courseID") == course && score.optInt("generation", -1) == generation
    // A non-authoritative score replaces a non-authoritative one only when its sequence is at
    // least the stored one. An authoritative score replaces any non-authoritative one, but
    // replaces another authoritative one only with a strictly higher sequence (stored 5: incoming
    // 5 is dropped, 6 is written). A non-authoritative score never replaces an authoritative one.
    // With a task given, task_state must also hold that task at the given revision.
    db.execSQL("UPDATE course_history_day SET score=?,sequence=?,authoritative=? WHERE scope=? AND course=? AND generation=? AND day=? AND ((authoritative=0 AND (sequence<=? OR ?=1)) OR (authoritative=1 AND ?=1 AND sequence<?)) AND (?='' OR EXISTS (SELECT 1 FROM task_state s WHERE s.scope=? AND s.id=? AND s.revision=?))", arrayOf(score.toString(), sequence, if (authoritative) 1 else 0, scope, course, generation, day, sequence, if (authoritative) 1 else 0, if (authoritative) 1 else 0, sequence, task, scope, task, revision))
  }

  /**
   * Silently ignores a score without a course, with another child, or with a negative or missing
   * generation or sequence; the day itself is validated inside score.
   */
  fun confirmed(db: SQLiteDatabase, scope: String, value: JSONObject) {
    val course = value.optString("courseID").takeIf { it.isNotBlank() } ?: return
    if (value.optString("childID") != scope.substringAfterLast('|') || value.optInt("generation", -1) < 0 || value.optInt("sequence", -1) < 0) return
    score(db, scope, course, value.getInt("generation"), value.optString("day"), value)
  }

  fun task(db: SQLiteDatabase, scope: String, task: JSONObject) {
    val id = task.getString("id")
    // A reset deletes the task's mapping rows only while task_state holds this task at the given
    // revision; a missing revision becomes -1.
    if (task.optBoolean("isReset")) { db.execSQL("DELETE FROM course_history_task WHERE scope=? AND id=? AND EXISTS (SELECT 1 FROM task_state s WHERE s.scope=? AND s.id=? AND s.revision=?)", arrayOf(scope, id, scope, id, task.optInt("revision", -1))); return }
    // The completion timestamp becomes a calendar day at UTC+8. An absent or unparsable value
    // gives "", which the date filter below drops.
    val completed = runCatching { Instant.parse(task.optString("firstCompletedAt")).atOffset(ZoneOffset.ofHours(8)).toLocalDate().toString() }.getOrDefault("")
    // Each distinct valid day is added for every course and generation the task is mapped to, so a
    // task not yet mapped by replace adds no days.
    listOf(task.optString("day"), task.optString("makeupDay"), completed).filter(::date).distinct().forEach { db.execSQL("INSERT OR IGNORE INTO course_history_day(scope,course,generation,day) SELECT scope,course,generation,? FROM course_history_task WHERE scope=? AND id=?", arrayOf(it, scope, id)) }
    val point = task.optJSONObject("dailyScore")
    // The score carries the task id and revision, so it is only written while task_state still
    // matches.
    if (point != null && point.optString("childID") == scope.substringAfterLast('|') && point.optString("courseID") == task.optString("courseID") && point.optInt("generation", -1) >= 0 && point.optInt("sequence", -1) >= 0) score(db, scope, task.getString("courseID"), point.getInt("generation"), point.optString("day"), point, id, task.optInt("revision", -1))
  }

  /**
   * Returns 0 when there is no index row, which read reports as not ready.
   */
  fun revision(db: SQLiteDatabase, scope: String, key: String): Int = db.rawQuery("SELECT revision FROM course_history_index WHERE scope=? AND key=?", arrayOf(scope, key)).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

  fun replace(db: SQLiteDatabase, scope: String, key: String, value: String) {
    val source = JSONObject(value)
    if (!source.optBoolean("ready")) return
    val course = source.getString("courseID")
    val generation = source.getInt("generation")
    val version = source.getInt("version")
    val sourceRevision = source.getInt("revision")
    // Throws IllegalStateException on any mismatch. For course math, version 3 and generation 2,
    // the key must be "learning:math:3:2".
    check(source.getString("childID") == scope.substringAfterLast('|') && generation >= 0 && version > 0 && sourceRevision > 0 && key == "learning:$course:$version:$generation")
    // Only a strictly older snapshot is skipped; an equal revision is applied again.
    if (revision(db, scope, key) > sourceRevision) return
    // Clearing the key's mappings first makes tasks missing from the new snapshot disappear.
    db.execSQL("DELETE FROM course_history_task WHERE scope=? AND key=?", arrayOf(scope, key))
    val tasks = source.getJSONArray("tasks")
    for (index in 0 until tasks.length()) {
      val item = tasks.getJSONObject(index)
      val id = item.getString("id")
      val activity = item.getString("activity")
      db.execSQL("INSERT OR REPLACE INTO course_history_task VALUES (?,?,?,?,?,?)", arrayOf(scope, key, course, generation, id, activity))
      // Gives task_state rows that still have a negative generation the snapshot's generation.
      db.execSQL("UPDATE task_state SET generation=? WHERE scope=? AND id=? AND course=? AND generation<0", arrayOf(generation, scope, id, course))
    }
    val days = source.getJSONArray("days")
    // Scores here pass no task, so only the sequence and authority rule applies.
    for (index in 0 until days.length()) { val item = days.getJSONObject(index); score(db, scope, course, generation, item.getString("day"), item.optJSONObject("score")) }
    db.execSQL("INSERT OR REPLACE INTO course_history_index VALUES (?,?,?)", arrayOf(scope, key, sourceRevision))
  }

  fun read(db: SQLiteDatabase, method: String, input: JSONObject): JSONObject {
    val scope = input.getString("scope")
    val key = input.getString("key")
    // Needs only scope and key; the revision is returned as a string.
    if (method == "historyIndexStatus") return JSONObject().put("ok", true).put("value", revision(db, scope, key).toString())
    val course = input.getString("courseID")
    val generation = input.getInt("generation")
    check(key == "learning:$course:${input.getInt("version")}:$generation" && generation >= 0)
    val result = JSONObject().put("ready", revision(db, scope, key) > 0)
    if (method == "historyDayPage") {
      val today = input.getString("today"); check(date(today))
      // An empty before starts from today. Both bounds are exclusive, so today itself is never
      // listed.
      val before = input.optString("before").let { if (it.isEmpty()) today else it }; check(date(before))
      val days = JSONArray()
      var more = false
      // One extra row beyond the page of 30 tells whether another page follows.
      db.rawQuery("SELECT day,score FROM course_history_day WHERE scope=? AND course=? AND generation=? AND day<? AND day<? ORDER BY day DESC LIMIT 31", arrayOf(scope, course, generation.toString(), today, before)).use { c -> while (c.moveToNext()) { if (days.length() == 30) { more = true; break }; days.put(JSONObject().put("day", c.getString(0)).put("score", if (c.isNull(1)) JSONObject.NULL else JSONObject(c.getString(1)))) } }
      // nextBefore is the oldest day of a full page; sending it back as before continues with
      // strictly older days.
      result.put("days", days).put("nextBefore", if (more) days.getJSONObject(29).getString("day") else JSONObject.NULL)
    } else {
      val day = input.getString("day"); check(date(day)); check(date(input.getString("today"))); check(day < input.getString("today"))
      val fields = listOf("day", "completed_day", "makeup_day")
      // Builds a UNION of activities held by unretired tasks under this key whose state day,
      // completed day or makeup day equals the requested day.
      val activity = fields.joinToString(" UNION ") { "SELECT m.activity FROM task_state s JOIN course_history_task m ON m.scope=s.scope AND m.id=s.id AND m.course=s.course AND m.generation=s.generation WHERE s.scope=? AND s.course=? AND s.generation=? AND s.$it=? AND m.key=? AND NOT EXISTS (SELECT 1 FROM snapshots r WHERE r.scope=m.scope AND r.key='retiredTask:'||m.id)" }
      val tasks = JSONArray()
      val bindings = mutableListOf(scope, key)
      // Binding order follows the placeholders: scope and key for the outer query, then one group
      // of five for each of the three unioned selects.
      repeat(3) { bindings += listOf(scope, course, generation.toString(), day, key) }
      // Returns the state bodies of all unretired tasks under the key that share an activity with
      // a task falling on that day, ordered by task id.
      db.rawQuery("SELECT s.body FROM course_history_task m JOIN task_state s ON s.scope=m.scope AND s.id=m.id AND s.course=m.course AND s.generation=m.generation WHERE m.scope=? AND m.key=? AND m.activity IN ($activity) AND NOT EXISTS (SELECT 1 FROM snapshots r WHERE r.scope=m.scope AND r.key='retiredTask:'||m.id) ORDER BY m.id", bindings.toTypedArray()).use { c -> while (c.moveToNext()) tasks.put(JSONObject(c.getString(0))) }
      db.rawQuery("SELECT score FROM course_history_day WHERE scope=? AND course=? AND generation=? AND day=?", arrayOf(scope, course, generation.toString(), day)).use { c -> result.put("score", if (c.moveToFirst() && !c.isNull(0)) JSONObject(c.getString(0)) else JSONObject.NULL) }
      result.put("tasks", tasks)
    }
    // The result is sent as a JSON string inside value.
    return JSONObject().put("ok", true).put("value", result.toString())
  }
}
