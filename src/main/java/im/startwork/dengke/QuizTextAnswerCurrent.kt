/*
 * Binds a mounted flag, identity, controller and question to renderQuizTextAnswerCurrent as a
 * Boolean function; because mounted is a BooleanRef, each call sees its value at that moment.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

internal class QuizTextAnswerCurrent(
    private val mounted: Ref.BooleanRef,
    private val identity: String,
    private val controller: LearningController,
    private val question: JSONObject
) : () -> Boolean {
    override fun invoke(): Boolean =
        renderQuizTextAnswerCurrent(mounted, identity, controller, question)
}
