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
    private val model: LearningController
    /**
     * While a day editor is open (non-null), mode ignores every request.
     */
    private var dayEditor: DayEditor? = null
    /**
     * Generation counter read by mode before the router lookup and compared in its callback, so an
     * answer that arrives after a later visit is discarded.
     */
    private var deviceVisit = 0
    /**
     * Target passed to center.command when a mode change is sent without confirmation.
     */
    private var controllerID: String
    var deviceID: String
        private set

    fun mode(value: String, expectedScope: String) {
        // Requests are silently dropped without parent access, while the center is busy, or during
        // day editing; nothing is queued for later.
        if (!model.parent.hasAccess || center.busy || dayEditor != null) {
            return
        }
        // The caller's scope must still match the current deviceScope, and the router-device page
        // must be showing, so a stale tap cannot act on another device.
        if (expectedScope != deviceScope || model.parent.page != "routerDevice") {
            return
        }
        if (value !in listOf("free", "points", "paused")) {
            return
        }
        if (device == null) {
            return
        }
        // Asking for the current mode is a no-op. This also means a paused device can never be
        // paused again here.
        if (value == device!!.optString("mode")) {
            return
        } else {
            val paused = device!!.optString("mode") == "paused"
            if (paused) {
                // A paused device may only be resumed into its previous mode
                val resumeMode = device!!.optString("resumeMode")
                // Example: resumeMode "points" allows only "points"; resumeMode empty or any other
                // value falls back to "free", so only "free" is accepted.
                val mode1 = resumeMode.takeIf { it in listOf("free", "points") } ?: "free"
                if (value != mode1) {
                    return
                }
            }
            // Built once. It is either sent directly or handed to the dialogs, where it stays the
            // plain mode change.
            val command = obj(
                "type" to "setMode", "deviceID" to deviceID, "mode" to value,
            )
            // Only an unpaused device whose time choice is "always" needs the points warning.
            // Example: "free" to "points" with "always" asks first. Resuming a paused device into
            // "points" sends at once.
            val firstPoints = value == "points" && !paused && deviceTimeChoice == "always"
            // Every path other than pausing or that first points switch skips the router lookup.
            if (value == "paused" || firstPoints) {
                // Without a controller the request ends here with no command and no dialog.
                val router = controller ?: return
                // Snapshot of the mode before the asynchronous call. It is compared in the
                // callback so the dialog is not shown if the device changed mode meanwhile.
                val mode1 = device!!.optString("mode")
                // Captured so the callback can tell whether deviceVisit advanced while
                // readRouterHere was pending.
                val generation = deviceVisit
                readRouterHere(router) here@{ here ->
                    val currentDevice = device ?: return@here
                    // Ignore the answer if the page or the device changed meanwhile
                    if (deviceVisit != generation || expectedScope != deviceScope || !canEditDevice) {
                        return@here
                    }
                    // A mode change made elsewhere during the lookup makes this confirmation
                    // stale, so it is dropped.
                    if (currentDevice.optString("mode") != mode1) {
                        return@here
                    }
                    // A null answer makes sameRouter false, so the milder, other-device wording is
                    // used.
                    val sameRouter = here?.deviceID == deviceID
                    val deviceName = currentDevice.optString("name")
                    // Image passed as primaryImage whenever the change may cut the device running
                    // this page.
                    val defaultImage = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGRUlEQVR4nO2ajVHjSBCFeyJYXQSrDBARICJYXQSICDARYCJYEwEiAkwEJyJAZGBHcCIC3TeWmZMsyaNf8Fbpq3r1tlCr+03j391VMnOUeUEW5gVZmBdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVmYF2ThyxaUZZmDnSHtnlLqHm8N999hCUrRO/drnxyFJoNDXWC+iATIQwYO2Gk2vTKsSILWKKbVKz4JCo0GZ3BF5AIFyJf80VILh+o0m94Z1kSKYskX9qqU2shIdArZBNl9EblDvrSEQ3SazYwMa0ssIvdKqVgG0inkIWT2peNiPiF8aTa9XBH5hTQvXN5IAa5nWFdiGbioUsi2kNWXnov5hNBm9r7fM3KQJkWXSqkE30FNhvUllp6LMiHbQMYrLJT+i9kifeiEsEvZQ983zENFdM05voOapeQ1Wj9RH2LpuCiFrBDOwR5RgLrwgWLJtSbYRmqgf4ZVoL42H+Wu5Fl8yfUDdSESkVvap/hRagMUIYyHPSNX2rFFay0CxNICZnRa0CHc7ku+MK2fqA0JulaFp3EdRwMw+AZboTZs0ZKBkXSEORlWgV4K6wStQiGHtFtUivQjKZIGagMwxMEeUYBsbNHy2BAbzMuwCvRUWC9oGQq5pN2iIskXleIlKgFo7GHPyJXjbNGSppEMhJkZVoHeChsErUMhp9gXlaBrdfCUKwWgmYe9IRsPNFrgo8DcDKvAjFK+ITBihd2gY6ToUhWWVApAkzfMQ03od6WQBmt8NJg7+YI0jAmwSI6/6yWMPcd3lALQoDbonncUcPNGRoaxtXOZVco3BoxyhXdYdIZqYayZa/6g4eZY8i+bh4z2lGKGK3yloN8DvoOfZVgFakw+Sq6wVzXSL4h+K+wGHfKqlPJljwmg4SYPi+X/h+AHCrlhjfeGvhdYgHzZP4XpaWZzPcMqUFJXk6BYRJ5U4bWiD7QMsEjK5/WLfU2AT7jJwQKkWVOc4p2hjyv597UAOagEfc1sajOsAiW2mhSt0b3q+ciirYMFSFM5rwkwFvuBv1EoRyCImc09dYdvVVMgkobPMkMwAYZCfge7QQvkoKNwEDObe2sPT4m15oAUrdADt6b4YEyAIZA9lPxR46BWcAAzm/trD0+JtaaBFN1yeyQDMQH6Qu47bCndeCe8h++gR4ZVoMbkoyTBzlAXlrS4x3ujUC8I7GCPKEBteEGx5C+EGylArwyrQF0pH2Wu5PN84aMCasMaXaueT7lSgLbsgz4jD9l4QksCbqQB+rVaUBFucYW+InKFbCTob9ptpCONAZogmIf9gxx0jCe0bBOKnhlWgXsVdhRudYU5Yl9Uii5V4TNOG6wBDiHQGvuFmtiikCCxtISeGVaBHgprBS18yd/qf6ImXmgZ4K1pHeATgmRYE68oIESKt4aWtT3po7DW0MbB1ugC1ULLTj07FWsIkWBn6JAnpVQoPaBnhlWgX+d8GtpFUv+Ue6elh7emcwCG+5L/ln4gzQdaMDiSntAzwyrQs3O+T2gZSv6hsZgzoGUsHegVgOGu8DojORFDNzIA+o2+IA1tXRmYc1CAseAgkyxoDL48ALu4whac/Rzfwc8yrAI1Jh8lb9iKHz3hX4ZCXwIH9CX/5O0KcFCF7eBahlWgpK4mQbdciuULMAGmhLM9YqEU4IBmNtczrAIlx2oiLl/jk6LQZHAmB3tGvhzA4cxs6g4Pv4MSW00s+VeIFJ8EE2AKONMb5qEKHMrMpi7BzlCRV1X4u2Fq6hakSagzr2djY0KODecJJX/NqYVDmdnUelgs5c8sPiUJvoOaDGtCP4rW+OiYkGPDeZaS/510HVullCsFqHeFD3JIE3E9xQ1c30jz96x7VfjvNGOi0CRwIA97Q4e8oJADpXhr6OdgkdR/UT6nX4KPzmQL0nCoBfYbfXKvBv6m6bmU8iPzlp4rfBImXZCGAzmYh/SLaYoPZoqeTUy+oD+deUEW5gVZmBdk4SQWtH/R1e9MoeREkr/jpfi3cioLWmE3qMgDC1rg38qpLOhfzEFFUhb0F/6tnMqCUuwHKvLBghz8WzmVBa2wG1TkgQUt8G/lJBak2S8plJxI+NdSFpTi38rJLOhUmRdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVn4DyGkf2es0IHcAAAAAElFTkSuQmCC"
                    val offlineTitle = "本机可能断网"
                    // Here firstPoints is false, so the requested value is "paused".
                    if (!firstPoints) {
                        val message = if (sameRouter) {
                            "暂停「$deviceName」可能会让你正在使用的设备断网。建议先切到 4G/5G、其他 Wi-Fi，或换一台设备操作。"
                        } else {
                            "如果选中的是你正在使用的设备，暂停后就无法通过当前网络访问此页面。可以关掉手机 Wi-Fi，用 4G/5G 移动网络重新进入控制中心恢复上网，也可以换用其他网络。"
                        }
                        // Title, button texts, cancel label and the destructive flag all switch on
                        // sameRouter. The stronger warning is used when the router reports the
                        // same device. The unchanged setMode command is passed along, and
                        // returning ends the callback so the points dialog below is never reached
                        // for a pause.
                        return@here ask(
                            if (sameRouter) offlineTitle else "暂停「$deviceName」上网？",
                            message,
                            command,
                            true,
                            primary = if (sameRouter) "仍要暂停" else "确认暂停",
                            primaryImage = if (sameRouter) defaultImage else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHUklEQVR4nO2agXXaSBRF/68gSgUrKrBSwcoV2KkguAKggoUKLFcQqCCkgsgVGCoIHViugL0TgRdJM5JGAozP+p7zzrOPR09/noVATlQ+qOWjoAY+Cmrg7AVtt9tQRG5QgAyx5JjvI2RYoQwZUskx3/9U1Y2ckbMURCkR9g3F8l8JXVmhVEQWqmq+PiknK4hSQhH5B92iAJ2CDC3RTE90ZR29IIoJsHs0lPMyF5EJRWX40ThaQbtiRmiMAvQWZChBD8cq6igFUc5Q8qsmQJdAhiaUNJee9C6IckwxY+TDGqWSbySVnIwNrXCTGWEBMsSSfx2LyBXyYUrmDO+Mok6wCTP0d3SL2vATpcJNlaE30gHOGUp+vljyjwptWKI77fiS61TQbtAfKEJNLNC464AumCHAEvQNNbFCX5lhI54o8oLBIuwXClAdC2Qu8Y2cEOYJJS/qBtWRoWvdvYzboqg1u2GeUIBcrJG5YlI5I8wWS17UFXKRoS/MtpGWtC6IAQLMXDkRcvGIbhkgw8/ObsYl+hu5WKFrbTmjolZw8h/YLXKxUNWhXADMOpf6e9OSWb/ijbQqiBMm2Ai5uNMjfOY4Jsw8lPxd1sVMVafSQGNBLU50pxdWzp5jzF5bECcIsN/IuI2FXsjLygV7mIv75Zahgdbcj5oKmkr+RG7jUVVjeQewj1TcN+6Z1rzUnAURGmC/kfEyaxQTnOEXz24vqdg/AmRooI691BU0F/elea1n/pzTF/YTS/4xxcZCHbcKa0GEhZJfPTYW6gi7dNjXErtBNgZq+QDpKmgu7qtnoJag9wD7CsXzF+8q6BkLUJmFWkLaQq7J/AcNJWdO3gS34ru+DWTOxf7Lz8j+jBeoFERAhD0hG58JyfBOkJ1gI3TIA5ljvILv+jaQGWDPyMYXslf4K7aCEmyEyvzk4Fu8M2Q/YwE6xPqbM/iubwu5S+wGlXkge4y/YivoCYtQmQkHJ3hnyN5iFcitzGFgudf6thA7xu5RmRXRX/BXCifiwFDcN7GB9rw5k7/FKpBbmGMPy73Wt4XYUFrus3AiDnQ1u+agCO8F+VusAtmFOfaw3Gu9D0SvsCtUZkJ8gv+hcCIOmkr+rlHmgYPGeC/I32IVyC7MsYflXut9IDrBRqjMTA8ePQon4qCp2AuacJAJ7AX5W6wC2YU59rDca70PRE/FvteZ1hSUiv2h7lqP8GhB/harQHZhjj0s91rvA9Gx2B89HvXgIbxwIg5K5aOgR60p6AmLUJmBHtzZu0L+FqtAdmGOPSz3Wu8D0WafZr9lCm/1hRNx0MkGMhDvlc9yr/W+EN+Y//qFgfWNB/SBeK98lnut94X4xvzXLwys34jIX6jMQP8/L7E18eZnfyiciINS+bhJP2rNTTqVj4IetaagBBuhMhMOMj/rBflbrALZhTn2sNxrvQ9ET6XDB8Wp2A964KAx3gvyt1gFsgtz7GG513ofiE4w28Uw05qCxtg9KlP4bNAV8r02zHKv9T4Q/YRFqMyE+AT/Q+FEHBRKyz8DdIH8LVaB3MIce1jutb4txIbScp+VE3HwCrtCZQrNdoHsLVaB3MocBpZ7rW8LsWPsHpVZEx3hr1ROxMEJNkJlfnLwLd4ZsjPsEzrkhdwAr+C7vi3kLrEbVOaB7DH+iq2gCHtCNj4TkOGdIDvBRuiQmR7cFA/xXd8GMgPsGdn4QvYKf6VSkIGQDPuEyiy0xz/7GMhOsKHkJORNpQbf9U2QNxf7P/u8kB3gBVwFzcUeYhjowU3sPcG+QnHfnBdq+eW7CgrFM+g9wL5+YLfIxkAtv3hrQQbC5uK+iq71CI8e54T9xGJ/tDAs1PFLrysowDZivxet0LX2uGGfk91eTDkRKvOCQtdenAUZCJ6K/dHDkBJ6jV887OMXFoudmdbc+BU5ITjANmK/igxzwu/wi4U9fMeGYqf26jEoqoUTDKXnf4R8K1rM/pXZl7iTxoIMnCjBRsjFnV5YScw8lPpyZlrz0trTqiADJ1xiN8jFnBPe4W8Os5pihuJmoY53rTKKWsFJAywV+4PsnlTyyzbDz85uxh8oFjdrFLedsXVBBgYIJX+L/4RcmJ9PGCCVM8JsseRP6BFy8YIiZttIS7wKMjCIGSCV+pIMS2SK2sgJYZ5Q8mJuUR2mHHPlrPDWeBdk2A21RFeoibnkRWX40WCGALtHQ2lmjUw5Ge5Fp4IMuwHnUn/jPmSJUsn/rrSRDnDOUPLzxdJ8xexZoDHnzHBvFPWCoRNshHxYoVREMpRKzgubWOEmM8I+IUMs+f9TjIX7B/Jhpi3eyuvoXZCBDQ2Fv9Wg/abemhc0pJwl3oujFGSgpAAb7/RWRZliEiPKyfDeHK2gPbuiEvQNnZMFGh+rmD2KTgJFhSIylfxmeqorylwxSzSlmI2cgJMVdAhlRdhQ8hvtFerDGqXCOyilrPCTcpaCDqGsUPKrKkCGWHLM9/vyTAkZMqSSY75fUspGzsjZC3pvfBTUwEdBDfwLEGxcdldr/TEAAAAASUVORK5CYII=",
                            cancel = if (sameRouter) "返回，先切换网络" else "取消",
                            destructive = sameRouter,
                        )
                    }
                    // deviceTimeChoice is checked again because it may have changed while the
                    // lookup was pending. Without "always", no points dialog is shown and no
                    // command is sent.
                    if (deviceTimeChoice != "always") {
                        return@here
                    }
                    // The same-router text adds the warning that this device itself may lose its
                    // network.
                    val secondaryLabel = if (sameRouter) {
                        "给「$deviceName」开启兑换并断网，可能会断开本机网络。这台设备目前全天免费。选择断网后，孩子兑换或家长放行后才能上网。建议先切到 4G/5G、其他 Wi-Fi，或换一台设备操作。"
                    } else {
                        "这台设备目前全天免费。选择断网后，孩子兑换或家长放行后才能上网。如果本机断网，可用 4G/5G 重新进入控制中心。"
                    }
                    // Two actions are offered. The main one carries a separate enablePointsOnly
                    // command for this deviceID. The option pairs its label with the plain setMode
                    // command, so points can be enabled while free access is kept.
                    ask(
                        if (sameRouter) offlineTitle else "开启「$deviceName」的积分兑换？",
                        secondaryLabel,
                        obj(
                            "type" to "enablePointsOnly", "deviceID" to deviceID,
                        ),
                        true,
                        primary = "开启兑换并断网",
                        primaryImage = if (sameRouter) defaultImage else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEZElEQVR4nO2bgXHTShRF36vASgWICnAqQK4gTgXYFXz/Cn5SAemAuIKYCr5SAaKCOBWgVGDOjmCGyLuSH1mZrNGZuXNhGV/pXmKS2ERlpJNxoB7GgXr4YwPtdrtcRC7QFOUiUshzShGpUSki96pa4UdH0dFglAxzoyxkf5A+KnTDUGv8aCg6CoxTiMgnlMvL2IrIUlVLOQKKBoVhMuwjWkhc3EfTv/igDDrQj3H+R1M0BBWaqWqND8JgAx1hnJ9UaKYDjTTkQF+wKerjMypFZEPJrQCPLUQkl0YrNEFdVDz2HI+OouhQ8Ab7B4V4QitK3UoPZGXY6ocmKMQteUs8KoqiQqE5dodCfEVzymzFALkZdoM+oBCX5G7waAwx0AOWi581WlGixn8L8ivsHfKxJfstHg1F0eDmF9J8rePjXlULeSFcI8NKCY+01AOeuocSe6AHLBc/b9X4tArBddxIFXqD2lRc5xyPgqIocNO5iDwgH9eqeiUR4Xor7CPyccb1avzFxBxoIf6n16Oq5hIZrpdL+C9kqZGeZoqiwA1vsAvUZq2qCxmAjmt+5ppz/MXEHKgUkfeozbVGfnr9hGu6Ee5Qm1c50AOWyz4zHfA7b65bYe/Qr8w00jUVRYEb3WE+zrjZGh8ELpthG/QePaIV13O/j4KiKHCjO2wPbjbaNf4E0W6efcaBumCfcaAu2GccqAv2GQfqgn3Ggbpgn3GgLthnHKgL9hkHYoNCmq9YC2lekM9QCtSoQqU0L9yVciAHDcQwGfYJzdEpsEFLPeBboN6BGGeK3aFcToutNC/yV3gQRUEYJ8O+oFxOk62InDNSjXtRFISB7rA5OmU2DHSJewkOxDiFNG8d/w3MNPAPd9dAVyLyH2rzhFbILV/jSUCfhTRvPE5Qm2sNvOrZNVApzaf0NpeEbfDkoNNCms/Gbe418J5d10DfsAw9g6DgY147dHJ9XK82NbXO8D2CZQnbYXsQFHxMClDL1Mt76CDHFJQK1DL18h46yDEFpQK1TL28hw5yTEGpQC1TL++hgxxTUCpQy9TLe+ggxxSUCtQy9fIeOsgxBaUCtUy9vIcOckxBqUAtUy/voYMcU1AqUMvUy3voIKfGJugZ5AQf89qhU4Z9Q22eqOX+bI9gWcJKGd8X6xzoSvzvrNZoIU2o+3US0OcDdoMy1OZaf+Od1ULG9+bDAzkYaYNdoFNmrR0/rtU3UIZV6A06RR7RlIFq3IuiThhpim3QqY30iOaMU+FBFPXCSBl2K6fzdFujFePUeCeKDoahCmn+h2shfGiiCUqBJ1ShUhDDlHIgpoH+RsaBehgH6uE7Vsj1WPXm5T4AAAAASUVORK5CYII=",
                        option = "仅开启兑换，保留免费上网" to command,
                        destructive = sameRouter,
                    )
                }
            } else {
                // Direct send for changes that cannot cut the network, such as resuming or
                // choosing "free".
                center.command(controllerID, command)
            }
        }
    }
}
