/*
 * Copies one course's display title from an incoming payload into the stored "home" snapshot rows
 * of sibling children that share the caller's scope prefix. For each listed child, the row text is
 * read through snapshotText, parsed, and checked to belong to that child. Matching entries in both
 * snapshot.courses and the root catalog are rewritten. The row is written back only when something
 * changed. Rows that are missing, unparsable or structurally incomplete are skipped rather than
 * failing the batch.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase

import org.json.JSONException
import org.json.JSONObject

object LearningCourseNames {
    /** Copies a course's display title into the stored home snapshots of the other children under the same scope prefix. */
    @Throws(JSONException::class)
    fun persistOthers(db: SQLiteDatabase, scope: String, input: JSONObject) {
        val batch = input.optJSONObject("courseName") ?: return
        val courseID = batch.getString("courseID").also { require(it.isNotEmpty()) }
        // An empty title becomes null, and org.json's put with a null value removes the key, so an
        // empty title clears displayTitle on every match instead of storing an empty string.
        val title = batch.getString("displayTitle").ifEmpty { null }
        val peers = batch.getJSONArray("childIDs")
        // The last segment of the scope is swapped for each child ID: scope "a|b|c" gives prefix
        // "a|b|". A scope with no '|' gives the whole scope plus '|'.
        val prefix = scope.substringBeforeLast('|') + '|'
        for (index in 0 until peers.length()) {
            val childID = peers.getString(index).also {
                // An empty ID or one containing '|' throws, which stops processing of every
                // remaining peer.
                require(it.isNotEmpty() && !it.contains('|'))
            }
            val key = prefix + childID
            // The caller's own row is skipped, since only the other children are updated.
            if (key == scope) continue
            val text = db.snapshotText(key, "home") ?: continue
            val root = try {
                JSONObject(text)
            } catch (e: JSONException) {
                continue
            }
            val snapshot = root.optJSONObject("snapshot") ?: continue
            // Guards against a row whose stored snapshot was written for a different child than
            // its key suggests.
            if (snapshot.optString("childID") != childID) continue
            val courses = snapshot.optJSONArray("courses") ?: continue
            var changed = false
            for (at in 0 until courses.length()) {
                val course = courses.optJSONObject(at) ?: continue
                if (course.optString("courseID") != courseID) continue
                course.put("displayTitle", title)
                changed = true
            }
            root.optJSONArray("catalog")?.let { catalog ->
                for (at in 0 until catalog.length()) {
                    val course = catalog.optJSONObject(at) ?: continue
                    if (course.optString("id") != courseID) continue
                    course.put("displayTitle", title)
                    changed = true
                }
            }
            if (!changed) continue
            // Only when a title was edited is the edited course's stored hash removed from
            // courseHashes.
            snapshot.optJSONObject("courseHashes")?.remove(courseID)
            // Only the row that was just read, under the same scope and key, is rewritten with the
            // whole re-serialised root.
            db.execSQL(
                "UPDATE snapshots SET value=? WHERE scope=? AND key='home'",
                arrayOf<Any?>(root.toString(), key),
            )
        }
    }
}
