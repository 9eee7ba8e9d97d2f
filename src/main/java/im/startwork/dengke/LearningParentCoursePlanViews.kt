/*
 * Renders the parent-facing plan for one course: a card with the daily load, lesson progress and
 * points per answer, plus a state line that can restore recommended settings. Course rules come
 * from m.courseState and count only when their courseID matches the entry's id. The editable
 * values live in m.parentLibrary.configuration, which must be ready before any editor renders.
 * Vocabulary courses get a split between new and review words; other courses get a lesson picker,
 * a progress bar and the lesson workload steppers. Reward hints turn points into minutes using the
 * offer that parentConversionOffer selects from m.parentRewards.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Returns the course state only when it belongs to the requested id, so callers treat a state for
 * another course the same as having none.
 */
private fun parentCourseRules(m: LearningController, id: String): JSONObject? {
  val c = m.courseState(id)
  return if (c.optString("courseID") == id) c else null
}

/**
 * Reads the mode from enrolledContent when that object is present, otherwise from the entry
 * itself. Any mode other than "vocabulary" is treated as a lesson course.
 */
private fun parentCourseVocabulary(entry: JSONObject): Boolean =
  (entry.optJSONObject("enrolledContent") ?: entry).optString("mode") == "vocabulary"

/**
 * Builds the pace and scoring marks for a course card. Returns null when the course state doesn't
 * match the entry's id.
 */
internal fun parentCourseCardFacts(
  m: LearningController,
  entry: JSONObject,
  content: JSONObject?,
): ParentCourseCardFacts? {
  val id = entry.optString("id")
  val c = parentCourseRules(m, id) ?: return null
  val vocabulary = parentCourseVocabulary(entry)
  val settings = c.optJSONObject("learningSettings")
  // The setting may be stored as a number or a string, and opt then toString then toIntOrNull
  // accepts both. For example, "8" gives 8, but 8.5 becomes "8.5", fails to parse and falls back
  // to 5, as a missing value does.
  val newWords = settings?.opt("recommendedNewWords")?.toString()?.toIntOrNull() ?: 5
  return ParentCourseCardFacts(
    pace = ParentCoursePlan.paceMark(vocabulary, newWords, ParentCoursePlan.dailyQuestions(content, settings)),
    score = ParentCoursePlan.scoreMark(ParentCoursePlan.points(c.optJSONObject("scoringPolicy")), ParentCoursePlan.skills(content)),
  )
}

/**
 * Turns points into minutes of a timed reward. Returns null when points aren't positive, when the
 * reward shelf, its offers or a conversion offer are missing, or when the result rounds down to
 * zero minutes.
 */
private fun parentTimedReward(m: LearningController, points: Int): Pair<JSONObject, Long>? {
  if (points <= 0) return null
  val shelf = m.parentRewards.state ?: return null
  val offers = objects(shelf, "offers") ?: return null
  val offer = parentConversionOffer(offers) ?: return null
  // Multiplying before the Long division keeps small totals from truncating early. For example, 30
  // points with a 10-minute unit and cost 20 gives 300 / 20 = 15 minutes, whereas dividing first
  // would give 1 × 10 = 10.
  val minutes = points.toLong() * rewardUnitMinutes(offer) / offer.optLong("cost")
  return if (minutes > 0) offer to minutes else null
}

/**
 * Non-positive points mean the score depends on the due questions, so no figure is shown.
 * Otherwise the text shows the points, adding the minutes only when parentTimedReward finds a
 * reward.
 */
private fun parentWorkloadReward(m: LearningController, points: Int): String {
  if (points <= 0) return "到期的题做完才知道得分"
  val reward = parentTimedReward(m, points)
  return reward?.let { "全对约 ${points} 分，可换约 ${it.second} 分钟" } ?: "全对约 ${points} 分"
}

/**
 * Gives a short exchange phrase, or null when there is no timed reward. Net-time offers read as
 * minutes online; other offers name their title.
 */
internal fun parentApproximateExchange(m: LearningController, points: Int): String? {
  val reward = parentTimedReward(m, points)
  return reward?.let {
    if (parentNetTimeReward(it.first)) "${it.second} 分钟上网" else "${it.second} 分钟「${it.first.optString("title")}」"
  }
}

/**
 * Compact one-line pill; attention switches both the background and the text to the sun palette
 * instead of mint.
 */
internal fun ViewContainer<*, *>.parentStateTag(title: String, attention: Boolean = false) {
  View {
    attr {
      paddingLeft(8f)
      paddingRight(8f)
      paddingTop(3f)
      paddingBottom(3f)
      borderRadius(9f)
      backgroundColor(if (attention) Design.sunSoft else Design.parentMintSoft)
    }
    Text {
      attr {
        text(title)
        fontSize(12f)
        fontWeightBold()
        lines(1)
        color(if (attention) Design.sunInk else Design.parent)
      }
    }
  }
}

/**
 * When disabled, the button stays in the layout, is dimmed to 0.45 opacity, and its click handler
 * skips the action.
 */
internal fun ViewContainer<*, *>.parentTonalButton(title: String, enabled: Boolean = true, action: () -> Unit) {
  View {
    attr {
      flex(1f)
      height(44f)
      borderRadius(22f)
      allCenter()
      backgroundColor(Design.parentMintSoft)
      opacity(if (enabled) 1f else 0.45f)
      accessibility(title)
      accessibilityRole(AccessibilityRole.BUTTON)
    }
    uiText(title, 15f, Design.parent, true)
    event { click { if (enabled) action() } }
  }
}

/**
 * Shows a loading line until the course state matches and the configuration is ready, then
 * branches on course type. Vocabulary courses return early; lesson courses continue into the
 * lesson picker and workload panel.
 */
internal fun ViewContainer<*, *>.parentCoursePlanCard(m: LearningController, entry: JSONObject) {
  val id = entry.optString("id")
  val shelf = m.parentLibrary
  val cfg = shelf.configuration
  if (parentCourseRules(m, id) == null || !cfg.ready) {
    parentCopy("正在查看学习安排…", 15f)
    return
  }
  if (parentCourseVocabulary(entry)) {
    // Daily caps are read from configuration numbers; unparsable values fall back to 5 new and 20
    // review words, and the headline shows their sum.
    val fresh = cfg.number("new").toLongOrNull() ?: 5L
    val reviews = cfg.number("words").toLongOrNull() ?: 20L
    parentPanel {
      View {
        attr { flexDirectionRow(); alignItemsCenter(); padding(16f) }
        Text { attr { text("每天最多 ${fresh + reviews} 个词"); fontSize(15f); color(Design.parentInk); flex(1f) } }
        // Disabled while the library is busy, so a second assignment request can't start
        // mid-operation.
        parentTonalButton("今天多学一些", !shelf.busy) { shelf.assignments.open(true) }
      }
      View {
        // Each segment's flex is its count, so 5 new and 20 reviews split the bar 1:4. A zero
        // count drops its segment, leaving the other to fill the whole bar.
        attr { flexDirectionRow(); height(12f); borderRadius(6f); overflow(true); marginLeft(16f); marginRight(16f) }
        if (fresh > 0L) View { attr { flex(fresh.toFloat()); backgroundColor(Design.parent) } }
        if (reviews > 0L) View { attr { flex(reviews.toFloat()); backgroundColor(Design.parentMint) } }
      }
      arrangementRow("新词", "设为 0 就只复习") {
        // New words may go down to 0, meaning review only, while the review cap starts at 1,
        // matching the two row hints.
        configurationNumberPill(cfg, "new", "每天最多新词", "个", 0L, 9007199254740991L, 5, true)
      }
      arrangementDivider()
      arrangementRow("复习旧词", "到期该复习的旧词") {
        configurationNumberPill(cfg, "words", "每天最多复习", "个", 1L, 9007199254740991L, 5, true)
      }
      View {
        attr { paddingLeft(12f); paddingRight(12f); paddingBottom(12f) }
        // The review rule is built from the parsed review count, so it shows the same fallback as
        // the bar.
        arrangementRules(cfg, ParentCoursePlan.vocabularyReviewRule(reviews), ParentCoursePlan.vocabularyRuleDetails)
      }
      arrangementDivider()
      parentScoreRow(m, cfg)
    }
    return
  }
  // Lesson courses render nothing further when no arrangement lesson is set.
  val session = cfg.arrangementLesson ?: return
  val lessons = cfg.lessons
  // indexOfFirst returns -1 when the lesson isn't in the list, which makes lessonNumber 0 and
  // leaves the progress bar's filled part with zero flex.
  val lessonNumber = lessons.indexOfFirst { it.optString("id") == session.optString("id") } + 1
  val page = pager as LearningPage
  // Large system fonts on a body narrower than 440 switch to a stacked layout where the lesson
  // title can wrap. parentCoursePlanState uses the same test.
  val accessibilityFallback = page.systemFontScale >= 1.35 && parentDetailBodyWidth(page.pageData.pageViewWidth) < 440f
  parentPanel {
    View {
      attr {
        paddingLeft(16f)
        paddingRight(16f)
        paddingTop(10f)
        paddingBottom(10f)
      }
      View {
        // The prefix depends on whether the start lesson was changed and is reused in the spoken
        // label.
        val prefix = if (cfg.startChanged) "从第 $lessonNumber 课开始" else "学到第 $lessonNumber 课"
        attr {
          minHeight(36f)
          flexDirectionRow()
          alignItemsCenter()
          accessibility("$prefix，${session.optString("title")}，共 ${lessons.size} 课，选择学习起点")
          accessibilityRole(AccessibilityRole.BUTTON)
          // The focus id comes from configurationChoiceTriggerFocusID with the "lesson" key, the
          // same scheme the pill triggers use for their choices.
          setProp("dengkeAccessibilityFocusID", configurationChoiceTriggerFocusID("lesson"))
        }
        if (accessibilityFallback) {
          View {
            attr {
              flex(1f)
              marginRight(6f)
            }
            systemText(prefix, 15f, Design.parentInk, true)
            Text {
              attr {
                text(session.optString("title"))
                fontSize(15f)
                color(Design.parentSoft)
                marginTop(3f)
              }
            }
          }
        } else {
          Text {
            attr {
              text(prefix)
              fontSize(15f)
              fontWeightBold()
              color(Design.parentInk)
              marginRight(6f)
            }
          }
          Text {
            attr {
              text(session.optString("title"))
              fontSize(15f)
              lines(1)
              color(Design.parentSoft)
              flex(1f)
            }
          }
        }
        Text { attr { text("共 ${lessons.size} 课"); fontSize(12f); color(Design.parentSoft); marginLeft(6f); marginRight(6f) } }
        symbol(
          "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
          12f, Design.parentFaint,
        )
        // Tapping anywhere on the row opens the lesson choice.
        event { click { cfg.choose("lesson") } }
      }
      View {
        attr {
          marginTop(5f)
          height(5f)
          borderRadius(3f)
          overflow(true)
          backgroundColor(Design.parentLine)
          flexDirectionRow()
        }
        // The filled part is weighed against the remaining lessons: lesson 3 of 10 gives flex 3
        // against 7.
        View { attr { flex(lessonNumber.toFloat()); backgroundColor(Design.parent) } }
        // At or past the last lesson no remainder segment is added, so the filled part spans the
        // bar.
        if (lessonNumber < lessons.size) View { attr { flex((lessons.size - lessonNumber).toFloat()) } }
      }
      // This warning appears only while a changed start is pending save.
      if (cfg.startChanged) {
        View {
          attr { marginTop(8f) }
          parentCopy("保存后，今天这门课从新起点重新安排，今天已得的分会撤回。", 12.5f, Design.sunInk)
        }
      }
    }
  }
  // The selected lesson's question count is passed on as the challenge total shown in the workload
  // hint.
  parentLessonWorkload(m, cfg, objects(session, "questions").size)
}

/**
 * Shows a plain count when the value can't change, either because maximum is 1 or less or because
 * the feature is disabled. Otherwise it shows a pill whose decrease and increase stay within 1 to
 * maximum; tapping the pill opens the chooser for key, and c.editable gates all editing.
 */
private fun ViewContainer<*, *>.parentWorkloadStepper(
  c: LearningCourseConfiguration,
  key: String,
  title: String,
  value: Int,
  maximum: Int,
  enabled: Boolean,
  set: (Int) -> Unit
) {
  if (maximum <= 1 || !enabled) {
    systemText("$value 题", 14f, Design.parentSoft, true)
    return
  }
  configurationPill(
    title, "$value 题", c.editable, value > 1, value < maximum,
    { c.choose(key) },
    focusID = configurationChoiceTriggerFocusID(key),
    decrease = { set(value - 1) }, increase = { set(value + 1) },
  )
}

/** Offers a restore action when the course settings differ from the recommended ones. */
internal fun ViewContainer<*, *>.parentCoursePlanState(m: LearningController, entry: JSONObject) {
  // Nothing renders when the course state doesn't match the entry.
  val c = parentCourseRules(m, entry.optString("id")) ?: return
  val cfg = m.parentLibrary.configuration
  if (ParentCoursePlan.isAdjusted(parentCourseVocabulary(entry), c, cfg.usedSkills)) {
    View {
      val page = pager as LearningPage
      // In the narrow case the text stacks above the button; otherwise they share a row with the
      // text flexing.
      val narrow = page.systemFontScale >= 1.35 && parentDetailBodyWidth(page.pageData.pageViewWidth) < 440f
      attr {
        if (narrow) alignItemsFlexStart() else {
          flexDirectionRow()
          alignItemsCenter()
        }
        marginTop(12f)
        maxWidth(440f)
      }
      Text { attr { text("改过的设置可以一次恢复，学到哪一课不变。"); fontSize(12.5f); color(Design.parentSoft); if (narrow) marginBottom(8f) else { flex(1f); marginRight(12f) } } }
      // Restoring goes through a confirmation step and is enabled only when canRestoreDefaults
      // allows it.
      parentTonalButton("恢复推荐设置", cfg.canRestoreDefaults) { cfg.confirmRestoreDefaults() }
    }
    return
  }
  // Unadjusted courses get a centred reassurance line instead of the restore action.
  View {
    attr {
      flexDirectionRow()
      justifyContentCenter()
      alignItemsCenter()
      marginTop(12f)
    }
    symbol(
      "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
      12f, Design.parentSoft,
    )
    View { attr { marginLeft(6f) }; parentCopy("推荐设置，不改也没关系", 12.5f) }
  }
}

/**
 * Total daily questions are lesson plus review counts, and the reward hint comes from
 * workloadPoints. The extra-lesson button appears only when canAddLesson is true.
 */
private fun ViewContainer<*, *>.parentLessonWorkload(m: LearningController, c: LearningCourseConfiguration, challengeTotal: Int) {
  val fresh = c.displayedLessonQuestions
  val reviews = c.workloadReviewQuestions
  val reviewable = c.supportsReviewCount
  parentPanel {
    View {
      attr {
        minHeight(44f)
        flexDirectionRow()
        alignItemsCenter()
        paddingLeft(16f)
        paddingRight(16f)
        paddingTop(10f)
      }
      View {
        attr {
          flex(1f)
          marginRight(8f)
        }
        View {
          attr {
            flexDirectionRow()
            alignItemsCenter()
          }
          symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAD+UlEQVR4nO2ci20TURBF51WQpQIoIVSAqYCkAkwFhApIOjAVABXgDjAV4BKggmwqMGdkIW3sebav7ZUymz3SaNCId5J7xUdICcVGdjIWtIexoD30UtBqtWpYn5mprflWSvnEPgt9+7v0VdCM9ZHp8oUQN+yT6dvfpa+C7lkN06UlwAv2yfTt79JXQSvWFgQ4y8dD36u/y9mFDp9/rwHQ9+rvcnahw+ffawD0vfq7SEI+r4mZvWEmZnbJNEwGWmbJLMzsVyllYQdyUEEU07C+MlfMEJgzH0opLXsnewuinEvWD+aVDYs/ZnZNSUt2lcJUoZyG9Zt5ZcPkj5m9pqSWHVKYKhT0g3XFDJk5BV2zQ6oFUc7EzH4yz4G3pfIH966Cbm39751NHpgbxptv2VvwdsXagp9f/XgK6GU/T6ZmNmMumE3uSim3FrBLuLD1X+mbXCObs6vwdsXagnfVj6eA/ig/z6a2/tt4k1+llIkFVIXI7lkN8whE1Tf/4e2KtQVP9749BPRH+XnmeTzXJi1PX7C3qAqRHfVJODxtWRdMlweeNuyTOcXPWylXeHTwSKIuPJ2xPjJd7krl97nKKX7eSrnCo4NHEm3Ccw8xtTUznt3aGTnWzzspV3h08EiiLBBLyhUeHTySKAvEknKFRwePJMoCsaRc4dHBI4myQCwpV3h08EiiLBBLyhUeHTySKAvEknKFRwdPKBoq9BN2ER4d+hkLgvDo0M9YEIRHh37GgiA8OvQzFgTh0aGfsSAIjw79hAXhqb7JALGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08LeuCeQSe6punDpka1j2zSfWr9KthkS3syG9meaqQaWpn/GaWW4u/HaplpraW+o9TQJ73rBnTMJvclcpX6u8qaGLjN9TVC3Ioac56xwyZ76WUqVXYV1DDWjIvmSHyl7mkoJYdUpidUNIla84MraS/zBXlLNlVCrMXSmpY32w4v92+MzeU07J3UpiDoaiJrf9bionxS5O5YDLwwCyZhTEUs7ADkQp6jowF7WEsaA//AHz3KmfEfLLyAAAAAElFTkSuQmCC",
            16f, Design.parent,
          )
          Text {
            attr {
              text("每天最多 ${fresh + reviews} 题")
              fontSize(15f)
              fontWeightBold()
              color(Design.parentInk)
              marginLeft(8f)
              flex(1f)
            }
          }
        }
        Text { attr { text(parentWorkloadReward(m, c.workloadPoints)); fontSize(12.5f); lineSpacing(2f); color(Design.parentSoft); marginTop(3f) } }
      }
      if (c.canAddLesson) parentTonalButton("今天再学一课") { c.addLesson() }
    }
    // The split bar is skipped entirely when both counts are zero. The 3-point gap appears only
    // when both segments are drawn.
    if (fresh + reviews > 0) {
      View {
        attr { flexDirectionRow(); height(10f); marginLeft(16f); marginRight(16f); marginTop(10f); marginBottom(4f) }
        if (fresh > 0) View { attr { flex(fresh.toFloat()); borderRadius(5f); backgroundColor(Design.parent) } }
        if (reviews > 0) {
          View {
            attr {
              flex(reviews.toFloat())
              if (fresh > 0) marginLeft(3f)
              borderRadius(5f)
              backgroundColor(Design.parent.opacity(0.35f))
            }
          }
        }
      }
    }
    arrangementRow("每课挑战", "本课共 $challengeTotal 题，题多时各题型均衡抽取") {
      // The per-lesson stepper is capped by lessonQuestionMaximum and shows a plain count when
      // lesson limits aren't supported.
      parentWorkloadStepper(c, "lessonQuestions", "每课挑战", fresh, c.lessonQuestionMaximum, c.supportsLessonQuestionLimit, c::chooseLessonQuestions)
    }
    // This note appears when a change to the lesson count applies only from the next lesson.
    if (c.challengeTakesEffectLater) {
      View {
        attr { paddingLeft(16f); paddingRight(16f); paddingBottom(8f) }
        parentCopy("今天这一课已开始，照原题量做完；下一课起按新题数。", 12.5f, Design.sunInk)
      }
    }
    arrangementDivider()
    // The hint text and the stepper's enabled state both follow supportsReviewCount; the review
    // count is capped by reviewCapacity.
    arrangementRow("到期复习", if (reviewable) "从整门课已到期的内容中出题，到期的少时会更少" else "这门课没有单独的复习") {
      parentWorkloadStepper(c, "reviewQuestions", "到期复习", reviews, c.reviewCapacity, reviewable, c::chooseReviewQuestions)
    }
    arrangementDivider()
    parentScoreRow(m, c)
  }
}

/** Points per correct answer; opens the scoring page while on the parent course page. */
private fun ViewContainer<*, *>.parentScoreRow(m: LearningController, c: LearningCourseConfiguration) {
  // The same summary feeds both the visible value and the spoken label, so the two always agree.
  val summary = ParentCoursePlan.scoreLine(c.savedPoints, c.usedSkills)
  View {
    attr {
      minHeight(52f)
      flexDirectionRow()
      alignItemsCenter()
      // Wider screens of 768 or more get extra left padding.
      paddingLeft(if (pager.pageData.pageViewWidth >= 768f) 20f else 16f)
      paddingRight(16f)
      paddingTop(10f)
      paddingBottom(10f)
      opacity(if (c.ready) 1f else 0.5f)
      accessibility("答对一题，$summary，修改每题分数")
      accessibilityRole(AccessibilityRole.BUTTON)
      // While the configuration isn't ready, the row is dimmed and flagged as disabled through the
      // custom accessibility prop.
      setProp("dengkeAccessibilityDisabled", !c.ready)
    }
    Text { attr { text("答对一题"); fontSize(15f); fontWeight600(); color(Design.parentInk); flex(1f); marginRight(12f) } }
    Text { attr { text(summary); fontSize(14f); fontWeightBold(); lines(1); color(Design.parent); marginRight(6f) } }
    symbol(
      "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
      12f, Design.parentFaint,
    )
    // The scoring page opens only from the parentCourse page; on any other parent page the tap
    // does nothing.
    event { click { if (m.parent.page == "parentCourse") c.open("parentScoring") } }
  }
}

/**
 * A value pill with a minus and a plus button on either side: tapping the value opens its chooser,
 * the buttons step it. A side that can't move is dimmed and ignores taps, and a disabled pill
 * ignores every tap. focusID lets the page give focus back to the pill after the chooser closes.
 */
internal fun ViewContainer<*, *>.configurationPill(
  title: String,
  value: String,
  enabled: Boolean,
  canDecrease: Boolean,
  canIncrease: Boolean,
  open: () -> Unit,
  focusID: String,
  decrease: () -> Unit,
  increase: () -> Unit,
) {
  View {
    attr { flexDirectionRow(); alignItemsCenter(); opacity(if (enabled) 1f else 0.45f) }
    configurationStepButton("减少$title", "−", enabled && canDecrease, decrease)
    View {
      attr {
        minWidth(64f); height(36f); borderRadius(18f); marginLeft(6f); marginRight(6f)
        paddingLeft(12f); paddingRight(12f); allCenter(); backgroundColor(Design.parentMintSoft)
        accessibility("$title，$value"); accessibilityRole(AccessibilityRole.BUTTON)
        setProp("dengkeAccessibilityFocusID", focusID)
      }
      uiText(value, 14f, Design.parent, true)
      event { click { if (enabled) open() } }
    }
    configurationStepButton("增加$title", "+", enabled && canIncrease, increase)
  }
}

/**
 * A number of the configuration drafts (configuration.number(key)) with its unit, stepped by step
 * within minimum..maximum; when typed is true, tapping the value opens the number editor.
 */
internal fun ViewContainer<*, *>.configurationNumberPill(
  c: LearningCourseConfiguration,
  key: String,
  title: String,
  unit: String,
  minimum: Long,
  maximum: Long,
  step: Int,
  typed: Boolean,
) {
  val number = c.number(key).toLongOrNull()
  configurationPill(
    title, if (number == null) "— $unit" else "$number $unit", c.editable,
    number != null && number > minimum, number != null && number < maximum,
    { if (typed) c.numberEditor.open(key) },
    focusID = configurationChoiceTriggerFocusID(key),
    decrease = { c.step(key, -step, minimum, maximum) }, increase = { c.step(key, step, minimum, maximum) },
  )
}

private fun ViewContainer<*, *>.configurationStepButton(label: String, glyph: String, enabled: Boolean, action: () -> Unit) {
  View {
    attr {
      size(36f, 36f); borderRadius(18f); allCenter(); backgroundColor(Design.parentMintSoft)
      opacity(if (enabled) 1f else 0.45f); accessibility(label); accessibilityRole(AccessibilityRole.BUTTON)
    }
    uiText(glyph, 18f, Design.parent, true)
    event { click { if (enabled) action() } }
  }
}
