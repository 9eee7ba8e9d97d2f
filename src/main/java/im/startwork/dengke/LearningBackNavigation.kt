/*
 * Reports to the host whether back should be handled in-app, as a flag plus a revision counter.
 * sync fingerprints every piece of state that affects where back leads and publishes only when
 * that fingerprint changes. handle performs a back only if the caller's revision and the
 * fingerprint both still match, so requests based on an older publish just trigger a republish.
 */
package im.startwork.dengke

/**
 * activeModel is re-read on every access, so a replaced controller is picked up. The secondary
 * constructor pins a single model.
 */
internal class LearningBackNavigation(private val activeModel: () -> LearningController, private val publish: (Boolean, Int) -> Unit) {
  constructor(model: LearningController, publish: (Boolean, Int) -> Unit) : this({ model }, publish)
  private val model get() = activeModel()
  private var revision = 0
  private var identity = ""

  // Fingerprint of all state that influences where "back" leads.
  private fun currentIdentity(): String =
    "${model.imagePreview}|${model.isParentTrial}|${model.screen}|${model.parent.page}|${model.learningHistory.page}|${model.learningData.history.timeline.courseID}|${model.learningData.history.timeline.day}|${model.learningData.history.timeline.result.identity}|${model.parent.gate}|${model.parent.guardianVerification}|${model.aboutLegalDocument}|${model.legalPrompt}|${model.deletionMailExpanded}|${model.parentLibrary.update.entry}|${model.parentLibrary.update.confirmation}|${model.notebookPicker?.identity}|${model.parent.childDetail.identity}|${model.parentLibrary.nameEditor.identity}|${model.parentLibrary.configuration.numberEditor.identity}|${model.parentLibrary.configuration.confirmation}|${model.parentDevices.dayEditor}|${model.parentDevices.timePicker}|${model.parentDevices.allowDialog}|${model.parentDevices.confirmation}|${model.parentRewards.picker}|${model.parentRewards.deletionConfirmation}|${model.parentLibrary.choiceMenu}|${model.parent.childMenu.menu}|${model.parent.childMenu.confirmation}|${model.readingControls.menu}|${model.coursePicker.menu}|${model.trialSession?.parentOperationIdentity?.invoke()}|${model.pendingAccountDeletion != null}"

  /**
   * Root means no image preview, no parent trial and no child menu. Opening and courses are always
   * root, login only without a pending deletion, and guardian only with no verification, legal
   * prompt or expanded mail.
   */
  private val atRoot: Boolean
    get() = model.imagePreview == null && !model.isParentTrial && model.parent.childMenu.menu == null && when (model.screen) {
      "opening", "courses" -> true
      "login" -> model.pendingAccountDeletion == null
      "guardian" -> !model.parent.guardianVerification && model.legalPrompt.isEmpty() && !model.deletionMailExpanded
      else -> false
    }

  fun sync(force: Boolean = false) {
    val next = currentIdentity()
    // force republishes even when the fingerprint is unchanged, which handle uses after
    // navigating.
    if (force || next != identity) {
      identity = next
      revision += 1
      publish(!atRoot, revision)
    }
  }

  fun handle(expectedRevision: Int) {
    // A stale request only republishes the current state.
    if (expectedRevision != revision || identity != currentIdentity()) {
      sync()
    } else if (!atRoot) {
      // The revision advances here and again in sync(true). Example: at 4, handle(4) moves it to
      // 5, goes back, and then publishes 6, so a repeated handle(4) only syncs.
      revision += 1
      model.back()
      sync(true)
    }
  }
}
