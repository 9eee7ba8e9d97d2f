/*
 * Builds reusable Kuikly UI pieces for a learning page: cards, action rows, labels, buttons and
 * text inputs, plus a function that turns a stored answer into display text. Each builder adds
 * child views to the container it is called on, so the order of calls is the order on screen, and
 * scoreCard nests its content inside card. Disabled controls stay visible but faded, and their
 * click or text-change handlers do nothing. answerText reads question and answer JSON and hands
 * off to resultAnswerText only for questions with math or interaction data.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.PanGestureParams
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.RichTextAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Styles the progress text and builds its accessibility string; for example current 3, total 10
 * and score 5 read "答题进度，第 3 题，共 10 题，本题 5 分", while a null score drops the score clause.
 */
private fun RichTextAttr.progressLabel(
    current: Int,
    total: Int,
    score: Int?
) {
    fontSize(14f)
    fontFamily("PlusJakartaSans-Bold")
    fontWeightBold()
    color(Design.soft)
    val scoreText = if (score == null) "" else "，本题 $score 分"
    accessibility("答题进度，第 $current 题，共 $total 题$scoreText")
}

/**
 * Draws a dark card with the title, then a row holding a star and the large value, which takes the
 * remaining width through flex(1f), then the note. Because label skips empty strings, an empty
 * title or note adds no view.
 */
private fun ViewContainer<*, *>.scoreCard(title: String, value: String, note: String) {
    card(Design.deep) {
        label(title, 13f, Design.mint, true)
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                marginBottom(8f)
            }
            Text {
                attr {
                    text("★")
                    fontSize(34f)
                    color(Design.sun)
                    marginRight(12f)
                }
            }
            Text {
                attr {
                    text(value)
                    fontSize(44f)
                    fontWeightBold()
                    color(Color.WHITE)
                    flex(1f)
                }
            }
        }
        label(note, 13f, Design.mint)
    }
}

/**
 * Runs content inside the padded, rounded View, so every child the caller adds is laid out within
 * the card.
 */
private fun ViewContainer<*, *>.card(
    background: Color = Color.WHITE,
    content: ViewContainer<*, *>.() -> Unit
) {
    View {
        attr {
            padding(20f)
            borderRadius(24f)
            backgroundColor(background)
            marginBottom(16f)
        }
        content()
    }
}

/**
 * A tappable row with an icon tile, a title and an optional subtitle; when disabled it drops to
 * 0.55 opacity and ignores clicks.
 */
private fun ViewContainer<*, *>.actionCard(
    title: String,
    subtitle: String,
    icon: String,
    background: Color,
    enabled: Boolean = true,
    onPan: ((PanGestureParams) -> Unit)? = null,
    onClick: () -> Unit
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            padding(16f)
            minHeight(74f)
            borderRadius(22f)
            backgroundColor(background)
            marginBottom(12f)
            opacity(if (enabled) 1f else 0.55f)
        }
        View {
            attr {
                width(36f)
                height(36f)
                borderRadius(12f)
                backgroundColor(Design.mintSoft)
                marginRight(12f)
            }
            Text {
                attr {
                    text(icon)
                    width(36f)
                    height(36f)
                    lineHeight(36f)
                    textAlignCenter()
                    fontSize(18f)
                    fontWeightBold()
                    color(Design.forest)
                }
            }
        }
        View {
            attr { flex(1f) }
            Text { attr { text(title); fontSize(18f); fontWeightBold(); color(Design.ink) } }
            // An empty subtitle adds no Text, so no gap or top margin is left under the title.
            if (subtitle.isNotEmpty()) {
                Text {
                    attr {
                        text(subtitle)
                        fontSize(12f)
                        color(Design.soft)
                        marginTop(5f)
                    }
                }
            }
        }
        event {
            click { if (enabled) onClick() }
            // The pan handler is attached whenever one is given, independent of enabled.
            if (onPan != null) pan(onPan)
        }
    }
}

fun ViewContainer<*, *>.label(
    value: String,
    size: Float = 17f,
    tint: Color = Design.ink,
    bold: Boolean = false
) {
    // Returning early adds no view, so callers can pass an empty string for an optional line.
    if (value.isEmpty()) return
    Text {
        attr {
            text(value)
            fontSize(size)
            color(tint)
            if (bold) fontWeightBold()
            marginBottom(10f)
        }
    }
}

fun ViewContainer<*, *>.button(
    title: String,
    primary: Boolean = false,
    tone: Color = if (primary) Design.deep else Color.WHITE,
    enabled: Boolean = true,
    action: () -> Unit
) {
    View {
        attr {
            minHeight(50f)
            padding(14f)
            marginBottom(12f)
            borderRadius(16f)
            backgroundColor(tone)
            opacity(if (enabled) 1f else 0.5f)
        }
        Text {
            attr {
                text(title)
                alignSelfStretch()
                textAlignCenter()
                fontSize(16f)
                fontWeightBold()
                // Text is white only for a primary button whose tone is not Design.sun; every
                // other button uses Design.deep text.
                color(
                    if (primary && tone != Design.sun) Color.WHITE
                        else Design.deep
                )
            }
        }
        event { click { if (enabled) action() } }
    }
}

/**
 * A bordered row with an optional prefix symbol and a flexible Input; edits reach onChange only
 * while enabled.
 */
private fun ViewContainer<*, *>.field(
    placeholder: String,
    value: String,
    numeric: Boolean = false,
    enabled: Boolean = true,
    color: Color = Design.ink,
    background: Color = Color.WHITE,
    border: Color = Design.line,
    prefix: String? = null,
    keyboard: String? = null,
    onChange: (String) -> Unit
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(16f)
            paddingRight(16f)
            marginBottom(14f)
            borderRadius(16f)
            backgroundColor(background)
            border(Border(1f, BorderStyle.SOLID, border))
        }

        if (prefix != null) {
            View {
                attr { marginRight(12f) }
                symbol(prefix, 22f, Design.parent)
            }
        }

        Input {
            attr {
                flex(1f)
                text(value)
                placeholder(placeholder)
                height(58f)
                fontSize(22f)
                color(color)
                placeholderColor(Design.faint)
                backgroundColor(background)
                // Editing is turned off when disabled, and the textDidChange check below also
                // blocks onChange.
                editable(enabled)
                if (numeric) keyboardTypeNumber()
                returnKeyTypeDone()
            }
            // The custom answer keyboard is only requested when the page enables the adapter
            if (keyboard != null && pager.pageData.params.optBoolean("answerKeyboardAdapter")) {
                attr {
                    setProp("dengkeAnswerKeyboard", keyboard)
                }
            }
            event { textDidChange { if (enabled) onChange(it.text) } }
        }
    }
}

/**
 * Returns "未作答" for a missing answer. Plain questions try, in order, acceptedTexts joined with " /
 * ", then the answer text, then the chosen option IDs.
 */
fun answerText(q: JSONObject, answer: JSONObject?): String {
    if (answer == null) return "未作答"
    if (!q.has("math") && !q.has("interaction")) {
        val accepted = answer.strings("acceptedTexts")
        if (accepted.isNotEmpty()) return accepted.joinToString(" / ")
        if (answer.optString("text").isNotEmpty()) return answer.optString("text")
        // Chosen option IDs are shown by their option text, falling back to the ID
        val options = q.objects("options").associate { it.optString("id") to it.optString("text") }
        val ids = answer.strings("optionIDs")
        // wordOrder answers are joined with spaces and others with "、"; for example IDs ["a","x"]
        // where only option a exists, with text "猫", give "猫、x".
        return ids.joinToString(if (q.optString("type") == "wordOrder") " " else "、") { options[it] ?: it }
    }
    // Math and interaction questions go to resultAnswerText, which is also told whether any
    // accepted texts exist.
    return resultAnswerText(q, answer, answer.strings("acceptedTexts").isNotEmpty())
}
