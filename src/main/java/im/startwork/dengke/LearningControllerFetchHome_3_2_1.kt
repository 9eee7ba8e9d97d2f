/*
 * Boolean supplier that delegates to `fetchHome$current$510` on each invocation, passing the five
 * fixed values plus the shared version IntRef, whose element may change between calls.
 */
package im.startwork.dengke

import kotlin.jvm.internal.Ref

private class LearningControllerFetchHome_3_2_1(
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
