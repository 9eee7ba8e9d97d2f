/*
 * Renders the row of legal document links and a modal consent card, both driven by
 * LearningController state. renderLegalLinks wraps renderLegalLinkItems in a wrapping row, and the
 * consent card reuses that row. The card reads m.legalPrompt once, when it is built, to choose
 * between withdrawal and consent wording and the confirm label; its two buttons call
 * confirmLegalPrompt or closeLegalPrompt. The scroller starts at an estimated height and resizes
 * to the measured content. A delayed screen-reader focus request re-checks controller and page
 * state before it calls the native module.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.abs

// Legal views of the learning screen: the click handler for a legal document
// link, the row of legal links with their separators, and the consent card
// with its scrolling body and action buttons.

private fun openLegalDocumentFromAbout(controller: LearningController, document: LegalDocument, it: ClickParams) {
    controller.openLegalDocument(document.path)
}

internal fun ViewContainer<*, *>.renderLegalLinks(m: LearningController) = View {
    attr {
        flexDirectionRow()
        flexWrapWrap()
        alignItemsCenter()
    }
    renderLegalLinkItems(m)
}

/**
 * Builds one tappable item per LegalDocument entry, in enum order, and appends a website item only
 * when both footer and website are true. In footer mode a middle dot separates the items, so three
 * documents plus the website item give four items with three dots; outside footer mode a 12-point
 * right margin spaces them instead.
 */
internal fun ViewContainer<*, *>.renderLegalLinkItems(
    m: LearningController,
    footer: Boolean = false,
    website: Boolean = false,
) {
    val documents = LegalDocument.entries
        .map { it.path to it.title }
    val items = buildList {
        addAll(documents)
        if (footer && website) add("website" to "官网")
    }
    items.forEachIndexed { index, (path, title) ->
        if (footer && index > 0) View {
            attr {
                marginLeft(8f)
                marginRight(8f)
                touchEnable(false)
                setProp("dengkeAccessibilityHidden", true)
            }
            systemText("·", 12f, Design.parentFaint)
        }
        View {
            attr {
                // The 44-point minimum height gives a usable tap target even though the text is
                // only 13 points.
                minHeight(44f)
                justifyContentCenter()
                if (!footer) marginRight(12f)
                val target = if (path == "website") "兑兑题官网，在浏览器中打开" else title
                accessibility(target)
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            Text {
                attr {
                    text(title)
                    fontSize(13f)
                    color(Design.parent)
                }
            }
            event {
                click {
                    // "website" is a sentinel path, matched here and in the accessibility label,
                    // that routes to openMembershipWebsite instead of openLegalDocument.
                    if (path == "website") m.openMembershipWebsite() else m.openLegalDocument(path)
                }
            }
        }
    }
}

/**
 * The cast requires the hosting pager to be a LearningPage; otherwise Kotlin throws
 * ClassCastException when the card is built.
 */
internal fun ViewContainer<*, *>.renderLegalConsentCard(m: LearningController) {
    val prompt = m.legalPrompt
    // Only the "withdraw" prompt selects revocation wording. Every other value gets consent
    // wording, and the button label below splits that further into "send", "login" and the rest.
    val withdraw = prompt == "withdraw"
    val page = pager as LearningPage
    val title = if (withdraw) "撤回儿童信息处理同意？" else "用户协议与隐私政策"

    View {
        attr {
            absolutePositionAllZero()
            allCenter()
        }
        // Dimmed backdrop that swallows taps behind the card.
        View {
            attr {
                absolutePositionAllZero()
                backgroundColor(Color(0x66000000))
                setProp("dengkeAccessibilityHidden", true)
            }
            event {
                click { }
            }
        }
        Scroller {
            // Example: a 500-point page gives maxHeight 420 and a starting height of 320; a
            // 1000-point page caps at 560; a 300-point page gives 220 for both.
            val maxHeight = (pager.pageData.pageViewHeight - 80f).coerceAtMost(560f)
            var contentHeight = 320f.coerceAtMost(maxHeight)
            attr { height(contentHeight) }
            View {
                attr {
                    padding(24f)
                }
                // Resize the scroller to the measured card content, capped at maxHeight.
                event {
                    layoutFrameDidChange { frame ->
                        val measured = frame.height.coerceIn(1f, maxHeight)
                        if (abs(measured - contentHeight) > 0.5f) {
                            contentHeight = measured
                            this@Scroller.attr { height(measured) }
                        }
                    }
                }
                Text {
                    // This flag lives in this Text's builder, so at most one focus request is
                    // scheduled per built card.
                    var headingFocused = false
                    attr {
                        text(title)
                        accessibility(title)
                        fontSize(20f)
                        fontWeightBold()
                        color(Design.parentInk)
                        marginBottom(10f)
                        setProp("dengkeAccessibilityFocusID", "legal-consent-heading")
                    }
                    // Move screen-reader focus to the heading once, shortly after the first layout.
                    event {
                        layoutFrameDidChange {
                            if (!headingFocused && page.screenReaderEnabled) {
                                headingFocused = true
                                // After 180 ms the callback checks again that the view still
                                // exists, the same prompt is still showing, the reader is active
                                // and the screen reader is on. A prompt that was closed or
                                // replaced in the meantime gets no focus call.
                                setTimeout(pagerId, 180) {
                                    if (
                                        renderView != null &&
                                        m.legalPrompt == prompt &&
                                        m.readerActive &&
                                        page.screenReaderEnabled
                                    ) {
                                        page.acquireModule<LearningModule>("DengkeLearning").call(
                                            "focusAccessibilityControl",
                                            obj("id" to "legal-consent-heading")
                                        ) { }
                                    }
                                }
                            }
                        }
                    }
                }
                parentCopy(
                    if (withdraw)
                        "撤回后将停止对应的联网学习、同步及兑换。注销家庭账号可在「家长区 › 设置 › 账号管理」办理。若需要删除指定孩子的数据，或无法进入注销入口，可在撤回后的确认页复制邮件模板联系客服。"
                    else
                        "我们将使用手机号完成账号验证，并保存必要的账号信息。请阅读协议，选择是否同意。儿童学习将在监护人单独确认后启用。",
                    15f,
                )
                if (!withdraw) {
                    renderLegalLinks(m)
                }
                verificationAction(if (withdraw) "撤回同意" else when (m.legalPrompt) {
                    "send" -> "同意并获取验证码"
                    "login" -> "同意并登录"
                    else -> "同意并继续"
                }, "", !m.busy, false) { m.confirmLegalPrompt() }
                View {
                    attr {
                        minHeight(48f)
                        allCenter()
                        accessibility(if (withdraw) "保留同意" else "暂不同意")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    parentCopy(if (withdraw) "保留同意" else "暂不同意", 15f)
                    // Both dismiss variants call closeLegalPrompt, while taps on the backdrop do
                    // nothing.
                    event { click { m.closeLegalPrompt() } }
                }
            }
        }
    }
}
