/*
 * Finds old, finished task details in one scope and deletes them from SQLite, keeping a
 * per-revision recovery record. A revision becomes eligible only after recovered registers it.
 * candidates then filters by cutoff day, pending operations, non-empty drafts and state JSON.
 * usage reports what would be reclaimed. clear deletes the rows and marks them cleared inside one
 * transaction. Both validate the cutoff first.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object LearningHistoryCleanup {
  // task_recovery 中 cleared=0 的题目版本才会被列为可清理对象。
  fun create(db: SQLiteDatabase) { db.execSQL("CREATE TABLE IF NOT EXISTS task_recovery(scope TEXT NOT NULL,id TEXT NOT NULL,revision INTEGER NOT NULL,cleared INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(scope,id))") }

  /**
   * INSERT OR REPLACE resets cleared to 0. The EXISTS guard makes the call a no-op unless that
   * exact revision is in task_state.
   */
  fun recovered(db: SQLiteDatabase, scope:String,id:String,revision:Int) { db.execSQL("INSERT OR REPLACE INTO task_recovery SELECT ?,?,?,0 WHERE EXISTS(SELECT 1 FROM task_state WHERE scope=? AND id=? AND revision=?)",arrayOf(scope,id,revision,scope,id,revision)) }

  /**
   * True only for this exact revision, so a cleared older revision does not count for a newer one.
   */
  fun cleared(db: SQLiteDatabase, scope:String,id:String,revision:Int): Boolean = db.rawQuery("SELECT 1 FROM task_recovery WHERE scope=? AND id=? AND revision=? AND cleared=1",arrayOf(scope,id,"$revision")).use { it.moveToFirst() }

  private fun validate(cutoff:String, today:LocalDate) {
    // The cutoff must round-trip unchanged through LocalDate, so only canonical ISO text passes.
    // It must also fall no later than today minus three months; otherwise require throws
    // IllegalArgumentException.
    require(cutoff == LocalDate.parse(cutoff).toString() && !LocalDate.parse(cutoff).isAfter(today.minusMonths(3)))
  }

  /**
   * The day comparisons rely on ISO date strings sorting chronologically. An empty completed or
   * makeup day passes, but an empty day excludes the row. Drafts whose value is '' or '{}' do not
   * block.
   */
  private fun candidates(db:SQLiteDatabase,scope:String,cutoff:String,protected:Set<String>): List<Pair<String,Long>> =
    db.rawQuery("""
      SELECT d.id, length(CAST(d.body AS BLOB)), s.body
      FROM task_detail d
      JOIN task_state s ON s.scope=d.scope AND s.id=d.id AND s.revision=d.revision
      JOIN task_recovery r ON r.scope=d.scope AND r.id=d.id AND r.revision=d.revision AND r.cleared=0
      WHERE d.scope=? AND s.day<>'' AND s.day<?
          AND (s.completed_day='' OR s.completed_day<?) AND (s.makeup_day='' OR s.makeup_day<?)
          AND NOT EXISTS(SELECT 1 FROM operations o WHERE o.scope=d.scope AND o.task_id=d.id AND o.state<>'accepted')
          AND NOT EXISTS(SELECT 1 FROM snapshots x WHERE x.scope=d.scope
              AND substr(x.key,1,length('draft:'||d.id||':'))='draft:'||d.id||':' AND x.value NOT IN ('','{}'))
    """.trimIndent(),arrayOf(scope,cutoff,cutoff,cutoff)).use {c ->
      buildList {
        while(c.moveToNext()){
          val id=c.getString(0); if (id in protected) continue
          // Unparsable state JSON just skips the row instead of failing the whole scan.
          val obj=try{JSONObject(c.getString(2))}catch(e:JSONException){continue}
          // A flag counts as off when it is missing, null, false or numerically zero, so a
          // localPending of 0 passes but 1 or the string "false" blocks.
          fun off(k:String)=obj.opt(k)==null||obj.opt(k)==JSONObject.NULL||obj.opt(k)==false||(obj.opt(k) is Number&&(obj.opt(k) as Number).toDouble()==0.0)
          if(obj.optString("phase")=="complete"&&off("localPending")&&off("isReset")) add(id to c.getLong(1))
        }
      }
    }

  fun usage(db:SQLiteDatabase,scope:String,cutoff:String,protected:Set<String>,today:LocalDate=LocalDate.now(ZoneId.of("Asia/Shanghai"))): JSONObject {
    validate(cutoff,today); val items=candidates(db,scope,cutoff,protected)
    // reclaimableBytes sums the byte length of each candidate's detail body.
    return JSONObject().put("cutoffDay",cutoff).put("reclaimableCount",items.size).put("reclaimableBytes",items.sumOf{it.second})
  }

  fun clear(db:SQLiteDatabase,scope:String,cutoff:String,protected:Set<String>,today:LocalDate=LocalDate.now(ZoneId.of("Asia/Shanghai"))): JSONObject {
    validate(cutoff,today); db.beginTransaction(); try{
      val ids=candidates(db,scope,cutoff,protected)
      // Deletes by scope and id regardless of revision, so every detail row for the id goes and
      // all its recovery rows become cleared.
      for((id,_) in ids){ db.execSQL("DELETE FROM task_detail WHERE scope=? AND id=?",arrayOf(scope,id)); db.execSQL("UPDATE task_recovery SET cleared=1 WHERE scope=? AND id=?",arrayOf(scope,id)) }
      // If any statement throws, endTransaction runs without the success mark and the deletes roll
      // back.
      db.setTransactionSuccessful(); return JSONObject().put("ok",true).put("ids",JSONArray(ids.map{it.first}))
    } finally { db.endTransaction() }
  }
}
