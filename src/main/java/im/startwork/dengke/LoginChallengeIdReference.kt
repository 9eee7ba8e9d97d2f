/*
 * Returns the login challenge ID from a receiver cast to LearningController.
 */
package im.startwork.dengke

internal class LoginChallengeIdReference(private val receiver: Any) : () -> String {
    override fun invoke(): String = (receiver as LearningController).loginChallengeID()
}
