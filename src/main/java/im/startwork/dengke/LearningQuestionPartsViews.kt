/*
 * Small parts of the question and word screens: a prompt drawn from its text runs, the question's
 * notes with the hints they open (inline, or in the hint sheet), the reading hint of a practice
 * question, the practice screen's header action, a row of learning statistics and a link row.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View

/** The prompt as its runs, in order and at one size, wrapping like one text. */
internal fun ViewContainer<*, *>.questionRuns(runs: List<JSONObject>, size: Float) {
    View {
        attr { flexDirectionRow(); flexWrapWrap(); alignItemsFlexEnd() }
        runs.forEach { run -> uiText(run.optString("text"), size, Design.ink, run.optBoolean("bold")) }
    }
}

/**
 * The question's notes. A note that names a material opens it as a hint: inline hints show
 * below their note while open, sheet hints (videos by default) in the page's hint sheet.
 */
internal fun ViewContainer<*, *>.questionNotes(
    m: LearningController,
    q: JSONObject,
    materials: List<JSONObject>,
    mode: String,
    source: JSONObject? = null,
) {
    q.objects("notes").forEach { note ->
        val material = materials.firstOrNull { it.optString("id") == note.optString("materialID") }
        val hint = OpenQuestionHint(m.questionHintOwner, note, material, source)
        val open = m.questionHint?.let { it.owner == hint.owner && it.declaration.toString() == note.toString() } == true
        View {
            attr { marginTop(16f); padding(14f); borderRadius(16f); backgroundColor(Design.sunSoft) }
            if (note.optString("title").isNotEmpty()) uiText(note.optString("title"), 15f, Design.ink, true)
            if (note.optString("text").isNotEmpty()) View { attr { marginTop(4f) }; uiText(note.optString("text"), 14f, Design.soft) }
            if (material != null && mode != "inspect" || material != null && hint.sheet) {
                View {
                    attr { minHeight(44f); justifyContentCenter(); accessibilityRole(AccessibilityRole.BUTTON) }
                    uiText(if (open && !hint.sheet) "收起" else "查看" + material.optString("title"), 14f, Design.forest, true)
                    event { click { if (open && !hint.sheet) m.questionHint?.let { m.closeQuestionHint(it) } else m.openQuestionHint(hint) } }
                }
            }
            if (material != null && (open && !hint.sheet || mode == "inspect" && !hint.sheet)) hintMaterial(m, material)
        }
    }
}

private fun ViewContainer<*, *>.hintMaterial(m: LearningController, material: JSONObject) {
    View {
        attr { marginTop(8f) }
        if (material.optString("kind") == "image") renderImageMaterial(m, material)
        else {
            if (material.optString("title").isNotEmpty()) uiText(material.optString("title"), 15f, Design.ink, true)
            if (material.optString("text").isNotEmpty()) uiText(material.optString("text"), 15f, Design.ink)
        }
    }
}

/** The hint sheet over the page: the hint's note and material, closed with its button. */
internal fun ViewContainer<*, *>.questionHintSheet(m: LearningController, hint: OpenQuestionHint, version: () -> Int) {
    View {
        attr { absolutePositionAllZero(); allCenter() }
        View {
            attr { absolutePositionAllZero(); backgroundColor(Color(0x66000000)) }
            event { click { m.closeQuestionHint(hint) } }
        }
        View {
            attr {
                width((pager.pageData.pageViewWidth - 40f).coerceIn(240f, 560f))
                padding(20f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
            }
            vbind(version) {
                label(hint.declaration.optString("title").ifEmpty { "提示" }, 20f, Design.ink, true)
                label(hint.declaration.optString("text"), 15f, Design.soft)
                hint.material?.let { hintMaterial(m, it) }
            }
            button("关闭", true) { m.closeQuestionHint(hint) }
        }
    }
}

/** The reading hint of a practice question: a toggle that shows the question's support text. */
internal fun ViewContainer<*, *>.readingHint(q: JSONObject, state: ReadingUIState, changed: () -> Unit) {
    val support = q.optJSONObject("support") ?: return
    View {
        attr { minHeight(44f); justifyContentCenter(); accessibility(if (state.hint) "收起提示" else "提示"); accessibilityRole(AccessibilityRole.BUTTON) }
        uiText(if (state.hint) "收起提示" else "提示", 14f, Design.forest, true)
        event { click { state.toggleHint(); changed() } }
    }
    if (state.hint) card(Design.sunSoft) {
        label(support.optString("title"), 15f, Design.ink, true)
        label(support.optString("text"), 15f, Design.soft)
    }
}

/** The practice screen's header action: the list of all questions. */
internal fun ViewContainer<*, *>.practiceHeaderActions(controller: LearningController) {
    View {
        attr {
            minHeight(44f)
            paddingLeft(8f)
            justifyContentCenter()
            accessibility("全部题目")
            accessibilityRole(AccessibilityRole.BUTTON)
            setProp("dengkeAccessibilityFocusID", "question-picker-toolbar")
        }
        uiText("全部题目", 14f, Design.forest, true)
        event { click { if (!controller.busy) (pager as LearningPage).openQuestionPicker(controller, "question-picker-toolbar") } }
    }
}

/** A row of counts, each a big number over its label. */
internal fun ViewContainer<*, *>.learningStatistics(values: List<Triple<String, Int, Color>>) {
    View {
        attr { flexDirectionRow() }
        values.forEach { (title, count, tint) ->
            View {
                attr { flex(1f); alignItemsCenter(); accessibility("$title $count") }
                uiText(count.toString(), 26f, tint, true)
                View { attr { marginTop(4f) }; uiText(title, 13f, Design.soft) }
            }
        }
    }
}

/** A tappable link row with a leading symbol. */
internal fun ViewContainer<*, *>.situationLink(title: String, image: String, action: () -> Unit) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(44f)
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        symbol(image, 16f, Design.forest)
        View { attr { marginLeft(6f) }; uiText(title, 14f, Design.forest, true) }
        event { click { action() } }
    }
}
