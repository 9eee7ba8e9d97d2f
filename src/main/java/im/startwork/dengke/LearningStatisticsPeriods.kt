/*
 * Keeps precomputed day, week and month activity statistics in SQLite, as one JSON body per scope
 * and period start. replace takes changed daily summaries per scope and finds each period they
 * touch. It merges them over the stored daily rows in that range, rebuilds the body and writes it
 * with an active flag. read loads a stored body, or builds an empty one without saving it, and
 * adds earliestDay. createTables must run before the other calls, and migrate rebuilds every body
 * from the existing daily rows once, inside one transaction.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject

object LearningStatisticsPeriods {
    /**
     * Besides naming the periods, this list guards SQL: table requires membership, so only these
     * three values are ever put into a table name.
     */
    private val periods = listOf("day", "week", "month")
    /**
     * Each of these is summed per day and then into the period totals; appMilliseconds and
     * hasUsage are kept apart because they start as null and false.
     */
    private val fields = listOf(
        "answerCount",
        "elapsedMilliseconds",
        "learningMilliseconds",
        "studyMilliseconds",
        "practiceMilliseconds",
        "challengeMilliseconds"
    )

    /**
     * require throws IllegalArgumentException for any other period, such as "year".
     */
    private fun table(period: String): String {
        require(period in periods)
        return "activity_statistics_${period}_body"
    }

    /**
     * Returns a half-open range [start, end) of ISO dates; a Wednesday in "week" gives the Monday
     * two days earlier and the following Monday.
     */
    fun bounds(period: String, day: String): Pair<String, String> {
        val date = LocalDate.parse(day)
        val start = when (period) {
            "day" -> date
            "week" -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            "month" -> date.withDayOfMonth(1)
            else -> error("Invalid period")
        }
        // Only "month" reaches else, since an unknown period already failed in the first when.
        val end = when (period) {
            "day" -> start.plusDays(1)
            "week" -> start.plusWeeks(1)
            else -> start.plusMonths(1)
        }
        // LocalDate.toString gives yyyy-MM-dd, so these bounds compare correctly as plain strings
        // in SQL and in replace.
        return start.toString() to end.toString()
    }

    /**
     * A missing key or non-array value gives an empty list; getJSONObject throws if an element is
     * not an object.
     */
    private fun JSONObject.objects(key: String): List<JSONObject> {
        val array = optJSONArray(key) ?: return emptyList()
        return List(array.length()) { array.getJSONObject(it) }
    }

    /**
     * appMilliseconds starts as JSON null so a period with no app usage stays distinct from zero;
     * optLong reads that null as 0 when adding.
     */
    private fun totals(): JSONObject {
        val value = JSONObject()
        fields.forEach { value.put(it, 0L) }
        value.put("appMilliseconds", JSONObject.NULL)
        value.put("hasUsage", false)
        return value
    }

    /**
     * Summaries with no groups are left out of days, totals and courses but still appear in
     * dailySummaries; courses maps each courseID to the sorted set of days it showed up.
     */
    private fun body(period: String, start: String, end: String, summaries: List<JSONObject>): JSONObject {
        val resultTotals = totals()
        val days = JSONArray()
        val courses = sortedMapOf<String, MutableSet<String>>()
        summaries.filter { it.objects("groups").isNotEmpty() }
            .sortedBy { it.getString("day") }
            .forEach { summary ->
                // Per-day totals are built first, then added into the period totals.
                val dayTotals = totals()
                val day = summary.getString("day")
                summary.objects("groups").forEach { group ->
                    listOf("answerCount", "elapsedMilliseconds").forEach {
                        // Counts and elapsed time are added for every group, including groups
                        // without usage.
                        dayTotals.put(it, dayTotals.optLong(it) + group.optLong(it))
                    }
                    // Only a present, non-null usage adds time and sets hasUsage.
                    if (group.has("usageMilliseconds") && !group.isNull("usageMilliseconds")) {
                        val usage = group.getLong("usageMilliseconds")
                        dayTotals.put("hasUsage", true)
                        // App time is kept out of learningMilliseconds; any other activity that is
                        // not study or practice, including a missing one, counts as challenge.
                        if (group.optString("activity") == "app") {
                            dayTotals.put("appMilliseconds", dayTotals.optLong("appMilliseconds") + usage)
                        } else {
                            dayTotals.put("learningMilliseconds", dayTotals.optLong("learningMilliseconds") + usage)
                            val key = when (group.optString("activity")) {
                                "study" -> "studyMilliseconds"
                                "practice" -> "practiceMilliseconds"
                                else -> "challengeMilliseconds"
                            }
                            dayTotals.put(key, dayTotals.optLong(key) + usage)
                        }
                    }
                    // An empty or missing courseID is skipped, and a day repeated for one course
                    // is stored once.
                    group.optString("courseID").takeIf(String::isNotEmpty)?.let {
                        courses.getOrPut(it) { sortedSetOf() }.add(day)
                    }
                }
                days.put(JSONObject(dayTotals.toString()).put("day", day))
                // appMilliseconds is not in fields, so it is added only for days that had app
                // usage, leaving the period value null otherwise.
                fields.forEach { resultTotals.put(it, resultTotals.optLong(it) + dayTotals.optLong(it)) }
                if (!dayTotals.isNull("appMilliseconds")) {
                    resultTotals.put(
                        "appMilliseconds",
                        resultTotals.optLong("appMilliseconds") + dayTotals.optLong("appMilliseconds")
                    )
                }
                if (dayTotals.optBoolean("hasUsage")) resultTotals.put("hasUsage", true)
            }
        // activeDays is the number of summaries that had at least one group.
        return JSONObject()
            .put("dailySummaries", JSONArray(summaries.sortedBy { it.getString("day") }))
            .put(
                "statistics",
                JSONObject().put("period", period).put("start", start).put("end", end)
                    .put("totals", resultTotals).put("days", days).put("activeDays", days.length())
                    .put("courses", JSONArray(courses.map {
                        JSONObject().put("courseID", it.key).put("days", JSONArray(it.value.toList()))
                    }))
            )
    }

    /**
     * The (scope,start) key lets replace overwrite a period body with INSERT OR REPLACE; the index
     * serves read's search for the first active day.
     */
    fun createTables(db: SQLiteDatabase) {
        periods.forEach { db.execSQL(
            "CREATE TABLE IF NOT EXISTS ${table(it)}(scope TEXT NOT NULL,start TEXT NOT NULL,active INTEGER NOT NULL,body TEXT NOT NULL,PRIMARY KEY(scope,start))"
        ) }
        db.execSQL("CREATE INDEX IF NOT EXISTS activity_statistics_active ON activity_statistics_day_body(scope,active,start)")
    }

    fun migrate(db: SQLiteDatabase) {
        // The marker row is inserted in the same transaction, so a failed run leaves no marker and
        // the migration runs again.
        if (db.rawQuery("SELECT 1 FROM snapshots WHERE scope='__device__' AND key='activityPeriodsVersion'", null).use { it.moveToFirst() }) return
        db.beginTransaction()
        try {
            // Grouped as scope to day to summary, so replace rebuilds every period holding any
            // stored day.
            val grouped = mutableMapOf<String, MutableMap<String, JSONObject>>()
            db.rawQuery("SELECT scope,day,summary FROM activity_statistics_day", null).use { cursor ->
                while (cursor.moveToNext()) {
                    grouped.getOrPut(cursor.getString(0)) { linkedMapOf() }[cursor.getString(1)] =
                        JSONObject(cursor.getString(2))
                }
            }
            replace(db, grouped)
            db.rawQuery(
                "SELECT scope,value FROM snapshots WHERE key LIKE 'parentStatistics:%' ORDER BY rowid",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Values that are not valid JSON are skipped.
                    val envelope = runCatching { JSONObject(cursor.getString(1)) }.getOrNull() ?: continue
                    val day = envelope.optJSONObject("value")?.optString("earliestDay").orEmpty()
                    // The earliest day is recorded only when the scope's part after the last '|'
                    // equals the envelope's childID and the day is a real yyyy-MM-dd date.
                    val scopeChild = cursor.getString(0).substringAfterLast('|')
                    val envelopeChild = envelope.optString("childID")
                    if (envelopeChild == scopeChild && day.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) runCatching { LocalDate.parse(day) }.onSuccess {
                        earliest(db, cursor.getString(0), day)
                    }
                }
            }
            db.execSQL("INSERT INTO snapshots VALUES ('__device__','activityPeriodsVersion','1')")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Bounds are deduplicated, so two changed days in one week rebuild that week once; LIMIT 31
     * still covers the longest month.
     */
    fun replace(db: SQLiteDatabase, changes: Map<String, Map<String, JSONObject>>) {
        changes.forEach { (scope, values) ->
            periods.forEach { period ->
                values.keys.map { bounds(period, it) }.toSet().forEach { (start, end) ->
                    val summaries = mutableMapOf<String, JSONObject>()
                    db.rawQuery("SELECT day,summary FROM activity_statistics_day WHERE scope=? AND day>=? AND day<? ORDER BY day LIMIT 31", arrayOf(scope, start, end)).use { cursor ->
                        while (cursor.moveToNext()) summaries[cursor.getString(0)] = JSONObject(cursor.getString(1))
                    }
                    // Changed values override stored rows for the same day.
                    values.forEach { (day, value) -> if (day >= start && day < end) summaries[day] = value }
                    val body = body(period, start, end, summaries.values.toList())
                    // active is 1 only when at least one summary in the period had groups.
                    db.execSQL("INSERT OR REPLACE INTO ${table(period)} VALUES (?,?,?,?)", arrayOf(
                        scope,
                        start,
                        if (body.getJSONObject("statistics").getInt("activeDays") > 0) 1 else 0,
                        body.toString()
                    ))
                }
            }
        }
    }

    fun earliest(db: SQLiteDatabase, scope: String, value: String) {
        // Parsing throws for a value that is not an ISO date, so such a value is never written.
        LocalDate.parse(value)
        db.execSQL("INSERT OR REPLACE INTO snapshots VALUES (?,'activityStatisticsEarliest',?)", arrayOf(scope, value))
    }

    /**
     * earliestDay is the smaller of the first active day row and the recorded earliest value, by
     * string order, or null when neither exists.
     */
    fun read(db: SQLiteDatabase, scope: String, period: String, day: String): JSONObject {
        val (start, end) = bounds(period, day)
        val body = db.rawQuery("SELECT body FROM ${table(period)} WHERE scope=? AND start=?", arrayOf(scope, start)).use { cursor ->
            if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else body(period, start, end, emptyList())
        }
        val derived = db.rawQuery("SELECT start FROM activity_statistics_day_body WHERE scope=? AND active=1 ORDER BY start LIMIT 1", arrayOf(scope)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        val promoted = db.rawQuery("SELECT value FROM snapshots WHERE scope=? AND key='activityStatisticsEarliest'", arrayOf(scope)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        return body.put("earliestDay", listOfNotNull(derived, promoted).minOrNull() ?: JSONObject.NULL)
    }
}
