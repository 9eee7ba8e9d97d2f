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
fun legalDocumentRowFocusID(document: LegalDocument): String {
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
            setProp("address", if (path == ParentLegalList.Help.path) "https://app.example/help" else "https://app.example/legal/${controller.legalVersion}/$path")
            // Only a positive width is forwarded, so the 0 default leaves the reader's own width
            // handling in place.
            if (documentWidth > 0f) setProp("documentWidth", documentWidth)
        }
    }
}

fun ViewContainer<*, *>.renderAboutLegalDocument(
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
