/*
 * Binds a configuration and an allowed list to renderQuizTextAnswerMode and exposes the call as a
 * String-returning function.
 */
package im.startwork.dengke

internal class QuizTextAnswerModeRef(
    private val configuration: AnswerInputConfiguration,
    private val allowed: List<String>
) : () -> String {
    override fun invoke(): String = renderQuizTextAnswerMode(configuration, allowed)
}
