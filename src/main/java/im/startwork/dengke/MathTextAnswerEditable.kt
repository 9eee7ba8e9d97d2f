/*
 * Binds fixed current, controller and locked arguments to renderMathTextAnswerEditable and exposes
 * the call as a Boolean-returning function object.
 */
package im.startwork.dengke

internal class MathTextAnswerEditable(
    private val current: () -> Boolean,
    private val controller: LearningController,
    private val locked: Boolean
) : () -> Boolean {
    override fun invoke(): Boolean = renderMathTextAnswerEditable(current, controller, locked)
}
