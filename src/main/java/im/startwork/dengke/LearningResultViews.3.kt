/*
 * Another version's body of resultScoreCard, moved aside from LearningResultViews.kt: it used a
 * view API that the program's Kuikly DSL does not have (Shadow, Color.RGBA, layoutFill,
 * absolutePosition, Div, Span outside RichText). LearningResultViews.kt now draws the same card in
 * the DSL used elsewhere.
 */
package im.startwork.dengke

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
