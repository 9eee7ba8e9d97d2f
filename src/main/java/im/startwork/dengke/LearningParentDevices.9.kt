/*
 * Handles a request to switch a device between the modes "free", "points" and "paused". mode runs
 * a chain of guards and then builds one setMode command. Safe changes go straight to
 * center.command. Pausing, or a first switch to points on a device whose time choice is "always",
 * first looks up the router through readRouterHere. Its asynchronous answer is only used if
 * deviceVisit, deviceScope, edit rights and the device's mode have not moved since the request; it
 * then opens a warning dialog through ask.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file is an excerpt of LearningParentDevices. It holds the mode-change handling: it checks
// the requested mode against the device's state, then either sends the command directly or asks
// the user to confirm pausing or enabling points, which may cut the device's network.
// Members used here that are declared in other parts:
//   val center: LearningRouterCenter
//   val deviceScope: String
//   private val canEditDevice: Boolean
//   val controller: JSONObject?
//   val device: JSONObject?
//   val deviceTimeChoice: String
//   private fun readRouterHere(router: JSONObject, done: (RouterHere?) -> Unit)
//   fun ask(title, message, command, confirm, ..., primary, primaryImage, option, cancel, destructive, ...)
//   class DayEditor
internal class LearningParentDevices {
    /**
     * Target passed to center.command when a mode change is sent without confirmation.
     */
    private lateinit var controllerID: String

    lateinit var deviceID: String
        private set
}
