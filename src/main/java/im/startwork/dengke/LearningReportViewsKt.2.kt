/*
 * Builds the learning-report screen from a report JSONObject, using Kuikly view-DSL extensions on
 * ViewContainer. renderReportContent is the public entry point. It picks a two-column or stacked
 * layout from the wide flag, hands each section to reportSummary, reportDetails and reportRight,
 * and adds footer notes unless sharing. The expanded set and toggle callback pass through
 * unchanged to those sections, so the caller owns expansion state. The private helpers supply a
 * history row, fixed-height spacers, a padded card and a button.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

/**
 * Lays out one history entry as a title plus an optional badge, measuring both texts to choose
 * between a row and a column; the title is capped at the same width either way.
 */
private fun ViewContainer<*, *>.reportHistoryRow(
    row: JSONObject,
    latest: Boolean,
    width: Float,
) {
    View {
        var title: TextView? = null
        var newest: TextView? = null
        var latestBadge: DivView? = null
        // Leaves 128 for the rest of the row, with a floor of 80: width 300 gives 172, and width
        // 150 gives 22, which is raised to 80.
        val detailWidth = (width - 128f).coerceAtLeast(80f)
        attr {
            flexDirectionRow()
            alignItemsCenter()
        }
        Text {
            title = this
            attr {
                // Every hyphen in the day string becomes a slash before the fixed suffix is
                // appended.
                text("${row.optString("day").replace("-", "/")} · 学习报告")
                fontSize(17f)
                fontWeightBold()
                color(Design.parentInk)
            }
        }
        if (latest) {
            View {
                latestBadge = this
                attr {
                    marginLeft(8f)
                    paddingLeft(8f)
                    paddingRight(8f)
                    paddingTop(3f)
                    paddingBottom(3f)
                    borderRadius(20f)
                    backgroundColor(Design.parentMintSoft)
                }
                Text {
                    newest = this
                    attr {
                        text("最新")
                        fontSize(12f)
                        fontWeightMedium()
                        color(Design.parent)
                    }
                }
            }
        }
        // Measuring against a huge bound gives the natural, unwrapped width; this runs before
        // maxWidth is set on the title below, so the cap does not shrink the measurement.
        val titleWidth = title?.shadow?.calculateRenderViewSize(100000f, 100000f)?.width
        val badgeWidth = newest?.shadow?.calculateRenderViewSize(100000f, 100000f)?.width
        // 标题与“最新”标签放不下一行时改为竖排
        if (
            latest &&
            (
                titleWidth == null ||
                    badgeWidth == null ||
                    titleWidth + 8f + badgeWidth + 16f > detailWidth
                )
        ) {
            // The 8 and 16 match the badge's left margin and its horizontal padding, since only
            // the inner text was measured; a title of 120 and a badge of 24 need 168, which fits
            // within 172 and keeps the row. A failed measurement also forces the column.
            attr {
                flexDirectionColumn()
                alignItemsFlexStart()
            }
            // In the column the badge sits under the title, so its side margin is swapped for a
            // top gap.
            latestBadge?.attr {
                marginLeft(0f)
                marginTop(6f)
            }
        }
        title?.attr {
            maxWidth(detailWidth)
        }
    }
}

/**
 * Empty spacer whose only attribute is its height.
 */
private fun ViewContainer<*, *>.gap(height: Float) {
    View {
        attr {
            height(height)
        }
    }
}

/**
 * Wraps content in a padded, rounded container whose background defaults to white.
 */
private fun ViewContainer<*, *>.reportCard(
    background: Color = Color.WHITE,
    content: ViewContainer<*, *>.() -> Unit,
) {
    View {
        attr {
            padding(20f)
            borderRadius(24f)
            this.backgroundColor(background)
        }
        content()
    }
}

private fun ViewContainer<*, *>.reportButton(
    title: String,
    icon: String? = null,
    ghost: Boolean = false,
    onClick: () -> Unit,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(44f)
            // Ghost buttons get horizontal padding and a white rounded fill, and use the ink
            // colour for icon and label instead of the accent colour.
            if (ghost) {
                paddingLeft(14f)
                paddingRight(14f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
            }
            accessibilityRole(AccessibilityRole.BUTTON)
            // The title doubles as the accessibility label.
            accessibility(title)
        }
        if (icon != null) {
            symbol(icon, 16f, if (ghost) Design.parentInk else Design.parent)
            // A fixed 6-wide spacer separates icon and label and exists only when an icon is
            // given.
            View {
                attr {
                    width(6f)
                }
            }
        }
        systemText(title, 15f, if (ghost) Design.parentInk else Design.parent, true)
        event {
            click {
                onClick()
            }
        }
    }
}

// 宽屏双栏（左概览与明细，右侧内容），窄屏竖排。
fun ViewContainer<*, *>.renderReportContent(
    report: JSONObject,
    wide: Boolean,
    width: Float,
    expanded: Set<String>,
    toggle: (String) -> Unit,
    sharing: Boolean = false,
    rewards: LearningRewardFigures? = null,
) {
    // Splits the width minus a 24 gutter into 5/12 and 7/12 columns; width 984 gives 400 on the
    // left and 560 on the right.
    val leftWidth = (width - 24f) * 5f / 12f
    if (wide) {
        View {
            attr {
                flexDirectionRow()
                alignItemsFlexStart()
            }
            View {
                attr {
                    width(leftWidth)
                }
                // Only the summary receives the column width; details and the right-hand content
                // size themselves inside their column.
                reportSummary(report, leftWidth, expanded, toggle, sharing, rewards)
                gap(16f)
                reportDetails(report, expanded, toggle, sharing)
            }
            View {
                attr {
                    width(24f)
                }
            }
            View {
                attr {
                    width((width - 24f) * 7f / 12f)
                }
                reportRight(report, expanded, toggle, sharing)
            }
        }
    } else {
        // The narrow order places the right-column content between summary and details.
        reportSummary(report, width, expanded, toggle, sharing, rewards)
        gap(24f)
        reportRight(report, expanded, toggle, sharing)
        gap(24f)
        reportDetails(report, expanded, toggle, sharing)
    }
    // Footer notes are left out when sharing.
    if (!sharing) {
        gap(24f)
        View {
            attr {
                alignItemsCenter()
            }
            // A missing source or metrics object counts as not AI and zero answers, so the AI
            // label needs both kind "ai" and a positive answer count.
            val isAI = report.optJSONObject("source")?.optString("kind") == "ai"
            systemText(
                if (isAI) {
                    if ((report.optJSONObject("metrics")?.optInt("answers") ?: 0) > 0) {
                        "兑兑题 · AI 学习日报"
                    } else {
                        "兑兑题 · 根据已同步学习记录整理"
                    }
                } else {
                    "兑兑题 · 根据已同步学习记录整理"
                },
                12f,
                Design.parentFaint,
            ).attr {
                textAlignCenter()
            }
            gap(24f)
            systemText(
                "答题次数包含重复练习；各项能力按标注范围统计。",
                12f,
                Design.parentFaint,
            ).attr {
                textAlignCenter()
            }
            val stayNote = report.optString("stayNote")
            // The time note appears only when reportTimeOnTop returns true and the note is
            // non-empty.
            if (reportTimeOnTop(report) && stayNote.isNotEmpty()) {
                gap(24f)
                systemText(
                    "学习用时：$stayNote",
                    12f,
                    Design.parentFaint,
                ).attr {
                    textAlignCenter()
                }
            }
        }
    }
}
