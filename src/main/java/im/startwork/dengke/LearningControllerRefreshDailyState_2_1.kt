/*
 * Boolean check that asks `refreshDailyState$current$183` about the controller, both stored
 * version numbers and the refreshingArrangement flag captured at construction.
 */
package im.startwork.dengke

private class LearningControllerRefreshDailyState_2_1(
    private val controller: LearningController,
    private val version: Int,
    private val tasksVersion: Int,
    private val refreshingArrangement: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`refreshDailyState$current$183`(controller, version, tasksVersion, refreshingArrangement)
}
