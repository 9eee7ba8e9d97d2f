/*
 * Projects locally buffered answer drafts onto a server task snapshot, so progress, phase and
 * result cards can move ahead before the server confirms them. projectBufferedTask copies the base
 * task, lines up the pending drafts with the questions still open in the current round, and moves
 * the counters and phase forward. It then rebuilds the results from the journal rows.
 * localRoundPoints sums points only when every finished task can be scored. bufferedAnswerError
 * checks one answer offline. Each journal row carries its answer as a JSON string under payload.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Parses the payload string into a new object on every call, so changes to the result never reach
 * the row.
 */
fun submission(row: JSONObject): JSONObject = JSONObject(row.optString("payload"))

// 复制基准数据，再把未处理草稿投影到题目位置；本地进度不改服务端数据。
fun projectBufferedTask(base: JSONObject, journal: List<JSONObject>): JSONObject {
    // A reset task is returned as a plain copy without local flags, so none of its journal rows
    // apply.
    if (base.optBoolean("isReset")) return JSONObject(base.toString())
    // Accepted rows still feed the result cards below, but only pending rows can advance progress.
    val rows = journal
        .filter { it.optString("taskID") == base.optString("id") && it.optBoolean("buffered") && it.optString("state") in listOf("pending", "accepted") }
    val pending = rows.filter { it.optString("state") == "pending" }
    return JSONObject(base.toString()).apply {
        put("localPending", pending.isNotEmpty())
        val round = base.optString("phase")
        // Outside the first and makeup phases, or with nothing pending, only localPending is added
        // to the copy.
        if (round !in listOf("first", "makeup") || pending.isEmpty()) return@apply

        val roundRows = rows.filter { it.optString("round") == round }
        // These are this round's pending drafts whose revision is not older than the server's,
        // kept in journal order.
        val firstConflicts = pending.filter { it.optString("round") == round && submission(it).optInt("revision") >= base.optInt("revision") }
        val publishedFirst = objects(base, "publishedFirstResults").ifEmpty { objects(base, "results") }
        // Holds the question IDs still open in this round, after dropping those the server already
        // counts. For example, with questions a, b, c and submittedCount 1, the target is b, c. In
        // the makeup round, only first-round misses without a makeup answer are targets.
        val target = if (round == "makeup") {
            publishedFirst.filter { !it.optBoolean("firstCorrect") && it.optJSONObject("makeupAnswer") == null }
                .map { it.optString("questionID") }
                .drop(base.optInt("makeupAnsweredCount"))
        } else {
            (strings(base, "questionIDs").ifEmpty { objects(base, "questions").map { it.optString("id") } })
                .drop(base.optInt("submittedCount"))
        }
        // 按顺序逐题对齐待处理草稿；题号不符或修订号不连续即停止。
        var count = 0
        for ((index, need) in target.withIndex()) {
            val accepted = firstConflicts.getOrNull(index) ?: break
            val payload = submission(accepted)
            // Suppose the base revision is 5, with drafts for b at revision 5 and c at revision 6.
            // The count then reaches 2. If c's draft were at revision 7, the loop would stop at 1.
            if (payload.optString("questionID") != need || payload.optInt("revision") != base.optInt("revision") + count) break
            count += 1
        }
        put("submittedCount", base.optInt("submittedCount") + count)
        put("revision", base.optInt("revision") + count)
        // Holds the first unmatched target, or null once every target is matched.
        put("currentQuestionID", target.drop(count).firstOrNull())
        if (round == "makeup") put("makeupAnsweredCount", base.optInt("makeupAnsweredCount") + count)
        val complete = count == target.size
        if (complete) {
            put("phase", "complete")
            put("canMakeup", false)
        }
        put("localComplete", complete)

        // 结果卡跟随本地草稿。
        val answered = roundRows.associateBy { submission(it).optString("questionID") }
        val firstResultIDs = if (round == "makeup") publishedFirst else objects(base, "results")
        val firstByQuestion = firstResultIDs.associateBy { it.optString("questionID") }
        val gradingQuestions = objects(base, "gradingQuestions")
        // Results are rebuilt only for a complete round or a review task; otherwise the server's
        // results stay as copied.
        if (complete || base.optString("kind") == "review") put("results", arr(gradingQuestions.mapNotNull { question ->
            val questionID = question.optString("id")
            val current = firstByQuestion[questionID]
            val row = answered[questionID]
            // A correct answer scores questionPointsNow, or 0 if that is null; speedrun tasks
            // always score 0.
            fun points(correct: Boolean): Int = if (correct && base.optString("kind") != "speedrun")
                (questionPointsNow(base, questionID) ?: 0) else 0
            if (round == "makeup") {
                if (current == null) return@mapNotNull null
                JSONObject(current.toString()).apply {
                    row?.let {
                        // Points are added only when the server copy has no makeup answer yet, so
                        // already graded makeup points are not counted twice.
                        if (optJSONObject("makeupAnswer") == null) put("points", optInt("points") + points(it.optBoolean("localCorrect")))
                        put("makeupAnswer", submission(it).optJSONObject("answer"))
                        put("makeupCorrect", it.optBoolean("localCorrect"))
                    }
                }
            } else if (row != null) obj(
                "questionID" to questionID,
                "firstAnswer" to submission(row).optJSONObject("answer"),
                "firstCorrect" to row.optBoolean("localCorrect"),
                "points" to points(row.optBoolean("localCorrect")),
                "localResult" to true,
                "answer" to question.optJSONObject("answer"),
                "explanation" to question.optString("explanation"),
                "mathFeedback" to row.optString("mathFeedback"),
            ) else current
        }))
        // 首轮完成后非复习任务暂不展示总分；补测沿用首轮已发布总分。
        if (complete && base.optString("kind") != "review" && round == "first") put("points", null)
        // Falls back to the base points when publishedFirstPoints is absent.
        if (complete && round == "makeup") put("points", base.opt("publishedFirstPoints") ?: base.opt("points"))
    }
}

// 仅当每个已完成任务都有逐题分值且结果齐全时才汇总本地得分，否则返回 null。
fun localRoundPoints(tasks: List<JSONObject>): Int? {
    val finished = tasks.filter { it.optString("phase") == "complete" && !it.optBoolean("isReset") }
    if (finished.isEmpty()) return null
    return finished.sumOf { task ->
        val ids = strings(task, "questionIDs").ifEmpty { objects(task, "questions").map { it.optString("id") } }
        val results = objects(task, "results")
        // This return leaves the whole function, so a single unscorable task makes the total null.
        // For example, one speedrun task among several gives null.
        if (task.optString("kind") == "speedrun" || task.optJSONObject("questionPoints") == null || ids.isEmpty() || results.size != ids.size) return null
        results.sumOf { it.optInt("points") }
    }
}

// 离线校验答案长度、选项数量与作答完整性。
fun bufferedAnswerError(q: JSONObject, text: String, selected: List<String>): String? {
    if (text.length > 2000) return "答案太长了，请缩短后再提交。"
    // Word-order questions allow up to 16 selections and all others allow 8.
    if (selected.size > if (q.optString("type") == "wordOrder") 16 else 8) return "请选择完整的答案。"
    return if (validAnswer(q, text, selected)) null else "请先完成当前题的答案。"
}
