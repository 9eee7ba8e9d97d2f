/*
 * Renders the parent-side screen that withdraws a course's points and clears its progress, plus a
 * recovery panel for an earlier operation whose result is still unconfirmed. Every view reads one
 * shared state object, m.parentLibrary.courseMaintenance, and sends user actions back to it (edit,
 * sendCode, submit, retry, reload, recover, retryRestore), so the views keep no state of their
 * own. The confirmation body picks one of three layouts from that state: a completed screen, an
 * impact preview with a verification form, or a loading line. Controls whose look depends on
 * fast-changing fields (cooldown, canSend, canSubmit, busy) sit inside vbind on the caller's
 * inputVersion, so only those parts rebuild when that counter changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Wraps the body in a container as wide as the parent content viewport minus 40, floored at 1 so a
 * narrow or zero page width never gives a zero or negative width; for example, a 375 viewport
 * gives 335.
 */
fun ViewContainer<*, *>.renderCourseMaintenanceConfirmation(m: LearningController, inputVersion: () -> Int) {
    View {
        attr { width((parentContentViewport(m, getPager().pageData.pageViewWidth) - 40f).coerceAtLeast(1f)) }
        courseMaintenanceConfirmationBody(m, inputVersion)
    }
}

/**
 * The width is computed the same way as in the wrapper so that notes wrap inside it. A completed
 * state returns early after the success screen. A non-null preview adds the impact summary and the
 * verification form. Otherwise only the loading line, the notice and the reload button appear.
 */
private fun ViewContainer<*, *>.courseMaintenanceConfirmationBody(m: LearningController, inputVersion: () -> Int) {
    val state = m.parentLibrary.courseMaintenance
    val width = (parentContentViewport(m, getPager().pageData.pageViewWidth) - 40f).coerceAtLeast(1f)
    // The success message depends on range: "all" reports that every date was withdrawn and
    // progress reset, and any other value reports that only today's activity was withdrawn.
    if (state.completed) {
        View {
            attr { alignItemsCenter(); marginTop(40f) }
            View {
                attr {
                    size(64f, 64f); borderRadius(32f); backgroundColor(Design.mint); allCenter()
                }
                symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQ0bcAuhwuJ6xHTJBrSVX/Ypt9F6CIFeRj/4H0B3uxwwMVcNgLgH5iL3ZooAUc9gqgE/Zihwa7xJeAxxLOaUBoCLvrgnQ8DKgXTQUgg0lvrYNM2QdUrLqtyQOBnfXEeq7d+9t+hHplu6ltO/T8KJg8bUAbg5Gph1z/gBXRnlT2VI8+HkRYB1tRAVbn+QmI1CB+eKUuQHIk6gN3Aqd0TFQoMQcyn4ZPnHF0VUOtaoBUb4l7BUz+XJRCkubQxJb3h3cOCrmgG+WgyNDxtRA95u8ItaUOm3XF+NPTbpPMRt1lUSNNfdTuK0R7oi5p7KD2Oa8HaoPiRTO0s0pCBlDIx+yfV3Ls2DQvZXhtYGPXRDI0xQpwiPXDnIMgPCmFk7G/qMpKc/rhAWM6tfv0+GjuTrvvcGcIs6lyWNHmkt+Bsb7jHJ6F+Z7Knyyf29zTLgeq0JkZlZvTvS6ldrXNFlhqJlyhLWJHUanh0SChDwJy8+Fvh6QK8WRKa0jG6+mU1XF3lDjHcB9g5ydNsb0r0sf3EDBtFI3cOEo6R3K0YkMGxtj2Bm2ZQIOEitrqKq7dVgyVhtlHa6nWAaA7KBDUEoV5OY/cdLkvD7Dc25/3j0jAvwhmiFpCZrEH4N1bb9qH6LqNqhSkYrkL2Q3yN+X5T7tqz6W9Yv6Lbgmv4kJs2OxAzg8uqHLFh7+xybjRfyyizDczAn4NhnLMp5eUTgfxbrUWoydrfwKb8TgJyXpU+tNPHgo9LBhhTC4fc8Y0WOHzZd4ELfh1Gdtkz0xjSUaONKz8mvHdZdd7vIqa0O+ktbCZfv0zRTXNlc1uVx9lX0hyU3ZYqo3+1YDXIwZ06+EGD6sz5U7cRzaJSz0bkkSDNjl1YqY3FW3L+ET/LnHXrP0zmrnhU5tZ+PuGVvqN4v8yl1VhtgHRQ5Cj+Hv9gL4/SjaS4mmNjBIXbdYl28K/uWqWvr1aHUpCJbaRcXa3YWVn2pw6hHkO5BUeuzOg7e8QOyUmnjHCvo3Jl97q1zd9czb4l2e3tE/xvT7YmMrXhZg8U3XEa/hbIaxHcK2uV5u1lr/N2A16D4RCwpvb4vAD+pwpM8Bn4wiC0mD9f0Y6XO5oqUiKmEf2tCzGD8GP22JMTbEdzD0x+WJE4HDK7EkfDG2d2ZyFW54NexcLqX6G1vAGxbb5jV8bHTL+xJ0dRH2mZ0mK5v2QR7AsdTqQ0kVWrV3SLaU9b+nUq2d3XSlVuKEdZL0eNlhD5y1z9w/lJ3Z8+BS+c8LLVv9rCkgUXpo1Q4Ba1O7P6Pbk+qUIZiTp4Wv8w6kxe5Y5yn8ZfqB0WBZ0b4SJ+8a7lTv3N5xEcyCRTQAXtY8wD2lk4B/0uJrF/U6Y5hiW4rSHQwuQZlMT3s2sNZ6M4Ctys59MF3cqFm5l0TxaW2HhmnM97aG4zDZ5rP2pGhWhu4nYdv3m5bOyJfhO5qDm9OoHkrgmNZJUUY5sVdD2cFsM3gkhuYOz6/6hKWFlPbNVFjFHyRjMA2J3lXl6e6bN8iNvrlHqrHMo9CfOq1n9BPkmh4hhP+4x5qNbk+DPDt4GfzdG9V1bZ4xjt1Ui1dNbfY7D9t8kH6Mr4FWIK9ypLTgI2cYUDBq2nIbdd1kdmjDq6+l3iAq8tZ7vJtMMrBYS2ZKGn3ZhTN4cDvxufo/sZvIZmt6X1jq1z+4X2k8d6R1e4BtJ3ZD7y6TqfSUMz5S1Me8fdgyL7KmWkGz6ghVnW5yaDz9Z5hSQdxiP1Ekfq1Gn8Ld7WIl8JjdTCtO5k3OzfxLO2YqcB/0QXT2RqeH+W4vC1Y3n5JzlJ7c5MUeSoM0s8w2rMtA0eQ/6NQ2rdX9g2pXnEUcLoHsv6BvRRvxjxPXwZ8mSdHhoqxq2+Y2m6jQW0mCgs0vkx6L7x1wtPkzrIAg2TYJoHfPwmQJdFbxSUjZSfQBM1gRmpXkVtm0aP3qxPvKmv6SYQ4P1gwXhyhX5fQ9oq4mdHhW3gxs6Z5GzU+Qa5vSA5qRSlqs3rsG2pU1mVnX+vZPvbw=",
                    30f, Design.parent)
            }
            Text { attr { text("已完成"); fontSize(24f); fontWeightBold(); color(Design.parentInk); marginTop(20f) } }
            Text {
                attr {
                    text(if (state.range == "all") "本课程所有日期的所得积分已撤回，学习进度已清空，可以从头开始。" else "本课程今日活动的积分已撤回，作答进度已清空，可以按原题重新做。"); fontSize(14f); color(Design.parentSoft); textAlignCenter(); marginTop(6f); maxWidth(360f)
                }
            }
        }
        // The return keeps the notice and the reload button below from being drawn under the
        // success screen.
        parentAction("完成", primary = true) { state.back() }
        return
    }
    // An empty explanation draws nothing, because courseMaintenanceNote skips empty text.
    courseMaintenanceNote(width, state.explanation, 14.5f)
    val preview = state.preview
    if (preview != null) {
        parentCopy("本次影响范围", bold = true)
        View {
            attr { flexDirectionRow(); marginTop(10f); marginBottom(10f) }
            View {
                attr { flex(1f); padding(16f); borderRadius(20f); backgroundColor(Design.coralSoft); marginRight(10f) }
                // withdrawnPoints is read with optInt, so a missing key shows as 0 points.
                parentCopy("撤回积分", 12f, Color(0xFFC9472C))
                Text {
                    attr {
                        text("${preview.optInt("withdrawnPoints")} 分"); fontSize(26f); fontWeightBold(); color(Color(0xFFC9472C))
                    }
                }
            }
            View {
                attr { flex(1f); padding(16f); borderRadius(20f); backgroundColor(Color.WHITE) }
                parentCopy("日期", 12f)
                // For range "all" the date card shows a fixed all-dates label instead of the
                // preview's day field.
                parentCopy(if (state.range == "all") "所有日期" else preview.optString("day"), size = 15f, color = Design.parentInk, bold = true)
            }
        }
        parentPanel {
            // The student name comes from the profile's children array, matched by id against
            // m.childID; when no child matches, the row shows an empty name.
            val child = objects(m.profile, "children").find { it.optString("id") == m.childID }
            maintenanceDetail("学员", child?.optString("name").orEmpty(), first = true)
            maintenanceDetail("课程", state.courseTitle)
            // The activity row appears only when activityTitles is non-empty, joined with the
            // Chinese enumeration comma.
            if (strings(preview, "activityTitles").isNotEmpty()) maintenanceDetail("活动", strings(preview, "activityTitles").joinToString("、"))
        }
        // Applies only to the non-"all" range: with no titled activity today, it tells the parent
        // that confirming is still allowed.
        if (state.range != "all" && strings(preview, "activityTitles").isEmpty()) courseMaintenanceNote(width, "今天还没有开始计分活动。没有作答和分数也可以确认。")
        // A positive carriedOverTaskCount means activities started earlier are included, and the
        // whole round of those activities is cleared, not only today's answers.
        if (state.range != "all" && preview.optInt("carriedOverTaskCount") > 0) courseMaintenanceNote(width, "包含之前未完成、今天继续或完成的活动。会清除这些活动整轮的作答和成绩，不只清除今天新答的部分。")
        courseMaintenanceNote(width, "本次撤回的挑战将不再显示在学习记录中，学习用时和题次统计保留。积分余额不足以撤回的部分，将从后续所得中抵扣；已兑换奖励不受影响。")
        parentCopy("家长验证", bold = true)
        parentPanel {
            View {
                attr { padding(16f) }
                // While an earlier operation is pending, the code field and send button are
                // replaced by a line saying a retry will not clean twice, and the submit button
                // below switches to retry.
                if (state.pending != null) parentCopy("上次操作的结果尚待确认，重试不会重复清理。")
                else {
                    View {
                        attr { flexDirectionRow(); alignItemsCenter() }
                        View {
                            attr { flex(1f); height(48f); borderRadius(16f); paddingLeft(16f); paddingRight(16f); backgroundColor(Design.parentPaper); justifyContentCenter() }
                            Input {
                                attr {
                                    height(48f); placeholder("六位验证码"); text(state.code); fontSize(18f); color(Design.parentInk)
                                    maxTextLength(6); keyboardTypeNumber(); setProp("dengkeVerificationInput", "oneTimeCode")
                                    editable(state.editable)
                                    accessibility("家长验证码")
                                }
                                // Each keystroke goes through state.edit under the key "code", and
                                // the field's text is read back from state.code, so the state
                                // object stays the single source of the value.
                                event { textDidChange { state.edit("code", it.text) } }
                            }
                        }
                        // Rebuilt on each input version so the cooldown label and send state stay current.
                        vbind(inputVersion) {
                            View {
                                // The label follows cooldown: a cooldown of 42 gives "42 秒后重发",
                                // and 0 or less gives the request-code label.
                                val label = if (state.cooldown > 0) "${state.cooldown} 秒后重发" else "获取验证码"
                                attr {
                                    minWidth(100f); minHeight(48f); paddingLeft(14f); paddingRight(14f); marginLeft(12f); borderRadius(16f)
                                    // The button is dimmed to 0.45 when canSend is false; the tap
                                    // still calls sendCode, which decides what happens.
                                    backgroundColor(Design.parentMintSoft); allCenter(); opacity(if (state.canSend) 1f else 0.45f)
                                    accessibility(label)
                                }
                                uiText(label, 14f, Design.parent, true)
                                event { click { state.sendCode() } }
                            }
                        }
                    }
                    parentCopy("请获取验证码，5 分钟内有效。", 12.5f)
                    // A full-course reset adds a second field for the typed confirmation phrase,
                    // stored through state.edit under the key "confirmation".
                    if (state.range == "all") {
                        View {
                            attr { height(48f); borderRadius(16f); paddingLeft(16f); paddingRight(16f); backgroundColor(Design.parentPaper); marginTop(4f); justifyContentCenter() }
                            Input {
                                attr {
                                    height(48f); placeholder("输入“重置本课程”确认"); text(state.confirmation); fontSize(16f); color(Design.parentInk); editable(state.editable)
                                    accessibility("重置课程确认文字")
                                }
                                event { textDidChange { state.edit("confirmation", it.text) } }
                            }
                        }
                    }
                }
            }
        }
        // With an unconfirmed earlier operation the button retries it instead of submitting a new one.
        vbind(inputVersion) {
            // With a pending operation the button is enabled whenever the state is not busy;
            // otherwise canSubmit decides.
            val enabled = if (state.pending != null) !state.busy else state.canSubmit
            // Pending overrides every other label. Otherwise, with title "T" and 30 withdrawn
            // points the label is "T，撤回 30 积分", and with 0 points it is "确认T".
            val label = if (state.pending != null) "确认上次操作的结果" else if (preview.optInt("withdrawnPoints") > 0) "${state.title}，撤回 ${preview.optInt("withdrawnPoints")} 积分" else "确认${state.title}"
            View {
                attr {
                    minHeight(56f); borderRadius(16f); marginTop(24f); paddingLeft(12f); paddingRight(12f)
                    // The red background marks the enabled state; the click handler is attached
                    // either way and calls retry when pending, else submit.
                    backgroundColor(if (enabled) Color(0xFFC9472C) else Color(0x1A1A1F36)); allCenter()
                    accessibility(label)
                }
                Text { attr { text(label); fontSize(16f); fontWeight600(); textAlignCenter(); color(if (enabled) Color.WHITE else Design.parentFaint) } }
                event { click { if (state.pending != null) state.retry() else state.submit() } }
            }
        }
    }
    // This loading line shows only while busy before any preview has arrived, so later reloads
    // keep the old preview visible.
    if (state.busy && state.preview == null) parentCopy("正在查看影响范围…")
    // The notice appears in red; an empty notice draws nothing.
    courseMaintenanceNote(width, state.notice, color = Color(0xFFC9472C))
    // The reload button is hidden while an operation is pending and is enabled according to
    // state.editable.
    if (state.pending == null) parentAction("重新查看范围", state.editable) { state.reload() }
}

/**
 * Draws nothing for empty text, so callers can pass optional strings straight through. lines(0)
 * with word wrapping lets the note grow to any number of lines within the fixed width.
 */
private fun ViewContainer<*, *>.courseMaintenanceNote(width: Float, text: String, fontSize: Float = 12.5f, color: Color = Design.parentSoft) {
    if (text.isNotEmpty()) Text {
        attr { width(width); text(text); fontSize(fontSize); color(color); lines(0); textOverFlowWordWrapping(); marginBottom(10f) }
    }
}

/**
 * The panel appears only when an operation is pending or restoring failed, and pending takes
 * precedence. A pending operation shows its title and a confirm button that is disabled while busy
 * and calls recover. Otherwise the panel shows the notice and a button that calls retryRestore.
 */
fun ViewContainer<*, *>.renderCourseMaintenanceRecovery(m: LearningController) {
    val state = m.parentLibrary.courseMaintenance
    if (state.pending != null || state.restoreFailed) parentPanel {
        View {
            attr { padding(16f) }
            if (state.pending != null) {
                parentCopy("有一项清理操作尚待确认", 15f, Design.parentInk, true)
                parentCopy(state.pending?.optString("title").orEmpty())
                parentAction("确认上次清理操作的结果", !state.busy, true) { state.recover() }
            } else {
                parentCopy(state.notice, color = Color(0xFFC9472C))
                parentAction("重新读取清理操作", primary = true) { state.retryRestore() }
            }
        }
    }
}

/**
 * Renders one label-value row. Every row except the first gets a 1-unit divider inset by 16 above
 * it, so dividers fall only between rows. Screen readers get the label and value joined into one
 * string.
 */
private fun ViewContainer<*, *>.maintenanceDetail(label: String, value: String, first: Boolean = false) {
    if (!first) View { attr { height(1f); marginLeft(16f); backgroundColor(Design.parentMintSoft) } }
    View {
        attr {
            flexDirectionRow(); alignItemsFlexStart(); paddingLeft(16f); paddingRight(16f); paddingTop(12f); paddingBottom(12f)
            accessibility("$label，$value")
        }
        Text { attr { text(label); fontSize(14f); color(Design.parentSoft); marginRight(16f) } }
        Text { attr { text(value); fontSize(15f); fontWeight600(); color(Design.parentInk); flex(1f); textAlignRight() } }
    }
}
