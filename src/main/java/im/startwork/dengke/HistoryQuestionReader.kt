/*
 * Keeps light summaries of every question and at most one resident window of full bodies, moving
 * bodies to and from native storage through the port. install writes all bodies in one call.
 * prepare loads the aligned block of 32 holding an index and hands it to done without storing it;
 * only commit makes that block the window body reads from. Replies that arrive once current() is
 * false are dropped.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Keeps question summaries in memory and reads full question bodies from native
// storage in windows of 32.
class HistoryQuestionReader(
    private val port: NativePort,
    private val scope: String,
    private val courseID: String,
    private val version: Int,
    questions: List<JSONObject>,
) {
    /**
     * Only one window is held; committing another drops the previous bodies.
     */
    private var window: HistoryQuestionWindow? = null
    /**
     * Summaries keep only these fields, plus math.kind when present, so full bodies need not stay
     * resident.
     */
    val summaries: List<JSONObject> = questions.map { question ->
        obj(
            "id" to question.optString("id"),
            "type" to question.optString("type"),
            "skill" to question.optString("skill"),
            "knowledgePointID" to question.optString("knowledgePointID"),
            "materialIDs" to question.optJSONArray("materialIDs"),
            "spokenText" to question.optString("spokenText"),
        ).also { summary ->
            question.optJSONObject("math")?.let { summary.put("math", obj("kind" to it.optString("kind"))) }
        }
    }
    internal val residentBodyCount: Int get() = window?.questions?.size ?: 0

    /**
     * Null when no window is committed or the index lies outside it; index 70 in a window starting
     * at 64 reads entry 6.
     */
    fun body(index: Int): JSONObject? = window?.let { it.questions.getOrNull(index - it.start) }

    /**
     * Adds courseID and version to the passed object itself and sends it as a JSON string under
     * scope.
     */
    private fun input(value: JSONObject): JSONObject = obj(
        "scope" to scope,
        "value" to value.apply {
            put("courseID", courseID)
            put("version", version)
        }.toString(),
    )

    fun install(questions: List<JSONObject>, current: () -> Boolean, done: (Boolean) -> Unit) {
        port.call(
            "practiceQuestionsWrite",
            input(obj("questions" to arr(questions.map {
                // Each question's full JSON text is stored under its id.
                obj("id" to it.optString("id"), "body" to it.toString())
            }))),
        ) { if (current()) done(it.optBoolean("ok")) }
    }

    fun prepare(index: Int, current: () -> Boolean, done: (HistoryQuestionWindow?) -> Unit) {
        if (!current()) return
        if (index !in summaries.indices) { done(null); return }
        // A committed window that already holds the index is returned without a native call.
        val resident = window?.takeIf { index in it.start until (it.start + it.questions.size) }
        if (resident != null) { done(resident); return }
        // Example: index 70 gives start 64 and requests questions 64 to 95, or fewer near the end.
        val start = (index / 32) * 32
        // IDs of the aligned block of 32 that holds the index.
        val ids = summaries.drop(start).take(32).map { it.optString("id") }
        port.call("practiceQuestionsRead", input(obj("ids" to arr(ids)))) { reply ->
            if (!current()) return@call
            // An unparsable value becomes an empty object, which then fails the courseID check.
            val batch = runCatching { JSONObject(reply.optString("value")) }.getOrDefault(obj())
            val questions = batch.objects("questions")
            // The version is compared as a number, so any numeric type with the same value
            // matches, and the returned IDs must equal the requested ones in order.
            if (!reply.optBoolean("ok") || batch.optString("courseID") != courseID ||
                (batch.opt("version") as? Number)?.toDouble() != version.toDouble() ||
                questions.size != batch.optJSONArray("questions")?.length() ||
                questions.map { it.optString("id") } != ids) { done(null); return@call }
            done(HistoryQuestionWindow(start, questions))
        }
    }

    fun commit(next: HistoryQuestionWindow) { window = next }
}
