/*
 * Manages the pause-all and resume-all actions for the devices on one router, using the router
 * snapshot that `controller` exposes and the page state in `model.parent`. `confirmPauseAll` is a
 * late callback: it fires after the router has reported which device this phone is, so it first
 * checks that the detail page, visit and confirmation it was started for are still current. Only
 * then does it build a warning and pass it to `ask`. `resumeAll` does not ask first; once its
 * guards pass, it sends a `resumeAll` command to `controllerID` through `center`.
 */
package im.startwork.dengke


class LearningParentDevices(private val model: LearningController) {
    /**
     * Target id passed to `center.command` when resuming; it starts empty.
     */
    private var controllerID = ""

    /**
     * Starts as null, so no confirmation value is held until one is assigned.
     */
    private var confirmationState: String? = null
}
