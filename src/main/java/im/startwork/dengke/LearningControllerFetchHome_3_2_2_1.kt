/*
 * Returns the result of `fetchHome$current$510` for the captured arguments. Only version is
 * mutable: it is an IntRef holder, so each evaluation sees whatever element value it holds at that
 * moment.
 */
package im.startwork.dengke

import kotlin.jvm.internal.Ref

private class LearningControllerFetchHome_3_2_2_1(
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
