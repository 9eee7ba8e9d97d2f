/*
 * Turns a Boolean completion callback into a call to verifyPasswordFinish, passing the captured
 * verification attempt together with the finished flag.
 */
package im.startwork.dengke

private class LearningParentVerifyCallback(
    private val parent: LearningParent,
    private val expected: Int,
    private val next: LearningLocalParentPasscode.Record,
    private val revision: String,
    private val matched: Boolean?,
    private val password: String,
    private val owner: String,
) : Function1<Boolean, Unit> {
    override fun invoke(finished: Boolean) {
        parent.verifyPasswordFinish(expected, next, revision, matched, password, owner, finished)
    }
}
