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
    selectedID = id
    focusRequest = detailPage to id
    model.parent.page = detailPage
  }
  fun returnToList() {
    val id = selectedID
    focusRequest = if (id == null) null else page to id
    model.parent.page = page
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
    generation == request && owner == model.parentPasscodeOwner && parent.hasAccess && parent.page == surface &&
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
