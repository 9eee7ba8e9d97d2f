/*
 * Stores a learning app's local state in SQLite and exposes it through one JSON method dispatcher.
 * Most scoped data lives in two tables: a per-scope key/value table called snapshots, and an
 * operations queue whose rows move from pending to accepted, conflict or retired. Task values pass
 * through cacheTask, which blocks retired tasks and keeps older revisions from overwriting newer
 * ones. Retirement markers written by saveConfiguration then block later drafts, staging and task
 * caching for those IDs. Methods that do several writes run them in one transaction, so a thrown
 * check or JSON error rolls them all back.
 */
package im.startwork.dengke

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Schema version is fixed at 1 and onUpgrade does nothing, so any schema change to the two core
 * tables never reaches existing installs through the upgrade path.
 */
class Journal(private val context: Context, private val databaseName: String = "learning.sqlite") :
    SQLiteOpenHelper(context, databaseName, null, 1) {
    private val activity = LearningActivityStore()

    override fun onOpen(db: SQLiteDatabase) {
        // onOpen runs after onCreate on every open, so the helper stores' tables are set up before
        // execute can reach them, even on databases created earlier.
        super.onOpen(db); LearningActivityStore.create(db); LearningTaskCache.create(db); LearningTaskSnapshots.create(db)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Keys carry prefixes that other methods match on: task:, draft:<taskID>:,
        // retiredTask:<taskID> and answer-meta:<operationID>.
        db.execSQL("CREATE TABLE snapshots(scope TEXT NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY(scope,key))")
        // The composite key (scope,id) lets stage detect a resent operation instead of creating a
        // duplicate.
        db.execSQL("CREATE TABLE operations(scope TEXT NOT NULL, id TEXT NOT NULL, task_id TEXT NOT NULL, payload TEXT NOT NULL, state TEXT NOT NULL DEFAULT 'pending', PRIMARY KEY(scope,id))")
    }

    /**
     * FULL makes SQLite sync to disk on each commit, trading write speed for durability of the
     * journal.
     */
    override fun onConfigure(db: SQLiteDatabase) { db.execSQL("PRAGMA synchronous=FULL") }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    private fun isRetired(db: SQLiteDatabase, scope: String, id: String): Boolean =
        db.rawQuery("SELECT 1 FROM snapshots WHERE scope=? AND key=?", arrayOf(scope, "retiredTask:$id")).use { it.moveToFirst() }

    /**
     * The prefix 'retiredTask:' is 12 characters, so substr(key,13) turns the key retiredTask:abc
     * into abc.
     */
    private fun retiredTasks(db: SQLiteDatabase, scope: String): List<String> =
        db.rawQuery("SELECT substr(key,13) FROM snapshots WHERE scope=? AND substr(key,1,12)='retiredTask:'", arrayOf(scope)).use {
            buildList { while (it.moveToNext()) add(it.getString(0)) }
        }

    /**
     * Writes are dropped for retired tasks and for values whose revision is older than the highest
     * revision already held in either the task cache or a legacy task: snapshot.
     */
    private fun cacheTask(db: SQLiteDatabase, scope: String, id: String, value: String, writer: LearningTaskWriter) {
        if (isRetired(db, scope, id)) return
        val legacyValue = db.rawQuery("SELECT value FROM snapshots WHERE scope=? AND key=?", arrayOf(scope, "task:$id")).use { if (it.moveToFirst()) it.getString(0) else "" }
        // Skips the write when a newer revision is already stored.
        try {
            // Example: the cache holds revision 3 and the legacy row holds 5, so existing is 5. An
            // incoming revision 4 is skipped, while 5 or higher is written. A value without a
            // revision counts as 0, and a parse error skips the check entirely so the write goes
            // ahead.
            val existing = maxOf(LearningTaskCache.revision(db, scope, id), JSONObject(legacyValue.ifEmpty { "{}" }).optInt("revision", -1))
            if (existing > JSONObject(value).optInt("revision")) return
        } catch (e: Exception) {}
        // The snapshots fallback is used only when the writer returns false, and even then the row
        // is written only if task_state has no row for this task.
        if (!writer.write(scope, id, value)) db.execSQL("INSERT OR REPLACE INTO snapshots SELECT ?,?,? WHERE NOT EXISTS (SELECT 1 FROM task_state WHERE scope=? AND id=?)", arrayOf(scope, "task:$id", value, scope, id))
    }

    /**
     * Returns ok:true plus any result fields, and throws on unknown methods or missing required
     * parameters rather than returning an error object.
     */
    fun execute(method: String, params: JSONObject): JSONObject {
        val response = JSONObject().put("ok", true)
        if (method == "uuid") return response.put("value", UUID.randomUUID().toString())
        val db = writableDatabase
        val writer = LearningTaskWriter(db)
        // These delegated methods are handled before scope is read, so they do not need a scope
        // parameter.
        if (method in listOf("historyIndexStatus", "historyDayPage", "historyDayTasks")) return LearningHistoryStore.read(db, method, params)
        if (method == "activityDayPage") return LearningActivityDays.read(db, params)
        if (method in listOf("slowRead", "slowSave")) return LearningChallengeSlowAnswerStore.execute(db, method, params)
        if (method == "activityTransition") return activity.transition(db, params)
        if (method in listOf("practiceQuestionsRead", "practiceQuestionsWrite")) { LearningPracticeQuestions.create(db); return LearningPracticeQuestions.execute(db, method, params) }
        if (method in listOf("activityPending", "activityRead", "activityAck", "activityTotals", "activityStatisticsSave", "activityStatisticsRead")) return activity.read(db, method, params)
        // Every method below this point needs scope, and getString throws when it is absent.
        val scope = params.getString("scope")
        // History details named in protectedIDs are never counted or cleared.
        val protected = (params.optJSONArray("protectedIDs") ?: JSONArray()).let { ids -> (0 until ids.length()).map { ids.getString(it) }.toSet() }
        when (method) {
            "settleBatch", "cacheTasks" -> {
                // The whole batch commits or rolls back together, so a bad task entry also cancels
                // the operation settlements.
                db.beginTransaction()
                try {
                    val tasks = params.getJSONArray("tasks")
                    for (i in 0 until tasks.length()) tasks.getJSONObject(i).let { cacheTask(db, scope, it.getString("id"), it.getString("value"), writer) }
                    if (method == "settleBatch") {
                        val ids = params.getJSONArray("ids")
                        // Only pending rows become accepted; conflict or retired rows are left as
                        // they are.
                        for (i in 0 until ids.length()) db.execSQL("UPDATE operations SET state='accepted' WHERE scope=? AND id=? AND state='pending'", arrayOf(scope, ids.getString(i)))
                    }
                    db.setTransactionSuccessful()
                } finally { db.endTransaction() }
                return response
            }
            "save" -> {
                val key = params.getString("key")
                // SQLite MAX compares the stored and incoming values as text, with a missing row
                // treated as the empty string. If the stored value is b and the incoming value is
                // a, b is kept.
                if (key == "reportListSeen") db.execSQL("INSERT OR REPLACE INTO snapshots(scope,key,value) SELECT ?,?,MAX(COALESCE((SELECT value FROM snapshots WHERE scope=? AND key=?),''),?)", arrayOf(scope, key, scope, key, params.getString("value")))
                else if (key.startsWith("task:")) cacheTask(db, scope, key.removePrefix("task:"), params.getString("value"), writer)
                else if (LearningTaskSnapshots.container(key)) {
                    db.beginTransaction()
                    try {
                        db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,?,?)", arrayOf(scope, key, LearningTaskSnapshots.compact(db, scope, key, params.getString("value"), writer)))
                        db.setTransactionSuccessful()
                    } finally { db.endTransaction() }
                } else if (key.startsWith("draft:")) {
                    // A key such as draft:42:notes is checked against task 42, and a draft for a
                    // retired task is silently dropped.
                    if (!isRetired(db, scope, key.substringAfter("draft:").substringBefore(':'))) db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,?,?)", arrayOf(scope, key, params.getString("value")))
                } else db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,?,?)", arrayOf(scope, key, params.getString("value")))
            }
            "load" -> {
                val key = params.getString("key")
                // Task keys are answered from the task cache first; substring(5) strips task:, and
                // the snapshots row is read only when the cache has nothing.
                val derived = if (key.startsWith("task:")) LearningTaskCache.load(db, scope, key.substring(5)) else null
                if (derived != null) return response.put("value", derived)
                db.rawQuery("SELECT value FROM snapshots WHERE scope=? AND key=?", arrayOf(scope, key)).use {
                    // A missing key yields an empty string rather than an error.
                    return response.put("value", if (it.moveToFirst()) it.getString(0) else "")
                }
            }
            "storageUsage" -> return response.put("value", LearningStorageUsageReader.read(context, db, databaseName, scope, params.optString("before"), protected).toString())
            "clearHistoryDetails" -> return LearningHistoryCleanup.clear(db, scope, params.getString("before"), protected)
            "saveHistoryIndex" -> { db.beginTransaction(); try { LearningHistoryStore.replace(db, scope, params.getString("key"), params.getString("value")); db.setTransactionSuccessful() } finally { db.endTransaction() } }
            "stage" -> {
                db.beginTransaction(); try {
                    val taskID = params.getString("taskID")
                    // check(false) throws IllegalStateException, which aborts the transaction so
                    // nothing is staged for a retired task.
                    if (isRetired(db, scope, taskID)) check(false)
                    // INSERT OR IGNORE plus the check below makes staging idempotent. Resending
                    // the same id with the same task and payload succeeds while the row is still
                    // pending, but a different payload, or a row already accepted, throws and
                    // rolls back.
                    db.execSQL("INSERT OR IGNORE INTO operations(scope,id,task_id,payload) VALUES (?,?,?,?)", arrayOf(scope, params.getString("id"), params.getString("taskID"), params.getString("payload")))
                    db.rawQuery("SELECT task_id,payload,state FROM operations WHERE scope=? AND id=?", arrayOf(scope, params.getString("id"))).use {
                        check(it.moveToFirst() && it.getString(0) == params.getString("taskID") && it.getString(1) == params.getString("payload") && it.getString(2) == "pending")
                    }
                    // Activity counting shares this transaction, so it is undone if staging fails.
                    // The wall time defaults to the current clock.
                    if (params.has("activityRecord")) LearningActivityStore.count(db, scope, params.getString("id"), params.getJSONObject("activityRecord"), params.optLong("activityWall", System.currentTimeMillis()))
                    // The first metadata stored for an operation wins, because later stages of the
                    // same id are ignored.
                    if (params.has("metadata")) db.execSQL("INSERT OR IGNORE INTO snapshots VALUES (?,?,?)", arrayOf(scope, "answer-meta:${params.getString("id")}", params.getString("metadata")))
                    if (params.has("cursorKey")) db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,?,?)", arrayOf(scope, params.getString("cursorKey"), params.getString("cursorValue")))
                    db.setTransactionSuccessful()
                } finally { db.endTransaction() }
            }
            "settle" -> { db.beginTransaction(); try { cacheTask(db, scope, params.getString("taskID"), params.getString("value"), writer); db.execSQL("UPDATE operations SET state='accepted' WHERE scope=? AND id=? AND state='pending'", arrayOf(scope, params.getString("id"))); db.setTransactionSuccessful() } finally { db.endTransaction() } }
            "conflict" -> db.execSQL("UPDATE operations SET state='conflict' WHERE scope=? AND id=? AND state='pending'", arrayOf(scope, params.getString("id")))
            "saveLearning" -> {
                // The snapshot, history index and settlements for one learning save are committed
                // together.
                db.beginTransaction(); try {
                    db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,?,?)", arrayOf(scope, params.getString("key"), LearningTaskSnapshots.compact(db, scope, params.getString("key"), params.getString("value"), writer)))
                    if (params.has("historyIndex")) LearningHistoryStore.replace(db, scope, params.getString("key"), params.getString("historyIndex"))
                    val ids = params.getJSONArray("ids"); for (i in 0 until ids.length()) db.execSQL("UPDATE operations SET state='accepted' WHERE scope=? AND id=? AND state='pending'", arrayOf(scope, ids.getString(i)))
                    db.setTransactionSuccessful()
                } finally { db.endTransaction() }
            }
            "saveConfiguration" -> {
                db.beginTransaction(); try {
                    // Retired IDs only grow: the existing markers are merged with the snapshot's
                    // rebuiltTaskIDs.
                    val root = JSONObject(params.getString("value")); val snapshot = root.getJSONObject("snapshot"); val ids = retiredTasks(db, scope).toMutableSet()
                    (snapshot.optJSONArray("rebuiltTaskIDs") ?: JSONArray()).let { var index = 0; while (index < it.length()) { ids.add(it.getString(index)); index++ } }
                    // For each retired ID this writes the marker, retires its open operations and
                    // deletes its drafts. The trailing colon in the draft prefix keeps draft:12:
                    // from matching draft:123:.
                    for (id in ids) { db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,?,?)", arrayOf(scope, "retiredTask:$id", "1")); db.execSQL("UPDATE operations SET state='retired' WHERE scope=? AND task_id=? AND state IN ('pending','conflict')", arrayOf(scope, id)); "draft:$id:".let { prefix -> db.execSQL("DELETE FROM snapshots WHERE scope=? AND substr(key,1,?)=?", arrayOf(scope, prefix.length, prefix)) } }
                    // The stored snapshot lists the full retired set, not just the IDs sent in
                    // this call.
                    snapshot.put("rebuiltTaskIDs", JSONArray(ids.toList()))
                    // Retired tasks are removed from the saved home snapshot and are not cached;
                    // the remaining tasks go through the revision check one by one.
                    val kept = JSONArray(); snapshot.getJSONArray("tasks").let { var index = 0; while (index < it.length()) { val task = it.getJSONObject(index); if (task.getString("id") !in ids) { cacheTask(db, scope, task.getString("id"), task.toString(), writer); kept.put(task) }; index++ } }
                    snapshot.put("tasks", kept)
                    // A separate retiredTasks row keeps the same ID list outside the home
                    // snapshot.
                    db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,?,?)", arrayOf(scope, "retiredTasks", JSONObject().put("ids", JSONArray(ids.toList())).toString()))
                    db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,?,?)", arrayOf(scope, "home", LearningTaskSnapshots.compact(db, scope, "home", root.toString(), writer, cache = false)))
                    // The pending parent course change is reset to an empty object, not deleted.
                    if (params.optBoolean("clearParentChange")) db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,?,?)", arrayOf(scope, "pendingParentCourseChange", "{}"))
                    // A renamed course is carried into the home snapshots of the family's other children.
                    LearningCourseNames.persistOthers(db, scope, params)
                    // Returning inside try still runs finally, which commits because the
                    // transaction was marked successful first.
                    db.setTransactionSuccessful(); return response
                } finally { db.endTransaction() }
            }
            "journal", "pending" -> {
                // journal lists operations in every state, while pending keeps only unsettled
                // ones.
                val items = JSONArray(); val filter = if (method == "pending") " AND o.state='pending'" else ""
                // The LEFT JOIN attaches each operation's answer-meta snapshot, and rowid order
                // returns operations in insertion order.
                db.rawQuery("SELECT o.id,o.task_id,o.payload,o.state,s.value FROM operations o LEFT JOIN snapshots s ON s.scope=o.scope AND s.key='answer-meta:'||o.id WHERE o.scope=?$filter ORDER BY o.rowid", arrayOf(scope)).use {
                    // Metadata fields form the base object, and id, taskID, payload and state are
                    // then written over any metadata keys with the same names.
                    while (it.moveToNext()) items.put(JSONObject(it.getString(4) ?: "{}").put("id", it.getString(0)).put("taskID", it.getString(1)).put("payload", it.getString(2)).put("state", it.getString(3)))
                }
                return response.put("items", items)
            }
            else -> error("Unsupported operation")
        }
        // Methods that only write fall through to here and return just ok:true.
        return response
    }
}
