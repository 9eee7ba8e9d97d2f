/*
 * Wires the first-run learning guide's tap handling, confetti setup, pulse start-up and one
 * illustrated picture to the shared render functions. The guide's mutable state lives in Ref
 * holders (step index, trial and celebration flags, view slots) that callers create once and pass
 * to every handler, so all handlers read and write the same values. A guide tap either celebrates,
 * toggles the trial or advances, and a step tap either restarts from step 0 or continues the
 * trial. Confetti views are styled invisible and their random motion values are collected in a
 * shared list, and picture pulses start only after the guide has been shown.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import kotlin.random.Random
import kotlin.jvm.internal.Ref

/**
 * Routes a tap on the guide surface to one of three render paths chosen by the current step; the
 * click event itself is never read. Branches are tested in order, so if celebrateStep equals
 * trialStep the celebration wins, and a negative step index never reaches the advance branch.
 */
private fun onGuideTap(
    stepIndex: Ref.IntRef,
    celebrateStep: Int,
    trialStep: Int,
    celebrated: Ref.BooleanRef,
    repeat: Boolean,
    confetti: ArrayList<GuideConfettiPiece>,
    guide: LearningFirstRunGuide,
    container: ViewContainer<*, *>,
    celebrationDone: Ref.BooleanRef,
    trialOn: Ref.BooleanRef,
    trialTarget: Ref.ObjectRef<DivView?>,
    trialLocked: Ref.BooleanRef,
    stepState: Ref.ObjectRef<DivView?>,
    moved: Ref.BooleanRef,
    isTrialRunning: Boolean,
    isMoving: Boolean,
    hintRef: Ref.ObjectRef<DivView?>,
    iconRef: Ref.ObjectRef<DivView?>,
    bodyRef: Ref.ObjectRef<DivView?>,
    footRef: Ref.ObjectRef<DivView?>,
    tagRef: Ref.ObjectRef<DivView?>,
    badgeRef: Ref.ObjectRef<DivView?>,
    stepLock: Ref.BooleanRef,
    stepFrame: Ref.ObjectRef<DivView?>,
    trialPoints: ArrayList<GuideConfettiPiece>,
    trialColors: List<Color>,
    accent: Color,
    labelRef: Ref.ObjectRef<TextView?>,
    labelRef2: Ref.ObjectRef<TextView?>,
    counter: Ref.IntRef,
    event: ClickParams
) {
    // The last step celebrates, the trial step toggles the trial, any other step advances.
    when {
        stepIndex.element == celebrateStep -> {
            // Celebration receives only the flags, confetti list, guide and container it needs;
            // the step index is not changed here.
            renderFirstRunGuideCelebrate(
                celebrated,
                repeat,
                confetti,
                guide,
                container,
                celebrationDone
            )
        }

        stepIndex.element == trialStep -> {
            // Because of the >= 0 guard, a negative trialStep that equals a negative stepIndex
            // still matches this branch but renders nothing, instead of falling through to the
            // advance branch.
            if (stepIndex.element >= 0) renderFirstRunGuideToggleTrial(
                trialOn,
                trialTarget,
                trialLocked,
                guide,
                stepState,
                moved,
                stepIndex,
                trialStep,
                celebrateStep,
                isTrialRunning,
                isMoving,
                hintRef,
                iconRef,
                bodyRef,
                footRef,
                tagRef,
                badgeRef,
                stepLock,
                celebrationDone,
                stepFrame,
                repeat,
                trialPoints,
                trialColors,
                accent,
                labelRef,
                labelRef2,
                counter,
                container
            )
        }

        stepIndex.element >= 0 -> {
            // The target is stepIndex.element + 1, so step 2 asks for step 3; stepIndex itself is
            // passed along, so updating it is left to the move function.
            renderFirstRunGuideMoveTo(
                stepState,
                repeat,
                celebrationDone,
                stepIndex,
                celebrateStep,
                isMoving,
                trialStep,
                stepLock,
                trialLocked,
                trialOn,
                trialPoints,
                trialColors,
                accent,
                moved,
                isTrialRunning,
                trialTarget,
                hintRef,
                iconRef,
                bodyRef,
                footRef,
                tagRef,
                badgeRef,
                stepIndex.element + 1
            )
        }

    }
}

/**
 * Handles taps on the step card itself: at the celebration step it restarts, at the trial step it
 * continues the trial, and on any other step the tap is ignored.
 */
private fun onStepTap(
    stepIndex: Ref.IntRef,
    celebrateStep: Int,
    pending: Ref.BooleanRef,
    trialStep: Int,
    trialLocked: Ref.BooleanRef,
    trialOn: Ref.BooleanRef,
    stepState: Ref.ObjectRef<DivView?>,
    repeat: Boolean,
    celebrationDone: Ref.BooleanRef,
    isMoving: Boolean,
    stepLock: Ref.BooleanRef,
    trialPoints: ArrayList<GuideConfettiPiece>,
    trialColors: List<Color>,
    accent: Color,
    moved: Ref.BooleanRef,
    isTrialRunning: Boolean,
    trialTarget: Ref.ObjectRef<DivView?>,
    hintRef: Ref.ObjectRef<DivView?>,
    iconRef: Ref.ObjectRef<DivView?>,
    bodyRef: Ref.ObjectRef<DivView?>,
    footRef: Ref.ObjectRef<DivView?>,
    tagRef: Ref.ObjectRef<DivView?>,
    badgeRef: Ref.ObjectRef<DivView?>,
    event: ClickParams
) {
    // Restarting is blocked while pending is set, so a tap during an unfinished celebration does
    // not jump back; the target 0 sends the guide to its first step.
    if (stepIndex.element == celebrateStep && !pending.element) {
        renderFirstRunGuideMoveTo(
            stepState,
            repeat,
            celebrationDone,
            stepIndex,
            celebrateStep,
            isMoving,
            trialStep,
            stepLock,
            trialLocked,
            trialOn,
            trialPoints,
            trialColors,
            accent,
            moved,
            isTrialRunning,
            trialTarget,
            hintRef,
            iconRef,
            bodyRef,
            footRef,
            tagRef,
            badgeRef,
            0
        )
    } else if (stepIndex.element == trialStep && !trialLocked.element && !trialOn.element) {
        // Continuing is offered only when the trial is neither locked nor already on, so repeated
        // taps while it runs do not start it again.
        renderFirstRunGuideContinueTrial(
            stepLock,
            trialTarget,
            trialStep,
            stepState,
            repeat,
            celebrationDone,
            stepIndex,
            celebrateStep,
            isMoving,
            trialLocked,
            trialOn,
            trialPoints,
            trialColors,
            accent,
            moved,
            isTrialRunning,
            hintRef,
            iconRef,
            bodyRef,
            footRef,
            tagRef,
            badgeRef
        )
    }
}

/**
 * Styles one confetti view and appends its randomized motion to the shared list. Ranges: startX in
 * [-70, 70), fall in [0.55, 1.15) times fallDistance, spin in [-540, 540) degrees, delay in [0,
 * 0.35) s, duration in [0.9, 1.3) s. With fallDistance 400 and a draw of 0.5 the fall is 400 ×
 * 0.85 = 340.
 */
private fun addConfettiPiece(
    confetti: ArrayList<GuideConfettiPiece>,
    random: Random,
    fallDistance: Float,
    spreadWidth: Float,
    pieceSize: Float,
    isRound: Boolean,
    palette: List<Color>,
    index: Int,
    view: DivView
) {
    // Styling runs before the motion draws, so the same Random yields the horizontal position
    // first; reordering these steps would change every generated value for a seeded Random.
    view.attr {
        styleConfettiPiece(random, spreadWidth, pieceSize, isRound, palette, index, this)
    }
    confetti.add(
        GuideConfettiPiece(
            view = view,
            startX = random.nextFloat() * 140f - 70f,
            fallPixels = fallDistance * (0.55f + random.nextFloat() * 0.6f),
            spinDegrees = random.nextFloat() * 1080f - 540f,
            delaySeconds = random.nextFloat() * 0.35f,
            durationSeconds = 0.9f + random.nextFloat() * 0.4f
        )
    )
}

/**
 * Places one piece just above the area at a random horizontal spot and hides it.
 */
private fun styleConfettiPiece(
    random: Random,
    spreadWidth: Float,
    pieceSize: Float,
    isRound: Boolean,
    palette: List<Color>,
    index: Int,
    attr: DivAttr
) {
    attr.positionAbsolute()
    // left falls in [0, spreadWidth), e.g. spreadWidth 300 and a draw of 0.25 gives 75.
    attr.left(random.nextFloat() * spreadWidth)
    // A top of -24 starts the piece above the container's top edge.
    attr.top(-24f)
    // Round pieces are square and the others are half as tall, e.g. pieceSize 10 gives 10 × 5
    // strips.
    attr.size(pieceSize, if (isRound) pieceSize else pieceSize * 0.5f)
    // Half the size turns the square into a circle, while strips get slightly rounded 2-point
    // corners.
    attr.borderRadius(if (isRound) pieceSize / 2f else 2f)
    // Colors cycle through the palette by index, e.g. index 7 with 5 colors picks color 2; the
    // palette must be non-empty, since index % 0 throws ArithmeticException.
    attr.backgroundColor(palette[index % palette.size])
    // Pieces start fully transparent, so nothing shows until they are animated.
    attr.opacity(0f)
}

/**
 * Shows the guide, then, unless reduced motion is requested, starts an endless pulse on each
 * picture.
 */
private fun startFirstRunPulse(
    reduceMotion: Boolean,
    shown: Ref.BooleanRef,
    pictures: List<GuidePicture>,
    stepIndex: Ref.IntRef,
    initialStep: Int,
    isTrialRunning: Boolean,
    trialStep: Int,
    celebrationDone: Ref.BooleanRef,
    trialOn: Ref.BooleanRef,
    trialLocked: Ref.BooleanRef,
    trialTarget: Ref.ObjectRef<DivView?>,
    confetti: ArrayList<GuideConfettiPiece>,
    accent: Color,
    moved: Ref.BooleanRef,
    isMoving: Boolean,
    stepState: Ref.ObjectRef<DivView?>,
    hintRef: Ref.ObjectRef<DivView?>,
    iconRef: Ref.ObjectRef<DivView?>,
    bodyRef: Ref.ObjectRef<DivView?>,
    footRef: Ref.ObjectRef<DivView?>,
    tagRef: Ref.ObjectRef<DivView?>,
    badgeRef: Ref.ObjectRef<DivView?>
) {
    // The show call comes first because shown is read right after it, so pulses start only when
    // this call has left shown true.
    renderFirstRunGuideShow(
        shown,
        stepIndex,
        initialStep,
        isTrialRunning,
        trialStep,
        celebrationDone,
        trialOn,
        trialLocked,
        trialTarget,
        confetti,
        pictures,
        accent,
        moved,
        isMoving,
        stepState,
        hintRef,
        iconRef,
        bodyRef,
        footRef,
        tagRef,
        badgeRef,
        reduceMotion,
        0
    )
    // Each picture's pulse ring keeps growing and fading out.
    if (!reduceMotion && shown.element) {
        // Pictures with a null pulse are skipped; each ring animates over 2.8 s with ease-out
        // toward opacity 0 and scale 2.4, repeating forever.
        pictures.forEach { stage ->
            stage.pulse?.animateToAttr(
                Animation.easeOut(2.8f).repeatForever(true)
            ) {
                opacity(0f)
                transform(Scale(2.4f, 2.4f))
            }
        }
    }
}

/**
 * Builds one guide picture on the board: a tilted speech bubble asking to play ten more minutes, a
 * white card stating the family rule of learning before play time, and a round amber badge. Sizes
 * and paddings go through board.u, and each piece is added with its own numeric arguments and
 * rotation.
 */
private fun ViewContainer<*, *>.promisePicture(board: GuidePicture) {
    val design = FirstRunGuideDesign
    board.piece(this, 28f, 52f, 0.1f, rotate = -4f) {
        View {
            attr {
                paddingLeft(board.u(18f))
                paddingRight(board.u(18f))
                paddingTop(board.u(12f))
                paddingBottom(board.u(12f))
                // Three corners use 20 and one uses 6, so one corner is visibly tighter than the
                // others, which gives the bubble its shape.
                borderRadius(
                    board.u(20f),
                    board.u(20f),
                    board.u(6f),
                    board.u(20f)
                )
                backgroundColor(design.glass)
                border(Border(1f, BorderStyle.SOLID, design.glassLine))
            }
            Text {
                attr {
                    text("再玩十分钟嘛！")
                    fontSize(board.u(17f))
                    color(design.pale)
                }
            }
        }
    }
    // The card is the only piece here that is given an explicit width, 342.
    board.piece(this, 24f, 150f, 0.7f, rotate = -2f, width = 342f) {
        View {
            attr {
                paddingLeft(board.u(24f))
                paddingRight(board.u(24f))
                paddingTop(board.u(26f))
                paddingBottom(board.u(26f))
                borderRadius(board.u(26f))
                backgroundColor(Color(0xFFFFFFFFL))
                // The shadow falls 24 units below the card with a 48-unit blur in a translucent
                // black.
                boxShadow(BoxShadow(0f, board.u(24f), board.u(48f), Color(0x73000000L)))
            }
            Text {
                attr {
                    text("家里的新约定")
                    fontSize(board.u(13f))
                    color(design.cardSoft)
                }
            }
            Text {
                attr {
                    text("先学习，")
                    fontSize(board.u(30f))
                    lineHeight(board.u(39f))
                    fontWeight700()
                    color(design.ink)
                    marginTop(board.u(8f))
                }
            }
            Text {
                attr {
                    text("再换玩的时间")
                    fontSize(board.u(30f))
                    lineHeight(board.u(39f))
                    fontWeight700()
                    color(design.ink)
                }
            }
        }
    }
    board.piece(this, 316f, 124f, 0.7f, rotate = 12f) {
        View {
            attr {
                // A 58 × 58 box with radius 29, half its side, renders as a circle, and allCenter
                // centres the label inside it.
                size(board.u(58f), board.u(58f))
                borderRadius(board.u(29f))
                backgroundColor(design.amber)
                allCenter()
            }
            Text {
                attr {
                    text("约定")
                    fontSize(board.u(15f))
                    fontWeight700()
                    color(design.ink)
                }
            }
        }
    }
}
