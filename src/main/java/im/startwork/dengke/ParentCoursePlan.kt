/*
 * Turns a course's JSON scoring policy, learning settings and content into per-skill point maps,
 * daily question estimates and short Chinese summary texts, and detects which settings differ from
 * the defaults. Most score texts go through resolved, which lists the five fixed skills in order,
 * narrowed to the used ones, with DEFAULT_POINTS filling gaps, so min and max always have values.
 * The *Adjusted checks compare each area with the constants and the hard-coded speedrun defaults.
 * defaultChanges reuses those checks to build one reset change per adjusted area, and change
 * stamps every payload with the child ID before serializing it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.math.round

object ParentCoursePlan {
    const val DEFAULT_POINTS = 2
    const val DEFAULT_NEW_WORDS = 5
    const val DEFAULT_REVIEW_WORDS = 20
    const val DEFAULT_REVIEW_QUESTIONS = 10
    const val DEFAULT_LESSON_QUESTIONS = 50
    const val OTHER_DEVICES_NOTE = "孩子在其他设备上还没上传的作答也会作废。"
    /**
     * The order of these keys fixes the order of every resolved list and every list that
     * skills(content) returns.
     */
    val skills = listOf("meaning" to "认词", "spelling" to "拼写、听写", "reading" to "阅读", "listening" to "听力", "general" to "其他题目")
    val pointTiers = listOf(2, 4, 6)
    val vocabularyRuleDetails = listOf(
        "设置仅用于本课程的下一份安排。",
        "自由学习和练习不限次数、不计分。",
    )

    /**
     * Starts every skill at defaultPoints, or DEFAULT_POINTS when the policy or that key is
     * absent, and overrides only the skills present in skillPoints. Keys outside the five are
     * ignored. For example, defaultPoints 4 with skillPoints {reading: 6} gives reading 6 and the
     * other four skills 4.
     */
    fun points(policy: JSONObject?): Map<String, Int> {
        val base = policy?.optInt("defaultPoints", DEFAULT_POINTS) ?: DEFAULT_POINTS
        val overrides = policy?.optJSONObject("skillPoints")
        return skills.associate { skill -> skill.first to if (overrides?.has(skill.first) == true) overrides.optInt(skill.first, base) else base }
    }

    fun uniformPoints(value: Int): Map<String, Int> = skills.associate { it.first to value }

    /**
     * Missing entries count as DEFAULT_POINTS, so {reading: 2} alone is uniform at 2. With used =
     * [reading] and reading at 6, the result is 6 whatever the other skills hold.
     */
    fun uniformValue(points: Map<String, Int>, used: List<String>? = null): Int? =
        resolved(points, used).map { it.second }.toSet().singleOrNull()

    private fun estimatedPointsValue(map: Map<String, Int>, skill: String): Int =
        map[skill] ?: map["general"] ?: DEFAULT_POINTS

    /**
     * Averages the points over the sampled skills and scales the average to count, rounding to
     * nearest. Skills [reading, meaning, reading] with reading 6 and meaning 2 total 14, and 14 ×
     * 10 / 3 = 46.67, so count 10 gives 47. With no sample, a uniform map gives count × value;
     * otherwise each question costs general's points. Unknown skills fall back to general, then to
     * DEFAULT_POINTS.
     */
    fun estimatedPoints(count: Int, questionSkills: List<String>, points: Map<String, Int>): Int {
        if (count <= 0) return 0
        if (questionSkills.isEmpty()) return count * (uniformValue(points) ?: estimatedPointsValue(points, "general"))
        val total = questionSkills.sumOf { estimatedPointsValue(points, it) }
        return round(total.toDouble() * count / questionSkills.size).toInt()
    }

    fun challengeSkills(lesson: JSONObject?): List<String> = lesson?.objects("questions")?.map { it.optString("skill") }.orEmpty()

    /**
     * Each lesson contributes its practiceQuestions when that array exists, otherwise its
     * questions, which is the same choice reviewCapacity makes.
     */
    fun reviewSkills(content: JSONObject?): List<String> =
        (content?.objects("lessons") ?: emptyList()).flatMap { lesson ->
            (if (lesson.optJSONArray("practiceQuestions") == null) lesson.objects("questions") else lesson.objects("practiceQuestions"))
        }.map { it.optString("skill") }

    /**
     * Vocabulary mode, a null content, or a localIndex without questionSkills gives all five
     * skills; the return inside let leaves the whole function. Without a localIndex, the skills
     * come from both the questions and the practiceQuestions of every lesson. Unknown skills are
     * dropped and an empty match falls back to all five, so [reading, poetry] gives [reading] but
     * [poetry] gives all.
     */
    fun skills(content: JSONObject?): List<String> {
        val all = skills.map { it.first }
        if (content?.optString("mode") == "vocabulary") return all
        val present = content?.optJSONObject("localIndex")
            ?.let { if (it.has("questionSkills")) it.strings("questionSkills").toSet() else return all }
            ?: content?.objects("lessons")?.flatMap { it.objects("questions") + it.objects("practiceQuestions") }?.map { it.optString("skill") }?.toSet()
            ?: return all
        return all.filter { it in present }.ifEmpty { all }
    }

    /**
     * resolved is never empty, so min and max cannot throw. With reading at 6 and the other four
     * at 2, reading's name comes first with 6 and the rest read 2. A tie at the top, or general
     * alone at the top (questionName gives it null), falls through to the plain range.
     */
    fun scoreSummary(points: Map<String, Int>, used: List<String>? = null): String {
        val values = resolved(points, used).map { it.second }
        val low = values.min()
        val high = values.max()
        if (low == high) return "每题 $low 分"
        // 找出唯一得分最高的题型，名称接在分数前。
        val champion = resolved(points, used).filter { it.second == high }.singleOrNull()?.first
            ?.let { questionName(it) }
        if (champion != null) {
            val others = values.filter { it != high }
            val otherLow = others.minOrNull() ?: low
            val otherHigh = others.maxOrNull() ?: low
            return if (otherLow == otherHigh) "$champion $high 分，其他 $otherLow 分" else "$champion $high 分，其他 $otherLow 到 $otherHigh 分"
        }
        return "每题 $low 到 $high 分"
    }

    fun scoreSentence(points: Map<String, Int>, used: List<String>? = null): String {
        val values = resolved(points, used).map { it.second }
        val low = values.min()
        val high = values.max()
        return if (low == high) "每答对 1 题得 $low 分。"
        else "每答对 1 题得 $low 到 $high 分，按题型不同。"
    }

    fun scoreMark(points: Map<String, Int>, used: List<String>?): String {
        val values = resolved(points, used).map { it.second }
        val low = values.min()
        val high = values.max()
        return if (low == high) "每题${low}分" else "按题型${low}–${high}分"
    }

    /**
     * Looks at all five skills, whatever the course uses. When the values differ, it reuses the
     * wording of scoreSummary.
     */
    fun perSkillHint(points: Map<String, Int>): String {
        val value = uniformValue(points)
        return if (value != null) "比如阅读题多给一些。现在各题型都是 $value 分"
        else "现在${scoreSummary(points)}"
    }

    // 重算后满分 = 原满分 × 新分数 ÷ 原分数，仅在新旧两套分数都是统一值时计算。
    fun rescaledMaximum(maximum: Int, saved: Map<String, Int>, draft: Map<String, Int>): Int? {
        // A maximum of zero or less has nothing to rescale. Example: maximum 100 with saved all 2
        // and draft all 4 gives 200. Integer division truncates, so maximum 10 going from 3 to 2
        // gives 6 rather than 6.67.
        if (maximum <= 0) return null
        // Equal maps keep the maximum even when they are not uniform.
        if (saved == draft) return maximum
        val oldValue = uniformValue(saved) ?: return null
        val newValue = uniformValue(draft) ?: return null
        return if (oldValue > 0) maximum * newValue / oldValue else null
    }

    // 按固定题型顺序取出用到的题型及其分数；used 与题型无交集时取全部题型。
    private fun resolved(points: Map<String, Int>, used: List<String>?): List<Pair<String, Int>> {
        var selected = skills.map { it.first }
        if (used != null) selected = selected.filter { it in used }.ifEmpty { selected }
        // Missing keys count as DEFAULT_POINTS: used [reading, foo] with an empty map gives
        // [(reading, 2)].
        return selected.map { it to (points[it] ?: DEFAULT_POINTS) }
    }

    private fun questionName(skill: String): String? = when (skill) {
        "meaning" -> "认词题"
        "spelling" -> "拼写和听写题"
        "reading" -> "阅读题"
        "listening" -> "听力题"
        else -> null
    }

    fun paceSummary(vocabulary: Boolean, newWords: Int = DEFAULT_NEW_WORDS): String {
        if (!vocabulary) return "每天 1 课"
        return if (newWords > 0) "每天最多 $newWords 个新词" else "每天只复习旧词"
    }

    fun paceMark(vocabulary: Boolean, newWords: Int, dailyQuestions: Int? = null): String {
        if (!vocabulary) return dailyQuestions?.let { "最多 $it 题/天" } ?: "1 课/天"
        return if (newWords > 0) "最多 $newWords 新词/天" else "只复习旧词"
    }

    // 每日题量：本课新挑战题数加一轮复习题数；算不出时返回 null。
    fun dailyQuestions(content: JSONObject?, settings: JSONObject?): Int? {
        // Vocabulary courses have no fixed daily question count.
        if (content == null || content.optString("mode") == "vocabulary") return null
        val lessons = content.objects("units").flatMap { it.strings("lessonIDs") }
        // The current lesson is the progress lesson, then the configured start lesson, then the
        // first lesson ID listed in units. Empty strings are skipped at each step, and the chain
        // ends at an empty ID.
        val currentID = settings?.optJSONObject("lessonProgress")?.optString("currentLessonID")
            ?.takeIf { it.isNotEmpty() }
            ?: settings?.optString("startLessonID")?.takeIf { it.isNotEmpty() }
            ?: lessons.firstOrNull()
            ?: ""
        val todayCount: Int
        val poolSize: Int
        val index = content.optJSONObject("localIndex")
        if (index != null) {
            // localIndex 缺少本课题数或复习容量时返回 null。
            todayCount = index.optJSONObject("lessonQuestionCounts")?.opt(currentID)?.let { (it as? Number)?.toInt() } ?: return null
            poolSize = (index.opt("reviewCapacity") as? Number)?.toInt() ?: return null
        } else {
            todayCount = content.objects("lessons").find { it.optString("id") == currentID }
                ?.objects("questions")?.size ?: return null
            poolSize = reviewCapacity(content)
        }
        // The cap limits only today's new questions, while review is bounded by the pool; with no
        // independentReview object, there is no review at all. Example: 60 lesson questions, no
        // valid limit (cap 50), questionCount 10 and pool 8 give 50 + 8 = 58.
        val cap = lessonQuestionLimit(settings) ?: DEFAULT_LESSON_QUESTIONS
        val review = settings?.optJSONObject("independentReview")
            ?.let { minOf(it.optInt("questionCount", DEFAULT_REVIEW_QUESTIONS), poolSize) } ?: 0
        return minOf(cap, todayCount) + review
    }

    fun scoreLine(points: Map<String, Int>, used: List<String>? = null): String {
        val values = resolved(points, used).map { it.second }
        val low = values.min()
        val high = values.max()
        return if (low == high) "得 $low 分" else "按题型 $low–$high 分"
    }

    fun listSummary(vocabulary: Boolean, newWords: Int = DEFAULT_NEW_WORDS, points: Map<String, Int>, used: List<String>? = null): String =
        "${paceSummary(vocabulary, newWords)} · ${scoreSummary(points, used)}"

    fun lessonSentence(current: Int?, start: Int): String {
        return if (current != null) "每天学 1 课，现在学到第 $current 课。"
        else "每天学 1 课，从第 $start 课开始。"
    }

    /**
     * The doubled threshold is computed as a Long, so reviewWords 20 prints 20 and 40.
     */
    fun vocabularyReviewRule(reviewWords: Long): String =
        "每天最多复习 $reviewWords 个旧词。到期没复习的超过 $reviewWords 个时，新词减半；超过 ${reviewWords * 2} 个时先停新词，复习追上再恢复。"

    fun wordSentence(newWords: Int, reviewWords: Int): String {
        val step = if (newWords > 0) "每天最多学 $newWords 个新词，复习 " else "每天不学新词，最多复习 "
        return "${step}${reviewWords} 个旧词。"
    }

    fun reviewSummary(delayDays: Int, questionCount: Int): String =
        "学完 ${delayDays} 天后复习，每轮最多 ${questionCount} 题"

    /**
     * The question limit defaults to 30, as in speedrunAdjusted. dailyTotalPoints is read through
     * toString, so 8 or "8" both give 8, while 8.0 gives null and produces the text without a
     * number.
     */
    fun speedrunSummary(settings: JSONObject?, vocabulary: Boolean): String {
        val scope = if (vocabulary && settings?.optString("wordScope") == "all") "用全部单词出题"
            else "最多 ${settings?.optInt("questionLimit", 30) ?: 30} 题"
        val total = settings?.opt("dailyTotalPoints")?.toString()?.toIntOrNull()
        val rule = when (speedrunMode(settings)) {
            "half" -> "全部答对得一半分"
            "dailyTotal" -> if (total != null) "全部答对得 $total 分" else "全部答对才得分"
            else -> "全部答对才得分"
        }
        return "每天一次，$scope，$rule"
    }

    /**
     * Halving uses integer division: 15 questions at 1 point give 15, or 7 when half is set.
     */
    fun speedrunExample(questions: Int, pointsPerQuestion: Int, half: Boolean): String {
        val full = questions * pointsPerQuestion
        return "$questions 题全对大约 ${if (half) full / 2 else full} 分"
    }

    /**
     * A missing rule falls back to the course default. Otherwise keyboard mode wins, and any other
     * mode means handwriting, which is strict only when enforcement is "required".
     */
    fun inputSummary(profile: String, rule: JSONObject?, courseDefault: String?): String {
        val field = when (profile) {
            "englishWord" -> "拼写题"
            "englishText" -> "英文短句"
            "chineseText" -> "中文题"
            "math" -> "数字、算式题"
            else -> "文字题"
        }
        if (rule == null) return field + when (courseDefault) {
            "handwriting" -> "用手写"
            "keyboard" -> "用键盘"
            else -> "按课程默认"
        }
        return when {
            rule.optString("mode") == "keyboard" -> "${field}用键盘"
            else -> field + if (rule.optString("enforcement") == "required") "只能手写" else "先用手写"
        }
    }

    /**
     * A null points value names no number. Zero means nothing was earned, so the text says only
     * that progress is cleared.
     */
    fun withdrawal(scope: String, points: Int?): String =
        if (points == null) "${scope}的积分和作答会撤回。"
        else if (points > 0) "${scope}已得的 $points 分会撤回，作答进度清空。"
        else "${scope}还没有得分，作答进度会清空。"

    /**
     * Without kind, this returns the score's total points. With kind, it returns the matching
     * source's points, or 0 when no source has that kind, so only a missing score yields null.
     */
    fun todayPoints(score: JSONObject?, kind: String? = null): Int? {
        if (score == null) return null
        if (kind == null) return score.optInt("points")
        return score.objects("sources").find { it.optString("kind") == kind }?.optInt("points") ?: 0
    }

    /**
     * A non-empty scoringMode takes precedence over the halfPoints flag.
     */
    private fun speedrunMode(settings: JSONObject?): String {
        val mode = settings?.optString("scoringMode")
        return if (!mode.isNullOrEmpty()) mode else if (settings?.optBoolean("halfPoints") == true) "half" else "perQuestion"
    }

    /**
     * Compares the resolved points with DEFAULT_POINTS. A policy with defaultPoints 4 therefore
     * counts as adjusted even without skillPoints, while a change to an unused skill does not.
     */
    fun scoringAdjusted(policy: JSONObject?, used: List<String>? = null): Boolean =
        resolved(points(policy), used).any { it.second != DEFAULT_POINTS }

    /**
     * Values are read through toString, so numbers and numeric strings both count. Absent or
     * unparseable values count as the defaults, 5 and 20.
     */
    fun wordLimitsAdjusted(settings: JSONObject?, vocabulary: Boolean): Boolean {
        if (!vocabulary) return false
        val newWords = settings?.opt("recommendedNewWords")?.toString()?.toIntOrNull() ?: DEFAULT_NEW_WORDS
        val reviewWords = settings?.opt("dailyReviewWords")?.toString()?.toIntOrNull() ?: DEFAULT_REVIEW_WORDS
        return newWords != DEFAULT_NEW_WORDS || reviewWords != DEFAULT_REVIEW_WORDS
    }

    /**
     * Any parseable delayDays counts as adjusted, whatever its value, as does a questionCount
     * other than 10.
     */
    fun reviewAdjusted(settings: JSONObject?, vocabulary: Boolean): Boolean {
        if (vocabulary) return false
        val review = settings?.optJSONObject("independentReview") ?: return false
        val days = review.opt("delayDays")?.toString()?.toIntOrNull()
        return review.optInt("questionCount", DEFAULT_REVIEW_QUESTIONS) != DEFAULT_REVIEW_QUESTIONS || days != null
    }

    /**
     * The speedrun defaults are threshold 10, questionLimit 30, includeToday false, wordScope
     * "available" (an empty value counts as available) and perQuestion scoring. A null settings
     * object is never adjusted.
     */
    fun speedrunAdjusted(settings: JSONObject?): Boolean =
        settings != null && (settings.optInt("threshold", 10) != 10 || settings.optInt("questionLimit", 30) != 30 ||
            settings.optBoolean("includeToday") || settings.optString("wordScope").ifEmpty { "available" } != "available" ||
            speedrunMode(settings) != "perQuestion")

    // 只看 profile 判断规则是否可编辑。
    fun editableInputRule(rule: JSONObject): Boolean =
        rule.optString("profile") in listOf("englishWord", "englishText", "chineseText", "math")

    /**
     * A null or empty rule list is not adjusted; a single editable rule is enough.
     */
    fun inputAdjusted(rules: List<JSONObject>?): Boolean = rules?.any(::editableInputRule) == true

    // 按知识点和题型去重计数，最多计到 50。
    fun reviewCapacity(course: JSONObject): Int = buildSet {
        for (lesson in course.objects("lessons")) {
            val questions = if (lesson.optJSONArray("practiceQuestions") == null) lesson.objects("questions") else lesson.objects("practiceQuestions")
            for (question in questions) {
                add(question.optString("knowledgePointID") to question.optString("skill"))
                if (size == 50) return 50
            }
        }
    }.size

    /**
     * Accepts only whole numbers in 1..50. For example, 12 gives 12, while 12.5 (truncated to 12,
     * which differs from 12.5), 0, 60 and any non-number value give null.
     */
    fun lessonQuestionLimit(settings: JSONObject?): Int? {
        val value = settings?.opt("lessonQuestionLimit") as? Number ?: return null
        val integer = value.toDouble().toInt()
        return if (integer in 1..50 && integer.toDouble() == value.toDouble()) integer else null
    }

    /**
     * Only lesson courses have this limit; a missing or invalid limit counts as the default 50.
     */
    private fun lessonLimitAdjusted(vocabulary: Boolean, settings: JSONObject?): Boolean =
        !vocabulary && (lessonQuestionLimit(settings) ?: DEFAULT_LESSON_QUESTIONS) != DEFAULT_LESSON_QUESTIONS

    // scoringSkills 缺省时按全部题型判断积分设置。
    fun isAdjusted(vocabulary: Boolean, scoring: JSONObject?, settings: JSONObject?,
                   speedrun: JSONObject?, inputRules: List<JSONObject>?, scoringSkills: List<String>? = null): Boolean =
        lessonLimitAdjusted(vocabulary, settings) || scoringAdjusted(scoring, scoringSkills) ||
            wordLimitsAdjusted(settings, vocabulary) ||
            reviewAdjusted(settings, vocabulary) || speedrunAdjusted(speedrun) || inputAdjusted(inputRules)

    // 便捷重载：从状态中取出各项设置。
    fun isAdjusted(vocabulary: Boolean, state: JSONObject, scoringSkills: List<String>? = null): Boolean =
        isAdjusted(vocabulary, state.optJSONObject("scoringPolicy"), state.optJSONObject("learningSettings"),
            state.optJSONObject("speedrunStatus")?.optJSONObject("settings"),
            state.optJSONObject("inputSettings")?.objects("rules"), scoringSkills)

    /**
     * Emits changes in this order: scoring, lesson limit, word limits, review, speedrun, input.
     * The lesson limit and review apply only to lesson courses and the word limits only to
     * vocabulary courses, so at most one of the two settings changes appears. The withdrawal texts
     * use the points from today when it is given.
     */
    internal fun defaultChanges(vocabulary: Boolean, state: JSONObject, childID: String, scoringSkills: List<String>? = null, today: JSONObject? = null): List<LearningCourseConfiguration.DefaultChange> {
        val changes = mutableListOf<LearningCourseConfiguration.DefaultChange>()
        val settings = state.optJSONObject("learningSettings")
        if (scoringAdjusted(state.optJSONObject("scoringPolicy"), scoringSkills)) {
            // Resets to an explicit map of all five skills at DEFAULT_POINTS, not to an empty map.
            val skillPoints = obj().apply { for ((k, v) in uniformPoints(DEFAULT_POINTS)) put(k, v) }
            changes.add(change(childID, "scoring", "每题恢复为 $DEFAULT_POINTS 分：今天的积分按新分数重算，孩子不用重做。", obj("policy" to obj("mode" to "perQuestion", "skillPoints" to skillPoints))))
        }
        if (lessonLimitAdjusted(vocabulary, settings)) {
            // Carries startLessonID and lockFollowingLessons (default true) along with the limit.
            // This is the only reset built with applyToday false.
            changes.add(change(childID, "settings", "每课新挑战恢复为最多 $DEFAULT_LESSON_QUESTIONS 题。", obj(
                "startLessonID" to settings?.optString("startLessonID"),
                "lockFollowingLessons" to (settings?.optBoolean("lockFollowingLessons", true) ?: true), "lessonQuestionLimit" to DEFAULT_LESSON_QUESTIONS,
            ), applyToday = false))
        }
        if (wordLimitsAdjusted(settings, vocabulary)) {
            val loss = withdrawal("今天这门课", todayPoints(today))
            changes.add(change(childID, "settings", "每天最多 $DEFAULT_NEW_WORDS 个新词、复习 $DEFAULT_REVIEW_WORDS 个旧词：$loss", obj(
                "recommendedNewWords" to DEFAULT_NEW_WORDS, "dailyReviewWords" to DEFAULT_REVIEW_WORDS,
            ), applyToday = true, warnsOfWithdrawal = true))
        }
        if (reviewAdjusted(settings, vocabulary)) {
            val count = settings?.optJSONObject("independentReview")?.optInt("questionCount", DEFAULT_REVIEW_QUESTIONS)
            // Only a changed questionCount withdraws today's review points. A reset of delayDays
            // alone gets the message about later learning and no withdrawal warning.
            val clears = count != DEFAULT_REVIEW_QUESTIONS
            val loss = withdrawal("今天复习", todayPoints(today, "review"))
            changes.add(change(childID, "review-settings", if (clears) "复习恢复为每轮最多 $DEFAULT_REVIEW_QUESTIONS 题：$loss" else "复习间隔恢复按课程默认：只影响之后的学习。", obj(
                "settings" to obj("questionCount" to DEFAULT_REVIEW_QUESTIONS, "delayDays" to null),
            ), applyToday = true, warnsOfWithdrawal = clears))
        }
        state.optJSONObject("speedrunStatus")?.optJSONObject("settings")?.let { current ->
            if (speedrunAdjusted(current)) {
                // 只改计分方式时今天的作答保留，其余改动会清空今天的速通进度。
                val clears = current.optInt("threshold", 10) != 10 || current.optInt("questionLimit", 30) != 30 ||
                    current.optBoolean("includeToday") || current.optString("wordScope").ifEmpty { "available" } != "available"
                // Copies current so that unrelated keys survive, then overwrites every default
                // speedrun field. halfPoints is set to false alongside scoringMode, so
                // speedrunMode reads perQuestion either way.
                changes.add(change(childID, "speedrun-settings",
                    if (clears) "速通挑战恢复默认：${withdrawal("今天速通", todayPoints(today, "speedrun"))}" else "速通挑战恢复默认：今天速通的积分按默认方式重算。",
                    obj("settings" to copyJSON(current).apply {
                        put("threshold", 10); put("questionLimit", 30); put("includeToday", false); put("wordScope", "available")
                        put("scoringMode", "perQuestion"); put("halfPoints", false)
                    }), applyToday = true, warnsOfWithdrawal = clears,
                ))
            }
        }
        state.optJSONObject("inputSettings")?.let { current ->
            val rules = current.objects("rules")
            if (inputAdjusted(rules)) {
                changes.add(change(childID, "input-settings", "答题方式恢复按课程默认。", obj("settings" to obj(
                    // 只清可编辑的规则，其余规则保留。
                    "rules" to arr(rules.filterNot(::editableInputRule)),
                ))))
            }
        }
        return changes
    }

    private fun change(
        childID: String, kind: String, message: String, payload: JSONObject,
        applyToday: Boolean = true,
        warnsOfWithdrawal: Boolean = false,
    ): LearningCourseConfiguration.DefaultChange {
        // Mutates the caller's payload before serializing it. Input-settings changes, and changes
        // built with applyToday false, carry no applyToday key at all rather than a false value.
        payload.put("childID", childID)
        if (applyToday && kind != "input-settings") payload.put("applyToday", true)
        return LearningCourseConfiguration.DefaultChange(kind, payload.toString(), message, warnsOfWithdrawal)
    }
}
