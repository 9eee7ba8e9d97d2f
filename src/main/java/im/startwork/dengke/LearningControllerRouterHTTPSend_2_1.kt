/*
 * Predicate that forwards ten captured values, covering router, session and device details, to
 * `routerHTTP$current$447` and returns its Boolean. All of them are fixed at construction.
 */
package im.startwork.dengke

private class LearningControllerRouterHTTPSend_2_1(
    private val server: String,
    private val controller: LearningController,
    private val identity: String,
    private val session: Int,
    private val routerEpoch: Int,
    private val local: Boolean,
    private val localBase: String,
    private val boundRouterID: String,
    private val selectedDevice: String,
    private val origin: String,
) : () -> Boolean {
    /**
     * The call is positional and six arguments are Strings, so swapping any two would still
     * compile but deliver the wrong values.
     */
    override fun invoke(): Boolean =
        LearningController.`routerHTTP$current$447`(
            server, controller, identity, session, routerEpoch, local,
            localBase, boundRouterID, selectedDevice, origin,
        )
}
