/*
 * Builds the parent-facing course arrangement screens as extension functions on ViewContainer.
 * They cover the daily plan form, the links to advanced settings pages, the first-review delay
 * form, shared row, picker, divider and rule-note pieces, and the save bars. Each renderer reads
 * LearningController's parentLibrary.configuration and uses its vocabulary flag to choose between
 * word-count controls and lesson-based wording. The views only show state the configuration
 * reports, such as dirty, saved, editable and canSave, and all changes go back through its choose,
 * open, toggleRules, discard and save calls. The save bar sits inside vbind on inputVersion, so it
 * is rebuilt whenever that value changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.views.ImageSpan
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Emits three blocks in order: a white card with the heading and the plan controls, then the
 * collapsible rules note, then the advanced settings links.
 */
fun ViewContainer<*, *>.renderArrangementForm(m: LearningController) {
    val c = m.parentLibrary.configuration
    View {
        attr {
            borderRadius(22f)
            backgroundColor(Color.WHITE)
            paddingTop(18f)
        }
        Text {
            attr {
                text(if (c.vocabulary) "每天学几个新词？" else "从哪一课开始学？")
                fontSize(17f)
                fontWeightBold()
                color(Design.parentInk)
                // The 20 or 16 left margin at the 768 width breakpoint is the same left padding
                // arrangementRow uses, so the heading lines up with the row titles below it.
                marginLeft(if (pager.pageData.pageViewWidth >= 768f) 20f else 16f)
                marginRight(16f)
            }
        }
        if (!c.vocabulary) {
            val lessons = c.lessons
            // indexOfFirst returns -1 when no lesson matches the saved start ID, and
            // coerceAtLeast(0) then picks the first lesson. getOrNull yields null only for an
            // empty lesson list, and orEmpty turns that into an empty value. A match at index 2 is
            // shown with the prefix 3.
            val index = lessons.indexOfFirst { it.optString("") == c.arrangement.optString("startLessonID") }.coerceAtLeast(0)
            val lesson = lessons.getOrNull(index)
            val value = lesson?.let { "${index + 1}${it.optString("title")}" }.orEmpty()
            arrangementPicker(c, "lesson", "从哪一课开始学", "学完自动接着下一课", value, max = 220f)
        } else {
            // For vocabulary courses the new-word limit may go down to 0, matching the review-only
            // hint, while the review limit below starts at 1.
            arrangementRow("每天最多新词", "设为 0 就只复习") {
                configurationNumberPill(c, "new", "每天最多新词", "", 0L, 9007199254740991L, 5, true)
            }
            arrangementDivider()
            arrangementRow("每天最多复习", "到期该复习的旧词") {
                configurationNumberPill(c, "words", "每天最多复习", "", 1L, 9007199254740991L, 5, true)
            }
        }
    }
    val rulesSummary: String
    val rulesText: String
    if (c.vocabulary) {
        // The summary is built from the saved "words" number. If that number does not parse as a
        // Long, 20 is used instead.
        rulesSummary = ParentCoursePlan.vocabularyReviewRule(c.number("words").toLongOrNull() ?: 20L)
        rulesText = ParentCoursePlan.vocabularyRuleDetails.joinToString("")
    } else {
        rulesSummary = "每天一课，学完自动接着下一课。哪天没学也不会跳课。"
        rulesText = "教材、练习和挑战始终对应当前课时。没学完可跨天继续，完成当天算一课；休息多久都不跳课、不累积补课。下一课次日开放，也可由家长今天增加一课。学过的内容可随时回看和自由练习。"
    }
    // Break the rule text into separate bullet items, dropping blank pieces.
    val rules = rulesText.split(*charArrayOf()).filter { it.isNotBlank() }.map { it + "" }
    arrangementRules(c, rulesSummary, rules)
    renderCourseAdvancedLinks(m)
}

/**
 * On the parentArrangement page the intro block gets a 24 top margin and an extra bold line. On
 * other pages it gets an 8 top margin and only the hint line.
 */
fun ViewContainer<*, *>.renderCourseAdvancedLinks(m: LearningController) {
    val c = m.parentLibrary.configuration
    View {
        attr { marginTop(if (m.parent.page == "parentArrangement") 24f else 8f); marginBottom(12f); marginLeft(4f); marginRight(4f) }
        if (m.parent.page == "parentArrangement") Text { attr { text(""); fontSize(13f); fontWeightBold(); color(Design.parentSoft) } }
        Text { attr { text("默认已经调好，大多数家庭不用改。"); fontSize(13.5f); color(Design.parentSoft); marginTop(2f) } }
    }
    // State for the currently selected course. Every nested object below is read optionally, so a
    // missing object falls through to a default rather than failing.
    val rec = m.courseState(m.parentLibrary.selectedID)
    parentPanel {
        // Only lesson courses get the review-delay link and its divider. Vocabulary courses start
        // the panel with the speedrun link.
        if (!c.vocabulary) {
            val settings = rec.optJSONObject("learningSettings")
            val independent = settings?.optJSONObject("independentReview")
            // The delay is taken from the first source that works. First is
            // learningSettings.independentReview.delayDays, read through toString so a number or a
            // numeric string both parse. Next is the content reviewPolicy delayDays, which
            // defaults to 1, and last is a plain 1. For example, "3" gives 3, and no settings with
            // no reviewPolicy gives 1.
            val delay = independent?.opt("delayDays")?.toString()?.toIntOrNull() ?: c.content.optJSONObject("reviewPolicy")?.optInt("delayDays", 1) ?: 1
            courseAdvancedLink("", "$delay") {
                c.open("parentReviewSettings")
            }
            arrangementDivider()
        }
        val speedrun = rec.optJSONObject("speedrunStatus")
        val speedrunSummary = ParentCoursePlan.speedrunSummary(speedrun?.optJSONObject("settings"), c.vocabulary)
        courseAdvancedLink("", speedrunSummary) { c.open("parentSpeedrunSettings") }
        val profiles = c.profiles()
        // The input link appears only when at least one profile exists. Each profile is summarised
        // from the first saved rule whose "profile" equals it, or null if none does, plus that
        // profile's default mode.
        if (profiles.isNotEmpty()) {
            val rules = rec.optJSONObject("inputSettings")?.let { objects(it, "rules") }.orEmpty()
            val defaults = c.defaultInputModes()
            val summary = profiles.joinToString("") { profile ->
                ParentCoursePlan.inputSummary(profile, rules.firstOrNull { it.optString("profile") == profile }, defaults[profile])
            }
            arrangementDivider()
            courseAdvancedLink("", summary) {
                c.open("parentInputSettings")
            }
        }
    }
}

/**
 * The whole row is one button whose accessibility label joins the title and subtitle. The text
 * column flexes to push the trailing symbol to the right edge.
 */
private fun ViewContainer<*, *>.courseAdvancedLink(title: String, subtitle: String, onOpen: () -> Unit) {
    View {
        attr {
            minHeight(60f)
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(8f)
            paddingBottom(8f)
            flexDirectionRow()
            alignItemsCenter()
            accessibility("$title$subtitle")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr { flex(1f); marginRight(12f) }
            systemText(title, 16f, Design.parentInk, fontWeight = 600)
            Text { attr { text(subtitle); fontSize(12.5f); color(Design.parentSoft); marginTop(2f) } }
        }
        symbol("", 14f, Design.parentFaint)
        event { click { onOpen() } }
    }
}


fun ViewContainer<*, *>.renderReviewForm(m: LearningController) {
    val c = m.parentLibrary.configuration
    parentCallout("学过的内容过几天会忘。复习就是到时候再考一次，", bold = "每天最多一轮", tail = "，答对同样得积分。")
    // A review delay is used only when it is positive. A value of 0 or a missing value falls back
    // to the content reviewPolicy delayDays, then to 1. For example, a review delay of 0 with a
    // policy of 2 shows 2.
    val delay = c.review.optInt("delayDays", 0).let { if (it > 0) it else c.content.optJSONObject("reviewPolicy")?.optInt("delayDays", 1) ?: 1 }
    val delayText = "$delay"
    // Both flags must hold. When either is false, the trigger is marked disabled for accessibility
    // and taps on it do nothing.
    val editable = c.editable && c.supportsReviewCount
    parentPanel {
        View {
            attr { padding(18f) }
            systemText("学完多久后第一次复习？", 17f, Design.parentInk, true)
            View {
                attr {
                    marginTop(12f)
                    maxWidth(480f)
                    minHeight(52f)
                    borderRadius(16f)
                    backgroundColor(Design.parentPaper)
                    paddingLeft(16f)
                    paddingRight(16f)
                    flexDirectionRow()
                    alignItemsCenter()
                    accessibility("学完多久后第一次复习，$delayText")
                    accessibilityRole(AccessibilityRole.BUTTON)
                    setProp("dengkeAccessibilityDisabled", !editable)
                    // The focus ID is derived from the same "delay" kind that the click passes to
                    // choose.
                    setProp("dengkeAccessibilityFocusID", configurationChoiceTriggerFocusID("delay"))
                }
                Text { attr { text(delayText); fontSize(16f); fontWeight600(); color(Design.parentInk); flex(1f); marginRight(8f) } }
                symbol("", 12f, Design.parentSoft)
                event {
                    click {
                        // The frame of this trigger view is handed to choose. The cast assumes the
                        // pager is a LearningPage and throws ClassCastException if it is not.
                        if (editable) c.choose("delay", (pager as LearningPage).parentFieldFrame(this@View))
                    }
                }
            }
        }
    }
    arrangementRules(c, "题不够时有几道出几道；答对了，下次复习隔得更久。", listOf("跨天答对会逐步延长复习间隔，最长 30 天；答错后隔 1 天。", "修改首次间隔仅影响之后的学习和新任务，已有复习日期和已开始任务保留。", "复习沿用这门课答对一题的分数，可在「答对一题得几分」中修改。", "答错或看答案得 0 分，不扣已有积分。自由复习不限次数、不计分。"))
}

/**
 * The lead span is always shown. The bold and tail spans are added only when they are non-empty.
 */
fun ViewContainer<*, *>.parentCallout(lead: String, bold: String = "", tail: String = "") {
    View {
        attr { padding(16f); borderRadius(18f); backgroundColor(Design.parentMintSoft); marginBottom(16f) }
        RichText {
            attr { fontSize(14f); lineSpacing(4f); color(Design.parentInk) }
            Span { text(lead) }
            if (bold.isNotEmpty()) Span { text(bold); fontWeightBold() }
            if (tail.isNotEmpty()) Span { text(tail) }
        }
    }
}

/**
 * The title and detail column takes the free width, and the control lambda is drawn last at the
 * right. A null detail leaves out the second line, and verticalPadding sets both the top and
 * bottom padding.
 */
fun ViewContainer<*, *>.arrangementRow(title: String, detail: String?, verticalPadding: Float = 14f, control: ViewContainer<*, *>.() -> Unit) {
    View {
        attr {
            minHeight(56f)
            paddingLeft(if (pager.pageData.pageViewWidth >= 768f) 20f else 16f)
            paddingRight(16f)
            paddingTop(verticalPadding)
            paddingBottom(verticalPadding)
            flexDirectionRow()
            alignItemsCenter()
        }
        View {
            attr { flex(1f); marginRight(16f) }
            Text { attr { text(title); fontSize(15f); fontWeight600(); color(Design.parentInk) } }
            if (detail != null) Text { attr { text(detail); fontSize(12f); lineSpacing(2f); color(Design.parentSoft); marginTop(2f) } }
        }
        control()
    }
}

/**
 * The picker is enabled by editable, and its kind string is what choose receives together with the
 * tapped frame.
 */
private fun ViewContainer<*, *>.arrangementPicker(c: LearningCourseConfiguration, kind: String, title: String, detail: String, value: String, max: Float = 220f) {
    arrangementRow(title, detail) {
        parentPickerPill(title, value, c.editable, max) { c.choose(kind, it) }
    }
}

fun ViewContainer<*, *>.parentPickerPill(title: String, value: String, enabled: Boolean, max: Float = 220f, open: (Frame) -> Unit) {
    View {
        // About 58% of the usable page width, never narrower than 80.
        val readableWidth = ((pager.pageData.pageViewWidth.coerceAtMost(720f) - 72f) * 0.58f).coerceAtLeast(80f)
        // An empty value adds nothing to the accessibility label beyond the title. A disabled pill
        // is drawn at 0.45 opacity.
        attr { minHeight(44f); maxWidth(minOf(max, readableWidth)); justifyContentCenter(); opacity(if (enabled) 1f else 0.45f); accessibility("$title${value.ifEmpty { "" }}"); accessibilityRole(AccessibilityRole.BUTTON) }
        View {
            attr {
                minHeight(36f)
                borderRadius(24f)
                paddingLeft(14f)
                paddingRight(10f)
                flexDirectionRow()
                alignItemsCenter()
                // An empty value switches the pill to the paper background and the faint text
                // colour.
                backgroundColor(if (value.isEmpty()) Design.parentPaper else Design.parentMintSoft)
            }
            // The 39 subtracted here equals the 14 and 10 side padding, the 4 margin and the
            // 11-point symbol, so long text is cut to one line before it reaches the arrow. The
            // width never goes below 1.
            Text { attr { text(value.ifEmpty { "" }); fontSize(14f); fontWeight600(); lines(1); color(if (value.isEmpty()) Design.parentFaint else Design.parent); maxWidth((minOf(max, readableWidth) - 39f).coerceAtLeast(1f)) } }
            View { attr { marginLeft(4f) }; symbol("", 11f, Design.parent) }
        }
        // The pill still receives taps when disabled but ignores them. When enabled it reports its
        // own frame to the caller's open callback.
        event { click { if (enabled) open((pager as LearningPage).parentFieldFrame(this@View)) } }
    }
}

fun ViewContainer<*, *>.arrangementDivider() {
    View { attr { height(0.5f); backgroundColor(Design.parentLine) } }
}

/**
 * Connects the configuration's rulesExpanded flag and toggleRules method to the generic rule note.
 */
internal fun ViewContainer<*, *>.arrangementRules(c: LearningCourseConfiguration, summary: String, items: List<String>) {
    parentRuleNote(c.rulesExpanded, items, summary, c::toggleRules)
}

/**
 * The summary and the toggle form one tappable rich text whose accessibility label joins whichever
 * of summary and action is non-empty. The bullet items are built only while expanded is true.
 */
fun ViewContainer<*, *>.parentRuleNote(expanded: Boolean, items: List<String>, summary: String = "", toggle: () -> Unit) {
    val action = if (expanded) "收起详细规则" else "展开详细规则"
    View {
        attr { marginLeft(4f); marginRight(4f); marginTop(10f) }
        RichText {
            attr {
                fontSize(12.5f)
                lineSpacing(3f)
                minHeight(32f)
                color(Design.parentSoft)
                accessibility(listOf(summary, action).filter { it.isNotEmpty() }.joinToString(""))
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            // The trailing space keeps the summary apart from the toggle span that follows it.
            if (summary.isNotEmpty()) Span { text("$summary ") }
            Span { text(if (expanded) "" else ""); fontWeight600(); color(Design.parent) }
            ImageSpan { src(if (expanded) "" else ""); size(10f, 10f); tintColor(Design.parent) }
            event { click { toggle() } }
        }
        if (expanded) {
            items.forEach { item ->
                View {
                    attr { flexDirectionRow(); alignItemsFlexStart(); marginTop(6f) }
                    // A 4 by 4 dot with radius 2 is a circle, and the 7 top margin drops it to the
                    // middle of the first text line.
                    View { attr { size(4f, 4f); borderRadius(2f); backgroundColor(Design.parentFaint); marginTop(7f); marginRight(8f) } }
                    Text { attr { text(item); fontSize(12.5f); lineSpacing(3f); color(Design.parentSoft); flex(1f) } }
                }
            }
        }
    }
}

/**
 * The usesSaveBar check runs before vbind, so it is evaluated when this function runs and not on
 * each inputVersion change. Inside vbind, the scoring page gets the plan bar with a recalculation
 * note. The three settings pages get the plain plan bar, and every other page gets the compact
 * bar.
 */
fun ViewContainer<*, *>.renderArrangementSaveBar(m: LearningController, width: Float = parentDetailBodyWidth(pager.pageData.pageViewWidth), inputVersion: () -> Int) {
    val c = m.parentLibrary.configuration
    if (!c.usesSaveBar) return
    vbind(inputVersion) {
    if (m.parent.page == "parentScoring") {
        parentPlanSaveBar(c, width, "保存后，今天的积分按新分数重算，孩子不用重做。")
        return@vbind
    }
    if (m.parent.page in listOf("parentReviewSettings", "parentSpeedrunSettings", "parentInputSettings")) {
        parentPlanSaveBar(c, width)
        return@vbind
    }
    // The compact bar appears only when there are unsaved edits or a recent save to confirm.
    if (!c.dirty && !c.saved) return@vbind
    View {
        attr {
            width(width)
            alignSelfCenter()
            paddingTop(16f)
            paddingBottom(12f)
            backgroundColor(Design.parentPaper)
        }
        View {
            attr {
                padding(8f)
                paddingLeft(16f)
                minHeight(60f)
                borderRadius(20f)
                // The dirty state shows a white card with a shadow, a discard action and a save
                // action. The saved state shows a mint card with a symbol and savedMessage.
                backgroundColor(if (c.dirty) Color.WHITE else Design.parentMintSoft)
                flexDirectionRow()
                alignItemsCenter()
                if (c.dirty) boxShadow(BoxShadow(0f, 10f, 15f, Design.parentInk.opacity(0.18f)))
            }
            if (c.dirty) {
                Text { attr { text("有未保存的修改"); fontSize(14f); fontWeight600(); color(Design.parentInk); flex(1f) } }
                View {
                    attr { minHeight(44f); paddingLeft(12f); paddingRight(12f); allCenter(); opacity(if (c.editable) 1f else 0.4f); accessibility(""); accessibilityRole(AccessibilityRole.BUTTON) }
                    Text { attr { text(""); fontSize(14f); fontWeight600(); color(Design.parentSoft) } }
                    event { click { c.discard() } }
                }
                View {
                    attr {
                        minHeight(44f)
                        paddingLeft(20f)
                        paddingRight(20f)
                        marginLeft(12f)
                        borderRadius(24f)
                        allCenter()
                        // canSave sets both the fill of the save button and its text colour.
                        backgroundColor(if (c.canSave()) Design.parentDeep else Design.parentInk.opacity(0.1f))
                        accessibility("")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    Text { attr { text(""); fontSize(15f); fontWeight600(); color(if (c.canSave()) Color.WHITE else Design.parentFaint) } }
                    event { click { c.save() } }
                }
            } else {
                symbol("", 16f, Design.parent)
                Text { attr { text(c.savedMessage); fontSize(14f); fontWeight600(); color(Design.parent); flex(1f); textAlignCenter(); marginLeft(8f) } }
            }
        }
    }
    }
}

/**
 * Unlike the compact bar, this bar is always drawn once called. Its message line shows
 * savedMessage when saved and not dirty, otherwise the optional message, and nothing when that
 * message is null.
 */
private fun ViewContainer<*, *>.parentPlanSaveBar(c: LearningCourseConfiguration, barWidth: Float, message: String? = null) {
    View {
        attr { width(barWidth); alignSelfCenter(); paddingTop(12f); paddingBottom(16f); backgroundColor(Design.parentPaper) }
        val saved = c.saved && !c.dirty
        (if (saved) c.savedMessage else message)?.let { text ->
            Text { attr { text(text); fontSize(12.5f); lineSpacing(3f); color(if (saved) Design.parent else Design.parentSoft); marginBottom(10f) } }
        }
        View {
            attr { flexDirectionRow(); alignItemsCenter() }
            // Discard is offered only while there are unsaved edits. Its accessibility disabled
            // flag follows editable.
            if (c.dirty) View {
                attr { minHeight(52f); paddingLeft(16f); paddingRight(16f); marginRight(8f); allCenter(); accessibility(""); accessibilityRole(AccessibilityRole.BUTTON); setProp("dengkeAccessibilityDisabled", !c.editable) }
                systemText("", 15f, Design.parentSoft, fontWeight = 600)
                event { click { c.discard() } }
            }
            // canSave is read once per build. It then drives the button colour, the accessibility
            // disabled flag and the click guard together.
            val canSave = c.canSave()
            View {
                attr { flex(1f); minHeight(52f); borderRadius(26f); allCenter(); backgroundColor(if (canSave) Design.parentDeep else Design.parentInk.opacity(0.1f)); accessibility(""); accessibilityRole(AccessibilityRole.BUTTON); setProp("dengkeAccessibilityDisabled", !canSave) }
                systemText("", 17f, if (canSave) Color.WHITE else Design.parentFaint, true)
                event { click { if (canSave) c.save() } }
            }
        }
    }
}
