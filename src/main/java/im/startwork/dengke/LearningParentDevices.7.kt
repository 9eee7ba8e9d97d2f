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
    private var confirmation: LearningNotice? = null
    private var dayEditor: DayEditor? = null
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

    /**
     * expectedScope must equal the current deviceScope, so a request made for another device is
     * ignored.
     */
    fun openRecent(expectedScope: String) {
        val parent = model.parent
        val controller = controller
        if (!parent.hasAccess) return
        if (center.busy) return
        if (dayEditor != null) return
        if (allowDialog != null) return
        if (expectedScope != deviceScope) return
        // The rules page only counts while blockingRules is set; any other page ends the call.
        if (parent.page != "routerDevice" && !(parent.page == "routerRules" && blockingRules)) return
        if (device == null) return
        if (controller == null || !supportsRecentDomains(controller)) return
        // Unsaved changes to this device's own rules stop the switch, so the parent is asked to
        // save first instead of leaving the edits behind.
        if (ownRulesChanged) {
            validation = "请先保存这台设备的规则，再看最近访问的网址。"
            changed()
        } else showRecent(parent.page)
    }

    /**
     * Opened from the router detail page, so deviceID is set here only after id matches a device
     * in the controller's "devices" list. An unknown id does nothing.
     */
    fun openLatestBlocked(id: String, expectedScope: String = deviceScope) {
        val controller = controller
        if (controller == null || !model.parent.hasAccess || center.busy) return
        if (editor != null || allowDialog != null || confirmation != null) return
        if (expectedScope != deviceScope) return
        if (model.parent.page != "routerDetail") return
        if (routerWasReset(controller)) return
        if (!supportsRecentDomains(controller)) return
        for (device in controller.objects("devices")) if (device.optString("id") == id) {
            deviceID = id
            showRecent("routerDetail")
            return
        }
    }

    /**
     * Sets the return page and page before recent.open(), so the list opens with the new page
     * already in place; tick() then runs last.
     */
    private fun showRecent(from: String) {
        recentReturn = from
        validation = ""
        model.parent.page = "routerRecent"
        recent.open()
        tick()
    }

    /**
     * True only while the recent page is showing for a known controller and device; block and
     * unblock require it.
     */
    private val onRecent: Boolean
        get() = model.parent.hasAccess && model.parent.page == "routerRecent" && controller != null && device != null

    /**
     * entry is a row from the list. When it is null, the domain comes from recent.typed(), and the
     * call ends quietly if nothing was typed.
     */
    fun blockRecent(
        entry: RouterRecentDomain? = null
    ) {
        val controller = controller ?: return
        val device = device ?: return
        // A stale entry no longer in recent.domains is ignored.
        if (!onRecent || center.busy || confirmation != null ||
            entry != null && entry !in recent.domains) return
        val value = entry?.name ?: recent.typed() ?: return
        model.dismissParentKeyboard()
        // The entry's app title wins. Otherwise a non-empty title from routerAppOf is used, which
        // turns the hint into a whole-app block.
        val appRule = entry?.appTitle
            ?: routerAppOf(controller, value)?.optString("title")?.takeIf { it.isNotEmpty() }
        val hint = appRule?.let { "「$value」属于「$it」，会拦截整个应用。" }
            ?: "「$value」和它下面的网址都会拦截。"
        // The extra hint appears only when the device has no "ownRules" object yet. The reason is
        // that choosing the device-only block gives this device its own rules.
        val choiceHint =
            if (device.optJSONObject("ownRules") != null) null
            else "选「只拦截这台设备」，这台设备会改为单独设置规则。"
        val body = listOfNotNull(hint, choiceHint).joinToString("\n")
        // The main button blocks for this device only (global false); the alternative blocks on
        // all devices (global true). Both commands carry deviceID.
        ask(
            title = "拦截 ${appRule ?: value}",
            body = body,
            command = routerBlockDomainCommand(value, false, deviceID),
            confirmLabel = "只拦截这台设备",
            imageUrl = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEnklEQVR4nO2b4VEbSRCFuyNgLwLWGcgR3BIBEAGrCI6L4HAGXASICJAjOBEBygApAi8R6L6uxT+8mlmpTzPYo9NX9apdY+v1vGeBbMlWOTHKqaAdnArawU8raLPZ1CLyO7pCFaqll7GSXh2ao2dVXclPQNGHQjE3jFs0QR6W6J6iHpkfhqIPgWIaEXlAtRyGFfUnRS3kA1CUHcqxYlpJy4ySpsysKMoGxVSMJ9RIHhYick1RHTML2Qp6L+cfNEE5WaILzVRSzoKsnEbGWaP5u1aEXAnw2FpEaulf4UznaIwFj71gJkdRcgj4wGglzhrdEWome4BfK/x6GS9qht+UmRRFSSFMI/2XVoyvqCVMx9wbfCvGTEQuUYwLTfzqlqOgV0YtYR5VtZUDwH8mIjcoxBL/z8xkKEoGl2+l/7NOiEc9sJzvsGfOiD2Tprrnl+4+pC7ohTFBQ9ZowsU75sGwp2Is0TkasmRPsmeRoiRw6VpEXlGIqSb8XTXY10r82fpJ318RDyVlQa2EL7xW1VoywM6VhJ9FU030G6IoCVx2zrhEQ/7msrfM5LDznvEHGvKVnVfMg0lZ0EL6ty+GXGjil97vsLOR8B8pnlW1kQSkLOiVUcs2nzTR94Mh7JwwXtCQZN+oFSWBy24YW3DRZDtCsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarHuTmBjcM+tFY7A2694kJgb3zHrRGKzNutdlwl0a6f++1Qjv76AKlUCHlmgh/d/TFrInexVEMRXjAV2hY2COprrHG3g7C6KcCeMJ1XJcrKT/0HHJjKIoCuVUjBdUy3GyEpHPlNQxgyiKQkFPjCt0zMwp6JoZJFoQ5TQSfjPqGLnQyDfusYLuROQvNOQN3SJrvmMWAXlaEblHZ2jIF1W9kwBjBS2kf0kfco3ZnFkcZGqlfzUe8qyRt2jHCvrGqNAPYBR9zK8OmSyP5RrSEes35hbRsJhtGFtgFH1MCRDLlSt4aODjMioFYrlyBQ8NfFxGpUAsV67goYGPy6gUiOXKFTw08HEZlQKxXLmChwY+LqNSIJYrV/DQwMdlVArEcuUKHhr4uIxKgViuXMFDAx+XUSkQy5UreGjg4zIqBWK5cgUPDXxcRqVALFeu4KGBj8uoFIjlyhU8NPBxGZUCsVy5gocGPi6jUiCWK1fw0MDHZVQKxHLlCh4a+LiMSoFYrlzBQwMfl1EpEMuVK3ho4OMyKgViuXIFDw18XEalQCxXruChgY/LqBSI5coVPDTwcRmVArFcuYKHBj4d4wz9AD7Rx/zqkKlifEND3ohlP7dFNCxmCzl9LjZa0J2EP1ntUCu9qf24CMhzw7hHFRryRf/DJ6uNnD6bjxdkUNKccYmOmUcd+a+iuwqqGEt0jo6RNZpQUMcMomgUSpow5ujYSlqjK8pZMqMo2gklVYyZHM+X2yO6pZyOOYqivaGoRvp/4doIT010hkrgDS3RQhDFLGRPXAX9HzkVtINTQTv4F/jyGGdkrkenAAAAAElFTkSuQmCC",
            alternative = "所有设备都拦截" to routerBlockDomainCommand(value, true, deviceID)
        ) {
            // Only a typed domain has a draft to clear; a list row leaves the input untouched.
            if (entry == null) recent.clearDraft()
            recent.reload()
            changed()
        }
    }

    fun unblockRecent(
        entry: RouterRecentDomain
    ) {
        // Only entries with a blocking rule can be unblocked; anything else is ignored.
        val rule = entry.blockedBy
        if (rule == null || !onRecent || center.busy ||
            confirmation != null || entry !in recent.domains) return
        model.dismissParentKeyboard()
        // App rules are shown by the entry's label, other rules by the rule's value.
        val value = if (rule.kind == "app") entry.label else rule.value
        ask(
            title = "取消拦截 $value？",
            body = (if (rule.global) "这是全局规则，取消后所有设备都能访问。" else "取消后，这台设备可以再访问它。"),
            command = routerUnblockDomainCommand(rule, deviceID),
            confirmLabel = "取消拦截",
            imageUrl = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEZElEQVR4nO2bgXHTShRF36vASgWICnAqQK4gTgXYFXz/Cn5SAemAuIKYCr5SAaKCOBWgVGDOjmCGyLuSH1mZrNGZuXNhGV/pXmKS2ERlpJNxoB7GgXr4YwPtdrtcRC7QFOUiUshzShGpUSki96pa4UdH0dFglAxzoyxkf5A+KnTDUGv8aCg6CoxTiMgnlMvL2IrIUlVLOQKKBoVhMuwjWkhc3EfTv/igDDrQj3H+R1M0BBWaqWqND8JgAx1hnJ9UaKYDjTTkQF+wKerjMypFZEPJrQCPLUQkl0YrNEFdVDz2HI+OouhQ8Ab7B4V4QitK3UoPZGXY6ocmKMQteUs8KoqiQqE5dodCfEVzymzFALkZdoM+oBCX5G7waAwx0AOWi581WlGixn8L8ivsHfKxJfstHg1F0eDmF9J8rePjXlULeSFcI8NKCY+01AOeuocSe6AHLBc/b9X4tArBddxIFXqD2lRc5xyPgqIocNO5iDwgH9eqeiUR4Xor7CPyccb1avzFxBxoIf6n16Oq5hIZrpdL+C9kqZGeZoqiwA1vsAvUZq2qCxmAjmt+5ppz/MXEHKgUkfeozbVGfnr9hGu6Ee5Qm1c50AOWyz4zHfA7b65bYe/Qr8w00jUVRYEb3WE+zrjZGh8ELpthG/QePaIV13O/j4KiKHCjO2wPbjbaNf4E0W6efcaBumCfcaAu2GccqAv2GQfqgn3Ggbpgn3GgLthnHKgL9hkHYoNCmq9YC2lekM9QCtSoQqU0L9yVciAHDcQwGfYJzdEpsEFLPeBboN6BGGeK3aFcToutNC/yV3gQRUEYJ8O+oFxOk62InDNSjXtRFISB7rA5OmU2DHSJewkOxDiFNG8d/w3MNPAPd9dAVyLyH2rzhFbILV/jSUCfhTRvPE5Qm2sNvOrZNVApzaf0NpeEbfDkoNNCms/Gbe418J5d10DfsAw9g6DgY147dHJ9XK82NbXO8D2CZQnbYXsQFHxMClDL1Mt76CDHFJQK1DL18h46yDEFpQK1TL28hw5yTEGpQC1TL++hgxxTUCpQy9TLe+ggxxSUCtQy9fIeOsgxBaUCtUy9vIcOckxBqUAtUy/voYMcU1AqUMvUy3voIMcUlArUMvXyHjrIMQWlArVMvbyHDnJMQalALVMv76GDHFNQKlDL1Mt76CDHFJQK1DL18h46yDEFpQK1TL28hw5yTEGpQC1TL++hgxxTUCpQy9TLe+ggxxSUCtQy9fIeOsgxBaUCtUy9vIcOckxBqUAtUy/voYMcU1AqUMvUy3voIKfGJugZ5AQf89qhU4Z9Q22eqOX+bI9gWcJKGd8X6xzoSvzvrNZoIU2o+3US0OcDdoMy1OZaf+Od1ULG9+bDAzkYaYNdoFNmrR0/rtU3UIZV6A06RR7RlIFq3IuiThhpim3QqY30iOaMU+FBFPXCSBl2K6fzdFujFePUeCeKDoahCmn+h2shfGiiCUqBJ1ShUhDDlHIgpoH+RsaBehgH6uE7Vsj1WPXm5T4AAAAASUVORK5CYII=",
            cancelLabel = "继续拦截"
        ) {
            recent.reload()
            changed()
        }
    }

    /**
     * Falls back from the device's own rules to the controller's rules, then to an empty object,
     * and reads timeChoice from a draft built on the first one found.
     */
    val deviceTimeChoice: String
        get() = (device?.optJSONObject("ownRules") ?: controller?.optJSONObject("rules") ?: obj())
            .let(::LearningRouterRuleDraft).timeChoice

    /**
     * A paused device still counts as on points when its resumeMode is "points"; with no device
     * the result is false.
     */
    val devicePoints: Boolean
        get() = device?.let {
            it.optString("mode") == "points" ||
                (it.optString("mode") == "paused" && it.optString("resumeMode") == "points")
        } == true

    val pointsUnavailable: Boolean
        get() = device?.optString("mode") == "paused"
    /**
     * Runs only on the router detail page, with a controller that is online and has not been
     * reset.
     */
    fun pauseAll() {
        val controller = controller ?: return
        if (!model.parent.hasAccess || center.busy || model.parent.page != "routerDetail" ||
            routerWasReset(controller) || !controller.optBoolean("online")) return
        // When every device is already paused, nothing is sent.
        if (controller.objects("devices").any { it.optString("mode") != "paused" }) {
            // These copies are taken before the asynchronous read so they can be compared with the
            // live fields once it returns.
            val listScope = listScope
            val visit = detailVisit
            val requestID = controllerID
            val snapshot = confirmationState(requestID, "pauseAll")
            readRouterHere(controller) { here ->
                // The list may have been left or reopened while the router was read.
                if (listScope != this.listScope || visit != detailVisit) return@readRouterHere
                // The completion also calls tick() only while the same list and visit are still
                // current.
                finishRouterConfirmation(
                    waitingMessage = "正在暂停所有设备。",
                    waitingTitle = "正在暂停",
                    successMessage = "已暂停所有设备。",
                    state = snapshot,
                    scope = requestID,
                    context = here
                ) { _, _ ->
                    if (listScope == this.listScope && visit == detailVisit) tick()
                }
            }
        }
    }
}
