/*
 * Builds the parent-facing legal document screens, each of which embeds a reader view whose
 * address comes from the document path and the controller's legal version. The list variant just
 * fills its container with that reader. The modal variant dims the whole page and places a fixed
 * panel over it, either centred or as a bottom sheet depending on page width. The caller's state
 * lambda drives vbind blocks that re-read controller fields (legalPrompt, guardianPrivacyError,
 * busy) when the bound value changes. Whether the withdrawal section exists is decided once, when
 * the panel is built.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.timer.setTimeout
import kotlin.math.abs

const val legalDocumentCloseFocusID = "legal-document-close"

/**
 * trimIndent strips the indentation the lines share, so the template's lines start at column zero.
 */
val privacyDeletionMailTemplate = """
收件人：support@app.example
主题：示例应用儿童隐私请求——删除数据或注销账号

您好，我申请以下处理，请收到邮件后人工核实身份、确认范围并办理：
处理类型：[删除指定孩子数据／注销整个账号，请选择]
家长登录手机号：[请填写]
孩子昵称及处理范围：[请填写；注销整个账号可写“全部”]
补充说明：[选填]

请通过本邮件回复核实事项和处理结果。如有依法需要保留的信息，请说明范围与原因。
""".trimIndent()

/**
 * Row IDs add the document path to the same prefix the close button's ID uses, so each row gets a
 * distinct focus target.
 */
internal fun legalDocumentRowFocusID(document: LegalDocument): String {
    return "legal-document-${document.path}"
}

fun ViewContainer<*, *>.renderLegalList(
    m: LearningController,
    document: ParentLegalList,
) {
    // No width is passed here, so the reader keeps its default of 0 and sizes itself through flex
    // and stretch alone.
    renderLegalReader(controller = m, path = document.path)
}

private fun ViewContainer<*, *>.renderLegalReader(
    controller: LearningController,
    path: String,
    documentWidth: Float = 0f,
) {
    addChild(LegalReaderView()) {
        attr {
            flex(1f)
            alignSelfStretch()
            // Help is the one path with a fixed address; every other path is placed under a
            // segment taken from controller.legalVersion.
            setProp("address", if (path == ParentLegalList.Help.path) "https://reader.example/help" else "https://reader.example/legal/${controller.legalVersion}/$path")
            // Only a positive width is forwarded, so the 0 default leaves the reader's own width
            // handling in place.
            if (documentWidth > 0f) setProp("documentWidth", documentWidth)
        }
    }
}

internal fun ViewContainer<*, *>.renderAboutLegalDocument(
    m: LearningController,
    document: LegalDocument,
    state: () -> Int,
) {
    val pageData = pager.pageData
    val wide = pageData.pageViewWidth >= 768f
    val width = pageData.pageViewWidth
    // A wide page always gets a 640 panel, because width is at least 768 and 768 - 48 = 720
    // already exceeds 640; a 700-wide page gets the full 700.
    val panelWidth = if (wide) minOf(width - 48f, 640f) else width
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
            backgroundColor(Color(0x66000000L))
            alignItemsCenter()
            // Wide pages centre the panel vertically; narrow pages pin it to the bottom edge as a
            // sheet.
            if (wide) justifyContentCenter() else justifyContentFlexEnd()
        }
        // Swallows taps on the dimmed backdrop.
        event { click { } }

        View {
            attr {
                width(panelWidth)
                val pageHeight = pageData.pageViewHeight
                // For example, a wide page 1024 high gives min(976, 720) = 720, and a narrow page
                // 800 high gives 736.
                height(if (wide) minOf(pageHeight - 48f, 720f) else pageHeight * 0.92f)
                backgroundColor(Color.WHITE)
                borderRadius(24f)
                overflow(true)
            }
            // Hides the panel from accessibility while the withdrawal prompt is shown.
            vbind({ state() }) {
                this@View.attr {
                    setProp(
                        "dengkeAccessibilityHidden",
                        m.legalPrompt == "withdraw",
                    )
                }
            }

            View {
                attr {
                    height(56f)
                    paddingLeft(16f)
                    paddingRight(16f)
                    flexDirectionRow()
                    alignItemsCenter()
                }
                View {
                    attr {
                        minWidth(56f)
                        minHeight(44f)
                        justifyContentCenter()
                        accessibility("关闭")
                        accessibilityRole(AccessibilityRole.BUTTON)
                        // This ID lets other code move accessibility focus to the close control.
                        setProp("dengkeAccessibilityFocusID", legalDocumentCloseFocusID)
                    }
                    Text {
                        attr {
                            text("关闭")
                            fontSize(16f)
                            color(Design.parent)
                        }
                    }
                    event { click { m.closeAboutLegalDocument() } }
                }
                Text {
                    attr {
                        text(document.title)
                        flex(1f)
                        textAlignCenter()
                        fontSize(17f)
                        fontWeightBold()
                        color(Design.parentInk)
                        accessibility(document.title)
                    }
                }
                // This empty 56-wide box balances the close control's minimum width, so the flexed
                // title stays visually centred.
                View { attr { width(56f) } }
            }

            View {
                attr {
                    flex(1f)
                    overflow(true)
                }
                // Passing panelWidth lays the document out to the panel rather than to the page.
                renderLegalReader(controller = m, path = document.path, documentWidth = panelWidth)
            }

            // This check runs only while the panel is being built, so a later change to
            // guardianPrivacyVisible does not add or remove the section.
            if (m.guardianPrivacyVisible) {
                View {
                    attr {
                        height(1f)
                        backgroundColor(Design.parentLine)
                    }
                }
                vbind({ state() }) {
                    // The error row is rendered only while the controller holds a non-empty
                    // message.
                    if (m.guardianPrivacyError.isNotEmpty()) {
                        View {
                            attr {
                                padding(12f)
                                backgroundColor(Color.WHITE)
                            }
                            Text {
                                attr {
                                    text(m.guardianPrivacyError)
                                    accessibility(m.guardianPrivacyError)
                                    color(Design.coral)
                                    fontSize(14f)
                                }
                            }
                        }
                    }
                    View {
                        attr {
                            height(48f)
                            allCenter()
                            backgroundColor(Color.WHITE)
                            accessibility("撤回儿童信息处理同意")
                            accessibilityRole(AccessibilityRole.BUTTON)
                        }
                        Text {
                            attr {
                                // The label switches while the controller is busy, but the click
                                // handler below still calls requestWithdrawal either way.
                                text(if (m.busy) "正在处理…" else "撤回儿童信息处理同意")
                                color(Design.parentSoft)
                                fontSize(14f)
                            }
                        }
                        event { click { m.requestWithdrawal() } }
                    }
                }
            }
        }
    }
}

/*
 * Renders the row of legal document links and a modal consent card, both driven by
 * LearningController state. renderLegalLinks wraps renderLegalLinkItems in a wrapping row, and the
 * consent card reuses that row. The card reads m.legalPrompt once, when it is built, to choose
 * between withdrawal and consent wording and the confirm label; its two buttons call
 * confirmLegalPrompt or closeLegalPrompt. The scroller starts at an estimated height and resizes
 * to the measured content. A delayed screen-reader focus request re-checks controller and page
 * state before it calls the native module.
 */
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

/*
 * Builds the guardian consent screen and its action buttons from the profile held by a
 * LearningController. Both renderers read the same "basicAccepted" flag from the profile's "legal"
 * object, so the consent text and the primary button always agree on which step comes next. The
 * primary button first calls requestBasicConsent, and once the flag is true it calls
 * confirmGuardianConsent. The busy and disconnecting flags switch labels and block repeated taps
 * while a request or logout is running.
 */
fun ViewContainer<*, *>.renderGuardianConsent(m: LearningController) {
    // Header with a title, a subtitle and an inline image.
    verificationHeader(
        "请家长确认",
        "启用孩子的学习服务",
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGmUlEQVR4nO2b0XXiRhSG763ASgXRvuZltRWsqCBQQaCCJRUEV7BsBZYrMKnAUIG1D3leXIGhAvKNhbWyZqSRBEawx985//l1Tu7cufMbJLA3Ku/U8h6Qh/eAPPQe0G63i0XkM4pFJEKGFC1FZKWqS+mR3gIimAC7QUNUxwJNVHWDn5xeAiKcCLtDoTRjLSIjQkrxk6LopBBOgD2gUNqxFpFPhLTBT4aik0JAd9gQdWFBQCP8ZJw0IMKJReQeHcJAT3jjPnpA+xA+o1jsp9IH9Bcqs0VTZF4hG3qMRWSOrlCZW/QDxWL3X+mRw1N0FDhUgN2gIWrLiIMt8Bz6jSXr1xbTZ6IEjR/MUQLiMBF2h0LpAIdR7BX0DLAn1IW1ZKGn+EFYg7Vlf5AHFEpHOIhiFvTeYV1ZyxGees7B2sAZ7rAh6gyHcM5B70MCMph72gjvjHOwpjB/LIc/ld4yIMNAD7hxOwdrCvPPROQfVGaLpsj8BH1PpS4Bmf5jli1wUzeW6v636AeKpcNTT1FnGGwp2SO9zIiNF3gOtWOpeCpR65yDNTvMRav+HkyfifKDxC2cgzWFoZ6wAL2Czay+1Jo6U29BuVVvYM0Os6Dcqqe0sn8D1pKFnuKvsDZqA0M1PoCB8l7qG7IWx1PPuVFTmMc5EJs4+1LeS30LzD1zhOc4N2oK8zgHYhNnX8p7qW/JQAs3budGTWEe50Bs4OxLeS/1sEVTZF4hvqfqtarOZI9zo6awkXMgNnD2pbyXehixZIHnUDoW91Nvpaqx7HFu1BQ22WEWbODsS/nZ1FMaYE+ozIby3/BnrIVtYJPGAxkov7j6/KIL9PduUITyi6vPL7pAf+8GRSi/uPr8ogv0925QhPKLq88vukB/7wZFKL+4+vyiC/T3blCE8ourzy+6QH/vBkUob1u/wa5QkS3lAW5Bfdv+3vr8ogv0925QhPK29XPsCypyrYVPukWob9vfW59fdIH+3g2KUJ5iH1GRlRY+uZZhzRwbS8ac2plUQG3bebz1+UUX6O/doAjlEbaUn2+bLYopT/GDof8Ge+n9wkFvyfyiC/T3blCGJaH8/CV/QukGPwr0nmNfUJFrrXjVUe+dP7+ogh6fsWivUDKWkv1ed4Es6K9YLzDvHBtLxsFvyfyiDGsD7AYNUSvoX9n3nOCMO8yC8fP584sirDOh3KAAtYb+zr7nBufcYRaMn8+fX7zAmgh7QJ2hv9X3HOGsnQIy4ZiQOkN/q+85wlnbBUT9TNx/CGwF/V/1PVc47w6zYPx8/vzCQH3Vq8d8XpmiBQqFx7PYH/iKJOwxwc8azts6IOcC+MSaFM+hNBH3P4Z6IWHNBD9bOMMOs2BuxZ7JL6iNxf0PEf6lfohbsOY/7A9UxTfWTvGzg9kj7AGV+c7M5r890ySgW1UdSwWsqwtpw9rf8LODuWNxn3elhe+GxYAC7AmV2aAPWvOVgLWJuN9uj6oayhnCzLG0CcjAIhPCFSqTooG2D+laaz7q9wnzzsT9xL7WwszlgBKxD/lCigZaH9IcG0vGnNqZnCnM+oBFqMzfzD3HnykHFGBrcb+KDCkaaE1Il8D+nE/IxSfOl+LPvArIwOIp9hVVkaKBXnBInHEs2XfNMo+qGkoBRRY0SKT6rWZI0UAvNCTOd4/FYvONM03xHGdABpok8guGxLmG2B1yMeI8CzynMiADzRL5xULiTD+wUGy2nCPAX6GoFhom8ouExFmm2FfkYqKqiZTwBmSgcSIXHhJniLAH5OJRVUNxoKgRbJDIhYbE7KFk4QTIxYi5F7hF44AMbJTIhYXEzAF2jyLkYqWFrxZlWgVkYMNE/CGZn8haeoZZQ8meWBFysUUxs6a4k9YBGdg4kfqQNsiEtJSeYMYIu0cBqmKgnhk7BWRggETqQzJMGeAbflKY7Qs2R3VM1PHUKtM5IAODJOIPaS0iM4a5xd8U5hliX1Eo9dxqze+4iig6CIZKxB+SYS3ZT3WlNe/5trB/gP2JxsL9RPzcasNwDAcHZGDIsbi//FWxluzP10vJrg2P6rmxs0+EXSFDLNlffSPUlIk2eFsVOUpAhv3wS/l5gHNii4aEs5SWHC0gAyGFwl8zxP3/kPXFCk0JJ8Vbo+joEFQs3Jil36AekQlmgXdG0ZuxD2qOPqJTYd5OJphEjsCbBvQCQUVYLNwH0Fu8qh7RAi0JxvjRUHRSCCvAYsmePqFkMoQi8juq4zvaIMNSsmsTSoq/CYreqeE9IA/vAXn4H5BVanYAuxj4AAAAAElFTkSuQmCC",
    )
    // White rounded card that holds all the consent paragraphs, the links and the deletion
    // contact.
    View {
        attr {
            marginTop(24f)
            backgroundColor(Color.WHITE)
            borderRadius(24f)
        }
        View {
            attr {
                padding(20f)
            }
            // Ask for the basic agreement first when it has not been accepted yet
            if (m.profile.optJSONObject("legal")?.optBoolean("basicAccepted") != true) {
                guardianCopy("请同时阅读用户协议与隐私政策，确认家长账号的信息处理。", 17f)
            }
            guardianCopy("为提供学习、判分、复习和同步，我们需要保存孩子的昵称、课程、答案、草稿、成绩和用时。学习报告可能使用必要统计与已揭晓的作答记录生成总结。", 17f)
            guardianCopy("这些信息存储在中国大陆服务端及当前设备。可用昵称，无需真实姓名或身份证。拒绝将无法启用对应联网学习；之后可在「关于我们 › 儿童隐私政策」撤回同意，或联系客服申请删除。", 17f)
            // Links to the legal documents go right after the data-handling text and before the
            // guardian declaration.
            renderLegalLinks(m)
            // The tint is passed explicitly only because bold comes after it in the parameter
            // list. It is the same as the default value.
            guardianCopy("点击下方按钮，表示我是这些孩子的父母或其他监护人，已阅读儿童规则，并单独同意上述必要处理。", 16f, Design.parentInk, true)
            renderDeletionMail(m)
        }
    }
}

fun ViewContainer<*, *>.renderGuardianActions(m: LearningController) {
    // This uses the same test as the consent card. An absent object or key counts as not accepted.
    val accepted = m.profile.optJSONObject("legal")?.optBoolean("basicAccepted") == true
    if (accepted) {
        // The third argument is false while busy. The fourth argument is true under the same
        // condition that selects the in-progress label.
        verificationAction(
            if (m.busy && !m.disconnecting) "正在启用…" else "我是监护人，同意并启用",
            "",
            !m.busy,
            m.busy && !m.disconnecting
        ) { m.confirmGuardianConsent() }
    } else {
        // The fourth argument is always false here, so this button never shows the in-progress
        // state.
        verificationAction("先确认用户协议与隐私政策", "", !m.busy, false) { m.requestBasicConsent() }
    }
    View {
        // The text is computed once and used both as the visible copy and as the accessibility
        // label.
        val label = if (m.disconnecting) "正在退出…" else "暂不同意，退出账号"
        attr {
            // A minimum height of 44 gives the text-only link a tappable area.
            minHeight(44f)
            marginTop(16f)
            allCenter()
            accessibility(label)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        parentCopy(label, 17f)
        event {
            // Taps do nothing while a request or logout is in progress, which prevents a second
            // logout or a logout in the middle of a request.
            click { if (!m.busy && !m.disconnecting) m.logout() }
        }
    }
}

/**
 * Each paragraph uses parentInk and normal weight unless the caller says otherwise.
 */
private fun ViewContainer<*, *>.guardianCopy(value: String, size: Float, tint: Color = Design.parentInk, bold: Boolean = false) {
    Text {
        attr {
            text(value)
            fontSize(size)
            color(tint)
            if (bold) fontWeightBold()
            // The bottom margin on every paragraph is the only spacing between stacked copy
            // blocks.
            marginBottom(16f)
        }
    }
}
