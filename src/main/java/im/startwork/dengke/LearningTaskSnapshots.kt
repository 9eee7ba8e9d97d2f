/*
 * Rewrites home and learning snapshots so that full task JSON is written out through
 * LearningTaskWriter and replaced by headers from LearningTaskCache. compact parses a snapshot and
 * checks that it belongs to the scope's child, the text after the last '|'. For learning snapshots
 * it also checks that the key matches course, version and generation, then swaps each qualifying
 * task via store; anything it cannot verify is returned unchanged. create runs once per database,
 * guarded by a '__device__' marker row, and compacts every existing container snapshot inside one
 * transaction.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONObject

internal object LearningTaskSnapshots {
    /**
     * Matches the SQL filter in create, where substr(key,1,9)='learning:' covers the same prefix.
     */
    fun container(key: String): Boolean = key == "home" || key.startsWith("learning:")

    // Replaces cached task bodies in home and learning snapshots with their headers.
    fun compact(
        db: SQLiteDatabase,
        scope: String,
        key: String,
        value: String,
        writer: LearningTaskWriter,
        cache: Boolean = true
    ): String {
        // Non-JSON values are returned untouched.
        val root = try {
            JSONObject(value)
        } catch (e: Exception) {
            return value
        }
        if (key == "home") {
            val home = root.optJSONObject("snapshot") ?: return value
            val tasks = home.optJSONArray("tasks") ?: return value
            // Example: scope "a|b|c1" requires childID "c1".
            if (home.optString("childID") != scope.substringAfterLast('|')) return value
            val compacted = JSONArray()
            for (index in 0 until tasks.length()) {
                val summary = tasks.optJSONObject(index)
                // Non-object task entries are kept as they were.
                compacted.put(
                    summary?.let { store(scope, cache, writer, db, it) } ?: tasks.get(index)
                )
            }
            home.put("tasks", compacted)
            home.optJSONArray("dailyScores")?.let { scores ->
                for (index in 0 until scores.length()) {
                    // Non-object score entries are skipped.
                    LearningHistoryStore.confirmed(db, scope, scores.optJSONObject(index) ?: continue)
                }
            }
        } else {
            val entries = root.optJSONArray("entries") ?: return value
            // Defaults to -1, so a missing generation fails the generation < 0 test.
            val generation = root.optInt("generation", -1)
            // Version must be a whole number ≥1 and generation ≥0; the key must be built from
            // them, e.g. courseID "c1", version 2, generation 5 gives "learning:c1:2:5".
            if (
                !integer(root, "version", 1) ||
                !integer(root, "generation", 0) ||
                root.optString("childID") != scope.substringAfterLast('|') ||
                generation < 0 ||
                key != "learning:${root.optString("courseID")}:" +
                "${root.optInt("version")}:$generation"
            ) return value
            for (index in 0 until entries.length()) {
                val entry = entries.optJSONObject(index) ?: continue
                // Entries whose json does not parse, is not a task, or has a mismatched key or
                // course are left unchanged.
                val item = try {
                    JSONObject(entry.optString("json"))
                } catch (e: Exception) {
                    continue
                }
                val task = item.optJSONObject("task") ?: continue
                if (
                    item.optString("kind") != "task" ||
                    entry.optString("key") != "task:${task.optString("id")}" ||
                    task.optString("courseID") != root.optString("courseID")
                ) continue
                item.put("task", store(scope, cache, writer, db, task, generation))
                entry.put("json", item.toString())
            }
        }
        // create writes back whenever this differs from the input, which re-serialization alone
        // can cause.
        return root.toString()
    }

    private fun store(
        scope: String,
        cache: Boolean,
        writer: LearningTaskWriter,
        database: SQLiteDatabase,
        value: JSONObject,
        generation: Int? = null
    ): JSONObject {
        val taskID = value.optString("id")
        val raw = value.toString()
        // Without a header the task stays whole and nothing is written.
        val header = LearningTaskCache.header(scope, taskID, raw) ?: return value
        // With cache on, a failed write throws IllegalStateException; inside create this ends the
        // transaction without success, rolling it back.
        check(!cache || writer.write(scope, taskID, raw))
        // Only task_state rows with a negative generation adopt the snapshot's generation; rows
        // that already have one are untouched.
        if (generation != null && generation >= 0) {
            database.execSQL(
                "UPDATE task_state SET generation=? WHERE scope=? AND id=? AND generation<0",
                arrayOf(generation, scope, taskID)
            )
        }
        return JSONObject(header)
    }

    /**
     * Accepts only Number values that are finite, within minimum..Int.MAX_VALUE and whole: 2.0
     * passes, 2.5 fails because toInt gives 2, and the string "2" fails the cast.
     */
    private fun integer(value: JSONObject, name: String, minimum: Int): Boolean {
        val number = value.opt(name) as? Number ?: return false
        val double = number.toDouble()
        return double.isFinite() && double in minimum.toDouble()..2147483647.0 &&
            double == number.toInt().toDouble()
    }

    fun create(db: SQLiteDatabase) {
        db
            .rawQuery(
                "SELECT 1 FROM snapshots " +
                    "WHERE scope='__device__' AND key='taskContainersVersion'",
                null
            )
            .use { if (it.moveToFirst()) return }
        db.beginTransaction()
        try {
            // Keys are collected and the cursor is closed before any updates; each value is then
            // re-read by scope and key.
            val rows = db
                .rawQuery(
                    "SELECT scope,key FROM snapshots " +
                        "WHERE key='home' OR substr(key,1,9)='learning:' ORDER BY rowid",
                    null
                )
                .use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) {
                            add(cursor.getString(0) to cursor.getString(1))
                        }
                    }
                }
            val writer = LearningTaskWriter(db)
            for ((scope, key) in rows) {
                val value = db
                    .rawQuery(
                        "SELECT value FROM snapshots WHERE scope=? AND key=?",
                        arrayOf(scope, key)
                    )
                    .use { cursor ->
                        check(cursor.moveToFirst())
                        cursor.getString(0)
                    }
                val compacted = compact(db, scope, key, value, writer)
                if (compacted != value) {
                    db.execSQL(
                        "UPDATE snapshots SET value=? WHERE scope=? AND key=?",
                        arrayOf(compacted, scope, key)
                    )
                }
            }
            // The marker is inserted in the same transaction, so a failed migration leaves no
            // marker and runs again next time.
            db.execSQL(
                "INSERT INTO snapshots VALUES ('__device__','taskContainersVersion','1')"
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
