/*
 * Shows confirmation prompts before router commands are sent, or sends a command directly when no
 * prompt is needed. Each public entry point first checks its gates: the request's scope matches
 * `listScope`, the more-actions view is open, editing is allowed, and the router is the current
 * `controller`. It then either calls `ask` or sends through `center.command`. `ask` records the
 * prompt's context in the confirmation fields, wraps each command body in a closure from
 * `askSend`, stores a `LearningNotice` and calls `changed()`. While a notice is stored, further
 * `ask` calls do nothing, so only one prompt is open at a time.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Confirmation prompts for router actions: clearing management, toggling reset
 * protection and the status light, and rebooting a router.
 */
class LearningParentDevices(
    private val model: LearningController,
    private val binding: LearningRouterBinding,
) {
    /**
     * The open prompt. While it is non-null, `ask` returns without doing anything.
     */
    private var confirmation: LearningNotice? = null
    /**
     * Closure from `askSend` for the main command. It is null when `ask` was given no body.
     */
    private var confirmationAction: (() -> Unit)? = null
    /**
     * Button label paired with the `askSend` closure for the second command, built from the
     * `alternative` argument of `ask`.
     */
    private var confirmationAlternative: Pair<String, () -> Unit>? = null
    /**
     * Copy of the `preferSafety` argument of the latest prompt.
     */
    private var confirmationPrefersSafety = false
    /**
     * Target id that `ask` uses when the caller passes none. `askClearManagement` and `askReboot`
     * rely on it.
     */
    private var controllerID = ""
    /**
     * Page, scope and controller id captured when the prompt opens. The failure and send closures
     * capture the same page and scope as locals.
     */
    private var confirmationPage = ""
    private var confirmationScope = ""
    private var confirmationController = ""
    /**
     * Result of `confirmationState(id, type)` taken at opening time, next to the command type and
     * symbol below.
     */
    private var confirmationState = ""
    private var confirmationCommand = ""
    private var confirmationSymbol = ""

    /**
     * Only delegates to `binding`. This class keeps no binding state of its own.
     */
    fun bind() {
        binding.bind()
    }

    /**
     * Prompts only if `expected` equals the current `listScope`, so a request made under another
     * scope is ignored. The controller must also not be `selfConnected`. The prompt is destructive
     * and targets the default `controllerID`.
     */
    fun askClearManagement(expected: String) {
        // Read once into a local so that the null check covers every later use in this method.
        val controller = this.controller
        if (controller != null && expected == listScope && onMore
            && canEditRouterIdentity && !controller.optBoolean("selfConnected")
        ) {
            ask(
                "\u6e05\u9664\u300c" + controller.optString("name") + "\u300d\u7684\u4e0a\u7f51\u7ba1\u63a7\uff1f",
                "\u4f1a\u6e05\u9664\u5168\u5c40\u548c\u5355\u53f0\u8bbe\u5907\u7684\u4e0a\u7f51\u89c4\u5219\uff0c\u5305\u62ec\u4e0a\u7f51\u65f6\u6bb5\u3001\u6682\u505c\u3001\u5e94\u7528\u548c\u7f51\u5740\u62e6\u622a\uff0c\u4ee5\u53ca\u79ef\u5206\u5151\u6362\u4e0a\u7f51\u9650\u5236\u3002\u4fdd\u7559\u5bb6\u5ead\u7ed1\u5b9a\u3001Wi-Fi \u8bbe\u7f6e\u548c\u91cd\u7f6e\u4fdd\u62a4\u3002",
                obj("type" to "clearManagement"),
                true,
                button = "\u786e\u8ba4\u6e05\u9664",
            )
        }
    }

    /**
     * `controller === router` compares references, so an equal but different object is rejected.
     * Example: stored false and required true gives a prompt; stored true and required false sends
     * at once; equal values or a null current setting do nothing.
     */
    fun setResetProtection(router: JSONObject, required: Boolean) {
        if (onMore && !center.busy && controller === router && canEditRouterIdentity) {
            // Current protection setting as read by `routerResetProtection`; null means the
            // setting is unknown.
            val current = routerResetProtection(router)
            if (current != null && current != required) {
                val body = obj("type" to "setResetPolicy", "required" to required)
                // Turning protection on needs confirmation; turning it off is sent directly.
                if (required) {
                    ask(
                        "\u5f00\u542f\u91cd\u7f6e\u4fdd\u62a4\uff1f",
                        "\u5f00\u542f\u540e\uff0c\u5373\u4f7f\u5b69\u5b50\u957f\u6309\u8def\u7531\u5668\u673a\u8eab\u4e0a\u7684 Reset\uff08\u91cd\u7f6e\uff09\u952e\u6062\u590d\u51fa\u5382\u8bbe\u7f6e\uff0c\u4e5f\u8981\u7531\u539f\u7ed1\u5b9a\u5bb6\u5ead\u91cd\u65b0\u6fc0\u6d3b\uff0c\u8fde\u63a5\u8fd9\u53f0\u8def\u7531\u5668\u7684\u8bbe\u5907\u624d\u80fd\u6062\u590d\u6b63\u5e38\u4e0a\u7f51\u3002\u8981\u89e3\u7ed1\uff0c\u8bf7\u5148\u5173\u95ed\u91cd\u7f6e\u4fdd\u62a4\u3002",
                        body,
                        true,
                        router.optString("id"),
                        "\u786e\u8ba4\u5f00\u542f",
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEnklEQVR4nO2b4VEbSRCFuyNgLwLWGcgR3BIBEAGrCI6L4HAGXASICJAjOBEBygApAi8R6L6uxT+8mlmpTzPYo9NX9apdY+v1vGeBbMlWOTHKqaAdnArawU8raLPZ1CLyO7pCFaqll7GSXh2ao2dVXclPQNGHQjE3jFs0QR6W6J6iHpkfhqIPgWIaEXlAtRyGFfUnRS3kA1CUHcqxYlpJy4ySpsysKMoGxVSMJ9RIHhYick1RHTML2Qp6L+cfNEE5WaILzVRSzoKsnEbGWaP5u1aEXAnw2FpEaulf4UznaIwFj71gJkdRcgj4wGglzhrdEWome4BfK/x6GS9qht+UmRRFSSFMI/2XVoyvqCVMx9wbfCvGTEQuUYwLTfzqlqOgV0YtYR5VtZUDwH8mIjcoxBL/z8xkKEoGl2+l/7NOiEc9sJzvsGfOiD2Tprrnl+4+pC7ohTFBQ9ZowsU75sGwp2Is0TkasmRPsmeRoiRw6VpEXlGIqSb8XTXY10r82fpJ318RDyVlQa2EL7xW1VoywM6VhJ9FU030G6IoCVx2zrhEQ/7msrfM5LDznvEHGvKVnVfMg0lZ0EL6ty+GXGjil97vsLOR8B8pnlW1kQSkLOiVUcs2nzTR94Mh7JwwXtCQZN+oFSWBy24YW3DRZDtCsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarHuTmBjcM+tFY7A2694kJgb3zHrRGKzNutdlwl0a6f++1Qjv76AKlUCHlmgh/d/TFrInexVEMRXjAV2hY2COprrHG3g7C6KcCeMJ1XJcrKT/0HHJjKIoCuVUjBdUy3GyEpHPlNQxgyiKQkFPjCt0zMwp6JoZJFoQ5TQSfjPqGLnQyDfusYLuROQvNOQN3SJrvmMWAXlaEblHZ2jIF1W9kwBjBS2kf0kfco3ZnFkcZGqlfzUe8qyRt2jHCvrGqNAPYBR9zK8OmSyP5RrSEes35hbRsJhtGFtgFH1MCRDLlSt4aODjMioFYrlyBQ8NfFxGpUAsV67goYGPy6gUiOXKFTw08HEZlQKxXLmChwY+LqNSIJYrV/DQwMdlVArEcuUKHhr4uIxKgViuXMFDAx+XUSkQy5UreGjg4zIqBWK5cgUPDXxcRqVALFeu4KGBj8uoFIjlyhU8NPBxGZUCsVy5gocGPi6jUiCWK1fw0MDHZVQKxHLlCh4a+LiMSoFYrlzBQwMfl1EpEMuVK3ho4OMyKgViuXIFDw18XEalQCxXruChgY/LqBSI5coVPDTwcRmVArFcuYKHBj4d4wz9AD7Rx/zqkKlifEND3ohlP7dFNCxmCzl9LjZa0J2EP1ntUCu9qf24CMhzw7hHFRryRf/DJ6uNnD6bjxdkUNKccYmOmUcd+a+iuwqqGEt0jo6RNZpQUMcMomgUSpow5ujYSlqjK8pZMqMo2gklVYyZHM+X2yO6pZyOOYqivaGoRvp/4doIT010hkrgDS3RQhDFLGRPXAX9HzkVtINTQTv4F/jyGGdkrkenAAAAAElFTkSuQmCC",
                    )
                    // Stops here so the direct command below is not also sent once the prompt is
                    // open.
                    return
                }
                // Reached only when `required` is false, and it is sent with no confirmation.
                center.command(router.optString("id"), body)
            }
        }
    }

    /**
     * Sends with no prompt. The router must be the same object as `controller`, and nothing is
     * sent while `center.busy` is true.
     */
    fun setStatusLight(router: JSONObject, enabled: Boolean) {
        if (onMore && !center.busy && controller === router && canEditRouterIdentity) {
            val statusLight = router.optJSONObject("statusLight")
            // Skips the request when `statusLight` is missing, still pending, or already matches.
            // Example: stored enabled true and request true sends nothing.
            if (statusLight != null && !statusLight.optBoolean("pending") && statusLight.optBoolean("enabled") != enabled) {
                center.command(router.optString("id"), obj("type" to "setStatusLight", "enabled" to enabled))
            }
        }
    }

    /**
     * On top of the usual gates, the router must support reboot, be online and have no reboot
     * pending. This prevents a second reboot request while one is still outstanding.
     */
    fun askReboot(router: JSONObject, expected: String) {
        if (expected == listScope && onMore && controller === router
            && canEditRouterIdentity && routerSupportsReboot(router)
            && router.optBoolean("online") && !routerRebootPending(router)
        ) {
            // Targets the default `controllerID`, not `router.optString("id")`, and supplies its
            // own image data URL as the symbol.
            ask(
                "\u91cd\u542f\u300c" + router.optString("name") + "\u300d\uff1f",
                "\u8fde\u63a5\u8fd9\u53f0\u8def\u7531\u5668\u7684\u8bbe\u5907\u4f1a\u77ed\u6682\u65ad\u7f51\u3002\u4f60\u53ef\u4ee5\u79bb\u5f00\u6b64\u9875\u9762\uff0c\u91cd\u65b0\u8054\u7f51\u540e\u56de\u6765\u67e5\u770b\u7ed3\u679c\u3002",
                obj("type" to "reboot"),
                true,
                button = "\u786e\u8ba4\u91cd\u542f",
                symbol = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGR0lEQVR4nO2agXXaSBRF/98GrFQQtoIoFUSuIKSCyBWAKzBUELkCQwUhFRga2OAKjCuwaGC1dyKzhzB/JIFBxDb3nHeej0Dz3zzLAmOrnKjkVFANp4JqOBVUw6mgGk4F1XCUgoqi+IzFyJFISYRi5JijHDmmUrIQkR+qujq+E8yOsCuUSsmINS9xk1YKIlRHRD6h7pOew1REJmimqnN8K8iSYT20zjVr9XGPgxZEmETK71Yih2EhXAFSbjDHayHTIxahdXLOf4d7HKQgQiRy2GI2yVGfTY7xSshWYB6cq5iHeXBXmN2RsphUjsNCRAbsdYybkLHAPDhHMQ/z4C4wt4vdoAgdmzk6V+PHjpwF5sFzzS7Mg9vCzB6WoaYs0QQtpLzpOnIyznG3XoxFyJGISEdKf4+akqNzfVpzBWsXmAfPU8zDPLgNzLvBUqnnAU2cyDKVHWBWjCVSzvuAmnChqiN5gjUKzIPnKOZhHmwCcyLsFsWoCne1ZMwfyB5hfiLcb6R8+1DHiPkXuDuvwDx4XDEP82AdzIiwWxSjEL+KcWJ2jh8EsiTCDFR3RY3IccHzC7724DGzC/NgHcy4wVIJ84C6zJzjrUCmPvYNVTGSQG6yKuZhHqyiQZA7lDAvx1uFbIlwj0NnaCvIa3ZhHgxBgC72HYUYq2oqR4SMHSlL+oAaQ26zC/OgxdPgnyhCFmM9cjkryOoyZugragTZzS7MgxYMHUl44B3rx/gfRU3m3yC/2YV5cBMGJVK+alk8oJj1c7wVyBNhVyiV8BW9FeRXzMM8uAmBbrFEfJYoYe053hrkybAe2hvswezCPLgOYRIJXz1D3fMbwCaQ6RGL0N5gH2YX5sF1COPKScTHXT0d1s3xViGTm3mG9kXBPv7CPSoLIkhHRO6RxVCPcPU4yJVhPbQvpuzlHPdQFIQgqZQfYWzyoKodOSJkcyWl8rwrqUAzDZTjUBSEEBPsM9rkmkX7+KunriDXsMW57viRxUsjWBDddLHvaJMl5UT4m6CqoIGUb8Y2GatqKm+EXQoa6pFevY5BVUFTsT+tO9c3cv9xvLmC2Je7f16hVEpG7OcSN6kq6B7riM9HFpzjLxL2lWE9tM41e+rjHopMWKjAPFgoeM5LgG09YhFaJ2db73CP4GZZKMfO0DpLForwFwv72uobbx50sE6G9dA6Q33Br2DsKcZ+ok3u2Jd7zCNYkIMFMyyVkoxFBvKCYT+J2B/dzFQ1EYPKgl4bp4JqoKCBlC/xmww18NPx1goaif0h/lBPBf0q6BGL0CZfKGiCe7yZgignEfv+E3yJdwQfeG1QUIb10CY/6KeLmwQLYsH32HcUo+DzGpCjESEu8aPBfu6xjvhc6Nr/D22iyIQF/8E+on1xTZA+3jrsZSD2q5fjb1VdSICqgv7Fgo/vQE6Qd3irsI8Iu0fON5lp4P3PimABLFxg+2RJGCvkQWEbAwlfPeda89FNmwUNNfBe41CwhRj7iSxmWnP1ONooaIkywgykRYgfYffIucVHMs3xSvZR0IhBF/gfBfHdlRMji7E2/MODIhMGNC3IMRKRS4bm+NEh+g2Wio27omOyLqQB+yrIMUdfmg4+BESOsG8olTAu4wRvxD4LcuTIBZhKyxA3wm5RjEJcki3DG7NLQWP0FVXRJ8g13gpEjbFbFKEQY21431lHkQlDC8yDIcpDI6kvaY7cd2wqB4IcEdZDA6nmjhwxvjU7FYS5x0dSX5JjKuV7oKnsEeZfYX0UoSruUML8HN+aX5u1IECBeTDo/3N4Sir2/w9ZzNFIyjdo7uutYd4nrPukjtQz1h1+rNZRZEKYAvNg4G/n8LQYm4r/J6IqFlKes5DSHUuWnuOrNVfrJSLSkbKUCDXlkvUy/FkoMiFko4IcPDXCprLlf7cfiCVKiTnBn4232RVsunFBKzgllfKG+R4dgzEaEHEhe0KRCZstMA+GB89Zwamp8PsXOkNtMEPurcUc3yuKTNhkjm1ucEmICK+F893z+iiVw11RMzQg01QOhCITNphhPbTOUHf4rZy1YiyR8kb7CT2HH2iCpmRZyIEJFuRgYxmWSklGoIE8E9aMsC7qSEkiJRH6gBx3KEeOqZTMmT/BW0XRiQpOBdVwKqiGU0E1nAqq4VRQDf8BK9ZgZ8z0Q8oAAAAASUVORK5CYII=",
            )
        }
    }

    /**
     * Opens a prompt only when the parent has access, `center` is idle, no prompt is open and the
     * page is one of the five listed. `alternative` adds a second labelled command. `done` and the
     * optional failure alert are passed to `askSend` for both commands.
     */
    fun ask(
        title: String,
        message: String,
        body: JSONObject?,
        destructive: Boolean = false,
        id: String = controllerID,
        button: String = "\u786e\u8ba4",
        symbol: String = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GKnmRS/oI1rQ3IokdctPBWCUvckkfwZr2RiSxQ246GOuK9oqK3GGd0Aeo+gje9JwRSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC",
        alternative: Pair<String, JSONObject>? = null,
        cancel: String? = "\u53d6\u6d88",
        preferSafety: Boolean = false,
        showFailureAlert: Boolean = false,
        done: (() -> Unit)? = null,
    ) {
        if (model.parent.hasAccess && !center.busy
            && confirmation == null && listOf(
                "parentDevices", "routerDetail",
                "routerRecent", "routerMore", "routerDevice"
            ).contains(model.parent.page)
        ) {
            // The target router must still be among the known controllers.
            if (center.controllers.any { it.optString("id") == id }) {
                // A null body leaves the command null, so `confirmationAction` stays null and the
                // type becomes empty.
                val command = body?.let { copyJSON(it) }
                // Scope is captured now, so the failure closure and `askSend` receive the value
                // from opening time, not whatever `listScope` becomes later.
                val scope = listScope
                confirmationPage = model.parent.page
                confirmationController = id
                confirmationScope = scope
                // An empty type when there is no body, which is then stored and also passed to
                // `confirmationState`.
                val type = command?.optString("type") ?: ""
                confirmationCommand = type
                confirmationState = confirmationState(id, type)
                confirmationSymbol = symbol
                // Local copy of the page, so the failure closure keeps the opening page even after
                // the field is overwritten by a later prompt.
                val page = confirmationPage
                // Built only when `showFailureAlert` is true. It shows the error only if
                // `askStillOnPage` accepts the captured scope and page.
                val failure: ((String) -> Unit)? = if (showFailureAlert) {
                    { error: String ->
                        if (askStillOnPage(scope, this, page)) {
                            model.parent.presentError(error)
                        }
                    }
                } else {
                    null
                }
                // The main and alternative commands share the same id, failure handler, scope,
                // page and `done`. Only their bodies differ.
                confirmationAction = command?.let { askSend(this, id, failure, scope, page, done, it) }
                confirmationAlternative = alternative?.let {
                    it.first to askSend(this, id, failure, scope, page, done, copyJSON(it.second))
                }
                confirmationPrefersSafety = preferSafety
                // `LearningNotice` takes the message before the title, then the button, the cancel
                // label (which may be null) and the destructive flag.
                confirmation = LearningNotice(message, title, button, cancel, destructive)
                // Called last, after every confirmation field has been set for the new prompt.
                changed()
            }
        }
    }
}
