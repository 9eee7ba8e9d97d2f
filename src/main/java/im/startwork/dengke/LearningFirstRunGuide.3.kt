/*
 * Private helpers for a first-run guide built from Kuikly views. Shared state lives in Ref boxes,
 * so every helper and every later callback reads and writes the same flags, hint text and view
 * handles. toggleTrialReply handles the reply to starting an app-lock trial and registers what
 * happens when the user comes back. toggleTrialOutcome handles the reply to ending the trial.
 * After each state change, updateButtons redraws the controls from these boxes. renderWords and
 * renderPicture build one page each and store the active page's views for later updates, while
 * celebrate plays the closing confetti and then finishes the guide.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.jvm.internal.Ref

// Reads a captured view box and fails like an uninitialized lateinit property when it is still empty.
private fun <T : Any> Ref.ObjectRef<T?>.lateinitValue(name: String): T =
    element ?: throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")

/**
 * Handles the reply to ending the trial lock. Nothing happens unless pendingBox is still set, so a
 * reply that arrives after the guide stopped waiting changes no state.
 */
private fun toggleTrialOutcome(
    pendingBox: Ref.BooleanRef,
    busyBox: Ref.BooleanRef,
    trialActiveBox: Ref.BooleanRef,
    trialReturnedBox: Ref.BooleanRef,
    guidePlugin: LearningFirstRunGuide,
    afterTrialRef: Ref.ObjectRef<((Int?) -> Unit)?>,
    hintBox: Ref.ObjectRef<String>,
    turnBox: Ref.BooleanRef,
    lastIndex: Int,
    stepCountBox: Ref.ObjectRef<Triple<List<String>, String, String>>,
    hasSelection: Boolean,
    pageBox: Ref.IntRef,
    activeIndex: Int,
    selected: Boolean,
    pictures: MutableList<GuidePicture>,
    durationLabels: List<String>,
    accent: Color,
    pictureSettled: Boolean,
    titleBox: Ref.ObjectRef<TextView?>,
    introBox: Ref.ObjectRef<TextView?>,
    detailBox: Ref.ObjectRef<TextView?>,
    nextBox: Ref.ObjectRef<TextView?>,
    stopBox: Ref.ObjectRef<TextView?>,
    replayBox: Ref.ObjectRef<TextView?>,
    confirmed: Boolean,
) {
    if (!pendingBox.element) {
        return
    }
    busyBox.element = false
    // On success both trial flags are cleared and the return callback is replaced with null, so a
    // later return to the app no longer rewrites this page. afterTrialRef is then called with null
    // before continueTrial moves the guide on.
    if (confirmed) {
        trialActiveBox.element = false
        trialReturnedBox.element = false
        guidePlugin.setTrialReturned(null)
        afterTrialRef.element?.invoke(null)
        continueTrial(
            turnBox,
            hintBox,
            lastIndex,
            stepCountBox,
            hasSelection,
            pendingBox,
            pageBox,
            activeIndex,
            selected,
            trialActiveBox,
            busyBox,
            pictures,
            durationLabels,
            accent,
            trialReturnedBox,
            pictureSettled,
            titleBox,
            introBox,
            detailBox,
            nextBox,
            stopBox,
            replayBox,
        )
    } else {
        // On failure trialActiveBox is left as it was, so the lock still counts as running. Only
        // the hint changes, and the buttons are redrawn so the user can try again.
        hintBox.element = "\u6682\u65f6\u65e0\u6cd5\u89e3\u9664\uff0c\u8bf7\u91cd\u8bd5\u3002\u5230\u70b9\u4f1a\u81ea\u52a8\u89e3\u9664\u3002"
        updateButtons(
            stepCountBox,
            busyBox,
            trialActiveBox,
            trialReturnedBox,
            pageBox,
            lastIndex,
            activeIndex,
            pictureSettled,
            hintBox,
            selected,
            titleBox,
            introBox,
            detailBox,
            nextBox,
            stopBox,
            replayBox,
            turnBox,
        )
    }
}

/**
 * Handles the reply to starting the trial lock. It updates the trial flags, rewrites the trial
 * title and instructions, and starts the trial film.
 */
private fun toggleTrialReply(
    pendingBox: Ref.BooleanRef,
    guidePlugin: LearningFirstRunGuide,
    busyBox: Ref.BooleanRef,
    trialActiveBox: Ref.BooleanRef,
    appLockTextBox: Ref.ObjectRef<TextView?>,
    hintTextBox: Ref.ObjectRef<TextView?>,
    trialPasses: Ref.IntRef,
    hintBox: Ref.ObjectRef<String>,
    trialReturnedBox: Ref.BooleanRef,
    stepCountBox: Ref.ObjectRef<Triple<List<String>, String, String>>,
    pageBox: Ref.IntRef,
    lastIndex: Int,
    activeIndex: Int,
    pictureSettled: Boolean,
    selected: Boolean,
    titleBox: Ref.ObjectRef<TextView?>,
    introBox: Ref.ObjectRef<TextView?>,
    detailBox: Ref.ObjectRef<TextView?>,
    nextBox: Ref.ObjectRef<TextView?>,
    stopBox: Ref.ObjectRef<TextView?>,
    replayBox: Ref.ObjectRef<TextView?>,
    turnBox: Ref.BooleanRef,
    trialFilmBox: Ref.ObjectRef<((Int?) -> Unit)?>,
    tablet: Boolean,
    fallbackContainer: ViewContainer<*, *>,
    reply: JSONObject,
) {
    // If the guide is no longer waiting but the reply still reports success, the trial is ended at
    // once. Otherwise a lock started by a late reply would stay active with no page left to end
    // it.
    if (!pendingBox.element) {
        if (reply.optBoolean("ok")) {
            guidePlugin.endAppTrial {}
        }
        return
    }
    busyBox.element = false
    // The trial counts as active only when the reply's "ok" is true. A missing key reads as false,
    // so it takes the failure branch.
    trialActiveBox.element = reply.optBoolean("ok")
    if (trialActiveBox.element) {
        // lateinitValue throws if the trial title or instruction views were never built. Those
        // views must therefore exist before a successful reply arrives.
        appLockTextBox.lateinitValue("trialTitle").attr { text("\u56de\u5230\u684c\u9762\uff0c\n\u70b9\u5f00\u521a\u9009\u7684 App") }
        hintTextBox.lateinitValue("trialInstructions").attr {
            text(
                "\u770b\u5230\u7cfb\u7edf\u9501\u5b9a\u63d0\u793a\u540e\uff0c" +
                    "\u518d\u6253\u5f00\u5151\u5151\u9898\uff0c\u70b9\u4e0b\u65b9\u6309\u94ae\u89e3\u9664\u8bd5\u9501\u3002" +
                    "\u8fd9\u6b21\u8bd5\u7528\u4e0d\u6263\u79ef\u5206\u3002",
            )
        }
        // This callback runs later, when the user comes back from the locked app. It marks the
        // trial as returned, swaps both texts and redraws the buttons from whatever the boxes hold
        // at that moment.
        guidePlugin.setTrialReturned {
            trialReturnedBox.element = true
            appLockTextBox.lateinitValue("trialTitle").attr { text("\u770b\u5230\u63d0\u793a\u4e86\u5417\uff1f\n\u8fd9\u5c31\u662f\u9501\u4f4f\u7684\u6837\u5b50") }
            hintTextBox.lateinitValue("trialInstructions").attr {
                text(
                    "\u6b63\u5f0f\u4f7f\u7528\u65f6\u53ef\u4ee5\u53ea\u9501\u6307\u5b9a\u7684 App\u3002" +
                        "\u5b69\u5b50\u6362\u4e86\u65f6\u95f4\u624d\u80fd\u6253\u5f00\uff0c\u5230\u70b9\u81ea\u52a8\u9501\u4e0a\u3002" +
                        "\u8fd9\u6b21\u8bd5\u7528\u4e0d\u6263\u79ef\u5206\u3002",
                )
            }
            updateButtons(
                stepCountBox,
                busyBox,
                trialActiveBox,
                trialReturnedBox,
                pageBox,
                lastIndex,
                activeIndex,
                pictureSettled,
                hintBox,
                selected,
                titleBox,
                introBox,
                detailBox,
                nextBox,
                stopBox,
                replayBox,
                turnBox,
            )
        }
        // trialPasses counts successful starts, and its new value is handed to playTrialFilm. For
        // example, the second successful start passes 2, with 0 as the other argument.
        trialPasses.element++
        playTrialFilm(
            pendingBox,
            trialActiveBox,
            trialPasses,
            trialFilmBox,
            tablet,
            fallbackContainer,
            0,
            trialPasses.element,
        )
    } else {
        // A failed start leaves trialActiveBox false and only sets the hint text.
        hintBox.element = "\u8fd9\u6b21\u6ca1\u6709\u8bd5\u9501\uff0c\u70b9\u8fd9\u91cc\u7ee7\u7eed"
    }
    // This runs on both branches, so clearing busyBox and the new trial state always reach the
    // buttons.
    updateButtons(
        stepCountBox,
        busyBox,
        trialActiveBox,
        trialReturnedBox,
        pageBox,
        lastIndex,
        activeIndex,
        pictureSettled,
        hintBox,
        selected,
        titleBox,
        introBox,
        detailBox,
        nextBox,
        stopBox,
        replayBox,
        turnBox,
    )
}

/**
 * Plays the closing celebration only once. appLockSeenBox is set on the first call, and every
 * later call returns immediately.
 */
private fun celebrate(
    appLockSeenBox: Ref.BooleanRef,
    reduceMotion: Boolean,
    confettiParts: List<GuideConfettiPiece>,
    guidePlugin: LearningFirstRunGuide,
    finishContainer: ViewContainer<*, *>,
    shouldFinishBox: Ref.BooleanRef,
) {
    if (appLockSeenBox.element) {
        return
    }
    appLockSeenBox.element = true
    // With reduced motion or no confetti pieces, the guide finishes at once without waiting for
    // the timer.
    if (reduceMotion || confettiParts.isEmpty()) {
        guidePlugin.finish()
        return
    }
    // Each piece is made visible first and then animated toward its own rotation and drift/fall
    // offset. Each uses its own duration and delay, so the pieces scatter at different times.
    for (piece in confettiParts) {
        piece.view.attr { opacity(1f) }
        piece.view.animateToAttr(Animation.easeOut(piece.seconds).delay(piece.delay)) {
            transform(
                Rotate(piece.turn),
                Scale(1f, 1f),
                Translate(0f, 0f, piece.drift, piece.fall),
                Anchor(0.5f, 0.5f),
            )
        }
    }
    // Finishing waits 1400 ms and checks shouldFinishBox only when the timer fires. Clearing that
    // box in the meantime stops the finish without stopping the animation.
    setTimeout(finishContainer.pagerId, 1400) {
        if (shouldFinishBox.element) {
            guidePlugin.finish()
        }
    }
}

/**
 * Builds the title and intro block for one page, taken from lines[pageIndex].
 */
private fun renderWords(
    container: ViewContainer<*, *>,
    returnFuneled: Boolean,
    lastIndex: Int,
    lines: List<Triple<List<String>, String, String>>,
    activeIndex: Int,
    scale: FirstRunGuideLayout,
    durationLabels: List<String>,
    titleBox: Ref.ObjectRef<TextView?>,
    accent: Color,
    introBox: Ref.ObjectRef<TextView?>,
    surface: FirstRunGuideDesign,
    pageIndex: Int,
) {
    // When returnFuneled is set and this is the last page, fixed texts replace the entry from
    // lines. In every other case lines must hold an entry for pageIndex, or the index lookup
    // throws.
    val step = if (returnFuneled && pageIndex == lastIndex) {
        Triple(listOf("\u90fd\u770b\u5b8c\u4e86\uff0c", "\u8fd9\u4e9b\u5c31\u662f\u5151\u5151\u9898"), "\u70b9\u4e0b\u9762\u7684\u6309\u94ae\uff0c\u56de\u5230\u521a\u624d\u7684\u9875\u9762\u3002", "")
    } else {
        lines[pageIndex]
    }
    val (titleLines, introLine, _) = step

    container.View {
        attr {
            paddingLeft(28f)
            paddingRight(28f)
            paddingTop(8f)
            // Bottom padding follows titleSize: above 40 it is 28, below 30 it is 14, and
            // otherwise 22. For example, a titleSize of 36 gives 22.
            paddingBottom(if (scale.titleSize > 40f) 28f else if (scale.titleSize < 30f) 14f else 22f)
            // Pages other than the active one get a single accessibility label. It joins the
            // title, the intro and, on the last page, the duration labels.
            if (pageIndex != activeIndex) {
                accessibility((listOf(titleLines.joinToString(""), introLine) + if (pageIndex == lastIndex) durationLabels else emptyList()).joinToString("\u3002"))
            }
        }
        // On the active page the title lines become one Text joined by newlines, stored in
        // titleBox for later text changes. Other pages render one Text per line.
        if (pageIndex == activeIndex) {
            Text {
                titleBox.element = this
                attr {
                    text(titleLines.joinToString("\n"))
                    fontSize(scale.titleSize)
                    lineHeight(scale.titleSize * 1.25f)
                    fontWeight700()
                    color(accent)
                }
            }
        } else {
            titleLines.forEach {
                Text {
                    attr {
                        text(it)
                        fontSize(scale.titleSize)
                        lineHeight(scale.titleSize * 1.25f)
                        fontWeight700()
                        color(accent)
                    }
                }
            }
        }
        // Only the active page's intro is stored in introBox, so titleBox and introBox only ever
        // point at the active page's views.
        Text {
            if (pageIndex == activeIndex) {
                introBox.element = this
            }
            attr {
                text(introLine)
                fontSize(scale.detailSize)
                lineHeight(scale.detailSize * 1.6f)
                color(surface.soft)
                // The top margin uses the same titleSize thresholds as the padding: 16 above 40, 8
                // below 30, and 12 otherwise.
                marginTop(if (scale.titleSize > 40f) 16f else if (scale.titleSize < 30f) 8f else 12f)
            }
        }
    }
}

/**
 * Builds the illustration for one page. Each call appends a new GuidePicture to pictures, so list
 * positions follow the order of the calls, and the whole block is hidden from accessibility.
 */
private fun renderPicture(
    container: ViewContainer<*, *>,
    scale: FirstRunGuideLayout,
    pictures: MutableList<GuidePicture>,
    appLockIndex: Int,
    tablet: Boolean,
    replayBox: Ref.ObjectRef<((Int?) -> Unit)?>,
    pageCount: Int,
    selected: Boolean,
    durationLabels: List<String>,
    pageIndex: Int,
) {
    val heroScale = scale.heroScale
    val picture = GuidePicture(heroScale).also { pictures.add(it) }
    container.View {
        attr {
            flex(1f)
            allCenter()
            setProp("dengkeAccessibilityHidden", true)
        }
        View {
            // The base 390 by 400 box is multiplied by heroScale. For example, a heroScale of 0.5
            // gives 195 by 200.
            attr { size(390f * heroScale, heroScale * 400f) }
            // Branches are tested in order, so pages 0 and 1 always win even if appLockIndex or
            // pageCount - 2 equals them. With pageCount 5, page 3 gets the router picture, page 4
            // gets the setup picture, and other pages get the start picture unless they match
            // appLockIndex.
            when (pageIndex) {
                0 -> promisePicture(picture)
                1 -> pointsPicture(picture)
                appLockIndex -> {
                    lateinit var preview: DivView
                    View {
                        preview = this
                        attr { absolutePositionAllZero() }
                        appLockPicture(picture)
                    }
                    val replay = appLockFilm(picture, tablet)
                    // replayBox is filled with a wrapper around the film. A null pass shows the
                    // static preview and the rises, while any number hides them. In both cases the
                    // pass is then forwarded to the film's own replay.
                    replayBox.element = { pass ->
                        preview.attr { visibility(pass == null) }
                        if (pass == null) {
                            picture.rises.forEach { it.show(true) }
                        } else {
                            picture.rises.forEach { it.hide() }
                        }
                        replay(pass)
                    }
                }
                pageCount - 2 -> routerPicture(picture, selected)
                pageCount - 1 -> setupPicture(picture)
                else -> startPicture(picture, durationLabels)
            }
        }
    }
}
