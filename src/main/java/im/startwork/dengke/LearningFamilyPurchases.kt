/*
 * Holds the parent-facing purchase list and detail state, loading it through model.parentHTTP and
 * submitting refunds for the selected purchase. Every async reply is checked against a snapshot of
 * the request counter, passcode owner, page and rootPagingRevision, so a reply that arrives after
 * navigation, a passcode change or a reset is dropped. Every state change bumps version and calls
 * model.parentChanged through changed(). open moves from the list page to the detail page, and
 * returnToList goes back and reloads. Each leaves a focusRequest that focusAfterLayout uses once
 * the matching surface is laid out with a screen reader on.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal class LearningFamilyPurchases(private val model: LearningController) {
  var purchases: List<JSONObject>? = null
    private set
  private var selectedID: String? = null
  private var focusRequest: Pair<String, String>? = null
  var loading = false
    private set
  var error = ""
    private set
  var refundMessage = ""
    private set
  var confirmingRefund = false
    private set
  var submittingRefund = false
    private set
  var version = 0
    private set
  /**
   * Operation id kept across retries: it is cleared only by a matching 200 reply or by cancelRead,
   * so a failed submit resends the same id.
   */
  private var refundOperation = ""
  /**
   * Generation counter: refresh increments it and cancelRead bumps it, so any in-flight read or
   * refund that captured an older value fails its current-check.
   */
  private var request = 0

  companion object {
    const val page = "parentPurchases"
    const val detailPage = "parentPurchaseDetail"

    fun contains(pageName: String): Boolean =
      pageName == LearningFamilyPurchases.page || pageName == detailPage
  }

  val selected: JSONObject? get() = purchases?.firstOrNull { it.optString("id") == selectedID }
  /**
   * Drops loaded data and cancels pending work through cancelRead; keepSelection keeps the id so
   * selected resolves again after the next load.
   */
  fun reset(keepSelection: Boolean = false) { cancelRead(); purchases = null; error = ""; focusRequest = null
    if (!keepSelection) selectedID = null; version += 1 }
  fun open(id: String) {
    // Only a purchase already in the loaded list can be opened, and only from the list page.
    if (!model.parent.hasAccess || model.parent.page != page || purchases?.any { it.optString("id") == id } != true) return
    if (selectedID != id) refundOperation = ""
    selectedID = id
    focusRequest = detailPage to id
    model.parent.page = detailPage
  }
  fun returnToList() {
    val id = selectedID
    focusRequest = if (id == null) null else page to id
    model.parent.page = page
    submittingRefund = false
    refresh()
  }
  fun focusAfterLayout(view: DeclarativeBaseView<*, *>, surface: String, id: String) {
    // Only the surface and id recorded by open or returnToList get focus; for example open("a")
    // matches only (detailPage, "a").
    val requested = focusRequest?.takeIf { it.first == surface && it.second == id } ?: return
    val context = view.pager as? LearningPage ?: return
    if (!context.screenReaderEnabled) return
    setTimeout(context.pagerId, 160) {
      // After the 160 ms delay the request must still be the same Pair instance, so a newer open
      // or returnToList replaces this one; page, screen reader, cover and render state are checked
      // again too.
      if (focusRequest !== requested || !model.parent.hasAccess || model.parent.page != surface ||
          !context.loadingVisible || !context.screenReaderEnabled || context.coveredForAccessibility ||
          view.renderView == null) return@setTimeout
      focusRequest = null
      view.accessibilityFocus()
    }
  }
  fun refresh() { val snapshot = model.parent; val page = snapshot.page
    // Skips while a read or refund is in flight, so the refresh at the end of a refund reply runs
    // only after submittingRefund is cleared.
    if (loading || submittingRefund || !snapshot.hasAccess || !contains(page)) return
    val owner = model.parentPasscodeOwner; val visit = snapshot.rootPagingRevision; val generation = ++request
    loading = true; error = ""; changed()
    model.parentHTTP("commerce/purchases", null, { refreshCurrent(generation, owner, snapshot, page, visit) }) {
      if (!refreshCurrent(generation, owner, snapshot, page, visit)) return@parentHTTP; loading = false
      // An unparseable body becomes an empty object, which lands in the error branch because it
      // has no purchases array.
      val body = try { JSONObject(it.optString("body")) } catch (e: Throwable) { obj() }
      if (it.optInt("status") in 200..299 && body.optJSONArray("purchases") != null) {
        purchases = body.objects("purchases")
        // A message from an earlier refund attempt is cleared once the selected purchase reports
        // refunded or refunding.
        if (selected?.optString("status") in listOf("refunded", "refunding")) refundMessage = ""
      } else error = body.optString("error").ifEmpty { "暂时无法读取账单，请重试。" }
      changed()
    }
  }
  private fun refreshCurrent(generation: Int, owner: String, parent: LearningParent, surface: String, visit: Int) =
    generation == request && owner == model.parentPasscodeOwner && parent.hasAccess && contains(parent.page) &&
      parent.rootPagingRevision == visit

  private fun mayRefund(purchase: JSONObject) =
    model.parent.hasAccess && !model.isParentTrial && model.parent.page == detailPage &&
      selected === purchase && !loading && !submittingRefund && purchase.purchaseRefund().second == "refund"

  fun askRefund(purchase: JSONObject) { if (!mayRefund(purchase)) return; confirmingRefund = true; refundMessage = ""; changed() }
  fun cancelRefund() { confirmingRefund = false; changed() }
  fun submitRefund(purchase: JSONObject) { if (!confirmingRefund || !mayRefund(purchase)) return
    val orderID = purchase.optString("id"); val owner = model.parentPasscodeOwner; val visit = model.parent.rootPagingRevision
    // Reuses the current generation rather than incrementing it, so a later refresh or cancelRead
    // makes the refund reply stale.
    val generation = request; confirmingRefund = false; submittingRefund = true; changed()
    // The first attempt gets a fresh id from model.parentUUID; retries reuse the stored one.
    if (refundOperation.isEmpty()) model.parentUUID { submitRefundSend(orderID, generation, owner, visit, purchase, it) }
    else submitRefundSend(orderID, generation, owner, visit, purchase, refundOperation)
  }
  private fun submitRefundCurrent(generation: Int, owner: String, visit: Int, orderID: String) =
    generation == request && owner == model.parentPasscodeOwner && model.parent.hasAccess &&
      model.parent.page == detailPage && model.parent.rootPagingRevision == visit && selectedID == orderID
  private fun submitRefundSend(orderID: String, generation: Int, owner: String, visit: Int, purchase: JSONObject, refundOperation: String) {
    if (!submitRefundCurrent(generation, owner, visit, orderID)) return
    // An empty id from parentUUID ends the attempt with a retry message.
    if (refundOperation.isEmpty()) { submittingRefund = false; refundMessage = "暂时无法提交退款，请重试。"; changed(); return }
    this.refundOperation = refundOperation
    model.parentHTTP("payments/orders/$orderID/refund", obj("operation" to refundOperation),
      { submitRefundCurrent(generation, owner, visit, orderID) }) {
      if (!submitRefundCurrent(generation, owner, visit, orderID)) return@parentHTTP
      submittingRefund = false
      val body = runCatching { JSONObject(it.optString("body")) }.getOrNull()
      val order = body?.optJSONObject("order")
      if (it.optInt("status") == 200 && order != null && order.optString("id") == orderID) {
        this.refundOperation = ""
        // The outcome comes from the returned order: a pending refund marks the purchase
        // refunding, and refundedFen equal to amountMinor (1200 and 1200) marks it refunded.
        // Anything else, such as 600 of 1200, leaves the status unchanged and shows a message.
        if (order.optBoolean("refundPending")) purchase.put("status", "refunding")
        else if (order.optLong("refundedFen") > 0L && order.optLong("refundedFen") == purchase.optLong("amountMinor"))
          purchase.put("status", "refunded")
        else refundMessage = "这笔退款未完成，请核对账单后重试。"
      } else refundMessage = (body?.optString("error") ?: "").ifEmpty { "暂时无法确认退款结果，请刷新账单核对。" }
      // Reloads after every outcome; submittingRefund is already false, so refresh is not skipped.
      refresh()
    }
  }
  private fun changed() { version += 1; model.parentChanged() }
  /**
   * Incrementing request makes every pending callback fail its current-check.
   */
  fun cancelRead() { confirmingRefund = false; submittingRefund = false; refundMessage = ""; refundOperation = ""; request += 1; loading = false }
}

/*
 * Renders the parent-facing purchase list and purchase detail page from JSON purchase records held
 * in `m.parent.purchases`, plus pure helpers that turn record fields into display text. Both
 * renderers read the shared state's `purchases`, `selected`, `loading`, `error` and refund flags,
 * and call back into it to refresh, open a record, move accessibility focus and run the refund
 * flow. The title, channel, status and amount helpers are shared by list rows and the detail page.
 * `purchaseRefund` decides the refund text and which button the detail page shows.
 */
/**
 * A null list means nothing has loaded yet, so only a spinner is shown, and only while loading. An
 * empty list still draws the white card with a placeholder line.
 */
fun ViewContainer<*, *>.renderFamilyPurchases(m: LearningController) {
    val state = m.parent.purchases
    val items = state.purchases
    if (items == null) {
        if (state.loading) {
            View {
                attr { alignItemsCenter(); paddingTop(48f) }
                // The condition lambda stays true only while loading and while the page is still
                // `parentPurchases`, so the spinner stops if the user leaves the page mid-load.
                renderLoading({ state.loading && m.parent.page == "parentPurchases" }, "正在读取账单…")
            }
        }
    } else {
        View {
            attr { marginTop(8f); borderRadius(22f); backgroundColor(Color.WHITE) }
            if (items.isEmpty()) {
                View { attr { padding(28f); allCenter() }; uiText("还没有购买记录", 14f, Design.parentSoft) }
            }
            items.forEachIndexed { index, purchase ->
                if (index > 0) {
                    // `1f / density` is one physical pixel tall. The line is drawn before every
                    // row except the first, so dividers sit only between rows.
                    View { attr { height(1f / pager.pageData.density); marginLeft(16f); backgroundColor(Design.parentMint) } }
                }
                purchaseRow(m, purchase)
            }
        }
        if (items.isNotEmpty()) {
            // The hint depends on the platform: Android points to the Alipay or WeChat Pay bills,
            // and other platforms point to Apple or the original purchase channel.
            parentCopy(
                if (ClientIdentity.platform == "android")
                    "点开支付宝或微信支付的会员账单，可查看退款资格并申请退款。"
                else
                    "通过 Apple 购买的，点开可以向 Apple 申请退款。在其他渠道购买的，请在原购买渠道申请。",
                12.5f,
            )
        }
    }
    // The error shows whether or not a list exists, so a stale list and its error can appear
    // together. Retry is disabled while loading so a second refresh cannot start on top of the
    // first.
    if (state.error.isNotEmpty()) {
        parentCopy(state.error, 14f, Design.coral)
        parentAction("重新读取", !state.loading) { state.refresh() }
    }
}

/**
 * Builds one tappable row that screen readers treat as a single button, with its label joined from
 * the row's visible parts.
 */
private fun ViewContainer<*, *>.purchaseRow(m: LearningController, purchase: JSONObject) {
    val id = purchase.optString("id")
    val title = purchaseTitle(purchase)
    val channel = purchaseChannel(purchase.optString("channel"))
    val statusText = purchaseStatus(purchase.optString("status"))
    val amount = purchaseAmount(purchase)
    val timeText = rewardLocalTime(purchase.optString("at"))
    val recipient = purchaseRecipient(purchase)
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(60f)
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(10f)
            paddingBottom(10f)
            // Empty parts are filtered out before joining with "，". For example, a paid Alipay
            // membership with no recipient, no sandbox flag and time T reads
            // "会员，支付宝，T，¥30，已付款，查看详情".
            accessibility(
                listOf(
                    title,
                    recipient ?: "",
                    channel,
                    if (purchase.optBoolean("sandbox")) "测试购买" else "",
                    timeText,
                    amount,
                    statusText,
                    "查看详情",
                ).filter { it.isNotEmpty() }.joinToString("，")
            )
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            // The text column takes all leftover width, which keeps the amount column and the
            // trailing symbol pushed to the right edge.
            attr { flex(1f); marginRight(12f) }
            uiText(title, 15f, Design.parentInk, true)
            recipient?.let { uiText(it, 12f, Design.parentSoft) }
            View {
                attr { flexDirectionRow(); alignItemsCenter(); flexWrapWrap(); marginTop(3f) }
                purchaseTag(channel, Design.parent, Design.parentMintSoft)
                if (purchase.optBoolean("sandbox")) {
                    purchaseTag("测试", Design.parentSoft, Design.parentLine)
                }
                // The time is omitted when `rewardLocalTime` gives an empty string, for example
                // when `at` is missing.
                if (timeText.isNotEmpty()) uiText(timeText, 12f, Design.parentSoft)
            }
        }
        View {
            attr { alignItemsFlexEnd(); marginRight(8f) }
            uiText(amount, 15f, Design.parentInk, true)
            uiText(statusText, 12f, Design.parentSoft)
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            13f,
            Design.parentFaint,
        )
        event {
            // The id is captured when the row is rendered, so a click opens the record this row
            // was built from.
            click { m.parent.purchases.open(id) }
            layoutFrameDidChange {
                // On every layout change, this view, the page key and the id are handed to the
                // state, which keeps the focus-restoring logic out of the row.
                m.parent.purchases.focusAfterLayout(this@View, "parentPurchases", id)
            }
        }
    }
}

/**
 * With no selected record it shows exactly one of three fallbacks (loading, error with retry, or
 * an unavailable message) and returns before anything else is drawn.
 */
fun ViewContainer<*, *>.renderFamilyPurchaseDetail(m: LearningController) {
    val state = m.parent.purchases
    val purchase = state.selected
    if (purchase == null) {
        when {
            state.loading -> View {
                attr { alignItemsCenter(); paddingTop(48f) }
                renderLoading({ state.loading && m.parent.page == "parentPurchaseDetail" }, "正在读取账单…")
            }
            state.error.isNotEmpty() -> {
                parentCopy(state.error, 14f, Design.coral)
                parentAction("重新读取") { state.refresh() }
            }
            else -> parentCopy("这笔购买记录暂时无法查看。", 14f)
        }
        return
    }
    val title = purchaseTitle(purchase)
    val amount = purchaseAmount(purchase)
    val status = purchaseStatus(purchase.optString("status"))
    parentPanel {
        View {
            // Title, amount and status are merged into one accessibility label, so the header is
            // read as a single item.
            attr { padding(16f); accessibility("$title，$amount，$status") }
            parentCopy(title, 18f, Design.parentInk, true)
            parentCopy(amount, 28f, Design.parentInk, true)
            uiText(status, 13f, Design.parentSoft)
            event {
                layoutFrameDidChange {
                    state.focusAfterLayout(this@View, "parentPurchaseDetail", purchase.optString("id"))
                }
            }
        }
    }
    parentCopy("详情", 14f, Design.parentSoft, true)
    parentPanel {
        // Each label/value pair becomes a row with the label on the left and the value
        // right-aligned in the remaining width. Hairlines go only between rows.
        purchaseDetails(purchase).forEachIndexed { index, (label, value) ->
            if (index > 0) {
                View { attr { height(1f / pager.pageData.density); marginLeft(16f); backgroundColor(Design.parentMint) } }
            }
            View {
                attr {
                    flexDirectionRow()
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingTop(12f)
                    paddingBottom(12f)
                    accessibility("$label，$value")
                }
                uiText(label, 14f, Design.parentSoft)
                Text {
                    attr {
                        text(value)
                        fontSize(14f)
                        fontWeightSemiBold()
                        color(Design.parentInk)
                        marginLeft(12f)
                        flex(1f)
                        textAlignRight()
                    }
                }
            }
        }
    }
    // The policy text is always shown. The action string picks the button below, and an empty
    // action matches no branch, so no button appears.
    val (policy, action) = purchaseRefund(purchase)
    parentCopy("退款", 14f, Design.parentSoft, true)
    parentCopy(policy, 14f)
    if (state.refundMessage.isNotEmpty()) parentCopy(state.refundMessage, 14f)
    // An error takes priority. The "refresh refund status" button appears only on Android, only
    // for `refunding` records, and only when there is no error.
    if (state.error.isNotEmpty()) {
        parentCopy(state.error, 14f, Design.coral)
        parentAction("重新读取", !state.loading) { state.refresh() }
    } else if (ClientIdentity.platform == "android" && purchase.optString("status") == "refunding") {
        parentAction("刷新退款状态", !state.loading) { state.refresh() }
    }
    when (action) {
        "refund" -> if (state.confirmingRefund) {
            val who = (purchase.optJSONObject("membership")?.opt("childName") as? String)
                ?.takeIf(String::isNotBlank)
            // A blank or missing `childName` falls back to generic wording. For example, a child
            // name N gives "为 N 开通的会员权益".
            val target = who?.let { "为 $it 开通的会员权益" } ?: "对应的会员权益"
            parentCopy("确认将 $amount 原路退回${purchaseChannel(purchase.optString("channel"))}？退款成功后，将收回这笔订单$target。", 14f)
            parentAction("确认退款 $amount", !state.loading, true) {
                state.submitRefund(purchase)
            }
            parentAction("取消") { state.cancelRefund() }
            return@renderFamilyPurchaseDetail
        } else {
            // The button is disabled while loading or while a submission is in flight, and its
            // label changes to "正在提交…" during submission.
            parentAction(
                if (state.submittingRefund) "正在提交…" else "申请退款",
                !state.loading && !state.submittingRefund,
            ) { state.askRefund(purchase) }
        }
        "orders" -> parentAction("打开官网我的订单") { m.openPurchaseOrders() }
        "apple" -> parentAction("打开 Apple 退款页面") { m.openAppleRefundPage() }
    }
}

/**
 * Draws a small rounded pill with tinted bold text, used for the channel and test labels in list
 * rows.
 */
private fun ViewContainer<*, *>.purchaseTag(text: String, tint: Color, background: Color) {
    View {
        attr {
            marginRight(6f)
            paddingLeft(7f)
            paddingRight(7f)
            paddingTop(1f)
            paddingBottom(1f)
            borderRadius(9f)
            backgroundColor(background)
        }
        uiText(text, 11.5f, tint, true)
    }
}

/**
 * A non-empty `title` wins. Otherwise the text comes from `kind`: points records show their count,
 * routers get a fixed name, and anything else reads as a membership.
 */
fun purchaseTitle(purchase: JSONObject): String {
    val title = purchase.optString("title")
    if (title.isNotEmpty()) return title
    return when (purchase.optString("kind")) {
        "points" -> "${purchase.optInt("points")} 兑兑点"
        "router" -> "兑兑题路由器"
        else -> "会员"
    }
}

/**
 * Unknown or missing channel codes map to "其他", so new server values still render.
 */
fun purchaseChannel(channel: String): String = when (channel) {
    "alipay" -> "支付宝"
    "wechat" -> "微信支付"
    "apple" -> "Apple"
    "gift" -> "赠送"
    "offline" -> "线下付款"
    else -> "其他"
}

/**
 * Any status not listed, including an empty one, shows as "处理中".
 */
fun purchaseStatus(status: String): String = when (status) {
    "paid" -> "已付款"
    "refundRequired" -> "重复付款，待申请退款"
    "refunding" -> "退款处理中"
    "refunded" -> "已退款"
    "partiallyRefunded" -> "部分退款"
    "refundFailed" -> "退款未完成"
    "granted" -> "已赠送"
    "revoked" -> "已撤回"
    else -> "处理中"
}

/**
 * `amountMinor` is in hundredths, and whole amounts drop the decimals. For example, 1990 CNY gives
 * "¥19.90", 3000 CNY gives "¥30", and 505 USD gives "5.05 USD". Records without an amount fall
 * back to a points count, then to "赠送" for gifts, then to "—".
 */
fun purchaseAmount(purchase: JSONObject): String {
    val minor = purchase.opt("amountMinor") as? Number
    val currency = purchase.opt("currency") as? String
    if (minor != null && currency != null) {
        val value = minor.toLong()
        val yuan = value / 100
        val cents = value % 100
        // `padStart` keeps single-digit cents at two places. For example, 5 becomes "05".
        val formatted = if (cents == 0L) "$yuan" else "$yuan.${cents.toString().padStart(2, '0')}"
        return if (currency == "CNY") "¥$formatted" else "$formatted $currency"
    }
    // The `is Number` check stops a missing `points` field from being shown as a count.
    if (purchase.optString("kind") == "points" && purchase.opt("points") is Number) {
        return "${purchase.optInt("points")} 点"
    }
    if (purchase.optString("channel") == "gift") return "赠送"
    return "—"
}

/** 详情页要逐项展示去向：哪个学员几个位置、自动续期还是固定天数。 */
fun purchaseDetails(purchase: JSONObject): List<Pair<String, String>> {
    val channel = purchaseChannel(purchase.optString("channel"))
    val sandbox = purchase.optBoolean("sandbox")
    val rows = mutableListOf<Pair<String, String>>(
        "购买渠道" to (channel + if (sandbox) "（测试购买，未实际扣款）" else ""),
    )
    val isGift = purchase.optString("channel") == "gift"
    // Gifts label the timestamp as the gift time instead of the purchase time.
    rows.add((if (isGift) "赠送时间" else "购买时间") to rewardLocalTime(purchase.optString("at")))
    if (purchase.opt("points") is Number) rows.add("兑兑点" to "${purchase.optInt("points")} 点")

    purchase.optJSONObject("membership")?.let { membership ->
        val who = (membership.opt("childName") as? String)?.takeIf(String::isNotBlank)
        if (who != null) rows.add("学员" to who)
        else if (purchase.optString("channel") == "apple") rows.add("学员" to "未记录")
        // The seat count is listed only when it is above one.
        if (membership.optInt("seats") > 1) rows.add("席位" to "${membership.optInt("seats")} 位学员")
        // Auto-renewal takes precedence, and a fixed duration is shown only for non-renewing
        // memberships that have a numeric `days`.
        if (membership.optBoolean("renewing")) rows.add("续费方式" to "按月自动续订")
        else if (membership.opt("days") is Number) rows.add("时长" to "${membership.optInt("days")} 天，不自动续费")
        // The membership period is hidden for refunded or revoked records. Otherwise lifetime wins
        // over an end date, and an end date that formats to an empty string adds no row.
        val settled = purchase.optString("status") in setOf("refunded", "revoked")
        if (!settled) {
            val memberUntil = (membership.opt("memberUntil") as? String)?.let(::membershipDayText)
            when {
                membership.optBoolean("lifetime") -> rows.add("会员期" to "终身")
                !memberUntil.isNullOrEmpty() -> rows.add("会员期" to "到 $memberUntil")
            }
        }
    }
    // A router counts as shipped only when `shippedAt` is a string.
    if (purchase.optString("kind") == "router" && purchase.opt("shippedAt") is String) {
        rows.add("发货" to "已发货")
    }
    // 经 Apple 购买且有退款交易号时显示 Apple 交易号，其余非赠送订单显示订单号。
    val refundId = purchase.optJSONObject("refund")?.opt("transactionID") as? String
    if (purchase.optString("channel") == "apple" && refundId != null) {
        rows.add("Apple 交易号" to refundId)
    } else if (!isGift) {
        rows.add("订单号" to purchase.optString("id"))
    }
    return rows
}

/** 列表行里显示的会员学员；没有会员信息或没有可显示的内容时为 `null`。 */
private fun purchaseRecipient(purchase: JSONObject): String? {
    // For example, child name N gives "给 N". A blank name is treated like a missing one.
    val membership = purchase.optJSONObject("membership") ?: return null
    (membership.opt("childName") as? String)?.takeIf(String::isNotBlank)?.let { return "给 $it" }
    // Apple 购买未记录学员名时单独标注。
    return if (purchase.optString("channel") == "apple") "学员未记录" else null
}

/**
 * 返回退款说明和退款入口。
 * 第二项：`refund` = 在这里申请退款；`orders` = 去官网「我的订单」；`apple` = 打开 Apple 退款页面；空串 = 无入口。
 */
fun purchaseRefund(
    purchase: JSONObject,
    android: Boolean = ClientIdentity.platform == "android",
): Pair<String, String> {
    // The checks run in order and the first match returns. The `android` parameter defaults to the
    // current platform but can be passed in explicitly.
    val status = purchase.optString("status")
    val channel = purchase.optString("channel")
    if (channel == "gift") return "这是赠送的，没有付款，不涉及退款。" to ""
    // Every non-refunded Apple purchase points to the Apple refund page, whatever its status.
    if (channel == "apple") {
        return if (status == "refunded") {
            "Apple 已退款，对应的会员或兑兑点已收回。" to ""
        } else {
            "这笔是在 iPhone 或 iPad 上通过 Apple 购买的，退款由 Apple 审核处理：" +
                "可以在那台设备上的兑兑题「设置 › 会员 › 我的账单」里申请，也可以在 Apple 的退款页面" +
                "（reportaproblem.apple.com）用购买时的 Apple 账号申请。退款成功后，对应的会员或兑兑点会收回。" to "apple"
        }
    }
    // 支付宝、微信支付以外的渠道只给出说明，没有退款入口。
    if (channel != "alipay" && channel != "wechat") {
        // Every channel other than gift, Apple, Alipay and WeChat Pay gets this text with no
        // button.
        return (if (status == "refunded") "已退款。" else "这笔是登记的线下付款，如需退款请联系客服。") to ""
    }
    // A failed refund points to the orders page even on Android.
    if (status == "refundFailed") return "退款未完成，请联系客服。" to "orders"
    if (status == "refunding") {
        return "退款处理中，会原路退回${purchaseChannel(purchase.optString("channel"))}。" to ""
    }
    if (status == "refunded") return "已退款，已原路退回${purchaseChannel(purchase.optString("channel"))}。" to ""
    // Self-refund is offered only for a paid membership whose `selfRefund.eligible` is true.
    // Android gets the in-app "refund" action and other platforms get "orders".
    if (status == "paid" && purchase.optString("kind") == "membership") {
        purchase.optJSONObject("selfRefund")?.let { selfRefund ->
            if (selfRefund.optBoolean("eligible")) {
                val deadline = (selfRefund.opt("deadline") as? String)?.let(::rewardLocalTime)
                val tail = if (purchase.optBoolean("test")) {
                    "测试订单不占用学员退款次数。"
                } else {
                    "每位学员只能这样退一次。"
                }
                val place = if (android) "在这里申请" else "在官网「我的订单」里申请"
                // For example, on Android with no test flag and no deadline the result is
                // "可无理由全额退款。每位学员只能这样退一次。可以在这里申请。" paired with "refund".
                return "可无理由全额退款。$tail${if (deadline == null) "可以" else "请在 $deadline 前"}$place。" to
                    if (android) "refund" else "orders"
            }
        }
    }
    // In the fallback case, Android shows no button and other platforms still get the orders link.
    return "这笔订单无法自助退款。如需核对退款资格，请联系客服。" to
        if (android) "" else "orders"
}

// The same, in the extension form that callers use.
fun JSONObject.purchaseRefund(): Pair<String, String> = purchaseRefund(this)
