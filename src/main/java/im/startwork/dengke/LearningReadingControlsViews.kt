/*
 * Draws the reading text-size control: a 44-point button showing two glyphs, and a pop-up menu
 * that lists every ReadingTextSize value. Tapping the button passes the button's frame, a
 * per-material field ID and the caller's current and repaint callbacks to
 * LearningController.readingControls.open. The menu is later drawn from the resulting Menu
 * request. It sits near that request's anchor frame. Choosing a row goes to controls.choose, and
 * tapping the backdrop goes to controls.close, each with the same request.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Only the row of the selected size gets this focus ID, so exactly one row carries it.
 */
internal const val selectedReadingSizeFocusID = "selected-reading-size"

internal fun ViewContainer<*, *>.readingTextSizeButton(
    m: LearningController,
    materialID: String,
    current: () -> Boolean,
    repaint: () -> Unit
) {
    // Built from materialID, so each material has its own ID, which serves both as the button's
    // focus ID and as the ID handed to open.
    val fieldID = "reading-size-$materialID"
    View {
        attr {
            size(44f, 44f)
            allCenter()
            // The spoken label reads textSize when the view is built, so it reflects a new size
            // only after the view is built again.
            accessibility("文字大小，${m.readingControls.textSize.title}")
            accessibilityRole(AccessibilityRole.BUTTON)
            setProp("dengkeAccessibilityFocusID", fieldID)
        }
        View {
            attr {
                size(36f, 36f)
                borderRadius(18f)
                backgroundColor(Color.WHITE)
                allCenter()
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsFlexEnd()
                }
                Text {
                    attr {
                        text("大")
                        fontSize(13f)
                        fontWeightSemiBold()
                        color(Design.ink)
                    }
                }
                Text {
                    attr {
                        text("小")
                        fontSize(9f)
                        fontWeightSemiBold()
                        color(Design.ink)
                        marginBottom(1f)
                    }
                }
            }
        }
        event {
            click {
                // The pager cast assumes the page is a LearningPage and throws otherwise.
                // readingFieldFrame of this button becomes the menu's anchor.
                m.readingControls.open(
                    (pager as LearningPage).readingFieldFrame(this@View),
                    fieldID,
                    current,
                    repaint
                )
            }
        }
    }
}

internal fun ViewContainer<*, *>.renderReadingTextSizeMenu(
    m: LearningController,
    request: LearningReadingControls.Menu
) {
    val controls = m.readingControls
    val pageData = pager.pageData
    // On a 375-point-wide page the width is 220. On a 200-point page it is 168, leaving 16 on each
    // side.
    val menuWidth = minOf(220f, pageData.pageViewWidth - 32f)
    val minimumX = 16f
    val maximumX = maxOf(minimumX, pageData.pageViewWidth - menuWidth - 16f)
    // The menu's right edge lines up with the anchor's right edge. Without an anchor it lines up
    // 16 points from the page's right edge.
    val anchorX = request.anchor?.let { it.x + it.width } ?: (pageData.pageViewWidth - 16f)
    // Example: on a 375-point page, maximumX is 139. An anchor at x 300 with width 44 gives
    // anchorX 344 and x 124, which is inside [16, 139] and so kept.
    val x = (anchorX - menuWidth).coerceIn(minimumX, maximumX)
    val menuHeight = 192f
    val minimumY = 16f
    val maximumY = maxOf(minimumY, pageData.pageViewHeight - menuHeight - 16f)
    // Example: on an 800-point-tall page, maximumY is 592. An anchor at y 700 with height 44 gives
    // belowY 750, which does not fit, so y = 700 − 192 − 6 = 502. With no anchor, belowY is 80 in
    // both branches.
    val belowY = request.anchor?.let { it.y + it.height + 6f } ?: 80f
    // Below the anchor when it fits, otherwise above it.
    val y =
        (if (belowY <= maximumY) belowY else (request.anchor?.y
            ?: belowY) - menuHeight - 6f)
            .coerceIn(minimumY, maximumY)
    View {
        attr { absolutePositionAllZero() }
        // This transparent layer fills the page beneath the menu, so a tap anywhere outside the
        // menu closes this request.
        View {
            attr {
                absolutePositionAllZero()
                accessibility("关闭文字大小菜单")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            event { click { controls.close(request) } }
        }
        View {
            attr {
                positionAbsolute()
                left(x)
                top(y)
                width(menuWidth)
                paddingTop(8f)
                paddingBottom(8f)
                borderRadius(24f)
                backgroundColor(Color(0xFFFAFAFD))
                // Dividing by density keeps the border one physical pixel wide.
                border(Border(1f / pageData.density, BorderStyle.SOLID, Color(0xFFD5D5D9)))
                boxShadow(BoxShadow(0f, 10f, 28f, Color(0x26000000)))
            }
            // Rows follow the enum's declaration order.
            ReadingTextSize.values().forEach { size ->
                View {
                    val selected = controls.textSize == size
                    attr {
                        minHeight(44f)
                        paddingLeft(16f)
                        paddingRight(16f)
                        flexDirectionRow()
                        alignItemsCenter()
                        accessibility("${size.title}${if (selected) "，已选择" else ""}")
                        accessibilityRole(AccessibilityRole.BUTTON)
                        // Every row sets this flag, true or false, so rows that were selected
                        // before are cleared when the menu is rebuilt.
                        setProp("dengkeAccessibilitySelected", selected)
                        if (selected) {
                            setProp("dengkeAccessibilityFocusID", selectedReadingSizeFocusID)
                        }
                    }
                    // The 24-point column is kept even when it is empty, so all titles start at
                    // the same x.
                    View {
                        attr {
                            width(24f)
                            marginRight(8f)
                        }
                        if (selected) {
                            symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                                18f,
                                Color.BLACK
                            )
                        }
                    }
                    Text {
                        attr {
                            text(size.title)
                            fontSize(17f)
                            color(Color(0xFF111116))
                            flex(1f)
                        }
                    }
                    // The request is passed along with the size.
                    event { click { controls.choose(request, size) } }
                }
            }
        }
    }
}

/**
 * Whether a reading panel built under identity and stateKey may still act: the reader is active,
 * the reading controls and the bound state are unchanged, and the caller permits it.
 */
internal fun readingPanelCurrent(
    controller: LearningController,
    identity: String,
    state: ReadingUIState,
    stateKey: String,
    permitted: () -> Boolean,
): Boolean = controller.readerActive && identity == controller.readingControlIdentity && state.matches(stateKey) && permitted()

/**
 * A passage in a panel: its title with the controls (listening when narration is allowed, the
 * text size, and the size toggle unless the text always shows), then the text at the chosen
 * reading size in a list of its own, followed by the glossary terms; a term opens to its meaning
 * and can be heard. A compact panel shows the title row alone unless materialAlwaysVisible is set.
 * Taps act only while readingPanelCurrent holds for this build; each one calls refresh.
 */
internal fun ViewContainer<*, *>.readingPanel(
    material: JSONObject,
    wide: Boolean,
    state: ReadingUIState,
    nested: Boolean,
    refresh: () -> Unit,
    m: LearningController,
    version: () -> Int,
    materialAlwaysVisible: Boolean = false,
    permitted: () -> Boolean = { true },
) {
    val current = ReadingPanelCurrentFunction(m, m.readingControlIdentity, state, state.key, permitted)
    val text = material.optString("text")
    View {
        attr {
            flex(1f)
            borderRadius(20f)
            backgroundColor(Design.skySoft)
            padding(if (wide) 20f else 16f)
        }
        vbind({
            version()
            "${state.size}|${m.isSpeaking(text)}"
        }) {
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                }
                View {
                    attr { flex(1f) }
                    uiText(material.optString("title").ifEmpty { "阅读材料" }, if (wide) 18f else 16f, Design.ink, true)
                }
                if (allowsReadingNarration(material)) {
                    readingPanelAction(if (m.isSpeaking(text)) "停止朗读" else "听朗读") {
                        if (current()) { m.readMaterial(material); refresh() }
                    }
                }
                readingTextSizeButton(m, material.optString("id"), current, refresh)
                if (!materialAlwaysVisible) {
                    readingPanelAction(state.size.action) {
                        if (current()) { state.resize(); refresh() }
                    }
                }
            }
        }
        vbind({
            version()
            "${state.size}|${m.readingControls.textSize}|${state.glossary.joinToString()}"
        }) {
            if (materialAlwaysVisible || state.size != ReadingPanelSize.COMPACT) {
                List {
                    attr(ReadingPanelListAttrConfig(nested))
                    View {
                        attr { paddingTop(12f) }
                        val size = m.readingControls.textSize
                        selectableLearningText(state.selection) {
                            Text {
                                attr {
                                    text(text)
                                    fontSize(size.points(wide))
                                    lineSpacing(size.spacing(wide))
                                    color(Design.ink)
                                }
                            }
                        }
                        val glossary = objects(material, "glossary")
                        if (glossary.isNotEmpty()) {
                            View {
                                attr { marginTop(16f) }
                                uiText("词语帮助", 14f, Design.soft, true)
                            }
                            glossary.forEach { entry ->
                                val term = entry.optString("term")
                                val open = term in state.glossary
                                View {
                                    attr {
                                        marginTop(8f)
                                        minHeight(44f)
                                        justifyContentCenter()
                                        accessibilityRole(AccessibilityRole.BUTTON)
                                        accessibility(if (open) "$term，${entry.optString("meaning")}" else term)
                                    }
                                    uiText(term, 16f, Design.forest, true)
                                    if (open && entry.optString("meaning").isNotEmpty()) {
                                        View {
                                            attr { marginTop(4f) }
                                            uiText(entry.optString("meaning"), 14f, Design.soft)
                                        }
                                    }
                                    event {
                                        click {
                                            if (current()) {
                                                state.toggleGlossary(term)
                                                if (!open) m.readGlossary(material, term)
                                                refresh()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A small text button of the reading panel's title row. */
private fun ViewContainer<*, *>.readingPanelAction(title: String, action: () -> Unit) {
    View {
        attr {
            minHeight(44f)
            paddingLeft(10f)
            paddingRight(10f)
            allCenter()
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility(title)
        }
        uiText(title, 14f, Design.forest, true)
        event { click { action() } }
    }
}
