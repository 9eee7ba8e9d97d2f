/*
 * Another Boolean callback with the same six arguments and the same fetchHomeCurrent target as
 * FetchHomeCurrent and FetchHomeNestedCurrent.
 */
package im.startwork.dengke

import kotlin.jvm.internal.Ref

internal class FetchHomeRetryCurrent(
    private val read: Int,
    private val controller: LearningController,
    private val owner: String,
    private val navigation: Int,
    private val epoch: Int,
    private val version: Ref.IntRef,
) : Function0<Boolean> {
    /**
     * version goes through as the shared Ref, so repeated calls can each observe a different value
     * in it.
     */
    override fun invoke(): Boolean =
        LearningController.fetchHomeCurrent(read, controller, owner, navigation, epoch, version)
}
