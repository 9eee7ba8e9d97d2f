/*
 * Adapts a parent into a no-argument callback that opens point top-up.
 */
package im.startwork.dengke

private class ParentContentsPointTopUp(
    private val parent: LearningParent,
) : () -> Unit {
    override fun invoke() {
        parent.openPointTopUp()
    }
}
