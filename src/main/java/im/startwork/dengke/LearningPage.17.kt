/*
 * Maps screen and parent page names to the loading flags that mark a pull-to-refresh as busy, and
 * draws the action area under a practice or task question. The busy helpers are extension
 * functions on LearningController that read its sub-controllers and return false for any name they
 * do not list. renderQuestionActions reads the same controller. It draws nothing while an
 * installation blocks or a question video plays. When feedback exists it draws a feedback footer.
 * Otherwise it draws a submit button and, for review tasks, a reveal-answer button, and then
 * always adds practice browsing and the math symbol bar.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.View
import kotlin.math.min

/**
 * Pages that edit a reward's target; they are merged into the parent pull-refresh set and matched
 * as one branch in parentPullRefreshBusy.
 */
private val rewardTargetPages = setOf("rewardRouter", "rewardConnection", "rewardEditor")

/**
 * Parent page names under the app-lock grouping; it shares rewardConnection and rewardEditor with
 * rewardTargetPages and also includes localDevice.
 */
private val appLockParentPages = setOf(
    "parentOverview",
    "parentDevices",
    "localDevice",
    "parentRewards",
    "rewardType",
    "rewardConnection",
    "rewardEditor",
)

/**
 * The union appends the three reward target names to the seventeen listed here, giving twenty
 * entries, and every one of them has its own branch in parentPullRefreshBusy.
 */
private val parentPullRefreshPages = setOf(
    "parentRewards",
    "parentRewardLedger",
    "parentLibrary",
    "parentCatalog",
    "parentAddCourse",
    "parentHistory",
    "parentStatistics",
    "parentHistoryCourse",
    "parentHistoryCourseDay",
    "parentCourseAuthor",
    "routerDetail",
    "routerDevice",
    "routerMore",
    "parentPointHistory",
    "parentMembership",
    "localDevice",
    "parentPurchases",
) + rewardTargetPages

/**
 * The router subset of the parent pages; parentPullRefreshBusy maps the same three names to
 * routerCenter.loading.
 */
private val routerPullRefreshPages = setOf(
    "routerDetail",
    "routerDevice",
    "routerMore",
)

/**
 * Course is busy while either a general operation or the notebook is loading; any unlisted screen
 * yields false rather than failing.
 */
private fun LearningController.studentPullRefreshBusy(screen: String): Boolean =
    when (screen) {
        "courses" -> homeRefreshing
        "course" -> busy || notebookLoading
        "notebook", "historyDay", "historyDays" -> notebookLoading
        "rewards" -> rewards.loading || rewards.busy
        "rewardLedger" -> rewards.ledgerLoading
        else -> false
    }

/**
 * Report takes its main load flag and reportHistory its history flag; every other screen reports
 * not busy.
 */
internal fun LearningController.reportPullRefreshBusy(screen: String): Boolean =
    when (screen) {
        "report" -> reports.loading
        "reportHistory" -> reports.historyLoading
        else -> false
    }

/**
 * Reads parent.page instead of taking a screen argument. Because when tests branches in order, the
 * router names match before the reward-target set check. Reward targets count as busy only when
 * the kind is netTime and the router is loading, so any other kind gives false even while
 * routerCenter loads. localDevice is busy while either rewards load or the app lock is busy.
 */
private fun LearningController.parentPullRefreshBusy(): Boolean =
    when (parent.page) {
        "routerDetail", "routerDevice", "routerMore" -> routerCenter.loading
        // Reward targets only track the router while the reward kind is net time.
        in rewardTargetPages ->
            parentRewards.kind == "netTime" &&
                routerCenter.loading
        "parentPointHistory" -> parent.pointHistory.loading
        "parentMembership" -> parentMembership.loading
        "parentPurchases" -> parent.purchases.loading
        "parentLibrary", "parentCatalog", "parentAddCourse" ->
            parentLibrary.pullRefreshLoading
        "parentCourseAuthor" ->
            parentLibrary.author.loading
        "parentRewards" ->
            parentRewards.loading
        "localDevice" ->
            parentRewards.loading || appLock.busy
        "parentRewardLedger" ->
            rewards.ledgerLoading
        "parentHistory", "parentStatistics", "parentHistoryCourse", "parentHistoryCourseDay" ->
            parentHistory.isLoading
        else -> false
    }

/**
 * Defaults come from the pager. Content width is the page width minus 40, capped at 1080, so an
 * 800 page gives 760 and a 1200 page gives 1080. Viewport height loses 56, plus another 56 on
 * practice. Wide means at least 768, measured on content width when embedded and on page width
 * otherwise, so an 800 page is wide standalone but not embedded.
 */
internal fun ViewContainer<*, *>.renderQuestionActions(
    m: LearningController,
    embedded: Boolean = false,
    contentWidth: Float = (pager.pageData.pageViewWidth - 40f).coerceAtMost(1080f),
    viewportHeight: Float = pager.pageData.pageViewHeight - 56f -
        if (m.screen == "practice") 56f else 0f,
    wide: Boolean = (if (embedded) contentWidth else pager.pageData.pageViewWidth) >= 768f,
    surfaceWidth: Float = if (embedded) contentWidth else pager.pageData.pageViewWidth,
) {
    // This exit skips everything, including practice browsing and the symbol bar.
    if (m.taskInstallation.blocks || m.questionVideo.watching) return
    // A non-null feedback presentation replaces the submit and reveal controls entirely.
    val feedback = questionFeedbackPresentation(m)
    if (feedback != null) {
        renderQuestionFeedbackFooter(
            m, feedback, contentWidth, viewportHeight, surfaceWidth, wide
        )
        // The feedback path still adds practice browsing but returns before the math symbol bar.
        renderPracticeBrowsing(m)
        return
    }
    // Any screen other than practice or task gets null, which skips both buttons below.
    val question = when {
        m.screen == "practice" -> m.freeQuestion()
        m.screen == "task" -> m.currentQuestion()
        else -> null
    }
    // Plain single-choice questions without materials or feedback need no submit footer.
    val questionHasActionBar = question != null && (
        question.optString("type") != "singleChoice" ||
            strings(question, "materialIDs").isNotEmpty() ||
            m.reviewFeedback != null ||
            m.practiceFeedback.isNotEmpty()
        )
    // Submit needs no pending or conflict state. Practice always qualifies, while a task needs
    // review feedback or a phase other than complete or study.
    if (question != null && questionHasActionBar && !m.pending && !m.conflict &&
        (m.screen == "practice" || m.reviewFeedback != null ||
            m.task.optString("phase") !in listOf("complete", "study"))
    ) {
        View {
            attr {
                // Wide layouts cap the footer at 420, so content 760 gives 420 while a narrow 360
                // stays 360.
                width(if (wide) min(420f, contentWidth) else contentWidth)
                alignSelfCenter()
                paddingTop(12f)
                paddingBottom(if (wide) 20f else 14f)
                backgroundColor(Design.paper)
            }
            // Captured at render time and compared by isCurrent with the controller's value at
            // that later moment.
            val identity = m.readingControlIdentity
            // Spelling and dictation questions get their own label instead of the generic submit
            // label.
            quizAction(
                if (question.optString("skill") in listOf("spelling", "dictation")) "写好了" else "提交",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                wide,
                !m.busy && m.questionImagesReady() && !m.questionRequiresHandwriting(question) &&
                    m.answerReady(question),
                isCurrent = { identity == m.readingControlIdentity },
            ) {
                // One button routes to free-practice submission on practice and to task submission
                // otherwise.
                if (m.screen == "practice") m.submitFreePractice() else m.submit()
            }
        }
    }
    // Review tasks offer a button that reveals the answer.
    if (question != null && m.screen == "task" &&
        m.task.optString("kind") == "review" && !m.pending && !m.conflict
    ) {
        // Review tasks get this control without the phase and action-bar checks that gate submit.
        View {
            val identity = m.readingControlIdentity
            // Readiness here leaves out answerReady, so the answer can be revealed before anything
            // is entered; it sets the colour and the disabled flag.
            val ready = !m.busy && m.questionImagesReady() && !m.questionRequiresHandwriting(question)
            val color = if (ready) Design.forest else Design.faint
            attr {
                minHeight(44f)
                flexDirectionRow()
                allCenter()
                accessibility("查看答案")
                accessibilityRole(AccessibilityRole.BUTTON)
                // Exposes the readiness for accessibility only; the click handler does its own
                // check.
                setProp("dengkeAccessibilityDisabled", !ready)
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGk0lEQVR4nO2Z63HbRhhF71eBkAoMVyCogoAVmK7AZAWmKghTgegKTFYQqgJDFQSsIFAFgSpwzhqkbVELYJcv2xOcmTNX/oFvFxcAXzYNdDIU1MNQUA9DQT0MBfUwFNTDUFAPQ0E9DAX1MBTUw1BQD0NBPVy8oM+fP6eSfsds6w73d4KOGkvc4f52PphZpQty9oIoJCHe4BhzfSvhUCo1Za3xnsJq8mycrSCKySW9w4nOy1LSyswKnYGTF0QxrpS5pFSXpRLrUtSKPBmGJ4Fickl3mOGPpMRbiip0Ao4uiGJSNcWM8Wdija6oSkdwVEGUM1FTToIxPGCJhZp3LEfJyXz5m7kJkaEjwVzNv3/HGGp0JS11IIYHwUm4YmYYwhOunWzW5cGw7pjYeYUhLFj3lowmuiA2mBCfMMM+NrjANRusyZOx3ccYZ3iNfZQ4ssh9RBXEpjLClZNgF4/o3lGWugDsayLWk/QKu6hxZGYlGYRhEGwiIz5hgm084cLJJmryYrC/hJhtvcI2arxhf5UCCCpou7grJ8M2Njhh4ZL8YbDXjFiq+7ErcWQBF7G3IBZMiL5y7tGVU5PBMDvVt68hCWboKLHGNd4zt1IEzE2IpZrZbZQ4sp49hxTkysnVzi2LLMhgmJlK+gMnCmMp6U+LL2pG3GEbBTNHZCuGrQQsMLXIF2JmjomPmGAMNU4t8mMC603UrNdG5wVuLYjBGfEJE/TROdgHMyfq3mwIU4u/KHM1d6yPGkfW8trZVdDfRIY+VmY2UQTMm+j4cna8Zf01GQzrL9X8uuCjZN4N+QJvQQybq73xBzPLFQHzUkmu8ARPQY037KNSBOyjJK7Rx9Q8d+aLghiSEP+gy32eMGNQpQiYuVT71XOscCmuJDoynKjnGIu/i1M1a1zhPhXzXpPPMHwGQ+Zqv3um5mm5C+alagr34QofM7OQB47N1bzV+07I8driL9aMuEMfU9s7v2cFcXBCuJNxuc+DRT5aDmbOiLYNjaylnB0cn6t5s/Bxy/ELMgpmFvL/MlAx7zX5FcOvcOCMOPhkfDCzkH8zKwt8RJixlP9xe7DDLlqu9tKn9t1dtF9QIf/JPNgBG3Ew8x8i1UtGFlg4M3L5T6hkxg0ZDTMLBZyr4Vc46F8iwX1GFngy+zDzM+HjN2bWZC+MSAi3txcw49k5hMLMXP7Sa0b+Rn7h2XAOqokr3Gdk/5+Cnhjp1vvCs+EcVMh/2xUcNCKjYWYl/+80IwssnRm5/CezYUZGRsNMNy/XSx6s4xGbEXfoY2SBJ/Q9zCzkL31lv+CLdEJU8j9mB91FzJwRd+hjZD2lc3yu9pO55fgFGQUz3bxcL3k0s1TfYfgMDp7rch8Ua3zLzEIeODaX9Bcm6OO1XfKDooMBCVHJfxfVeMOQShEwcyn/I7JjqcYNOq5xosY2Vhb4iO5gH6navxM+mlmqPQxfwKC52u+igkEjMhjmpeIzC17hKXjCjH1UioB9/E1k6GNqe3ePw9ALw0riGn0sGTYlg2HemPgLT8Fb1l+TwbD+R2IiPxvmZeQLDL0w0B1QqP2q/2lmc0XAzImO/01oap4r3QXrztX+RHTeja0FORg8I+6wjanFb3ZMLNVefBvuRCastyaDYb2Jui/KLTMXpJfOghwsUMj/OWbHjAU+kMEwM1XzH33vMIQVzlmnUgSs855oPXl4sJ7PUYadsEhCFGp/PXKscWqBXx12MDsVvwdtTXC3xgZrXDuZWykC5ibERxxjG26NnNk12UpvQY7tgoW+nYCPEqfW8uP3pWCvGeHKcdlGUDmOoIIcLJyqKeEK26hxgR9CFj8l7C8h3uMME2zjCdPQ/QUX5GATGVGouyRHpeY1Y0WeHfb1jphLStWNKydnXyUZhGEUbCYhCnU/bjtKXOA9m6rJk7HdxxucYYZ9bNCVU5PBRBe0gw0uiPcYQo1rJxu8Jw+Gdd8Q460JhvCBdWdkNAcX5GCzEzV3yBXGUGKhJis1bDiJmnRzE+IaHamaOyRXkzE84Yy5Sx2I4VFwMqmakt7gz8Q9unIqHcHRBe2gqFxNUdf4I9mgK6bQCThZQTsoaqLmHeUVXpJHnFPMUifE8CxQVC6+Oyn868QhPOEalxRT6AycraAdFJUQ460ZvsJjeMQS106KqcmzYXhRKCxVU1SuJne4v6/Q4e6MEne4vwuRFFLpgly8oF+NoaAehoJ6GArqYSioh6GgHoaCehgK6mEoqIehoB6GgnoYCurhP6UQoWfkNuVIAAAAAElFTkSuQmCC",
                14f,
                color,
            )
            View {
                attr {
                    marginLeft(6f)
                }
                courseText("查看答案", 14f, color, "Bold")
            }
            // The view takes clicks even when not ready, so the handler repeats the readiness test
            // at click time, when busy or image state may have changed since render.
            event {
                click {
                    // Only reveal while the same question is still on screen.
                    if (!m.busy && m.questionImagesReady() && !m.questionRequiresHandwriting(question) &&
                        identity == m.readingControlIdentity
                    ) {
                        m.revealReviewAnswer()
                    }
                }
            }
        }
    }
    // Reached on every path past the early exits, whether both, one or neither button was drawn.
    renderPracticeBrowsing(m)
    // The symbol bar gets the same content width and wide flag as the submit footer.
    renderMathSymbolBar(m, contentWidth, wide)
}
