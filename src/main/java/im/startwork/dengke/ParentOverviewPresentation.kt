/*
 * Turns a snapshot of a parent's courses, rewards, devices and open attention items into display
 * state: a setup stage, three step cards and a split attention list. All work happens once, at
 * construction. Attentions are sorted first. The setup stage is then derived from course and
 * reward counts. Each step is built with a marker that depends on that stage and with a warning
 * drawn from the sorted attentions of its section. Getters then split the sorted attentions into a
 * visible head and a folded tail with a summary, and the companion holds shared text helpers.
 */
package im.startwork.dengke

class ParentOverviewPresentation(input: Input) {
    /** The three setup sections: step number, label and the root destination
     *  that owns the section. */
    enum class Section(val number: Int, val label: String, val root: String) {
        COURSES(1, "学什么", "library"),
        REWARDS(2, "换什么", "rewards"),
        DEVICES(3, "怎么兑", "devices"),
    }

    /** Progress of the course and reward setup; [headline] is null once ready. */
    enum class Setup(val headline: Pair<String, String>?) {
        NEEDS_COURSE("从第 1 步开始" to "添加一门课，孩子就能开始学、挣积分。"),
        NEEDS_REWARD("还差 1 步" to "添加一个奖励，孩子就能用积分来换了。"),
        READY(null),
    }

    /** What one section of setup says. */
    data class Step(
        val section: Section,
        val marker: Marker,
        val optional: Boolean,
        val headline: String,
        val detail: String?,
        val warning: String?,
        val warningTone: Tone?,
        val action: String?,
    ) {
        /**
         * The suffix is added only when optional is true, which here happens only for the device
         * step while devices are loading or absent.
         */
        val label: String
            get() = if (optional) "${section.label} · 可选" else section.label

        /**
         * Joins step number and label, headline, then detail and warning if present, with the
         * full-width comma; for example number 1, headline H, no detail and warning W gives "第 1
         * 步，学什么，H，W".
         */
        val accessibilityLabel: String
            get() = (listOf("第 ${section.number} 步，$label", headline) + listOfNotNull(detail, warning)).joinToString("，")
    }

    /** How urgent an attention item is. */
    enum class Tone { ATTENTION, DANGER }

    sealed class Rewards {
        /** [otherTitles] are reward names beyond the one shown as [conversion]. */
        data class Loaded(val count: Int, val conversion: String?, val otherTitles: List<String>) : Rewards()
        /** Not yet known ([Loading]) or could not be read ([Failed]). */
        object Loading : Rewards()
        object Failed : Rewards()
    }

    data class Input(
        val learningCourses: Int,
        /** Courses that exist but are not being learned. */
        val unassignedCourses: Int = 0,
        val rewards: Rewards,
        /** null = still loading, empty = no device. */
        val devices: List<Device>?,
        /** Unresolved items to show; they are sorted by kind before use. */
        val attentions: List<Attention> = emptyList(),
    )

    data class Device(val name: String, val status: String)

    /** Which setup section an attention item belongs to; [tone] is
     *  [Tone.DANGER] only for [APP_LOCK]. */
    enum class AttentionKind(val section: Section) {
        APP_LOCK(Section.REWARDS),
        DEVICE(Section.DEVICES),
        REWARD_REDEEMED(Section.REWARDS),
        MEMBERSHIP(Section.COURSES),
        DRAFTS(Section.COURSES),
        COURSE_UPDATE(Section.COURSES);

        val tone: Tone get() = if (this == APP_LOCK) Tone.DANGER else Tone.ATTENTION
    }

    data class Attention(
        val id: String,
        val kind: AttentionKind,
        val title: String,
        val detail: String,
        val action: String = "查看",
        val shortName: String,
    ) {
        val tone: Tone get() = kind.tone
    }

    enum class Marker { NUMBER, DONE, CURRENT, LATER }

    // Ordered by kind, keeping the input order within a kind.
    val attentions: List<Attention> = input.attentions.withIndex()
        .sortedWith(compareBy<IndexedValue<Attention>>({ it.value.kind.ordinal }, { it.index }))
        .map { it.value }
    /**
     * Assigned inside init; the local marker function reads it, so every marker call must come
     * after the assignment at the setup when.
     */
    val setup: Setup
    val steps: List<Step>

    init {
        // Once setup is ready, done steps show their number; before that they
        // are marked done, current or later.
        fun marker(done: Boolean, current: Boolean): Marker = when {
            // Once ready, the current flag is ignored: a done step gets NUMBER and anything else
            // LATER.
            setup == Setup.READY -> if (done) Marker.NUMBER else Marker.LATER
            done -> Marker.DONE
            current -> Marker.CURRENT
            else -> Marker.LATER
        }

        // Null while rewards are loading or failed, so NEEDS_REWARD can only be chosen from a
        // loaded count of zero.
        val rewardCount = (input.rewards as? Rewards.Loaded)?.count
        setup = when {
            // Unassigned courses count as having a course; learning 0 and unassigned 2 skips this
            // stage.
            input.learningCourses <= 0 && input.unassignedCourses <= 0 -> Setup.NEEDS_COURSE
            // Checked only after courses exist, so a family with neither courses nor rewards is
            // NEEDS_COURSE.
            rewardCount == 0 -> Setup.NEEDS_REWARD
            else -> Setup.READY
        }

        // One short notice per section: up to two attention titles and the
        // tone of the first one.
        fun warning(section: Section): Pair<String, Tone>? =
            attentions.filter { it.kind.section == section }
                .takeIf { it.isNotEmpty() }
                ?.let { matches -> matches.take(2).joinToString(" · ") { it.title } to matches.first().tone }

        // Because attentions are already sorted by kind, the tone comes from the earliest kind; in
        // the rewards section an APP_LOCK item comes before REWARD_REDEEMED, so its DANGER tone
        // wins.
        val courses = warning(Section.COURSES)
        val course = when {
            // This branch matches NEEDS_COURSE exactly, so marker yields CURRENT.
            input.learningCourses <= 0 && input.unassignedCourses <= 0 -> Step(
                Section.COURSES, marker(false, true), false,
                "还没有课程", "可以挑一门现成的课，也可以拍照导入资料，或者让 AI 帮你做一门。",
                courses?.first, courses?.second, "添加课程"
            )
            // Reached only with unassigned courses above zero; setup is then NEEDS_REWARD or
            // READY, and either way the marker is LATER.
            input.learningCourses == 0 -> Step(
                Section.COURSES, marker(false, false), false,
                "没有正在学的课", "有 ${input.unassignedCourses} 门课没在学，随时可以重新安排",
                courses?.first, courses?.second, null
            )
            else -> Step(
                Section.COURSES, marker(true, false), false,
                "${input.learningCourses} 门课在学",
                if (input.unassignedCourses > 0) "另有 ${input.unassignedCourses} 门没在学" else "孩子每天按安排学，答对题目得积分",
                courses?.first, courses?.second, null
            )
        }

        val rewards = warning(Section.REWARDS)
        fun rewardStep(): Step = when (val rewardInput = input.rewards) {
            is Rewards.Loaded -> {
                val conversion = rewardInput.conversion
                // Under NEEDS_COURSE the empty reward step is LATER, with the softer detail and no
                // action; only under NEEDS_REWARD does it become CURRENT with an add action.
                if (rewardInput.count == 0) {
                    val current = setup == Setup.NEEDS_REWARD
                    Step(
                        Section.REWARDS, marker(false, current), false, "还没有奖励",
                        if (current) "告诉孩子积分能换什么，比如 10 积分换 10 分钟上网，或者周末看一场电影。"
                        else "先加课也行，奖励随时可以设",
                        rewards?.first, rewards?.second,
                        if (current) "添加奖励" else null
                    )
                } else if (rewards == null && conversion != null) {
                    // Show the conversion sentence and name the remaining
                    // rewards below it.
                    Step(
                        Section.REWARDS, marker(true, false), false, conversion,
                        if (rewardInput.otherTitles.isEmpty()) "孩子用学习积分来换"
                        else "还有 ${rewardInput.otherTitles.size} 个奖励：${names(rewardInput.otherTitles)}",
                        null, null, null
                    )
                } else {
                    // Reached when a section warning exists or no conversion text is given; the
                    // warning then replaces the title list. Example: count 4, no warning, no
                    // conversion, four other titles gives headline "4 个奖励" and detail "a、b、c 等".
                    Step(
                        Section.REWARDS, marker(true, false), false, "${rewardInput.count} 个奖励",
                        if (rewards == null && rewardInput.otherTitles.isNotEmpty()) names(rewardInput.otherTitles) else null,
                        rewards?.first, rewards?.second, null
                    )
                }
            }
            // Loading and failed states still pass done = true, so the marker is DONE before setup
            // is ready and NUMBER after.
            Rewards.Loading -> Step(
                Section.REWARDS, marker(true, false), false, "正在读取奖励…", null,
                rewards?.first, rewards?.second, null
            )
            Rewards.Failed -> Step(
                Section.REWARDS, marker(true, false), false, "暂时读不到奖励",
                "联网后点进去重新读取",
                rewards?.first, rewards?.second, null
            )
        }
        val reward = rewardStep()

        val devices = warning(Section.DEVICES)
        val controlled = input.devices
        val device = when {
            // Device steps bypass the CURRENT path: the two non-device cases here use a fixed
            // LATER and are optional, and setup never looks at devices.
            controlled == null -> Step(
                Section.DEVICES, Marker.LATER, true, "正在查看设备…", null,
                devices?.first, devices?.second, null
            )
            controlled.isEmpty() -> Step(
                Section.DEVICES, Marker.LATER, true, "还没接入设备",
                if (setup == Setup.NEEDS_COURSE) "不接也能用，想自动管时间再接"
                else "不接也能用：线下奖励一换就生效。接入设备后，上网时间能自动开始、到点收回。",
                devices?.first, devices?.second, null
            )
            // A single device shows its name, and its status unless a warning is shown.
            controlled.size == 1 -> {
                // The status is appended to the name only when no warning takes the detail slot.
                val only = controlled[0]
                Step(
                    Section.DEVICES, marker(true, false), false,
                    if (devices == null) "${only.name} · ${only.status}" else only.name,
                    if (devices == null) "换来的时间自动开始，到点自动收回" else null,
                    devices?.first, devices?.second, null
                )
            }
            else -> Step(
                Section.DEVICES, marker(true, false), false,
                "${controlled.size} 台设备", names(controlled.map { it.name }), devices?.first, devices?.second, null
            )
        }

        // Order matches the section numbers 1, 2, 3.
        steps = listOf(course, reward, device)
    }

    /**
     * The first three of the sorted list; the rest fall into foldedAttentions.
     */
    val visibleAttentions: List<Attention> get() = attentions.take(VISIBLE_ATTENTIONS)
    val foldedAttentions: List<Attention> get() = attentions.drop(VISIBLE_ATTENTIONS)
    /**
     * The count includes duplicates while names are deduplicated: two folded items both named X
     * give "还有 2 条：X". Null when nothing is folded.
     */
    val foldedSummary: String?
        get() = foldedAttentions.takeIf { it.isNotEmpty() }
            ?.let { "还有 ${it.size} 条：${it.map { item -> item.shortName }.distinct().joinToString("、")}" }

    companion object {
        const val VISIBLE_ATTENTIONS = 3

        /**
         * At most three names joined with "、", plus " 等" when more exist; five names give "a、b、c
         * 等", and an empty list gives an empty string.
         */
        fun names(all: List<String>): String = all.take(3).joinToString("、") + if (all.size > 3) " 等" else ""

        /** Today's three counters as value/label pairs; an unknown
         *  [redeemedMinutes] shows "—". */
        fun todayStats(completed: Int, total: Int, points: Int, redeemedMinutes: Int?): List<Pair<String, String>> = listOf(
            "$completed/$total 门" to "学完的课",
            "$points 分" to "得到的积分",
            (redeemedMinutes?.let { "$it 分钟" } ?: "—") to "换走的时间"
        )
    }
}
