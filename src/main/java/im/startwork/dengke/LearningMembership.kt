/*
 * Runs a parent-facing checkout for either membership seats or point top-ups. It keeps the
 * server's membership status, the product catalog and a locally saved pending-order record in
 * step, and calls the observer after each visible change. refresh reads the saved record through
 * the native port, then the membership status (membership mode only), then the catalog. placeOrder
 * saves an operation number, posts the order, saves the order ID and opens payment. confirmPaid
 * checks the order and clears the saved record once the order is paid, closed or expired. Every
 * async callback captures the owner and a revision or orderRequest token and drops its reply if
 * either has changed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.datetime.DateTime
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * owner yields the current acting identity and is compared in every callback. forPoints switches
 * the products, page name and storage key. changed is the observer that publish calls.
 */
class LearningMembership(
    private val model: LearningController,
    private val port: NativePort,
    private val owner: () -> String,
    private val forPoints: Boolean = false,
    private val changed: () -> Unit,
) {
    /**
     * Raised by every publish and by reset, so a view can compare numbers to detect any change;
     * reset raises it without calling changed.
     */
    var version = 0
        private set
    var loading = false
        private set
    var ordering = false
        private set
    var checking = false
        private set
    var assigningSeat = false
        private set
    var status: JSONObject? = null
        private set
    var offers: List<JSONObject>? = null
        private set
    /**
     * Token for refresh, refreshAccess and seat callbacks; refresh and reset increment it, and a
     * callback whose captured value differs returns without touching state.
     */
    private var revision = 0
    /**
     * Separate token for order, payment and check flows, so a status refresh does not cancel an
     * order in flight; reset invalidates both tokens.
     */
    private var orderRequest = 0
    var paymentConfirmation: PaymentConfirmation? = null
        private set
    var seatConfirmation: SeatConfirmation? = null
        private set
    var result: LearningNotice? = null
        private set
    /**
     * Order ID restored from the saved record or set after a successful save; while non-empty it
     * blocks choose and canOrder and enables confirmPaid and continuePayment.
     */
    var pendingOrder = ""
        private set
    var notice = ""
        private set
    var renewalExpanded = false
        private set
    var rulesExpanded = false
        private set

    private var chosenChild = ""
    private var chosenOffer = ""
    /**
     * Client-made operation number sent with the order; it is saved before the order is posted and
     * reused when the same operationKey is ordered again.
     */
    private var operation = ""
    /**
     * Has the form "offerID|amountFen|days|childID", e.g. "membership-90|3000|90|c1"; refresh
     * splits it to restore the choices and pendingSeatBlocked reads the child from its end.
     */
    private var operationKey = ""
    /**
     * Payment mode of the saved order, one of "app", "page" or "wap"; it decides how hasPayment
     * and openPayment read a server reply.
     */
    private var recordedMode = "wap"
    private var boundOwner = ""
    private var androidPagePay = false
    private var alipaySandbox = false
    /**
     * True only after the saved record has been read, and canOrder requires it, so no order starts
     * before a saved operation number is known.
     */
    private var paymentLoaded = false
    /**
     * Set from the order's paymentBlocked flag in confirmPaid and cleared by every successful
     * save.
     */
    private var serviceBlockedPayment = false
    /**
     * The page name and storage key differ by mode, so membership and point records saved under
     * the same scope do not overwrite each other.
     */
    private val checkoutPage = if (forPoints) "parentPointTopUp" else "parentMembership"
    private val paymentKey = if (forPoints) "pointPayment" else "membershipPayment"

    fun toggleRenewalOptions() {
        renewalExpanded = !renewalExpanded
        // Collapsing the renewal options also collapses the rules, so reopening starts with the
        // rules closed.
        if (!renewalExpanded) rulesExpanded = false
        publish()
    }

    fun toggleRules() {
        if (!here()) return
        rulesExpanded = !rulesExpanded
        publish()
    }

    // Bumps the version and notifies the observer.
    private fun publish() {
        version += 1
        changed()
    }

    /**
     * Only the Android platform takes the Alipay app path; all others use browser payment pages.
     */
    val usesAlipayApp: Boolean
        get() = ClientIdentity.platform == "android"

    val paymentDestination: String
        get() = when {
            usesAlipayApp && androidPagePay -> "未装支付宝时会打开付款二维码，可用另一台手机扫码。"
            usesAlipayApp -> "付款时会打开支付宝收银台。"
            else -> "付款页会在浏览器里打开。"
        }

    /**
     * True when continuing the pending order makes no sense: never in points mode, always when the
     * service blocked payment, and otherwise when every child is lifetime or the child after the
     * last '|' of operationKey is. Missing or empty children give false. With key "m|3000|90|c2"
     * and c2 lifetime, the result is true.
     */
    val pendingSeatBlocked: Boolean
        get() {
            if (forPoints) return false
            if (serviceBlockedPayment) return true
            val children = status
                ?.let { objects(it, "children") }
                ?.takeIf { it.isNotEmpty() }
                ?: return false
            return if (children.all { it.optBoolean("lifetime") }) {
                true
            } else {
                children.any {
                    it.optString("childID") == operationKey.substringAfterLast('|') &&
                        it.optBoolean("lifetime")
                }
            }
        }

    val pendingWebQR: Boolean
        get() = pendingOrder.isNotEmpty() && recordedMode == "page"

    /**
     * On Android a saved order in any of the three modes can be resumed; on other platforms only a
     * "wap" order can.
     */
    val canContinuePayment: Boolean
        get() = (if (usesAlipayApp) recordedMode in setOf("app", "page", "wap") else recordedMode == "wap") && !pendingSeatBlocked

    /**
     * Gate used by most actions and callbacks, so work stops once the parent leaves this checkout
     * page or loses access.
     */
    private fun here() = model.parent.hasAccess && model.parent.page == checkoutPage

    /**
     * A body that does not parse becomes an empty object, so callers read every field as its
     * default.
     */
    private fun decoded(response: JSONObject) = runCatching { JSONObject(response.optString("body")) }.getOrDefault(JSONObject())

    private fun failure(response: JSONObject, value: JSONObject, fallback: String) =
        if (response.optInt("status") == 0) "网络暂不可用，请稍后重试。" else value.optString("error").ifEmpty { fallback }

    val summary: String
        get() = status?.let { membershipSummary(it, model.learningDay()) }.orEmpty()

    val buyableChildren: List<JSONObject>
        get() = status?.let { objects(it, "children") }.orEmpty().filterNot { it.optBoolean("lifetime") }

    /**
     * Fallback order: explicit choice, then the model's current child, then the first buyable
     * child. A stale choice that has since become lifetime simply falls through.
     */
    val selectedChild: JSONObject?
        get() = buyableChildren.firstOrNull { it.optString("childID") == chosenChild }
            ?: buyableChildren.firstOrNull { it.optString("childID") == model.childID }
            ?: buyableChildren.firstOrNull()

    /**
     * First non-lifetime 30-day offer; it is shown on its own and removed from otherOffers by
     * identity.
     */
    val monthOffer: JSONObject?
        get() = offers.orEmpty().firstOrNull { !it.optBoolean("lifetime") && it.optInt("days") == 30 }

    val otherOffers: List<JSONObject>?
        get() {
            val option = monthOffer
            return offers?.filterNot { it === option }
        }

    val selectedOffer: JSONObject?
        get() = (if (forPoints) offers else otherOffers)
            ?.filterNot { it.optBoolean("soldOut") }
            ?.let { values -> values.firstOrNull { it.optString("id") == chosenOffer } ?: values.firstOrNull() }

    /**
     * Requires the saved record, no running flow and no pending order, so at most one order is in
     * progress at a time.
     */
    private fun canOrder() = here() && paymentLoaded && !ordering && !loading && !checking &&
        !assigningSeat && pendingOrder.isEmpty()

    /**
     * Incrementing both tokens makes every outstanding callback discard its reply. Clearing
     * boundOwner makes the next refresh rebind the owner.
     */
    fun reset() {
        revision += 1
        orderRequest += 1
        loading = false
        ordering = false
        checking = false
        status = null
        offers = null
        assigningSeat = false
        suspendConfirmations()
        result = null
        pendingOrder = ""
        notice = ""
        chosenChild = ""
        chosenOffer = ""
        operation = ""
        operationKey = ""
        boundOwner = ""
        recordedMode = "wap"
        androidPagePay = false
        alipaySandbox = false
        paymentLoaded = false
        serviceBlockedPayment = false
        version += 1
    }

    /**
     * False when the loaded state belongs to another owner. Otherwise a member needs access
     * "member" and either lifetime or a memberUntil later than now.
     */
    val currentChildIsMember: Boolean
        get() {
            if (boundOwner != owner()) return false
            val child = status
                ?.let { objects(it, "children") }
                ?.firstOrNull { it.optString("childID") == model.childID }
                ?: return false
            return child.optString("access") == "member" && (
                child.optBoolean("lifetime") ||
                    practiceTimestampMillis(child.optString("memberUntil")) > DateTime.currentTimestamp()
                )
        }

    /**
     * Fetches status only. It leaves loading untouched and does not check membership visibility.
     * It is skipped while a full refresh or a seat assignment runs.
     */
    fun refreshAccess() {
        if (!model.parent.hasAccess || model.isParentTrial) return
        val actor = owner()
        if (boundOwner != actor) {
            reset()
            boundOwner = actor
        }
        if (loading || assigningSeat) return
        // Incrementing here also makes any earlier refreshAccess reply stale.
        val request = ++revision

        model.parentHTTP("commerce/membership", null) { response ->
            if (revision != request || actor != owner() || !model.parent.hasAccess) return@parentHTTP
            // Any non-200 reply clears status to null instead of keeping the old value.
            status = decoded(response).takeIf { response.optInt("status") == 200 }
            publish()
        }
    }

    /**
     * Chained stages: the saved record, then status, then the catalog. keepNotice preserves a
     * message set by the caller, such as a seat or sold-out error.
     */
    fun refresh(keepNotice: Boolean = false) {
        if (!model.parent.hasAccess || model.isParentTrial) return
        // Points mode runs only on its own page; membership mode needs the configuration to show
        // membership.
        if (forPoints) {
            if (!here()) return
        } else {
            if (!model.appConfiguration.membershipVisible) return
        }
        if (boundOwner != owner()) {
            reset()
            boundOwner = owner()
        }
        if (loading || assigningSeat) return
        val actor = boundOwner
        val request = ++revision
        loading = true
        if (!keepNotice) notice = ""
        publish()

        // The first pass only reads the saved record and then calls refresh again. That second
        // call takes a new revision and skips this stage because paymentLoaded is now true.
        if (!paymentLoaded) {
            port.call("load", obj("scope" to model.parentPasscodeOwner, "key" to paymentKey)) { response ->
                if (revision != request || actor != owner()) return@call
                // Cleared before the recursive call; otherwise the loading guard above would stop
                // it.
                loading = false
                // An empty stored value parses as "{}", so a device with no record yet still loads
                // successfully.
                val saved = runCatching { JSONObject(response.optString("value").ifEmpty { "{}" }) }.getOrNull()
                if (response.optBoolean("ok") && saved != null) {
                    val order = saved.optString("order")
                    // An order ID that does not match membershipOrderID is dropped, leaving no
                    // pending order.
                    pendingOrder = if (membershipOrderID.matches(order)) order else ""
                    operation = saved.optString("operation")
                    operationKey = saved.optString("operationKey")
                    recordedMode = saved.optString("mode", "wap")
                    // Only a four-part key restores the choices: "membership-90|3000|90|c1" gives
                    // offer "membership-90" and child "c1". An empty key splits into one part and
                    // restores nothing.
                    operationKey.split('|').takeIf { it.size == 4 }?.let {
                        chosenOffer = it[0]
                        chosenChild = it[3]
                    }
                    paymentLoaded = true
                    refresh(keepNotice)
                } else {
                    // paymentLoaded stays false here, so canOrder keeps ordering blocked until a
                    // later refresh reads the record.
                    notice = "本机付款记录暂时无法读取，请重新读取。"
                    publish()
                }
            }
            return
        }

        val catalogPath = if (forPoints) "payments/catalog?include=points" else "payments/catalog"
        fun loadCatalog() {
            model.parentHTTP(catalogPath, null) { catalog ->
                if (revision != request || actor != owner()) return@parentHTTP
                loading = false
                val catalogValues = decoded(catalog)
                androidPagePay = catalogValues.optBoolean("androidPagePay")
                alipaySandbox = catalogValues.optBoolean("alipayAppSandbox")
                // The catalog counts only if it supports this platform's path: the alipayApp flag
                // on Android, a "wap" mode elsewhere. Otherwise offers becomes an empty list.
                val usableCatalog = if (usesAlipayApp) {
                    catalogValues.optBoolean("alipayApp")
                } else {
                    strings(catalogValues, "modes").contains("wap")
                }
                offers = if (catalog.optInt("status") == 200 && usableCatalog) {
                    val products = objects(catalogValues, "products")
                    if (forPoints) {
                        products.filter { it.optInt("points") > 0 }.sortedBy { it.optInt("points") }
                    } else {
                        // Membership products are sorted with lifetime first, then longer
                        // durations first, e.g. lifetime, 365, 90, 30 days.
                        products.filter { it.optString("id") == "membership" || it.optString("id").startsWith("membership-") }
                            .sortedWith(compareByDescending<JSONObject> { it.optBoolean("lifetime") }.thenByDescending { it.optInt("days") })
                    }
                } else {
                    emptyList()
                }
                // Only points mode reports a catalog failure; membership mode just shows no
                // offers.
                if (forPoints && catalog.optInt("status") != 200) {
                    notice = failure(catalog, catalogValues, "暂时无法读取充值档位，请重试。")
                }
                publish()
                // A pending order is checked automatically at the end of every full load.
                if (pendingOrder.isNotEmpty() && here()) confirmPaid()
            }
        }

        if (forPoints) {
            loadCatalog()
        } else {
            model.parentHTTP("commerce/membership", null) { response ->
                if (revision != request || actor != owner()) return@parentHTTP
                val values = decoded(response)
                // Status is accepted only with a children array and a seats object, and only then
                // is the catalog loaded.
                if (response.optInt("status") == 200 &&
                    values.optJSONArray("children") != null &&
                    values.optJSONObject("seats") != null
                ) {
                    status = values
                    loadCatalog()
                } else {
                    loading = false
                    status = null
                    notice = if (response.optInt("status") == 404) "会员暂未开放。" else failure(response, values, "暂时无法读取会员，请重试。")
                    publish()
                }
            }
        }
    }

    /**
     * Returns null unless seats remain unassigned and the child is among the unseated children.
     */
    private fun seatCandidate(childID: String): JSONObject? {
        val value = status ?: return null
        if (membershipUnassignedSeats(value) <= 0) return null
        return membershipUnseatedChildren(value)?.firstOrNull { it.optString("childID") == childID }
    }

    fun askToAssignSeat(childID: String) {
        // Opens nothing while any flow runs or another dialog is open, so only one confirmation
        // exists at a time.
        if (forPoints || !here() || loading || assigningSeat || ordering || checking || seatConfirmation != null || paymentConfirmation != null) return
        val child = seatCandidate(childID) ?: return
        seatConfirmation = SeatConfirmation(
            childID,
            LearningNotice(
                "选定后不能自己更换，需要换人请联系客服。",
                "把席位给${child.optString("name")}？",
                "确认",
                "取消",
            ),
        )
        publish()
    }

    fun cancelSeatConfirmation(expected: SeatConfirmation) {
        // Identity comparison means a stale dialog cannot cancel a newer one.
        if (seatConfirmation !== expected) return
        seatConfirmation = null
        publish()
    }

    /**
     * Closes dialogs without publishing. chosenChild is kept while an order is in flight or
     * pending, so it stays matched to operationKey.
     */
    fun suspendConfirmations() {
        seatConfirmation = null
        paymentConfirmation = null
        if (!ordering && pendingOrder.isEmpty()) chosenChild = ""
        renewalExpanded = false
        rulesExpanded = false
    }

    fun assignSeat(expected: SeatConfirmation) {
        if (!here() || seatConfirmation !== expected) return
        seatConfirmation = null
        // The candidate is checked again because status may have changed while the dialog was
        // open.
        val child = seatCandidate(expected.childID) ?: return publish()
        if (loading || assigningSeat) return publish()
        val actor = owner()
        // Captured without incrementing, so a refresh or reset started meanwhile makes this reply
        // ignored.
        val request = revision
        assigningSeat = true
        notice = ""
        publish()
        model.parentHTTP(
            "commerce/membership/seats",
            obj("childIDs" to arr(listOf(expected.childID))),
            { request == revision && actor == owner() && here() },
            true,
            "PUT",
        ) { response ->
            if (request != revision || actor != owner()) return@parentHTTP
            assigningSeat = false
            val values = decoded(response)
            // Success needs status 200, a children array and the child listed in seats.childIDs.
            // The reply then replaces status directly.
            val changed = response.optInt("status") == 200 &&
                values.optJSONArray("children") != null &&
                (values.optJSONObject("seats")?.let { strings(it, "childIDs") } ?: emptyList()).contains(expected.childID)
            if (changed) {
                status = values
                notice = "${child.optString("name")}已经使用席位。"
                publish()
            } else {
                notice = failure(response, values, "暂时无法分配席位，请重试。")
                publish()
                // On failure a full refresh reloads the server's state while keeping the error
                // notice.
                if (here()) refresh(keepNotice = true)
            }
        }
    }

    fun choose(child: String? = null, offer: String? = null) {
        // Blocked while an order is in flight or pending, so the selection restored from
        // operationKey cannot drift.
        if (ordering || pendingOrder.isNotEmpty()) return
        if (child != null) chosenChild = child
        if (offer != null) chosenOffer = offer
        notice = ""
        publish()
    }

    fun buyMonth(childID: String, displayedOffer: JSONObject) {
        // displayedOffer must be the same instance as monthOffer, which rejects a tap on an offer
        // from an older catalog.
        if (forPoints || !canOrder() || displayedOffer !== monthOffer || paymentConfirmation != null || seatConfirmation != null) return
        val child = buyableChildren.firstOrNull { it.optString("childID") == childID } ?: return
        val soloMonth = status?.let { membershipSoloCard(it, model.learningDay()) } != null
        // A solo card off Android orders at once, without a dialog.
        if (soloMonth && !usesAlipayApp) return placeOrder(displayedOffer, childID)
        val price = membershipPrice(displayedOffer.optLong("amountFen"))
        val title = if (soloMonth) "${monthlyPurchaseLabel(child)}？"
            else "给${child.optString("name")}${monthlyPurchaseLabel(child)}？"
        askBeforePayment(title, "通过支付宝支付 $price。单次购买，到期不自动扣款。付款后 7 天内可无理由全额退款，每位学员限一次。") {
            // Checked again after confirmation, because the catalog or the children may have
            // changed while the dialog was open.
            if (monthOffer === displayedOffer && buyableChildren.any { it.optString("childID") == childID }) {
                placeOrder(displayedOffer, childID)
            }
        }
    }

    /**
     * proceed is wrapped so it runs only if the owner is unchanged and the page is still shown
     * when confirmed.
     */
    private fun askBeforePayment(title: String, detail: String, proceed: () -> Unit) {
        if (paymentConfirmation != null || seatConfirmation != null || !here()) return
        val actor = owner()
        val message = if (usesAlipayApp) {
            "受安卓系统限制，开通会员后，兑兑题也无法锁定这台设备上的其他 App。搭配兑兑题路由器，孩子可以用积分兑换联网设备的上网时间。也可以由家长设置线下奖励，孩子兑换后由家长兑现。\n\n$detail"
        } else {
            detail
        }
        paymentConfirmation = PaymentConfirmation(
            notice = LearningNotice(
                message,
                title,
                if (usesAlipayApp) "我已了解，继续付款" else "继续付款",
                "取消",
            ),
            proceed = {
                if (actor == owner() && here()) proceed()
            },
        )
        publish()
    }

    fun answerPayment(expected: PaymentConfirmation, confirmed: Boolean) {
        // Stale answers are ignored. The dialog is cleared and published before proceed runs.
        if (paymentConfirmation !== expected) return
        paymentConfirmation = null
        publish()
        if (confirmed) expected.proceed()
    }

    /**
     * Non-app modes add returnTo, e.g. "wap" gives {"mode":"wap","returnTo":"app"}.
     */
    private fun paymentArguments(mode: String): JSONObject =
        obj("mode" to mode).apply { if (mode != "app") put("returnTo", "app") }

    /**
     * Reads recordedMode, which savePayment has already updated before openPayment uses this
     * check.
     */
    private fun hasPayment(value: JSONObject): Boolean =
        if (recordedMode == "app") value.optString("orderString").isNotBlank()
        else value.optString("paymentURL").startsWith("https://")

    private fun openPayment(value: JSONObject) {
        if (!here()) return
        val actor = owner()
        val request = orderRequest
        // App mode waits for the native result. A "check" state leads straight to confirmPaid, and
        // the other states only set a notice.
        if (recordedMode == "app") {
            ordering = true
            publish()
            port.call("payAlipayApp", obj("orderString" to value.optString("orderString"), "sandbox" to value.optBoolean("sandbox"))) { response ->
                if (request != orderRequest || actor != owner()) return@call
                ordering = false
                notice = when (response.optString("state")) {
                    "busy" -> "支付宝还有一笔付款在处理，请稍后再试。"
                    "check" -> ""
                    "cancelled" -> "已取消付款，可以继续这笔订单。"
                    else -> "暂时无法完成支付宝付款，请核对结果或继续这笔订单。"
                }
                publish()
                if (response.optString("state") == "check") confirmPaid()
            }
            return
        }
        // Web modes only open the URL without setting ordering; a notice appears only if opening
        // fails and the request is still current.
        port.call("openCourseSource", obj("url" to value.optString("paymentURL"))) { response ->
            if (!response.optBoolean("ok") && request == orderRequest && actor == owner()) {
                notice = "暂时无法打开支付宝付款页，请稍后点“继续付款”重试。"
                publish()
            }
        }
    }

    /**
     * In-memory fields change only when the save succeeds and usable still holds, so memory
     * mirrors the stored record. Empty strings clear it. completion is never called once usable
     * fails.
     */
    private fun savePayment(order: String, operationKey: String, operation: String, usable: () -> Boolean, mode: String = recordedMode, completion: (Boolean) -> Unit) {
        val value = obj("order" to order, "operationKey" to operationKey, "operation" to operation, "mode" to mode)
        port.call("save", obj("scope" to model.parentPasscodeOwner, "key" to paymentKey, "value" to value.toString())) { response ->
            if (!usable()) return@call
            val saved = response.optBoolean("ok")
            if (saved) {
                serviceBlockedPayment = false
                pendingOrder = order
                this.operationKey = operationKey
                this.operation = operation
                recordedMode = mode
            }
            completion(saved)
        }
    }

    fun pay() {
        val option = selectedOffer ?: return
        val childID = if (forPoints) "" else (selectedChild ?: return).optString("childID")
        // Points mode and non-Android platforms go straight to placeOrder, which applies canOrder
        // itself; Android membership asks first.
        if (!usesAlipayApp || forPoints) {
            placeOrder(option, childID)
            return
        }
        if (!canOrder()) return
        val child = selectedChild ?: return
        // The child's name is added only when the family has more than one child.
        val name = if ((status?.let { objects(it, "children") }?.size ?: 0) > 1) "为${child.optString("name")}" else ""
        askBeforePayment("安卓会员购买说明", "${name}开通${membershipOfferName(option)}会员，通过支付宝支付 ${membershipPrice(option.optLong("amountFen"))}。") {
            if (selectedOffer === option && selectedChild?.optString("childID") == childID) placeOrder(option, childID)
        }
    }

    private fun placeOrder(offer: JSONObject, childID: String) {
        if (!canOrder() || offer.optBoolean("soldOut")) return
        // E.g. offer "membership-90" at 3000 fen for 90 days for child "c1" gives
        // "membership-90|3000|90|c1".
        val nextOperationKey = "${offer.optString("id")}|${offer.optLong("amountFen")}|${offer.optInt("days")}|$childID"
        val actor = owner()
        // Incrementing invalidates any earlier order, payment or check callbacks.
        val request = ++orderRequest
        ordering = true
        notice = ""
        publish()

        fun sendOrder(number: String, mode: String) {
            // If the request went stale or the page was left, ordering is released before
            // returning.
            if (request != orderRequest || actor != owner() || !here()) {
                ordering = false
                publish()
                return
            }
            val values = paymentArguments(mode).put("product", offer.optString("id"))
                .put("expectedAmountFen", offer.optLong("amountFen"))
                .put("operation", number)
                .apply {
                    if (childID.isNotEmpty()) put("childID", childID)
                    // expectedDays is sent only for non-lifetime membership offers.
                    if (!forPoints && !offer.optBoolean("lifetime")) put("expectedDays", offer.optInt("days"))
                }
            model.parentHTTP(
                "payments/orders",
                values,
                { request == orderRequest && actor == owner() && here() },
            ) { response ->
                if (request != orderRequest || actor != owner()) return@parentHTTP
                val value = decoded(response)
                val placedOrder = value.optJSONObject("order")?.optString("id").orEmpty()
                // A 2xx reply whose order ID fails the pattern is also treated as failure.
                if (response.optInt("status") !in 200..299 || !membershipOrderID.matches(placedOrder)) {
                    if (value.optString("code") == "payment_product_sold_out") {
                        ordering = false
                        notice = value.optString("error").ifEmpty { "这个方案已售罄" }
                        publish()
                        if (here()) refresh(keepNotice = true)
                    } else {
                        ordering = false
                        notice = failure(response, value, "暂时无法下单，请重试。")
                        publish()
                    }
                    return@parentHTTP
                }
                // The order ID is saved before payment opens, so a later load finds the pending
                // order. A reply with no payment data goes straight to confirmPaid.
                savePayment(placedOrder, nextOperationKey, number, { request == orderRequest && actor == owner() }, recordedMode) { saved ->
                    ordering = false
                    if (!saved) notice = "订单已提交，本机记录暂时无法保存。请重试核对同一订单。"
                    publish()
                    if (saved && hasPayment(value)) openPayment(value) else if (saved) confirmPaid()
                }
            }
        }

        // Ordering the same offer for the same child again resends the saved operation number
        // instead of making a new one.
        if (operationKey == nextOperationKey && operation.isNotEmpty()) {
            sendOrder(operation, recordedMode)
            return
        }

        fun startNew(mode: String) {
            if (request != orderRequest || actor != owner()) return
            if (!here()) {
                ordering = false
                publish()
                return
            }
            model.parentUUID { number ->
                if (request != orderRequest || actor != owner()) return@parentUUID
                if (number.isEmpty()) {
                    ordering = false
                    notice = "暂时无法下单，请重试。"
                    publish()
                    return@parentUUID
                }
                // The new operation number is saved with an empty order before the order is sent,
                // so it is on record before the server sees it.
                savePayment("", nextOperationKey, number, { request == orderRequest && actor == owner() }, mode) { saved ->
                    if (saved) sendOrder(number, mode)
                    else {
                        ordering = false
                        notice = "本机付款记录暂时无法保存，请重试。"
                        publish()
                    }
                }
            }
        }

        // Android with androidPagePay asks whether the app is installed. A missing flag counts as
        // installed and gives "app"; otherwise "page" is used. Other Android cases use "app", and
        // other platforms use "wap".
        if (usesAlipayApp && androidPagePay) port.call("alipayInstalled", obj("sandbox" to alipaySandbox)) { startNew(if (it.optBoolean("installed", true)) "app" else "page") }
        else startNew(if (usesAlipayApp) "app" else "wap")
    }

    fun acknowledgeResult(expected: LearningNotice) {
        if (result !== expected) return
        result = null
        publish()
    }

    fun confirmPaid() {
        val number = pendingOrder
        // Needs a pending order and no running flow.
        if (number.isEmpty() || checking || ordering || assigningSeat || !here()) return
        val actor = owner()
        val request = ++orderRequest
        checking = true
        notice = ""
        publish()
        model.parentHTTP("payments/orders/$number/refresh", obj()) { response ->
            if (request != orderRequest || actor != owner()) return@parentHTTP
            val value = decoded(response)
            val order = value.optJSONObject("order")
            val orderStatus = order?.optString("status").orEmpty()
            // The blocked flag is recorded whenever an order object comes back, even on a non-2xx
            // status.
            if (order != null) serviceBlockedPayment = order.optBoolean("paymentBlocked")
            val paid = orderStatus in setOf("paid", "shipped")
            // Paid, shipped, closed and expired are final and clear the saved record; pending or
            // an error keeps it for another check.
            if (response.optInt("status") in 200..299 && (paid || orderStatus in setOf("closed", "expired"))) {
                savePayment("", "", "", { request == orderRequest && actor == owner() }, recordedMode) { saved ->
                    checking = false
                    notice = when {
                        !saved -> "本机付款记录暂时无法更新，请重试。"
                        !paid -> "这笔订单已关闭或超时。没有扣款的话可以重新下单。"
                        else -> ""
                    }
                    if (saved && paid) {
                        result = when {
                            order?.optBoolean("duplicateLifetime") == true -> {
                                val refundStatus = when {
                                    order.optBoolean("refundPending") -> "款项正在原路退回。"
                                    // The refund counts as done when refundedFen reaches
                                    // amountFen, e.g. 3000 of 3000.
                                    order.optInt("refundedFen") >= order.optInt("amountFen") -> "款项已原路退回。"
                                    else -> "退款未完成，请联系客服。"
                                }
                                LearningNotice("这位学员已有终身会员。$refundStatus", "重复付款")
                            }
                            forPoints -> {
                                // A missing or zero points value falls back to the general text
                                // without a number.
                                val amount = order?.optInt("points") ?: 0
                                LearningNotice(
                                    if (amount > 0) "已确认 $amount 兑兑点到账，全家共用。" else "付款已确认，兑兑点已到账，全家共用。",
                                    "兑兑点已到账",
                                )
                            }
                            else -> LearningNotice(
                                "付款已确认，会员已开通，孩子现在可以开始计分挑战。",
                                "会员已开通",
                            )
                        }
                    }
                    publish()
                    // This refresh skips the record stage because paymentLoaded is already true.
                    if (saved && paid) refresh(keepNotice = true)
                }
            } else {
                checking = false
                // The pending message names the button the user sees on this platform.
                notice = if (orderStatus == "pending") "还没有收到付款结果。付款完成后稍等片刻再点“${if (usesAlipayApp) "核对付款" else "我已付款"}”。" else failure(response, value, "暂时无法核对付款，请稍后再试。")
                publish()
            }
        }
    }

    fun continuePayment() {
        val number = pendingOrder
        if (number.isEmpty() || !canContinuePayment || checking || ordering || assigningSeat || !here()) return
        if (usesAlipayApp && !forPoints) {
            askBeforePayment("安卓会员购买说明", "继续支付这笔会员订单？") { resumePayment(number) }
            return
        }
        resumePayment(number)
    }

    private fun resumePayment(number: String) {
        // Checked again because state may have changed while the confirmation dialog was open.
        if (pendingOrder != number || !canContinuePayment || checking || ordering || assigningSeat || !here()) return
        val actor = owner()
        val request = ++orderRequest
        ordering = true
        notice = ""
        publish()
        model.parentHTTP(
            "payments/orders/$number/pay",
            paymentArguments(recordedMode),
        ) { response ->
            if (request != orderRequest || actor != owner()) return@parentHTTP
            ordering = false
            val value = decoded(response)
            if (response.optInt("status") !in 200..299 || !hasPayment(value)) {
                notice = failure(response, value, "这笔订单不能继续付款了，请重新下单。")
                publish()
                return@parentHTTP
            }
            publish()
            openPayment(value)
        }
    }

    /**
     * Clears the saved record without contacting the server, so a new choice and order can begin;
     * ordering serves as the busy flag meanwhile.
     */
    fun chooseAgain() {
        if (checking || ordering || assigningSeat || !here()) return
        val actor = owner()
        val request = ++orderRequest
        ordering = true
        publish()
        savePayment("", "", "", { request == orderRequest && actor == owner() }, recordedMode) { saved ->
            ordering = false
            notice = if (saved) "" else "本机付款记录暂时无法更新，请重试。"
            publish()
        }
    }

    /**
     * Callers compare it by identity, so only the exact dialog instance shown can be answered.
     */
    data class SeatConfirmation(val childID: String, val notice: LearningNotice)
    /**
     * proceed is the guarded action built by askBeforePayment and runs only through answerPayment.
     */
    class PaymentConfirmation(val notice: LearningNotice, val proceed: () -> Unit)
}

/*
 * Turns a membership status object (its children, seats, trial and offers) into the Chinese
 * labels, summaries and card texts a parent screen shows. Date helpers map ISO instants to
 * Shanghai calendar days. The per-child line, the summary and the solo card all reuse the same
 * trial checks, seat counts and renewal test, so changing one of those helpers changes every label
 * built on it. Offer helpers name and describe purchasable plans from their day count, and a price
 * helper formats amounts given in fen.
 */
private const val androidRewardNotice = "受安卓系统限制，开通会员后，兑兑题也无法锁定这台设备上的其他 App。搭配兑兑题路由器，孩子可以用积分兑换联网设备的上网时间。也可以由家长设置线下奖励，孩子兑换后由家长兑现。"

/**
 * Accepts the literal prefix DDT followed by exactly 32 lowercase hex characters.
 */
internal val membershipOrderID = Regex("DDT[a-f0-9]{32}")

fun membershipDayText(instant: String): String? {
    // Returns null when the instant cannot be mapped to a Shanghai day or parsed, so callers drop
    // the date text.
    val value = shanghaiDay(instant)?.let(ParentDay::parse) ?: return null
    // 以 16:00Z（上海零点）结尾的时刻按前一个上海日历日显示。
    val listedDay = if (Regex("""T16:00:00(?:\.0+)?Z$""").containsMatchIn(instant)) {
        // If shifting back a day fails, the unshifted day is kept rather than losing the date.
        value.shift(-1) ?: value
    } else {
        value
    }
    return "${listedDay.year}年${listedDay.month}月${listedDay.date}日"
}

// 只有进行中的试用才返回距离结束日的天数（1 到 91 天内）。
fun membershipTrialDaysLeft(status: JSONObject, today: String): Int? {
    val trial = status.optJSONObject("trial") ?: return null
    if (!trial.optBoolean("active")) return null
    val endDay = shanghaiDay(trial.optString("endsAt"))?.let(ParentDay::parse) ?: return null
    val todayDay = ParentDay.parse(today) ?: return null
    // Steps forward one day at a time and returns the first offset that lands on the end day. An
    // end day equal to today, in the past, or more than 91 days away yields null; an end two days
    // after today gives 2.
    for (days in 1..91) if (todayDay.shift(days) == endDay) return days
    return null
}

fun membershipCollapsesRenewalOptions(status: JSONObject, today: String): Boolean {
    // The cutoff is Shanghai midnight 15 days after today. Renewal options collapse only when
    // every child is lifetime, or is a member whose memberUntil lies strictly past that moment. No
    // children, or an unparseable today, gives false.
    val cutoffDay = ParentDay.parse(today)?.shift(15) ?: return false
    val cutoffMillis = practiceTimestampMillis("${cutoffDay}T00:00:00+08:00")
    val children = status.objects("children")
    return children.isNotEmpty() && children.all { child ->
        child.optBoolean("lifetime") || (
            child.optString("access") == "member" &&
                practiceTimestampMillis(child.optString("memberUntil")) > cutoffMillis
            )
    }
}

private fun membershipActiveTrial(status: JSONObject, today: String): JSONObject? {
    val trial = status.optJSONObject("trial") ?: return null
    if (!trial.optBoolean("active")) return null
    val endDay = shanghaiDay(trial.optString("endsAt")) ?: return null
    // The trial stays active while today sorts before the end day as a string. An empty today
    // skips the date check and keeps any trial flagged active.
    return trial.takeIf { today.isEmpty() || today < endDay }
}

private fun membershipRenewingSeat(child: JSONObject, status: JSONObject): Boolean =
    child.optString("source") == "subscription" &&
        (status.optJSONObject("seats")?.optBoolean("renewing", true) ?: true)

fun membershipChildLine(child: JSONObject, status: JSONObject, today: String): String {
    if (child.optBoolean("lifetime")) return "终身会员"
    return when (child.optString("access")) {
        "member" -> {
            val day = membershipDayText(child.optString("memberUntil"))
            when {
                // The renewing wording takes priority over the plain member-until wording, with or
                // without a date.
                membershipRenewingSeat(child, status) && day != null -> "按月订阅，本期到 $day"
                membershipRenewingSeat(child, status) -> "按月订阅"
                day != null -> "会员到 $day"
                else -> "会员"
            }
        }
        "trial" -> {
            // 能算出剩余天数时显示天数；试用仍有效时只显示试用中，否则显示未开通。
            membershipTrialDaysLeft(status, today)?.let { "免费试用中，还剩 $it 天" }
                ?: if (membershipActiveTrial(status, today) != null) "免费试用中" else "还没有开通会员"
        }
        "expired" -> "还没有开通会员"
        else -> "现在免费使用"
    }
}

fun membershipSummary(status: JSONObject, today: String): String {
    val children = status.objects("children")
    val activeTrial = membershipActiveTrial(status, today)
    // A child needs a seat when expired, or when listed as trial but no trial is still active.
    val needsSeat = children.count { child ->
        child.optString("access") == "expired" ||
            (child.optString("access") == "trial" && activeTrial == null)
    }
    // Checks run in priority order: unopened children, then unassigned seats that an unseated
    // child could take, then all members, then an active trial, and otherwise the member count or
    // an empty string.
    if (needsSeat > 0) return if (children.size == 1) "未开通" else "$needsSeat 人未开通"
    if (membershipUnassignedSeats(status) > 0 && membershipUnseatedChildren(status).isNotEmpty()) return "有席位待分配"
    val members = children.count { it.optString("access") == "member" }
    if (children.isNotEmpty() && members == children.size) return "已开通"
    if (activeTrial != null && children.any { it.optString("access") == "trial" }) {
        return membershipTrialDaysLeft(status, today)?.let { "试用还剩 $it 天" } ?: "免费试用中"
    }
    return if (members > 0) "$members 人已开通" else ""
}

// 非会员或期限未知时返回 null。
fun membershipTier(child: JSONObject): Triple<String, String, Boolean>? {
    if (child.optString("access") != "member") return null
    // Lifetime is checked before the term switch, so a lifetime flag overrides any term. The third
    // value is false only for monthly terms.
    if (child.optBoolean("lifetime") || child.optString("term") == "lifetime") {
        return Triple("终身会员", "终身", true)
    }
    return when (child.optString("term")) {
        "month", "subscription" -> Triple("月度会员", "月度", false)
        "year" -> Triple("年度会员", "年度", true)
        "threeYear" -> Triple("3 年会员", "3 年", true)
        "fiveYear" -> Triple("5 年会员", "5 年", true)
        else -> null
    }
}

// 会员的年度及多年期限显示具体档次，其余显示通用的创始会员。
fun membershipFounderBadge(child: JSONObject): String? {
    if (!strings(child, "honors").contains("founder")) return null
    return when {
        child.optString("access") == "member" && child.optString("term") == "year" -> "创始年度会员"
        child.optString("access") == "member" && child.optString("term") == "threeYear" -> "创始 3 年会员"
        child.optString("access") == "member" && child.optString("term") == "fiveYear" -> "创始 5 年会员"
        else -> "创始会员"
    }
}

fun membershipSoloCard(
    status: JSONObject,
    today: String,
    requiresCourseMembership: Boolean = false
): Pair<String, String>? {
    val child = status.objects("children").singleOrNull() ?: return null
    // Only a single child with at most one seat in total and no unassigned seats gets a solo card;
    // otherwise the result is null.
    if ((status.optJSONObject("seats")?.optInt("total") ?: 0) > 1 || membershipUnassignedSeats(status) > 0) return null
    if (child.optBoolean("lifetime")) return "终身会员" to "长期有效"
    val unopened = if (requiresCourseMembership) "开通会员后即可进入课程学习" else "开通会员后即可开始计分挑战"
    return when (child.optString("access")) {
        "member" -> (membershipTier(child)?.first ?: "会员已生效") to buildString {
            val day = membershipDayText(child.optString("memberUntil"))
            if (membershipRenewingSeat(child, status)) {
                append(day?.let { "按月订阅，本期到 $it" } ?: "按月订阅")
            } else {
                day?.let { append("会员到 $it") }
            }
        }
        "trial" -> {
            val active = membershipActiveTrial(status, today) != null
            // This returns from the whole function, so an ended trial shows the same unopened card
            // as an expired child.
            if (!active) return "未开通" to unopened
            val left = membershipTrialDaysLeft(status, today)
            val headline = left?.let { "免费试用中，还剩 $it 天" } ?: "免费试用中"
            headline to buildString {
                membershipTrialDetail(status, today)?.let { append(it).append("；") }
                append("到期后开通会员，才能开始新的计分挑战")
            }
        }
        "expired" -> "未开通" to unopened
        else -> "现在免费使用" to ""
    }
}

fun membershipTrialDetail(status: JSONObject, today: String): String? {
    // Detail text appears only when the status is marked required and at least one child is on
    // trial.
    if (!status.optBoolean("required") || status.objects("children").none { it.optString("access") == "trial" }) return null
    val trial = membershipActiveTrial(status, today) ?: return null
    val endsAt = membershipDayText(trial.optString("endsAt")) ?: return null
    return "可以用到 $endsAt"
}

fun membershipUnassignedSeats(status: JSONObject): Int =
    status.optJSONObject("seats")?.optInt("unassigned") ?: 0

// 还不是会员、且带有 childID 的孩子。
fun membershipUnseatedChildren(status: JSONObject): List<JSONObject> =
    status.objects("children").filter { it.optString("access") != "member" && it.optString("childID").isNotEmpty() }

private fun membershipOfferYears(offer: JSONObject): Int? {
    val days = offer.optInt("days")
    // Offers of 1000 days or more are counted in whole years, rounding at about half a year. For
    // example, 1095 days gives (1095+182)/365 = 3 and 1825 gives 5. Shorter offers give null.
    return if (days >= 1000) (days + 182) / 365 else null
}

fun membershipOfferName(offer: JSONObject): String {
    val days = offer.optInt("days")
    // Lifetime is checked before the multi-year case, which is checked before yearly. So 360 to
    // 999 days reads as yearly and 28 to 31 days as monthly.
    return when {
        offer.optBoolean("lifetime") -> "终身"
        membershipOfferYears(offer) != null -> "创始 ${membershipOfferYears(offer)} 年"
        days >= 360 -> "按年"
        days in 28..31 -> "按月"
        else -> "$days 天"
    }
}

fun membershipOfferLine(offer: JSONObject): String {
    val days = offer.optInt("days")
    return when {
        offer.optBoolean("soldOut") -> "已售罄"
        offer.optBoolean("lifetime") -> "一次付清，没有到期时间"
        membershipOfferYears(offer) != null -> buildString {
            append("一次付 ${membershipOfferYears(offer)} 年，到期不自动扣款")
            // A positive remaining count is shown instead of the limited note.
            if (offer.optInt("remaining") > 0) append("，仅剩 ${offer.optInt("remaining")} 份")
            else if (offer.optBoolean("limited")) append("，限量发售")
        }
        days >= 360 -> "一次付一年，到期不自动扣款"
        else -> "一次付 $days 天，到期不自动扣款"
    }
}

fun membershipPrice(fen: Long): String {
    val yuan = fen / 100
    val cents = fen % 100
    // For example, 1999 fen gives ¥19.99, 1505 gives ¥15.05 thanks to the padding, and 1500 drops
    // the decimals to give ¥15.
    return "¥$yuan${if (cents == 0L) "" else ".${cents.toString().padStart(2, '0')}"}"
}

fun monthlyPurchaseLabel(child: JSONObject): String {
    // A missing or non-string memberUntil, like an empty one, selects the first-purchase wording.
    val until = child.opt("memberUntil") as? String
    return if (until.isNullOrEmpty()) "购买 30 天" else "再买 30 天"
}
