/*
 * Runs one learning trial round over a task object: it seeds the task, copies grading fields onto
 * each question, then accepts answers and records one result per question. The task's phase field
 * drives everything: in the "first" phase every question is open, after makeup() the "makeup"
 * phase reopens only wrong ones, and when nothing is pending the round settles into "complete".
 * Every accepted answer bumps revision and submittedCount and moves currentQuestionID. pendingIDs
 * and result read the same results list, so their output depends on the current phase.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningTrialRound(
    seed: JSONObject,
    childID: String,
    private val day: String
) {
    /**
     * Throws if the seed has no task object.
     */
    val task: JSONObject = freshTrialTask(seed.optJSONObject("task")!!, childID, day)
    /**
     * A missing weights object falls back to an empty one, so every weight then reads 0.
     */
    private val weights: JSONObject = (seed.optJSONObject("weights") ?: obj()).copyJSON()
    private val rawMaximum: Int = seed.optInt("rawMaximum")
    private val scaled: Boolean = seed.optBoolean("scaled")
    private val results: MutableList<JSONObject> = mutableListOf()

    init {
        // Grading entries are keyed by id; with duplicate ids the last one wins.
        val grading = task.objects("gradingQuestions").associateBy { it.optString("id") }
        // Rebuilds the questions array so that each question with a matching grading entry carries
        // whichever of answer, explanation and evidence that entry has; questions with no match
        // stay as they were.
        task.put(
            "questions",
            arr(
                task.objects("questions").map { public ->
                    public.copyJSON().also { question ->
                        grading[public.optString("id")]?.let { secret ->
                            listOf("answer", "explanation", "evidence")
                                .filter { secret.has(it) }
                                .forEach { question.put(it, secret.opt(it)) }
                        }
                    }
                }
            )
        )
    }

    // When scaled, points are the difference of the rounded scaled totals before and after this award.
    private fun award(id: String): Int {
        // In both phases this runs before the current answer is stored, so before counts only
        // earlier correct answers. Example: maximum 100, rawMaximum 3, three weights of 1: the
        // awards are 33, 33 and 34, which add up to exactly 100.
        val base = weights.optInt(id)
        return if (scaled && rawMaximum > 0) {
            val before = results.sumOf {
                if (it.optBoolean("firstCorrect")) weights.optInt(it.optString("questionID")) else 0
            } + results.sumOf {
                // First-phase results have no makeupCorrect key, so only a stored true counts
                // here.
                if (it.opt("makeupCorrect") == true) weights.optInt(it.optString("questionID")) else 0
            }
            ((task.optInt("maximum").toLong() * (before + base).toLong() / rawMaximum) -
                (task.optInt("maximum").toLong() * before / rawMaximum)).toInt()
        } else {
            base
        }
    }

    fun answer(
        id: String,
        response: JSONObject,
        reveal: Boolean,
        nfkc: (String) -> String
    ): Boolean {
        val phase = task.optString("phase")
        // In any other phase, or after completion, the call is rejected and nothing changes.
        if (phase !in listOf("first", "makeup")) return false
        val ids = task.strings("questionIDs")
        val index = ids.indexOf(id)
        if (index < 0) return false
        val question = task.objects("questions").firstOrNull { it.optString("id") == id } ?: return false
        // Questions with no grading answer object cannot be answered.
        if (question.optJSONObject("answer") == null) return false
        // A reveal skips input validation and always scores as wrong.
        if (
            !reveal &&
            bufferedAnswerError(
                question,
                response.optString("text"),
                response.strings("optionIDs")
            ) != null
        ) {
            return false
        }
        val result = results.firstOrNull { it.optString("questionID") == id }
        // In the first phase each question takes one answer; in the makeup phase only questions
        // first answered wrong, and not yet retried, are accepted.
        if ((phase == "first" && result != null) ||
            (phase == "makeup" && (result == null || result.optBoolean("firstCorrect") || result.optJSONObject("makeupAnswer") != null))
        ) {
            return false
        }
        val correct = !reveal && practiceCorrect(
            question,
            response.optString("text"),
            response.strings("optionIDs"),
            nfkc
        )
        // Awarded before results changes, which keeps award's running total exclusive of this
        // answer.
        val points = if (correct) award(id) else 0
        if (phase == "makeup") {
            // Cannot be null here, because the check above rejected makeup answers that have no
            // result.
            result!!.put("makeupAnswer", response.copyJSON())
            result.put("makeupCorrect", correct)
            // Adds to the first-phase points, which are 0 for a wrong first answer.
            result.put("points", result.optInt("points") + points)
            result.put(
                "makeupMathFeedback",
                if (reveal) "" else LearningMath.feedback(question, response.optString("text"), nfkc)
            )
        } else {
            results.add(
                obj(
                    "questionID" to id,
                    "firstAnswer" to response.copyJSON(),
                    "firstCorrect" to correct,
                    "points" to points,
                    "answer" to question.optJSONObject("answer"),
                    "explanation" to question.optString("explanation"),
                    "evidence" to question.opt("evidence"),
                    "mathFeedback" to if (reveal) "" else LearningMath.feedback(question, response.optString("text"), nfkc)
                )
            )
        }
        if (results.size > 1) {
            // Keeps results in questionIDs order whatever order the answers arrived in.
            results.sortBy { ids.indexOf(it.optString("questionID")) }
        }
        val remainingAfter = pendingIDs()
        task.put("submittedCount", task.optInt("submittedCount") + 1)
        task.put("revision", task.optInt("revision") + 1)
        val qualifyingAfter = remainingAfter.toSet()
        // Moves to the next pending question after this one, or else to the first pending one.
        // With ids a, b, c: answering b while a and c are pending gives c, and answering c while
        // only a is pending gives a. The value is null once nothing is pending.
        val nextID = ids.drop(index + 1).firstOrNull(qualifyingAfter::contains)
        task.put("currentQuestionID", nextID ?: remainingAfter.firstOrNull())
        // Review rounds show running results and points after every answer, not only at
        // settlement.
        if (task.optString("kind") == "review") {
            task.put("results", arr(results))
            task.put("points", results.sumOf { it.optInt("points") })
        }
        if (remainingAfter.isEmpty()) {
            task.put("phase", "complete")
            task.put("results", arr(results))
            val speedrun = task.optString("kind") == "speedrun"
            if (speedrun) {
                task.put("speedrunPassed", results.all { it.optBoolean("firstCorrect") })
            }
            // A speedrun pays the full maximum only if every first answer was correct, and
            // otherwise pays 0. Its per-result points are then zeroed, so only the task total
            // counts.
            val settlement = if (speedrun) {
                if (task.optBoolean("speedrunPassed")) task.optInt("maximum") else 0
            } else {
                results.sumOf { it.optInt("points") }
            }
            task.put("points", settlement)
            if (speedrun) {
                results.forEach { it.put("points", 0) }
            }
            task.put("settledPoints", task.opt("points"))
            // When a makeup phase finishes, these fields are written again, and canMakeup comes
            // out false because phase was "makeup".
            task.put("firstComplete", true)
            task.put(
                "canMakeup",
                phase == "first" &&
                    task.optString("kind") !in listOf("review", "speedrun") &&
                    results.any { !it.optBoolean("firstCorrect") }
            )
            task.put("firstCompletedAt", "${day}T12:00:00+08:00")
            task.put("makeupDay", day)
        }
        // Counts are kept only in the complete and makeup phases; during the first phase they are
        // left alone.
        if (task.optString("phase") in listOf("complete", "makeup")) {
            task.put("firstCorrectCount", results.count { it.optBoolean("firstCorrect") })
            task.put("makeupQuestionCount", results.count { !it.optBoolean("firstCorrect") })
            task.put(
                "makeupAnsweredCount",
                results.count { !it.optBoolean("firstCorrect") && it.optJSONObject("makeupAnswer") != null }
            )
        }
        return true
    }

    fun pendingIDs(): List<String> {
        // In the makeup phase, pending means first answered wrong with no makeup answer yet,
        // listed in question order. Otherwise it means every listed id that has no result.
        return if (task.optString("phase") == "makeup") {
            results.filter {
                !it.optBoolean("firstCorrect") && it.optJSONObject("makeupAnswer") == null
            }.map { it.optString("questionID") }
        } else {
            task.strings("questionIDs").filter { id ->
                results.none { it.optString("questionID") == id }
            }
        }
    }

    fun result(id: String): JSONObject? {
        val result = results.firstOrNull { it.optString("questionID") == id } ?: return null
        // During makeup, a wrong-first result stays hidden (null) until it is retried. After that,
        // its makeup fields are returned under the first-phase names, so callers read a single
        // shape.
        return if (task.optString("phase") == "makeup" && !result.optBoolean("firstCorrect")) {
            val answer = result.optJSONObject("makeupAnswer") ?: return null
            result.copyJSON().also {
                it.put("firstAnswer", answer)
                it.put("firstCorrect", result.optBoolean("makeupCorrect"))
                it.put("mathFeedback", result.optString("makeupMathFeedback"))
            }
        } else {
            result.copyJSON()
        }
    }

    fun makeup(): Boolean {
        // Allowed only once, after a first-phase completion that left wrong answers; canMakeup is
        // cleared immediately.
        if (task.optString("phase") != "complete" || !task.optBoolean("canMakeup")) return false
        task.put("phase", "makeup")
        task.put("canMakeup", false)
        task.put("makeupStarted", true)
        task.put("revision", task.optInt("revision") + 1)
        val pending = pendingIDs()
        // The round size becomes the number of wrong answers, and submittedCount restarts, so
        // progress counts makeup answers only.
        task.put("roundCount", pending.size)
        task.put("submittedCount", 0)
        task.put("currentQuestionID", pending.firstOrNull())
        return true
    }
}
