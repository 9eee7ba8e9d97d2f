/*
 * Draws the learning-data storage screen for a parent, using the storage state held by the
 * controller (`m.parentStorage`). There are three mutually exclusive states. When usage figures
 * exist, it shows the total with a re-count pill, a proportional bar and a row list for five
 * categories, and a cleanup card. When there are no figures yet and a count is running, it shows a
 * spinner. Otherwise it shows the storage notice and a retry action. Both pills are disabled
 * whenever `loading` or `cleaning` is set, so a re-count and a cleanup cannot be started while
 * either is running. An inline confirmation panel is added after whichever state is drawn when the
 * pending confirmation asks for it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.roundToInt

/**
 * Builds the whole screen inside the receiver container. Every value read here comes from `m` and
 * the pager, so each new render reflects the current `parentStorage` flags and `value`.
 */
internal fun ViewContainer<*, *>.renderLearningStorage(m: LearningController) {
    val storage = m.parentStorage
    val usage = storage.value
    // If the pager is not a `LearningPage`, the font scale falls back to 1.0, which makes
    // `largeFont` and therefore `compact` false.
    val pageRef = pager as? LearningPage
    val systemFontScale = pageRef?.systemFontScale ?: 1.0
    // The cut-off is inclusive: a scale of 1.35 counts as large, and 1.3 does not.
    val largeFont = systemFontScale >= 1.35
    // Large system fonts on a narrow body stack the header and cleanup rows vertically.
    val compact = largeFont && parentDetailBodyWidth(pager.pageData.pageViewWidth) < 440f
    // Finds the profile's child whose "id" equals `m.childID`. If there is no match, `name` is
    // blank, and the reclaim summary further down is built with that blank name.
    val child = m.profile.objects("children").firstOrNull { it.optString("id") == m.childID }
    val name = child?.optString("name").orEmpty()
    View {
        attr {
            marginTop(8f)
        }
        // Usage is checked before `loading`. A re-count that runs while older figures exist
        // therefore keeps those figures on screen, and only the pill changes to its busy state.
        if (usage != null) {
            val courses = usage.courses
            val media = usage.media
            val records = usage.records
            val details = usage.details
            val other = usage.other
            // The same ordered list drives both the bar segments and the rows below, so each row's
            // dot colour matches its segment and the order is identical in both.
            val parts = listOf(
                StoragePart("课程下载", "已下载的课程内容（估算）", courses, Design.parentDeep),
                StoragePart("媒体缓存", "音频与图片", media, Design.parent),
                StoragePart("历史详情", "当前学员，估算", details, Design.sky),
                StoragePart("原始答案", "当前学员，估算", records, Design.sun),
                StoragePart("目录、摘要与其他", "含其他学员的记录和同步数据", other, Design.parentFaint),
            )
            View {
                attr {
                    backgroundColor(Color.WHITE)
                    borderRadius(22f)
                    padding(16f)
                }
                View {
                    attr {
                        if (compact) {
                            alignItemsFlexStart()
                        } else {
                            flexDirectionRow()
                            alignItemsCenter()
                        }
                    }
                    View {
                        attr {
                            if (compact) {
                                marginBottom(12f)
                            } else {
                                flex(1f)
                                marginRight(12f)
                            }
                        }
                        Text {
                            attr {
                                text("学习数据总占用")
                                fontSize(12.5f)
                                color(Design.parentSoft)
                            }
                        }
                        Text {
                            attr {
                                text(storageSize(usage.total))
                                fontSize(32f)
                                fontWeightBold()
                                color(Design.parentInk)
                                marginTop(4f)
                            }
                        }
                    }
                    // While `loading` is set, the pill's title switches and `working` shows a
                    // spinner in place of the icon. `enabled` also stays false during a cleanup.
                    storagePill(
                        title = if (storage.loading) "统计中" else "重新统计",
                        icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGL0lEQVR4nO2ai1HjSBRF39sE0ESwIgI0EYwcAZ4IxkRgEwEmghERIEeAJwLsCEZEgIgAEYH29ApqvVK3Pv7JHnyqbl2qbXffvpZlIVA5UcupoAZOBTVwKqiBU0ENnApqoJeC8jy/xAJkCKXAQwEypFLIkKAMpSLyS1XNz2vD2h52g0ZSEDPnNW5lLwURyheRb2j4rk1IUCwiS1U1P3eCLBE2RqvcMdcEr7DTgggTSvFuhbIbUinKMhvM8EbI9Ip5aJWM13/BK+ykIEKEsttiymRowiZneC1ky7EKvFaxCtbBdWFtX4piRtIPqYhM2esMt0LGHKvAaxSrYB1cB9YdYvfIQ32ToIFaPnbkzLEKPNfahXWwK6w5xiLUljc0R6mILKQgI2OCm/kCzEOGUER8Kfxv1JYMDfR9zg+YO8cq8DzFKlgHu8B699hImnlBcyOyLGQNWCvAQinWu0BtuFLVWN5hjhyrwHMUq2AdbAPreNgjClAd5miJWH8qW4T1Q+F8I8XlQxMx61/h5nU5VoHHFatgHWyCNTzsEQXIxb/FGLF2hu8EsoTCGqjpiIrJccXzc36uwGPWLqyDTbDGPTYSNy9oyJoJvhfINMF+ojpiceQmq2IVrIN1tAjyhELWy/C9QrZQOMehM9QJ8lq7sA66IMAQe0AuZqo6kh4hoy9FSReoNeS2dmEdtPG+8G/kIRsz7bmcD8hqMkboB2oF2a1dWAdtsGgs7gWfmD/AD4qGzP+D/NYurINlWCiU4lvLxgsKmD/D9wJ5POwGjcR9RHeC/IpVsA6WIdAjFkqVNxQyd4LvDfJE2BhtDfZg7cI6uAphQnEfPbe65QvANpDpFfPQ1mAf1i6sg6sQxpQTShVz9PjMm+F7hUxmzTO0LXL28RdeobYggvgi8oxs3GoPR4+BXBE2RttiwV4GeAVFTggykuIWRpkXVfWlR8hmShrJZkdSjpbqKMegyAkh5tglKnPHpBP8j6epINOwjYGuecvi2HAWRDdD7AGVeaMcD/8U1BU0leJirMxMVUfySVinoFvt6durD+oKWoj9bt1AP8n5x/DpCmJf5vx5g0ZSELOfa9xKXUHPmC9VvjJhgh8l7CvCxmiVO/Y0wSsossJEOVaBiZyvOQbY1ivmoVUytvUFr+DcLBP9qQV12pd10MA8qdj/UHeuqqkcIewpwH6jMk/syTxWoa6ghfxhJ2n2FIr91s1SVUOxcCqoYKlrFBRhY1TmmsnMY0cHe5pK8RVf5lYdF791BU3FPtlMj/RXDfYUi/0m/q2uUdAQe0BlnF+Jhw57esU8VOY7e5rjFZwFGZgwx2wM9MjOQ2wlFPv5R9iLswfnAwYmNa1eojJ3zDnBjwb2EmFjVOYXexniVpoKGon9lmvKpOf40cBenjFfqlzpyv8PlVHkhEl9OcCb9l1hH1Oxf+EYzrXmwre2IAOTL8R+PZShc+3hzz5dIL+HPSPjZZbquP75oE1BoThObnCrB34UkX8q7qNnoA1fNo0FGVhkIe6jaKAHevuD3AH2G9lYasPRY2hbUN1CqRT3iDL8YCCzhz0j4zZM5gSvpVVBBhaMxX4VakhY7Ct+MJDXvKEBsjHTlr8NdCnIF4pAZ8hGzKJXeO+Q9R4biZ03FJA1lRYoag0LD7EH5KLXksjnYT/RSNx8J+Mcb4WiThBigpkQLhI00D2fk8jlYY8oQC6uyRXhrelckIEwsbjPR4ZUincqwXcOeQLsEXnIxUxbnndWWasgA6ES7AK5yFCE7giW4VuHDB42RlOp54kMAd6ZTQrysIXUl2TIUETAW3xrsP4NNkEequMJhayf4Z1RtBEEjaX+4/ZBKsX/L88Ju8Q7w1rfsOG7fGlmpmt8rFZRtDEEn2A/UVsyNEepFEeh4Y3NJLiZL8DOkCEUEV+KUjzUlmvmi/CNULQV2NQQi+W/jfXFGxpRzhzfmK0VZKAkX4oT5g/UBzM0pZxUtoSirUNRARahb2gfLNGEYhJ8qyjaGRQVCu+o7K6oJTJHzEJ2hKKdQ1G+FCfbIbpEm/ALzdGCYlLZMXspqAyFDbEAGUIp8NAFMjyhDBkWUpBQyBzfK70UdEycCmrgVFADp4IaOBXUwKmgBv4BEsFTZyx7Ul8AAAAASUVORK5CYII=",
                        enabled = !storage.loading && !storage.cleaning,
                        working = storage.loading,
                    ) {
                        // Starts a new count. The busy state appears through `storage.loading` on
                        // the next render, not through anything set here.
                        storage.refresh()
                    }
                }
                View {
                    attr {
                        height(12f)
                        borderRadius(6f)
                        flexDirectionRow()
                        marginTop(16f)
                        overflow(true)
                        // The bar is hidden from assistive technology because each row below
                        // already reads out its own size and share.
                        setProp("dengkeAccessibilityHidden", true)
                    }
                    parts.forEachIndexed { index, part ->
                        View {
                            attr {
                                // The flex weight is this part's share of the total, so with a
                                // total of 1000 and courses at 250 the weight is 0.25.
                                // `coerceAtLeast(1L)` prevents division by zero when the total is
                                // 0. The 0.0001 floor keeps every part's weight positive, so an
                                // empty part still gets a segment.
                                flex((part.bytes.toDouble() / usage.total.coerceAtLeast(1L)).toFloat().coerceAtLeast(0.0001f))
                                // With `minWidth`, a part of a few bytes still shows a 4pt sliver
                                // instead of vanishing.
                                minWidth(4f)
                                height(12f)
                                borderRadius(6f)
                                backgroundColor(part.tint)
                                // Only segments after the first get a left gap, so the bar starts
                                // flush with the card padding.
                                if (index > 0) {
                                    marginLeft(2f)
                                }
                            }
                        }
                    }
                }
                View {
                    attr {
                        marginTop(12f)
                    }
                    parts.forEachIndexed { index, part ->
                        if (index > 0) {
                            // The divider is drawn only between rows, never above the first. Its
                            // height of 1/density is one physical pixel: at density 3 that is
                            // 0.333pt.
                            View {
                                attr {
                                    height(1f / pager.pageData.density)
                                    backgroundColor(Design.parentMintSoft)
                                }
                            }
                        }
                        val sizeText = storageSize(part.bytes)
                        // The percentage is rounded to an integer per part. For example, 125 of
                        // 1000 bytes gives 12.5, which `roundToInt` makes "13%". The same
                        // zero-total guard as the bar is used, so a total of 0 shows "0%".
                        val shareText = "${(part.bytes.toDouble() / usage.total.coerceAtLeast(1L) * 100).roundToInt()}%"
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                paddingTop(10f)
                                paddingBottom(10f)
                                // Title, hint, size and share are merged into one label, so a
                                // screen reader announces the whole row as a single item.
                                accessibility("${part.title}，${part.hint}，$sizeText，$shareText")
                            }
                            View {
                                attr {
                                    size(10f, 10f)
                                    borderRadius(5f)
                                    backgroundColor(part.tint)
                                    marginRight(12f)
                                }
                            }
                            View {
                                attr {
                                    flex(1f)
                                    marginRight(12f)
                                }
                                Text {
                                    attr {
                                        text(part.title)
                                        fontSize(15f)
                                        fontWeightSemiBold()
                                        color(Design.parentInk)
                                    }
                                }
                                Text {
                                    attr {
                                        text(part.hint)
                                        fontSize(12f)
                                        color(Design.parentSoft)
                                        marginTop(1f)
                                    }
                                }
                            }
                            View {
                                attr {
                                    alignItemsFlexEnd()
                                }
                                Text {
                                    attr {
                                        text(sizeText)
                                        fontSize(15f)
                                        fontWeightSemiBold()
                                        color(Design.parentInk)
                                    }
                                }
                                Text {
                                    attr {
                                        text(shareText)
                                        fontSize(12f)
                                        color(Design.parentSoft)
                                        marginTop(1f)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // This note appears directly below the usage card, outside its white background.
            storageNote("统计本机各账号的学习文件，不含识别模型、凭据和系统缓存。数据库内分类占用为估算。")
            Text {
                attr {
                    text("可以清理")
                    fontSize(13f)
                    fontWeightSemiBold()
                    color(Design.parentSoft)
                    marginLeft(4f)
                    marginTop(26f)
                    marginBottom(10f)
                }
            }
            // The cleanup card uses the same compact switch as the header, so under large fonts
            // its text sits above the pill instead of beside it.
            View {
                attr {
                    if (compact) {
                        alignItemsFlexStart()
                    } else {
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    backgroundColor(Color.WHITE)
                    borderRadius(22f)
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingTop(14f)
                    paddingBottom(14f)
                }
                View {
                    attr {
                        if (compact) {
                            marginBottom(12f)
                        } else {
                            flex(1f)
                            marginRight(12f)
                        }
                    }
                    Text {
                        attr {
                            text("三个月前的历史详情")
                            fontSize(15f)
                            fontWeightSemiBold()
                            color(Design.parentInk)
                        }
                    }
                    Text {
                        attr {
                            // A non-empty `storage.notice` always takes precedence. Without one,
                            // the text shows the child name, the reclaimable round count and the
                            // estimated bytes, or the nothing-to-clean message when the count is
                            // 0.
                            val notice = storage.notice.ifEmpty {
                                if (usage.reclaimableCount > 0) {
                                    "$name · ${usage.reclaimableCount} 轮 · 约 ${storageSize(usage.reclaimableBytes)}"
                                } else {
                                    "没有可清理的内容"
                                }
                            }
                            text(notice)
                            fontSize(12.5f)
                            color(Design.parentSoft)
                            marginTop(2f)
                        }
                    }
                }
                // The cleanup pill is enabled only when something is reclaimable and neither a
                // count nor a cleanup is running. `destructive` switches it to the coral colours,
                // and `working` follows `cleaning`.
                storagePill(
                    title = "清理",
                    icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GKnmRS/oI1rQ3IokdctPBWCUvckkfwZr2RiSxQ246GOuK9oqK3GGd0Aeo+gje9JwRSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC",
                    enabled = usage.reclaimableCount > 0 && !storage.loading && !storage.cleaning,
                    working = storage.cleaning,
                    destructive = true,
                ) {
                    // Tapping calls `ask()` rather than cleaning directly. A confirmation that
                    // needs inline fallback is drawn by the panel at the end of this function,
                    // which routes the choice to `confirm` or `cancel`.
                    storage.ask()
                }
            }
            storageNote("只清理已完成、可以从服务端重新获取的详情缓存。成绩、错题关系、原始答案和待同步的作答都保留。")
        } else if (storage.loading) {
            View {
                attr {
                    marginTop(48f)
                    alignItemsCenter()
                }
                ActivityIndicator {
                    attr {
                        isGrayStyle(true)
                    }
                }
                systemText("正在统计…", 15f, Design.parentSoft)
            }
        } else {
            // This state is reached when there are no figures and no count is running.
            // `storage.notice` is shown as the only explanation, and the action below retries the
            // count.
            View {
                attr {
                    marginTop(48f)
                    allCenter()
                }
                systemText(storage.notice, 14f, Design.parentSoft)
            }
            parentAction("重新统计") {
                storage.refresh()
            }
        }
        // This runs after whichever state was drawn, but only when a confirmation exists and its
        // `useInlineFallback` is true. In every other case nothing is added.
        storage.confirmation?.takeIf { it.useInlineFallback }?.let { notice ->
            parentPanel {
                View {
                    attr {
                        padding(16f)
                    }
                    parentCopy(notice.title, bold = true)
                    parentCopy(notice.message)
                    // The same notice object is passed back to `confirm` or `cancel`, so the
                    // storage state can tell which request is being answered.
                    parentAction(notice.button, primary = true) {
                        storage.confirm(notice)
                    }
                    parentAction("取消") {
                        storage.cancel(notice)
                    }
                }
            }
        }
    }
}

/**
 * Draws a small grey caption. Its 4pt side inset matches the left margin of the "可以清理" heading, so
 * the two line up.
 */
private fun ViewContainer<*, *>.storageNote(note: String) {
    View {
        attr {
            marginTop(10f)
            paddingLeft(4f)
            paddingRight(4f)
        }
        Text {
            attr {
                text(note)
                fontSize(12.5f)
                color(Design.parentSoft)
            }
        }
    }
}

/**
 * Draws a rounded button with an icon or spinner and a label. `enabled` decides both the disabled
 * styling and whether a tap does anything, `working` swaps the icon for a spinner, and
 * `destructive` switches to the coral colours.
 */
private fun ViewContainer<*, *>.storagePill(
    title: String,
    icon: String,
    enabled: Boolean,
    working: Boolean,
    destructive: Boolean = false,
    action: () -> Unit,
) {
    // Only destructive pills dim when disabled, and only when they are also not working, so a
    // cleanup in progress stays coral. Non-destructive pills keep the same tint whatever their
    // state.
    val tint = if (destructive) {
        if (!enabled && !working) Design.parentFaint else Design.coral
    } else {
        Design.parent
    }
    // The fill follows the same rule as the tint: paper when the destructive pill is idle and
    // disabled, coral-soft otherwise, and mint for every non-destructive pill.
    val fill = if (destructive) {
        if (!enabled && !working) Design.parentPaper else Design.coralSoft
    } else {
        Design.parentMintSoft
    }
    View {
        attr {
            minHeight(40f)
            borderRadius(20f)
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(14f)
            paddingRight(14f)
            backgroundColor(fill)
            // A destructive pill that is working announces a fixed in-progress label. An idle
            // disabled pill appends an unavailable suffix to its title. A working non-destructive
            // pill just reads its title, which the caller has already switched to the counting
            // wording.
            val label = if (working && destructive) {
                "清理中"
            } else if (!working && !enabled) {
                "$title，不可用"
            } else {
                title
            }
            accessibility(label)
            accessibilityRole(AccessibilityRole.BUTTON)
            // This custom property reports the disabled state to the accessibility layer
            // separately from the role, using the same `enabled` flag that decides whether a click
            // handler is attached.
            setProp("dengkeAccessibilityDisabled", !enabled)
        }
        // The 13pt spinner takes the icon's slot, so the label does not shift when work starts.
        if (working) {
            ActivityIndicator {
                attr {
                    size(13f, 13f)
                    isGrayStyle(true)
                }
            }
        } else {
            symbol(icon, 13f, tint)
        }
        Text {
            attr {
                text(title)
                fontSize(13f)
                fontWeightSemiBold()
                color(tint)
                marginLeft(6f)
            }
        }
        // The click handler is attached only while enabled, so tapping a disabled pill does
        // nothing.
        if (enabled) {
            event {
                click {
                    action()
                }
            }
        }
    }
}
