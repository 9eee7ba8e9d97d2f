/*
 * Builds the feedback view for the current question on the practice or task screen, or returns
 * null when there is no question or no result to show. Practice reads the result row for the
 * current practice index; task uses reviewFeedback or, in a parent trial, trialResult. The first
 * argument is a key combining identity, task id, question id and the result JSON, so it changes
 * whenever the result does.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun questionFeedbackPresentation(m: LearningController): QuestionFeedbackPresentation? {
    val practiceFeedback = m.screen == "practice"; val question = if (practiceFeedback) m.freeQuestion() else if (m.screen == "task") m.currentQuestion() else null
    question ?: return null
    val correct: Boolean; val result: JSONObject
    if (practiceFeedback) {
        if (m.practiceFeedback.isEmpty()) return null
        val row = m.practiceResultRows().firstOrNull { it.optInt("questionIndex", -1) == m.practiceIndex } ?: return null
        correct = row.optBoolean("correct"); result = copyJSON(question).put("mathFeedback", row.optString("mathFeedback"))
    } else {
        val direct = m.reviewFeedback ?: if (m.isParentTrial) m.trialResult() else null
        result = direct ?: return null; correct = result.optBoolean("firstCorrect")
    }
    return QuestionFeedbackPresentation(
        "${m.readingControlIdentity}|${m.task.optString("id")}|${question.optString("id")}|$result",
        question, if (practiceFeedback) m.currentPracticeMaterials() else objects(m.displayTask(), "materials"), result,
        correct, if (correct) "\u7b54\u5bf9\u4e86" else if (question.optString("skill") == "reading") "\u518d\u770b\u4e00\u770b" else "\u518d\u8bb0\u4e00\u8bb0",
        if (practiceFeedback) m.practiceContinueTitle() else if (m.isParentTrial && m.trialResult() != null) "\u8fd4\u56de\u672a\u7b54\u9898" else "\u7ee7\u7eed")
}
