/*
 * Renders a word-ordering quiz and a labelled progress bar for a learning page. renderWordOrder
 * lays out an answer tray, a bank of every option and a reset row, drawing each tile with
 * renderWordOrderTile. Tile taps and the reset row call into the LearningController, whose
 * selected id list decides which tiles appear in the tray and in what order. A grade of null means
 * ungraded, while true or false tints the tray. progress splits a track between a filled and an
 * empty flex child weighted by answered and remaining counts, then adds a rich-text caption.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.RichTextAttr
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * locked turns off every tap in the quiz, and grade only changes the tray's colours and whether
 * the reset row shows.
 */
private fun ViewContainer<*, *>.renderWordOrder(m: LearningController, q: JSONObject, locked: Boolean, grade: Boolean?) {
    val wide = quizWide(m, pager.pageData.pageViewWidth)
    val gap = if (wide) 12f else 10f
    val options = q.objects("options")
    View {
        // The tray keeps a minimum height so it does not collapse when empty, and it wraps tiles
        // onto new rows.
        attr { flexDirectionRow(); flexWrapWrap(); alignItemsFlexStart(); padding(if (wide) 20f else 14f); minHeight(if (wide) 160f else 112f); borderRadius(24f); marginBottom(if (wide) 24f else 16f)
            backgroundColor(if (grade == true) Design.okTint else if (grade == false) Design.coralSoft else Color.WHITE)
            border(Border(2f, BorderStyle.DASHED, if (grade == true) Design.ok else if (grade == false) Design.coral else Color(0x2613231CL))) }
        // When nothing is chosen yet, a hint line fills the tray instead.
        if (m.selected.isEmpty()) View { attr { paddingTop(8f); paddingBottom(8f) }
            Text { attr { text("点下面的块，按顺序排好"); fontSize(if (wide) 18f else 15f); color(Design.faint) } } }
        // Tray tiles follow the order of m.selected, and ids with no matching option are skipped.
        // They pass selected=false and inBank=true, so they are drawn solid unless locked.
        for (id in m.selected) options.firstOrNull { it.optString("id") == id }?.let { renderWordOrderTile(locked, wide, gap, m, it, false, true) }
    }
    View { attr { flexDirectionRow(); flexWrapWrap(); alignItemsFlexStart(); marginBottom(6f) }
        // A chosen option stays in the bank with transparent text, which keeps the bank's layout
        // from shifting.
        for (o in options) renderWordOrderTile(locked, wide, gap, m, o, m.selected.contains(o.optString("id")), false)
    }
    // The reset row shows only before grading and once something is chosen, and its tap does
    // nothing while locked.
    if (grade == null && m.selected.isNotEmpty()) View { attr { flexDirectionRow(); alignItemsCenter(); minHeight(44f); marginBottom(16f); accessibility("重新排") }
        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII=", 16f, Design.soft)
        Text { attr { text("重新排"); fontSize(14f); fontWeightSemiBold(); color(Design.soft); marginLeft(8f) } }
        event { click { if (!locked) m.resetWordOrder() } } }
}

private fun ViewContainer<*, *>.renderWordOrderTile(
    locked: Boolean, wide: Boolean, gap: Float, controller: LearningController,
    option: JSONObject, selected: Boolean, inBank: Boolean
) {
    // Tiles are half opacity when locked or selected. For example, an unlocked bank tile whose id
    // is in m.selected gets dim 0.5.
    val dim = if (!locked && !selected) 1f else 0.5f
    // Tray tiles (inBank) are deep-coloured, a selected bank tile is a faint ink wash, and other
    // bank tiles are white, all scaled by dim.
    val bg = when { inBank -> Design.deep.opacity(dim); selected -> Design.ink.opacity(0.05f * dim); else -> Color.WHITE.opacity(dim) }
    val fg = if (selected) Color.TRANSPARENT else (if (inBank) Color.WHITE else Design.ink).opacity(dim)
    // The width is capped 80 below the page width, so a long option wraps inside the page.
    View { attr { minHeight(44f); maxWidth(pager.pageData.pageViewWidth - 80f); paddingLeft(if (wide) 24f else 16f); paddingRight(if (wide) 24f else 16f); paddingTop(if (wide) 14f else 10f); paddingBottom(if (wide) 14f else 10f)
        marginRight(gap); marginBottom(gap); borderRadius(16f); backgroundColor(bg); accessibility(option.optString("text") + "，" + if (inBank) "移回下面" else "按顺序放上去") }
        Text { attr { text(option.optString("text")); fontSize(if (wide) 24f else 18f); fontFamily("PlusJakartaSans-Bold"); fontWeightBold(); color(fg) } }
        // A selected bank tile ignores taps. A tray tile always forwards its id to selectOption
        // unless locked.
        event { click { if (!locked && (!selected || inBank)) controller.selectOption(option.optString("id")) } }
    }
}

/**
 * Draws a bold 20-size title above a 12-size note.
 */
private fun ViewContainer<*, *>.section(title: String, note: String) {
    label(title, 20f, Design.ink, bold = true)
    label(note, 12f, Design.soft)
}

/**
 * answered defaults to current, but the caption always shows the raw current and total.
 */
fun ViewContainer<*, *>.progress(
    current: Int,
    total: Int,
    points: Int? = null,
    answered: Int = current,
    track: Color = Design.line,
    stacked: Boolean = false,
) {
    // A total of zero or less is treated as 1 so the flex weights stay positive. For example,
    // answered 3 of total 10 gives done 3, a filled weight of 3 and an empty weight of 7, about
    // 30% filled.
    val safeTotal = total.coerceAtLeast(1)
    val done = answered.coerceIn(0, safeTotal)
    View {
        attr {
            if (stacked) flexDirectionColumn() else flexDirectionRow()
            alignItemsCenter()
        }
        val barHeight = if (stacked) 6f else 10f
        View {
            attr {
                // In stacked mode the bar spans the full width above the caption. Otherwise it
                // takes the remaining row width beside it.
                if (stacked) alignSelfStretch().marginBottom(4f) else flex(1f).marginRight(12f)
                height(barHeight)
                borderRadius(barHeight / 2f)
                backgroundColor(track)
                flexDirectionRow()
                // The bar carries this custom prop marking it hidden from accessibility, since the
                // caption text gives the same information.
                setProp("dengkeAccessibilityHidden", true)
            }
            // Each child is added only when its weight is positive, so no zero-flex view is
            // created at 0% or 100%.
            if (done > 0) View {
                attr {
                    flex(done.toFloat())
                    height(barHeight)
                    backgroundColor(Design.forest)
                    borderRadius(barHeight / 2f)
                }
            }
            if (done < safeTotal) View {
                attr {
                    flex((safeTotal - done).toFloat())
                    height(barHeight)
                }
            }
        }
        // The caption joins spans for the current question, the total in faint colour and, when
        // points is given, the points in forest colour.
        RichText {
            attr { progressRichTextAttr(current, total, points, this) }
            Span { text("第 $current 题") }
            Span { text(" · 共 $total 题"); color(Design.faint) }
            if (points != null) Span {
                text(" · 本题 $points 分")
                color(Design.forest)
            }
        }
    }
}

/**
 * Applies only a fixed font size, colour and right margin to the caption.
 */
private fun progressRichTextAttr(current: Int, total: Int, points: Int?, attr: RichTextAttr) {
    attr.fontSize(14f); attr.color(Design.soft); attr.marginRight(12f)
}
