/*
 * Builds private Kuikly view helpers for a parent-facing import screen: text fields, toggle rows,
 * tappable entry rows, and the review and save controls for a LearningDocumentImport. Each helper
 * is an extension on ViewContainer, so callers place it inside their own layout block. The review
 * controls read the request's saved, originalsOnly, document and reviewed state to pick a layout,
 * and rebuild request-dependent parts inside vbind blocks keyed on the inputVersion callback.
 * Edits and taps go back only through callbacks or request methods such as save, finish and
 * confirmReviewed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Switch
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextArea
import com.tencent.kuikly.core.views.View

/**
 * The label also serves as placeholder and accessibility text. Multiline selects a 128-point
 * TextArea; otherwise a 44-point single-line Input with a Done return key is used. Each text
 * change goes straight to change, so the caller owns the text and must pass it back in as value.
 */
private fun ViewContainer<*, *>.importField(
    label: String,
    value: String,
    enabled: Boolean,
    multiline: Boolean,
    change: (String) -> Unit
): Unit = View {
    attr {
        padding(16f)
    }
    parentCopy(label, 13f)
    if (multiline) TextArea {
        attr {
            text(value)
            placeholder(label)
            fontSize(17f)
            color(Design.parentInk)
            height(128f)
            editable(enabled)
            accessibility(label)
        }
        event { textDidChange { change(it.text) } }
    } else Input {
        attr {
            text(value)
            placeholder(label)
            fontSize(17f)
            color(Design.parentInk)
            height(44f)
            editable(enabled)
            returnKeyTypeDone()
            accessibility(label)
        }
        event { textDidChange { change(it.text) } }
    }
}

/**
 * Chooses one of three layouts in this order: saved, originals only, then full review. Each
 * earlier branch returns, so only one layout is ever built.
 */
private fun ViewContainer<*, *>.importReviewControls(
    request: LearningDocumentImport,
    inputVersion: () -> Int
): Unit {
    if (request.saved) {
        parentCopy("已保存课程", 17f, Design.parent, true)
        // The finish button appears only for a saved request without a document.
        if (request.document == null) {
            parentAction("完成", request.canFinish, true) { request.finish() }
        }
        return
    }

    if (request.originalsOnly) {
        // Rebuilds whenever inputVersion changes, so the word count and canSave stay current. For
        // example, 12 ready words gives the title "保存 12 个词".
        vbind({ inputVersion() }) {
            val title = if (request.document == null) {
                "保存 ${request.readyWords.size} 个词"
            } else {
                "建课"
            }
            parentAction(title, request.canSave, true) { request.save() }
        }
        return
    }

    // Counts questions whose included flag is true, and treats a missing flag as included. Without
    // a document the count is 0 and the summary uses the word-list sentence instead.
    val included = request.document?.objects("questions")?.count { it.optBoolean("included", true) }
        ?: 0
    val summary = request.document?.let {
        "已整体核对本次题目和答案，保存 $included 题及 ${it.objects("practiceQuestions").size} 道同类练习；" +
            "另有 ${request.omitted} 题未纳入"
    } ?: "我已核对全部单词和释义"
    // The switch state and the save button are rebuilt together whenever inputVersion changes.
    vbind({ inputVersion() }) {
        parentPanel {
            View {
                attr {
                    padding(16f)
                    flexDirectionRow()
                    alignItemsCenter()
                    accessibility(summary)
                }
                Text {
                    attr {
                        text(summary)
                        fontSize(15f)
                        color(Design.parentInk)
                        flex(1f)
                        marginRight(12f)
                    }
                }
                // The switch only mirrors the state; the whole row handles the tap.
                Switch {
                    attr {
                        isOn(request.reviewed)
                        touchEnable(false)
                        onColor(Design.parent)
                    }
                }
                // Each tap passes the inverse of the current reviewed flag to confirmReviewed.
                event { click { request.confirmReviewed(!request.reviewed) } }
            }
        }
        parentAction(
            when {
                request.appending -> "追加单词"
                request.document == null -> "保存词表"
                else -> "保存为课程"
            },
            request.canRequestSave,
            true,
        ) { request.save() }
    }
    // This note is outside vbind, so it is built once for each call.
    parentCopy(
        if (request.appending) {
            "词条先追加到当前编辑页面，查看全部修改并确认保存后生效。"
        } else {
            "保存后可在课程管理安排学习。本次识别和核对不会创建计分任务或增加积分。"
        },
        13f,
    )
}

/**
 * The switch ignores touch, and the row's click sends the inverted value. The accessibility text
 * joins the label with its selected or unselected state.
 */
private fun ViewContainer<*, *>.importToggle(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    action: (Boolean) -> Unit
): Unit = View {
    attr {
        padding(16f)
        flexDirectionRow()
        alignItemsCenter()
        accessibility("$label，${if (selected) "已选中" else "未选中"}")
    }
    Text {
        attr {
            text(label)
            fontSize(15f)
            color(Design.parentInk)
            flex(1f)
            marginRight(12f)
        }
    }
    Switch {
        attr {
            isOn(selected)
            touchEnable(false)
            onColor(Design.parent)
        }
    }
    // When disabled, taps are dropped and the selection stays as it is.
    event { click { if (enabled) action(!selected) } }
}

/**
 * Passing first as false draws a 1-point divider, inset 16 points from the left, above the row to
 * separate it from the previous entry.
 */
private fun ViewContainer<*, *>.importEntry(
    title: String,
    icon: String,
    first: Boolean = true,
    action: () -> Unit
): Unit {
    if (!first) View {
        attr {
            height(1f)
            marginLeft(16f)
            backgroundColor(Design.parentMintSoft)
        }
    }
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(58f)
            padding(16f)
            accessibility(title)
        }
        symbol(icon, 21f, Design.parent)
        Text {
            attr {
                text(title)
                fontSize(17f)
                color(Design.parent)
                marginLeft(12f)
                flex(1f)
            }
        }
        event { click { action() } }
    }
}
