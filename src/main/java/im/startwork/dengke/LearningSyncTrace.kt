/*
 * Turns learning-sync activity into syncDiagnosticEvent calls on the native port, each carrying an
 * event name and integer metrics. The network method classifies a request path and logs the
 * response status, plus an item count for sync and practice results. Nothing is sent while enabled
 * returns false.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningSyncTrace(
    private val port: NativePort,
    private val enabled: () -> Boolean,
) {
    /**
     * Set when the last classified response had status 0, so the next non-zero status logs
     * networkRestored exactly once.
     */
    private var unavailable = false

    fun lifecycle(background: Boolean) {
        record(if (background) "background" else "foreground")
    }

    fun practice(count: Int, restored: Boolean = false, answered: Int = 0, index: Int = 0) {
        record(
            "practiceOpened",
            "count" to count,
            "restored" to if (restored) 1 else 0,
            "answered" to answered,
            "index" to index,
        )
    }

    fun snapshot(count: Int, live: Boolean) {
        record("snapshotApplied", "count" to count, "live" to if (live) 1 else 0)
    }

    fun network(path: String, response: JSONObject) {
        if (!enabled()) return
        // Order matters: the review-practice test must come before the general courses/ match, or
        // those paths would be logged as courseResult. Paths matching no branch return without
        // recording.
        val kind = when {
            path == "sync" || path.startsWith("sync?") -> "syncResult"
            path == "task-answers/batch" ||
                (path.startsWith("tasks/") && path.endsWith("/answers")) ||
                path == "answers" ||
                path.startsWith("answers/") ||
                path.startsWith("learning-events") ||
                path.startsWith("activity-") ||
                path == "answer-activity/batch" -> "uploadResult"
            path.startsWith("courses/") && path.contains("/review-practice?") -> "practiceResult"
            path.startsWith("courses/") -> "courseResult"
            path.startsWith("practice") -> "practiceResult"
            else -> return
        }
        val status = response.optInt("status").coerceIn(0, 599)
        if (status != 0 && unavailable) record("networkRestored")
        unavailable = status == 0
        // Only 2xx bodies are parsed. A malformed body falls back to an empty object, which yields
        // a count of 0 instead of throwing.
        val body = runCatching {
            if (status in 200..299) JSONObject(response.optString("body")) else obj()
        }.getOrDefault(obj())
        when (kind) {
            "practiceResult" -> record(
                kind,
                "status" to status,
                "count" to objects(body, "questions").size,
            )
            "syncResult" -> record(
                kind,
                "status" to status,
                "count" to objects(body, "tasks").size,
            )
            else -> record(kind, "status" to status)
        }
    }

    /**
     * Each metric is clamped to 0..1,000,000 before sending, and the port's callback result is
     * ignored.
     */
    private fun record(event: String, vararg metrics: Pair<String, Int>) {
        if (!enabled()) return
        port.call(
            "syncDiagnosticEvent",
            obj(
                "event" to event,
                "metrics" to obj(
                    *metrics.map { (key, value) -> key to value.coerceIn(0, 1_000_000) }.toTypedArray(),
                ),
            ),
        ) {}
    }
}
