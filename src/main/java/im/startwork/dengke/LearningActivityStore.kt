/*
 * Turns foreground time into per-day usage records in SQLite and stores answer counts beside them.
 * Each `transition` call closes the time owned by the previous Context. It places that time on the
 * wall clock, splits it at UTC+8 midnights and merges each piece into hashed daily rows, all
 * inside one transaction that also feeds LearningStatisticsWriter. A row stays pending while
 * confirmed<revision, and acknowledgements raise confirmed. Fully confirmed rows other than usage
 * totals then move to activity_history, and the activity_all view reads both tables.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.StringReader
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatterBuilder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Local store of learning activity usage records and answer counts. */
class LearningActivityStore {
  /**
   * Identity that elapsed time is charged to; a null owner means nothing accumulates until the
   * next active transition.
   */
  private data class Context(
    val scope: String,
    val child: String,
    val course: String,
    val activity: String,
    val generation: Int
  )

  /**
   * Wall-clock span from start to end in milliseconds that never crosses a UTC+8 midnight.
   */
  private data class Segment(val owner: Context, val start: Long, val end: Long)

  private var owner: Context? = null
  /**
   * Wall time and uptime captured together at the last transition; the next call measures from
   * this pair.
   */
  private var wall = 0L
  private var uptime = 0L
  /**
   * Holds segments until a commit succeeds; if the transaction throws, they stay here and are
   * written by the next call.
   */
  private val unsaved = mutableListOf<Segment>()

  fun transition(db: SQLiteDatabase, input: JSONObject): JSONObject {
    val now = input.getLong("activityWall")
    val nowUptime = input.getLong("activityUptime")
    owner?.let { prior ->
      var block = wall
      // Elapsed time comes from the uptime clock, so wall-clock jumps are ignored. Example: uptime
      // grew 10,000 ms with idle excess 3,000 gives 7,000 ms. A negative excess counts as 0 and
      // the result is never negative.
      val spent = (nowUptime - uptime - input.optLong("activityIdleExcess").coerceAtLeast(0)).coerceAtLeast(0)
      val end = wall + spent
      // Split the elapsed span at each midnight in UTC+8.
      while (block < end) {
        // Next UTC+8 midnight in UTC milliseconds. Example: block at 15:00 UTC is 23:00 in UTC+8,
        // so next is 16:00 UTC, and a 15:00–17:00 span becomes 15:00–16:00 and 16:00–17:00.
        val next = minOf(end, (Math.floorDiv(block + 8L * 60 * 60 * 1000, DAY) + 1) * DAY - 8L * 60 * 60 * 1000)
        unsaved += Segment(prior, block, next)
        block = next
      }
    }
    // When "active" is missing or false the owner is cleared and the next call adds no time.
    val next = if (input.optBoolean("active")) Context(
      input.getString("scope"),
      input.getString("childID"),
      input.optString("courseID"),
      input.optString("activity"),
      input.optInt("learningGeneration")
    ) else null
    owner = next
    wall = now
    uptime = nowUptime
    db.beginTransaction()
    try {
      // The device ID is looked up, or created, only when there is something to write, so creating
      // it joins the same transaction.
      val device = if (unsaved.isEmpty()) "" else device(db)
      val statistics = LearningStatisticsWriter(db)
      unsaved.forEach { delta ->
        include(db, device, delta.owner, delta.start, delta.end, true, statistics)
        // Each segment is written twice: once as the app-wide record and once as the course
        // activity record.
        include(db, device, delta.owner, delta.start, delta.end, false, statistics)
      }
      statistics.save()
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
    unsaved.clear()
    return JSONObject().put("ok", true)
  }

  /**
   * Dispatches on the method name. Unrecognised names fall through to the final query, which reads
   * activity_all rows whose day is at least start and before end.
   */
  fun read(db: SQLiteDatabase, method: String, input: JSONObject): JSONObject {
    val scope = input.getString("scope")
    val records = JSONArray()
    if (method == "activityStatisticsRead") {
      return JSONObject().put("ok", true).put(
        "value",
        LearningStatisticsPeriods.read(db, scope, input.getString("period"), input.getString("day")).toString()
      )
    }
    if (method == "activityTotals") {
      return JSONObject().put("ok", true).put("value", LearningStatisticsWriter.read(db, scope, input.getString("courseID")).toString())
    }
    if (method == "activityStatisticsSave") {
      db.beginTransaction()
      try {
        LearningStatisticsWriter(db).let {
          it.remote(scope, JSONObject(input.getString("value")))
          it.save()
        }
        if (input.has("cacheKey")) {
          // A key without this prefix makes require throw, so the transaction ends unsuccessful
          // and the statistics saved above roll back too.
          require(input.getString("cacheKey").startsWith("parentStatistics:"))
          db.execSQL(
            "INSERT OR REPLACE INTO snapshots VALUES (?,?,?)",
            arrayOf<Any>(scope, input.getString("cacheKey"), input.getString("cacheValue"))
          )
        }
        db.setTransactionSuccessful()
      } finally {
        db.endTransaction()
      }
      return JSONObject().put("ok", true).put("records", records)
    }
    if (method == "activityAck") {
      db.beginTransaction()
      try {
        val acknowledged = input.getJSONArray("records")
        for (offset in 0 until acknowledged.length()) {
          val item = acknowledged.getJSONObject(offset)
          val operation = item.getString("operationID")
          // confirmed only rises, and only when the stored revision is at least the acknowledged
          // one. Example: stored 3 and acked 2 gives confirmed 2, which is still pending; acked 4
          // against stored 3 changes nothing. A missing usageRevision counts as 1.
          db.execSQL(
            "UPDATE activity_records SET confirmed=MAX(confirmed,?) WHERE scope=? AND id=? AND revision>=?",
            arrayOf<Any>(item.optInt("usageRevision", 1), scope, operation, item.optInt("usageRevision", 1))
          )
          // Moves the row to history at once if this acknowledgement made it fully confirmed.
          archiveConfirmed(db, "scope=? AND id=?", arrayOf(scope, operation))
        }
        db.setTransactionSuccessful()
      } finally {
        db.endTransaction()
      }
      return JSONObject().put("ok", true).put("records", records)
    }
    val pending = method == "activityPending"
    // The pending branch returns at most 50 unconfirmed rows from activity_records, ordered by day
    // and id.
    db.rawQuery(
      "SELECT payload FROM ${if (pending) "activity_records" else "activity_all"} WHERE scope=?" +
        if (pending) " AND confirmed<revision ORDER BY day,id LIMIT 50"
        else " AND day>=? AND day<? ORDER BY day,id",
      if (pending) arrayOf(scope) else arrayOf(scope, input.getString("start"), input.getString("end"))
    ).use { cursor -> while (cursor.moveToNext()) records.put(JSONObject(cursor.getString(0))) }
    return JSONObject().put("ok", true).put("records", records)
  }

  /**
   * Device ID kept under the reserved "__device__" scope and created once; every later operation
   * hash uses the same value.
   */
  private fun device(db: SQLiteDatabase): String {
    val stored = db.rawQuery("SELECT value FROM snapshots WHERE scope='__device__' AND key='activityDeviceID'", null)
      .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "" }
    if (stored.isNotEmpty()) return stored
    return UUID.randomUUID().toString().also {
      db.execSQL("INSERT INTO snapshots VALUES ('__device__','activityDeviceID',?)", arrayOf(it))
    }
  }

  private fun include(
    db: SQLiteDatabase,
    device: String,
    owner: Context,
    start: Long,
    end: Long,
    app: Boolean,
    statistics: LearningStatisticsWriter
  ) {
    val course = if (app) "" else owner.course
    val activity = if (app) "app" else owner.activity
    // The app record is always written; the activity record is skipped when the course or the
    // activity is empty.
    if (!app && (course.isEmpty() || activity.isEmpty())) return
    val generation = if (app) 0 else owner.generation
    // All segments from the same device, child, course, generation, activity and UTC+8 day share
    // one ID and merge into one row. Fields are joined with the unit separator character.
    val operation = sha256(listOf(device, owner.child, course, generation.toString(), day(start), activity).joinToString("\u001F"))
    val old = db.rawQuery(
      "SELECT payload FROM activity_records WHERE scope=? AND id=?",
      arrayOf(owner.scope, operation)
    ).use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null }
    // Each merge bumps the revision, which makes the row pending again until it is acknowledged.
    val revision = (old?.optInt("usageRevision") ?: 0) + 1
    // The summed time is capped at one day.
    val elapsed = minOf(DAY, (old?.optLong("elapsedMilliseconds") ?: 0) + end - start)
    val record = JSONObject()
      .put("operationID", operation)
      .put("deviceID", device)
      .put("childID", owner.child)
      .put("courseID", course)
      .put("activity", activity)
      .put("questionID", "usage")
      .put("measurement", "usageTotal")
      .put("learningGeneration", generation)
      .put("usageRevision", revision)
      .put("elapsedMilliseconds", elapsed)
      .put("startedAt", old?.getString("startedAt") ?: formatInstant(start))
      .put("submittedAt", maxOf(old?.getString("submittedAt") ?: "", formatInstant(end)))
    // A plain REPLACE would reset confirmed; the subquery carries over the prior value, or 0 for a
    // new row.
    db.execSQL(
      "INSERT OR REPLACE INTO activity_records(scope,id,day,payload,revision,confirmed) VALUES (?,?,?,?,?,COALESCE((SELECT confirmed FROM activity_records WHERE scope=? AND id=?),0))",
      arrayOf(owner.scope, operation, day(start), record.toString(), revision, owner.scope, operation)
    )
    // The statistics writer sees the merged row, including the accumulated elapsed time.
    statistics.include(owner.scope, record)
  }

  companion object {
    /**
     * Always prints exactly three fraction digits, so the strings sort in time order, which the
     * maxOf on submittedAt relies on.
     */
    private val iso = DateTimeFormatterBuilder().appendInstant(3).toFormatter()
    private const val DAY = 24L * 60 * 60 * 1000

    /**
     * Also needs a snapshots table with three columns, which this method does not create.
     */
    fun create(db: SQLiteDatabase) {
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS activity_records(" +
          "scope TEXT NOT NULL,id TEXT NOT NULL,day TEXT NOT NULL,payload TEXT NOT NULL," +
          "revision INTEGER NOT NULL,confirmed INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(scope,id))"
      )
      db.execSQL("CREATE INDEX IF NOT EXISTS activity_day ON activity_records(scope,day)")
      // Partial index covering the pending query's filter and ordering.
      db.execSQL("CREATE INDEX IF NOT EXISTS activity_pending ON activity_records(scope,day,id) WHERE confirmed<revision")
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS activity_history(" +
          "scope TEXT NOT NULL,id TEXT NOT NULL,day TEXT NOT NULL,payload TEXT NOT NULL," +
          "revision INTEGER NOT NULL,confirmed INTEGER NOT NULL,PRIMARY KEY(scope,id))"
      )
      db.execSQL("CREATE INDEX IF NOT EXISTS activity_history_day ON activity_history(scope,day)")
      db.execSQL(
        "CREATE VIEW IF NOT EXISTS activity_all AS " +
          "SELECT scope,id,day,payload FROM activity_records UNION ALL " +
          "SELECT scope,id,day,payload FROM activity_history"
      )
      LearningStatisticsWriter.create(db)
      migrateHistory(db)
    }

    /**
     * Runs the full archive once; the marker row is written in the same transaction, so a failure
     * leaves it to run again.
     */
    private fun migrateHistory(db: SQLiteDatabase) {
      db.beginTransaction()
      try {
        val migrated = db.rawQuery(
          "SELECT 1 FROM snapshots WHERE scope='__device__' AND key='activityHistoryVersion'",
          null
        ).use { cursor -> cursor.moveToFirst() }
        if (!migrated) {
          archiveConfirmed(db)
          db.execSQL("INSERT INTO snapshots VALUES ('__device__','activityHistoryVersion','1')")
        }
        db.setTransactionSuccessful()
      } finally {
        db.endTransaction()
      }
    }

    /**
     * selection is spliced into the SQL text, and the default "1" matches every row. Rows are
     * copied to history and then deleted one rowid at a time.
     */
    private fun archiveConfirmed(db: SQLiteDatabase, selection: String = "1", args: Array<String>? = null) {
      val ids = db.rawQuery(
        "SELECT rowid,payload FROM activity_records WHERE confirmed>=revision AND ($selection)",
        args
      ).use { cursor ->
        buildList { while (cursor.moveToNext()) if (archivable(cursor.getString(1))) add(cursor.getLong(0)) }
      }
      if (ids.isEmpty()) return
      db.compileStatement(
        "INSERT INTO activity_history SELECT scope,id,day,payload,revision,confirmed FROM activity_records WHERE rowid=?"
      ).use { copy ->
        db.compileStatement("DELETE FROM activity_records WHERE rowid=?").use { drop ->
          ids.forEach { id ->
            copy.bindLong(1, id)
            copy.execute()
            drop.bindLong(1, id)
            drop.executeUpdateDelete()
          }
        }
      }
    }

    // Usage totals stay in activity_records; only a well-formed payload with another measurement is archived.
    private fun archivable(payload: String): Boolean = try {
      // Streams the payload and uses only the first "measurement" key. A non-string measurement
      // does not count as a total. Trailing content or malformed JSON returns false, which keeps
      // the row in activity_records.
      JsonReader(StringReader(payload)).use { reader ->
        reader.beginObject()
        var total = false
        var known = false
        while (reader.hasNext()) {
          if (reader.nextName() == "measurement" && !known) {
            known = true
            if (reader.peek() == JsonToken.STRING) total = reader.nextString() == "usageTotal"
            else reader.skipValue()
          } else reader.skipValue()
        }
        reader.endObject()
        !total && reader.peek() == JsonToken.END_DOCUMENT
      }
    } catch (e: IOException) { false } catch (e: IllegalStateException) { false }

    /**
     * Stores an answer count under a caller-given ID. This method opens no transaction of its own.
     */
    fun count(db: SQLiteDatabase, scope: String, id: String, input: JSONObject, wall: Long) {
      // Built from a parsed copy, so the caller's object is not changed.
      val value = JSONObject(input.toString())
        .put("operationID", id)
        .put("measurement", "answerCount")
        .put("elapsedMilliseconds", 0)
        .put("submittedAt", formatInstant(wall))
      // The scope's last '|' segment must equal childID.
      require(value.getString("childID") == scope.substringAfterLast('|'))
      val old = db.rawQuery("SELECT payload FROM activity_all WHERE scope=? AND id=?", arrayOf(scope, id))
        .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
      // An existing ID, live or archived, is never overwritten; its identifying fields must match,
      // or check throws IllegalStateException.
      if (old == null) db.execSQL(
        "INSERT INTO activity_records(scope,id,day,payload,revision) VALUES (?,?,?,?,1)",
        arrayOf<Any>(scope, id, day(wall), value.toString())
      ) else JSONObject(old).let { prior ->
        listOf("childID", "courseID", "questionID", "activity", "taskID").forEach {
          check(prior.optString(it) == value.optString(it))
        }
      }
      val statistics = LearningStatisticsWriter(db)
      // Uses the stored payload when one exists, so the first submission's values are what is
      // counted.
      statistics.include(scope, if (old == null) value else JSONObject(old))
      statistics.save()
    }

    private fun formatInstant(value: Long): String = iso.format(Instant.ofEpochMilli(value))

    /**
     * ISO date in UTC+8, so string comparison matches date order in the day range query.
     */
    private fun day(value: Long): String =
      Instant.ofEpochMilli(value).atOffset(ZoneOffset.ofHours(8)).toLocalDate().toString()

    /**
     * 64 lowercase hex characters.
     */
    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
  }
}
