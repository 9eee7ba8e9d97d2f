/*
 * Holds the learning page's observable state and moves screen-reader focus to specific controls
 * after the UI changes. Each focus helper first captures a snapshot of the current state, such as
 * a revision counter, a device version or the current page. It then schedules a 160 ms timer, and
 * the timer acts only if that snapshot still matches, the page is alive, the screen reader is on
 * and nothing covers the page. Focus then goes either to a registered view or through the
 * "DengkeLearning" module's "focusAccessibilityControl" call by control id.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.RefreshView

// Holds the learning page's state and its accessibility focus handling.
class LearningPage : Pager() {
    private var scratchRevision by observableProperty(0)
    private var readingVersion by observableProperty(0)
    private var readingMenu by observableProperty<LearningReadingControls.Menu?>(null)
    private var coursePicker by observableProperty<LearningCoursePicker.Request?>(null)
    /**
     * Incremented on every request, so an older pending timer sees a mismatched revision and drops
     * out.
     */
    private var legalFocusRevision = 0
    private var structuredChoiceFocusRevision = 0
    /**
     * Keyed by identity and index, filled by attachStructuredChoice and emptied by
     * detachStructuredChoice; focusStructuredChoice only reads it.
     */
    private val structuredChoiceViews = mutableMapOf<Pair<String, Int>, DeclarativeBaseView<*, *>>()
    private var routerWiFiBandsFocusRevision = 0
    private var renderVersion by observableProperty(0)
    internal var courseHomeSingleColumn by observableProperty(false)
        private set
    internal var systemFontScale by observableProperty(1.0)
        private set
    private var countdown by observableProperty(0)
    private var loginDigits by observableProperty<String?>(null)
    private var loginStateVersion by observableProperty(0)
    private var parentDigits by observableProperty<String?>(null)
    private var parentSeconds by observableProperty(0)
    private var parentContentVersion by observableProperty(0)
    private var savingIdentity by observableProperty<String?>(null)
    internal var loadingVisible by observableProperty(false)
        private set
    internal var loadingReducedMotion by observableProperty(false)
        private set
    internal var coveredForAccessibility by observableProperty(false)
    private var guideVisible by observableProperty(false)
    private var guideOwnsLogin by observableProperty(false)
    private var hintSheet by observableProperty<OpenQuestionHint?>(null)
    private var hintVideoVersion by observableProperty(0)
    private var imagePreview by observableProperty<CourseImagePreview?>(null)
    private var parentRewardInputVersion by observableProperty(0)
    private var routerWallTime by observableProperty<Long?>(null)
    private var parentLibraryInputVersion by observableProperty(0)
    private var parentGateVersion by observableProperty(0)
        private set
    private var parentGateStateVersion by observableProperty(0)
    private var parentExitProgress by observableProperty(0f)
    internal var bookOpening by observableProperty<HomeBookOpening?>(null)
    internal var pageContainer: DivView? = null
    internal var startingRefresh: RefreshView? = null
    internal var screenReaderEnabled by observableProperty(false)
        private set
    internal var openAssignmentResults by observableProperty(setOf<String>())
    private val homeRefreshPolling by lazy { LearningHomeRefreshPolling(this) }
    /**
     * Last value sent to the platform, so repeated calls with the same value send nothing.
     */
    private var harmonyExitEdge = false
    private var destroyed = false
    /**
     * Last legal document seen by syncLegalDocumentFocus, compared by reference to detect opening
     * or closing.
     */
    private var focusedLegalDocument: LegalDocument? = null
    internal val harmonyTextSelection = HarmonyTextSelection()
    private var dataScrollIdentity by observableProperty<String?>(null)
        private set
    /**
     * A later attach for the same key replaces the earlier view.
     */
    internal fun attachStructuredChoice(identity: String, index: Int, view: DeclarativeBaseView<*, *>) {
        structuredChoiceViews[identity to index] = view
    }
    internal fun detachStructuredChoice(identity: String, index: Int, view: DeclarativeBaseView<*, *>) {
        // Removes only the same instance, so a late detach from an old view cannot drop a newer
        // view registered under the same key.
        if (structuredChoiceViews[identity to index] === view) {
            structuredChoiceViews.remove(identity to index)
        }
    }
    internal fun focusStructuredChoice(m: LearningController, identity: String, index: Int) {
        if (!loadingVisible || !screenReaderEnabled) return
        // Calls for index 1 and then index 2 within 160 ms take revisions 1 and 2; the first timer
        // then sees 1 != 2 and does nothing.
        val revision = ++structuredChoiceFocusRevision
        setTimeout(pagerId, 160) {
            if (destroyed || !loadingVisible || revision != structuredChoiceFocusRevision ||
                model !== m || !m.readerActive || m.mathAnswerIdentity != identity ||
                !screenReaderEnabled || coveredForAccessibility
            ) return@setTimeout
            // The view must still be registered and have a render view when the timer fires.
            val target = structuredChoiceViews[identity to index]?.takeIf { view ->
                view.renderView != null
            } ?: return@setTimeout
            // On the "harmony" platform, focus goes through the bridge using the id from
            // structuredChoiceFocusID; elsewhere the view focuses itself.
            if (pagerData.params.optString("clientPlatform") == "harmony") {
                val bridge = acquireModule<LearningModule>("DengkeLearning")
                bridge.call("focusAccessibilityControl", obj(
                    "id" to structuredChoiceFocusID(index),
                )) {}
            } else {
                target.accessibilityFocus()
            }
        }
    }
    internal fun restoreRouterAppFocus(m: LearningController, id: String) {
        if (!screenReaderEnabled) return
        // Version, scope and page are captured now, and the timer compares against them to skip
        // focus after any change.
        val devices = m.parentDevices
        val routerVersion = devices.version
        val routerDeviceScope = devices.deviceScope
        val parentPage = m.parent.page
        // This helper has no revision counter, so two quick requests can both fire.
        setTimeout(pagerId, 160) {
            if (destroyed || !loadingVisible || model !== m || !screenReaderEnabled ||
                coveredForAccessibility || !m.parent.hasAccess || m.parent.page != parentPage ||
                devices.version != routerVersion ||
                devices.deviceScope != routerDeviceScope
            ) return@setTimeout
            val bridge = acquireModule<LearningModule>("DengkeLearning")
            bridge.call("focusAccessibilityControl", obj("id" to "router-app-$id")) {}
        }
    }
    internal fun restoreRouterWiFiBandsFocus(
        m: LearningController,
        editor: LearningParentDevices.Editor,
        combined: Boolean,
    ) {
        if (!screenReaderEnabled) return
        val routerVersion = m.parentDevices
        // As in focusStructuredChoice, only the newest request survives the 160 ms wait.
        val revision = ++routerWiFiBandsFocusRevision
        setTimeout(pagerId, 160) {
            if (destroyed || !loadingVisible || source !== m ||
                !screenReaderEnabled || revision != routerWiFiBandsFocusRevision ||
                !routerVersion.currentEditor(editor) || routerVersion.center.busy ||
                !routerVersion.wifiBands || routerVersion.wifiCombined != combined
            ) return@setTimeout
            val bridge = acquireModule<LearningModule>("DengkeLearning")
            bridge.call("focusAccessibilityControl", obj(
                "id" to "router-editor-wifi-bands")) {}
        }
    }
    private fun updateFontScale(value: Double) {
        // Rejects NaN, infinite, zero or negative values, so the previous scale stays in place.
        if (value.isInfinite() || value.isNaN() || value <= 0) return
        systemFontScale = value
        // For example, 1.35 sets single column, while 1.3 clears it.
        courseHomeSingleColumn = value >= 1.35
    }
    private fun syncLegalDocumentFocus(m: LearningController) {
        val previous = focusedLegalDocument
        val next = m.aboutLegalDocument
        if (previous === next) return
        focusedLegalDocument = next
        // The revision is bumped even when the screen reader is off, which cancels any timer
        // already pending.
        val revision = ++legalFocusRevision
        if (!screenReaderEnabled) return
        val rewardOwner = m.rewardOwner
        // If a document opened, focus moves to its close control; if one closed, focus moves to
        // that document's row. Both being null cannot reach here, because the earlier identity
        // check returns first.
        val controlId = next?.let { "legal-document-close" } ?: previous?.let {
            legalDocumentRowFocusID(it)
        } ?: return
        setTimeout(pagerId, 160) {
            if (destroyed || !loadingVisible || !screenReaderEnabled ||
                model !== m || m.rewardOwner != rewardOwner ||
                revision != legalFocusRevision || m.screen != "parent" ||
                !m.parent.hasAccess || m.parent.page != "parentAbout" ||
                m.aboutLegalDocument !== next || m.legalPrompt.isNotEmpty() ||
                (next == null && coveredForAccessibility)
            ) return@setTimeout
            val bridge = acquireModule<LearningModule>("DengkeLearning")
            bridge.call("focusAccessibilityControl", obj("id" to controlId)) {}
        }
    }

    /**
     * Dragging is allowed only on the root parent overview page, outside trial mode, with nothing
     * covering the page and no notice target.
     */
    private fun canDragParentExit() = !destroyed && loadingVisible &&
        model.parent.page == "parentOverview" && model.parent.canPageRoot &&
        !model.isParentTrial && !coveredForAccessibility && noticeTarget() == null
    private fun setHarmonyExitEdge(enabled: Boolean) {
        // Does nothing on other platforms or when the flag already has the requested value.
        if (pagerData.params.optString("clientPlatform") != "harmony" ||
            harmonyExitEdge == enabled
        ) return
        harmonyExitEdge = enabled
        val bridge = acquireModule<LearningModule>("DengkeLearning")
        bridge.call("parentExitEdge", obj("enabled" to enabled)) {}
    }
}
