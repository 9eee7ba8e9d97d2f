/*
 * Builds the parent-facing learning-history screens as Kuikly view-tree extensions on
 * ViewContainer. All the data comes from m.learningHistory.timeline, m.catalog and
 * m.learningHistory.today at render time, and these functions keep no state of their own. Click
 * handlers call timeline.date, timeline.course, timeline.openResult, refresh and more to move
 * through the screens. renderParentTimelineDetail then chooses what to draw from the page string
 * in m.learningHistory.page. parentTimelineDay draws one date's course rows, parentTimelineStatus
 * draws the shared loading, retry and load-older footer, and the detail function draws the course
 * list, a course's days, one day's summary, the original view or the challenge results.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Draws a date heading followed by a panel of course rows for that date, and each row opens that
 * course for this same date.
 */
internal fun ViewContainer<*, *>.parentTimelineDay(m: LearningController, date: String) {
    val timeline = m.learningHistory.timeline
    View {
        attr { marginTop(28.0f); paddingLeft(4.0f) }
        // The heading text comes from historyDayTitle, which receives both this date and today, so
        // the label depends on both values; it is drawn at 13pt in bold.
        parentCopy(historyDayTitle(date, m.learningHistory.today), 13.0f, bold = true)
    }
    parentPanel {
        // When courses(date) returns an empty list, the panel shows the reading-records
        // placeholder rather than an empty-state message, so an empty date looks the same as one
        // still loading.
        val courses = timeline.courses(date)
        if (courses.isEmpty()) View {
            attr { padding(20.0f) }
            parentCopy("正在读取课程记录…")
        }
        // Every row after the first gets a 1pt divider indented 16pt before it, so no divider
        // appears above the first row or below the last.
        courses.forEachIndexed { i, day ->
            if (i > 0) View { attr { height(1.0f); marginLeft(16.0f); backgroundColor(Design.parentMintSoft) } }
            View {
                attr {
                    flexDirectionRow(); alignItemsCenter(); padding(16.0f); minHeight(76.0f)
                    // The accessibility label uses the same course title that the text column
                    // shows below.
                    accessibility(timeline.title(day.courseID))
                }
                // Matches day.courseID against each catalog entry's "id" and checks its "mode" for
                // "vocabulary". A course missing from the catalog, or one with any other mode,
                // gets false and falls back to the mint styling. The catalog is scanned once per
                // row.
                val isVocabulary = m.catalog.firstOrNull { it.optString("id") == day.courseID }?.optString("mode") == "vocabulary"
                View {
                    attr {
                        // A 44pt rounded tile. The same isVocabulary flag picks the sky or mint
                        // background here and also the icon and its tint in the symbol call below.
                        size(44.0f, 44.0f); borderRadius(12.0f); backgroundColor(if (isVocabulary) Design.skySoft else Design.parentMint)
                        marginRight(14.0f); allCenter()
                    }
                    // symbol receives one of two inline images, a 20pt size and a color, all
                    // chosen by isVocabulary.
                    symbol(
                        if (isVocabulary) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAD3klEQVR4nO2bQW4jVRRF30MMkdobQG1W0IV6AdRfQTsjJkhxJJiHBTBALIDMQWpbYsIolRUQFoCoFgvA2YEjMUSY8+0XqxM/p1xJxWV13pGubgap3O9jV5KBrRLcSwhqIAQ1EIIaCEENtBK0WCy+oB7CtarWdGdwloJ6QVrDWX6ndkLJVjjEgPqRFJYuuBSRilxw0JnsAOcYisgbMiKldENt+ZZzzGmXrYI41Ih6SwbkqajIVFVzb2BnOCa5n4o5OdEtZ3AFcbC31Fj2xxn5Xu2ZZH9A5TOMyL6YsH9C30LJLThcPtQ52Tcz4ZkkA5Ll5N43R0iq6DVK1iBnQP1Ncj9H5uQztVdy5q6giazu+efMVFXHYtwV9CdVEI8LUpGZtGNACpIZi8hL8hiuSEXmpCZz0oahrH63vSEeNYI+p5coWYOgBeVxwUX5hz4aJgrqlByTNkzJGeeo6UfDOSrKlcSGUkvWX3BBKSK/EY8TVZ1Ih9jeRJpfUVdkzP6ldAj7Y1n9MfBIantKlnBBKdsFJbULuoTNoYj8RT4hHv+QT9me053Cdik7PN5eBWXY/Zr6iXh8w+7PdOewW8oOj/cQBJVywLshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7YYgn6S2G4J8ktpuCPJJarshyCep7e4q6EQ7fhPnDQ27Se2gXcPuWNq8iTPDRQvKo+KCI7pzmCylH0Hn1IhswObay/qLDBfV1CviUVlm0p5rNmt6AzZLeYAgriuoF6QtQ1mJyfF4x2ZBL1GyhtGJtH+Dd1suZSX6goPM2CylQRDfM5TVm75HpJSnZar3fBRhQM3kYc/MQ6jIH+QH4vEdeU1GZB9ckyGC5vSSW4IySBpR5+Q5coScil6zISiDpIk8/a12aEz1vVvrBldQBkkjaiL7u936It9WY+RU9AZbBWWQNKDOSEFekQ+Jd6Qmp8iZ0y73CroLwkppz4AUJDOW5k/3NHFFJrKiJnPSCoRcyo4o2StILqhTckzaMCVnPLia3htKegFRpaxeCS/JfVyRMWIupQeU9AaShtLT58V2pVdBGSQVVP5n8SPyPv+R18ip6d7oXVAGSV9Sv5CPSeZf8hVyfqV75SAE3YCoU0oQc0YdBAcl6BAJQQ2EoAZCUAMhqIH/AZ8hE3bpz+H4AAAAAElFTkSuQmCC"
                        else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFxklEQVR4nO2asW7bVhSG/wN0D/cO5RtYeYKQU5cCcZ/A7NQxytQOBaw8QZWhU4dKTxBl7NLQQPfIT1Bq6UzvBdzv+pK240gieU1KDsAP+HAAh7zn3N/klRLENLKXMaAGxoAaGANqYAyogTGgBsaAGhgDamAMqIExoAbGgBp4MgFdX1+/oNxiZheUo2N4NAgllnSOpxjhfUpc4RszK3QkjhIQwSTywSRqRy4fVK4Dc9CACOaMMsUJhrDGOUEtqQfBcFAIJaLUwcTqh0IEhUszK6mDYTgIBBPrLpgIh6DEOS5toHOq94CqYM4x02FZyJ9ThXqkt4AIJpEPJlEYF+ieBscUX2AIuXxQuXrA8FEQzBnFbWiCISxxxoYK3YN1Y/Fz+dc0hFw8Vazr1g/GsDMMH1Hc4FOM1Z0rnKPbQKE90CuWf12n+Ay7UsgH/Z5eJbUThq2phq2DibArG5yjC6aktobeESWT7/0NdqXEOb7t0tuwEYaL5c+XTGFcovv+slAPME8mH9QJhrCQP6cKNbA3IAZJ5INJFMYFzhgk1wBU880UfqCv0D1RuXZg+BlV43NMFMYSXTCFDgDzxqKf/OsfQi7/ROV6gOEn0CyT9Ad25QrnuKBRoSPA7LH8q5cp7ED/wR4cA58ERINTyjvswgbn6IIpqUeHfUSUKWbqfqB/zz5W1BsMb2Hhj5QJtuESezt4h4I9ZfKvX9ug/mVPX1NvuA2IhWJJ/2ATFzhjkVxfEOwvEXOr3YH+nP2tqZ8ElEj6gLtYogum0BcM+5xQpniGu3jNPufUTgEtREj2hT05D2GfsfwndKbdbA0oVrtXLNeOj8SnDPtLJL3CU2zi84AcLLKmnGAbCvlXbkl9srCnM8oUJ9iW1KoHwPAWFjulvMMuFPKv31sWLalHh31ElDqYWN1JbVtADhbPFPZF8T/8C39k8UJHgNljSb/id/gVhpLaroAcNJpQ5vgCQ1jIP1Fr6uAwb6zmg7cLqe0LqIbGifxj+hJDyDXggV7N54JJ1C+pVTPvDaiGQWJJM/n3OoRC3E/TJfXRMI+bw/3iJhiCm+Nv/B23kVqXgGoYLKJMK59hVwr5V3dpHQ/0qncdTKzuXOFC9Kd3wXqJdn/vSy0koBoWjyg/408YQolzXBrDag/0inUXTIQh/Ia/0Kuk3sC6iYYKyNHQoAsL+XOq0D1YP5Y/XzI9ntSqDdewfqLd86dWXf8UAqrJ5cNyZOr34E2t2nBNw/ypVdcPFdCf+C0ekn09U6s2XNMwf2rV9UMFlOIap5UhB3ob3ME7x4WkWHvmsWrDNU3zW3W9YRBtG3BdRMnkg/oG+2CDc1zQp6S6PolazFPT9nrDINo2uA/3ZPJBnWAIl+g+phd6AGsn6jBP2+sPGlBNde9M7f8qc4GzFmt+wG2k9uDettcbBtG2wT5YIxYbl/83mmd4nytcoQumUAOslajDPG2vHyqgN2Y2UwdYb0KJ0FFy/5raGu6fyX9v2kZq1YZruD7R7vlTq64PDshBk2vKNkp8TpNCB4AxJpSPuBXm2LpP7iv0+QfHxsxiVRgGQ4OS8gy34f5sRrO31MFghleUme6evodszCzWFrh3QllhHdIGT7l+Tb3BMBgazLT7sa7JxcexAv/7yTboG1FeYqbmb9yv6Tun7oT1EgHX5XrAowJysHihu9/APkpcORnkPbUz9HKhnGKmdmzMLNYjMHwUDD2h5Nr9qm2jxDU6Cnkd9c8m6IjldbifRdiWK0wIaE0NxvDRBIY0JL2E4+glIEcV0grbvG5DssHTPsJxGPYGIUWUKZ7jMXiDc8Ipqb1g2DsEFct/9J7i0K+de51WOCOYQj0zSEA1BBVRMnlPsE8ucSEkmJI6CIMGdJ8qrETeCcZqf15tsJD/lMuFQ4ZyH8OjQnATSoTbKAliTT0aRw/oqTMG1MAYUANjQA2MATUwBtTAGFADY0ANjAE1MAbUwBhQA/8D6k1PZxdkqaUAAAAASUVORK5CYII=",
                        20.0f,
                        if (isVocabulary) Design.sky else Design.parent
                    )
                }
                View {
                    // flex(1.0f) lets the text column take the width left between the leading tile
                    // and the trailing symbol, and the right margin keeps it off that symbol.
                    attr { flex(1.0f); marginRight(12.0f) }
                    parentCopy(timeline.title(day.courseID), 15.0f, color = Design.parentInk, bold = true)
                    parentCopy(day.subtitle, 12.0f)
                    // The range line is drawn only when day.range is non-null; otherwise the row
                    // shows just the title and subtitle.
                    day.range?.let { parentCopy(it, 12.0f) }
                }
                symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==", 14.0f, Design.parentFaint)
                // A tap passes both the row's course id and this section's date, so the course-day
                // detail opens on exactly this pairing.
                event { click { timeline.date(day.courseID, date) } }
            }
        }
    }
}

/**
 * Footer shared by list pages. Its parts are independent checks, so several can show at once, for
 * example the loading text together with a leftover notice and its retry button.
 */
internal fun ViewContainer<*, *>.parentTimelineStatus(m: LearningController) {
    val timeline = m.learningHistory.timeline
    if (timeline.loading) parentCopy("正在读取学习记录…")
    if (timeline.notice.isNotEmpty()) {
        parentCopy(timeline.notice)
        // The second argument is !timeline.loading, which ties the retry button's state to whether
        // a load is currently running.
        parentAction("重试加载记录", !timeline.loading) { timeline.refresh() }
    }
    // The load-older button appears only while timeline.hasMore is true; it calls timeline.more()
    // and is gated by loading in the same way as retry.
    if (timeline.hasMore) {
        parentAction("更早的学习记录", !timeline.loading) { timeline.more() }
    }
}

/**
 * Picks the page to draw from the string in m.learningHistory.page. The when has no else branch,
 * so an unrecognised value draws nothing.
 */
internal fun ViewContainer<*, *>.renderParentTimelineDetail(m: LearningController) {
    val timeline = m.learningHistory.timeline
    when (m.learningHistory.page) {
        "parentHistoryCourses" -> {
            parentPanel {
                // Lists every catalog entry, not only courses that have history. first is true
                // only for index 0.
                m.catalog.forEachIndexed { i, course ->
                    parentGroupedLink(parentCourseTitle(course), "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC", first = i == 0) {
                        // Selecting a course passes the entry's "id" string to timeline.course.
                        timeline.course(course.optString("id"))
                    }
                }
            }
        }

        "parentHistoryCourse" -> {
            View {
                attr { marginTop(24.0f) }
                // The heading shows the title for the currently selected timeline.courseID.
                parentCopy(timeline.title(timeline.courseID), 20.0f, color = Design.parentInk, bold = true)
            }
            parentPanel {
                // Draws one row per string in timeline.days. Each string is formatted by
                // historyDayTitle against today, and that result is used for both the visible text
                // and the accessibility label.
                timeline.days.forEach { day ->
                    View {
                        attr {
                            flexDirectionRow(); alignItemsCenter(); padding(16.0f); minHeight(52.0f)
                            accessibility(historyDayTitle(day, m.learningHistory.today))
                        }
                        Text { attr { text(historyDayTitle(day, m.learningHistory.today)); fontSize(15.0f); color(Design.parentInk); flex(1.0f) } }
                        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==", 14.0f, Design.parentFaint)
                        // A tap reuses the stored courseID with this row's day, which is the same
                        // call a course row makes on the date view.
                        event { click { timeline.date(timeline.courseID, day) } }
                    }
                }
            }
            // The empty message shows only after loading has finished. While a load runs, the
            // footer below shows the loading text instead, so the two never appear together for an
            // empty list.
            if (timeline.days.isEmpty() && !timeline.loading) parentCopy("还没有学习记录")
            // The footer comes after the rows, so the load-older button sits at the bottom of the
            // day list.
            parentTimelineStatus(m)
        }

        "parentHistoryCourseDay", "parentHistoryOriginal" -> {
            // Both page keys share this branch, and the original page takes the early exit.
            if (m.learningHistory.page == "parentHistoryOriginal") {
                renderResultOriginal(m, original = timeline.result.original)
                // This return leaves renderParentTimelineDetail entirely, so none of the
                // day-summary views are built. Nothing follows the when, so nothing else is
                // skipped.
                return
            }
            // detail() supplies the selected day's aggregate, from which this branch reads range,
            // usage, answerCount, groups and activities.
            val day = timeline.detail()
            parentPanel {
                View {
                    attr { padding(16.0f); marginTop(16.0f) }
                    parentCopy(timeline.title(timeline.courseID), 17.0f, color = Design.parentInk, bold = true)
                    parentCopy(historyDayTitle(timeline.day, m.learningHistory.today), 15.0f)
                    day.range?.let { parentCopy(it) }
                    // Usage is formatted through parentDuration. The labels use a full-width space
                    // as the separator to match the other lines.
                    parentCopy("学习用时　" + parentDuration(day.usage), 15.0f, color = Design.parentInk)
                    parentCopy("累计作答　${day.answerCount} 题次", 15.0f, color = Design.parentInk)
                }
            }
            parentCopy("学习与练习", 13.0f, bold = true)
            parentPanel {
                // Two fixed sections keyed by each group's "activity" value, first "study" and
                // then "practice"; the order of this list sets the display order.
                listOf("study" to "学一学", "practice" to "练一练").forEach { pair ->
                    View {
                        attr { padding(16.0f) }
                        parentCopy(pair.second, 15.0f, color = Design.parentInk)
                        // Groups whose "activity" field holds any other value are shown in neither
                        // section.
                        val groups = day.groups.filter { it.optString("activity") == pair.first }
                        // Reads usage and answerCount from a ParentCourseDay built from only the
                        // matching groups and an empty second list. For example, two matching
                        // practice groups with 7 answers show as "duration · 已答 7 题次". The
                        // answered suffix is dropped when the count is 0, and with no matching
                        // groups the no-usage text appears instead.
                        val duration = if (groups.isEmpty()) "暂无使用记录"
                            else ParentCourseDay(day.courseID, groups, emptyList()).let { part ->
                                parentDuration(part.usage) +
                                    if (part.answerCount > 0) " · 已答 ${part.answerCount} 题次" else ""
                            }
                        parentCopy(duration)
                    }
                }
            }
            parentCopy("挑战记录", 13.0f, bold = true)
            parentPanel {
                // The placeholder row is drawn only when the day has no activities.
                if (day.activities.isEmpty()) View { attr { padding(16.0f) }; parentCopy("这一天还没有挑战记录。") }
                day.activities.forEach { activity ->
                    View {
                        attr { padding(16.0f); accessibility(activity.title) }
                        View {
                            attr { flexDirectionRow(); alignItemsCenter() }
                            Text { attr { text(activity.title); fontSize(15.0f); fontWeightBold(); color(Design.parentInk); flex(1.0f); marginBottom(10.0f); marginRight(8.0f) } }
                            symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==", 14.0f, Design.parentFaint)
                        }
                        // Every activity row shows its question count and status text.
                        parentCopy("共 ${activity.count} 题 · ${activity.status}")
                        val points = activity.points
                        // When points is non-null, the row shows the score and the maximum.
                        // Otherwise it shows the answered count, unless firstRevealed is true, in
                        // which case only the count and status line remain.
                        if (points != null) parentCopy("得 $points 分 · 满分 ${activity.maximum} 分")
                        else if (!activity.firstRevealed) parentCopy("已答 ${activity.answered} 题")
                        // A tap opens the result for this activity's id through
                        // timeline.openResult.
                        event { click { timeline.openResult(activity.id) } }
                    }
                }
            }
            parentCopy("学习建议", 13.0f, bold = true)
            parentPanel {
                // The suggestion is looked up from the selected day and course together.
                View { attr { padding(16.0f) }; parentCopy(timeline.suggestion(timeline.day, timeline.courseID), 14.0f, color = Design.parentInk) }
            }
            // This page repeats the loading and notice handling inline instead of calling
            // parentTimelineStatus, so it never offers a load-older button.
            if (timeline.loading) parentCopy("正在读取学习记录…")
            if (timeline.notice.isNotEmpty()) {
                parentCopy(timeline.notice)
                parentAction("重新读取", !timeline.loading) { timeline.refresh() }
            }
        }

        "parentHistoryResult" -> {
            // The same timeline.result object also supplies the original content drawn on the
            // parentHistoryOriginal page.
            val holder = timeline.result
            // The version is passed as a lambda, so renderChallengeResults reads the current value
            // each time it calls it rather than a value fixed at this render.
            renderChallengeResults(
                m,
                holder.ui,
                { m.learningHistory.version },
                holder
            ) {
                // The trailing callback hands redraw requests back to holder.repaint().
                holder.repaint()
            }
        }
    }
}
