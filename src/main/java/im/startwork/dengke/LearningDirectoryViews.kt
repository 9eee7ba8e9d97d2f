/*
 * Draws the lesson directory as a stack of collapsible unit cards inside a Kuikly view container.
 * It reads a directory snapshot and an identity value from the LearningController once per render.
 * Whether a unit is open comes from the controller's expandedDirectoryUnits set, so the controller
 * owns that state and the header tap only asks it to toggle. An expanded unit lists each lesson as
 * a divider, a status row that opens the lesson, and a second row that opens its learning content.
 * Every click handler carries the identity captured at render time.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.View

/**
 * Adds child views straight into the receiving container and returns nothing, so it must run
 * inside a Kuikly view builder block.
 */
internal fun ViewContainer<*, *>.renderLessonDirectory(controller: LearningController) {
    // Both values are read once here, and every click closure below captures this same identity,
    // so a tap always passes back the token of the render that drew the card rather than a fresh
    // one.
    val directory = controller.lessonDirectory()
    val identity = controller.directoryIdentity()
    // An empty unit list shows one soft line of text and returns before any card is built, so no
    // header or lesson views exist in that case.
    if (directory.units.isEmpty()) {
        uiText("暂时没有课时。", 17f, Design.soft)
        return
    }
    // One card per unit in list order; expanded is looked up by unit id, so a unit whose id is not
    // in the set stays collapsed.
    directory.units.forEach { unit ->
        val expanded = controller.expandedDirectoryUnits.contains(unit.id)
        View {
            attr {
                backgroundColor(Color.WHITE)
                borderRadius(24f)
                // Clipping keeps the lesson dividers and the tinted current row inside the card's
                // 24f rounded corners.
                overflow(true)
                marginBottom(12f)
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingTop(14f)
                    paddingBottom(14f)
                    accessibilityRole(AccessibilityRole.BUTTON)
                    // The spoken label joins the title with the open or closed state, so a unit
                    // titled T reads as "T，已展开" when expanded and "T，已收起" otherwise.
                    accessibility("${unit.title}，${if (expanded) "已展开" else "已收起"}")
                }
                // Tapping the header hands the unit id and the captured identity to the
                // controller, which decides the new expansion state on a later render.
                event { click { controller.toggleDirectoryUnit(unit.id, identity) } }
                View {
                    attr {
                        size(44f, 44f)
                        borderRadius(16f)
                        // The badge is mint for a completed unit and sunSoft otherwise, matching
                        // the content choice just below.
                        backgroundColor(if (unit.completed) Design.mint else Design.sunSoft)
                        allCenter()
                        marginRight(14f)
                    }
                    // A completed unit shows an embedded 19f image in the badge, and an unfinished
                    // one shows its unit number in bold sunInk.
                    if (unit.completed) {
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                            19f,
                        )
                    } else {
                        uiText(unit.number.toString(), 16f, Design.sunInk, true)
                    }
                }
                View {
                    attr { flex(1f) }
                    uiText(unit.title, 16f, bold = true)
                    View {
                        attr { marginTop(4f) }
                        // With 5 lessons and 2 completed this reads "共 5 课时 · 2 课已完成挑战". With a
                        // completedCount of 0 the suffix becomes an empty string, leaving only "共
                        // 5 课时".
                        uiText(
                            "共 ${unit.lessons.size} 课时" + if (unit.completedCount > 0) " · ${unit.completedCount} 课已完成挑战" else "",
                            12.5f,
                            Design.faint,
                        )
                    }
                }
                // The trailing indicator swaps between two embedded images depending only on
                // expanded, tinted faint at 13f.
                View {
                    attr { marginLeft(14f) }
                    symbol(
                        if (expanded) {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACHElEQVR4nO3Q7W0bMRCE4Z0K4nSQzsJU4KSCJB3IFZAszRXYHcgj2AT8RY98H6RgzAMs9o90t/ci7EMOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4EDCRQQ6Ho9XXH85KR4VAH+4p7uUQJkrxUunSL+4pwJnqk6cZnokcKYRcZqpkcCZ4sw4zbRI4Az3yTjNlEjgDLUwTjM8EjjDnBGnck5+cnqGRgJniHPiAEhB/G2JC4kEzu74wZkrRV/FU5yG/ylxAZHA2RU/NHOl6Kt4Fafhf0tMjgTObviBmStFX0UnTsNnlJgYCZxd8MMyV4q+ChGn4bNKTIoEzub4QZkrRV/FmXEaPrPEhEjgbIofkrlS9FV8Mk7DZ5cYHAmczfADMleKvoqFcRq+o8TASOBsgodnrhR9FSvjNHxXiUGRwFmNB2euFH0VG8Vp+M4SAyKBswoPzVwp+io2jtPw3SV2jgTOYjzwwHXN6anYKU7DG0p8HOmGN/zmXmRtoDuuK857KnaO0/COEv1I97zjO/ciawPdc33jvFYxKE7DW0q8H+kWwI9YCJzFeNSB65rzXMXgOA3vKfE20n8A/2KhVYFOeNQpUopHhzXHbGHre1YH+uocSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEB+fAyUlIRhc6AAAAAElFTkSuQmCC"
                        } else {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
                        },
                        13f,
                        Design.faint,
                    )
                }
            }
            // Lesson rows are built only for an expanded unit, so a collapsed card contains
            // nothing but its header row.
            if (expanded) {
                unit.lessons.forEach { lesson ->
                    View {
                        attr {
                            // A half-point divider comes before every lesson, including the first,
                            // which separates it from the unit header.
                            height(0.5f)
                            backgroundColor(Design.line)
                        }
                    }
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            paddingLeft(20f)
                            paddingRight(20f)
                            paddingTop(14f)
                            paddingBottom(14f)
                            // Only a lesson that is current and not yet completed gets the tinted
                            // background, so a completed current lesson shows no tint.
                            if (lesson.current && !lesson.completed) backgroundColor(Color(0x80FDF0D3L))
                            accessibilityRole(AccessibilityRole.BUTTON)
                            // The suffix checks current, then completed, then beforeStart, so a
                            // lesson that is both current and completed is announced only as the
                            // current lesson.
                            accessibility("${lesson.accessibilityTitle}${if (lesson.current) "，当前课时" else if (lesson.completed) "，已完成挑战" else if (lesson.beforeStart) "，起点前课时" else ""}")
                        }
                        View {
                            attr {
                                size(32f, 32f)
                                borderRadius(16f)
                                backgroundColor(
                                    when {
                                        lesson.completed -> Design.mint
                                        lesson.current -> Design.sun
                                        else -> Design.paper
                                    },
                                )
                                allCenter()
                                marginRight(14f)
                            }
                            // The badge image follows the same completed, current, else order as
                            // its colour and is tinted forest when completed and deep otherwise.
                            symbol(
                                if (lesson.completed) {
                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC"
                                } else if (lesson.current) {
                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACwElEQVR4nO2W0XHbMBAF7yqI0yFZQZwKAnZAdeAS5A7oDuQO6ApCVqDsDQcz+nAEGxBJgOTO7Lwffe2cJKgc3OUIFOAIFOAIFOAIFOAIFCAp0PV6fWL+YCUTLyLSqOrAboLUQC3zC28ZsFbVM1s8qYH+Mk/4GWestfBrSg10Ze5hcRyRTmyRzB3I08l0Tb0UxlKBDLumlkgNWwyK0dDnO4E8F6xV1TZ71gjkcSJyItTAZsuagYxepmvqJFPWDuRpsdEMrymXQIbFqTWzB2ZOgTwWqNZMrinHQIbFyeKBmWsgTyfTNfWyErkHMuyaVntgKkZDnyUCeS5Y68IPzJICeZws+MAsMZDRy3RNncxMqYE8LTY64zWVHsiwOLXO9MDcQiCPBar1wde0pUCGxXnoA3NrgTydTNfUSyJbDWTYNSU/MBWjoU/OgTwXrDXygbmHQB4nEQ/MPQUyepmuqZMvsrdAHvtt+s0G2Wsgo1FVJwH2HGgg0E/2LnsONBLoib3LngM1enzF/suJOM9skL0F+sCKOJ18EcVo6FNSoAZb4gzsl1GMhj4lBHpHu5oL+222HGhEuxgnCWw10Bva1fSSiGI09MktkF2NI0zLPoQtBXrFijgD+zC2EGhEC3NmH07pgU7oiDOws1BqoA+sCNPJzChGQ581AjVof9+zXc0titHQZ8lA72hXc2EXo4RAI9rFOFmB3AO9oV1NLyuhGA195gpkV+MI07KrkmOgV6yIM7Crk1OgES3Mmc2GXAKd0BFnYLNi7UAfWBGmk0xRjIY+KYEatL/v7K7mFsVo6BMT6B3tai5s9iwZaES7GCcFsVSgN7Sr6aUwFKOhTyiQXY0jTMsWSWqggfmBn/GKFXHsM8WSGqhlfuEtI1qYM1s8SYEMIjkReUbjRaav1MBuguRAW+cIFOAIFOAIFOAIFOAIFOAfzGFiWCpFQCgAAAAASUVORK5CYII="
                                } else {
                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADzElEQVR4nO2asY5bRRiFzy+FDimmo+NKVHTmCXbmARBBINFQODUFdkXKLUllr0SfLWiQQATxALGfAHdUCNNRGildIjnf2BNr48z63uxe37nSzicdnUjJ6vzzxbvVmgpHKYJqKIJqKIJqKIJqqBW02WzOqFtjZguqNbq6y8hbMF5JekKc2mUlaS7pKYf9TjeGmz6nHhAnqVK7zCU9NLOVDjDyBhwykjQlA3JKVtodNdcRuMdp959V6bSsyYR7LnUFI3s4ppL0JxmQrphL+oLD1vQebhlQvxGn7liTT7llpcihoGeUU/csyUMzCx3uGFJPSOiumXOHp7cY2cNhGyoXa+JJ4BkZkCwgyKgt+z/gxml3WE6WJDAkOfEWfzY2FTQhS3ITKu0eHHJG2mBBljEr3YwhmZIU3t5RkLf4BbeBjUrSpW4uakFG3LLSLeEWpwbvNbKl6Re0AVtj6lzSfdKE/8k5N8zoVuAGpwbvzSIowN6YmpImTNif0a3BvlOD92YTFGBzrvpvt4WZObUM204N3ptbUCXpH3KMD9he063CtlOD92YVFGB3rus/RQs7wacnwK5Tg/f2QdCM+o6kuGB3TLcOu04N3tsHQT9S35IUj9l9RLcOu04N3tsHQeETMiUpJuzO6NZh16nBe/sgyKnHu0VQGm9xtwhK4y3uFkFpvMXdIiiNt7hbBKXxFneLoDTe4m4RlMZb3C2C0niLu0VQGm9xtwhK4y3uFkFpvMXdIiiNt7hbBKXxFneLoDTe4m4RlMZb3C2C0niLu0VQGm9xtwhK4y3uFkFpvMXdpoLGZElagfEFtaVm11s8NMC/PaPaYkhmJIW3uGtkC+NO1x96CpbkUtLf5A+S4jPyMRlp96Cu8HYoKICkDdU1z8n7JMWxvzsZyNl72f8hgJ+5rv91uLvCwsycIoeCKu0++vfJXST8PvYQQStF3hAUQNJIux9ed01SkDNGzqWu8JagAJIq7X6A3pVvtwUZIWelA4wcBVlO7VGJjzB5QD4i78K/5ClZkpVaAilzHcFI5yB9QJ3r+l//PeSCnPOYNd0pWQS9BlEzqk7SBWLGdBZyCxpQf5EPSYr/yCcIWtNZyCoogKRfqC9Jil+R8xWdjT4I+oH6nqR4jKBHdDb6IGhMTUmKCYJmdDayCwog6QV1j1zlJXLeo7PSF0FfUz+ReyTwknyDoJ/prPRC0GsQNaaEmBnVC3olqI8UQTUUQTUUQTUUQTW8ApSj6WeQ/wAzAAAAAElFTkSuQmCC"
                                },
                                13f,
                                if (lesson.completed) Design.forest else Design.deep,
                            )
                        }
                        View {
                            attr { flex(1f) }
                            uiText("第 ${lesson.number} 课", 15f, bold = true)
                            View {
                                attr { marginTop(4f) }
                                uiText(lesson.title, 13f, Design.soft)
                            }
                        }
                        View {
                            attr {
                                marginLeft(14f)
                                alignItemsFlexEnd()
                                // Capping the status column at 96f keeps long status text from
                                // squeezing the flexible lesson title column.
                                maxWidth(96f)
                            }
                            // Status text uses the same current, completed, beforeStart priority
                            // as the accessibility label and falls back to an empty string when
                            // none apply.
                            val statusText = when {
                                lesson.current -> "当前课时"
                                lesson.completed -> "已完成挑战"
                                lesson.beforeStart -> "起点前课时"
                                else -> ""
                            }
                            // An empty status adds no text view at all, so the points line below
                            // becomes the top item in the column.
                            if (statusText.isNotEmpty()) {
                                uiText(
                                    statusText,
                                    12f,
                                    if (lesson.current) Design.forest else Design.faint,
                                    true,
                                )
                            }
                            // Points appear only when non-null, so a lesson with a null points
                            // value shows no score line. A score of 0 still renders as "得 0 分".
                            lesson.points?.let { points ->
                                View { attr { marginTop(4f) }; uiText("得 $points 分", 12f, Design.faint, true) }
                            }
                        }
                        // The whole status row forwards the lesson id and the captured identity to
                        // openDirectoryLesson. Any staleness check is left to the controller.
                        event { click { controller.openDirectoryLesson(lesson.id, identity) } }
                    }
                    View {
                        attr {
                            // A minimum height of 44f keeps this secondary row tall enough to tap
                            // even though it has no vertical padding.
                            minHeight(44f)
                            flexDirectionRow()
                            alignItemsCenter()
                            // 66f equals the 20f row padding plus the 32f badge plus its 14f right
                            // margin, so the icon lines up under the lesson title column above.
                            paddingLeft(66f)
                            paddingRight(20f)
                            accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility("${lesson.accessibilityTitle}，查看本课内容与能力")
                        }
                        // Unlike the status row, this handler checks directoryIsCurrent itself and
                        // does nothing when the identity is no longer current. openLessonLearning
                        // receives only the lesson id.
                        event { click { if (controller.directoryIsCurrent(identity)) controller.openLessonLearning(lesson.id) } }
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADCUlEQVR4nO2Y4W3bMBBGjxOY3iAjtBu4EyTdQJ1AzgSxJ6g8QbNBkwnabpANmg1MTeA+wQlQRKbuFBSyzN4DPnz5deQ9yJHhIM4gLkjBBSm4IAUXpOCCFFyQggtScEEKLkjBBSm4IAUXpOCCFFyQgknQ4XCI1B2pRKT7+5VE7kMIt7TKwJxzkcjg/a2CGqomOXYcsqYHMcw5F9n7WwXtqUhyJA5Y0oMY5pyL7P2tghK1IFk4QJ1lmXMmWq4f6R7qUh0s1lA1ycIB6izLnDOxDSFs5ATqUq+8LFdJ5gngANMsbc7EtKTh6hvJYFrqb1jwQPXgkNGzLoHRS+HHBQ2BHxc0BH5c0BD4cUFD4McFvQUnkbojleS/CSdyj6dbuhisghqqJhZ2SFrTRWAVtKcisZAQtKSLwCooUQtioUVQpIvAKqihamJhGwa+ul8aJkEdL5IqyT9JLWlKktNhFvQvQHKktLfhlCQy+OadWlBD1WRu7JC0pntMLWhPRTI3EoKWdI+pBSVqQeZGi6BI95haUEPVZG5sQ+blMkoQC0bqmlzJ8aOSyCPDn2gTzGioSubxJLWk4f4byRCICRb7SlVyFPOWJ/IljBB1KZgEIWcjx9ezxmckPdDFYBW0pyLRSOQjkp6lEKyCusUXxMIOQWu6CKyCGqomFn6FEFZSCCZBHUjaiMiadDyQZ8n8X0KQee7cefciCKtE5Bt5S4ufSBfBuwQNyOl4RNANXQSjBSFnJSI/SI5PIYSfUgijBCHnA9XJieQURT09HWZByInUb9L1Kbqv7VcISnQxjBH0nbohp+jkrJDzRBeFSRByVnL8aA2RyD2SbumTMCdSd6SS/JM4JYkM3tkq6IG6JhZ2HLimezCnoWoyN7J3tgraU5FYSBy2pHuMnDMl2TtbBSVqQSy0HBbpHiPnTEn2zlZBDVUTC9uQ+QFq5Jwp2YbMnU2COl6WqyT/BLSkyR30imHOlKh3Ngv6X3FBCi5IwQUpuCAFF6TgghRckIILUnBBCi5IwQUpuCAFF6TgghT+ANQIG1jy8Aa8AAAAAElFTkSuQmCC",
                            13f,
                        )
                        // The visible label repeats the suffix of the accessibility text set on
                        // this row, so the spoken and shown wording stay the same.
                        View { attr { marginLeft(6f) }; uiText("查看本课内容与能力", 12f, Design.forest, true) }
                    }
                }
            }
        }
    }
}
