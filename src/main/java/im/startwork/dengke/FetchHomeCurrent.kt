/*
 * Wraps LearningController.fetchHomeCurrent as a no-argument Boolean callback and returns whatever
 * that static method decides for the captured values.
 */
package im.startwork.dengke

import kotlin.jvm.internal.Ref

/**
 * Unlike the Int and String fields, version is a shared mutable box, so a change to it made
 * elsewhere is visible when invoke runs.
 */
internal class FetchHomeCurrent(
    private val read: Int,
    private val controller: LearningController,
    private val owner: String,
    private val navigation: Int,
    private val epoch: Int,
    private val version: Ref.IntRef,
) : Function0<Boolean> {
    override fun invoke(): Boolean =
        LearningController.fetchHomeCurrent(read, controller, owner, navigation, epoch, version)
}
