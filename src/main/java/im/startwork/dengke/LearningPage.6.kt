/*
 * Picks at most one notice for the page to show and turns it into a LearningNoticeTarget, and
 * tracks when the audio controls need redrawing. noticeTarget checks the controller state in a
 * fixed order of priority and returns the first notice whose conditions hold, so the order of the
 * checks decides which notice wins when several are pending. Each target carries an owner, an
 * identity string, the notice and confirm and optional cancel callbacks that act on the same
 * request object. audioUpdated always bumps audioVersion, and bumps audioControlVersion only when
 * the control signature changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.pager.Pager

// This file shows part of the LearningPage class: it picks the notice to show for the current screen and keeps the audio control version in step with the audio state.
// Members used here but declared in other parts of the class:
// private var audioVersion: Int
// private var audioControlVersion: Int
// val source: LearningController
// private val model: LearningController
class LearningPage : Pager() {
  /**
   * Last signature seen by audioUpdated; it starts as null, so the first call always counts as a
   * change.
   */
  private var audioControlSignature: String? = null

  // This reads active notice from the current data and other state.
  fun noticeTarget(): LearningNoticeTarget? {
    // The cancellation is read from source, not from model, and the target it builds is owned by
    // source.
    val cancellation = source.parentLibrary.author.cancellation
    val resumeRequest = cancellation.request
    // Both the request and a confirmation must be present, and this check runs before the gate
    // check below, so this notice still shows while the parent gate is up.
    if (resumeRequest != null && cancellation.confirmation != null) {
      return LearningNoticeTarget(
        owner = source,
        identity = resumeRequest.identity,
        notice = resumeRequest.notice,
        cancel = { cancellation.cancel(resumeRequest) },
        confirm = { cancellation.confirm(resumeRequest) },
      )
    }
    // While the parent screen has a gate that is not empty, no other notice is offered, whatever
    // else is pending.
    if (model.screen == "parent" && model.parent.gate.isNotEmpty()) return null
    // A seat confirmation shows only with parent access and only on the parentMembership page, and
    // it takes priority over a payment confirmation on that page.
    model.parentMembership.seatConfirmation?.takeIf {
      model.parent.hasAccess && model.parent.page == "parentMembership"
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request.notice,
        cancel = { model.parentMembership.cancelSeatConfirmation(request) },
        confirm = { model.parentMembership.assignSeat(request) },
      )
    }
    model.parentMembership.paymentConfirmation?.takeIf {
      model.parent.hasAccess && model.parent.page == "parentMembership"
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request.notice,
        cancel = { model.parentMembership.answerPayment(request, false) },
        confirm = { model.parentMembership.answerPayment(request, true) },
      )
    }
    // Result notices for membership and point top-up share one path; here the lambda parameter
    // source shadows the class's source property and means the pair's controller.
    listOf(
      model.parentMembership to "parentMembership",
      model.parentPointTopUp to "parentPointTopUp",
    ).forEach { (source, page) ->
      source.result?.takeIf { model.parent.hasAccess && model.parent.page == page }?.let { result ->
        return LearningNoticeTarget(
          owner = model,
          identity = "${model.rewardOwner}|$page|result",
          notice = result,
          confirm = { source.acknowledgeResult(result) },
        )
      }
    }
    val author = model.parentLibrary.author
    // Removal confirmation needs only parent access, with no check of the page.
    model.parentLibrary.removalConfirmation?.takeIf {
      model.parent.hasAccess
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.cancelStatusRemoval(request) },
        confirm = { model.parentLibrary.confirmStatusRemoval(request) },
      )
    }
    model.parentDevices.connections.confirmation?.takeIf {
      // A connection confirmation is skipped when it is the very same object as
      // prerequisiteConfirmation, because the check compares references with !==.
      model.parent.hasAccess && it !== model.parentDevices.connections.prerequisiteConfirmation
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentDevices.connections.cancel(request) },
        confirm = { model.parentDevices.connections.confirm(request) },
      )
    }
    // The uplink confirmation has no access or screen check, and its identity comes from
    // devices.identity rather than from the owner and page.
    model.parentDevices.binding.let { devices ->
      devices.uplinkConfirmation?.let { request ->
        return LearningNoticeTarget(
          owner = model,
          identity = devices.identity,
          notice = request,
          cancel = { devices.cancelConnection(request) },
          confirm = { devices.confirmConnection(request) },
        )
      }
    }
    // The author's confirmation counts only while the author is active, and confirming it calls
    // regenerate.
    author.confirmation?.takeIf { author.active }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { author.cancel(request) },
        confirm = { author.regenerate(request) },
      )
    }
    // A generation failure during import outranks the import's own exit confirmation below, and it
    // offers only a confirm action.
    model.parentLibrary.importing.generationFailure?.takeIf { model.parentLibrary.importing.active }?.let { failure ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.parentLibrary.importing.identity}|${model.parent.page}",
        notice = failure,
        confirm = { model.parentLibrary.importing.acknowledgeGenerationFailure(failure) },
      )
    }
    model.parentLibrary.importing.confirmation?.takeIf { model.parentLibrary.importing.active }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.importing.cancelExit(request) },
        confirm = { model.parentLibrary.importing.confirmExit(request) },
      )
    }
    model.parentLibrary.pointPurchaseConfirmation?.takeIf {
      model.parent.hasAccess
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.cancelPointPurchase(request) },
        confirm = { model.parentLibrary.confirmPointPurchase(request) },
      )
    }
    // When the request has no cancelButton, cancel is null, so the target has no cancel action.
    model.parentLibrary.editing.confirmation?.takeIf { model.parentLibrary.editing.active }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = request.cancelButton?.let { { model.parentLibrary.editing.cancel(request) } },
        confirm = { model.parentLibrary.editing.confirm(request) },
      )
    }
    model.parentLibrary.sharing.confirmation?.takeIf { model.parentLibrary.sharing.active }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.sharing.cancel(request) },
        confirm = { model.parentLibrary.sharing.confirm(request) },
      )
    }
    model.parentStorage.confirmation?.takeIf { model.parent.hasAccess && model.parent.page == "parentStorage" }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentStorage.cancel(request) },
        confirm = { model.parentStorage.confirm(request) },
      )
    }
    // Cleanup confirmation needs the parent screen and the course maintenance page, with no check
    // of access.
    model.parentLibrary.cleanup.confirmation?.takeIf {
      model.screen == "parent" && model.parent.page == "parentCourseMaintenance"
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.cleanup.cancel(request) },
        confirm = { model.parentLibrary.cleanup.confirm(request) },
      )
    }
    // Update confirmation needs the parent screen and a visible update panel.
    model.parentLibrary.update.confirmation?.takeIf {
      model.screen == "parent" && model.parentLibrary.update.visible
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentLibrary.update.cancelConfirmation(request) },
        confirm = { model.parentLibrary.update.confirm(request) },
      )
    }
    model.parentRewards.confirmation?.takeIf {
      // A rewards confirmation is held back while currentDeletion reports it for the given
      // request.
      model.screen == "parent" && !model.parentRewards.currentDeletion(it)
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.parent.page}",
        notice = request,
        cancel = { model.parentRewards.cancelConfirmation(request) },
        confirm = { model.parentRewards.confirm(request) },
      )
    }
    // The withdrawal identity includes the selected course ID, so switching courses gives a new
    // identity.
    model.parentLibrary.assignments.withdrawal?.takeIf {
      model.screen == "parent" && model.parent.page == "parentCourse" && model.parent.hasAccess
    }?.let { request ->
      return LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|parentCourse|${model.parentLibrary.selectedID}",
        notice = request,
        cancel = { model.parentLibrary.assignments.cancelWithdrawal(request) },
        confirm = { model.parentLibrary.assignments.confirmWithdrawal(request) },
      )
    }
    // Each fallback notice is kept only when its own screen condition holds, so a null value means
    // "not chosen" in the confirm branch below.
    val shareNotice = model.reports.shareAlert?.takeIf {
      model.screen == "reportShare" || model.reports.period.visible
    }
    val rewardResult = model.rewards.resultAlert?.takeIf { model.screen == "rewards" }
    val parentDeviceError = model.parentDevices.readError?.takeIf { model.screen == "parent" }
    val childError = model.parent.childDetail.error?.takeIf { model.parent.childDetail.visible }
    val parentError = model.parent.errorAlert?.takeIf { model.parent.hasAccess }
    // The chain of elvis operators sets the order of priority, and the when in confirm tests the
    // same values in the same order. Example: if shareNotice is null and rewardResult is set, the
    // notice is rewardResult and confirm calls model.rewards.acknowledgeResult. If none of these
    // is set, the target falls back to model.errorNotice, and null is returned only when that is
    // null too.
    return (
      shareNotice
        ?: rewardResult
        ?: parentDeviceError
        ?: childError
        ?: parentError
        ?: model.errorNotice
    )?.let { notice ->
      LearningNoticeTarget(
        owner = model,
        identity = "${model.rewardOwner}|${model.screen}|${model.parent.page}|${model.parent.gate}",
        notice = notice,
        confirm = {
          when {
            shareNotice != null -> model.reports.acknowledgeShareNotice(notice)
            rewardResult != null -> model.rewards.acknowledgeResult(notice)
            parentDeviceError != null -> model.parentDevices.acknowledgeReadError(notice)
            childError != null -> model.parent.childDetail.acknowledge(notice)
            parentError != null -> model.parent.acknowledgeError(notice)
            else -> model.acknowledgeError(notice)
          }
        },
      )
    }
  }

  /**
   * audioVersion rises on every call, while audioControlVersion rises only when the controls
   * identity or the message changes. Example: two calls with the same identity and message raise
   * audioVersion by 2 and audioControlVersion by at most 1.
   */
  private fun audioUpdated() {
    audioVersion++
    val signature = "${model.audioControlsIdentity}|${model.message}"
    if (signature != audioControlSignature) {
      // The signature is stored before the version is bumped, so repeat calls with the same
      // signature do not bump the version again.
      audioControlSignature = signature
      audioControlVersion++
    }
  }

  /**
   * Registers one LearningModule under the name "DengkeLearning", and each call builds a new
   * module and a new map.
   */
  override fun createExternalModules(): Map<String, Module> =
    mapOf("DengkeLearning" to LearningModule())
}
