/*
 * Renders the answer area for an item on the learning page. It first works out the layout width,
 * whether reading materials exist, the grade and a disabled flag from m. It then passes control to
 * the first specialised renderer that matches, in this order: handwriting notice, structured
 * interaction, math, text, then word order. Only when none of these apply does it draw the option
 * list. Each option row reads the shared selection in m and calls back into m on click.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

// Answer area of a learning question: picks the feedback state, chooses the answer
// widget for the question type, and draws the option list.
internal fun ViewContainer<*, *>.renderQuestionAnswers(m: LearningController, q: JSONObject) {
    // wide comes from the page's view width through quizWide and sets every size choice below, for
    // example row padding of 26 versus 18 and a badge of 40 versus 32.
    val wide = quizWide(m, pager.pageData.pageViewWidth)
    // On the practice screen the materials come from the current practice set; on other screens
    // they come from the "materials" array of the displayed task, and readingMaterials pairs them
    // with q.
    val materials = readingMaterials(
        q,
        if (m.screen == "practice") m.currentPracticeMaterials() else m.displayTask().objects("materials")
    )
    val hasMaterials = materials.isNotEmpty()
    // When materials are present, the option font follows the reader's chosen text size; otherwise
    // it is fixed at 24 on wide layouts and 18 on narrow ones.
    val optionFont = if (materials.isNotEmpty()) m.readingControls.textSize.optionPoints(wide) else if (wide) 24f else 18f
    // grade stays null until there is feedback. On task it is the trial result's firstCorrect. On
    // practice it is the "correct" flag of the result row whose questionIndex equals
    // practiceIndex, where a row without the key counts as -1. Elsewhere it is reviewFeedback's
    // firstCorrect. The option styling below treats null as ungraded.
    val grade = if (m.screen == "task" && m.trialResult() != null) {
        m.trialResult()?.optBoolean("firstCorrect")
    } else if (m.screen == "practice") {
        m.practiceResultRows().firstOrNull { it.optInt("questionIndex", -1) == m.practiceIndex }?.optBoolean("correct")
    } else {
        m.reviewFeedback?.optBoolean("firstCorrect")
    }
    // Input is blocked once a task has a trial result, while question images are not ready, while
    // m is busy or pending, and while any practice or review feedback is showing.
    val disabled = (m.screen == "task" && m.trialResult() != null) || !m.questionImagesReady() || m.busy || m.pending || m.practiceFeedback.isNotEmpty() || m.reviewFeedback != null
    // Items that require handwriting show a notice card instead of inputs, but only while
    // ungraded, so graded items still render their answers below.
    if (m.questionRequiresHandwriting(q) && grade == null) {
        card(Design.sunSoft) { label(this, "这道题要求使用手写板。请在已支持的设备继续，或请家长调整答题输入设置。", 16f) }
        return
    }
    // Each check returns early, so an item with an "interaction" key takes the structured path
    // even if it also has "math" or a "type".
    if (q.has("interaction")) {
        renderStructuredAnswer(this, m, q, disabled)
        return
    }
    // Math items use the math renderer unless answersMathAsText holds for them, in which case they
    // fall through to the type checks.
    if (q.has("math") && !answersMathAsText(q)) {
        renderMathAnswer(this, m, q, disabled)
        return
    }
    if (q.optString("type") == "text") {
        renderQuizTextAnswer(this, m, q, wide, disabled, grade)
        return
    }
    if (q.optString("type") == "wordOrder") {
        renderWordOrder(m, q, disabled, grade)
        return
    }
    // Practice reads the expected answer directly from q. Task and review take it from the trial
    // result, or from reviewFeedback when there is no trial result.
    val feedback = if (m.screen == "practice") q.optJSONObject("answer") else {
        (m.trialResult() ?: m.reviewFeedback)?.optJSONObject("answer")
    }
    val options = q.objects("options")
    // Selection is looked up in m.selected by the option's "id", so two options with the same id
    // are highlighted together.
    options.forEachIndexed { index, option ->
        val id = option.optString("id")
        val selected = m.selected.contains(id)
        View {
            // Once graded: correct options are marked, a wrong pick is flagged, the rest fade out.
            val correctOption = grade != null && (feedback?.let { strings(it, "optionIDs") } ?: emptyList()).contains(id)
            val wrongSelected = grade != null && selected && !correctOption
            val faded = grade != null && !correctOption && !wrongSelected
            // marked decides whether the border and badge use the accent colour; an option that is
            // selected but not yet graded is marked in forest.
            val marked = correctOption || wrongSelected || selected
            val accent =
                when {
                    wrongSelected -> Design.coral
                    correctOption -> Design.ok
                    else -> Design.forest
                }
            attr {
                flexDirectionRow()
                alignItemsCenter()
                paddingLeft(if (wide) 26f else 18f)
                paddingRight(if (wide) 26f else 18f)
                paddingTop(if (wide) (if (hasMaterials) 22f else 26f) else 18f)
                paddingBottom(if (wide) (if (hasMaterials) 22f else 26f) else 18f)
                borderRadius(22f)
                // Every row except the last gets a bottom gap, so a single option has no trailing
                // margin.
                marginBottom(if (index < options.lastIndex) (if (wide) 16f else 12f) else 0f)
                backgroundColor(
                    when {
                        correctOption -> Design.okSoft
                        wrongSelected -> Design.coralSoft
                        selected -> Design.mintSoft
                        faded -> Color(0x99FFFFFF)
                        else -> Color.WHITE
                    }
                )
                border(Border(2f, BorderStyle.SOLID, if (marked) accent else Color.TRANSPARENT))
                accessibilityRole(AccessibilityRole.BUTTON)
                // The spoken label is the option text, with a selected suffix added only when the
                // option is selected.
                accessibility("${option.optString("text")}${if (selected) "，已选择" else ""}")
            }
            View {
                attr {
                    size(if (wide) 40f else 32f, if (wide) 40f else 32f)
                    borderRadius(if (wide) 20f else 16f)
                    border(Border(2f, BorderStyle.SOLID, if (marked) accent else Color(0x9998A39C)))
                    backgroundColor(if (marked) accent else Color.TRANSPARENT)
                    allCenter()
                    marginRight(16f)
                }
                // The badge shows an image only when marked: the first image for a wrong pick, the
                // second for correct or plainly selected options.
                if (marked) {
                    symbol(
                        this,
                        if (wrongSelected) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC"
                        else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                        if (wide) 20f else 16f,
                        Color.WHITE,
                    )
                }
            }
            View {
                // glyphs holds the text view so the container's layout callback below can limit
                // its width.
                lateinit var glyphs: TextView
                attr { flex(1f) }
                Text {
                    glyphs = this
                    attr {
                        text(option.optString("text"))
                        fontSize(optionFont)
                        lineSpacing(if (wide) 6f else 4f)
                        fontFamily("PlusJakartaSans-SemiBold")
                        fontWeightSemiBold()
                        color(if (wrongSelected) Design.coral else if (faded) Design.faint else Design.ink)
                        alignSelfFlexStart()
                    }
                }
                // Once the container reports a positive width, the text's maxWidth is set to that
                // width so long option text wraps inside the row; zero-width frames from early
                // layout are ignored.
                event { layoutFrameDidChange { frame -> if (frame.width > 0f) glyphs.attr { maxWidth(frame.width) } } }
            }
            // Clicks do nothing while disabled. Otherwise the option is selected. A singleChoice
            // item with no "materialIDs" is then submitted at once, through submitFreePractice on
            // practice and submit elsewhere; all other items are only selected here.
            event { click { if (!disabled) { m.selectOption(id); if (q.optString("type") == "singleChoice" && strings(q, "materialIDs").isEmpty()) if (m.screen == "practice") m.submitFreePractice() else m.submit() } } }
        }
    }
}
