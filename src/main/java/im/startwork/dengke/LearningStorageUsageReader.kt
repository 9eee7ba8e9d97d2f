/*
 * Measures how much storage the learning data takes and returns the totals as one JSON object.
 * Byte counts for database content come from queries that all run inside one transaction. File
 * sizes for the database files, media folders and cache folders come from the recursive `bytes`
 * walk. When a cutoff is given, the reclaimable figures from `LearningHistoryCleanup.usage` are
 * merged into the same result.
 */
package im.startwork.dengke

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.nio.file.Files
import org.json.JSONObject

object LearningStorageUsageReader {
  /**
   * Symbolic links count as zero, so the walk never follows a link out of the tree. A missing path
   * also counts zero. A directory sums its children recursively, and `checkNotNull` throws when
   * `listFiles` returns null, for example on an unreadable directory.
   */
  fun bytes(file: File): Long =
    when {
      Files.isSymbolicLink(file.toPath()) -> 0L
      !file.exists() -> 0L
      file.isFile -> file.length()
      else -> checkNotNull(file.listFiles()).sumOf(::bytes)
    }

  fun read(
    context: Context,
    database: SQLiteDatabase,
    name: String,
    scope: String,
    cutoff: String = "",
    protected: Set<String> = emptySet(),
  ): JSONObject {
    var courseBytes = 0L
    var temporaryBytes = 0L
    var detailBytes = 0L
    var recordBytes = 0L
    var usage = JSONObject()
    // All the queries share one transaction, which `endTransaction` in `finally` always closes,
    // even when a `check` throws.
    database.beginTransactionNonExclusive()
    try {
      // One pass over snapshots gives three sums. Keys starting `course:` are counted in every
      // scope. Keys starting `task:` and `answer-meta:` count only for the given scope. Casting to
      // BLOB makes `length` return bytes, not characters. `COALESCE` turns an empty sum into 0, so
      // the single result row always has a number.
      database.rawQuery(
        "SELECT " +
          "COALESCE(SUM(CASE WHEN substr(key,1,7)='course:' THEN length(CAST(value AS BLOB)) ELSE 0 END),0), " +
          "COALESCE(SUM(CASE WHEN scope=? AND substr(key,1,5)='task:' THEN length(CAST(value AS BLOB)) ELSE 0 END),0), " +
          "COALESCE(SUM(CASE WHEN scope=? AND substr(key,1,12)='answer-meta:' THEN length(CAST(value AS BLOB)) ELSE 0 END),0) " +
          "FROM snapshots",
        arrayOf(scope, scope),
      ).use { cursor ->
        check(cursor.moveToFirst())
        courseBytes = cursor.getLong(0)
        detailBytes = cursor.getLong(1)
        recordBytes = cursor.getLong(2)
      }
      recordBytes += database.rawQuery(
        "SELECT COALESCE(SUM(length(CAST(payload AS BLOB))),0) FROM operations WHERE scope=?",
        arrayOf(scope),
      ).use { cursor ->
        check(cursor.moveToFirst())
        cursor.getLong(0)
      }
      detailBytes += database.rawQuery(
        "SELECT COALESCE(SUM(length(CAST(body AS BLOB))),0) FROM task_detail WHERE scope=?",
        arrayOf(scope),
      ).use { cursor ->
        check(cursor.moveToFirst())
        cursor.getLong(0)
      }
      // Querying a table that does not exist throws, so the optional `practice_questions` table is
      // looked up in `sqlite_master` first.
      val hasPracticeTable = database.rawQuery(
        "SELECT 1 FROM sqlite_master WHERE type='table' AND name='practice_questions'",
        null,
      ).use { cursor -> cursor.moveToFirst() }
      if (hasPracticeTable) {
        courseBytes += database.rawQuery("SELECT COALESCE(SUM(length(CAST(body AS BLOB))),0) FROM practice_questions", null).use { cursor ->
          check(cursor.moveToFirst())
          cursor.getLong(0)
        }
      }
      // Without a cutoff, `usage` stays empty, so the result reports "" for `cutoffDay` and 0 for
      // the two reclaimable fields.
      if (cutoff.isNotEmpty()) usage = LearningHistoryCleanup.usage(database, scope, cutoff, protected)
      database.setTransactionSuccessful()
    } finally {
      database.endTransaction()
    }
    val databasePath = context.getDatabasePath(name)
    // The main file and its sidecar files are summed. Any that are absent add 0.
    val databaseBytes = listOf("", "-wal", "-shm", "-journal")
      .sumOf { suffix -> bytes(File(databasePath.path + suffix)) }
    val mediaBytes = listOf("course-images", "course-covers", "course-audio", "course-video")
      .sumOf { name -> bytes(File(context.filesDir, name)) }
    temporaryBytes += bytes(File(context.cacheDir, "report-exports"))
    temporaryBytes += bytes(File(context.cacheDir, "document-import"))
    return JSONObject()
      .put("databaseBytes", databaseBytes)
      .put("courseBytes", courseBytes)
      .put("mediaBytes", mediaBytes)
      .put("temporaryBytes", temporaryBytes)
      .put("detailBytes", detailBytes)
      .put("recordBytes", recordBytes)
      .put("cutoffDay", usage.optString("cutoffDay"))
      .put("reclaimableCount", usage.optInt("reclaimableCount"))
      .put("reclaimableBytes", usage.optLong("reclaimableBytes"))
  }
}
