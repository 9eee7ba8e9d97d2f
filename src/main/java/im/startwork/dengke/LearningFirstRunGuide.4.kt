/*
 * Builds the first-run guide screen from nested builder functions that all share one set of Ref
 * holders: the current page, the busy, trial and completion flags, and the button and text views.
 * These holders are passed down explicitly. The root function lays out the backdrop, progress
 * bars, header with skip button, a paged list and the bottom buttons, and wires each click to a
 * handler that reads and writes those same holders. The page-list function records the list view,
 * keeps currentPage and the progress bars in step with page changes, and builds one page per entry
 * of pages. Each page draws its picture and its words in a row or a column, depending on
 * layout.sideBySide. Views are stored in the Ref holders while they are built, so handlers only
 * find them filled in after rendering.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import kotlin.jvm.internal.Ref
import kotlin.random.Random

// Root view of the first-run guide: backdrop gradient, progress bars, header with the skip
// button, the page list, the bottom action buttons and, unless disabled, a decorative particle layer.
private fun renderFirstRunGuide_lambda_99(
    reduceMotion: Boolean,
    alive: Ref.BooleanRef,
    trialRunning: Ref.BooleanRef,
    guide: LearningFirstRunGuide,
    pictures: List<GuidePicture>,
    layout: FirstRunGuideLayout,
    pages: List<*>,
    progressBars: MutableList<DivView>,
    design: FirstRunGuideDesign,
    skipButton: Ref.ObjectRef<DivView?>,
    isClose: Boolean,
    skipText: Ref.ObjectRef<TextView?>,
    currentPage: Ref.IntRef,
    finalPage: Int,
    busy: Ref.BooleanRef,
    completed: Ref.BooleanRef,
    pageList: Ref.ObjectRef<PageListView?>,
    hasTrial: Boolean,
    trialPage: Int,
    scrolling: Ref.BooleanRef,
    accent: Color,
    trialDone: Ref.BooleanRef,
    pendingAction: Ref.ObjectRef<Any?>,
    continueButton: Ref.ObjectRef<DivView?>,
    continueText: Ref.ObjectRef<TextView?>,
    secondaryButton: Ref.ObjectRef<DivView?>,
    secondaryText: Ref.ObjectRef<TextView?>,
    autoPlayPictures: Boolean,
    pictureState: Ref.ObjectRef<Any?>,
    pageTexts: List<*>,
    wordsState: Ref.ObjectRef<Any?>,
    replyState: Ref.ObjectRef<Any?>,
    particles: List<Any?>,
    rootContainer: ViewContainer<*, *>,
    attempt: Ref.IntRef,
    screenHeight: Float,
    screenWidth: Float,
    view: DivView,
): Unit {
    // The root fills its container with zero offsets, and alignItemsCenter centres the content
    // column, which is only layout.contentWidth wide, inside the full-screen gradient.
    view.attr {
        absolutePositionAllZero()
        alignItemsCenter()
        backgroundLinearGradient(
            Direction.TO_BOTTOM,
            ColorStop(Color(0xFF17335F), 0f),
            ColorStop(Color(0xFF0D1F3F), 0.52f),
            ColorStop(Color(0xFF081428), 1f),
        )
    }
    view.event {
        // Swallows taps so they don't reach the views behind the guide.
        click { }
        // Teardown when the view is removed. Setting alive to false lets code that checks alive
        // stop touching views that are gone.
        renderViewDidRemoved {
            alive.element = false
            if (trialRunning.element) {
                // Drops whatever trialReturned holds, and only then ends a running trial with an
                // empty completion callback.
                guide.trialReturned = null
            }
            if (trialRunning.element) {
                guide.endAppTrial { }
            }
            // Every picture is told to stop. The stop function is optional, so pictures without
            // one are skipped.
            for (picture in pictures) {
                picture.stop?.invoke()
            }
        }
    }
    view.View {
        attr {
            flex(1f)
            // The inner column is given the same contentWidth as the page list and each page, so
            // the header, pages and buttons line up.
            width(layout.contentWidth)
        }
        View {
            attr {
                paddingLeft(24f)
                paddingRight(24f)
                paddingTop(8f)
            }
            View {
                attr {
                    flexDirectionRow()
                    // This is a custom property that hides the bars row from accessibility. The
                    // same progress is not announced separately.
                    setProp("dengkeAccessibilityHidden", true)
                }
                // One progress bar per page.
                for (index in pages.indices) {
                    View {
                        // Bars are appended in page order, so a bar's position in progressBars
                        // equals its page index. The pageIndexDidChanged handler depends on that
                        // when it recolours them.
                        progressBars.add(this)
                        attr {
                            flex(1f)
                            height(3f)
                            borderRadius(1.5f)
                            backgroundColor(Color(0x38FFFFFFL))
                            // The gap is added only between bars, never before the first one. For
                            // example, four pages give three 6-point gaps.
                            if (index > 0) {
                                marginLeft(6f)
                            }
                        }
                    }
                }
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    justifyContentSpaceBetween()
                    height(44f)
                    marginTop(6f)
                }
                Text {
                    attr {
                        text("\u5151\u5151\u9898")
                        fontSize(15f)
                        fontWeight600()
                        color(design.pale)
                    }
                }
                View {
                    // Stores the skip button and its text in the shared holders so other handlers
                    // can change or hide them later.
                    skipButton.element = this
                    attr {
                        minWidth(44f)
                        height(44f)
                        allCenter()
                        // The accessibility label matches the visible text, and both are picked by
                        // isClose.
                        accessibility(if (isClose) "\u5173\u95ed" else "\u8df3\u8fc7")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    Text {
                        skipText.element = this
                        attr {
                            text(
                                if (isClose) {
                                    "\u5173\u95ed"
                                } else {
                                    "\u8df3\u8fc7"
                                }
                            )
                            fontSize(15f)
                            color(design.soft)
                        }
                    }
                    event {
                        click {
                            // Skip acts only when it is not on finalPage, no action is busy, no
                            // trial is running and the guide is not already completed. On the
                            // final page, a tap here does nothing.
                            if (currentPage.element != finalPage && !busy.element && !trialRunning.element && !completed.element) {
                                guide.finish()
                            }
                        }
                    }
                }
            }
        }
        // The page list is configured and filled by the helper below, which also stores it in
        // pageList.
        PageList {
            renderFirstRunGuide_lambda_99_lambda_93_lambda_74(
                pageList, pages, layout, currentPage, alive, finalPage, hasTrial, trialPage, scrolling,
                trialRunning, completed, progressBars, pictures, accent, trialDone, isClose, pendingAction,
                continueButton, continueText, skipButton, skipText, secondaryButton, secondaryText,
                reduceMotion, autoPlayPictures, pictureState, pageTexts, wordsState, replyState, design, this,
            )
        }
        View {
            attr {
                flexDirectionRow()
                justifyContentFlexEnd()
                paddingBottom(8f)
            }
            View {
                attr {
                    // In the side-by-side layout, the button column is fixed at 460 points and
                    // pushed to the right by justifyContentFlexEnd. It then sits under the
                    // 460-point words column of each page. Otherwise it takes the full row.
                    if (layout.sideBySide) {
                        width(460f)
                    } else {
                        flex(1f)
                    }
                    paddingLeft(24f)
                    paddingRight(24f)
                }
                View {
                    // The continue button and its text are stored so the click handlers can
                    // relabel or disable them as pages advance.
                    continueButton.element = this
                    attr {
                        height(56f)
                        borderRadius(16f)
                        backgroundColor(accent)
                        allCenter()
                        accessibility("\u7ee7\u7eed")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    Text {
                        continueText.element = this
                        attr {
                            text("\u7ee7\u7eed")
                            fontSize(17f)
                            fontWeight600()
                            color(design.ink)
                        }
                    }
                    event {
                        click {
                            // All paging, trial and completion logic for the main button lives in
                            // this handler. It gets the shared holders, the particles and the root
                            // container.
                            renderFirstRunGuide_lambda_99_lambda_93_lambda_90_lambda_89_lambda_82_lambda_81_lambda_80(
                                currentPage, finalPage, trialPage, busy, reduceMotion, particles, guide,
                                rootContainer, alive, completed, pendingAction, trialRunning, pageList, trialDone,
                                isClose, hasTrial, continueButton, continueText, skipButton, skipText,
                                secondaryButton, secondaryText, scrolling, pictureState, progressBars, pictures,
                                accent, wordsState, replyState, attempt, it,
                            )
                        }
                    }
                }
                View {
                    secondaryButton.element = this
                    attr {
                        height(44f)
                        allCenter()
                    }
                    Text {
                        secondaryText.element = this
                        attr {
                            // The secondary text starts empty. Its only handle for later updates
                            // is the secondaryText reference.
                            text("")
                            fontSize(13f)
                            color(design.soft)
                            textAlignCenter()
                        }
                    }
                    event {
                        click {
                            // Handler for the secondary button. It gets the same page, trial and
                            // button holders as the continue handler, but not the particles, guide
                            // or root container.
                            renderFirstRunGuide_lambda_99_lambda_93_lambda_90_lambda_89_lambda_88_lambda_87_lambda_86(
                                currentPage, finalPage, busy, trialPage, trialRunning, completed, pageList,
                                reduceMotion, alive, hasTrial, scrolling, progressBars, pictures, accent, trialDone,
                                isClose, pendingAction, continueButton, continueText, skipButton, skipText,
                                secondaryButton, secondaryText, it,
                            )
                        }
                    }
                }
            }
        }
        // Side-by-side layouts get a bottom spacer of 20% of the screen height. For example, an
        // 800-point screen gives 160 points.
        if (layout.sideBySide) {
            View {
                attr {
                    height(screenHeight * 0.2f)
                }
            }
        }
    }
    // The particle layer is built only when reduceMotion is false. With reduced motion, nothing
    // decorative is added at all.
    if (!reduceMotion) {
        view.View {
            attr {
                absolutePositionAllZero()
                // The overlay is drawn after the content and covers the whole screen. Turning
                // touch off keeps it from intercepting taps meant for the buttons beneath.
                touchEnable(false)
                setProp("dengkeAccessibilityHidden", true)
            }
            val random = Random.Default
            // Five colours are available. Three come from the design and accent, and two are
            // fixed.
            val colors = listOf(design.amber, design.mint, accent, Color(0xFF6EA5FF), Color(0xFFFF8FA3))
            for (index in 0 until 48) {
                // nextFloat is in [0, 1), so sizes fall in [7, 13) points. For example, 0.5 gives
                // 10.
                val size = random.nextFloat() * 6f + 7f
                // Every third particle is a circle: indices 0, 3, 6 and so on, which is 16 of the
                // 48.
                val circle = index % 3 == 0
                View {
                    renderFirstRunGuide_lambda_99_lambda_98_lambda_97_lambda_96(
                        particles, random, screenHeight, screenWidth, size, circle, colors, index, this,
                    )
                }
            }
        }
    }
}

private fun renderFirstRunGuide_lambda_99_lambda_93_lambda_74(
    pageList: Ref.ObjectRef<PageListView?>,
    pages: List<*>,
    layout: FirstRunGuideLayout,
    currentPage: Ref.IntRef,
    alive: Ref.BooleanRef,
    finalPage: Int,
    hasTrial: Boolean,
    trialPage: Int,
    scrolling: Ref.BooleanRef,
    trialRunning: Ref.BooleanRef,
    completed: Ref.BooleanRef,
    progressBars: MutableList<DivView>,
    pictures: List<GuidePicture>,
    accent: Color,
    trialDone: Ref.BooleanRef,
    isClose: Boolean,
    pendingAction: Ref.ObjectRef<Any?>,
    continueButton: Ref.ObjectRef<DivView?>,
    continueText: Ref.ObjectRef<TextView?>,
    skipButton: Ref.ObjectRef<DivView?>,
    skipText: Ref.ObjectRef<TextView?>,
    secondaryButton: Ref.ObjectRef<DivView?>,
    secondaryText: Ref.ObjectRef<TextView?>,
    reduceMotion: Boolean,
    autoPlayPictures: Boolean,
    pictureState: Ref.ObjectRef<Any?>,
    pageTexts: List<*>,
    wordsState: Ref.ObjectRef<Any?>,
    replyState: Ref.ObjectRef<Any?>,
    design: FirstRunGuideDesign,
    pageListView: PageListView,
): Unit {
    // The list is recorded before anything else so button handlers can drive paging through
    // pageList.
    pageList.element = pageListView
    pageListView.attr {
        flex(1f)
        width(layout.contentWidth)
        // Each page item is exactly contentWidth wide, so one page fills the list at a time.
        pageDirection(true)
        pageItemWidth(layout.contentWidth)
        showScrollerIndicator(false)
        // User scrolling is off, so pages change only when code moves the list, for example from
        // the button handlers.
        scrollEnable(false)
    }
    pageListView.event {
        pageIndexDidChanged {
            // The cast assumes the event payload is a JSONObject carrying the new index.
            // currentPage is updated before the bars are recoloured.
            val index = (it as JSONObject).optInt("index")
            currentPage.element = index
            // Pages up to the current one are lit on the progress bars.
            progressBars.forEachIndexed { barIndex, bar ->
                bar.getViewAttr().backgroundColor(if (barIndex <= index) accent else Color(0x38FFFFFFL))
            }
        }
    }
    // One child view per entry in pages, each built with its own index.
    for (index in pages.indices) {
        pageListView.View {
            renderFirstRunGuide_lambda_99_lambda_93_lambda_74_lambda_73_lambda_72(
                index, layout, pictures, trialPage, autoPlayPictures, pictureState, finalPage, hasTrial,
                pageTexts, isClose, pages, wordsState, accent, replyState, design, this,
            )
        }
    }
}

// One guide page: the picture, then the words beside it (side by side) or below it.
private fun renderFirstRunGuide_lambda_99_lambda_93_lambda_74_lambda_73_lambda_72(
    index: Int,
    layout: FirstRunGuideLayout,
    pictures: List<GuidePicture>,
    trialPage: Int,
    autoPlayPictures: Boolean,
    pictureState: Ref.ObjectRef<Any?>,
    finalPage: Int,
    hasTrial: Boolean,
    pageTexts: List<*>,
    isClose: Boolean,
    pages: List<*>,
    wordsState: Ref.ObjectRef<Any?>,
    accent: Color,
    replyState: Ref.ObjectRef<Any?>,
    design: FirstRunGuideDesign,
    view: DivView,
): Unit {
    // Each page matches pageItemWidth and becomes a row only when the layout is side by side.
    view.attr {
        flex(1f)
        width(layout.contentWidth)
        if (layout.sideBySide) {
            flexDirectionRow()
        }
    }
    // The picture is added first, so it sits on the left in a row and on top in a column.
    renderFirstRunGuide_picture(
        view, layout, pictures, trialPage, autoPlayPictures, pictureState, finalPage, hasTrial, pageTexts, index,
    )
    // Side by side, the words get their own fixed-width column. Otherwise they are appended
    // directly under the picture in the page view.
    if (layout.sideBySide) {
        view.View {
            renderFirstRunGuide_lambda_99_lambda_93_lambda_74_lambda_73_lambda_72_lambda_71(
                index, isClose, finalPage, pages, trialPage, layout, pageTexts, wordsState, accent, replyState,
                design, this,
            )
        }
    } else {
        renderFirstRunGuide_words(
            view, isClose, finalPage, pages, trialPage, layout, pageTexts, wordsState, accent, replyState, design,
            index,
        )
    }
}

private fun renderFirstRunGuide_lambda_99_lambda_93_lambda_74_lambda_73_lambda_72_lambda_71(
    index: Int,
    isClose: Boolean,
    finalPage: Int,
    pages: List<*>,
    trialPage: Int,
    layout: FirstRunGuideLayout,
    pageTexts: List<*>,
    wordsState: Ref.ObjectRef<Any?>,
    accent: Color,
    replyState: Ref.ObjectRef<Any?>,
    design: FirstRunGuideDesign,
    view: DivView,
): Unit {
    // This 460-point width matches the button column's width in the side-by-side layout.
    // justifyContentFlexEnd pushes the words to the bottom of the column.
    view.attr {
        width(460f)
        justifyContentFlexEnd()
    }
    renderFirstRunGuide_words(
        view, isClose, finalPage, pages, trialPage, layout, pageTexts, wordsState, accent, replyState, design, index,
    )
}
