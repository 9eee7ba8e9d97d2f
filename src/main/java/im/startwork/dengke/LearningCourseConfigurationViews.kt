/*
 * Builds the parent-facing course arrangement screens in a Kuikly view tree, plus a one-line text
 * summary of a course's arrangement. renderCourseConfiguration switches on m.parent.page. For the
 * arrangement page it picks a vocabulary, scheduled-unit or lesson-sequence form from flags on
 * m.parentLibrary.configuration. The rows read values from that configuration's JSON objects and
 * send edits back through its choose, toggleDay, toggleLock and open methods. arrangementSummary
 * instead reads the course's learningSettings from m.courseState, so it can differ from the values
 * being edited on screen.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Switch
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Draws one tappable navigation row: an icon badge, a title with a subtitle, and a trailing image.
 * When first is false, a divider is drawn above the row, so callers stacking several links in one
 * panel pass false for every row that follows another.
 */
fun ViewContainer<*, *>.parentCourseDetailLink(
    title: String,
    image: String,
    subtitle: String,
    first: Boolean = true,
    action: () -> Unit
) {
    if (!first) configDivider()
    View {
        attr {
            // Screen readers hear only the title, not the subtitle.
            flexDirectionRow(); alignItemsCenter(); padding(16f); accessibility(title)
        }
        View {
            attr {
                size(36f, 36f); borderRadius(12f); backgroundColor(Design.parentMintSoft)
                allCenter(); marginRight(14f)
            }
            symbol(image, 19f, Design.parent)
        }
        // flex(1f) lets the text column take the leftover width, which keeps the trailing image
        // pinned to the right edge.
        View {
            attr { flex(1f); marginRight(10f) }
            Text {
                attr {
                    text(title); fontSize(15f); fontWeightSemiBold(); color(Design.parentInk)
                }
            }
            Text {
                attr {
                    text(subtitle); fontSize(13f); color(Design.parentSoft); marginTop(4f)
                }
            }
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            14f, Design.parentFaint
        )
        // The whole row is the click target, and it has no enabled check, so action runs on every
        // tap.
        event { click { action() } }
    }
}

/**
 * Returns a placeholder until configuration.ready is true. Vocabulary is checked before scheduled,
 * so a course with both flags gets the word-count summary.
 */
fun arrangementSummary(m: LearningController): String {
    val library = m.parentLibrary
    val configuration = library.configuration
    if (!configuration.ready) return "正在查看学习安排…"
    // A missing learningSettings object falls back to an empty one, so every opt* call below
    // returns its default: 5 new words, 20 reviews and lockFollowingLessons true.
    val settings = m.courseState(library.selectedID).optJSONObject("learningSettings") ?: obj()
    if (configuration.vocabulary) {
        // Example: settings {"recommendedNewWords":8} produce "新词最多 8 个 · 复习最多 20 个".
        return "新词最多 ${settings.optInt("recommendedNewWords", 5)} 个 · 复习最多 ${settings.optInt("dailyReviewWords", 20)} 个"
    }
    if (configuration.scheduled) {
        val schedule = settings.optJSONObject("schedule") ?: obj()
        // If no unit id matches schedule.unitID, unit is null, the title becomes empty and the
        // result starts with " · ".
        val unit = configuration.units.firstOrNull { it.optString("id") == schedule.optString("unitID") }
        // This uses exact list equality, so only [1..7] and [1..5] in that order get the short
        // labels. Any other list is named day by day, and numbers outside 1–7 are dropped.
        // Example: [1,3,6] gives "周一、周三、周六".
        val days = when (val ints = schedule.learningWeekdays()) {
            listOf(1, 2, 3, 4, 5, 6, 7) -> "每天"
            listOf(1, 2, 3, 4, 5) -> "周一至周五"
            else -> ints.mapNotNull { mapOf(1 to "周一", 2 to "周二", 3 to "周三", 4 to "周四", 5 to "周五", 6 to "周六", 7 to "周日")[it] }.joinToString("、")
        }
        return "${unit?.optString("title").orEmpty()} · $days"
    }
    // indexOfFirst returns -1 when startLessonID matches no lesson. coerceAtLeast(0) turns that
    // into lesson 1, and an index of 2 reads "从第 3 课开始".
    val index = configuration.lessons.indexOfFirst { it.optString("id") == settings.optString("startLessonID") }
    return "从第 ${index.coerceAtLeast(0) + 1} 课开始 · " + if (settings.optBoolean("lockFollowingLessons", true)) "按顺序开放课时" else "自由选择后续课时"
}

/**
 * Every page starts with the same 24f spacer, and a page name not listed below renders only that
 * spacer.
 */
fun ViewContainer<*, *>.renderCourseConfiguration(m: LearningController) {
    val configuration = m.parentLibrary.configuration
    View { attr { height(24f) } }
    when (m.parent.page) {
        "parentArrangement" -> {
            parentPanel {
                // The same three-way choice as arrangementSummary: vocabulary first, then
                // scheduled, otherwise lesson-sequence.
                if (!configuration.vocabulary) {
                    if (configuration.scheduled) {
                        // These values come from configuration.arrangement, not from courseState
                        // as in arrangementSummary.
                        val schedule = configuration.arrangement.optJSONObject("schedule")
                        val unit = configuration.units.firstOrNull { it.optString("id") == schedule?.optString("unitID") }
                        configPicker("正在学的单元", unit?.optString("title").orEmpty(), configuration.editable) { configuration.choose("unit") }
                        configDivider()
                        // customDays wins, then an exact full week. Any other day list is labelled
                        // as workdays.
                        configPicker("学习日", when {
                            configuration.customDays -> "自选星期"
                            configuration.days() == listOf(1, 2, 3, 4, 5, 6, 7) -> "每天"
                            else -> "工作日（周一至周五）"
                        }, configuration.editable) { configuration.choose("days") }
                        if (configuration.customDays) {
                            for ((index, label) in listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日").withIndex()) {
                                // index + 1 maps Monday to 1 through Sunday to 7. A day's toggle
                                // is disabled when that day is the only one selected, so the UI
                                // cannot clear the last learning day.
                                configToggle(label, configuration.days().contains(index + 1), configuration.editable && configuration.days() != listOf(index + 1)) { configuration.toggleDay(index + 1) }
                            }
                        }
                    } else {
                        // Falls back to position 0 when the start lesson isn't found. getOrNull
                        // keeps an empty lessons list from throwing and shows "第 1 节 · " with no
                        // title.
                        val position = configuration.lessons.indexOfFirst { it.optString("id") == configuration.arrangement.optString("startLessonID") }.coerceAtLeast(0)
                        configPicker("学习起点", "第 ${position + 1} 节 · ${configuration.lessons.getOrNull(position)?.optString("title").orEmpty()}", configuration.editable) { configuration.choose("lesson") }
                        configDivider()
                        // The default of true matches the default arrangementSummary uses for the
                        // same key.
                        configToggle("锁定后续课时", configuration.arrangement.optBoolean("lockFollowingLessons", true), configuration.editable) { configuration.toggleLock() }
                    }
                } else {
                    configNumber(configuration, "new", "每日最多新词", 0L)
                    configDivider()
                    configNumber(configuration, "words", "每日最多复习", 1L)
                }
            }
            parentPanel {
                // The review link appears only for non-vocabulary courses.
                if (!configuration.vocabulary) parentCourseDetailLink("复习安排", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF34vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ9YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII=",
                    "每日题量与首次复习间隔") {
                    configuration.open("parentReviewSettings")
                }
                // Passing configuration.vocabulary as first draws a divider exactly when the
                // review link was drawn above this row.
                parentCourseDetailLink("速通出题设置", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADaElEQVR4nO3ajVEaURSG4XMqyNoBViCpIFqBpIKwFQQriFYAVhC2ArUCTQVKBaYDoQLyHh1mnLjAsnvvucvKO3PmmzgxP48wzIgqhzZ2ANrSAWhLrQVaLpdjZigiGTfnJqp6xbqmXKsCJmPuuT73f0/cmarOWZdaBbQFZ1WhqkNxqjVAFXGsOUBHrEutANoB5zWA3P7dbn/RpgB6ZCrh0Ayfqr+3ccmBwPnNDKV61wCNWJeSAtXAsc5U9UGcSgZUE2cBTsa6lQSoJo5VqONLvOUO1ADH+g7QLeuWK1BDnAU4GeuaG1BDHKtQ56eX5QIUAMfKVXUqzkUHAmfEjLmmHQE0Z12LCgTOUETs0dO0O3AGrHvRgALiWLkmeHpZUYAC41hHAM1Z94IDRcC5A2fAJikoUAQc6wKgCZukYECRcKxjVf0riQoCFBFnBk6fTVZjIHAGzA0XowuAJmyyGgGB02fuuYyL0bEmfHpZtYEccGL2IG93zRdgzq6tFtCe47zvictV1ba0nYE6hLPqCaCvbGk7AXUQZ9UFSBP2Q5WBOoxjrX0UVQLqOM5rAJValH7wfZ8Bx8Kn1KL0g6vAMZRHrifdboZPn/2QcmsDyHBKP7FjXanqpZS0FgicSxH5xXW9tY8eaxPQM9OTbjfjTgGas6UpVxpAS6bLLTjDeWLX9lmBKuFYm4Dsk0+4rlUZx9oENGLGXJfaCcdaC2SBZH/QCdeFdsaxtgH1mansP1ItHGsjkAVSxoy4UxH5xu1btXGsrUCx4wvQE5FnLkaNcKw2AI2YMRejM23484xtAHpk+lzocg3wfn5SIHB6EufplWsAHCs10IgZcyHLNRCOlRroQcK+MuYaEMdKBgROxrxwoco1MI6VEmgo4d7PzzUCjpUS6JY555qWayQcKwkQOBnzwjUt14g4ViqgoTR/ehXq8HPTqYBumXOuboU64FipgF6YjKtToU44ljsQOAPmhqtToY44VgqgqYj84HatUGccKwXQC5Nxu1RoAhzLFQicAXPD7VKhiXAsb6AJ85OrWqEJcSxvoGemJ9X6o6qnkjjl3AJoyVRpxtm3Suds0ryB7D/8hdtUa3Asb6CpbH6JbxWO5Q2UMQ9S/j5b63AsV6BVQF3K23ttX7gFNwXGft26kgDtUwegLR2AtvQPeghaWD6YiVAAAAAASUVORK5CYII=",
                    "出题范围、开放条件与题量", configuration.vocabulary) {
                    configuration.open("parentSpeedrunSettings")
                }
                // This row appears only when profiles exist. first is false because the speedrun
                // link always comes before it.
                if (configuration.profiles().isNotEmpty()) parentCourseDetailLink("答题方式", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEZ0lEQVR4nO2bTW7bVhRG7+24RZkVlF5BGXTcRlpB1VGBTtquIMoOmhXEXkE9KtCR7RWYbsaF1RVYWkEYtOO650Uk0ESP7z2KV5QY8AAfvol4H++x9TOQVCaCTIIiTIIiTIIiTIIifHSCHh8fM+pLslHVtfTkoxCElAX1nOSyTUNFVqRE1ku6M0pGC2Iy6leyIDFW5GdVdZ3MaAUhp6CuSC7pVOQFki4lESWjo5ZzSzLSlYrMNfE/aXSCesppWCHoKR1lVIJqOa/Jp6QvL1X1F4kwGkHI+Z76jXxCQlyQUkSczCX5nPi4U9WZRBiFIOQU1J8kJOctmbH0in4H12XUWvySKh77hA5y8oJYsqBek9DT6m/yDQuv6Pfg+gV1RXycaeTD5EkLYrmCSnlBDgkqqHviY66qpQQ4WUH1YilyGioy1w8kMWdJvSI+nvD4im7lJAWxVEF1kdNQkbnWkuo598THRlVziaDkpKiX2kdOQ0XmxBGac4OgBR1EycmQKMe93jg+I22kPOY7BF3TQU5GUKKct2QmW0rxv32ncIGcJR3lJAR1kcNiK7q5ppTukjakYE5FR1FyVOpFO8lpqK8tJV2Sd06IowqqF9xLTkM94w8Ser1xBOe0cTRB9WK95DjqOTFB/5CvQ3PaOIqgeikrObE5/5KvQnNCDC4ocSlLOT8w53d6LwYVlLiUlZy9n1b/ZzBBiUtZyYnOSWUQQVZLWc3pwsEFWS1lNacrBxVktZTVnH04mCCrpazm7MtBBFktZTWnD+aCrJaymtMXU0FWS1nNscBMkNVSVnOsMBFktZTVHEt6C7JaymqONb0EWS1lNecQ7C3IaimrOYdiL0FWS1nNOSSdBVktZTXn0HQSZLWU1ZwhSBZktZTVnKFIEsRSGfVAXLcRXYo5BXVLMtJGdM6QpApyS82knehSzCgoNycjbUTnDE1UEIvlsv3vaSO6FDMK6pZkpI3onGOQIuicek58RJfi+oIapRxHiqAHKhc/T0NLcW1B3ZKMtHGychxKWqkXvCc+blhqQXuprx21HEdM0JJ6RXy8YLFzegeuK6jRy3HEBJUi8oz4OFPPN0S5pqBuSUbaGIUcR6sgFs2oN8THXyxX0O/BNTPZfuU2I22MRo4jJGhBuWV9XLDgknaPy0XkWzKT+M+SRiXHERJ0KSI/Eh9LkstWSC5pjE6OQ4kXBL2hMmJBkhzOfEYNCvd0R7WiZAduNJfwp+cuROVwXkFdkVyGZy3bb7yu6B2U7MANz2T7TtSXDVm0Hd7AeQ9ULsdjzT2e0Tso2YEbLqh70ocb8hMHV3QrnDUTmz9GX+bq+d2GV5CDGy+l/TNQGxtyTc45bC0JcM5MRiool7TXoTvipFxzwFr2gLPWIvIFORYbVc3Fg5JWuPGCupTtD/UbNqQUhJCSwRXdi/qca3IMSW6fBXus6B2URGGBXERykXe/0vMOsoBzZjIw7FNKACUTASZBESZBESZBESZBESZBESZBESZBESZBEf4DKdZvZ/TlKpMAAAAASUVORK5CYII=",
                    "键盘与手写", false) {
                        configuration.open("parentInputSettings")
                    }
            }
            // The footer switches to a confirmation once configuration.saved is true.
            parentCopy(if (configuration.saved) "已保存并应用到今天。" else "修改后点击右上角“保存”。每天最多安排的数量不代表一定会安排这么多。")
            // The hint text follows the same vocabulary, then scheduled, then lesson-sequence
            // order as the form above.
            parentCopy(if (configuration.vocabulary) "复习积压时会减少新词，自由学习随时可用。" else if (configuration.scheduled) "学习日开放新挑战，完成本单元后请切换单元。学一学、练一练随时可用。" else "起点前的课仍可学习，后续课时按锁定设置开放。起点不会补记完成或积分。")
        }
        "parentReviewSettings" -> {
            configCaption("每天复习多少题")
            parentPanel { configNumber(configuration, "review", "每轮最多（题）", 1L, 50L) }
            parentCopy("每天一轮计分，所有课时共用；题量不足时按实际数量出题。")
            parentPanel {
                // A missing, zero or negative delayDays means "follow the course". In that case
                // the course's reviewPolicy.delayDays is shown, defaulting to 1 when either the
                // policy or the field is missing. Example: delay 0 with policy 3 shows "跟随课程（3
                // 天）", and delay 4 shows "4 天".
                val delay = configuration.review.optInt("delayDays", 0)
                val value = if (delay > 0) "$delay 天" else "跟随课程（${configuration.content.optJSONObject("reviewPolicy")?.optInt("delayDays", 1) ?: 1} 天）"
                // Whether the picker can be tapped depends on configuration.editable.
                configPicker("首次复习间隔", value, configuration.editable) { configuration.choose("delay") }
            }
            parentCopy("跨天答对会逐步延长复习间隔，最长 30 天；答错后隔 1 天。修改仅影响之后的学习和新任务，已有复习日期和已开始任务保留。")
            parentCopy("复习沿用本课程的挑战分值，可在“分数设置”中调整。")
        }
        "parentScoring" -> renderScoringForm(m)
        "parentSpeedrunSettings" -> renderSpeedrunForm(m) { 0 }
        "parentInputSettings" -> renderInputSettingsForm(m)
    }
}

/**
 * The 16f left inset lines the divider up with the 16f padding inside the rows.
 */
private fun ViewContainer<*, *>.configDivider() = View { attr { height(1f); marginLeft(16f); backgroundColor(Design.parentMintSoft) } }

/**
 * A label and value row that opens a chooser. When enabled is false the row stays visible but
 * dimmed and ignores taps.
 */
private fun ViewContainer<*, *>.configPicker(title: String, value: String, enabled: Boolean, action: () -> Unit) {
    View {
        // minHeight 56f keeps rows the same height even when the value text is empty.
        attr { minHeight(56f); padding(16f); flexDirectionRow(); alignItemsCenter(); opacity(if (enabled) 1f else 0.45f); accessibility(title) }
        Text { attr { text(title); fontSize(15f); color(Design.parentInk); marginRight(16f) } }
        // flex(1f) with right alignment pushes the value against the trailing image, however long
        // the title is.
        Text { attr { text(value); fontSize(15f); color(Design.parent); flex(1f); textAlignRight(); marginRight(8f) } }
        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADDElEQVR4nO3Y3U0jMRSG4fM7yNoBViCpIFqBpIKwFQQriFYAVhC2ArUCTQVKBaYDoQLyHh1mnLjAsnvvucvKO3PmmzgxP48wzIgqhzZ2ANrSAWhLrQVaLpdjZigiGTfnJqp6xbqmXKsCJmPuuT73f0/cmarOWZdaBbQFZ1WhqkNxqjVAFXGsOUBHrEutANoB5zWA3P7dbn/RpgB6ZCrh0Ayfqr+3ccmBwPnNDKV61wCNWJeSAtXAsc5U9UGcSgZUE2cBTsa6lQSoJo5VqONLvOUO1ADH+g7QLeuWK1BDnAU4GeuaG1BDHKtQ56eX5QIUAMfKVXUqzkUHAmfEjLmmHQE0Z12LCgTOUETs0dO0O3AGrHvRgALiWLkmeHpZUYAC41hHAM1Z94IDRcC5A2fAJikoUAQc6wKgCZukYECRcKxjVf0riQoCFBFnBk6fTVZjIHAGzA0XowuAJmyyGgGB02fuuYyL0bEmfHpZtYEccGL2IG93zRdgzq6tFtCe47zvictV1ba0nYE6hLPqCaCvbGk7AXUQZ9UFSBP2Q5WBOoxjrX0UVQLqOM5rAJValH7wfZ8Bx8Kn1KL0g6vAMZRHrifdboZPn/2QcmsDyHBKP7FjXanqpZS0FgicSxH5xXW9tY8eaxPQM9OTbjfjTgGas6UpVxpAS6bLLTjDeWLX9lmBKuFYm4Dsk0+4rlUZx9oENGLGXJfaCcdaC2SBZH/QCdeFdsaxtgH1mansP1ItHGsjkAVSxoy4UxH5xu1btXGsrUCx4wvQE5FnLkaNcKw2AI2YMRejM23484xtAHpk+lzocg3wfn5SIHB6EufplWsAHCs10IgZcyHLNRCOlRroQcK+MuYaEMdKBgROxrxwoco1MI6VEmgo4d7PzzUCjpUS6JY555qWayQcKwkQOBnzwjUt14g4ViqgoTR/ehXq8HPTqYBumXOuboU64FipgF6YjKtToU44ljsQOAPmhqtToY44VgqgqYj84HatUGccKwXQC5Nxu1RoAhzLFQicAXPD7VKhiXAsb6AJ85OrWqEJcSxvoGemJ9X6o6qnkjjl3AJoyVRpxtm3Suds0ryB7D/8hdtUa3Asb6CpbH6JbxWO5Q2UMQ9S/j5b63AsV6BVQF3K23ttX7gFNwXGft26kgDtUwegLR2AtvQPeghaWD6YiVAAAAAASUVORK5CYII=", 12f, Design.parent)
        // Taps are checked against enabled here, not in the callers, so each action such as
        // configuration.choose runs only when the row is enabled.
        event { click { if (enabled) action() } }
    }
}
