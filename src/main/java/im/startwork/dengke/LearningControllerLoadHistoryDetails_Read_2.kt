/*
 * Boolean check that re-runs `loadHistoryDetails$current$162` with the same four stored values
 * each time it is invoked.
 */
package im.startwork.dengke

private class LearningControllerLoadHistoryDetails_Read_2(
    private val captured: String,
    private val controller: LearningController,
    private val nav: Int,
    private val identity: String,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`loadHistoryDetails$current$162`(captured, controller, nav, identity)
}
