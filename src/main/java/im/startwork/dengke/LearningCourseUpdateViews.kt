/*
 * Renders a parent-facing course update card for one catalog entry and a bottom sheet that
 * explains the update and drives it. Both read their state from m.parentLibrary.update. Both send
 * user actions back to it through open, expand, close, snooze, prepare, confirm and
 * cancelConfirmation. Tapping the card calls open. The sheet draws nothing until the update object
 * holds an entry and reports visible. Whether the sheet's main button is enabled depends on flags
 * from the update object, from updateReminders and from the library.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Draws a tappable card for an entry that has an update, using one of two styles. The quiet style
 * is a white card with a small trailing symbol. The highlighted style has a sun background, a
 * leading icon and a filled pill on the right. It draws nothing when update.available(entry) is
 * false.
 */
internal fun ViewContainer<*, *>.parentCourseUpdateNotice(
    m: LearningController,
    entry: JSONObject
) {
    val update = m.parentLibrary.update
    if (!update.available(entry)) return
    val version = entry.optInt("version")
    val enrolled = entry.optInt("enrolledVersion")
    // A matching version is always quiet, even when update.quiet(entry) is false. For example,
    // version 5 with enrolledVersion 5 gives the old-version title on a white card. Version 5 with
    // enrolledVersion 4 and quiet false gives the highlighted card whose title includes the number
    // 5.
    val sameVersion = version == enrolled
    val quiet = sameVersion || update.quiet(entry)
    val title = if (sameVersion) "今日题目仍用旧版" else "有新版本 · 第 $version 版"
    View {
        attr {
            padding(16f)
            marginBottom(12f)
            borderRadius(22f)
            backgroundColor(if (quiet) Color.WHITE else Design.sunSoft)
            flexDirectionRow()
            alignItemsCenter()
            // The spoken label joins the title with the course title, so screen readers hear which
            // course the notice belongs to.
            accessibility("$title，${parentCourseTitle(entry)}")
        }
        // The leading icon and its 12-point spacer appear only in the highlighted style, which
        // keeps the quiet card's text flush left.
        if (!quiet) {
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEBklEQVR4nO2ZzXHbSBBGuyMQNoK970kbwcoR7G4EBiOQFIHsDOgIMMhAGVhOwKWLA3AEoiKAX5tVLpLzhxHBH9Dzqro+1gDTM/2qfDCkUklSBWWogjJUQRmqoAxVUIazEDQMQ0M8UK2scap6T56ccxG0JG6pTT4h6Y48Keci6IVoqE1WCPqDPCnnImggPBB08vud/AIGfqqgFPipglLgpwpKgZ8qKAV+qqAU+KmCUuCnCkqBnyooBX6qoBT4qYJS4KcKSoGfKigFfqqgFPipglLgpwpKgZ8qKAV+Ll8QM9on0weqlTWO+e7JLOwdCA/2Z+/H1jefO4bsBcbCRZfELbWJXXZBJmHvQHiwV4kkbO2IVraZ7IN/9gJj4aIvREPt4rjsgozC3oHwYJ8SUdjWEa34TPbBP3mBErjsiriiQjguvCCDsHcgPNijRBC2dEQrYV7Z2pB7E71AKVx4SdxSMRyXXpAe7B0ID95XwoPXO6KVOB9V9YNMQPACb4WLOxF5T8VwXHxBbsG+gfDgXSW24NWOaCVOr6qtTIR3gX1hACeFktgzEB68p8QveK0jWonT64RyjK0LTAWDOCmQxPsD4cE7SvyEVzqilTi9TizH+HWBqWEgJyMl8e5AePBcCXveEa3E6fUAcoyfFzgUDOZkhCTeG/jtwTPlUcfPVuL0eiA5xkEFGQzoJCNJ4gKcxJ8ZvR5QjnFwQcYISW+h1wPLMY4iyJhYUq9HkGMcTZAxkaRejyTHOKogY09JvR5RjhEVxCAN8UC1ssZxuXtyb+jtpFxSrxPI4eyiuVKClsTu/60+0eyO3Bv6OxkvqdcJ5BicuyRGz5US9EI01CaTfUYwOMNJXlKvE8kxOLNorpSggfCgUXTPW+AYJ3FJvU4ox+C8gfDgnOBcwUWDPkWN9oGjvhF/UZs8c9Tf5KRwVtFcwUWDPkWN9oXjvhLXlPFFVd+Rk8M5RXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoE9Ro7nAWEVzBRcN+hQ1mguMVTRXcNGgT1GjucBYRXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoM+KuKK2oE90z7nDTA3xQu3yylj2zCM6LM2eROQfapf/afZIzg5makWko3b5oqo3EiAl6IOsPyztsqJaWTe137OAed4TS6qhdvmokb/lpwTdiMhn6nfgnao+SYCoIANJj8S/1CXTa+KbU05QQzxTf1KXyHfqGkErMohSSZB0TTxSlybpO/Ufcp7JKEplQVJDOLmcf249dYecFZlEqdEg6kZEbmRd19QVNQdeqWfqSSjEPMlIigT9jlRBGaqgDFVQhiooQxWU4Qe/Xd1Yegvz3AAAAABJRU5ErkJggg==",
                24f,
                Design.sun
            )
            View { attr { width(12f) } }
        }
        View {
            attr {
                flex(1f)
                marginRight(12f)
            }
            parentCopy(title, 15f, if (quiet) Design.parentInk else Design.sunInk, true)
            val unavailable = courseUpdateUnavailableReason(entry)
            // Branch order matters. An unavailable reason wins over every other subtitle. A quiet
            // card with differing versions matches no branch and shows the title alone.
            when {
                unavailable.isNotEmpty() -> parentCopy(unavailable, 12.5f)
                sameVersion -> parentCopy("可继续原题，也可换用第 $version 版。", 12.5f)
                !quiet -> {
                    // If the upgrade object is missing, compatibility is null and the text falls
                    // back to the generic line. An empty summary is turned into null so that it
                    // also falls back: to the warning line when compatibility is "incompatible",
                    // otherwise to the generic line.
                    val compatibility =
                        entry.optJSONObject("upgrade")?.optString("compatibility")
                    parentCopy(
                        entry.optJSONObject("upgrade")?.optString("summary")
                            ?.ifEmpty { null }
                            ?: if (compatibility == "incompatible") "这次更新会影响已有的学习，更新前请查看说明。"
                            else "查看改了什么，确认后更新。",
                        12.5f
                    )
                }
            }
        }
        // The trailing element mirrors the style: a small faint symbol for quiet cards and a
        // labelled pill for highlighted ones.
        if (quiet) {
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                14f,
                Design.parentFaint
            )
        } else {
            View {
                attr {
                    minHeight(32f)
                    paddingLeft(12f)
                    paddingRight(12f)
                    borderRadius(16f)
                    backgroundColor(Design.sun)
                    allCenter()
                }
                Text {
                    attr {
                        text("查看更新")
                        fontSize(13f)
                        fontWeightBold()
                        color(Design.parentInk)
                    }
                }
            }
        }
        // The whole card calls update.open() on tap, whatever the style or unavailable reason.
        event { click { update.open() } }
    }
}

/**
 * Turns the catalog's unavailable text into a parent-facing sentence. An empty result stays empty,
 * so callers can test isNotEmpty to mean "has a reason". The two known reasons are reworded, and
 * any other text is shown unchanged.
 */
internal fun courseUpdateUnavailableReason(entry: JSONObject): String =
    when (catalogUnavailable(entry)) {
        "" -> ""
        "需更新 App" -> "请先更新 App，再下载这版课程。"
        "本设备暂不支持" -> "这版课程暂不支持这台设备。"
        else -> catalogUnavailable(entry)
    }

/**
 * Draws the full-screen update sheet over the page. It has a dim backdrop, a rounded paper panel
 * with a drag handle, a scrolling body and a fixed footer of actions.
 */
internal fun ViewContainer<*, *>.renderCourseUpdateSheet(m: LearningController) {
    val update = m.parentLibrary.update
    // Returns without drawing unless an entry is set and visible is true. A stale entry with
    // visible false therefore stays hidden.
    val entry = update.entry?.takeIf { update.visible } ?: return
    val width = pager.pageData.pageViewWidth
    val height = pager.pageData.pageViewHeight
    // The paper is capped at 720 points wide and centred by equal side insets. For example, a
    // width of 1000 gives paperWidth 720 and side 140, while a width of 375 gives side 0.
    val paperWidth = width.coerceAtMost(720f)
    val side = (width - paperWidth) / 2f
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
        }
        // The backdrop's empty click handler means tapping outside never closes the sheet. It
        // closes only through the handle drag or the footer buttons.
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                top(0f)
                bottom(0f)
                backgroundColor(Color(0x66000000))
            }
            // Swallows taps so they don't reach the page behind the sheet.
            event { click { } }
        }
        View {
            attr {
                positionAbsolute()
                left(side)
                right(side)
                // Collapsed, the panel starts at 48% of the page height, but never above 24. For
                // example, a height of 800 gives a top of 384. Expanded, it starts at 24.
                top(if (update.expanded) 24f else (height * 0.48f).coerceAtLeast(24f))
                bottom(0f)
                borderRadius(28f)
                overflow(true)
                backgroundColor(Design.parentPaper)
            }
            View {
                attr {
                    paddingTop(10f)
                    paddingBottom(12f)
                    alignItemsCenter()
                }
                View {
                    attr {
                        width(36f)
                        height(5f)
                        borderRadius(3f)
                        backgroundColor(Design.parentFaint)
                        marginBottom(16f)
                    }
                }
                Text {
                    attr {
                        text(if (update.replacesToday) "更换今日题目" else "课程更新")
                        fontSize(17f)
                        fontWeightBold()
                        color(Design.parentInk)
                    }
                }
                // y lives in this event block, so it keeps the start position between pan
                // callbacks. Only the start and end states are read, and intermediate moves are
                // ignored.
                event {
                    // Dragging the handle up expands the sheet, dragging it down closes it.
                    var y = 0f
                    pan {
                        if (it.state == "start") y = it.pageY
                        if (it.state == "end") {
                            val delta = it.pageY - y
                            // Thresholds differ by direction. Starting at 500 and ending at 440
                            // gives a delta of -60, which expands. Ending at 560 gives 60, which
                            // does nothing. Ending at 600 gives 100, which closes.
                            when {
                                delta < -40f -> update.expand()
                                delta > 80f -> update.close()
                            }
                        }
                    }
                }
            }
            // The body scrolls inside the remaining height, while the footer below stays fixed at
            // the bottom of the panel.
            List {
                attr { flex(1f) }
                View {
                    attr {
                        // The content width is set explicitly to paperWidth, so the padded column
                        // fills the capped panel.
                        width(paperWidth)
                        padding(24f)
                    }
                    parentCopy(parentCourseTitle(entry), 22f, Design.parentInk, true)
                    // In replace-today mode the body describes swapping today's questions.
                    // Otherwise it compares enrolledVersion with version and lists what the
                    // upgrade changes.
                    if (update.replacesToday) {
                        parentCopy(
                            "${if (entry.optString("mode") == "vocabulary") "词表" else "课程"}已更新到第 ${entry.optInt("version")} 版",
                            15f
                        )
                        parentCopy(
                            "下次安排新题时会使用新版。今天可以继续做原题，保留已得积分。",
                            16f
                        )
                        if (update.supported) {
                            parentCopy(
                                "未作答的旧题会换成新版。已有作答时，会先显示要撤回的积分和需要重做的范围。",
                                13f
                            )
                        }
                    } else {
                        parentCopy(
                            "第 ${entry.optInt("enrolledVersion")} 版 → 第 ${entry.optInt("version")} 版",
                            15f
                        )
                        View { attr { height(20f) } }
                        parentCopy("新版介绍", 17f, Design.parentInk, true)
                        parentCopy(
                            entry.optString("description").trim().ifEmpty { "课程内容有更新，可以下载新版。" },
                            16f
                        )
                        View { attr { height(20f) } }
                        // The summary becomes a lead line only when it is non-empty and differs
                        // from the description, so the same text is not shown twice. The section
                        // heading appears only if a lead or at least one effect exists.
                        entry.optJSONObject("upgrade")?.let { upgrade ->
                            val lead = upgrade.optString("summary").takeIf {
                                it.isNotEmpty() && it !=
                                    entry.optString("description")
                            }
                            val effects = strings(upgrade, "effects")
                            if (lead != null || effects.isNotEmpty()) {
                                parentCopy(
                                    if (upgrade.optString("compatibility") == "incompatible")
                                        "这次更新会影响已有的学习"
                                    else "这次更新",
                                    17f,
                                    Design.parentInk,
                                    true
                                )
                                lead?.let { parentCopy(it, 15f) }
                                effects.forEach { parentCopy("· $it", 15f) }
                                View { attr { height(12f) } }
                            }
                        }
                        parentCopy(
                            "未作答的旧版题组会换用新版。已作答的题组先确认，再撤回对应积分并整轮重做。",
                            13f
                        )
                    }
                    // The unsupported reason and any notice text are shown in both modes, after
                    // the mode-specific body.
                    if (!update.supported) parentCopy(update.unsupportedReason, color = Design.parent)
                    if (update.notice.isNotEmpty()) parentCopy(update.notice, color = Design.parent)
                    // An inline confirmation block appears only when the pending confirmation asks
                    // for the inline fallback. Its two actions hand that same confirmation back to
                    // confirm or cancelConfirmation.
                    update.confirmation?.takeIf { it.useInlineFallback }?.let { confirmation ->
                        parentCopy(confirmation.title, 17f, Design.parentInk, true)
                        parentCopy(confirmation.message)
                        parentAction(confirmation.button, primary = true) { update.confirm(confirmation) }
                        parentAction("取消") { update.cancelConfirmation(confirmation) }
                    }
                }
            }
            View {
                attr {
                    padding(24f)
                    backgroundColor(Design.parentPaper)
                }
                // The snooze link appears only when canSnooze is true. Tapping it calls snooze.
                if (update.canSnooze) {
                    View {
                        attr {
                            minHeight(32f)
                            marginBottom(12f)
                            allCenter()
                            accessibility("暂不更新，这一版不再提醒。课程里仍可随时更新")
                        }
                        Text {
                            attr {
                                text("暂不更新，这一版不再提醒")
                                fontSize(13f)
                                fontWeightBold()
                                color(Design.parent)
                            }
                        }
                        event { click { update.snooze() } }
                    }
                }
                // While working is true, a spinner row shows the progress text above the buttons.
                if (update.working) {
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            marginBottom(12f)
                        }
                        ActivityIndicator {
                            attr {
                                size(18f, 18f)
                                isGrayStyle(true)
                                marginRight(8f)
                            }
                        }
                        parentCopy(update.progress, 13f)
                    }
                }
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    // The secondary button is always enabled and always just closes the sheet.
                    // Only its label changes with the mode.
                    courseUpdateButton(if (update.replacesToday) "继续原题" else "取消", true, false) { update.close() }
                    View { attr { width(12f) } }
                    // The primary button calls prepare. It is disabled whenever any of these hold:
                    // the update is unsupported, work is running, reminders are saving, a
                    // confirmation is pending, or the library disallows changes. This keeps
                    // prepare from being started twice or during another operation.
                    courseUpdateButton(
                        if (update.replacesToday) "换用新版题目" else "升级",
                        update.supported &&
                            !update.working &&
                            !(
                                m.parentLibrary.updateReminders.saving
                                ) &&
                            update.confirmation == null &&
                            m.parentLibrary.canChange,
                        true
                    ) { update.prepare() }
                }
            }
        }
    }
}

/**
 * Draws one flex-filling, rounded footer button. A disabled button is still drawn but ignores
 * taps. Only an enabled primary button gets the strong parent background, and every other case
 * uses the mint background. The text is soft grey when disabled, white when primary and enabled,
 * and ink otherwise.
 */
private fun ViewContainer<*, *>.courseUpdateButton(
    title: String,
    enabled: Boolean,
    primary: Boolean,
    action: () -> Unit
) {
    View {
        attr {
            flex(1f)
            minHeight(48f)
            borderRadius(24f)
            backgroundColor(if (primary && enabled) Design.parent else Design.parentMint)
            allCenter()
            accessibility(title)
        }
        Text {
            attr {
                text(title)
                fontSize(15f)
                color(
                    if (!enabled) Design.parentSoft
                    else if (primary) Color.WHITE
                    else Design.parentInk
                )
            }
        }
        // Taps are checked against enabled here, so a disabled button swallows the tap and never
        // calls action.
        event { click { if (enabled) action() } }
    }
}
