/*
 * Evaluates `fetchHome$current$510` afresh on every call with the stored arguments, and returns
 * the Boolean unchanged. Five fields are fixed at construction; version is the shared IntRef.
 */
package im.startwork.dengke

import kotlin.jvm.internal.Ref

private class LearningControllerFetchHome_3_2_2_2_1_2(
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
