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
     * Visit counter that a pending `confirmPauseAll` call compares against its captured `visit`; a
     * callback carrying an older number is dropped.
     */
    private var detailVisit = 0
    /**
     * Target id passed to `center.command` when resuming; it starts empty.
     */
    private var controllerID = ""
    /**
     * Starts as null, so no confirmation value is held until one is assigned.
     */
    private var confirmationState: String? = null

    // Runs once the router reports which device this phone is; asks before pausing every device,
    // but only while the same router detail page and confirmation are still current.
    private fun confirmPauseAll(scope: String?, visit: Int, state: String?, id: String, here: RouterHere?) {
        // With no router snapshot there is nothing to describe, so the prompt is skipped silently.
        val controller = this.controller ?: return
        // Any single mismatch (another scope, an older visit, the user having left `routerDetail`,
        // or a changed confirmation) drops the call with no prompt, so a late answer cannot open a
        // dialog over a different screen.
        if (scope != listScope || visit != detailVisit || model.parent.page != "routerDetail"
            || state != confirmationState(id, "pauseAll")
        ) return
        // The whole device list is read here, and its size is the count printed in the body text.
        val devices = objects(controller, "devices")
        val currentID = here?.deviceID
        // This is true only when the list holds this phone's id and that device is not already
        // paused. If `here` is null, `currentID` is null and never equals an `optString` result,
        // so it is false.
        val impactsCurrent = devices.any { it.optString("id") == currentID && it.optString("mode") != "paused" }
        // The title and the body's first sentence are chosen first. For 3 devices, the body begins
        // with the count 3.
        var action = Pair(if (impactsCurrent) "本机可能断网" else "全部暂停上网？", "路由器上的 ${devices.size} 台设备都会暂停上网。")
        // A warning is appended to the body: when this phone is affected it advises moving to
        // mobile data or another network first, and otherwise it explains how to regain access
        // over 4G/5G.
        action = if (impactsCurrent) Pair(action.first, action.second + "你正在使用的设备也可能断网。建议先切到 4G/5G、其他 Wi-Fi，或换一台设备操作。") else Pair(action.first, action.second + "如果你也通过它上网，将无法访问此页面。可以关掉手机 Wi-Fi，用 4G/5G 移动网络重新进入控制中心恢复上网，也可以换用其他网络。")
        // The payload carries only the action type, whatever the device count.
        val data = obj("type" to "pauseAll")
        // The confirm text, image, cancel text and `danger` flag all follow `impactsCurrent`, so
        // the dialog is marked dangerous only when this phone itself would lose its connection.
        ask(
            title = action.first, body = action.second, data = data, confirm = true,
            confirmText = if (!impactsCurrent) "全部暂停" else "仍要全部暂停", image = if (impactsCurrent) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGRUlEQVR4nO2ajVHjSBCFeyJYXQSrDBARICJYXQSICDARYCJYEwEiAkwEJyJAZGBHcCIC3TeWmZMsyaNf8Fbpq3r1tlCr+03j391VMnOUeUEW5gVZmBdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVmYF2ThyxaUZZmDnSHtnlLqHm8N999hCUrRO/drnxyFJoNDXWC+iATIQwYO2Gk2vTKsSILWKKbVKz4JCo0GZ3BF5AIFyJf80VILh+o0m94Z1kSKYskX9qqU2shIdArZBNl9EblDvrSEQ3SazYwMa0ssIvdKqVgG0inkIWT2peNiPiF8aTa9XBH5hTQvXN5IAa5nWFdiGbioUsi2kNWXnov5hNBm9r7fM3KQJkWXSqkE30FNhvUllp6LMiHbQMYrLJT+i9kifeiEsEvZQ983zENFdM05voOapeQ1Wj9RH2LpuCiFrBDOwR5RgLrwgWLJtSbYRmqgf4ZVoL42H+Wu5Fl8yfUDdSESkVvap/hRagMUIYyHPSNX2rFFay0CxNICZnRa0CHc7ku+MK2fqA0JulaFp3EdRwMw+AZboTZs0ZKBkXSEORlWgV4K6wStQiGHtFtUivQjKZIGagMwxMEeUYBsbNHy2BAbzMuwCvRUWC9oGQq5pN2iIskXleIlKgFo7GHPyJXjbNGSppEMhJkZVoHeChsErUMhp9gXlaBrdfCUKwWgmYe9IRsPNFrgo8DcDKvAjFK+ITBihd2gY6ToUhWWVApAkzfMQ03od6WQBmt8NJg7+YI0jAmwSI6/6yWMPcd3lALQoDbonncUcPNGRoaxtXOZVco3BoxyhXdYdIZqYayZa/6g4eZY8i+bh4z2lGKGK3yloN8DvoOfZVgFakw+Sq6wVzXSL4h+K+wGHfKqlPJljwmg4SYPi+X/h+AHCrlhjfeGvhdYgHzZP4XpaWZzPcMqUFJXk6BYRJ5U4bWiD7QMsEjK5/WLfU2AT7jJwQKkWVOc4p2hjyv597UAOagEfc1sajOsAiW2mhSt0b3q+ciirYMFSFM5rwkwFvuBv1EoRyCImc09dYdvVVMgkobPMkMwAYZCfge7QQvkoKNwEDObe2sPT4m15oAUrdADt6b4YEyAIZA9lPxR46BWcAAzm/trD0+JtaaBFN1yeyQDMQH6Qu47bCndeCe8h++gR4ZVoMbkoyTBzlAXlrS4x3ujUC8I7GCPKEBteEGx5C+EGylArwyrQF0pH2Wu5PN84aMCasMaXaueT7lSgLbsgz4jD9l4QksCbqQB+rVaUBFucYW+InKFbCTob9ptpCONAZogmIf9gxx0jCe0bBOKnhlWgXsVdhRudYU5Yl9Uii5V4TNOG6wBDiHQGvuFmtiikCCxtISeGVaBHgprBS18yd/qf6ImXmgZ4K1pHeATgmRYE68oIESKt4aWtT3po7DW0MbB1ugC1ULLTj07FWsIkWBn6JAnpVQoPaBnhlWgX+d8GtpFUv+Ue6elh7emcwCG+5L/ln4gzQdaMDiSntAzwyrQs3O+T2gZSv6hsZgzoGUsHegVgOGu8DojORFDNzIA+o2+IA1tXRmYc1CAseAgkyxoDL48ALu4whac/Rzfwc8yrAI1Jh8lb9iKHz3hX4ZCXwIH9CX/5O0KcFCF7eBahlWgpK4mQbdciuULMAGmhLM9YqEU4IBmNtczrAIlx2oiLl/jk6LQZHAmB3tGvhzA4cxs6g4Pv4MSW00s+VeIFJ8EE2AKONMb5qEKHMrMpi7BzlCRV1X4u2Fq6hakSagzr2djY0KODecJJX/NqYVDmdnUelgs5c8sPiUJvoOaDGtCP4rW+OiYkGPDeZaS/510HVullCsFqHeFD3JIE3E9xQ1c30jz96x7VfjvNGOi0CRwIA97Q4e8oJADpXhr6OdgkdR/UT6nX4KPzmQL0nCoBfYbfXKvBv6m6bmU8iPzlp4rfBImXZCGAzmYh/SLaYoPZoqeTUy+oD+deUEW5gVZmBdk4SQWtH/R1e9MoeREkr/jpfi3cioLWmE3qMgDC1rg38qpLOhfzEFFUhb0F/6tnMqCUuwHKvLBghz8WzmVBa2wG1TkgQUt8G/lJBak2S8plJxI+NdSFpTi38rJLOhUmRdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVn4DyGkf2es0IHcAAAAAElFTkSuQmCC"
            else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHUklEQVR4nO2agXXaSBRF/68gSgUrKrBSwcoV2KkguAKggoUKLFcQqCCkgsgVGCoIHViugL0TgRdJM5JGAozP+p7zzrOPR09/noVATlQ+qOWjoAY+Cmrg7AVtt9tQRG5QgAyx5JjvI2RYoQwZUskx3/9U1Y2ckbMURCkR9g3F8l8JXVmhVEQWqmq+PiknK4hSQhH5B92iAJ2CDC3RTE90ZR29IIoJsHs0lPMyF5EJRWX40ThaQbtiRmiMAvQWZChBD8cq6igFUc5Q8qsmQJdAhiaUNJee9C6IckwxY+TDGqWSbySVnIwNrXCTGWEBMsSSfx2LyBXyYUrmDO+Mok6wCTP0d3SL2vATpcJNlaE30gHOGUp+vljyjwptWKI77fiS61TQbtAfKEJNLNC464AumCHAEvQNNbFCX5lhI54o8oLBIuwXClAdC2Qu8Y2cEOYJJS/qBtWRoWvdvYzboqg1u2GeUIBcrJG5YlI5I8wWS17UFXKRoS/MtpGWtC6IAQLMXDkRcvGIbhkgw8/ObsYl+hu5WKFrbTmjolZw8h/YLXKxUNWhXADMOpf6e9OSWb/ijbQqiBMm2Ai5uNMjfOY4Jsw8lPxd1sVMVafSQGNBLU50pxdWzp5jzF5bECcIsN/IuI2FXsjLygV7mIv75Zahgdbcj5oKmkr+RG7jUVVjeQewj1TcN+6Z1rzUnAURGmC/kfEyaxQTnOEXz24vqdg/AmRooI691BU0F/elea1n/pzTF/YTS/4xxcZCHbcKa0GEhZJfPTYW6gi7dNjXErtBNgZq+QDpKmgu7qtnoJag9wD7CsXzF+8q6BkLUJmFWkLaQq7J/AcNJWdO3gS34ru+DWTOxf7Lz8j+jBeoFERAhD0hG58JyfBOkJ1gI3TIA5ljvILv+jaQGWDPyMYXslf4K7aCEmyEyvzk4Fu8M2Q/YwE6xPqbM/iubwu5S+wGlXkge4y/YivoCYtQmQkHJ3hnyN5iFcitzGFgudf6thA7xu5RmRXRX/BXCifiwFDcN7GB9rw5k7/FKpBbmGMPy73Wt4XYUFrus3AiDnQ1u+agCO8F+VusAtmFOfaw3Gu9D0SvsCtUZkJ8gv+hcCIOmkr+rlHmgYPGeC/I32IVyC7MsYflXut9IDrBRqjMTA8ePQon4qCp2AuacJAJ7AX5W6wC2YU59rDca70PRE/FvteZ1hSUiv2h7lqP8GhB/harQHZhjj0s91rvA9Gx2B89HvXgIbxwIg5K5aOgR60p6AmLUJmBHtzZu0L+FqtAdmGOPSz3Wu8D0WafZr9lCm/1hRNx0MkGMhDvlc9yr/W+EN+Y//qFgfWNB/SBeK98lnut94X4xvzXLwys34jIX6jMQP8/L7E18eZnfyiciINS+bhJP2rNTTqVj4IetaagBBuhMhMOMj/rBflbrALZhTn2sNxrvQ9ET6XDB8Wp2A964KAx3gvyt1gFsgtz7GG513ofiE4w28Uw05qCxtg9KlP4bNAV8r02zHKv9T4Q/YRFqMyE+AT/Q+FEHBRKyz8DdIH8LVaB3MIce1jutb4txIbScp+VE3HwCrtCZQrNdoHsLVaB3MocBpZ7rW8LsWPsHpVZEx3hr1ROxMEJNkJlfnLwLd4ZsjPsEzrkhdwAr+C7vi3kLrEbVOaB7DH+iq2gCHtCNj4TkOGdIDvBRuiQmR7cFA/xXd8GMgPsGdn4QvYKf6VSkIGQDPuEyiy0xz/7GMhOsKHkJORNpQbf9U2QNxf7P/u8kB3gBVwFzcUeYhjowU3sPcG+QnHfnBdq+eW7CgrFM+g9wL5+YLfIxkAtv3hrQQbC5uK+iq71CI8e54T9xGJ/tDAs1PFLrysowDZivxet0LX2uGGfk91eTDkRKvOCQtdenAUZCJ6K/dHDkBJ6jV887OMXFoudmdbc+BU5ITjANmK/igxzwu/wi4U9fMeGYqf26jEoqoUTDKXnf4R8K1rM/pXZl7iTxoIMnCjBRsjFnV5YScw8lPpyZlrz0trTqiADJ1xiN8jFnBPe4W8Os5pihuJmoY53rTKKWsFJAywV+4PsnlTyyzbDz85uxh8oFjdrFLedsXVBBgYIJX+L/4RcmJ9PGCCVM8JsseRP6BFy8YIiZttIS7wKMjCIGSCV+pIMS2SK2sgJYZ5Q8mJuUR2mHHPlrPDWeBdk2A21RFeoibnkRWX40WCGALtHQ2lmjUw5Ge5Fp4IMuwHnUn/jPmSJUsn/rrSRDnDOUPLzxdJ8xexZoDHnzHBvFPWCoRNshHxYoVREMpRKzgubWOEmM8I+IUMs+f9TjIX7B/Jhpi3eyuvoXZCBDQ2Fv9Wg/abemhc0pJwl3oujFGSgpAAb7/RWRZliEiPKyfDeHK2gPbuiEvQNnZMFGh+rmD2KTgJFhSIylfxmeqorylwxSzSlmI2cgJMVdAhlRdhQ8hvtFerDGqXCOyilrPCTcpaCDqGsUPKrKkCGWHLM9/vyTAkZMqSSY75fUspGzsjZC3pvfBTUwEdBDfwLEGxcdldr/TEAAAAASUVORK5CYII=",
            cancelText = if (impactsCurrent) "返回，先切换网络" else "取消", danger = impactsCurrent
        )
    }

    fun resumeAll() {
        // The snapshot is read once into a local, so every check below sees the same object and it
        // can be smart-cast to non-null.
        val controller = this.controller
        // Without access, while `center` is busy, off the router detail page, with the router
        // offline or with no devices, the call does nothing. The empty-list check matters here
        // because `all` on an empty list would return true.
        if (controller != null && model.parent.hasAccess && !center.busy && model.parent.page == "routerDetail"
            && controller.optBoolean("online") && !objects(controller, "devices").isEmpty()
        ) {
            // Resume only when every device on the router is paused.
            if (!objects(controller, "devices").all { it.optString("mode") == "paused" }) return
            // The command is sent to `controllerID`, not to an id read from the snapshot.
            center.command(controllerID, obj("type" to "resumeAll"))
        }
    }
}
