/*
 * Builds parts of a first-run guide: numbered step cards with an illustration slot, an animated
 * plug demo, and a stacked list of checked rows. The plug demo keeps its state in Ref holders.
 * plugRef is filled by buildPlug, lightRef and ringRef hold the other views, and runRef counts
 * animation runs. switchPlugDemo bumps the counter before it either shows a static end state or
 * starts loop, whose chained timers all go through later, so timers from an older run see a
 * different counter and do nothing. Every view access is a safe call, so steps are skipped while a
 * Ref is still empty.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import kotlin.jvm.internal.Ref

// One numbered step card with a 130x130 illustration slot filled by [content].
private fun card(
    container: ViewContainer<*, *>,
    picture: GuidePicture,
    design: FirstRunGuideDesign,
    left: Float,
    step: Int,
    title: String,
    description: String,
    content: ViewContainer<*, *>.() -> Unit
) {
    picture.piece(container, left, 28f, 0.1f, 0f, 163f) {
        View {
            attr {
                alignItemsCenter()
                paddingLeft(picture.u(14f))
                paddingRight(picture.u(14f))
                paddingTop(picture.u(16f))
                paddingBottom(picture.u(18f))
                borderRadius(picture.u(22f))
                backgroundColor(Color(0x0DFFFFFF))
                border(Border(1.5f, BorderStyle.DASHED, Color(0x4DFFFFFF)))
            }
            // A row 135 wide that holds only the badge, so the badge sits at the start of the row
            // instead of being centred by the outer alignItemsCenter.
            View {
                attr {
                    width(picture.u(135f))
                    flexDirectionRow()
                }
                View {
                    attr {
                        paddingLeft(picture.u(9f))
                        paddingRight(picture.u(9f))
                        paddingTop(picture.u(3f))
                        paddingBottom(picture.u(3f))
                        borderRadius(picture.u(10f))
                        backgroundColor(Color(0x29FFB547))
                    }
                    Text {
                        attr {
                            // The step number is interpolated between two escaped characters, so
                            // the badge shows whatever value the caller passes, with no range
                            // check.
                            text("\u7b2c $step \u6b65")
                            fontSize(picture.u(13f))
                            fontWeight700()
                            color(design.amber)
                        }
                    }
                }
            }
            View {
                attr {
                    size(picture.u(130f), picture.u(130f))
                    marginTop(picture.u(10f))
                }
                // content runs with the 130x130 slot as its receiver, so anything it adds is laid
                // out inside that box; buildPlug gives its view the same 130x130 size and pins it
                // absolutely at 0,0.
                content(this)
            }
            Text {
                attr {
                    text(title)
                    fontSize(picture.u(17f))
                    fontWeight600()
                    color(Color(0xFFFFFFFFL))
                    marginTop(picture.u(10f))
                }
            }
            Text {
                attr {
                    text(description)
                    fontSize(picture.u(13f))
                    color(design.soft)
                    textAlignCenter()
                    marginTop(picture.u(4f))
                }
            }
        }
    }
}

// The plug drawing; starts pulled out to the left and is moved by [plugged].
private fun buildPlug(
    plugRef: Ref.ObjectRef<DivView?>,
    design: FirstRunGuideDesign,
    picture: GuidePicture,
    view: DivView
) {
    // The view is stored before styling so that plugged and loop can reach it later; until this
    // runs, their safe calls on plugRef do nothing.
    plugRef.element = view
    view.attr {
        positionAbsolute()
        left(0f)
        top(0f)
        size(picture.u(130f), picture.u(130f))
        // This starting offset equals the one plugged uses for the pulled-out state, so a
        // non-animated plugged(false) leaves the drawing unchanged.
        transform(Translate(0f, 0f, picture.u(-14f)))
    }
    box(view, picture, 35f, 60f, 27f, 2.5f, design.pale, 1.25f)
    box(view, picture, 35f, 60f, 2.5f, 40f, design.pale, 1.25f)
    box(view, picture, 86f, 53.5f, 18f, 3f, design.pale, 1.5f)
    box(view, picture, 86f, 65.5f, 18f, 3f, design.pale, 1.5f)
    box(view, picture, 62f, 46f, 25f, 30f, design.amber, 6f)
}

private fun plugged(picture: GuidePicture, plugRef: Ref.ObjectRef<DivView?>, inserted: Boolean, animated: Boolean) {
    // There are only two states: offset 0 means plugged in, and the same negative value as
    // buildPlug's start means pulled out. Inserting animates over 1.0 s and pulling out over 0.5
    // s, both ease-in-out; when not animated, the transform is set at once.
    val offset = if (inserted) 0f else picture.u(-14f)
    if (animated) {
        plugRef.element?.animateToAttr(Animation.easeInOut(if (inserted) 1.0f else 0.5f)) {
            transform(Translate(0f, 0f, offset))
        }
    } else {
        plugRef.element?.attr {
            transform(Translate(0f, 0f, offset))
        }
    }
}

private fun ring(ringRef: Ref.ObjectRef<DivView?>, expanded: Boolean, visible: Boolean) {
    // Sets the ring instantly. loop calls ring(false, true) to reset it to scale 1 and opacity 0.9
    // just before animating it to scale 2.8 and opacity 0, so every pulse starts from the same
    // small visible ring; the centre anchor keeps the scaling symmetric.
    val scale = if (expanded) 2.8f else 1.0f
    ringRef.element?.attr {
        opacity(if (visible) 0.9f else 0f)
        transform(Rotate(0f), Scale(scale, scale), Translate(0f, 0f), Anchor(0.5f, 0.5f))
    }
}

// Shows the finished state when [showStatic] is set, otherwise restarts the plug-in animation loop.
private fun switchPlugDemo(
    runRef: Ref.IntRef,
    lightRef: Ref.ObjectRef<DivView?>,
    picture: GuidePicture,
    plugRef: Ref.ObjectRef<DivView?>,
    ringRef: Ref.ObjectRef<DivView?>,
    container: ViewContainer<*, *>,
    showStatic: Boolean
) {
    // Incrementing first invalidates every pending later callback from the previous run, because
    // each callback compares the counter with the value it captured. This also happens in the
    // static branch, which is how a running loop gets stopped.
    runRef.element++
    val run = runRef.element
    if (showStatic) {
        plugged(picture, plugRef, true, false)
        lightRef.element?.attr {
            opacity(0.95f)
        }
        ring(ringRef, false, false)
    } else {
        loop(lightRef, picture, plugRef, ringRef, container, runRef, run)
    }
}

// Runs [action] after [delay] ms unless a newer run has started meanwhile.
private fun later(
    container: ViewContainer<*, *>,
    runRef: Ref.IntRef,
    run: Int,
    delay: Int,
    action: () -> Unit
): String {
    return setTimeout(container.pagerId, delay) {
        // The check runs when the timer fires, not when it is scheduled, so a superseded action is
        // skipped and schedules nothing further, which ends that chain.
        if (runRef.element == run) {
            action()
        }
    }
}

private fun loop(
    lightRef: Ref.ObjectRef<DivView?>,
    picture: GuidePicture,
    plugRef: Ref.ObjectRef<DivView?>,
    ringRef: Ref.ObjectRef<DivView?>,
    container: ViewContainer<*, *>,
    runRef: Ref.IntRef,
    run: Int
) {
    // Each cycle starts by resetting, without animation, to plug pulled out, light off and ring
    // hidden, so it begins the same way whatever state the previous cycle or a static display left
    // behind.
    plugged(picture, plugRef, false, false)
    lightRef.element?.attr {
        opacity(0f)
    }
    ring(ringRef, false, false)
    // One cycle: a 500 ms wait, then the plug slides in over 1.0 s. 1400 ms later the light
    // flashes on in 0.15 s while the ring pulses out over 1.1 s. 1600 ms after that the plug pulls
    // out and the light fades over 0.5 s, and 500 ms later the cycle restarts, so a cycle lasts
    // 4000 ms.
    later(container, runRef, run, 500) {
        plugged(picture, plugRef, true, true)
        later(container, runRef, run, 1400) {
            lightRef.element?.animateToAttr(Animation.easeOut(0.15f)) {
                opacity(0.95f)
            }
            ring(ringRef, false, true)
            ringRef.element?.animateToAttr(Animation.easeOut(1.1f)) {
                opacity(0f)
                transform(Rotate(0f), Scale(2.8f, 2.8f), Translate(0f, 0f), Anchor(0.5f, 0.5f))
            }
            later(container, runRef, run, 1600) {
                plugged(picture, plugRef, false, true)
                lightRef.element?.animateToAttr(Animation.easeInOut(0.5f)) {
                    opacity(0f)
                }
                later(container, runRef, run, 500) {
                    // The restart passes the same run value, so the loop continues until
                    // switchPlugDemo bumps the counter. The call comes from a timer callback, so
                    // the chain does not deepen the stack.
                    loop(lightRef, picture, plugRef, ringRef, container, runRef, run)
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.startPicture(board: GuidePicture, rows: List<String>) {
    val design = FirstRunGuideDesign
    // Centres a stack of 64-high rows with 12 gaps inside a height of 400, then lifts it by 6. For
    // 3 rows: (400 − 192 − 24) / 2 − 6 = 86.
    val top = (400f - rows.size * 64f - (rows.size - 1) * 12f) / 2f - 6f
    rows.forEachIndexed { index, row ->
        val position = index.toFloat()
        // Each row sits 76 below the previous one (64 height plus 12 gap), so 3 rows start at 86,
        // 162 and 238. The third argument grows by 0.22 per row, giving 0.1, 0.32 and 0.54.
        board.piece(this, 24f, top + 76f * position, position * 0.22f + 0.1f, 0f, 342f) {
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    height(board.u(64f))
                    paddingLeft(board.u(16f))
                    paddingRight(board.u(16f))
                    borderRadius(board.u(18f))
                    backgroundColor(design.glass)
                    border(Border(1f, BorderStyle.SOLID, design.glassLine))
                }
                View {
                    attr {
                        size(board.u(30f), board.u(30f))
                        borderRadius(board.u(15f))
                        backgroundColor(design.mint)
                        allCenter()
                    }
                    // The icon is an embedded PNG data URI, passed with a size and a color and
                    // drawn in the centre of the 30-wide mint circle.
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                        board.u(16f),
                        Color(0xFF062A1BL)
                    )
                }
                Text {
                    attr {
                        text(row)
                        fontSize(board.u(17f))
                        fontWeight600()
                        color(Color(0xFFFFFFFFL))
                        marginLeft(board.u(14f))
                        // flex(1f) gives the label the width left after the 30-wide circle and its
                        // 14 margin, so the text fills the rest of the row.
                        flex(1f)
                    }
                }
            }
        }
    }
}
