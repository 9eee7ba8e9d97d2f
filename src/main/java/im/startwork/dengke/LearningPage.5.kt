/*
 * Works out the top and bottom system bar colors from whichever sheets, confirmations and overlays
 * are open, and sends them to the native module only when the pair changes. syncSystemBarSurface
 * reads the controller from model, picks a base background through hasParentSurface, and applies
 * each visible layer to a LearningSystemBarSurface in a fixed order. The reactive state fields
 * hold the sheet identities, dialogs and versions that those checks read. Nothing is sent until
 * account is initialized, and nothing is sent after destroyed is set.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.pager.Pager

// Works out the system bar surface for the page from the sheets, confirmations and overlays
// that are open, and holds the delegated state that those checks read.
class LearningPage : Pager() {
    private lateinit var account: LearningController
    /**
     * Checked first in syncSystemBarSurface, so once it is true no further colors are sent.
     */
    private var destroyed: Boolean = false
    private var notebookPickerFrame: NotebookPickerFrame? = null
    private var questionFrame: QuestionSheetFrame? = null
    private var rewardFrame: RewardSheetFrame? = null
    private var securityFrame: SecuritySheetFrame? = null
    /**
     * Last key sent as "top/bottom" in decimal ints. It starts as null, so the first sync always
     * calls the module.
     */
    private var systemBarSurface: String? = null
    private var publicationSheetIdentity by reactiveState("")
    private var publicationSheetVersion by reactiveState(0)
    private var nameSheetIdentity by reactiveState("")
    private var nameSheetVersion by reactiveState(0)
    private var configurationNumberIdentity by reactiveState("")
    private var configurationNumberVersion by reactiveState(0)
    private var configurationConfirmation by reactiveState<LearningCourseConfiguration.SavePrompt?>(null)
    private var childSheetIdentity by reactiveState("")
    private var childSheetVersion by reactiveState(0)
    private var childInputVersion by reactiveState(0)
    private var routerEditor by reactiveState<LearningParentDevices.Editor?>(null)
    private var routerEditorVersion by reactiveState(0)
    private var routerAllowDialog by reactiveState<LearningParentDevices.AllowDialog?>(null)
    private var routerAllowVersion by reactiveState(0)
    private var routerConfirmation by reactiveState<LearningNotice?>(null)
    private var routerConfirmationVersion by reactiveState(0)
    private var devicePrerequisiteSheet by reactiveState<LearningNotice?>(null)
    private var rewardDeletion by reactiveState<LearningNotice?>(null)
    private var rewardDeletionVersion by reactiveState(0)
    private var routerBindingInputVersion by reactiveState(0)
    private var routerBindingClock by reactiveState(0)
    private var routerDayEditor by reactiveState<LearningParentDevices.DayEditor?>(null)
    private var routerDayVersion by reactiveState(0)

    /**
     * True when a trial draft exists outside the student experience, or when the presentation
     * screen is a listed login, parent or report screen or one of LearningData.roots. That choice
     * selects the 0xF1F2F6 base instead of 0xF3F1EA.
     */
    private fun hasParentSurface(controller: LearningController): Boolean {
        if (controller.trialSession?.draft != null && controller.trialSession?.studentExperience != true) {
            return true
        }
        return controller.presentationScreen in listOf("login", "guardian", "verify", "account", "parent", "childSwitch") ||
            controller.presentationScreen in LearningData.roots ||
            controller.presentationScreen in listOf("report", "reportHistory", "reportShare", "learningDataHistory")
    }

    private fun syncSystemBarSurface() {
        if (destroyed || !::account.isInitialized) return
        val c = model
        val width = pagerData.pageViewWidth
        // Pages narrower than 768 count as compact. On a compact page the top bar turns 0xF6B93F
        // while the draft notice shows, and sheets default to no inset.
        val compact = width < 768f
        val background = if (hasParentSurface(c)) 0xF1F2F6 else 0xF3F1EA
        var surface = LearningSystemBarSurface(
            top = if (compact && showsDraftExperienceNotice(c)) 0xF6B93F else background,
            bottom = background
        )

        // Applies a sheet's colors to the surface while the sheet is visible.
        fun sheet(visible: Boolean, maxWidth: Float, color: Int = 0xF1F2F6, dim: Int = 102, inset: Boolean = !compact) {
            if (visible) surface = surface.sheet(width, maxWidth, color, dim, inset)
        }

        fun confirmation(visible: Boolean) {
            sheet(visible, 768f, dim = 122)
        }

        // Prints six uppercase hex digits, with zero padding for small values: 0x081428 becomes
        // "81428", which is padded to "#081428".
        fun hex(value: Int): String = "#" + value.toString(16).padStart(6, '0').uppercase()

        val parentPrompt =
            c.screen == "parent" && c.parent.gate.isEmpty() && c.parentLibrary.update.visible
        // Each step builds on the surface left by the previous steps, so later layers are applied
        // on top of earlier ones and the order of these calls shapes the result.
        sheet(parentPrompt, 720f, inset = false)
        sheet(publicationSheetIdentity.isNotEmpty(), 640f, inset = false)
        if (nameSheetIdentity.isNotEmpty()) surface = surface.overlay(102)
        if (configurationNumberIdentity.isNotEmpty()) surface = surface.overlay(102)
        confirmation(configurationConfirmation != null)
        sheet(childSheetIdentity.isNotEmpty(), 640f, inset = false)
        // The day editor is a 600-wide sheet on compact pages but only a light overlay of 56 on
        // wide ones.
        if (compact) sheet(routerDayEditor != null, 600f, inset = false)
        else if (routerDayEditor != null) surface = surface.overlay(56)
        val editor = routerEditor
        if (editor != null) {
            // The editor's own sheet flag decides between a 600-wide sheet and a plain overlay of
            // 102.
            if (editor.sheet) sheet(true, 600f, inset = false)
            else surface = surface.overlay(102)
        }
        confirmation(routerAllowDialog != null)
        confirmation(routerConfirmation != null)
        confirmation(devicePrerequisiteSheet != null)
        confirmation(rewardDeletion != null)
        confirmation(parentTrialConfirmation != null)
        confirmation(membershipSheet != null)
        if (source.parentLibrary.author.cancellation.busy) surface = surface.overlay(102)
        securityFrame?.let { frame ->
            sheet(true, 720f, if (frame.screen == "childSwitch") 0xF3F1EA else 0xF1F2F6)
        }
        sheet(c.isCardPractice, Float.MAX_VALUE, 0xF3F1EA)
        sheet(c.aboutLegalDocument != null, 640f, 0xFFFFFF, inset = !compact)
        if (c.legalPrompt.isNotEmpty()) surface = surface.overlay(102)
        // Report and period sheets share one layer: 720 wide on compact and 590 otherwise, always
        // with dim 61.
        sheet(reportSheetIdentity.isNotEmpty() || periodSheetIdentity != 0, if (compact) 720f else 590f, dim = 61)
        sheet(rewardFrame != null, 720f, 0xF3F1EA)
        sheet(notebookPickerFrame != null, 600f, 0xF3F1EA)
        sheet(historyRangeIdentity.isNotEmpty(), 720f, 0xF3F1EA)
        sheet(questionFrame != null, if (c.isCardPractice) 580f else 720f, 0xF3F1EA)
        if (imagePreview != null) {
            surface = surface.overlay(77)
            // On compact pages an image preview also forces the bottom bar to white after the
            // overlay.
            if (compact) surface = surface.copy(bottom = 0xFFFFFF)
        }
        if (savingIdentity.isNotEmpty() && loadingVisible) surface = surface.overlay(122)
        // The guide replaces the whole surface, so every layer applied above is discarded.
        if (guideVisible) surface = LearningSystemBarSurface(top = 0x17335F, bottom = 0x081428)
        // A surface of 0xF1F2F6 over 0xF1F2F6 gives the key "15856374/15856374", and an unchanged
        // key skips the native call.
        val key = "${surface.top}/${surface.bottom}"
        // Only tells the native side when the colors actually change.
        if (systemBarSurface != key) {
            systemBarSurface = key
            acquireModule<LearningModule>("DengkeLearning").call(
                "setSystemBarSurface",
                obj("topColor" to hex(surface.top), "bottomColor" to hex(surface.bottom))
            ) {}
        }
    }

    /**
     * Uses the guest controller while one exists, otherwise the account itself.
     */
    val source: LearningController
        get() = account.guestController ?: account

    /**
     * A controller presented by the parent trial takes priority over source. This is the
     * controller the surface checks read.
     */
    private val model: LearningController
        get() = source.parentTrial.presentedController ?: source

}
