/*
 * Controls the learning screens for one task, folding a vocabulary activity's sub-tasks into one
 * displayed task and withholding results until the whole activity is finished. Shared mutable
 * state decides which tasks feed result presentation and which navigation requests are accepted:
 * the screen name, the task, the activity sub-tasks, the history selection and the busy flag.
 * Opening a result's original bumps navigationVersion, records the screen to return to, and
 * switches screen to "resultOriginal". Cached tasks are loaded one at a time through the port, and
 * the chain stops once current() turns false.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController(private val port: LearningHomeRefreshWork) {
    /**
     * While true, viewResultOriginal and viewResultMaterial ignore requests.
     */
    private var busy = false
    private var historySelection: HistoryActivity? = null
    private var childID: String? = null
    private lateinit var screen: String
    private lateinit var task: JSONObject
    private val historyDetails = mutableMapOf<String, JSONObject>()
    /**
     * Ids in this set never accept a saved copy in readCachedTasks.
     */
    private val retiredTasks = mutableSetOf<String>()

    /**
     * Incremented each time a result original is opened.
     */
    private var navigationVersion = 0
    private var reviewFeedback: JSONObject? = null
    var resultOriginal: JSONObject? = null
        private set
    /**
     * Holds the screen that was active when the original was opened. When it is "historyResult",
     * results and prior mistakes still come from the history selection.
     */
    private var resultOriginalReturn: String? = null
    private lateinit var activityTasks: List<JSONObject>
    private var trialSession: LearningTrialSession? = null

    /**
     * Non-vocabulary tasks are always revealed. A vocabulary activity needs three things: an
     * assignment marked complete with at least one sub-task, every sub-task in phase "complete",
     * and questionCount equal to the summed sub-task questions. For example, questionCount 10 with
     * sub-tasks of 4 and 5 questions stays hidden.
     */
    fun activityRevealed(): Boolean {
        if (!isVocabularyActivity()) return true
        val assignment = task.optJSONObject("activityAssignment");
        if (assignment?.optBoolean("complete") != true || activityTasks.isEmpty()) return false;
        if (activityTasks.any { item -> item.optString("phase") != "complete" }) return false;
        return task.optJSONObject("activityAssignment")?.optInt("questionCount") ==
            activityTasks.sumOf { item -> objects(item, "questions").size };
    }

    fun displayTask(): JSONObject {
        // The hidden copy keeps the task but clears its results and sets points to null, so
        // nothing scored leaks out early.
        if (!isVocabularyActivity()) return task;
        if (!activityRevealed()) {
            val hidden = savedTask(task);
            hidden.put("results", arr(emptyList<JSONObject>()));
            hidden.put("points", null);
            return hidden;
        }
        val value = savedTask(task);
        // Questions and results are concatenated in sub-task order.
        value.put("questions", arr(activityTasks.flatMap { item -> objects(item, "questions") }));
        value.put("results", arr(activityTasks.flatMap { item -> objects(item, "results") }));
        value.put(
            "materials",
            arr(activityTasks.flatMap { item -> objects(item, "materials") }.distinctBy { material ->
                material.optString("id")
            }),
        );
        value.put("localPending", activityTasks.any { item -> item.optBoolean("localPending") });
        value.put("localComplete", activityTasks.any { item -> item.optBoolean("localComplete") });
        // Points stay null while any sub-task is pending, so a partial score is never shown.
        value.put("points", if (activityTasks.any { item -> item.optBoolean("localPending") }) null else activityTasks.sumOf { item -> item.optInt("points") });
        value.put("maximum", task.optJSONObject("activityAssignment")?.optInt("maximum"));
        value.put("canMakeup", activityTasks.any { item -> item.optBoolean("canMakeup") });
        return value;
    }

    fun resultTasks(): List<JSONObject> {
        if (!activityRevealed()) return emptyList();
        return if (isVocabularyActivity()) activityTasks else listOf(task);
    }

    fun resultsPresentation(): ResultPresentation {
        // The return check keeps history results in place while an original opened from history is
        // on screen.
        val tasks = when {
            screen == "historyResult" -> historyPresentationTasks()
            screen == "resultOriginal" && resultOriginalReturn == "historyResult" -> historyPresentationTasks()
            else -> resultTasks()
        }
        return resultPresentation(tasks);
    }

    fun priorSpeedrunMistakes(): List<ResultEntry> = when {
        screen == "historyResult" -> historySelection?.first?.let { first ->
            previousSpeedrunMistakes(
                first,
                historyDetails.values.toList(),
            )
        } ?: emptyList()
        screen == "resultOriginal" && resultOriginalReturn == "historyResult" -> historySelection?.first?.let { first ->
            previousSpeedrunMistakes(
                first,
                historyDetails.values.toList(),
            )
        } ?: emptyList()
        else -> previousSpeedrunMistakes(task, projectedTasks())
    }

    internal fun studentResultIdentity(): String? {
        // Only a history result that is current, or a completed task, gets an identity; every
        // other screen returns null.
        val direct = when (screen) {
            "historyResult" -> historySelection?.id?.takeIf { historyIsCurrent() }
            "task" -> displayTask().takeIf { it.optString("phase") == "complete" }?.optString("id")
            else -> null
        } ?: return null
        return "$context|${learningKey()}|$screen|$direct"
    }

    fun viewResultOriginal(key: String) {
        if (busy || screen !in listOf("task", "historyResult")) return;
        // On the task screen, originals open only after completion and reveal.
        if (screen == "task" && (task.optString("phase") != "complete" || !activityRevealed())) return;
        // Only entries whose result lacks firstCorrect qualify, and prior speedrun mistakes are
        // searched too.
        val entry = (resultsPresentation().entries + priorSpeedrunMistakes()).firstOrNull { value ->
            value.key == key && !value.result.optBoolean("firstCorrect") }
        if (entry == null) return;
        stopSpeech();
        navigationVersion += 1;
        resultOriginalReturn = screen;
        // Question and result are re-parsed from their text, so the stored original is a separate
        // object.
        resultOriginal = obj(
            "version" to entry.task.optInt("version"),
            "courseID" to entry.task.optString("courseID"),
            "question" to JSONObject(entry.question.toString()),
            "result" to JSONObject(entry.result.toString()),
            "materials" to arr(objects(entry.task, "materials")),
        );
        screen = "resultOriginal";
        update()
    }

    fun viewResultMaterial(key: String, id: String) {
        // Material opens only while the reader is active, with the same screen and completion
        // guards as originals.
        if (!readerActive || busy || screen !in listOf("task", "historyResult")) return;
        if (screen == "task" && (task.optString("phase") != "complete" || !activityRevealed())) return;
        val entry = resultsPresentation().entries.firstOrNull { value -> value.key == key }; if (entry == null) return
        val source = entry.materialSource(id); if (source == null) return;
        val material = source.optJSONObject("material"); if (material == null) return;
        openStudyMaterialSurface(material, source);
    }

    fun taskProgress(): Pair<Int, Int> {
        if (isParentTrial()) {
            val session = trialSession!!
            val list = session.questions()
            val currentID = currentQuestion()?.optString("id")
            // The position is 1-based and falls back to 1 when the current question is not found
            // in the trial list.
            val current = list.indexOfFirst { it.first.optString("id") == task.optString("id") && it.second.optString("id") == currentID }.let { if (it >= 0) it + 1 else 1 }.coerceAtLeast(1)
            return Pair(current, list.size)
        }
        if (!isVocabularyActivity()) {
            // Counts one past the submitted count while no review feedback is held. For example, 2
            // submitted of 5 rounds reads 3/5.
            return Pair(task.optInt("submittedCount") + if (reviewFeedback == null) 1 else 0, task.optInt("roundCount"))
        }
        val makeupStarted = activityTasks.any { it.optBoolean("makeupStarted") };
        // Once any sub-task starts makeup, both totals switch to makeup counts.
        val total = if (makeupStarted) {
            activityTasks.sumOf { item -> item.optInt("makeupQuestionCount") };
        } else task.optJSONObject("activityAssignment")?.optInt("questionCount") ?: 0;
        val answered = activityTasks.sumOf { item ->
            if (makeupStarted) item.optInt("makeupAnsweredCount")
            else item.optInt("submittedCount");
        };
        // Capped at total, so 10 answered of 10 reads 10/10, not 11/10.
        return Pair((answered + 1).coerceAtMost(total), total);
    }

    fun continueVocabularyActivity() {
        if (!isVocabularyActivity() || !begin()) return;
        // The first incomplete sub-task is entered. Otherwise the next activity starts if the
        // assignment has one, or else the activity task itself is re-entered.
        val next = activityTasks.firstOrNull { item -> item.optString("phase") != "complete" }; if (next != null) { enterTask(next.optString("id")); return; };
        val assignment = task.optJSONObject("activityAssignment"); if (assignment?.optBoolean("hasNext") == true) { busy = false; startVocabulary(task.optString("vocabularyActivity"), task.optString("id")); return; };
        enterTask(task.optString("id"));
    }

    // Loads the saved copy of each task in order; a saved copy replaces the listed task only while it still matches it.
    private fun readCachedTasks(value: List<JSONObject>, current: () -> Boolean, done: (List<JSONObject>) -> Unit) {
        val values = ArrayList<JSONObject>()
        fun read(index: Int) {
            // current() is checked before each load and inside each callback, so a stale chain
            // stops without calling done.
            if (!current()) return; if (index == value.size) { done(values); return; }; val cached = value[index]; val id = cached.optString("id")
            port.call("load", obj("scope" to scope, "key" to "task:$id")) { response ->
                if (!current()) return@call; val saved = parseSaved(response); val fresh = response.optBoolean("ok") && saved.optString("id") == id && saved.optString("childID") == childID && saved.optString("courseID") == cached.optString("courseID") && saved.optInt("version") == cached.optInt("version") && saved.optInt("revision") >= cached.optInt("revision") && !saved.optBoolean("isReset") && id !in retiredTasks
                // The next load starts only after this response, so values keep the input order.
                values.add(if (fresh) saved else cached); read(index + 1)
            }
        }
        read(0)
    }
}
