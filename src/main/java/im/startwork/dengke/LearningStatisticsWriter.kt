/*
 * Builds per-day learning summaries and per-course running totals in SQLite from local activity
 * records and remote daily summaries. Days are loaded lazily into an in-memory cache keyed by
 * scope and day; include adds local records, remote replaces a day's baseline, and save merges
 * every cached day and writes the results. Course totals are never recomputed from scratch: save
 * adds the difference between each day's newly merged summary and the summary stored before. The
 * companion creates the tables and, once per device, rebuilds everything from stored records and
 * snapshots inside a single transaction.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

internal class LearningStatisticsWriter(private val db: SQLiteDatabase) {

    /**
     * The baseline is the summary the merge starts from, previous is the merged summary stored
     * before this writer ran and is used only for deltas, and records are keyed by operationID.
     */
    private data class Day(
        val scope: String, val day: String, var baseline: JSONObject,
        val previous: JSONObject, val records: MutableMap<String, JSONObject>
    )

    /**
     * Insertion order is kept, so save processes days in the order they were first loaded.
     */
    private val days = linkedMapOf<Pair<String, String>, Day>()
    /**
     * One earliest day per scope; a later remote value for the same scope overwrites an earlier
     * one.
     */
    private val earliest = linkedMapOf<String, String>()

    /**
     * On a cache miss, reads the stored baseline and summary plus all records for the scope and
     * day; with no stored row both start as empty(day). Cached objects are then mutated by include
     * and remote.
     */
    private fun load(scope: String, day: String): Day = days.getOrPut(scope to day) {
        var baseline = empty(day); var summary = empty(day)
        db.rawQuery(
            "SELECT baseline,summary FROM activity_statistics_day WHERE scope=? AND day=?",
            arrayOf(scope, day)
        ).use { if (it.moveToFirst()) {
            baseline = JSONObject(it.getString(0)); summary = JSONObject(it.getString(1))
        } }
        val records = linkedMapOf<String, JSONObject>()
        db.rawQuery(
            "SELECT id,payload FROM activity_records WHERE scope=? AND day=?", arrayOf(scope, day)
        ).use { while (it.moveToNext()) records[it.getString(0)] = JSONObject(it.getString(1)) }
        Day(scope, day, baseline, summary, records)
    }

    fun include(scope: String, record: JSONObject) {
        // Usage totals are placed by when they started, all other records by when they were
        // submitted.
        val timestamp = when (record.optString("measurement")) {
            "usageTotal" -> "startedAt"
            else -> "submittedAt"
        }
        // Records are bucketed by calendar day in UTC+8.
        val day = Instant.parse(record.getString(timestamp))
            .atOffset(ZoneOffset.ofHours(8)).toLocalDate().toString()
        // Keyed by operationID, so including the same operation twice keeps only the later copy; a
        // copy is stored, so later changes to the caller's object are not seen.
        load(scope, day).records[record.getString("operationID")] = JSONObject(record.toString())
    }

    fun remote(scope: String, value: JSONObject) {
        val floor = value.optString("earliestDay")
        // A floor that does not look like yyyy-MM-dd is ignored and any earlier value stays.
        if (floor.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) earliest[scope] = floor
        objects(value, "dailySummaries").forEach {
            val day = it.getString("day")
            // A badly shaped day fails require and an impossible one such as month 13 fails
            // LocalDate.parse; either exception stops the remaining summaries.
            require(day.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))); LocalDate.parse(day)
            // The baseline is replaced wholesale; cached local records are still merged on top of
            // it at save.
            load(scope, day).baseline = JSONObject(it.toString())
        }
    }

    /**
     * Starts from a copy of the baseline and adds each record whose id is not yet counted in
     * recordIDs into the group for its courseID and activity.
     */
    private fun merge(day: Day): JSONObject {
        val result = JSONObject(day.baseline.toString())
        val groups = objects(result, "groups").toMutableList()
        val ids = strings(result, "recordIDs").toMutableSet()
        // Maps a record id to the last counted revision and its cumulative milliseconds.
        val usageTotals = result.optJSONObject("usageTotals") ?: JSONObject().also { result.put("usageTotals", it) }
        for ((id, record) in day.records) {
            var elapsed = record.optLong("elapsedMilliseconds")
            if (record.optString("measurement") == "usageTotal") {
                // Usage totals are cumulative per revision; only the growth since the last revision is added.
                val previous = usageTotals.optJSONObject(id)
                // Skips when the stored revision is the same or newer, or when the id is already
                // counted without a usage entry. Example: stored revision 2 with 300000 ms and a
                // record at revision 3 with 420000 ms adds 120000 ms.
                if (previous != null && previous.optInt("revision") >= record.optInt("usageRevision") ||
                    previous == null && id in ids) continue
                elapsed -= previous?.optLong("milliseconds") ?: 0
                // A newer revision reporting less time than the stored one throws
                // IllegalStateException.
                check(elapsed >= 0)
                // The full cumulative value is stored, not the growth, so the next revision
                // subtracts correctly.
                usageTotals.put(id, JSONObject()
                    .put("revision", record.getInt("usageRevision"))
                    .put("milliseconds", record.getLong("elapsedMilliseconds")))
            } else if (id in ids) continue
            ids.add(id)
            val course = record.getString("courseID")
            val activity = record.getString("activity")
            // A missing group is created with zero counts and appended to the list.
            val group = groups.find {
                it.optString("courseID") == course && it.optString("activity") == activity
            } ?: JSONObject().put("courseID", course).put("activity", activity)
                .put("answerCount", 0).put("elapsedMilliseconds", 0).also { groups.add(it) }
            // Usage records add time only; every other record adds one answer.
            if (record.optString("measurement") == "usageTotal") {
                group.put("usageMilliseconds", group.optLong("usageMilliseconds") + elapsed)
            } else group.put("answerCount", group.optLong("answerCount") + 1)
            val started = record.getString(
                if (record.optString("measurement") == "usageTotal") "startedAt" else "submittedAt"
            )
            val submitted = record.getString("submittedAt")
            // Empty strings are dropped so the first record sets the value; Instant.parse throws
            // on a malformed timestamp.
            group.put("firstActiveAt", listOf(group.optString("firstActiveAt"), started)
                .filter(String::isNotEmpty).minBy(Instant::parse))
            group.put("lastActiveAt", listOf(group.optString("lastActiveAt"), submitted)
                .filter(String::isNotEmpty).maxBy(Instant::parse))
            val taskID = record.optString("taskID")
            if (taskID.isNotEmpty()) {
                // Task ids are deduplicated while keeping first-seen order.
                group.put("taskIDs", JSONArray((strings(group, "taskIDs") + taskID).distinct()))
            }
        }
        return result.put("groups", JSONArray(groups)).put("recordIDs", JSONArray(ids.toList()))
    }

    fun save() {
        val finals = linkedMapOf<Pair<String, String>, JSONObject>()
        val dailyValues = linkedMapOf<String, MutableMap<String, JSONObject>>()
        // Each day is merged, then its course totals and its stored row are updated.
        days.values.forEach { day ->
            val value = merge(day)
            dailyValues.getOrPut(day.scope) { linkedMapOf() }[day.day] = value
            // Course totals are adjusted by the difference between the old and the new day summary.
            (objects(day.previous, "groups") + objects(value, "groups"))
                .map { it.optString("courseID") }.filter { it.isNotEmpty() }.toSet().forEach { course ->
                val old = contribution(day.previous, course)
                val new = contribution(value, course)
                // A course summary is read once per scope and course and reused across days, so
                // deltas from several days stack. Example: stored answerCount 10, old day 3, new
                // day 5 gives 12.
                val summary = finals.getOrPut(day.scope to course) { read(db, day.scope, course) }
                listOf("answerCount", "learningMilliseconds", "studyMilliseconds",
                    "practiceMilliseconds", "challengeMilliseconds", "usageDays").forEach { field ->
                    summary.put(field, (summary.optLong(field) + new.optLong(field) - old.optLong(field))
                        .also { check(it >= 0) })
                }
                // Same delta for each challenge kind; getJSONObject throws if the stored course
                // body lacks challengeActivities or a kind.
                listOf("today", "review", "speedrun", "makeup").forEach { id ->
                    listOf("answerCount", "milliseconds", "usageDays").forEach { field ->
                        val challenge = summary.getJSONObject("challengeActivities").getJSONObject(id)
                        challenge.put(field, (challenge.optLong(field) +
                            new.getJSONObject("challengeActivities").getJSONObject(id).optLong(field) -
                            old.getJSONObject("challengeActivities").getJSONObject(id).optLong(field))
                            .also { check(it >= 0) })
                    }
                }
            }
            // The unmerged baseline is stored beside the merged summary, so a later load re-merges
            // records over the same baseline and treats this summary as previous.
            db.execSQL(
                "INSERT OR REPLACE INTO activity_statistics_day VALUES (?,?,?,?)",
                arrayOf(day.scope, day.day, day.baseline.toString(), value.toString())
            )
            LearningActivityDays.replace(db, day.scope, day.day, value)
        }
        // Receives every merged day grouped by scope.
        LearningStatisticsPeriods.replace(db, dailyValues)
        earliest.forEach { (scope, day) -> LearningStatisticsPeriods.earliest(db, scope, day) }
        // Course totals are written only after all days have adjusted them.
        finals.forEach { (key, body) -> db.execSQL(
            "INSERT OR REPLACE INTO activity_statistics_course VALUES (?,?,?)",
            arrayOf(key.first, key.second, body.toString())
        ) }
    }

    companion object {
        /**
         * The same field names that save adjusts.
         */
        private val fields = listOf(
            "answerCount", "learningMilliseconds", "studyMilliseconds",
            "practiceMilliseconds", "challengeMilliseconds", "usageDays"
        )
        private val kinds = listOf("today", "review", "speedrun", "makeup")

        private fun objects(value: JSONObject, key: String): List<JSONObject> {
            val array = value.optJSONArray(key) ?: return emptyList()
            return List(array.length()) { array.getJSONObject(it) }
        }
        private fun strings(value: JSONObject, key: String) = value.optJSONArray(key)
            ?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()
        /**
         * Starting summary for a day with no stored or remote data.
         */
        private fun empty(day: String) = JSONObject().put("day", day)
            .put("groups", JSONArray()).put("recordIDs", JSONArray())

        /**
         * Zeroed course totals, also returned by read when a course has no row.
         */
        fun totals(): JSONObject {
            val value = JSONObject()
            fields.forEach { value.put(it, 0L) }
            val activities = JSONObject()
            kinds.forEach { activities.put(it, JSONObject().put("answerCount", 0L)
                .put("milliseconds", 0L).put("usageDays", 0L)) }
            return value.put("challengeActivities", activities)
        }

        /**
         * Sums the groups of one course in a day summary. usageDays is set to 1, not added, so a
         * day counts once per course however many groups carry usage; a group without
         * usageMilliseconds adds answers only.
         */
        private fun contribution(summary: JSONObject, course: String): JSONObject {
            val total = totals()
            objects(summary, "groups").filter { it.optString("courseID") == course }.forEach { group ->
                total.put("answerCount", total.optLong("answerCount") + group.optLong("answerCount"))
                if (group.has("usageMilliseconds") && !group.isNull("usageMilliseconds")) {
                    val usage = group.getLong("usageMilliseconds")
                    total.put("usageDays", 1L).put("learningMilliseconds",
                        total.optLong("learningMilliseconds") + usage)
                    val field = when (group.optString("activity")) {
                        "study" -> "studyMilliseconds"
                        "practice" -> "practiceMilliseconds"
                        else -> "challengeMilliseconds"
                    }
                    total.put(field, total.optLong(field) + usage)
                }
                // Activities outside these names still count toward the course totals but toward
                // no challenge kind.
                val id = when (group.optString("activity")) {
                    "vocabularyNew", "formal" -> "today"
                    "vocabularyReview", "review" -> "review"
                    "speedrun" -> "speedrun"
                    "makeup" -> "makeup"
                    else -> ""
                }
                if (id.isNotEmpty()) total.getJSONObject("challengeActivities").getJSONObject(id).apply {
                    put("answerCount", optLong("answerCount") + group.optLong("answerCount"))
                    if (group.has("usageMilliseconds") && !group.isNull("usageMilliseconds")) {
                        put("milliseconds", optLong("milliseconds") + group.getLong("usageMilliseconds"))
                            .put("usageDays", 1L)
                    }
                }
            }
            return total
        }

        fun create(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS activity_statistics_day(scope TEXT NOT NULL,day TEXT NOT NULL,baseline TEXT NOT NULL,summary TEXT NOT NULL,PRIMARY KEY(scope,day))")
            db.execSQL("CREATE TABLE IF NOT EXISTS activity_statistics_course(scope TEXT NOT NULL,course TEXT NOT NULL,body TEXT NOT NULL,PRIMARY KEY(scope,course))")
            LearningActivityDays.create(db)
            LearningStatisticsPeriods.createTables(db)
            // The marker row shows that the one-time rebuild already ran.
            val migrated = db.rawQuery(
                "SELECT 1 FROM snapshots WHERE scope='__device__' AND key='activityStatisticsVersion'", null
            ).use { it.moveToFirst() }
            if (migrated) { LearningStatisticsPeriods.migrate(db); return }
            // One-time rebuild of the statistics tables from stored records and snapshots.
            db.beginTransaction()
            try {
                val writer = LearningStatisticsWriter(db)
                // Every day with records is loaded; with no day rows yet, previous is empty and
                // each delta equals the full day value.
                db.rawQuery("SELECT DISTINCT scope,day FROM activity_records ORDER BY scope,day", null)
                    .use { while (it.moveToNext()) writer.load(it.getString(0), it.getString(1)) }
                db.rawQuery(
                    "SELECT scope,value FROM snapshots WHERE key LIKE 'parentStatistics:%' ORDER BY rowid", null
                ).use { cursor -> while (cursor.moveToNext()) try {
                    val value = JSONObject(cursor.getString(1))
                    val scope = cursor.getString(0)
                    // A snapshot applies only when its childID equals the scope text after the
                    // last '|'; any snapshot that fails to parse or apply is skipped.
                    if (value.optString("childID") == scope.substringAfterLast('|')) {
                        writer.remote(scope, value.getJSONObject("value"))
                    }
                } catch (e: Exception) {} }
                writer.save()
                // The marker is written in the same transaction, so a failed rebuild rolls back
                // and runs again on the next create.
                db.execSQL("INSERT INTO snapshots VALUES ('__device__','activityStatisticsVersion','1')")
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            // Period migration runs after the rebuild transaction has ended.
            LearningStatisticsPeriods.migrate(db)
        }

        fun read(db: SQLiteDatabase, scope: String, course: String): JSONObject = db.rawQuery(
            "SELECT body FROM activity_statistics_course WHERE scope=? AND course=?",
            arrayOf(scope, course)
        ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else totals() }
    }
}
