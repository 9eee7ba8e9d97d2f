/*
 * Maps a task object to an activity name. The first matching rule wins, so the makeup phase
 * outranks kind, and vocabulary splits into review versus new.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun answerActivityName(task: JSONObject): String =
    when {
        task.optString("phase") == "makeup" -> "makeup"
        task.optString("kind") == "vocabulary" &&
            task.optString("vocabularyActivity") == "review" -> "vocabularyReview"
        task.optString("kind") == "vocabulary" -> "vocabularyNew"
        task.optString("kind") == "review" -> "review"
        task.optString("kind") == "speedrun" -> "speedrun"
        else -> "formal"
    }
