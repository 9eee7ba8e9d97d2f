/*
 * Moves the course bodies embedded in a home JSON object into the snapshots table, one row per
 * body keyed by scope and course:id:version, then strips them from the object.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase

import org.json.JSONObject

object LearningCourseArchive {
    /**
     * Stores the course bodies carried by [home] as snapshots for [scope] and
     * removes them from [home]. Homes without course bodies are left untouched.
     */
    fun preserve(db: SQLiteDatabase, scope: String, home: JSONObject) {
        if (!home.has("courseBodies")) return
        val snapshot = home.optJSONObject("snapshot")
        // The snapshot's childID must equal the part of scope after its last '|', so "a|c7" needs
        // "c7"; a missing snapshot also fails.
        require(snapshot?.optString("childID") == scope.substringAfterLast('|'))
        val bodies = home.getJSONArray("courseBodies")
        for (index in 0 until bodies.length()) {
            val body = bodies.getJSONObject(index)
            val id = body.getString("id")
            val version = body.getInt("version")
            // The version must be a positive whole number: 2.5 is rejected because getInt gives 2,
            // and 2.0 differs from 2.5.
            require(
                body.opt("id") is String && !id.isBlank() &&
                    body.opt("version") is Number && version > 0 &&
                    body.getDouble("version") == version.toDouble() &&
                    !body.has("localIndex"),
            )
            db.execSQL(
                "INSERT OR IGNORE INTO snapshots VALUES (?,?,?)",
                arrayOf(scope, "course:$id:$version", body.toString()),
            )
        }
        // This is reached only when every body has passed its checks.
        home.remove("courseBodies")
    }
}
