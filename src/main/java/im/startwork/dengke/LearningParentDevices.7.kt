/*
 * Shows the recently visited domains for one router device and lets a parent block or unblock
 * them, each step behind a confirmation. Every public entry point first checks parent access, that
 * nothing is busy, that no editor or dialog is open, and that the page and scope still match; only
 * then does it act. Opening always goes through showRecent, which records the page to return to
 * and opens the shared recent list. Block and unblock hand router commands to ask and reload the
 * list on success. pauseAll captures scope and visit state before an asynchronous router read and
 * ignores results that arrive after the view has moved on.
 */
package im.startwork.dengke


class LearningParentDevices(
    private val model: LearningController
) {
    private var allowDialog: AllowDialog? = null

    private var blockingRules: Boolean = false

    /**
     * Compared before and after the router read in pauseAll, so a reply that arrives after the
     * detail view has been reopened is dropped.
     */
    private var detailVisit: Int = 0

    private var editor: Editor? = null

    private var controllerID: String = ""

    private var deviceID: String = ""

    private val recent: LearningRouterRecent = LearningRouterRecent(model, center)

    /**
     * Page that showRecent came from: "routerDevice", "routerRules" or "routerDetail".
     */
    private var recentReturn: String = ""

    private var name: String = ""

    /**
     * User-facing message; openRecent sets it when unsaved rules block opening, and showRecent
     * clears it.
     */
    private var validation: String = ""

    private var confirmationState: String = ""
}
