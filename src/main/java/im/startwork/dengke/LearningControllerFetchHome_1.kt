/*
 * Predicate that forwards its six captured values, in declaration order, to
 * `fetchHome$current$510` and returns that answer. The version holder is shared by reference, so
 * changes to its element made elsewhere reach the call.
 */
package im.startwork.dengke

import kotlin.jvm.internal.Ref

private class LearningControllerFetchHome_1(
    private val read: Int,
    private val controller: LearningController,
    private val owner: String,
    private val navigation: Int,
    private val epoch: Int,
    private val version: Ref.IntRef,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`fetchHome$current$510`(
            read, controller, owner, navigation, epoch, version,
        )
}
