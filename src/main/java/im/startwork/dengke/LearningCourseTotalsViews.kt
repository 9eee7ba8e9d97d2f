/*
 * Renders a dark summary card of the learner's accumulated totals for the current course, built
 * from a JSON snapshot held in the controller's courseTotals holder. While that snapshot is null,
 * the card shows only a loading or retry row. Once it is present, the card shows two large
 * metrics, study duration and answer count, followed by a per-activity breakdown.
 * courseTotalMetric draws each large metric as rich text from value/unit pairs, and gives it one
 * spoken label. A large system font scale switches every horizontal row in the card to a stacked
 * layout.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.View

/**
 * `error` holds the loaded totals JSON object, and null means no snapshot is available yet. Every
 * number is read with optLong, so a missing key counts as zero.
 */
internal fun ViewContainer<*, *>.renderCourseTotals(m: LearningController) {
    val totals = m.courseTotals
    val error = totals.value
    val muted = Color.WHITE.opacity(0.72f)
    // This is true only when the pager is a LearningPage whose font scale is at least 1.35. For
    // example, 1.3 keeps rows horizontal while 1.35 stacks them. A null scale or any other pager
    // gives false.
    val largeText = (pager as? LearningPage)?.systemFontScale?.let { it >= 1.35 } == true
    View {
        attr { padding(20f); borderRadius(26f); backgroundColor(Design.deep); marginBottom(16f) }
        View {
            attr { flexDirectionRow(); alignItemsCenter() }
            symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHd0lEQVR4nO2aj1XiShTG71SwsYIXKjBW8GIFshUsVgBU8KACYwUbKhAr2FiBUMHSgbGCvN9sgIVkJv8T9Bx/53zn06Nz752PMBBUyReFfAVUwldAJQweUJIkrojcIQdpfEnR33tIs0Ex0kSSor9/VkrtZEAGCYhQPOwH8uVvCE3ZoEhEVkop/XWv9BYQobgi8h8aIwf1QYzWaKl6urI6D4hgHOwBTWRYQhGZE1SMd0ZnAe2DmaIZctAliFGAHrsKqpOACGci6VXjoI9AjOaEFEpLWgdEODqYGarDFkWSbiSSlJgNbXBd08McpPEl/doXkWtUhwU1l3hjFGoEm9BD/0RjVIVnFAmHKkPvpAH0dCXt50v6VqEKa3SvGj7lGgW0H/QJeaiMFZo1HdAGMzhYgH6gMjboOzPspCYK1YLBPOwXclARK6Qv8Z30CPO4kgZ1h4qI0a3aP42rolBl9sO8IgfZ2CJ9xUQyIMzmSxrUNbIRoxtm20lFKgfEAA6mrxwP2XhBYwaI8cHZz7hG/yIbG3SrKs6oUCVo/oSNkY2VUmoiDaC2g/2HJpISUmuON4J6oRSfTWvqf8dLqRQQDQNsimzcqxbvOSz1H6k5wxtBzYmkr7I2lkqphZRQGlCFRveqRTgaerxhDjolpu4V3hjqTqTl7IUB0UAP/RtpN7FSDZ9Wp9AnwXJQu3C+KlA6FPvTLUYjVXAeFQ5A8YWkZ4OJF6WULx1AnwTLQf3C+apC+UjsB/dSFTzVrANQ1MF+I+1ZtsincIy3hl4JloP61vnqQHkHi8T8FiBGI2XZi3UAioZivzRvVYfvc+iVYDnoYZ2vLrTwJX2bYmKlLEeFcQCKuZJePSZWylKsKfRLsBz0Mc7XFNqssTtkYqQMbyCNA1AoFPvVM1KGQm2gX4LloI9xvqbQxpWaD7xxAAq9YQ7KslKGIm2hX4LloJdxvjbQKhTzg298W5EbgAIe9opMXFEkxjuFngmWg165+dpCKwd7QyZuaLnBj+QGoECATVGWZxaP8c6h52ABaWi3xu5QlkdazvAjuQFY/Ip5KMucxQHeOfQcOqAZ9oCybGh5gx85G4CFrtgPsZHq+HA+QN8Ey0G/s/m6gnauVNzn2QAstCW7ZZGH9wJ9EywHPc/m6xJabrBrlGVO2wD/w9kALFqI+dbikUUzvBfom2A56Hk2X5fQMsCmKMtSndx6nA3AooWYA5qzSBfsBfomWA56ns3XJbRciHmvS1UQUCTmm7pb1eGtRRb6JlgOep7N1yW09MV86/GiTm7CzwZgUSRfAb2ogoBeMQ9lGamTk71r6JtgJkJJL/mddAwt9T71frOcvdRnAzIOyoKz3+sa2hr7nhBKD0HR1tiXPsf9Hr/Q8PulC/qAtjH2DZURSodB0bd0v8cvNPz+TkT+QVlGqqOhTNA3wKaoKqG0DIqeHvaKsmypq3/2h2xAkVzgkNbQO8CmqA6hNAyKfr40OKQjuVBAGvq7wp+rxfxxRBEB883xytDLlwYB2R7FOYv0zwaBOVypH9RSnbzBK4MeC2nwRnEh5kWPLJrhg8I8rlQPKmbGK7wS1A4w08WwVAUBzbAHlGXDohv8IjCXK+VBvTOjg1eCmq+Yh7LMqRPgf8gG5ErFjwEuwX6+hZiDemS+GV7Kvs5vZGKkTvZ5FpCGxRvsGmWZszDALw4zupIGNUaagNkWUhHWz7AHlGVLHQ8/YgoowKYoyzOLx/inhz2usTuU5ZE9zvAjpoA87BWZuKJAjH9a2J+DvSETN+xvgx/JBaShSIx9Q1lWqoc/+wwJewvFfIa9szcHP8MWUCjmIpqROjnEPhPsyxX74bxShgffFpArNQt9BtjXEzZGJkbK8MAbA9JQLBT7VXSrBrj16BL244v51kKzUpYHvSggB9uJ+SzaoFv1SQ7s/V50OB7K8o5c216sAWkovBDzrYcmougt/uFhH78wX8wsVcF7KIWsUNjBdmK+ijQhxe/xDwt7+IlNxEzh1aNRqBAaTKTlP0Jeigqzf2f2NW6lNCANjQJsimzcqw8WEjNPpDicpSp4ah2oFJCGhmvsDtkIaXiPXxxm1cFMxM5KWV61sihUCZo6WCTmG9kDkaSXbYwPzn7GJ+SLnS3yq85YOSANA7iSvsR/Qzb0z+cMEMmAMJsv6R26h2y8I4/ZdlKRWgFpGEQPEElxSJo10kHtpEeYx5U0mDEqQoejr5wNXpnaAWn2Q63RNSojlDSoGO8MZnCwBzSRcrZIhxPjtWgUkGY/YCjFB/cpaxRJ+rnSThpAT1fSfr6UXzEHVmhGzxivjUKtYOgAm6I6bFAkfNCOIkl5ZxMbXNf0sG9I40v6H7e+cH6gOixVhZfyIloHpGFDE+FjT3TY1KV5RxPCWeOt6CQgDSE52GyvSwWlgwm0CCfGW9NZQAf2QQXoBxqSFZp1FcwBhXqBoFz5+5eHvq4ofcWs0YJgdtIDvQV0CmF52ETSg/YatWGLIuEVlFA2eK8MEtAphOVKelU5SONLiv7+EJ4OIUaaSFL092tC2cmADB7QZ+MroBK+Airhf79iG3aQmhTZAAAAAElFTkSuQmCC", 14f, muted)
            View { attr { marginLeft(8f) }; courseText("本课程学习累计", 14f, muted, "SemiBold") }
        }
        // touchEnable, the button role and the click guard all follow totals.failed. As a result,
        // a loading row is neither tappable nor announced as a button, and only the failed state
        // calls totals.open() to retry.
        if (error == null) {
            View {
                attr {
                    marginTop(14f); minHeight(44f); justifyContentCenter()
                    touchEnable(totals.failed); if (totals.failed) accessibilityRole(AccessibilityRole.BUTTON)
                }
                courseText(if (totals.failed) "暂时无法读取，点此重试" else "读取学习累计…", 13f, Color.WHITE)
                event { click { if (totals.failed) totals.open() } }
            }
            // Ending the builder here keeps the metric section from being built, because it needs
            // the snapshot.
            return@View
        }
        val milliseconds = error.optLong("learningMilliseconds")
        // Any positive usageDays marks the duration as estimated, and that flag is passed to both
        // duration formatters.
        val durationIsEstimated = error.optLong("usageDays") > 0
        val answers = error.optLong("answerCount")
        val answerValue = courseTotalCount(answers)
        View {
            attr { marginTop(14f); if (!largeText) flexDirectionRow() }
            courseTotalMetric(
                "累计学习时长",
                courseTotalDurationParts(milliseconds, durationIsEstimated),
                courseTotalDuration(milliseconds, durationIsEstimated),
                largeText,
            )
            // The spacer is 14 high when the metrics stack and 20 wide when they sit side by side.
            View { attr { if (largeText) height(14f) else width(20f) } }
            // A single pair keeps the count at the 30-point size, with the unit in the smaller
            // span. The spoken text repeats the same count and unit.
            courseTotalMetric("累计作答", listOf(answerValue to "题次"), "$answerValue 题次", largeText)
        }
        View {
            attr { marginTop(14f); paddingLeft(14f); paddingRight(14f); paddingTop(4f); paddingBottom(4f); borderRadius(16f); backgroundColor(Color.WHITE.opacity(0.1f)) }
            val vocabulary = m.course.optString("mode") == "vocabulary"
            // The activities object may be absent. Each kind then falls back to obj(), so its
            // lookups read zero and the estimate flag is false.
            val activities = error.optJSONObject("challengeActivities")
            // The fixed list order sets the row order. The index counts all four kinds, including
            // a skipped make-up row, and the divider is drawn above a row only when index > 0. So
            // the first row never gets a divider, and a skipped last row leaves none behind.
            listOf("today", "review", "speedrun", "makeup").forEachIndexed { index, kind ->
                val payload = activities?.optJSONObject(kind) ?: obj()
                val responses = payload.optLong("answerCount")
                val usageEstimated = payload.optLong("usageDays") > 0
                // The make-up row is only shown once it has any activity.
                if (kind != "makeup" || responses != 0L || usageEstimated) {
                    // Vocabulary mode swaps only the today and review labels; speedrun and make-up
                    // stay the same.
                    val label = when (kind) {
                        "today" -> if (vocabulary) "背单词" else "今日挑战"
                        "review" -> if (vocabulary) "复习单词" else "复习挑战"
                        "speedrun" -> "速通挑战"
                        else -> "错题补答"
                    }
                    if (index > 0) View { attr { height(1f); backgroundColor(Color.WHITE.opacity(0.12f)) } }
                    val duration = courseTotalDuration(payload.optLong("milliseconds"), usageEstimated)
                    val count = "${courseTotalCount(responses)} 题次"
                    View {
                        attr {
                            paddingTop(10f); paddingBottom(10f); if (!largeText) { flexDirectionRow(); alignItemsCenter() }
                            // Label, duration and count are merged into one spoken phrase, so the
                            // row reads as a single item instead of separate texts.
                            accessibility(if (!usageEstimated && responses <= 0L) "$label，暂无记录" else "$label，累计$duration · $count")
                        }
                        View { attr { if (!largeText) flex(1f) }; courseText(label, 13f, Color.WHITE.opacity(0.92f), "SemiBold") }
                        // The placeholder appears only when there is no estimate and no answers.
                        // For example, responses 0 with usageDays 2 still shows the duration and a
                        // zero count.
                        if (!usageEstimated && responses == 0L) {
                            courseText("暂无记录", 13f, Color.WHITE.opacity(0.5f))
                        } else {
                            View {
                                attr { if (largeText) marginTop(4f) else flexDirectionRow() }
                                courseText(duration, 13f, muted)
                                View {
                                    // The minimum width with end alignment right-aligns each
                                    // count, so counts of different lengths line up in a column
                                    // across the horizontal rows.
                                    attr { if (!largeText) { marginLeft(12f); minWidth(68f); alignItemsFlexEnd() } }
                                    courseText(count, 13f, muted)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each part becomes a bold span. The first value has no leading space, and later values get one. A
 * part with an empty unit shrinks its value to 17 points. A non-empty unit follows as a 13-point
 * muted span. For example, one pair ("12", "题次") gives a 30-point "12" followed by a small " 题次".
 */
private fun ViewContainer<*, *>.courseTotalMetric(title: String, parts: List<Pair<String, String>>, spoken: String, largeText: Boolean) {
    View {
        // The accessibility text sits on the outer container, so a screen reader hears the title
        // and the spoken string instead of the individual spans.
        attr { if (!largeText) flex(1f); accessibility("$title，$spoken") }
        View {
            // A minimum height with bottom justification keeps the large numbers on the same
            // bottom edge when the two metrics sit in one row.
            attr { minHeight(38f); justifyContentFlexEnd() }
            RichText {
                attr { fontSize(30f); fontFamily("PlusJakartaSans-ExtraBold"); color(Color.WHITE) }
                parts.forEachIndexed { index, (value, unit) -> Span { text(if (index == 0) value else " $value"); fontWeight800(); if (unit.isEmpty()) fontSize(17f) }; if (unit.isNotEmpty()) Span { text(" $unit"); fontSize(13f); fontFamily("PlusJakartaSans-SemiBold"); color(Color.WHITE.opacity(0.72f)) } }
            }
        }
        // The caption sits below the number, in a smaller and dimmer style than the value.
        View { attr { marginTop(2f) }; courseText(title, 12f, Color.WHITE.opacity(0.65f), "SemiBold") }
    }
}
