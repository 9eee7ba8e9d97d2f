/*
 * The parent's course settings forms for scoring, speedrun and answer input, drawn by
 * renderCourseConfiguration (LearningCourseConfigurationViewsKt.kt) on the pages of the same name.
 * Moved here from the other version in LearningCourseConfigurationViews.kt, which calls them too.
 * Saving goes through the save bar that renderArrangementSaveBar draws for these pages.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Switch
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Each row shows one shown skill's points per question, read from configuration.scoring by skill
 * id and taken as 2 when the id has no entry. The steppers move a skill by 2 at a time, and the
 * tier choices below set every shown skill at once through chooseTier.
 */
internal fun ViewContainer<*, *>.renderScoringForm(m: LearningController) {
    val configuration = m.parentLibrary.configuration
    configCaption("每题分数")
    parentPanel {
        for ((index, row) in configuration.shownSkills.withIndex()) {
            val (id, title) = row
            // Minus is enabled only above 2 and plus only below 100, so a skill at 2 can only rise
            // and one at 100 can only fall. For example, a skill at 4 shows "每题 4 分", and minus
            // calls score(id, -2). Passing index == 0 stops the first row from drawing a divider
            // above itself.
            configStepper("$title 每题 ${configuration.scoring.optInt(id, 2)} 分", configuration.editable, configuration.scoring.optInt(id, 2) > 2, configuration.scoring.optInt(id, 2) < 100, index == 0, { configuration.score(id, -2) }) { configuration.score(id, 2) }
        }
    }
    configCaption("统一分数")
    parentPanel {
        // A tier shows as selected only when every shown skill's score, defaulting to 2, equals
        // that tier. With mixed scores such as 2 and 4, no tier is marked.
        for (points in ParentCoursePlan.pointTiers) {
            configChoice("全部每题 $points 分", configuration.shownSkills.all { configuration.scoring.optInt(it.first, 2) == points }, configuration.editable) { configuration.chooseTier(points) }
        }
    }
    parentCopy("各题型默认每题 2 分，可分别调整。挑战、复习和速通共用这些分数。")
    parentPanel { View { attr { padding(16f) }; parentCopy("答错得 0 分，不扣已有积分。挑战错题可补答一次，答对得原题一半分。自由练习不计分。") }; configDivider(); View { attr { padding(16f) }; parentCopy("确认保存后，今天的相关活动按新分值计算，保留题目和原答案。") } }
}

/**
 * The settings come from the configuration.speedrun JSON. inputVersion is read only by the vbind
 * block below, so typing in the daily total redraws just the range hint and not the whole form.
 */
internal fun ViewContainer<*, *>.renderSpeedrunForm(m: LearningController, inputVersion: () -> Int) {
    val configuration = m.parentLibrary.configuration
    parentPanel {
        if (configuration.vocabulary) {
            configCaption("出题范围")
            // "按题量抽题" is selected whenever wordScope is anything other than "all", including when
            // the key is missing, because the default read here is "available". The two scope
            // choices are therefore never both selected.
            configChoice("按题量抽题", configuration.speedrun.optString("wordScope", "available") != "all", configuration.editable) { configuration.scope(false) }
            configChoice("本课程全部单词", configuration.speedrun.optString("wordScope") == "all", configuration.editable) { configuration.scope(true) }
            configDivider()
        }
        // The include-today switch is disabled while wordScope is "all", since that scope already
        // draws from all of the course's words.
        configToggle("包含今天的学习内容", configuration.speedrun.optBoolean("includeToday"), configuration.editable && configuration.speedrun.optString("wordScope") != "all") { configuration.toggleToday() }
    }
    parentCopy(if (configuration.vocabulary) "默认只用今天以前学过的内容。开启后可从本课程已核对的全部单词出题，今天刚导入、学过或练过的也能参加。" else "默认只用今天以前学过的内容。开启后也可使用今天学过、练过的内容和当前已开放课时。")
    parentPanel {
        configNumber(configuration, "threshold", "可用内容超过（项）开放", 0L, 1000L)
        configDivider()
        // With the "all" scope, the per-round limit field is replaced by fixed text, so limit can
        // be edited only while drawing by count. The threshold above is bounded 0 to 1000 and the
        // limit 1 to 100.
        if (configuration.speedrun.optString("wordScope") == "all") View { attr { padding(16f) }; parentCopy("每个有单选题的词都参加，每轮最多支持 100 个词。") } else configNumber(configuration, "limit", "每轮最多（题）", 1L, 100L)
    }
    // The retry wording depends on the selected course's speedrunStatus. A missing status object
    // or a missing supportsRetries flag falls to the once-a-day text.
    val status = m.courseState(m.parentLibrary.selectedID).optJSONObject("speedrunStatus")
    parentCopy(if (status?.optBoolean("supportsRetries") == true) "未全对可重试，每天只奖励一次。" else "每天一轮，整轮全对才获奖励。")
    configCaption("计分方式")
    parentPanel {
        // No mode is shown as selected when scoringMode is missing or holds a value other than
        // these three.
        for ((mode, title) in listOf("perQuestion" to "跟随题型计分", "half" to "积分减半", "dailyTotal" to "每日总分")) {
            configChoice(title, configuration.speedrun.optString("scoringMode") == mode, configuration.editable) { configuration.mode(mode) }
        }
        if (configuration.speedrun.optString("scoringMode") == "dailyTotal") configNumber(configuration, "dailyTotal", "每日总分", 1L, 10000L)
        // Typing changes only inputVersion, so this hint follows the typed daily total.
        if (configuration.speedrun.optString("scoringMode") == "dailyTotal") vbind(inputVersion) {
            // The typed text is trimmed and parsed, and anything that does not parse gives null,
            // which is outside the range. For example, " 500 " hides the hint, while "0", "10001"
            // or "abc" shows it.
            if (configuration.number("dailyTotal").trim().toLongOrNull() !in 1L..10000L) View { attr { paddingLeft(16f); paddingRight(16f) }; parentCopy("请填写 1～10000 的整数。", color = Design.coral) }
        }
    }
    // The explanation follows the same scoringMode, and any value other than "half" or
    // "dailyTotal" gets the per-question text. The save sentence is appended in every case.
    parentCopy((if (configuration.speedrun.optString("scoringMode") == "half") "按课程题分的一半相加。例如原每题 2 分，速通每题 1 分。全部答对后领取。" else if (configuration.speedrun.optString("scoringMode") == "dailyTotal") "请填写 1～10000 的整数，与题数无关。每天只奖励一次。" else "按本轮实际题目的课程分值相加，全部答对后领取。") + "确认保存后应用到今天的速通。")
}

/**
 * One section is drawn per profile returned by profiles(). Any profile name other than
 * "englishWord" or "englishText" gets the Chinese caption. The first rule whose profile matches is
 * used, and having no rule means the profile follows the course.
 */
internal fun ViewContainer<*, *>.renderInputSettingsForm(m: LearningController) {
    val configuration = m.parentLibrary.configuration
    for (profile in configuration.profiles()) {
        val title = when (profile) { "englishWord" -> "英语单词、短语"; "englishText" -> "英文短句"; else -> "中文字词、短句" }
        configCaption(title)
        val rule = configuration.rules.firstOrNull { it.optString("profile") == profile }
        parentPanel {
            // The choices map onto the rule as follows: no rule selects "跟随课程", mode "keyboard"
            // selects the keyboard choice, and mode "handwriting" selects the required or
            // preferred choice depending on whether enforcement is "required".
            configChoice("跟随课程", rule == null, configuration.editable) { configuration.input(profile, false) }
            configChoice("优先系统键盘", rule?.optString("mode") == "keyboard", configuration.editable) { configuration.input(profile, true) }
            // The handwriting choices are offered only when InkDevice.available is true, so on
            // other devices a parent cannot create a handwriting rule here.
            if (InkDevice.available) {
                configChoice("优先手写", rule?.optString("mode") == "handwriting" && rule.optString("enforcement") != "required", configuration.editable) { configuration.inputChoice(profile, "handwriting") }
                configChoice("必须用手写板", rule?.optString("mode") == "handwriting" && rule.optString("enforcement") == "required", configuration.editable) { configuration.inputChoice(profile, "handwriting", true) }
            }
            // Without ink input a handwriting rule selects no choice. It appears only as a
            // status line showing whether handwriting is required or merely preferred.
            if (!InkDevice.available && rule?.optString("mode") == "handwriting") View { attr { padding(16f) }; parentCopy(if (rule.optString("enforcement") == "required") "当前设置：必须用手写板" else "当前设置：优先手写", color = Design.parent) }
        }
    }
    // This note is shown once below all profile sections, and only on devices without ink input.
    if (!InkDevice.available) parentCopy("这台设备暂不支持手写板。已有“必须用手写板”的设置会继续阻止相关答题，家长可明确改为跟随课程或优先系统键盘后保存。")
}

/**
 * The 16-point left margin lines the divider up with the rows' text padding.
 */
private fun ViewContainer<*, *>.configDivider() = View { attr { height(1f); marginLeft(16f); backgroundColor(Design.parentMintSoft) } }

internal fun ViewContainer<*, *>.configCaption(title: String) = Text { attr { text(title); fontSize(15f); fontWeightSemiBold(); color(Design.parentInk); marginLeft(16f); marginTop(12f); marginBottom(8f) } }

/**
 * A disabled row is dimmed to 0.45 opacity, and its click is dropped inside the handler rather
 * than the row being removed. Screen readers hear the title with "，已选择" appended when the row is
 * selected, and the check symbol is drawn only for the selected row.
 */
internal fun ViewContainer<*, *>.configChoice(title: String, selected: Boolean, enabled: Boolean, action: () -> Unit) {
    View {
        attr { minHeight(48f); paddingLeft(16f); paddingRight(16f); paddingTop(12f); paddingBottom(12f); flexDirectionRow(); alignItemsCenter(); opacity(if (enabled) 1f else 0.45f); accessibility("$title${if (selected) "，已选择" else ""}") }
        Text { attr { text(title); fontSize(15f); color(Design.parentInk); flex(1f); marginRight(12f) } }
        if (selected) symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC", 18f, Design.parent)
        event { click { if (enabled) action() } }
    }
}

/**
 * Both touchEnable and the enabled check in switchOnChanged block changes. The switch position is
 * set from selected on each draw.
 */
internal fun ViewContainer<*, *>.configToggle(title: String, selected: Boolean, enabled: Boolean, action: () -> Unit) {
    View {
        attr { minHeight(56f); padding(16f); flexDirectionRow(); alignItemsCenter(); opacity(if (enabled) 1f else 0.45f) }
        Text { attr { text(title); fontSize(15f); color(Design.parentInk); flex(1f); marginRight(12f) } }
        Switch { attr { isOn(selected); touchEnable(enabled); onColor(Design.parent); unOnColor(Design.parentMint); accessibility("$title${if (selected) "，已开启" else "，已关闭"}") }
            event { switchOnChanged { if (enabled) action() } }
        }
    }
}

// The default maximum is 2^53 - 1.
internal fun ViewContainer<*, *>.configNumber(configuration: LearningCourseConfiguration, key: String, title: String, minimum: Long, maximum: Long = 9007199254740991L) {
    View {
        attr { minHeight(58f); padding(16f); flexDirectionRow(); alignItemsCenter() }
        Text { attr { text(title); fontSize(15f); color(Design.parentInk); flex(1f); marginRight(10f) } }
        // Every keystroke passes the raw text to editNumber without any range check. The bounds
        // are applied only by the step buttons and the callers' own hints.
        Input { attr { text(configuration.number(key)); width(72f); height(38f); fontSize(17f); color(Design.parent); keyboardTypeNumber(); returnKeyTypeDone(); editable(configuration.editable); accessibility(title) }
            event { textDidChange { configuration.editNumber(key, it.text) } }
        }
        // Text that does not parse is treated as the bound being tested, so an empty field
        // disables both buttons. For example, threshold "0" with minimum 0 disables minus, and
        // "1000" with maximum 1000 disables plus. Each press calls step with ±1 and the same
        // bounds.
        configStepButton(false, configuration.editable && ((configuration.number(key).toLongOrNull() ?: minimum) > minimum)) { configuration.step(key, -1, minimum, maximum) }
        configStepButton(true, configuration.editable && ((configuration.number(key).toLongOrNull() ?: maximum) < maximum)) { configuration.step(key, 1, minimum, maximum) }
    }
}

/**
 * Passing first only decides whether a divider precedes the row, so dividers appear between rows
 * and not above the first one. Each half is active only when both enabled and its own flag are
 * true; otherwise it is dimmed to 0.3 and its click does nothing.
 */
internal fun ViewContainer<*, *>.configStepper(title: String, enabled: Boolean, minus: Boolean, plus: Boolean, first: Boolean, decrease: () -> Unit, increase: () -> Unit) {
    if (!first) configDivider()
    View {
        attr { minHeight(52f); paddingLeft(16f); paddingRight(12f); flexDirectionRow(); alignItemsCenter() }
        Text { attr { text(title); fontSize(17f); color(Design.parentInk); flex(1f); marginRight(8f) } }
        View {
            attr { width(94f); height(32f); borderRadius(16f); backgroundColor(Color(0xFFD8D9E0L)); flexDirectionRow(); alignItemsCenter() }
            View { attr { width(46f); height(32f); allCenter(); opacity(if (enabled && minus) 1f else 0.3f); accessibility("减少") }; symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABCUlEQVR4nO3Swa3CMBQFUbuCn98hHQAVAB2EDuiQUEG4kVgzsXcWc6Sn6/XItegrAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDgeZA67pOmUvuUErZ3iNYco9a6znbpCfQnDnmRnRPpFN2t55Az8yUG9GSQP/Z3XoCLZm/3IheCTRld+sJNGeOuRHdaq3X0qA50OYT6VDG+Umv3NwaZ9MV6JcYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIvAFrYiBJVzaUMQAAAABJRU5ErkJggg==", 16f, Design.parentInk); event { click { if (enabled && minus) decrease() } } }
            View { attr { width(1f); height(20f); backgroundColor(Color(0xFFB9BCC8L)) } }
            View { attr { width(47f); height(32f); allCenter(); opacity(if (enabled && plus) 1f else 0.3f); accessibility("增加") }; symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxjp1TwhvzsmgBauyMN3a2iB/ZX1AxQqxkoyEBBBgoyUJCBggwUZKAgAwUZKMhAQQYK+gWhh85JjzurMQAAAABJRU5ErkJggg==", 16f, Design.parentInk); event { click { if (enabled && plus) increase() } } }
        }
    }
}

/**
 * The plus flag chooses both the icon and the spoken label. A disabled button stays in place at
 * 0.3 opacity and ignores clicks, so the row layout keeps the same shape whatever the value.
 */
internal fun ViewContainer<*, *>.configStepButton(plus: Boolean, enabled: Boolean, action: () -> Unit) {
    View { attr { size(38f, 44f); allCenter(); opacity(if (enabled) 1f else 0.3f); accessibility(if (plus) "增加" else "减少") }
        symbol(if (plus) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxjp1TwhvzsmgBauyMN3a2iB/ZX1AxQqxkoyEBBBgoyUJCBggwUZKAgAwUZKMhAQQYK+gWhh85JjzurMQAAAABJRU5ErkJggg==" else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABCUlEQVR4nO3Swa3CMBQFUbuCn98hHQAVAB2EDuiQUEG4kVgzsXcWc6Sn6/XItegrAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDgeZA67pOmUvuUErZ3iNYco9a6znbpCfQnDnmRnRPpFN2t55Az8yUG9GSQP/Z3XoCLZm/3IheCTRld+sJNGeOuRHdaq3X0qA50OYT6VDG+Umv3NwaZ9MV6JcYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIvAFrYiBJVzaUMQAAAABJRU5ErkJggg==", 18f, Design.parent)
        event { click { if (enabled) action() } }
    }
}
