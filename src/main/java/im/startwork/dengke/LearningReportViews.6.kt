/*
 * Builds the right-hand column of a learning report from one JSON report object. It renders up to
 * three sections in order: a card of numbered action steps with an optional goal box, a heading
 * followed by one card per insight, and a hand-off to reportRepeated when a repeatedMistakes array
 * is present. The expanded set, the toggle callback and the sharing flag are not read here; they
 * are passed unchanged to every disclosure and to reportRepeated, so all collapsible panels share
 * one expansion state. reportInsightHeader fills in the header row that each insight card creates.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View

// The right-hand report column: the action steps, the key insights with their evidence,
// and the repeated mistakes.
private fun ViewContainer<*, *>.reportRight(r: JSONObject, expanded: Set<String>, toggle: (String) -> Unit, sharing: Boolean) {
    // Steps come from the "actions" array as JSON objects; each one supplies a "title" and a
    // "text".
    val actions = objects(r, "actions")
    val goal = r.optString("goal")
    // The card appears when there is at least one step or a non-blank goal. With no steps and a
    // goal, only the heading and the goal box are drawn. With both empty, no card is drawn and the
    // 24f gap below is skipped as well.
    if (actions.isEmpty().not() || goal.isNotBlank()) {
        reportCard {
            apply {
                systemText(
                    "\u63a5\u4e0b\u6765\u8fd9\u6837\u505a",
                    fontSize = 17f,
                    color = Design.parentInk,
                    bold = true,
                )
                // The index is zero-based and is shown one-based in the badge, so three steps are
                // labelled 1, 2 and 3. Every step, including the first, gets a 14f gap above it,
                // which spaces it from the heading.
                actions.forEachIndexed { index, step ->
                    gap(14f)
                    // alignItemsFlexStart pins the badge to the top of the row, so it stays beside
                    // the title when the step text wraps onto several lines.
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsFlexStart()
                        }
                        // The badge is a 24f square with a 12f radius. Because the radius is half
                        // the side, it draws as a circle, and the 12f right margin separates it
                        // from the text.
                        View {
                            attr {
                                size(24f, 24f)
                                borderRadius(12f)
                                backgroundColor(Design.parentDeep)
                                allCenter()
                                marginRight(12f)
                            }
                            courseText((index + 1).toString(), fontSize = 13f, color = Color.WHITE, weight = "Bold")
                        }
                        // flex(1f) lets the text column take whatever width the 24f badge and 12f
                        // margin leave. Long titles and texts wrap inside that width instead of
                        // pushing the row wider.
                        View {
                            attr {
                                flex(1f)
                            }
                            systemText(
                                step.optString("title"),
                                fontSize = 15f,
                                color = Design.parentInk,
                                bold = true,
                            )
                            gap(3f)
                            systemText(
                                step.optString("text"),
                                fontSize = 15f,
                                color = Design.parentSoft,
                            )
                        }
                    }
                }
                // The goal is tested with isNotBlank, so a goal made only of spaces shows no box,
                // matching the check that decides whether the card exists.
                if (goal.isNotBlank()) {
                    gap(14f)
                    View {
                        attr {
                            backgroundColor(Design.parentMintSoft)
                            padding(12f)
                            borderRadius(14f)
                        }
                        systemText(
                            "\u8fd1\u671f\u76ee\u6807",
                            fontSize = 12f,
                            color = Design.parent,
                            bold = true,
                        )
                        // marginTop is set on the value text rather than added as a gap, which
                        // keeps the label and the goal 3f apart inside the padded box.
                        systemText(
                            goal,
                            fontSize = 15f,
                            color = Design.parentDeep,
                        ).attr {
                            marginTop(3f)
                        }
                    }
                }
            }
        }
        // This spacing belongs to the whole action section and is drawn only when the card itself
        // was drawn.
        gap(24f)
    }
    // The heading is guarded separately from the loop below. An empty insights list therefore
    // draws neither the heading nor any card, and leaves no stray heading.
    val insights = objects(r, "insights")
    if (insights.isEmpty().not()) {
        systemText(
            "\u91cd\u70b9\u53d1\u73b0",
            fontSize = 17f,
            color = Design.parentInk,
            bold = true,
        )
        gap(16f)
    }
    // Each insight becomes its own card. Its position in the list is kept as index because it also
    // names the card's evidence panel.
    insights.forEachIndexed { index, insight ->
        reportCard {
            apply {
                // The color is worked out once per insight and handed to the header, where it
                // fills the sentiment badge.
                val color = reportInsightColor(insight)
                // The new row view is passed explicitly as the view argument, so
                // reportInsightHeader can set that row's layout and add the tag group and badge as
                // its children.
                View {
                    apply {
                        reportInsightHeader(insight, color, this)
                    }
                }
                gap(12f)
                systemText(
                    insight.optString("title"),
                    fontSize = 18f,
                    color = Design.parentInk,
                    bold = true,
                )
                gap(12f)
                systemText(
                    insight.optString("body"),
                    fontSize = 15f,
                    color = Design.parentSoft,
                )
                // Evidence is optional. Without an "evidence" object the card ends after the body
                // text, with no gap or disclosure.
                val evidence = insight.optJSONObject("evidence")
                if (evidence != null) {
                    gap(12f)
                    // Only a "kind" of exactly "question" selects the first label; any other or
                    // missing kind selects the second. The key is built from the position, so the
                    // third insight uses "insight:2". Reordering insights therefore changes which
                    // panel the expanded set treats as open.
                    disclosure(
                        if (evidence.optString("kind") == "question") "\u67e5\u770b\u539f\u9898\u4f50\u8bc1" else "\u67e5\u770b\u6570\u636e\u4f50\u8bc1",
                        "insight:$index",
                        expanded,
                        toggle,
                        sharing,
                    ) {
                        View {
                            attr {
                                padding(12f)
                                borderRadius(14f)
                                backgroundColor(Design.parentPaper)
                            }
                            systemText(
                                evidence.optString("label"),
                                fontSize = 12f,
                                color = Design.parentSoft,
                            )
                            // The stem is checked with isNotEmpty, so a whitespace-only stem still
                            // draws, together with its 10f gap.
                            if (evidence.optString("stem").isNotEmpty()) {
                                gap(10f)
                                systemText(
                                    evidence.optString("stem"),
                                    fontSize = 15f,
                                    color = Design.parentInk,
                                    bold = true,
                                )
                            }
                            // Evidence can hold both "rows" and "items"; when both are present,
                            // all rows are drawn first, then all items, each preceded by a 10f
                            // gap.
                            objects(evidence, "rows").forEach { row ->
                                gap(10f)
                                View {
                                    attr {
                                        flexDirectionRow()
                                        alignItemsFlexStart()
                                    }
                                    // The mark picks both the icon and its color: "right" gives
                                    // the first image in Design.ok, "wrong" gives the second in
                                    // Design.coral, and any other value, including a missing mark,
                                    // falls back to the third image in Design.parentFaint.
                                    val mark = row.optString("mark")
                                    symbol(
                                        if (mark == "right") "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHT0lEQVR4nO2ajXHaSheGz6kgSgWfqMByBZ9cgZ0KIioAKghUYFwBUgUhFVylAkMFl1tB5Ap8n7WAi8WukNCPYcbPzDuvPUZnz3m9LJITlU9K+QzoBJ8BnaD3gF5fX30RuUceMoSSY74PkGGFMmRIJcd8/0tVN9IjvQREKAH2HYXyXwjnskKpiCSqar7ulM4CIhRfRH6gB+ShLsjQEs20o53VekAE42GPKJJ+iUVkQlAZ3hqtBbQNZoTGyEMfQYbm6KmtoFoJiHAiyXeNhy6BDE0IKZaGNA6IcEwwY1SHNUolHySVnIyBVripGWAeMoSSfx2KyA2qw5SaM/xsFJ0FQ5imF+gBVeEXSoVDlaY3cgas6Uu+Xij5rUIVlmioZ77lzgpo2+hPFKBTJGh8boMu6MHD5ug7OsUKfaOHjdREUS1oLMD+Qh4qI0Fmi2+kQ+jHlzyoe1RGhu50+zauiqLKbJt5Rh5ysUZmx6TSI/QWSh7UDXKRoVt620hFKgdEAx5mdk6AXPxGDzSQ4b2z7XGJ/o9crNCdVuxRUSVY/Cf2gFwkqhrJBUCvsZSfTUt6/YafpFJALDjHRsjFUFu452gTeo4k/5R1MVPVqZzgZEAVFhrqhYWzo43eSwNiAQ/7Gxm3keiFvK1cMEMs7rdbhgZach6dCmgq+RO5jd+qGsoVwBypuA/umZa81ZwBUdTD/kbGi6xRSOEMv3i2s6RivwXI0EAds5QFFIt7a95pz/c5TWGeUPLbFBuJOo4Ka0AU8yXfPTYSdRS7dJhrid0jGwO13EC6AorFvXsGail0DTCXLzV/8a6A/mAeKpKopcg1wWyx2H/5GbN9xd9xFBAFAuwZ2fhKkQy/WpjPw/4gG7fMt8L32AKaYyNU5BcXP+BXDzMusXtU5IkZx/geW0DPWICKTLh4jn8I9OVhP1AkOTH9TPDaUGuMPaIiK2re4nveBcSFvrgPsYF+4OFMbwsskvc80ZMZthbU8qXinMWAzGK2ZNdcFOAfAn0tsEiOyejrK14baq6wG1RkQs05/kYxoKnk27jIExeN8d6hpwUWiZ1/VNWXM6DuHBuhIjM9ePRQtIeLpmIPaMJFpmCv0M8Ci8TNTA+GqQO1p2KfdaYHNYsBpWJ/qLvTnh8t6GWBReIm0Qb3ZNQPxf7o8VsPHsI7D4iaHvYDRZITU2uCO+GaBRaJm0QbhGNgjVDOCOgZC1CRgR6c7HWg5hwboUNi6g3xI3j9AovETaINwzGwToA9oyIr6t/ibyjaw0Wv2BFc8O51daDkH8xDRWLKDvE9vHaBReIm0RbC2cF6r9gRrKHYG/svDLz+5AV1oWSGfUE2YkoPcfO6BRaJm0RbDMfAmq/YEayj2Bv7Lwy8fiMi/0NFBtruW+yQWHIicZNo++EE2DMqsmYt87M3igGl0vIhbaBuLPYn6Cok2nI4BnoK5YxDOpUOAjJQO5b6ISXaQTgG+gnljIDm2AgVmXCR+VkjqB9L9ZAS7SgcA71MJb/9KDLTkhvFqdgveuKiMd4Y1ojldEiJdhiOgT7mmG0zzLQkoDH2iIq8uzdoCuvE4g4p0Y7DMdDDMxagIhPWn+NvFAPypeKfAZrCWrEch5RoP+H4UnHOdwEZuHiF3aAi75JtA9Yy9SLJmVN/Kj3AumPsERVZ00OA77EFNMdGqMgvLn7Arx5mXGL3qMgTM47xPbaAAuwZ2fhKgQy/WpjPw/4gG7fMt8L3HAVkoEiGfUFFEu3hjOgSZovl+OwzvDCbh7/DFVAs9iKGgR4cYtcEc/niPpwTtfzyXQH5UrPQNcBcP7EHZGOgll+8NSADxWJx76I7bfjo0TfME4r90cKQqOOXXhaQh23Efhat0J1eyYG9ncWEE6AiL8h3zeIMyEDhqdgfPQwpRe/wi4c5/sJCsTPTkvsvRU4o7GEbse8iQ0zxIX6xMMMCi8RO6e4xKCqFBSJp+B8hP4oKvX+j9yXu5GRABhaaYyPkYqgXFhI9R1IezkxL3lo7KgVkYMEldo9cxCw4xD8cejXBROImUcenVhFFlWBRD0vF/iC7I5V822Z472x7/IlCcbNGYdUeKwdkoAFf8o/4L8iF+fmEBlLpEXoLJX9CD5CLFxTQ20YqUisgA42YBlIpD8mwRCaojXQI/fiSB/OAyjDhmJ2zwitTOyDDtqklukGniCUPKsNbgx487BFFcpo1MuFkeC3OCsiwbTCW8oP7kCVKJf+70kbOgDV9ydcL5fSO2ZGgMWtmeG0UNYKm59gI1WGFUhHJUCo5Lwyxwk3NAPuCDKHk/3QdCucHqsNMK3yUl9E4IAMDRcKfTNFuqI/mBUWEs8Qb0UpABkLysPFWHxWUCWZuRDgZ3pjWAtqxDWqOvqM+SdC4rWB2KOoEgvJFZCr5YdrVjjI7ZommBLORDugsoEMIK8AiyQ/aG9SENUqFT1BCWeGd0ktAhxCWL/mu8pAhlBzz/S48E0KGDKnkmO+XhLKRHuk9oGvjM6ATfAZ0gn8BDc//Z72fQ6QAAAAASUVORK5CYII=" else if (mark == "wrong") "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC" else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGOUlEQVR4nO2bjXXaSBSF36sgSgUrKrBcwYoKTCoIrgCoYKECyxUEKrBcQeQKLCoIHUSuwPtNBCzIM/rhz4jlO+eeC8do5r3LaCQ5jsqVUq4BVXANqIKTB/T+/u6LyB3ykCGUHPM+QIYUZciQSI55/6yqCzkhJwmIUALsOwrlvxB2JUWJiMxU1bw+KkcLiFB8EfkH9ZCHjkGGYjTRI62sgwdEMB72gPpyWqYiMiKoDD8YBwtoGcwADZGHPoMMRejxUEEdJCDC6Uu+ajx0DmRoREhT2ZO9AyIcE8wQNWGOEskbSSQno6EUN2MGmIcMoeSvQxG5QU0YM+YE3xlFO0ETpugfqIfq8IwSYVOl6IXsAHP6ks8XSn6rUIcY3euOp9xOAS0LfUIBqmKGhrsW6IIaPCxC31EVKfpGDQtpiKJGUFiA/UQeKmOGzBJfyBGhHl/yoO5QGRnq6vI0roui2iyLeUUecjFHZsUkckKoLZQ8qBvkIkO31LaQmtQOiAI8zKycALl4QT0KyPCTs6wxRn8jFynqas0aFdWCyZ+wHnIxU9W+nAHUOpXyvSmm1m94JbUCYsIIGyAX93qAe45DQs19ya+yLiaqOpYKKgOqMdG9nlk4Kw5Re2lATOBhv5BxGzM9k9PKBT1MxX26ZaijJftRVUBjyZ/IbbyoaigtgD4ScW/cEy051ZwBMaiH/ULGi8xRyMAZfvYse0nEfguQoY46eikLaCrupdnVE9/n7Av9hJLfptiYqWOrsAbEYL7kq8fGTB2DnTv0FWN3yEZHLTeQroCm4l49HbUM1Aboy5eGX7wroN+Yh4rM1DJIm6C3qdi//IzevuJbfAiIAQLsFdn4yiAZ3lroz8N+Ixu39Jfia2wBRdgAFXnm4B7eeugxxu5QkUd6HOJrbAG9YgEqMuLgCG899DjEHlCRlB5v8TVbAXGgL+5NrKMt3ZyLNOmzGJAr2TkHBfjFQK8pdoOKjOg1wv9QDGgs9keLRw4a4hcDvUbYABWZ6MajR92ARhxkBrwYSnqdaElAidgf6rraskeLKug1FPujx4tuPIRfA/rIi5YE9IoFqEhHN3b2S4BeTZ+m3yJbl/piQO/YBzhg63OXAu1W9rt+YeDzlQdcErRb2e/6hYHPL0TkL1Sko/+fU2xOr+ZnfygGlMh1k37Rkk06kWtAL1oSUIQNUJERB5mfXQz0OpYdbhTHYj/okYOG+MVArxFmWwwTLQloiD2gIlv3BpcAvb5iASoyotcI/0MxIF9q/hqgzTTpcysgAwen2A0qspVsm6HHIfaAiszpMcDX2AKKsAEq8szBPbz10GOM3aEij/Q4xNfYAgqwV2TjKwNkeGuhPw/7jWzc0l+Kr/kQkIFBMuwLKjLTy/1nnzd68/AtXAFNxT6IoaMbm1iboC9f3JvzTC1fvisgXxoO1Abo6wnrIRsdtXzx1oAMDDYV9yrqassePegnFPujhWGmji+9LCAPW4h9L0pRV1uyYS97MeEEqMgb8l29OAMyMPBY7I8ehoRBu/jZQx8/sVDsTHTj0aKIIicM7GELsa8iw5TB7/GzhR5+YH2xU7p6DIpKYYK+7PmHkJ9Fjdq/UXuMO6kMyMBEETZALu71zEKi5r6UhzPRklNrRa2ADEwYY3fIxZQJ7/FPh1pNMH1xM1PHVauIolowqYclYn+QXZFIvmwz/OQsa3xCobiZo7BujbUDMlCAL/kl/gtyYX4+ooBETgi1hZI/oQfIxRsKqG0hNWkUkIFCTAGJlIdkiJEJaiFHhHp8yYPpoTJMOGblpHhtGgdkWBYVoxtUxVTyoDL8YFCDhz2gvlQzRyacDG/ETgEZlgVOpXzj3iRGieS/V1rIDjCnL/l8oVSvmBUzNGTODG+Mor2g6AgboCakKBGRDCWS80YTKW7GDLAvyBBK/he3obB/oCZMtMalvIy9AzLQUF/y/+23auqzeUN9wonxvThIQAZC8rDhUp8VlAkmMiKcDN+bgwW0YhlUhL6jUzJDw0MFs0LRUSAoX0TGkm+mx1pRZsXEaEwwCzkCRwtoE8IKsL7kG+0N2oc5SoQrKKGk+FE5SUCbEJYv+arykCGUHPN+FZ4JIUOGRHLM+5hQFnJCTh5Q27gGVME1oAr+Bc3gkGcFq4TSAAAAAElFTkSuQmCC",
                                        fontSize = 16f,
                                        color = if (mark == "right") Design.ok else if (mark == "wrong") Design.coral else Design.parentFaint,
                                    )
                                    // The 8f left margin separates the 16f icon from the text, and
                                    // flex(1f) lets text and note wrap in the remaining width.
                                    View {
                                        attr {
                                            marginLeft(8f)
                                            flex(1f)
                                        }
                                        systemText(
                                            row.optString("text"),
                                            fontSize = 15f,
                                            color = Design.parentInk,
                                        )
                                        // The note line is drawn even when "note" is empty, so
                                        // every row still has the 3f gap and an empty second line.
                                        gap(3f)
                                        systemText(
                                            row.optString("note"),
                                            fontSize = 12f,
                                            color = Design.parentSoft,
                                        )
                                    }
                                }
                            }
                            objects(evidence, "items").forEach { item ->
                                gap(10f)
                                // Key and value are joined with three spaces into one line, so k
                                // "Accuracy" and v "80%" show as "Accuracy   80%". A missing key
                                // or value leaves only the other part and the spaces.
                                systemText(
                                    item.optString("k") + "   " + item.optString("v"),
                                    fontSize = 15f,
                                    color = Design.parentInk,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Every insight card is followed by 16f, including the last, which also spaces it from the
        // repeated-mistakes section.
        gap(16f)
    }
    // Only the presence of the repeatedMistakes array is tested. reportRepeated receives the whole
    // report together with the shared expansion state, so an empty array still reaches it.
    val repeated = r.optJSONArray("repeatedMistakes")
    if (repeated != null) {
        reportRepeated(r, expanded, toggle, sharing)
    }
}

/** The header row of an insight card: a wrapping tag pair, then the sentiment badge. */
private fun ViewContainer<*, *>.reportInsightHeader(insight: JSONObject, color: Color, view: com.tencent.kuikly.core.views.DivView) {
    // The row is allowed to wrap, and justifyContentSpaceBetween keeps the tag group at the left
    // and the badge at the right. On a narrow card the badge moves onto its own line, and its 8f
    // left margin still applies.
    view.attr {
        flexDirectionRow()
        alignItemsCenter()
        justifyContentSpaceBetween()
        flexWrapWrap()
    }
    // The tag group wraps by itself as well, so a long area name can push the second tag onto
    // another line without squeezing the badge.
    view.View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            flexWrapWrap()
        }
        reportTag(insight.optString("area"))
        // The first tag shows the raw "area" string; the second shows whatever reportTagLabel
        // derives from the same insight.
        reportTag(reportTagLabel(insight))
    }
    // The badge has a fixed height of 24f and an 8f radius, and its width comes from the 9f
    // padding on each side plus its content. The fill color is the one worked out by
    // reportInsightColor for this insight.
    view.View {
        attr {
            sentiment(reportSentiment(insight))
            backgroundColor(color)
            borderRadius(8f)
            height(24f)
            paddingLeft(9f)
            paddingRight(9f)
            plusMinusSize(12f, inset = 12.5f)
            marginLeft(8f)
        }
    }
}
