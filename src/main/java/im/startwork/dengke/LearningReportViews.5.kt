/*
 * Builds Kuikly view trees for a learning report from JSON objects: a study-time card, a takeaway
 * row with a tone-colored tag, a proportional bar and a collapsible section. Every builder is an
 * extension on ViewContainer, so it adds its children to whichever container calls it, and reads
 * every field through opt lookups. The study-time card uses one clamped palette-index rule for
 * both its donut and its legend, so each slice matches its swatch. The collapsible section keeps
 * no state of its own: the caller owns the set of expanded keys and rebuilds after a toggle.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View

/**
 * Chooses one of three bodies from the usage object. With no usage object, it shows total stay
 * time plus the timeline entries. With usage.known true, it shows a donut and a legend. Otherwise
 * it shows a notice that no synced record exists. The stayNote line is added after every branch.
 */
private fun ViewContainer<*, *>.reportUsage(report: JSONObject) =
    reportCard {
        systemText("学习用时", 17f, Design.parentInk, true)
        gap(14f)
        val usage = report.optJSONObject("usage")
        if (usage == null) {
            systemText(
                "学习页面累计停留 ${reportDuration(report.optInt("staySeconds"))}",
                15f,
                Design.parent,
                true,
            )
            // Each timeline entry gets a 10-point gap before it, so the first entry is also
            // separated from the stay line; an empty timeline adds nothing.
            report.objects("timeline").forEach { point ->
                gap(10f)
                systemText(point.optString("range"), 13f, Design.parent, true)
                systemText(point.optString("what"), 14f, Design.parentSoft)
            }
        } else if (usage.optBoolean("known")) {
            val parts = reportTimeParts(usage)
            val palette = reportTimePalette
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                }
                View {
                    attr {
                        size(104f, 104f)
                        allCenter()
                        marginRight(16f)
                    }
                    // Each slice pairs its seconds with a palette color, and indexes past the end
                    // of the palette reuse the last color. With a three-color palette, parts 0 to
                    // 4 take colors 0, 1, 2, 2, 2. The total is the sum of the same parts the
                    // legend lists.
                    reportDonut(
                        size = 104f,
                        lineWidth = 12f,
                        track = Design.parentPaper,
                        parts = parts.mapIndexed { index, part ->
                            part.second to palette[index.coerceAtMost(palette.lastIndex)]
                        },
                        total = parts.sumOf { it.second },
                    )
                    // The center label reads learningSeconds directly rather than the summed
                    // parts, so the two figures can differ if the source data does.
                    systemText(
                        reportDuration(usage.optInt("learningSeconds")),
                        13f,
                        Design.parentInk,
                        true,
                    )
                    systemText("共学习", 10f, Design.parentSoft)
                }
                View {
                    attr { flex(1f) }
                    // Legend rows follow the order of parts and use the same clamped palette index
                    // as the donut, which keeps each swatch matched to its slice.
                    parts.forEachIndexed { index, (label, seconds) ->
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                marginBottom(6f)
                            }
                            View {
                                attr {
                                    size(9f, 9f)
                                    borderRadius(3f)
                                    backgroundColor(
                                        palette[
                                            index.coerceAtMost(palette.lastIndex),
                                        ],
                                    )
                                    marginRight(6f)
                                }
                            }
                            // Flex 1 lets the label take the remaining width, which pushes the
                            // duration to the end of the row.
                            systemText(label, 12f, Design.parentInk).attr {
                                flex(1f)
                                marginRight(4f)
                            }
                            systemText(reportDuration(seconds), 12f, Design.parentInk, true)
                        }
                    }
                }
            }
            // This is tested with is Number rather than optInt, so a missing or non-numeric
            // appSeconds hides the line instead of showing a zero duration.
            if (usage.opt("appSeconds") is Number) {
                gap(12f)
                systemText(
                    "App 当天共打开 ${reportDuration(usage.optInt("appSeconds"))}，已包含学习时间。",
                    12f,
                    Design.parentSoft,
                )
            }
        } else {
            systemText(
                "学习用时暂无已同步记录，不能据此判断没有学习。",
                15f,
                Design.parentInk,
            )
        }
        gap(12f)
        systemText(report.optString("stayNote"), 12f, Design.parentFaint)
    }

/**
 * Renders one takeaway as a pill-shaped tag followed by a title that fills the remaining width.
 * The flexStart alignment keeps the tag at the top when the title wraps onto several lines.
 */
fun ViewContainer<*, *>.reportTakeaway(point: JSONObject) =
    View {
        val tag = point.optString("tag")
        val title = point.optString("title")
        attr {
            flexDirectionRow()
            alignItemsFlexStart()
            // Blank parts are dropped before joining, so an empty tag yields just the title, with
            // no leading separator.
            accessibility(listOf(tag, title).filter(String::isNotBlank).joinToString("，"))
        }
        val color = reportInsightColor(point)
        View {
            attr {
                borderRadius(12f)
                // The pill background is the tone color at 10% opacity, while the tag text uses
                // the full color.
                backgroundColor(color.opacity(0.1f))
                paddingLeft(9f)
                paddingRight(9f)
                paddingTop(3f)
                paddingBottom(3f)
                marginRight(8f)
            }
            systemText(tag, 12f, color, true)
        }
        systemText(title, 15f, Design.parentInk, true).attr {
            flex(1f)
        }
    }

/**
 * Only "sky" and "coral" map to their own colors; any other tone, including a missing one, falls
 * back to Design.parent.
 */
private fun reportInsightColor(insight: JSONObject): Color =
    when (insight.optString("tone")) {
        "sky" -> Design.sky
        "coral" -> Design.coral
        else -> Design.parent
    }

/**
 * Returns the percentage of right answers. For example, 7 right out of a total of 20 gives 7.0 /
 * 20 * 100 = 35.0, since right is converted to Double before dividing.
 */
private fun abilityRate(ability: JSONObject): Double =
    ability.optInt("right").toDouble() / ability.optInt("total") * 100.0

/**
 * Draws a 7-point track in which the filled part and an empty spacer share the row by flex weights
 * ratio and 1 - ratio. The value is clamped to 0..1 first, so 0.3 gives weights 0.3 and 0.7, 1.4
 * fills the whole track, and -0.2 leaves it empty.
 */
private fun ViewContainer<*, *>.reportBar(value: Double, fill: Color) {
    val ratio = value.coerceIn(0.0, 1.0).toFloat()
    View {
        attr {
            height(7f)
            flexDirectionRow()
            borderRadius(4f)
            backgroundColor(Design.parentPaper)
        }
        View {
            attr {
                flex(ratio)
                height(7f)
                borderRadius(4f)
                backgroundColor(fill)
            }
        }
        View { attr { flex(1f - ratio) } }
    }
}

private fun ViewContainer<*, *>.disclosure(
    label: String,
    key: String,
    expanded: Set<String>,
    toggle: (String) -> Unit,
    sharing: Boolean = false,
    content: ViewContainer<*, *>.() -> Unit,
) {
    // 分享时直接展开内容，不显示折叠行。
    if (sharing) return content()
    // Whether the section is open comes only from the caller's set. Toggle just receives the key,
    // so the caller must update expanded and rebuild for the header and content to change.
    val isExpanded = expanded.contains(key)
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            // The 44-point minimum height keeps the tap target full-size even though the label is
            // only 12 points.
            minHeight(44f)
            accessibilityRole(AccessibilityRole.BUTTON)
            // The spoken label appends the current state, so screen readers announce whether the
            // section is open.
            accessibility(label + "，" + (if (isExpanded) "已展开" else "已收起"))
        }
        View {
            attr { flex(1f) }
            systemText(label, 12f, Design.parentSoft, true)
        }
        // The icon is one of two embedded images, chosen by the same isExpanded flag that controls
        // the content.
        symbol(
            if (isExpanded) {
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACHElEQVR4nO3Q7W0bMRCE4Z0K4nSQzsJU4KSCJB3IFZAszRXYHcgj2AT8RY98H6RgzAMs9o90t/ci7EMOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCQ6Ho9XXH85KR4VAH+4p7uUQJkrxUunSL+4pwJnqk6cZnokcKYRcZqpkcCZ4sw4zbRI4Az3yTjNlEjgDLUwTjM8EjjDnBGnck5+cnqGRgJniHPiAEhB/G2JC4kEzu74wZkrRV/FU5yG/ylxAZHA2RU/NHOl6Kt4Fafhf0tMjgTObviBmStFX0UnTsNnlJgYCZxd8MMyV4q+ChGn4bNKTIoEzub4QZkrRV/FmXEaPrPEhEjgbIofkrlS9FV8Mk7DZ5cYHAmczfADMleKvoqFcRq+o8TASOBsgodnrhR9FSvjNHxXiUGRwFmNB2euFH0VG8Vp+M4SAyKBswoPzVwp+io2jtPw3SV2jgTOYjzwwHXN6anYKU7DG0p8HOmGN/zmXmRtoDuuK857KnaO0/COEv1I97zjO/ciawPdc33jvFYxKE7DW0q8H+kWwI9YCJzFeNSB65rzXMXgOA3vKfE20n8A/2KhVYFOeNQpUopHhzXHbGHre1YH+uocSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEB+fAyUlIRhc6AAAAAElFTkSuQmCC"
            } else {
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
            },
            14f,
            Design.parentSoft,
        )
        event { click { toggle(key) } }
    }
    // The content is added to the calling container after the header row, not inside the clickable
    // row, so taps on the content do not toggle the section.
    if (isExpanded) content()
}
