/*
 * Reads a single text value from SQLite with string-bound arguments; snapshotText looks one up by
 * scope and key.
 */
package im.startwork.dengke

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException

fun SQLiteDatabase.singleText(sql: String, vararg args: String): String? {
    compileStatement(sql).use { statement ->
        args.forEachIndexed { index, arg -> statement.bindString(index + 1, arg) }
        return try {
            statement.simpleQueryForString()
        } catch (exception: SQLiteDoneException) {
            null
        }
    }
}

fun SQLiteDatabase.snapshotText(scope: String, key: String): String? = singleText(
    "SELECT value FROM snapshots WHERE scope=? AND key=?",
    scope,
    key,
)
