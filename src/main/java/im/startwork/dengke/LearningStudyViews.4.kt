/*
 * Renders lesson content stored as JSON blocks into Kuikly views. Each block becomes a selectable
 * text container styled by its "kind" field: "note" blocks sit in a tinted box with an icon,
 * "example" blocks use larger text with an optional translation line below, and "heading" blocks
 * are bold. studyBlockText builds the text from the runs returned by studyTextRuns, so emphasis is
 * set per span. One selection owner is passed to every block in a call, and the parent flag
 * switches all colors to the parent palette. A private helper also draws a labelled icon button
 * row.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Draws a tappable row with an icon and a title. When trailing is true the icon comes after the
 * title instead of before it, and there is a 6-point gap either way.
 */
private fun ViewContainer<*, *>.studyAction(
    title: String,
    icon: String,
    trailing: Boolean = false,
    enabled: Boolean,
    action: () -> Unit
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(48f)
            paddingLeft(4f)
            paddingRight(4f)
            // Disabled rows stay visible but are dimmed to 35 percent opacity.
            opacity(if (enabled) 1f else 0.35f)
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility(title)
        }
        if (!trailing) {
            symbol(icon, 17f)
            View { attr { width(6f) } }
        }
        Text {
            attr {
                text(title)
                fontSize(17f)
                color(Design.forest)
            }
        }
        if (trailing) {
            View { attr { width(6f) } }
            symbol(icon, 17f)
        }
        event {
            click {
                // The click handler is always attached, so this check is what stops the action
                // from running when the row is disabled.
                if (enabled) {
                    action()
                }
            }
        }
    }
}

/**
 * Any kind other than note, heading or example, including a missing one, gets the plain 17-point
 * body style. The default selection owner is created fresh for each call, so callers that want one
 * selection across several calls must pass in their own.
 */
fun ViewContainer<*, *>.renderStudyBlocks(
    blocks: List<JSONObject>,
    parent: Boolean = false,
    selection: LearningTextSelectionOwner = LearningTextSelectionOwner()
) {
    // The index is used only to add a 16-point gap before every block except the first, and an
    // empty list renders nothing.
    blocks.forEachIndexed { index, block ->
        val kind = block.optString("kind")
        selectableLearningText(selection) {
            attr {
                if (index > 0) {
                    marginTop(16f)
                }
                if (kind == "heading") {
                    paddingTop(12f)
                    // The heading container carries the accessible text; its rich text is hidden.
                    accessibility(block.optString("text"))
                    // Marks the container as a heading for accessibility. It pairs with the hidden
                    // flag that studyBlockText sets on the rich text, so the heading is read out
                    // only once.
                    setProp("dengkeAccessibilityHeading", true)
                }
            }
            // Notes use 17-point text with 6-point line spacing, and both the box tint and the
            // icon color follow the parent flag.
            if (kind == "note") {
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsFlexStart()
                        padding(16f)
                        borderRadius(16f)
                        backgroundColor(if (parent) Design.parentMintSoft else Design.mintSoft)
                    }
                    View {
                        attr {
                            marginRight(10f)
                            marginTop(2f)
                        }
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAElEQVR4nO2ZjW3iWBSF760gTgekgjEVLFQQUsGSCkIqWKggTgULFYRUMEwFOBWEDjAVZL8riLQyjxj8fmYi+ZOOTiSS+847GP8QlY4v6QpqoCuogd9W0MfHR47dooHsyVCOjBJVyFiJyKuqlnhykhZEKQMR+RuNUIYuoUJLtFDVlSQiSUEU0xORJzRCIViiR4raSGSiF0Q5VswExaCgpEc8GtEKopgM+4lyFJMSDVW1woMTpSDKybEX1JM0bETkjpJKPCiKgnIox46cDDXxilayPwqqzw0eZmQoRwPZX+2aqNBQDzNCEbQgNpZh78j8FDtUmNhMhTdymDs56AqdYiMi/XPnnkPogtZYjk6xQJO2G2B+hs3l6yOqZH4fD4KiIBC+wB7QKR4Jbr/jDWtNsCd0imfWst/xJkhBBO7J/qN1intVnUtAWHMsIv+iU9xogPukUAW9YCPk4pGgBR4c1p1gT8jFknXvcC+8CyLkQPZXLRcLVR1LRFh/id0iF0P1fCwJUdBc9s9XdXaoR8AKjwbrZ9hG3Fe3hXq+QSEK2mIWss5MVaeSADJMReQfVKciwzXeGq+CCJZja+TimnAVHh1yZNgWueiTo8Rb4VvQVNzv3CuhRngyyLLEblGdmXocyb4FrUTkL1TnkVAFngyyTLAnVOeXqg6kJbEKGqrn1eNSyDIQ99X0l/7Ggt6xnhxzowFu0i6BLDm2RnVKsvTxVihqDaE+sCMI5DW3LcQJnqf1HxrkCR7IB+IEz9P6Dw3ylNgPVKdPJnstGWTJsTWq80YWe60VvgWtxH2SviPUEk8GWQbyB56krYRbVGehnrf4l0KWAntAdV7JMsJb4VvQWNxfOWxk/zGr8CSQ5R3ryTH36vFVi6LWECrDtsjFTD3uYC+BHGNxv1HGjXrccngVZBBuid2iOhWyo2gjEWH9DFujnhzzxvo53hpFXhBwIO6To1GioUb6qLF2htnaOXJxrx4fL8O7IIOgK3FfzYwlIe/w4LDuCzZCLryPHiNUQT35+jvpmQY+H7HmVNzfJHwy1ADPg0EKMgg8ltMnSuOOwEvcG9YaYXb0nOKZtSa4N8EKMgg+F/fXr0aFhup5h80aOfYTZcjFQgPegwUtyGADS+wWuSjRUFuetJmdYVZOjly8MnuEByNGQRm2EvczmnGvLa8szB7L6Y/xGxowu8KDEbwgg43k2Erc/2ko2UQfvxjmrjGbXWeHrJwSD0qUggw2M8JekIv+pZthXo6tkYs75i3x4EQryGBTJfYD1VnohSdSZs3FfQF4Y1aORyF2QWNxnzMqNnWNnw2ztliG6txry3PaOcQuyDa0keNz0Y5N2Wtnw6wKO5qDesyy16IQtSCDjU3l+I53phfeWYeacynRCzLYXIE9IHvHi7abYs5URCbImDPn8+doJCnoO9MV1EBXUANdQQ10BTXQFdRA9IK4NGeY3b+MxX0n3IYK2WX+EY9KioIKzO6BYvBMSRM8GikK2mIZikFFQdd4NFIUVGFXKAY7CsrwaKQoqMAeUAxm2vKx5VyiF2QcShpLuCNph4rY5RhJCvrOdAU10BXUQFdQA11BDXQFNZC0IC73Gdb2uaxCSZ6//k/qggrsAfnwTEkTPAmpC9piGfKhoqBrPAmpC6qwK+TDjoIyPAmpCyqwB+TDTBM8YnyStCDjUNJYLj+SdqhIWY6RvKDvRldQA11BDfwHjd/cWFdZcxcAAAAASUVORK5CYII=",
                            18f,
                            if (parent) Design.parent else Design.forest
                        )
                    }
                    View {
                        // flex(1f) gives the text whatever row width is left after the icon
                        // column, so long notes wrap instead of overflowing.
                        attr { flex(1f) }
                        studyBlockText(block, 17f, 6f, parent = parent)
                    }
                }
            } else {
                // An "example" gets size 20 and spacing 6. A "heading" gets size 17, spacing 0 and
                // heading set to true. Any other kind gets size 17 and spacing 6.
                studyBlockText(
                    block,
                    size = when (kind) {
                        "example" -> 20f
                        else -> 17f
                    },
                    spacing = if (kind == "heading") 0f else 6f,
                    heading = kind == "heading",
                    parent = parent
                )
                // The translation line is added only to examples whose translation string is
                // non-empty.
                if (kind == "example" && block.optString("translation").isNotEmpty()) {
                    Text {
                        attr {
                            text(block.optString("translation"))
                            fontSize(17f)
                            lineSpacing(4f)
                            color(if (parent) Design.parentSoft else Design.soft)
                            marginTop(6f)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one rich text from the block's text runs. A heading makes every span bold and uses the
 * heading color; otherwise only emphasized runs are bold.
 */
private fun ViewContainer<*, *>.studyBlockText(
    block: JSONObject,
    size: Float,
    spacing: Float,
    heading: Boolean = false,
    parent: Boolean = false
) {
    RichText {
        attr {
            fontSize(size)
            lineSpacing(spacing)
            // Picks one of four colors from the parent and heading flags: parent heading, parent
            // body, default heading or default body.
            color(if (parent) {
                if (heading) Design.parent else Design.parentInk
            } else {
                if (heading) Design.forest else Design.ink
            })
            if (heading) {
                fontWeightSemiBold()
                // Hidden here because the enclosing heading container exposes the text.
                setProp("dengkeAccessibilityHidden", true)
            } else {
                // Non-heading text exposes the whole block text as a single accessible label
                // rather than one label per span.
                accessibility(block.optString("text"))
            }
        }
        // Each run becomes one Span, so the visible text is the run texts joined in order.
        block.studyTextRuns().forEach { run ->
            Span {
                text(run.text)
                if (heading || run.emphasized) {
                    fontWeightBold()
                }
            }
        }
    }
}
