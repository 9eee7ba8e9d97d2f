/*
 * Builds the rows of a learning result. resultAnswerLine shows a fixed-width label beside a
 * selectable answer and a coloured mark, and resultExplanation shows evidence cards and an
 * explanation paragraph taken from a result JSONObject. The answer line is first laid out as a
 * row. On a layout frame change it measures the label and the answer once at unbounded size. After
 * that, whenever the frame width changes, it switches between row and column layout and resizes
 * the label, the answer area and the answer's max width. The captured views and cached widths
 * belong to one call and are shared only with its event closure.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.resultAnswerLine(
    selectionOwner: LearningTextSelectionOwner,
    label: String,
    palette: ResultPalette,
    value: String,
    good: Boolean,
) {
    // These refs are filled by the builder blocks below and read later in the layoutFrameDidChange
    // handler. Before any relayout can happen, both the builders and the first layout event must
    // have run.
    var labelView: TextView? = null
    var answerView: TextView? = null
    var lineView: ViewContainer<*, *>? = null
    // Starting at -1 means the first positive frame width always differs from it and triggers a
    // relayout.
    var lastWidth = -1f
    // Natural widths are cached once they are known. They stay null until a measurement gives a
    // finite, positive value, and no relayout runs until both are set.
    var labelWidth: Float? = null
    var answerWidth: Float? = null

    View {
        attr {
            flexDirectionRow()
            alignItemsFlexStart()
            marginBottom(6f)
        }
        Text {
            labelView = this
            attr {
                text(label)
                accessibility(label)
                fontSize(12.5f)
                fontFamily("PlusJakartaSans-Regular")
                color(palette.soft)
                // This 64 is the same fixed label column the stacking test below uses, so the two
                // values must change together.
                width(64f)
                marginRight(8f)
            }
        }
        selectableLearningText(selectionOwner) {
            lineView = this
            attr {
                flex(1f)
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsFlexStart()
                }
                Text {
                    answerView = this
                    attr {
                        text(value)
                        accessibility(value)
                        fontSize(14f)
                        fontFamily("PlusJakartaSans-Bold")
                        fontWeight700()
                        // The answer text and its mark share a colour: palette.correct when good
                        // is true and Design.coral otherwise.
                        color(if (good) palette.correct else Design.coral)
                    }
                }
                View {
                    attr {
                        marginLeft(6f)
                        marginTop(3f)
                    }
                    // The mark gets a PNG data URI, size 12 and the answer's colour. Its 6 left
                    // margin plus 12 size are the 18 reserved as symbol below.
                    symbol(
                        if (good) {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC"
                        } else {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmuC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC"
                        },
                        12f,
                        if (good) palette.correct else Design.coral,
                    )
                }
            }
        }
        event {
            layoutFrameDidChange { frame ->
                if (labelWidth == null) {
                    // Measuring with 100_000 bounds gives the unwrapped natural width. Infinite,
                    // NaN or non-positive results become null, so a later frame event measures
                    // again.
                    labelWidth = labelView?.shadow?.calculateRenderViewSize(100_000f, 100_000f)?.width
                        ?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0f }
                }
                if (answerWidth == null) {
                    answerWidth = answerView?.shadow?.calculateRenderViewSize(100_000f, 100_000f)?.width
                        ?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0f }
                }
                // Skipping a width already handled keeps repeated events of the same size from
                // reapplying attributes.
                if (frame.width > 0f && frame.width != lastWidth && labelWidth != null && answerWidth != null) {
                    lastWidth = frame.width
                    val gap = 8f
                    val symbol = 18f
                    // Put the label above the answer when the two don't fit side by side.
                    val stackLabel = labelWidth!! > 64f ||
                        answerWidth!! + 64f + gap + symbol > frame.width
                    // With frame 300, label 50 and answer 200, the check is 200+64+8+18=290 ≤ 300,
                    // so the line stays a row and answerAvailable is 300-72=228. With answer 220,
                    // the check is 310 > 300, so the label stacks and answerAvailable is the full
                    // 300. The floor of 18 keeps room for the mark on very narrow frames.
                    val answerAvailable = (frame.width - (if (stackLabel) 0f else 64f + gap)).coerceAtLeast(symbol)
                    // this@View is the outer line container, not the inner answer row.
                    this@View.attr {
                        if (stackLabel) flexDirectionColumn() else flexDirectionRow()
                    }
                    labelView?.attr {
                        // When stacked, the label spans the full frame and swaps its 8 right
                        // margin for 5 below. In row mode it goes back to the 64 column.
                        width(if (stackLabel) frame.width else 64f)
                        marginRight(if (stackLabel) 0f else gap)
                        marginBottom(if (stackLabel) 5f else 0f)
                    }
                    lineView?.attr {
                        width(answerAvailable)
                    }
                    answerView?.attr {
                        // Taking the mark's 18 out of the width lets the answer wrap while the
                        // mark stays beside it. The value never goes below 1.
                        maxWidth((answerAvailable - symbol).coerceAtLeast(1f))
                    }
                }
            }
        }
    }
}

/**
 * Renders the evidence section only when the result has evidence entries, then the explanation
 * paragraph only when its text is non-empty. Either section, or both, can be absent.
 */
private fun ViewContainer<*, *>.resultExplanation(
    result: JSONObject,
    palette: ResultPalette,
) {
    if (objects(result, "evidence").isNotEmpty()) {
        View {
            attr {
                marginTop(12f)
            }
            resultText(
                "原文里这样说",
                13.5f,
                palette.soft,
                true,
            )
            // Each evidence entry becomes a cream card with its quote, translation and note in
            // that order.
            objects(result, "evidence").forEach { evidence ->
                View {
                    attr {
                        marginTop(8f)
                        borderRadius(12f)
                        backgroundColor(Design.cream)
                        paddingLeft(10f)
                        paddingRight(10f)
                        paddingTop(10f)
                        paddingBottom(10f)
                    }
                    resultText(
                        evidence.optString("quote"),
                        14f,
                        palette.ink,
                        true,
                    )
                    resultText(
                        evidence.optString("translation"),
                        13f,
                        palette.soft,
                    )
                    resultText(
                        evidence.optString("note"),
                        12f,
                        if (evidence.optString("type") == "contrast") {
                            Design.coral
                        } else {
                            Design.green
                        },
                        true,
                    )
                }
            }
        }
    }
    // Empty explanation text draws nothing, so no empty padded block is left.
    if (result.optString("explanation").isNotEmpty()) {
        View {
            attr {
                marginTop(8f)
                paddingLeft(4f)
                paddingRight(4f)
            }
            resultText(result.optString("explanation"), 13.5f, palette.soft)
        }
    }
}
