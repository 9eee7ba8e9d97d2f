/*
 * Builds the waiting card shown while a binding connects: a row with a progress ring beside a bold
 * title and a smaller detail line. The card decides whether the ring may spin from its active flag
 * and the optional page's loading visibility and reduced-motion setting. The ring stacks a faint
 * full track, a rotatable coloured arc and a centred symbol. A timer that reschedules itself
 * drives the arc's rotation, starting on first appearance and stopping once the rendered view is
 * removed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.didAppear
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Canvas
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.PI

private fun ViewContainer<*, *>.bindingConnectingCard(
    remaining: Int,
    expected: Int,
    active: Boolean,
    page: LearningPage?,
    title: String,
    detail: String,
) {
    View {
        attr {
            padding(18f)
            flexDirectionRow()
            alignItemsCenter()
            // Title and detail are joined into one spoken label, so screen readers announce the
            // card as a single element.
            accessibility("$title，$detail")
        }
        // Without a page the ring spins whenever the card is active.
        bindingWaitRing(remaining, expected, active && (page == null || page.loadingVisible) && page?.loadingReducedMotion != true)
        View {
            attr { flex(1f) }
            Text { attr { text(title); fontSize(17f); fontWeightBold(); color(Design.parentInk) } }
            Text { attr { text(detail); fontSize(13f); color(Design.parentSoft); marginTop(4f) } }
        }
    }
}

private fun ViewContainer<*, *>.bindingWaitRing(remaining: Int, expected: Int, spinning: Boolean) {
    // Remaining over expected gives the arc's share of a full turn, so 3 of 12 draws a quarter
    // circle. At zero remaining a fixed 0.28 segment is drawn, which keeps a visible arc for the
    // spinner.
    val progress = if (remaining == 0) 0.28f else remaining.toFloat() / expected
    View {
        attr { size(68f, 68f); marginRight(16f); allCenter(); touchEnable(false) }
        Canvas(
            { attr { positionAbsolute(); size(68f, 68f) } },
            { context, _, _ ->
                context.beginPath()
                // A radius of 31 plus half the 6-pixel stroke reaches 34 + 31 + 3 = 68, so the
                // track exactly fills the 68 box.
                context.arc(34f, 34f, 31f, 0f, PI.toFloat() * 2f, false)
                context.lineWidth(6f)
                context.strokeStyle(Design.parentInk.opacity(0.08f))
                context.stroke()
            },
        )
        // Starting a quarter turn back puts the arc's start at twelve o'clock, and the arc grows
        // clockwise from there.
        val start = -PI.toFloat() / 2f
        val sweep = PI.toFloat() * 2f
        View {
            // Only this inner layer is rotated, so the track and symbol stay still while the arc
            // turns.
            attr { positionAbsolute(); size(68f, 68f); transform(Rotate(0f)) }
            Canvas(
                { attr { size(68f, 68f) } },
                { context, _, _ ->
                    context.beginPath()
                    context.arc(34f, 34f, 31f, start, start + sweep * progress, false)
                    context.lineWidth(6f)
                    context.lineCapRound()
                    context.strokeStyle(Design.parent)
                    context.stroke()
                },
            )
            if (spinning) {
                // Every timer callback of this view shares these closure variables.
                var appeared = false
                var angle = 0f
                // Rotates the arc 15 degrees every 50 ms until the view is removed.
                fun advance() {
                    setTimeout(pagerId, 50) {
                        if (appeared) {
                            // Wrapping at 360 keeps the angle bounded. At 24 steps of 15 degrees,
                            // the arc makes one full turn every 1.2 seconds.
                            angle = (angle + 15f) % 360f
                            attr { transform(Rotate(angle)) }
                            advance()
                        }
                    }
                }
                event {
                    didAppear {
                        // The flag stops repeated didAppear events from starting a second timer
                        // chain, which would double the speed.
                        if (!appeared) {
                            appeared = true
                            advance()
                        }
                    }
                    // Clearing the flag lets the next pending timeout end the chain without
                    // rescheduling.
                    renderViewDidRemoved { appeared = false }
                }
            }
        }
        // Both canvases are absolutely positioned, so the symbol is the only flow child, and
        // allCenter places it in the middle of the ring.
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAklEQVR4nO2Y8VWjWByF76tg2Aqkg8EKZCoYtgKxAmMFGyuYWIFYgVjBYgViB6SCxQrc7+3LOjGaPCCQ4Dl853znzh/y+L0bAmGMJnYyFeRhKsjDVJCHqSAPU0EepoI8TAV5mAryMBXkYSrIw1SQh4MV9Pr6GhDf0WaEllBOSyinpZLTUmKNlhJrfDbG2Bwcg4NBKWdELCnBCPukxBwLynokB8Fgb1BIKMmWkmAsd7UcghoLucIejTGVeqKXgigmlvQXxhoHhaRrY0yhPdmroBEWs0mhPYvqVNAXKGaTQh2LalUQxZwTqboXs8RypaXGEi0VG6gEnCeUFMoRYYCWaOUJdqFQy6IMemHggLjFBNvwgoWcOYNV6gHmCeVmieX8hm3IJF0xT03uxFsQw0TEPYZqxhJzKwMUOgDMGMsVZj3BJpR4YYyxuRWDW+HEl8QCm7DEOSfMdESYORVzqFlRNdorKdMWDH6AkwTELSboY4lHL2YT9pCKudSsqEyuqJp8h8F3sHBE3GOo3SxxdMVswn5SMaf8RZV4YTa+cgbfYLGIeEIfNyw0I78M7G1BXOIuavxh1kraLOiJiHAb9qmUskBOfjnYX0Jk2v3UK9nfKfkfmwW9Ett4xoSDK31h2GIonrD4HT+FPb718vYPCwcXci+bm/T2leIcoaSfGKyM0BLKaanktJRYY6UeX0SZY0Fc4iaPxphYKwy+wUERUej3JfiCKQfkZGdY15aeYKzfhXSlxELSnVm7V3SBuRIi0/v9xuvrvivIwkEBkaAl549rsjWsE8q9ryUY4BDUmOO16XhlMWdAJGj5sN8PBe3L6oS/MNVhybTlt8w+9FbQqphLnGGAx6DGBd70VVQvBVFOKnfVBDgGaryipEx7sndBlGPvM3O14xkLuSdTiZaKDVUC1gwlhXJEGIqbp3Y8mrcwZ81rsjMGO8EmAuIWE2zCAxZyN8JKHeCcodz5YrmfCk3I8cJ0/Mp1Kmg16D1G6OMO7SdZqUdWM8wlnaOPEv/sMoPBVjBYRPyNAe7iDnsvZhPmCcV55C+qxh9m7TdOEwy2goFy4iduY4kpgxQ6IMwVyz3qT3AbD8yVkI0x2AoGeSW28YgJQ9TkwWG0gMjxDD+F2QzRmFZ/bGGIkviOm9wZY1KNAGbM9PlX7pkZI7IxXQqK5T6lb2h5wRknzjQimDOV+9G4PmfCnIVa0LogCycPxX1GjoyTVhohfczZqaA+WA1/hgkGGMppqeSsMcdH02FzfWDwoFDMOTHDCNtQ4oKi7siDYfAgUEws98s71H7Yoq4oqtABMDg4lGOLSdUv9p5yQQ6KwcGgmIC4x1jDUMi9QtTkIAxd0BMR4ZCUFHRKDsJgBVFOKnfP2cUS85UVG60EHBtKCuWecNYT3IW9inKydwwOApucy/2f9Gcscc6mMjWAtVLx99pe1LUxZq4BMDgIbCoi7FdskwdM2VBNNob1AiLT5y/Kp6xXkr0zWEEWNjUjfuH/XJs9P2nWnOv9lXnFmgtyEAYtyMKGAiJCezOtyb0ZYs1tDF7QV2cqyMNUkIepIA+jKGh107VPplSOTO6JV5NHZSwFLYhLXOeGgmbkURlLQf8QAa5TU9Af5FEZS0E18Q3XeaGggDwqYyloQVziOjcUNCOPyigKsqxKSuXIxMspBdXkURlNQWNlKsjDVJCHqSAPU0EepoI8TAV5mAryMBXk4V+jpspYRo8arQAAAABJRU5ErkJggg==",
            22f,
            Design.parent,
        )
    }
}

private fun ViewContainer<*, *>.bindingFact(
    icon: String,
    title: String,
    value: String,
    state: String,
    action: (() -> Unit)? = null,
) = View {
    // Without an action the view gets no attributes or handlers. With an action, state becomes its
    // accessibility label and a click calls the action.
    if (action != null) { attr { accessibility(state) }; event { click { action() } } }
}
