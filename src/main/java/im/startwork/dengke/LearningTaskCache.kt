/*
 * Caches learning task JSON in SQLite as two rows per scope and id: a summary in task_state, with
 * the content arrays emptied and indexed columns for course, generation, activity and dates, and
 * the full body in task_detail, keyed to the same revision. create builds the tables once, then
 * moves legacy "task:" snapshot rows across in a single transaction. write validates each task,
 * never lowers a stored revision, and asks LearningHistoryCleanup whether the detail may be
 * stored. load joins both rows and lays the summary's fields over the detail, so callers get back
 * one merged document.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

object LearningTaskCache {
    // 教学包内容数组；摘要中清空为 []，完整内容保存在 task_detail。
    private val contentKeys = listOf(
        "questions", "results", "materials", "gradingQuestions", "studyItems",
        "practiceQuestions", "activityTasks", "publishedFirstResults"
    )

    /**
     * Returns true only for a Number that is finite, whole, at least minimum and at most
     * Int.MAX_VALUE. With minimum 1, 3.0 passes, while 2.5, NaN and the string "3" fail.
     */
    private fun integer(value: Any?, minimum: Int): Boolean {
        val number = value as? Number ?: return false
        return number.toDouble().isFinite() && number.toDouble() >= minimum &&
            number.toDouble() <= Int.MAX_VALUE && number.toInt().toDouble() == number.toDouble()
    }

    /**
     * Keeps the text only if it parses as an ISO local date and prints back identically, so
     * non-canonical or invalid input becomes the empty string stored in the day columns.
     */
    private fun date(value: String): String {
        return try { LocalDate.parse(value).toString().takeIf { it == value }.orEmpty() } catch (_: Exception) { "" }
    }

    private fun completed(value: String): String {
        // 把 ISO 瞬时值按 UTC+8 换算为 yyyy-MM-dd 日期。
        return try { Instant.parse(value).atOffset(ZoneOffset.ofHours(8)).toLocalDate().toString() } catch (_: Exception) { "" }
    }

    /**
     * This is the validator shared by header, write and create. The text after the scope's last
     * '|' must equal childID; a scope without '|' is compared whole. Malformed JSON yields null.
     */
    private fun task(scope: String, id: String, value: String): JSONObject? {
        return try {
            JSONObject(value).takeIf {
                it.optString("id") == id && id.isNotBlank() && it.optString("childID") == scope.substringAfterLast('|') &&
                    it.optString("courseID").isNotBlank() && integer(it.opt("version"), 1) && integer(it.opt("revision"), 0) &&
                    listOf("study", "first", "makeup", "complete").contains(it.optString("phase"))
            }
        } catch (_: Exception) { null }
    }

    /**
     * Produces the summary body stored in task_state, which is also what load returns when no
     * matching detail exists.
     */
    fun header(scope: String, id: String, value: String): String? = task(scope, id, value)?.also { decoded ->
        contentKeys.forEach { decoded.put(it, JSONArray()) }
        decoded.put("summaryOnly", true)
        decoded.put("challengeContinuation", "")
    }?.toString()

    fun create(db: SQLiteDatabase) {
        LearningHistoryStore.create(db)
        LearningHistoryCleanup.create(db)
        db.execSQL("CREATE TABLE IF NOT EXISTS task_state(scope TEXT NOT NULL,id TEXT NOT NULL,course TEXT NOT NULL,version INTEGER NOT NULL,generation INTEGER NOT NULL,activity TEXT NOT NULL,day TEXT NOT NULL,completed_day TEXT NOT NULL,makeup_day TEXT NOT NULL,revision INTEGER NOT NULL,body TEXT NOT NULL,PRIMARY KEY(scope,id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS task_detail(scope TEXT NOT NULL,id TEXT NOT NULL,revision INTEGER NOT NULL,body TEXT NOT NULL,PRIMARY KEY(scope,id))")
        listOf("day", "completed_day", "makeup_day").forEach {
            db.execSQL("CREATE INDEX IF NOT EXISTS task_state_$it ON task_state(scope,course,generation,$it)")
        }
        db.execSQL("CREATE INDEX IF NOT EXISTS task_state_activity ON task_state(scope,course,version,generation,activity)")
        // The marker row makes the migration run once. It relies on the snapshots table already
        // existing.
        if (db.rawQuery("SELECT 1 FROM snapshots WHERE scope='__device__' AND key='taskCacheVersion'", null).use { it.moveToFirst() }) return
        db.beginTransaction()
        try {
            // 旧快照行在同一事务内迁移并删除；任一失败都会整体回滚。
            val rows = db.rawQuery("SELECT scope,key FROM snapshots WHERE substr(key,1,5)='task:' ORDER BY rowid", null).use {
                buildList {
                    while (it.moveToNext()) add(it.getString(0) to it.getString(1).substring(5))
                }
            }
            rows.forEach { (scope, id) ->
                val legacy = checkNotNull(db.snapshotText(scope, "task:$id"))
                // Legacy rows that fail validation stay in snapshots untouched.
                if (task(scope, id, legacy) != null) {
                    check(write(db, scope, id, legacy))
                    // A stored revision lower than the legacy one throws, and the throw rolls back
                    // the whole migration.
                    check(load(db, scope, id)?.let { JSONObject(it).optInt("revision") >= JSONObject(legacy).optInt("revision") } == true)
                    db.execSQL("DELETE FROM snapshots WHERE scope=? AND key=?", arrayOf(scope, "task:$id"))
                }
            }
            db.execSQL("INSERT INTO snapshots VALUES ('__device__','taskCacheVersion','1')")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun write(
        db: SQLiteDatabase, scope: String, id: String, value: String,
        recoverable: Boolean = false
    ): Boolean {
        // Invalid input returns false before any transaction is opened.
        val state = task(scope, id, value) ?: return false
        val rank = state.getInt("revision")
        // Joining the caller's transaction keeps create's migration atomic. The method only
        // commits a transaction it opened itself.
        val inTransaction = db.inTransaction()
        if (!inTransaction) db.beginTransaction()
        try {
            val summary = checkNotNull(header(scope, id, value))
            // Uses activityAssignment.id, falling back to dailyAssignment.id when the first is
            // absent or empty.
            val activityID =
                (state.optJSONObject("activityAssignment")?.optString("id") ?: "")
                    .ifEmpty {
                    state.optJSONObject("dailyAssignment")?.optString("id").orEmpty()
                }
            // Vocabulary tasks store a JSON array pairing activityID (or day) with
            // vocabularyActivity, for example ["a1","v"]. Other kinds store the task id.
            val actual = if (state.optString("kind") == "vocabulary") {
                JSONArray(listOf(activityID.ifEmpty { state.optString("day") }, state.optString("vocabularyActivity"))).toString()
            } else {
                id
            }
            // This value is null when neither field holds a valid integer of at least 0, which
            // lets the SQL COALESCE fall back.
            val generation = state.opt("learningGeneration")?.takeIf { integer(it, 0) }
                ?: state.opt("generation")?.takeIf { integer(it, 0) }
            // 已有更高 revision 的行时不覆盖；未给出 generation 时沿用旧行的值，否则为 -1。
            db.execSQL(
                "INSERT OR REPLACE INTO task_state SELECT ?,?,?,?,COALESCE(?,(SELECT generation FROM task_state WHERE scope=? AND id=?),-1),?,?,?,?,?,? " +
                    "WHERE NOT EXISTS (SELECT 1 FROM task_state WHERE scope=? AND id=? AND revision>?)",
                arrayOf(
                    scope, id, state.getString("courseID"), state.getInt("version"), generation, scope, id,
                    actual, date(state.optString("day")), completed(state.optString("firstCompletedAt")),
                    date(state.optString("makeupDay")), rank, summary, scope, id, rank
                )
            )
            // A summary-only header with empty arrays counts as having no content, so writing a
            // header back never replaces the stored detail.
            val withContent = !state.optBoolean("summaryOnly") || contentKeys.any { (state.optJSONArray(it)?.length() ?: 0) > 0 }
            if (recoverable && withContent) LearningHistoryCleanup.recovered(db, scope, id, rank)
            // If cleanup reports the task as cleared at this rank, the detail is not stored;
            // recoverable writes skip that check.
            if (
                withContent &&
                (recoverable || !LearningHistoryCleanup.cleared(db, scope, id, rank))
            ) {
                // Skipped when either table holds a higher revision. For example, with state at 5
                // and an incoming 4, nothing changes, yet write still returns true.
                db.execSQL(
                    "INSERT OR REPLACE INTO task_detail SELECT ?,?,?,? " +
                        "WHERE NOT EXISTS (SELECT 1 FROM task_state WHERE scope=? AND id=? AND revision>?) " +
                        "AND NOT EXISTS (SELECT 1 FROM task_detail WHERE scope=? AND id=? AND revision>?)",
                    arrayOf(scope, id, rank, value, scope, id, rank, scope, id, rank)
                )
            }
            db.execSQL("DELETE FROM snapshots WHERE scope=? AND key=?", arrayOf(scope, "task:$id"))
            LearningHistoryStore.task(db, scope, state)
            if (!inTransaction) db.setTransactionSuccessful()
        } finally {
            if (!inTransaction) db.endTransaction()
        }
        return true
    }

    fun load(db: SQLiteDatabase, scope: String, id: String): String? {
        // char(31) joins both bodies into one text. The LEFT JOIN gives an empty detail when no
        // detail exists at the summary's revision.
        val rows = db.singleText(
            "SELECT s.body || char(31) || COALESCE(d.body, '') " +
                "FROM task_state s LEFT JOIN task_detail d ON d.scope=s.scope AND d.id=s.id AND d.revision=s.revision " +
                "WHERE s.scope=? AND s.id=?",
            scope, id
        ) ?: return null
        val header = rows.substringBefore('\u001f')
        val detail = rows.substringAfter('\u001f')
        if (detail.isEmpty()) return header
        val task = JSONObject(detail)
        val current = JSONObject(header)
        // 内容数组和摘要标记保留详情中的值，其余字段以摘要为准。
        val protected = contentKeys + listOf("summaryOnly", "challengeContinuation")
        var changed = false
        // The keys are copied to a list before removal, because the JSON object is mutated while
        // they are iterated.
        task.keys().asSequence().toList().forEach { key ->
            if (key !in protected && !current.has(key)) {
                task.remove(key)
                changed = true
            }
        }

        current.keys().forEach { key ->
            if (key !in protected) {
                val currentValue = current.get(key)
                // Values are compared by serialising each one wrapped in an array, so nested
                // objects and arrays compare by their text.
                if (!task.has(key) || JSONArray().put(task.opt(key)).toString() != JSONArray().put(currentValue).toString()) {
                    task.put(key, currentValue)
                    changed = true
                }
            }
        }
        // The stored detail string is returned as is when nothing differs, which avoids
        // reserialising it.
        return if (changed) task.toString() else detail
    }

    /**
     * Unlike load, this returns the detail body whatever its revision.
     */
    internal fun rawDetail(db: SQLiteDatabase, scope: String, id: String): String? {
        return db.singleText("SELECT body FROM task_detail WHERE scope=? AND id=?", scope, id)
    }


    /**
     * Returns -1 when no summary row exists. Stored revisions are always at least 0.
     */
    fun revision(db: SQLiteDatabase, scope: String, id: String): Int {
        return db.rawQuery("SELECT revision FROM task_state WHERE scope=? AND id=?", arrayOf(scope, id)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else -1
        }
    }

}
