/*
 * Supplier of a Boolean that calls `loadHistoryDetails$current$162` on each invocation, passing
 * captured, controller, nav and identity in that order.
 */
package im.startwork.dengke

private class LearningControllerLoadHistoryDetails_Read_Fetch_1(
    private val captured: String,
    private val controller: LearningController,
    private val nav: Int,
    private val identity: String,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LearningController.`loadHistoryDetails$current$162`(captured, controller, nav, identity)
}
