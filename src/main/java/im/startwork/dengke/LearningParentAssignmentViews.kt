/*
 * The parent's practice editor (布置练习, or 加学 for a vocabulary course) on the page
 * parentAssignment, drawn by renderParentContents from LearningParentAssignments alone: step 0 the
 * range with its time, lessons and units or own choice, and on a vocabulary course the method (题型)
 * beside the range (or, when adding, the method alone), step 1 the quantity (or, when adding, the
 * mode and the count), step 2 the preview to confirm; then the pending request and the completion.
 * The header steps back. Typing and ticking words change only inputVersion, so the parts that read
 * them rebuild in vbind blocks keyed on it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderParentAssignment(model: LearningController, inputVersion: () -> Int) {
    val assignments = model.parentLibrary.assignments
    if (assignments.notice.isNotEmpty()) parentCopy(assignments.notice, 14f, Design.coral)
    val completion = assignments.completion
    if (completion != null) {
        parentCopy(completion.count?.let { "已安排，共 $it ${assignments.unit}" } ?: "已安排", 17f, Design.parent, true)
        assignmentAction(if (completion.adding) "再加学一次" else "再布置一次", !assignments.busy) { assignments.again() }
        return
    }
    if (assignments.pending != null) {
        parentCopy(if (assignments.submitting) "正在保存这次安排…" else "这次安排还没有确认保存。", 15f, Design.parentInk)
        assignmentAction("重新提交", !assignments.busy) { assignments.retry() }
        return
    }
    val editable = assignments.editable
    val thing = if (assignments.vocabulary) "词" else "题"
    when (assignments.step) {
        0 -> if (!assignments.adding) {
            configCaption("范围")
            parentPanel {
                for ((range, title) in listOf("mistakes" to "容易错的$thing", "recent" to "最近学过的$thing", "lessons" to "指定课时／单元", "manual" to "自己选$thing")) {
                    configChoice(title, assignments.range == range, editable) { assignments.choose("range", range) }
                }
            }
            if (assignments.vocabulary) methodChoice(assignments, editable)
            if (assignments.canChooseTime) {
                configCaption("时间")
                parentPanel {
                    for ((value, title) in assignments.timeOptions) {
                        configChoice(title, assignments.selectedTime == value, editable) { assignments.choose(assignments.timeField, value) }
                    }
                }
            }
            if (assignments.range == "lessons") {
                configCaption("课时")
                parentPanel {
                    for (lesson in assignments.lessons) {
                        configChoice(lesson.optString("title"), lesson.optString("id") in assignments.selectedLessons, editable) { assignments.toggle("lesson", lesson.optString("id")) }
                    }
                }
                configCaption("单元")
                parentPanel {
                    for (unit in objects(assignments.content, "units")) {
                        configChoice(unit.optString("title"), unit.optString("id") in assignments.selectedUnits, editable) { assignments.toggle("unit", unit.optString("id")) }
                    }
                }
            }
            if (assignments.range == "manual") {
                if (assignments.vocabulary) parentPanel {
                    Input {
                        attr { text(assignments.query); placeholder("搜索单词"); height(48f); marginLeft(16f); marginRight(16f); fontSize(15f); color(Design.parentInk); returnKeyTypeDone(); editable(editable); accessibility("搜索单词") }
                        event { textDidChange { assignments.edit("query", it.text) } }
                    }
                }
                // Ticking a word and typing the query change only inputVersion.
                vbind(inputVersion) {
                    val items = if (assignments.vocabulary) assignments.filteredWords else assignments.questions
                    val ids = items.map { it.optString("id") }
                    View {
                        attr { flexDirectionRow(); marginBottom(12f) }
                        parentTonalButton("全选", editable) { assignments.selectAll(ids) }
                        View { attr { width(12f) } }
                        parentTonalButton("清除", editable) { assignments.selectAll(ids, clear = true) }
                    }
                    parentPanel {
                        for (item in items) {
                            configChoice(item.optString(if (assignments.vocabulary) "title" else "prompt"), item.optString("id") in assignments.selected, editable) { assignments.toggle("item", item.optString("id")) }
                        }
                    }
                }
            }
        } else methodChoice(assignments, editable)
        1 -> if (assignments.adding) {
            configCaption("方式")
            parentPanel {
                configChoice("多学新词", assignments.mode == "extraNew", editable) { assignments.choose("mode", "extraNew") }
                configChoice("多复习学过的词", assignments.mode == "extraReview", editable) { assignments.choose("mode", "extraReview") }
            }
            parentPanel {
                if (assignments.canEditCount) parentGroupedLink("加学词数", AppSymbols.parentCourse, "${assignments.count} 个") { model.parentLibrary.configuration.numberEditor.open("assignmentCount") }
                configChoice("全部剩余的词", assignments.allRemaining, editable) { assignments.choose("all", (!assignments.allRemaining).toString()) }
            }
        } else if (assignments.range == "manual") {
            parentCopy("已选 ${assignments.selected.size} ${assignments.unit}", 15f, Design.parentInk)
        } else {
            configCaption("数量（${assignments.unit}）")
            parentPanel {
                for ((value, title) in listOf("10" to "10", "20" to "20", "50" to "50", "all" to "全部", "custom" to "自定义")) {
                    configChoice(title, assignments.quantity == value, editable) { assignments.choose("quantity", value) }
                }
                if (assignments.quantity == "custom") Input {
                    attr { text(assignments.customQuantity); placeholder("数量"); height(48f); marginLeft(16f); marginRight(16f); fontSize(15f); color(Design.parent); keyboardTypeNumber(); returnKeyTypeDone(); editable(editable); accessibility("数量") }
                    event { textDidChange { assignments.edit("quantity", it.text) } }
                }
            }
        }
        else -> {
            parentCopy("预览：共 ${assignments.preview?.optInt("questionCount")} ${assignments.unit}", 17f, Design.parentInk, true)
            assignmentAction("确认${assignments.title}", assignments.canNext) { assignments.confirm() }
        }
    }
    // canNext follows the ticked words and the typed custom quantity, which change only inputVersion.
    if (assignments.step < 2) vbind(inputVersion) { assignmentAction("下一步", assignments.canNext) { assignments.next() } }
}

/**
 * The method (题型) of a vocabulary course: on the range mistakes, which mistakes' skill to practise;
 * otherwise, and always when adding, the skill.
 */
private fun ViewContainer<*, *>.methodChoice(assignments: LearningParentAssignments, editable: Boolean) {
    val mistakes = !assignments.adding && assignments.range == "mistakes"
    val (field, current) = if (mistakes) "mistakeSkill" to assignments.mistakeSkill else "skill" to assignments.skill
    configCaption("题型")
    parentPanel {
        for ((value, title) in if (mistakes) listOf("original" to "按原来出错的题型", "meaning" to "只练认词错题", "spelling" to "只练拼写错题") else listOf("meaning" to "认词：看英文选中文", "spelling" to "拼写：看中文写英文")) {
            configChoice(title, current == value, editable) { assignments.choose(field, value) }
        }
    }
}

/** parentAction's primary button that also tells the screen reader when it is disabled. */
private fun ViewContainer<*, *>.assignmentAction(title: String, enabled: Boolean, action: () -> Unit) {
    View {
        attr {
            minHeight(50f); borderRadius(22f); backgroundColor(Design.parentDeep); allCenter(); marginTop(12f)
            opacity(if (enabled) 1f else 0.45f); accessibility(title); accessibilityRole(AccessibilityRole.BUTTON)
            setProp("dengkeAccessibilityDisabled", !enabled)
        }
        uiText(title, 15f, Color.WHITE, true)
        event { click { if (enabled) action() } }
    }
}
