/*
 * Forwards a Boolean supplier, the controller and an owner to
 * LearningController.parentDraftVideoAllowed, returning its result; current itself is passed
 * uninvoked.
 */
package im.startwork.dengke

// parentDraftVideoNext
internal class ParentDraftVideoNext(
    private val current: () -> Boolean,
    private val controller: LearningController,
    private val owner: String,
) : Function0<Boolean> {
    override fun invoke(): Boolean =
        LearningController.parentDraftVideoAllowed(current, controller, owner)
}
