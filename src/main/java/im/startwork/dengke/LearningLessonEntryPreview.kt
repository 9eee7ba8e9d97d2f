/*
 * Fetches a question count and a full score for the active lesson entry context and stages them
 * for rendering. Each context change makes sync() bump revision and clear choice. Its callback
 * drops any response whose generation or context no longer matches, so only the latest read can
 * set choice and call changed(). present() swaps in the staged pair only when asked with that same
 * context.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningLessonEntryPreview(
    private val read: (LessonEntryPreviewContext, (JSONObject) -> Unit) -> Unit,
    private val changed: () -> Unit,
) {
    private var current: LessonEntryPreviewContext? = null
    private var choice: Pair<Int, Int>? = null
    private var revision = 0

    /** Starts a new read when the context changes; responses for an older context are ignored. */
    fun sync(context: LessonEntryPreviewContext?) {
        if (context == current) return
        current = context
        choice = null
        val generation = ++revision
        context ?: return
        read(context) { response ->
            if (generation != revision || context != current) return@read
            // A non-2xx status, an unparsable body, a version mismatch or a missing choice leaves
            // choice null.
            if (response.optInt("status") !in 200..299) return@read
            val choices = runCatching { JSONObject(response.optString("body")) }.getOrNull()
                ?.takeIf { it.optInt("version") == context.version }
                ?.objects("choices")
                ?.firstOrNull { it.opt("id") == "" }
                ?: return@read
            // Both numbers must parse as non-negative integers: "12" gives 12, while "-1" or "x"
            // drops the whole response.
            val count = choices.opt("questionCount")?.toString()?.toIntOrNull()?.let {
                if (it >= 0) it else null
            } ?: return@read
            val maximum = choices.opt("maximum")?.toString()?.toIntOrNull()?.let {
                if (it >= 0) it else null
            } ?: return@read
            choice = count to maximum
            changed()
        }
    }

    /** Only data for the exact active context may appear in this render. */
    fun present(context: LessonEntryPreviewContext?, entry: CourseChallengeEntry): CourseChallengeEntry {
        val staged = choice?.takeIf { context != null && context == current } ?: return entry
        return entry.copy(
            details = listOf(
                ChallengeEntryDetail("共 ", staged.first, " 题"),
                ChallengeEntryDetail("满分 ", staged.second, " 分"),
            ),
        )
    }
}
