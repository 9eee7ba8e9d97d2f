/*
 * Draws pieces of the learning result screen: a retry action that reloads the parent result, a way
 * to record where to return to a student's result, a colour for each answer outcome, and a score
 * card. The score card is driven by one Boolean, roomy. When true it uses more padding, a larger
 * ring and fonts, a shadow, fills both axes, and puts the ring and text side by side. When false
 * it is compact and stacks the text below the ring. A null score puts the ring, number and caption
 * into a pending look.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

/**
 * Gives the receiving Div a 12 top margin, then adds a retry action to it that reloads result when
 * tapped; palette is passed through for styling.
 */
internal fun DivView.challengeResultAction(
    palette: ResultPalette,
    result: LearningParentResult
) {
    attr { marginTop(12f) }
    // This Div is passed as the host, and the fourth argument is fixed at true; its effect is
    // decided inside resultAction.
    resultAction(
        this,
        "重试保存原题",
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII=",
        true,
        palette
    ) {
        // The handler calls result.load() directly, with no guard of its own, so each tap asks for
        // a fresh load.
        result.load()
    }
}

/**
 * Sets state.returning only when the controller's current student result identity equals
 * studentId; otherwise state is left as it was, including any earlier return entry.
 */
private fun returnToStudentResult(
    controller: LearningController,
    studentId: String,
    state: ResultUIState,
    offset: Float
) {
    if (controller.studentResultIdentity() == studentId) {
        // The entry captures navigationVersion as it is at this moment with the given offset, e.g.
        // studentId "s1", version 7, offset 240f gives ResultReturn("s1", 7, 240f).
        state.returning = ResultReturn(studentId, controller.navigationVersion, offset)
    }
}

/**
 * First-correct answers get the palette's soft correct colour and corrected ones get Design.sun;
 * every other outcome, including any new enum value, falls through to Design.coral.
 */
private fun outcomeColor(
    outcome: ResultOutcome,
    palette: ResultPalette
): Color =
    when (outcome) {
        ResultOutcome.FIRST_CORRECT -> palette.correctSoft
        ResultOutcome.CORRECTED -> Design.sun
        else -> Design.coral
    }

/**
 * value null means no score yet, which shows pendingText and "未出分". denominator is read only when
 * a score exists. hint appears only when non-null, and content is built last in the text column.
 */
private fun ViewContainer<*, *>.resultScoreCard(
    title: String,
    subtitle: String,
    value: Int?,
    denominator: String?,
    hint: String?,
    pendingText: String = "等待确认",
    roomy: Boolean,
    palette: ResultPalette,
    content: ViewContainer<*, *>.() -> Unit
) {
    View {
        attr {
            // The same 34 or 18 inset is reused for the accent bar's top and left below, so the
            // bar lines up with the content corner.
            padding(
                start = if (roomy) 34f else 18f,
                top = if (roomy) 34f else 18f,
                end = if (roomy) 34f else 18f,
                bottom = if (roomy) 34f else 18f
            )
            borderRadius(Design.radiusLarge)
            backgroundColor(palette.card)
            if (roomy) {
                boxShadow(
                    Shadow(
                        0f,
                        18f,
                        28f,
                        color = Color.RGBA(52, 68, 70, 0.10f)
                    )
                )
            }
        }
        // Roomy cards fill their parent in both directions; compact cards only take the full width
        // and size their height to content.
        if (roomy) layoutFill() else layoutWidthFill()
        // Accent bar is absolutely positioned, so it takes no space in the flex layout and draws
        // over the padding corner.
        View {
            attr {
                absolutePosition()
                top(if (roomy) 34f else 18f)
                left(if (roomy) 34f else 18f)
                width(if (roomy) 4f else 3f)
                height(52f)
                backgroundColor(Design.honey)
                borderRadius(2f)
            }
        }
        // Roomy spreads the ring and the text apart and centres them across the card; compact
        // stacks them in a column.
        View {
            attr {
                if (roomy) {
                    justifyContentSpaceBetween()
                    alignItemsCenter()
                } else {
                    flexDirectionColumn()
                }
            }
            attr { if (roomy) layoutFill() else layoutWidthFill() }

            View {
                attr {
                    flexDirectionColumn()
                    justifyContentCenter()
                    alignItemsCenter()
                }
                // The ring box is a square, 200 roomy or 132 compact, and both texts are centred
                // inside it.
                attr { size(if (roomy) 200f else 132f, if (roomy) 200f else 132f) }

                // This overlay has the same size as the box and a radius of half its side (100 of
                // 200, 66 of 132), so it draws a circle around the text. The border is honey once
                // scored and the line colour while pending.
                View {
                    attr {
                        absolutePosition()
                        top(0f)
                        left(0f)
                        size(
                            if (roomy) 200f else 132f,
                            if (roomy) 200f else 132f
                        )
                        borderRadius(if (roomy) 100f else 66f)
                        borderWidth(if (roomy) 10f else 7f)
                        borderColor(
                            if (value == null) palette.line else Design.honey
                        )
                    }
                }
                Span {
                    attr {
                        // A score of 0 is not null, so it prints "0" rather than the pending text.
                        text(if (value == null) pendingText else "$value")
                        fontWeightBold()
                        fontSize(if (roomy) 48f else 32f)
                        lines(1)
                        color(if (value == null) palette.tertiary else palette.primary)
                    }
                    // The number font is registered only for a real score, so pending text keeps
                    // the default font.
                    if (value != null) reg("fontFamily", "DengKeNumber")
                }
                Span {
                    attr {
                        // Three cases: no score gives "未出分"; a score with a denominator shows that
                        // denominator; a score with a null denominator shows the fixed "每个关键点 2
                        // 分".
                        text(
                            if (value == null) "未出分"
                            else denominator ?: "每个关键点 2 分"
                        )
                        margin(
                            top = if (roomy) 8f else 5f,
                            start = 0f,
                            end = 0f,
                            bottom = 0f
                        )
                        fontSize(if (roomy) 14f else 11f)
                        lines(if (roomy) 2 else 1)
                        color(palette.secondary)
                        textAlignCenter()
                    }
                }
            }

            View {
                attr {
                    flexDirectionColumn()
                    justifyContentCenter()
                }
                // Roomy text takes the width left beside the ring through flex 1 plus a 26 start
                // margin; compact text fills the width and sits 22 below the ring.
                attr { if (roomy) flex(1f) else layoutWidthFill() }
                if (roomy) {
                    attr { marginStart(26f) }
                } else {
                    attr {
                        margin(
                            top = 22f,
                            start = 0f,
                            end = 0f,
                            bottom = 0f
                        )
                    }
                }
                Span {
                    attr {
                        text(title)
                        fontWeightBold()
                        fontSize(if (roomy) 24f else 17f)
                        lines(1)
                        color(palette.primary)
                    }
                }
                // Subtitle is capped at 3 lines roomy or 2 compact, with line height 26 or 20.
                Span {
                    attr {
                        text(subtitle)
                        margin(
                            top = 8f,
                            start = 0f,
                            end = 0f,
                            bottom = if (content != null) 18f else 0f
                        )
                        fontSize(if (roomy) 15f else 12f)
                        lineHeight(if (roomy) 26f else 20f)
                        lines(if (roomy) 3 else 2)
                        color(palette.secondary)
                    }
                }
                if (hint != null) {
                    // Hint pill hugs its text through alignSelfFlexStart instead of stretching
                    // across the column, with a small mint dot before the text.
                    Div {
                        attr {
                            minHeight(34f)
                            alignSelfFlexStart()
                            flexDirectionRow()
                            alignItemsCenter()
                            paddingHorizontal(13f)
                            borderRadius(Design.radiusPill)
                            backgroundColor(Design.card)
                        }
                        View {
                            attr {
                                width(6f)
                                height(6f)
                                marginEnd(8f)
                                backgroundColor(Design.mint)
                                borderRadius(3f)
                            }
                        }
                        Span {
                            attr {
                                // Roomy shows the hint through Design.label. Compact keeps only
                                // the text before the first full-width "｜", e.g. "A｜B" becomes
                                // "A", and the whole hint if there is none.
                                text(
                                    if (roomy) Design.label(hint)
                                    else hint.substringBefore("｜")
                                )
                                fontWeightSemisolid()
                                fontSize(if (roomy) 12f else 10f)
                                lines(1)
                                color(Design.graphite)
                            }
                        }
                    }
                }
                // Content is added after the title, subtitle and hint, so anything the caller
                // builds stacks at the bottom of the text column.
                if (content != null) {
                    content()
                }
            }
        }
    }
}
