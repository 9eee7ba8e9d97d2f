/*
 * Builds a course's history and overview screens from Kuikly views, reading all state from a
 * LearningController. renderHistoryDays lists one tappable earnings card per past day. Below the
 * cards it shows one status area and an optional button for older records. renderHistoryDay shows
 * one selected day's card and its saved challenges. renderCourseOverview shows totals, mastery and
 * two navigation rows, one of which leads into the history list through m.openHistory(). Taps only
 * call back into the controller and the views keep no state of their own, so each redraw reflects
 * whatever the controller reports at that moment.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Day cards are drawn before the status notice. A reload that is in progress or has failed
 * therefore leaves the days already downloaded visible above the message.
 */
fun ViewContainer<*, *>.renderHistoryDays(m: LearningController, roomy: Boolean) {
    // The list is read once, so the loop and the later empty check see the same days.
    val days = m.historyDays()
    for (day in days) {
        View {
            // The same title goes to the card and to the accessibility label, so a screen reader
            // announces the date that is shown on screen.
            val date = historyDayTitle(day.day, m.learningDay())
            attr {
                marginTop(6f); marginBottom(6f); accessibilityRole(AccessibilityRole.BUTTON)
                // listOfNotNull drops the points part when the day has no score, leaving the date
                // alone. With a score whose points are 12, the label becomes the date, a Chinese
                // comma, then "12 积分".
                accessibility(
                    listOfNotNull(date, day.score?.let { "${it.optInt("points")} 积分" })
                        .joinToString("，")
                )
            }
            // The vocabulary flag comes from the course mode. marginTop is 0 because the wrapping
            // View already supplies 6f above and below each card.
            courseEarningsCard(
                day.score, m.course.optString("mode") == "vocabulary", null,
                date, roomy = roomy, marginTop = 0f,
            )
            // The click handler sits on the wrapper, matching the BUTTON role set above, so a tap
            // anywhere on the card opens that day.
            event { click { m.openHistoryDay(day.day) } }
        }
    }
    // Only one branch of this chain runs. Reading takes precedence over failure. The empty
    // placeholder appears only when nothing is loading, nothing has failed and the list is empty.
    // Only the failure branch adds a retry button.
    if (m.historyReading()) historyNotice("正在读取记录…")
    else if (m.historyFailed()) { historyNotice("暂时无法读取完整记录，已下载的成绩保留。"); historyRetry(m) }
    else if (days.isEmpty()) View {
        attr { paddingTop(60f); paddingBottom(40f); alignItemsCenter() }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHd0lEQVR4nO2aj1XiShTG71SwsYIXKjBW8GIFshUsVgBU8KACYwUbKhAr2FiBUMHSgbGCvN9sgIVkJv8T9Bx/53zn06Nz752PMBBUyReFfAVUwldAJQweUJIkrojcIQdpfEnR33tIs0Ex0kSSor9/VkrtZEAGCYhQPOwH8uVvCE3ZoEhEVkop/XWv9BYQobgi8h8aIwf1QYzWaKl6urI6D4hgHOwBTWRYQhGZE1SMd0ZnAe2DmaIZctAliFGAHrsKqpOACGci6VXjoI9AjOaEFEpLWgdEODqYGarDFkWSbiSSlJgNbXBd08McpPEl/doXkWtUhwU1l3hjFGoEm9BD/0RjVIVnFAmHKkPvpAH0dCXt50v6VqEKa3SvGj7lGgW0H/QJeaiMFZo1HdAGMzhYgH6gMjboOzPspCYK1YLBPOwXclARK6Qv8Z30CPO4kgZ1h4qI0a3aP42rolBl9sO8IgfZ2CJ9xUQyIMzmSxrUNbIRoxtm20lFKgfEAA6mrxwP2XhBYwaI8cHZz7hG/yIbG3SrKs6oUCVo/oSNkY2VUmoiDaC2g/2HJpISUmuON4J6oRSfTWvqf8dLqRQQDQNsimzcqxbvOSz1H6k5wxtBzYmkr7I2lkqphZRQGlCFRveqRTgaerxhDjolpu4V3hjqTqTl7IUB0UAP/RtpN7FSDZ9Wp9AnwXJQu3C+KlA6FPvTLUYjVXAeFQ5A8YWkZ4OJF6WULx1AnwTLQf3C+apC+UjsB/dSFTzVrANQ1MF+I+1ZtsincIy3hl4JloP61vnqQHkHi8T8FiBGI2XZi3UAioZivzRvVYfvc+iVYDnoYZ2vLrTwJX2bYmKlLEeFcQCKuZJePSZWylKsKfRLsBz0Mc7XFNqssTtkYqQMbyCNA1AoFPvVM1KGQm2gX4LloI9xvqbQxpWaD7xxAAq9YQ7KslKGIm2hX4LloJdxvjbQKhTzg298W5EbgAIe9opMXFEkxjuFngmWg165+dpCKwd7QyZuaLnBj+QGoECATVGWZxaP8c6h52ABaWi3xu5QlkdazvAjuQFY/Ip5KMucxQHeOfQcOqAZ9oCybGh5gx85G4CFrtgPsZHq+HA+QN8Ey0G/s/m6gnauVNzn2QAstCW7ZZGH9wJ9EywHPc/m6xJabrBrlGVO2wD/w9kALFqI+dbikUUzvBfom2A56Hk2X5fQMsCmKMtSndx6nA3AooWYA5qzSBfsBfomWA56ns3XJbRciHmvS1UQUCTmm7pb1eGtRRb6JlgOep7N1yW09MV86/GiTm7CzwZgUSRfAb2ogoBeMQ9lGamTk71r6JtgJkJJL/mddAwt9T71frOcvdRnAzIOyoKz3+sa2hr7nhBKD0HR1tiXPsf9Hr/Q8PulC/qAtjH2DZURSodB0bd0v8cvNPz+TkT+QVlGqqOhTNA3wKaoKqG0DIqeHvaKsmypq3/2h2xAkVzgkNbQO8CmqA6hNAyKfr40OKQjuVBAGvq7wp+rxfxxRBEB883xytDLlwYB2R7FOYv0zwaBOVypH9RSnbzBK4MeC2nwRnEh5kWPLJrhg8I8rlQPKmbGK7wS1A4w08WwVAUBzbAHlGXDohv8IjCXK+VBvTOjg1eCmq+Yh7LMqRPgf8gG5ErFjwEuwX6+hZiDemS+GV7Kvs5vZGKkTvZ5FpCGxRvsGmWZszDALw4zupIGNUaagNkWUhHWz7AHlGVLHQ8/YgoowKYoyzOLx/inhz2usTuU5ZE9zvAjpoA87BWZuKJAjH9a2J+DvSETN+xvgx/JBaShSIx9Q1lWqoc/+wwJewvFfIa9szcHP8MWUCjmIpqROjnEPhPsyxX74bxShgffFpArNQt9BtjXEzZGJkbK8MAbA9JQLBT7VXSrBrj16BL244v51kKzUpYHvSggB9uJ+SzaoFv1SQ7s/V50OB7K8o5c216sAWkovBDzrYcmougt/uFhH78wX8wsVcF7KIWsUNjBdmK+ijQhxe/xDwt7+IlNxEzh1aNRqBAaTKTlP0Jeigqzf2f2NW6lNCANjQJsimzcqw8WEjNPpDicpSp4ah2oFJCGhmvsDtkIaXiPXxxm1cFMxM5KWV61sihUCZo6WCTmG9kDkaSXbYwPzn7GJ+SLnS3yq85YOSANA7iSvsR/Qzb0z+cMEMmAMJsv6R26h2y8I4/ZdlKRWgFpGEQPEElxSJo10kHtpEeYx5U0mDEqQoejr5wNXpnaAWn2Q63RNSojlDSoGO8MZnCwBzSRcrZIhxPjtWgUkGY/YCjFB/cpaxRJ+rnSThpAT1fSfr6UXzEHVmhGzxivjUKtYOgAm6I6bFAkfNCOIkl5ZxMbXNf0sG9I40v6H7e+cH6gOixVhZfyIloHpGFDE+FjT3TY1KV5RxPCWeOt6CQgDSE52GyvSwWlgwm0CCfGW9NZQAf2QQXoBxqSFZp1FcwBhXqBoFz5+5eHvq4ofcWs0YJgdtIDvQV0CmF52ETSg/YatWGLIuEVlFA2eK8MEtAphOVKelU5SONLiv7+EJ4OIUaaSFL092tC2cmADB7QZ+MroBK+Airhf79iG3aQmhTZAAAAAElFTkSuQmCC",
            40f, Design.faint,
        )
        // The empty-state heading is followed by a hint: completed challenges can be reviewed here
        // from the next day, and today's results belong on the course page.
        Text { attr { text("还没有过往练习"); fontSize(21f); fontWeightBold(); color(Design.ink); marginTop(20f) } }
        Text { attr { text("完成挑战后，次日起可以在这里回看。今天的结果请在课程页查看。"); fontSize(15f); color(Design.soft); textAlignCenter(); marginTop(10f) } }
    }
    // This check is separate from the chain above. The button for older records can therefore
    // appear together with the reading or failure notices. Tapping it asks the controller for more
    // days through moreHistory().
    if (m.historyHasMore()) View {
        attr { allCenter(); minHeight(56f); accessibility("更早的记录"); accessibilityRole(AccessibilityRole.BUTTON) }
        uiText("更早的记录", 15f, Design.forest, true)
        event { click { m.moreHistory() } }
    }
}

/**
 * When the controller reports that the history is not current, only a notice asking the user to go
 * back and reopen the course is added, and the function returns before anything else is drawn.
 */
fun ViewContainer<*, *>.renderHistoryDay(m: LearningController, roomy: Boolean) {
    if (!m.historyIsCurrent()) return historyNotice("记录已更新，请返回课程重新打开。")
    // detail can be null. The card then gets a null score, and no challenge rows are produced.
    val detail = m.historyDay()
    // The title is taken from m.selectedHistoryDay rather than from detail, so the header still
    // shows the date while detail is null. The top margin is 20f in roomy layouts and 16f
    // otherwise.
    courseEarningsCard(
        detail?.score, m.course.optString("mode") == "vocabulary", null,
        historyDayTitle(m.selectedHistoryDay, m.learningDay()), roomy = roomy,
        marginTop = if (roomy) 20f else 16f,
    )
    courseSection("挑战", "")
    // These are independent ifs, unlike the list screen. The reading notice can appear alongside
    // the failure notice. The "no saved challenges" notice is suppressed while reading, so it does
    // not flash before data arrives.
    if (m.historyReading()) historyNotice("正在读取挑战记录…")
    if (m.historyFailed()) { historyNotice("暂时无法读取完整挑战记录。"); historyRetry(m) }
    else if (detail?.activities.isNullOrEmpty() && !m.historyReading()) historyNotice("暂无已保存的挑战记录。")
    // Activities that are already present are listed even while reading or after a failure. m.busy
    // is passed to each row, and a tap opens that activity's result by its id.
    detail?.activities?.forEach { activity ->
        courseChallengeLabel(historyChallengeEntry(activity), m.busy, roomy) { m.openHistoryResult(activity.id) }
    }
}

/**
 * Shared style for every status message on both history screens: soft grey 15f text with 16f
 * vertical margins.
 */
private fun ViewContainer<*, *>.historyNotice(value: String) = Text {
    attr { text(value); fontSize(15f); color(Design.soft); marginTop(16f); marginBottom(16f) }
}

/**
 * Retry calls refreshCourseLearning() rather than a history-specific method. It relies on that
 * refresh to clear the failed state that made this button appear.
 */
private fun ViewContainer<*, *>.historyRetry(m: LearningController) = View {
    attr { minHeight(52f); allCenter(); borderRadius(18f); backgroundColor(Design.mintSoft); marginBottom(12f) }
    uiText("重试", 15f, Design.forest, true)
    event { click { m.refreshCourseLearning() } }
}

/**
 * The course mode string "vocabulary" decides the first row's title, subtitle, icon and
 * destination. Any other mode, including a missing one, takes the lesson-directory branch.
 */
fun ViewContainer<*, *>.renderCourseOverview(m: LearningController) {
    val vocabulary = m.course.optString("mode") == "vocabulary"
    renderCourseTotals(m)
    renderCourseMastery(m)
    // Example: a vocabulary course with 30 entries in studyItems shows the subtitle "共 30
    // 个单词，随时查看和重听", and a tap calls m.wordLibrary(). Other courses show the lesson text, and a tap
    // calls m.directory().
    challengeRow(if (vocabulary) "我的单词" else "全部课时",
        if (vocabulary) "共 ${m.course.objects("studyItems").size} 个单词，随时查看和重听" else "查看各单元的课时和学习内容",
        if (vocabulary) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADzElEQVR4nO2asY5bRRiFzy+FDimmo+NKVHTmCXbmARBBINFQODUFdkXKLUllr0SfLWiQQATxALGfAHdUCNNRGildIjnf2BNr48z63uxe37nSzicdnUjJ6vzzxbvVmgpHKYJqKIJqKIJqKIJqqBW02WzOqFtjZguqNbq6y8hbMF5JekKc2mUlaS7pKYf9TjeGmz6nHhAnqVK7zCU9NLOVDjDyBhwykjQlA3JKVtodNdcRuMdp959V6bSsyYR7LnUFI3s4ppL0JxmQrphL+oLD1vQebhlQvxGn7liTT7llpcihoGeUU/csyUMzCx3uGFJPSOiumXOHp7cY2cNhGyoXa+JJ4BkZkCwgyKgt+z/gxml3WE6WJDAkOfEWfzY2FTQhS3ITKu0eHHJG2mBBljEr3YwhmZIU3t5RkLf4BbeBjUrSpW4uakFG3LLSLeEWpwbvNbKl6Re0AVtj6lzSfdKE/8k5N8zoVuAGpwbvzSIowN6YmpImTNif0a3BvlOD92YTFGBzrvpvt4WZObUM204N3ptbUCXpH3KMD9he063CtlOD92YVFGB3rus/RQs7wacnwK5Tg/f2QdCM+o6kuGB3TLcOu04N3tsHQT9S35IUj9l9RLcOu04N3tsHQeETMiUpJuzO6NZh16nBe/sgyKnHu0VQGm9xtwhK4y3uFkFpvMXdIiiNt7hbBKXxFneLoDTe4m4RlMZb3C2C0niLu0VQGm9xtwhK4y3uFkFpvMXdIiiNt7hbBKXxFneLoDTe4m4RlMZb3C2C0niLu0VQGm9xtwhK4y3uFkFpvMXdpoLGZElagfEFtaVm11s8NMC/PaPaYkhmJIW3uGtkC+NO1x96CpbkUtLf5A+S4jPyMRlp96Cu8HYoKICkDdU1z8n7JMWxvzsZyNl72f8hgJ+5rv91uLvCwsycIoeCKu0++vfJXST8PvYQQStF3hAUQNJIux9ed01SkDNGzqWu8JagAJIq7X6A3pVvtwUZIWelA4wcBVlO7VGJjzB5QD4i78K/5ClZkpVaAilzHcFI5yB9QJ3r+l//PeSCnPOYNd0pWQS9BlEzqk7SBWLGdBZyCxpQf5EPSYr/yCcIWtNZyCoogKRfqC9Jil+R8xWdjT4I+oH6nqR4jKBHdDb6IGhMTUmKCYJmdDayCwog6QV1j1zlJXLeo7PSF0FfUz+ReyTwknyDoJ/prPRC0GsQNaaEmBnVC3olqI8UQTUUQTUUQTUUQTW8ApSj6WeQ/wAzAAAAAElFTkSuQmCC"
        else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADCUlEQVR4nO2Y4W3bMBBGjxOY3iAjtBu4EyTdQJ1AzgSxJ6g8QbNBkwnabpANmg1MTeA+wQlQRKbuFBSyzN4DPnz5deQ9yJHhIM4gLkjBBSm4IAUXpOCCFFyQggtScEEKLkjBBSm4IAUXpOCCFFyQgknQ4XCI1B2pRKT7+5VE7kMIt7TKwJxzkcjg/a2CGqomOXYcsqYHMcw5F9n7WwXtqUhyJA5Y0oMY5pyL7P2tghK1IFk4QJ1lmXMmWq4f6R7qUh0s1lA1ycIB6izLnDOxDSFs5ATqUq+8LFdJ5gngANMsbc7EtKTh6hvJYFrqb1jwQPXgkNGzLoHRS+HHBQ2BHxc0BH5c0BD4cUFD4McFvQUnkbojleS/CSdyj6dbuhisghqqJhZ2SFrTRWAVtKcisZAQtKSLwCooUQtioUVQpIvAKqihamJhGwa+ul8aJkEdL5IqyT9JLWlKktNhFvQvQHKktLfhlCQy+OadWlBD1WRu7JC0pntMLWhPRTI3EoKWdI+pBSVqQeZGi6BI95haUEPVZG5sQ+blMkoQC0bqmlzJ8aOSyCPDn2gTzGioSubxJLWk4f4byRCICRb7SlVyFPOWJ/IljBB1KZgEIWcjx9ezxmckPdDFYBW0pyLRSOQjkp6lEKyCusUXxMIOQWu6CKyCGqomFn6FEFZSCCZBHUjaiMiadDyQZ8n8X0KQee7cefciCKtE5Bt5S4ufSBfBuwQNyOl4RNANXQSjBSFnJSI/SI5PIYSfUgijBCHnA9XJieQURT09HWZByInUb9L1Kbqv7VcISnQxjBH0nbohp+jkrJDzRBeFSRByVnL8aA2RyD2SbumTMCdSd6SS/JM4JYkM3tkq6IG6JhZ2HLimezCnoWoyN7J3tgraU5FYSBy2pHuMnDMl2TtbBSVqQSy0HBbpHiPnTEn2zlZBDVUTC9uQ+QFq5Jwp2YbMnU2COl6WqyT/BLSkyR30imHOlKh3Ngv6X3FBCi5IwQUpuCAFF6TgghRckIILUnBBCi5IwQUpuCAFF6TgghT+ANQIG1jy8Aa8AAAAAElFTkSuQmCC") { if (vocabulary) m.wordLibrary() else m.directory() }
    // The history row appears in every mode and uses the same image data as the empty-history
    // placeholder. A tap calls m.openHistory(), which leads to the list drawn by
    // renderHistoryDays.
    challengeRow("我的过往练习", "按日期查看成绩和原来的作答",
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHd0lEQVR4nO2aj1XiShTG71SwsYIXKjBW8GIFshUsVgBU8KACYwUbKhAr2FiBUMHSgbGCvN9sgIVkJv8T9Bx/53zn06Nz752PMBBUyReFfAVUwldAJQweUJIkrojcIQdpfEnR33tIs0Ex0kSSor9/VkrtZEAGCYhQPOwH8uVvCE3ZoEhEVkop/XWv9BYQobgi8h8aIwf1QYzWaKl6urI6D4hgHOwBTWRYQhGZE1SMd0ZnAe2DmaIZctAliFGAHrsKqpOACGci6VXjoI9AjOaEFEpLWgdEODqYGarDFkWSbiSSlJgNbXBd08McpPEl/doXkWtUhwU1l3hjFGoEm9BD/0RjVIVnFAmHKkPvpAH0dCXt50v6VqEKa3SvGj7lGgW0H/QJeaiMFZo1HdAGMzhYgH6gMjboOzPspCYK1YLBPOwXclARK6Qv8Z30CPO4kgZ1h4qI0a3aP42rolBl9sO8IgfZ2CJ9xUQyIMzmSxrUNbIRoxtm20lFKgfEAA6mrxwP2XhBYwaI8cHZz7hG/yIbG3SrKs6oUCVo/oSNkY2VUmoiDaC2g/2HJpISUmuON4J6oRSfTWvqf8dLqRQQDQNsimzcqxbvOSz1H6k5wxtBzYmkr7I2lkqphZRQGlCFRveqRTgaerxhDjolpu4V3hjqTqTl7IUB0UAP/RtpN7FSDZ9Wp9AnwXJQu3C+KlA6FPvTLUYjVXAeFQ5A8YWkZ4OJF6WULx1AnwTLQf3C+apC+UjsB/dSFTzVrANQ1MF+I+1ZtsincIy3hl4JloP61vnqQHkHi8T8FiBGI2XZi3UAioZivzRvVYfvc+iVYDnoYZ2vLrTwJX2bYmKlLEeFcQCKuZJePSZWylKsKfRLsBz0Mc7XFNqssTtkYqQMbyCNA1AoFPvVM1KGQm2gX4LloI9xvqbQxpWaD7xxAAq9YQ7KslKGIm2hX4LloJdxvjbQKhTzg298W5EbgAIe9opMXFEkxjuFngmWg165+dpCKwd7QyZuaLnBj+QGoECATVGWZxaP8c6h52ABaWi3xu5QlkdazvAjuQFY/Ip5KMucxQHeOfQcOqAZ9oCybGh5gx85G4CFrtgPsZHq+HA+QN8Ey0G/s/m6gnauVNzn2QAstCW7ZZGH9wJ9EywHPc/m6xJabrBrlGVO2wD/w9kALFqI+dbikUUzvBfom2A56Hk2X5fQMsCmKMtSndx6nA3AooWYA5qzSBfsBfomWA56ns3XJbRciHmvS1UQUCTmm7pb1eGtRRb6JlgOep7N1yW09MV86/GiTm7CzwZgUSRfAb2ogoBeMQ9lGamTk71r6JtgJkJJL/mddAwt9T71frOcvdRnAzIOyoKz3+sa2hr7nhBKD0HR1tiXPsf9Hr/Q8PulC/qAtjH2DZURSodB0bd0v8cvNPz+TkT+QVlGqqOhTNA3wKaoKqG0DIqeHvaKsmypq3/2h2xAkVzgkNbQO8CmqA6hNAyKfr40OKQjuVBAGvq7wp+rxfxxRBEB883xytDLlwYB2R7FOYv0zwaBOVypH9RSnbzBK4MeC2nwRnEh5kWPLJrhg8I8rlQPKmbGK7wS1A4w08WwVAUBzbAHlGXDohv8IjCXK+VBvTOjg1eCmq+Yh7LMqRPgf8gG5ErFjwEuwX6+hZiDemS+GV7Kvs5vZGKkTvZ5FpCGxRvsGmWZszDALw4zupIGNUaagNkWUhHWz7AHlGVLHQ8/YgoowKYoyzOLx/inhz2usTuU5ZE9zvAjpoA87BWZuKJAjH9a2J+DvSETN+xvgx/JBaShSIx9Q1lWqoc/+wwJewvFfIa9szcHP8MWUCjmIpqROjnEPhPsyxX74bxShgffFpArNQt9BtjXEzZGJkbK8MAbA9JQLBT7VXSrBrj16BL244v51kKzUpYHvSggB9uJ+SzaoFv1SQ7s/V50OB7K8o5c216sAWkovBDzrYcmougt/uFhH78wX8wsVcF7KIWsUNjBdmK+ijQhxe/xDwt7+IlNxEzh1aNRqBAaTKTlP0Jeigqzf2f2NW6lNCANjQJsimzcqw8WEjNPpDicpSp4ah2oFJCGhmvsDtkIaXiPXxxm1cFMxM5KWV61sihUCZo6WCTmG9kDkaSXbYwPzn7GJ+SLnS3yq85YOSANA7iSvsR/Qzb0z+cMEMmAMJsv6R26h2y8I4/ZdlKRWgFpGEQPEElxSJo10kHtpEeYx5U0mDEqQoejr5wNXpnaAWn2Q63RNSojlDSoGO8MZnCwBzSRcrZIhxPjtWgUkGY/YCjFB/cpaxRJ+rnSThpAT1fSfr6UXzEHVmhGzxivjUKtYOgAm6I6bFAkfNCOIkl5ZxMbXNf0sG9I40v6H7e+cH6gOixVhZfyIloHpGFDE+FjT3TY1KV5RxPCWeOt6CQgDSE52GyvSwWlgwm0CCfGW9NZQAf2QQXoBxqSFZp1FcwBhXqBoFz5+5eHvq4ofcWs0YJgdtIDvQV0CmF52ETSg/YatWGLIuEVlFA2eK8MEtAphOVKelU5SONLiv7+EJ4OIUaaSFL092tC2cmADB7QZ+MroBK+Airhf79iG3aQmhTZAAAAAElFTkSuQmCC") { m.openHistory() }
}

/** Where a day's points came from, in the order the card lists them. */
private val earningSources = listOf(
    "challenge" to "挑战", "newWords" to "背单词", "review" to "复习", "supplemental" to "加学", "speedrun" to "限时挑战",
)

/**
 * One day's points: the title, the total and, below it, each source that earned points. A null
 * score shows that no points are recorded; a maximum, when given, follows the total. Vocabulary
 * courses call their review "复习单词".
 */
private fun ViewContainer<*, *>.courseEarningsCard(
    score: JSONObject?,
    vocabulary: Boolean,
    maximum: Int?,
    title: String,
    roomy: Boolean = false,
    marginTop: Float = 12f,
) {
    val points = score?.optInt("points")
    val sources = score?.let { objects(it, "sources") }.orEmpty().filter { it.optInt("points") > 0 }
    View {
        attr {
            marginTop(marginTop)
            padding(if (roomy) 20f else 16f)
            borderRadius(20f)
            backgroundColor(Design.sunSoft)
        }
        uiText(title, 15f, Design.soft, true)
        View {
            attr { marginTop(6f) }
            uiText(
                if (points == null) "暂无积分" else "得 $points 积分" + (maximum?.let { " / $it" } ?: ""),
                if (roomy) 26f else 22f, Design.ink, true,
            )
        }
        if (sources.isNotEmpty()) View {
            attr { flexDirectionRow(); flexWrapWrap(); marginTop(6f) }
            sources.forEach { source ->
                val kind = source.optString("kind")
                val name = if (vocabulary && kind == "review") "复习单词"
                    else earningSources.firstOrNull { it.first == kind }?.second ?: return@forEach
                View {
                    attr { marginRight(12f) }
                    uiText("$name ${source.optInt("points")}", 13f, Design.soft)
                }
            }
        }
    }
}

/**
 * The course's learning situation in one line, learned, practiced, mastered and weak points; a tap
 * opens the list of all contents while the situation is the one drawn.
 */
private fun ViewContainer<*, *>.renderCourseMastery(m: LearningController) {
    val situation = m.learningSituation()
    if (situation.contents.isEmpty()) return
    val identity = m.learningSituationIdentity()
    val summary = "已学 ${situation.learned} · 已练 ${situation.practiced} · 已掌握 ${situation.mastered} · 需加强 ${situation.weak}"
    challengeRow("学习情况", summary, "") { m.openLearningContents(learningSituationFilters.first(), identity) }
}

/**
 * A tappable row with an icon, a title and a subtitle, like the other rows of the course overview.
 * An empty icon leaves the icon out.
 */
private fun ViewContainer<*, *>.challengeRow(title: String, subtitle: String, icon: String, action: () -> Unit) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(64f)
            marginTop(12f)
            padding(16f)
            borderRadius(20f)
            backgroundColor(Color.WHITE)
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("$title，$subtitle")
        }
        if (icon.isNotEmpty()) View {
            attr { marginRight(14f) }
            symbol(icon, 28f)
        }
        View {
            attr { flex(1f) }
            uiText(title, 16f, Design.ink, true)
            View { attr { marginTop(4f) }; uiText(subtitle, 13f, Design.soft) }
        }
        event { click { action() } }
    }
}
