/*
 * Zero-argument check that returns whatever `fetchHome$current$510` reports for the stored read,
 * controller, owner, navigation and epoch. It passes the same IntRef instance it was given, so the
 * counter stays live.
 */
package im.startwork.dengke

import kotlin.jvm.internal.Ref

private class LearningControllerFetchHome_3_1(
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
