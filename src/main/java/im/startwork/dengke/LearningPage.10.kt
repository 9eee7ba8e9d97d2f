/*
 * Builds the 56-point top bar of the learning page as a row with a leading slot, a center slot and
 * a trailing slot, all chosen from the screen key and from state read off the controller.
 * headerBar first works out a few flags (showsProgress, taskOpen, reportView, courseBack,
 * hasLeading) and passes them to headerLeading, so the leading controls and the center slot agree
 * on whether a question is in progress. The center slot shows either a progress bar or a bold
 * title, and the trailing slot shows the cards button, scratch toggle, picker, share or
 * student-view buttons, or a spacer. The parts that change with controller data sit inside vbind
 * blocks keyed on contentVersion and related values, while the row's attributes are fixed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class LearningPage : Pager() {
    /**
     * Created once per page and passed to renderScratchToggle on every rebuild of the header, so
     * each render of the toggle works with the same instance.
     */
    private val scratchPaper = LearningScratchPaper()

    // 页面顶部栏：左侧操作、中间进度或标题、右侧按钮
    private fun DivView.headerBar(
            screen: String,
            controller: LearningController,
            parentView: Boolean,
            sunBackground: Boolean,
            taskView: Boolean,
            padded: Boolean
    ) {
        // The row always has height 56 and vertical padding 6. Background and horizontal padding
        // depend on the flags below.
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingTop(6f)
            paddingBottom(6f)
            if (sunBackground) {
                backgroundColor(Design.sun)
            }
            // Horizontal padding of 20 applies when any of the three flags is set or the screen is
            // one of the listed keys. For example, "notebook" always gets it, while "practice"
            // gets it only when sunBackground, taskView or padded is true.
            if (sunBackground || taskView || padded || screen in listOf(
                            "course", "report", "reportHistory", "reportShare",
                            "learningDataHistory", "learningDataHome", "learningDataTimeline", "cards", "rewards",
                            "rewardLedger", "study", "studyItem", "studyMaterial", "practiceMenu", "historyPractice",
                            "notebook", "resultOriginal", "notebookOriginal", "draftReferenceQuestion"
                    )) {
                paddingLeft(20f)
                paddingRight(20f)
            }
            height(56f)
        }
        // && binds tighter than ||, so this reads as (practice with a free question) or (task with
        // a current question, no conflict and not pending). A task screen with a current question
        // but pending set therefore shows the title instead of the progress bar.
        val showsProgress = screen == "practice" && controller.freeQuestion() != null ||
                screen == "task" && controller.currentQuestion() != null &&
                !controller.conflict && !controller.pending
        // Only passed on to headerLeading. It is true on the task screen unless the displayed
        // task's phase is "complete" or it is flagged isReset.
        val taskOpen = screen == "task" &&
                controller.displayTask().optString("phase") != "complete" &&
                !controller.displayTask().optBoolean("isReset")
        val reportView = screen == "report" || screen == "reportShare"
        // A back control for course-style screens, used only outside the parent view and without
        // the sun background.
        val courseBack = !parentView && !sunBackground &&
                screen in listOf("course", "study", "practiceMenu", "resultOriginal", "notebookOriginal")
        // Tells headerLeading whether any leading control applies, so it can decide what to draw
        // when none does.
        val hasLeading = showsProgress || reportView || taskView || courseBack
        // The course screen in a trial with studentExperience gets an empty 52-wide spacer instead
        // of leading controls. The login and courses screens get no leading slot at all.
        if (screen == "course" && controller.trialSession?.studentExperience == true) {
            View {
                attr {
                    width(52f)
                }
            }
        } else if (screen !in listOf("login", "courses")) {
            View {
                headerLeading(taskOpen, screen, showsProgress, taskView, courseBack, sunBackground, hasLeading,
                        reportView, controller)
            }
        }
        // 答题中显示进度条，否则显示标题
        if (showsProgress) {
            // flex(1) lets the progress bar take the width left between the leading and trailing
            // slots.
            View {
                attr {
                    flex(1f)
                    justifyContentCenter()
                }
                // The key pairs contentVersion with systemFontScale, so a change in font scale
                // also rebuilds the bar, not only a content change.
                vbind({ contentVersion to systemFontScale }) {
                    // Practice makes its index 1-based. practiceIndex 2 with a count of 5 gives 3
                    // to 5. The task screen takes its pair straight from taskProgress.
                    val pair = if (screen == "practice") {
                        (controller.practiceIndex + 1) to controller.practiceCount()
                    } else {
                        controller.taskProgress()
                    }
                    // Points are only looked up on the task screen outside a parent trial, and
                    // they stay null when there is no current question.
                    val points = if (screen == "task" && !controller.isParentTrial()) {
                        controller.currentQuestion()?.let { questionPointsNow(controller.task, it.optString("id")) }
                    } else {
                        null
                    }
                    // The fourth argument is the answered count in practice, but the current
                    // position in a task. The last flag is true only for large text in a narrow
                    // viewport: a scale of 1.8 with a viewport of 400 gives true, and a scale of
                    // 1.8 with a viewport of 500 gives false.
                    progress(
                            pair.first,
                            pair.second,
                            points,
                            if (screen == "practice") controller.practiceAnsweredCount() else pair.first,
                            Design.ink.opacity(0.1f),
                            systemFontScale >= 1.6 && contentViewport(controller) < 480f
                    )
                }
            }
        } else {
            vbind({ contentVersion }) {
                Text {
                    attr {
                        // Computed for every screen but read only by the "task" branch below. The
                        // branches are checked in order: a vocabulary kind first (split by
                        // vocabularyActivity), then a non-vocabulary mode using the displayed task
                        // title, then a completed and revealed task with no review feedback, and
                        // finally the default label.
                        val taskTitle = if (taskView && controller.task.optString("kind") == "vocabulary") {
                            if (controller.task.optString("vocabularyActivity") == "review") {
                                "\u590d\u4e60\u5355\u8bcd"
                            } else {
                                "\u80cc\u5355\u8bcd"
                            }
                        } else if (taskView && controller.task.optString("mode") != "vocabulary") {
                            // If the displayed task's title comes back empty, the default label is
                            // used instead.
                            controller.displayTask().optString("title").ifEmpty { "\u6311\u6218" }
                        } else if (controller.task.optString("phase") == "complete" &&
                                controller.activityRevealed() && controller.reviewFeedback == null) {
                            "\u6311\u6218\u7ed3\u679c"
                        } else {
                            "\u6311\u6218"
                        }
                        // Any screen key not listed here, including ones handled elsewhere in this
                        // bar, falls to the else label.
                        val heading = when (screen) {
                            "studyItem" -> "\u770b\u8bb2\u89e3"
                            "draftReferenceQuestion" -> "\u9898\u76ee\u4e0e\u7b54\u6848"
                            "practice" -> "\u7ec3\u4e00\u7ec3"
                            "course" -> if (controller.needsCourseDownload()) {
                                "\u4e0b\u8f7d\u8bfe\u7a0b"
                            } else {
                                (if (controller.lessonOnlyHome) {
                                    // With lessonOnlyHome, the current lesson's heading is used
                                    // when there is a lesson and lessonHeading returns a value.
                                    // Otherwise the elvis falls back to courseTitle.
                                    controller.currentLesson()?.let { lessonHeading(controller.course, it) }
                                } else {
                                    null
                                }) ?: controller.courseTitle()
                            }
                            "childSwitch" -> "\u5207\u6362\u5b66\u5458"
                            "account" -> "\u8d26\u53f7"
                            "lessonLearning" -> "\u672c\u8bfe\u5185\u5bb9\u4e0e\u80fd\u529b"
                            "historyResult" -> controller.historySelection?.title ?: ""
                            "resultOriginal" -> "\u67e5\u770b\u539f\u9898"
                            "parent" -> "\u5bb6\u957f"
                            "draftLessonPicker" -> "\u4f53\u9a8c\u8bfe\u65f6"
                            "directory" -> "\u5168\u90e8\u8bfe\u65f6"
                            "report" -> "\u5b66\u4e60\u62a5\u544a"
                            "lessonContent" -> controller.courseTitle()
                            "learningDataHome" -> "\u5b66\u4e60\u6570\u636e"
                            "historyPractice" -> if (controller.course.optString("mode") == "vocabulary") {
                                "\u590d\u4e60\u5b66\u8fc7\u7684\u5355\u8bcd"
                            } else {
                                "\u590d\u4e60\u5b66\u8fc7\u7684\u5185\u5bb9"
                            }
                            "practiceComplete" -> "\u8bfe\u7a0b\u4f53\u9a8c"
                            "learningDataTimeline" -> "\u8bb0\u5f55\u4e0e\u62a5\u544a"
                            "taskInstallation" -> "\u4e0b\u8f7d\u8bfe\u7a0b"
                            "contentLearning" -> "\u5185\u5bb9\u5b66\u4e60\u60c5\u51b5"
                            "draftStudyItems" -> if (controller.trialSession?.draftLesson != null) {
                                "\u5b66\u4e00\u5b66"
                            } else {
                                "\u5355\u8bcd\u8bb2\u89e3"
                            }
                            "reportShare" -> "\u5206\u4eab\u62a5\u544a"
                            "courseOverview" -> "\u8bfe\u7a0b\u5b66\u4e60\u60c5\u51b5"
                            "task" -> taskTitle
                            "reportHistory" -> "\u5f80\u671f\u62a5\u544a"
                            "draftLesson" -> {
                                // Falls back to 1 when there is no draft lesson or
                                // draftLessonNumber returns null.
                                val number = controller.trialSession?.draftLesson
                                        ?.let { draftLessonNumber(controller.course, it) } ?: 1
                                "\u7b2c $number \u8bfe"
                            }
                            "practiceMenu" -> "\u7ec3\u4e00\u7ec3"
                            "cards" -> "\u5b66\u4e00\u5b66"
                            "login" -> "\u5151\u5151\u9898"
                            "study" -> "\u5b66\u4e00\u5b66"
                            "words" -> "\u6211\u7684\u5355\u8bcd"
                            "draftExperience" -> when {
                                // A catalog trial wins over the draft-state check, so a catalog
                                // trial whose draft is in state "draft" still shows the course
                                // title.
                                controller.trialSession?.catalogTrial == true -> controller.courseTitle()
                                controller.trialSession?.draft?.optString("state") == "draft" -> "\u8bfe\u7a0b\u8349\u7a3f"
                                else -> "\u8bfe\u7a0b\u4f53\u9a8c"
                            }
                            "notebookOriginal" -> "\u67e5\u770b\u539f\u9898"
                            "historyDays" -> "\u6211\u7684\u8fc7\u5f80\u7ec3\u4e60"
                            "choices" -> "\u9009\u62e9\u6311\u6218"
                            "courses" -> "\u6211\u7684\u8bfe\u7a0b"
                            "rewardConfirm" -> "\u786e\u8ba4\u5151\u6362"
                            "trialQuestions" -> "\u5168\u90e8\u9898\u76ee"
                            "rewards" -> "\u5956\u52b1"
                            "studyMaterial" -> if (controller.trialSession?.draft != null &&
                                    controller.trialSession?.studentExperience != true) {
                                // A draft viewed outside the student experience shows the
                                // material's own title. Otherwise the label depends only on the
                                // material kind: image and video share one label, audio has
                                // another, and every other kind gets the default.
                                controller.studyMaterial.optString("title")
                            } else {
                                when (controller.studyMaterial.optString("kind")) {
                                    "image", "video" -> "\u770b\u4e00\u770b"
                                    "audio" -> "\u542c\u4e00\u542c"
                                    else -> "\u8bfb\u4e00\u8bfb"
                                }
                            }
                            "learningContents" -> "\u5185\u5bb9\u638c\u63e1\u60c5\u51b5"
                            "rewardLedger" -> "\u79ef\u5206\u8d26\u5355"
                            "notebook" -> "\u9519\u9898\u672c"
                            "draftReferences" -> "\u6311\u6218\u9898\u4e0e\u7b54\u6848"
                            "practiceQuestions" -> "\u7ec3\u4e00\u7ec3"
                            "draftResources" -> "\u8bfe\u7a0b\u8d44\u6e90"
                            "learningDataHistory" -> controller.learningData.title
                            "historyDay" -> controller.courseTitle()
                            else -> "\u5bb6\u957f\u786e\u8ba4"
                        }
                        // flex(1) lets the title fill the center slot, and textAlignCenter centers
                        // it within that space.
                        text(heading)
                        fontSize(17f)
                        textAlignCenter()
                        fontWeightBold()
                        // The parent view uses the parentDeep color, and every other view uses
                        // ink.
                        color(if (parentView) Design.parentDeep else Design.ink)
                        flex(1f)
                    }
                }
            }
        }
        // On the cards screen the trailing slot is a 44x44 icon button instead of the spacer,
        // which is why "cards" is left out of the spacer condition further down.
        if (screen == "cards") {
            vbind({ contentVersion }) {
                // Read when the block renders, so the click handler uses the card identity from
                // the latest render. The block is rebuilt when contentVersion changes.
                val cardId = controller.cardIdentity()
                View {
                    attr {
                        size(44f, 44f)
                        allCenter()
                        accessibility("\u7ec3\u8fd9\u4e2a\u8bcd")
                        // The button is shown only while cardExercise returns a card.
                        visibility(controller.cardExercise() != null)
                    }
                    symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAE8ElEQVR4nO2bQXITVxRF71sBzQ7MNJM0K4hYAWaYyiDfK0CsILACzAq+NGGKWIHEIGPbg2SKWQHyCpzzZEuxW/27W0ay9RufqltXVbR+1T202hrYpkcaeRTUwqOgFnop6PLy8iU1kFSSgf5nJulc0sTMPtOt9EoQYgaS3hMX08a5pDeImtBJeiMIOS5mSDZlhKQjuhYj2YOcSAXdHf/IvaLXyF7QFuQsqb2TjGTLFuUseYWkCb0iW0Ed5FyQITll9CnXl7z2HJMnpI5zrn1GrzCSHYxtk3NGBoyd07fgvQU1Ib+ROm7dRdkJYmCkgtIk5SzhjII6V/2d9IH3DukF2Qi6HvU3+YWkaJWzhPOCJJdd5YuZDXRNToL+obYix+G8kjohVeac8ZRekIUgxvj/dFCaM9JZzhLOvaTW4JyVl9WLfYUNkQpq5iOb/qA7w7kDSVNS5YKzCnrBXgtiRKSCujFi2BHdCc5+K+kvUuWL5fAMYkCkgjajkyTOPtDV82d1p9zgA2cM6QVG9g4G3EXOkkZJnF1QU1KSOl6Y2UzXGNkrGBCpoDT+QP6X/E5S1Eri7IKakpLU8cVufLwcI3sDAyIVlMblDBgx59qRpD9JihHXHdELuL6gpqQkKV7YjbvHMbIXMCBSQWlWcugFvGekDpK4ruD1lJQkxTsze6sKeyGIAZEKSrMmZwnvHalZ0kfiXzBLkmJsZkE1PLggBkYqKE1SzhLOGKlZUhNjS8hxHlQQwyIVlKZVzhLOGmlzSWNrkOM8mCAGRSooTWc5SzhzpO6SxtYix3kQQQyJVFCajeUs4Wx/5jR9BXDG1kGOc++CGLBLOQU1JSVJMbaOcpx7FcSASAWl2bWcU85+Tnfm3gQxIFJBac7IXslx7kUQAyIVlOaM7FLO2Db4WN1k54IYEKmgNHsrx9mpIAZEKijNXstxdiaIAZEKSrP3cpydCGJApILSZCHH2bogBkQqKE02cpytCmJApILSZCXH2ZogBkQqKE12cpytCGJApILSZCnH+WFBDIhUUJps5Tg/JIgBkQpKk7Uc586CGBCpoDTZy3HuJIgBkQpK0ws5zsaCGBCpoDS9keNsJIgBkQpK0ys5TmdBDIhUUJreyXE6CWJApILS9FKO0yqIAUPqPUnRWzlOoyAGHEj6SlL0Wo7TJuiYek3q6L0cp03Qd6ogVX4KOU5SEEMOqU+kjqcMmNMbwZkFlY0cp0nQMfWaVPnMgEN6IzivoLKS4zQJ+kodaJ0jMxtpAziroKakJCnGtmdyHCNrMMiHnJA6npnZuTrCWQWVpRwnJWhIvSdVzhhS0p3gnILKVo6TEnRC1Y16ZzW/plYHZxRU1nKcNUHXw76TOp4z6JRu5PqM7OU4dYKC6v8K5puZHagF3l9QU1KSFGPLQI5j5BYMnFAvSZUPjBrSa/CeA139gdrhdZoYWyZynDpBl1Qdrxg2oRdwWUm5yENSki6MLSM5zi1BjD6kPpEqFwwr+PeXvPZrBpIOtBljy0yOY2QFAkaq/yXIOXEKchfGlqEcpypopqtnyTZ5g5xjOkuqgk6okvwoF2Qk6Rg558qYqqA59YTchW9k4kHKTD3ByAoEBdV/B0pxRkaSZkg5pXvHLUEOkmZKP4cuyEzcJR6kzOlesybIQdJbXf04/5V8IzNdCZnQPxVGHmngUVALj4Ja+A/3P5RnPKcfYAAAAABJRU5ErkJggg==",
                            20f
                    )
                    event {
                        click {
                            controller.practiceCard(cardId)
                        }
                    }
                }
            }
        }
        if (showsProgress) {
            // The lambda's result is only the boolean condition. The bare contentVersion line does
            // not change that value.
            vbind({
                contentVersion
                this@LearningPage.pagerData.params.optBoolean("tablet") &&
                        contentViewport(controller) >= 380f &&
                        !controller.questionVideo.watching
            }) {
                // The same tablet, viewport and video condition is checked again inside, because
                // the block itself decides whether the toggle is drawn at all.
                if (this@LearningPage.pagerData.params.optBoolean("tablet") &&
                        contentViewport(controller) >= 380f &&
                        !controller.questionVideo.watching) {
                    renderScratchToggle(controller, scratchPaper) { scratchRevision }
                }
            }
        }
        // The draftLesson screen outside a catalog trial always gets the student-view button.
        // Every other screen goes through the chain of trailing options below.
        if (controller.trialSession?.catalogTrial == true || screen != "draftLesson") {
            // This applies only in a parent trial on the task or question-list screen, and it
            // takes priority over the practice and share options.
            if (controller.isParentTrial() && screen in listOf("task", "trialQuestions")) {
                View {
                    attr {
                        minHeight(44f)
                        paddingLeft(8f)
                        paddingRight(4f)
                        justifyContentCenter()
                        accessibility(if (screen == "task") "\u5168\u90e8\u9898\u76ee" else "\u8fd4\u56de\u9898\u76ee")
                        accessibilityRole(AccessibilityRole.BUTTON)
                        // This focus id is the same string passed to openQuestionPicker below, so
                        // the two must be changed together.
                        setProp("dengkeAccessibilityFocusID", "question-picker-toolbar")
                    }
                    uiText(
                            if (screen == "task") "\u5168\u90e8\u9898\u76ee" else "\u8fd4\u56de\u9898\u76ee",
                            14f,
                            Design.forest,
                            true
                    )
                    event {
                        click {
                            // While the controller is busy, clicks on this button are ignored.
                            if (!controller.busy) {
                                if (screen == "task") {
                                    openQuestionPicker(controller, "question-picker-toolbar")
                                } else {
                                    controller.back()
                                }
                            }
                        }
                    }
                }
            } else if (screen == "practice") {
                View {
                    practiceHeaderActions(controller)
                }
            } else if (screen == "learningDataHome" && controller.appConfiguration.reportSharingEnabled) {
                periodShareButton("\u5206\u4eab\u5b66\u4e60\u62a5\u544a", "\u5206\u4eab") {
                    // The screen argument was fixed when the header rendered, so controller.screen
                    // is checked again at click time. A click that arrives after navigating away
                    // does nothing.
                    if (controller.screen == "learningDataHome") {
                        controller.reports.period.open(PeriodPreset.THIS_WEEK)
                    }
                }
            } else if (screen == "rewardLedger" && controller.appConfiguration.reportSharingEnabled) {
                periodShareButton("\u5206\u4eab\u5b66\u4e60\u62a5\u544a") {
                    if (controller.screen == "rewardLedger") {
                        // A month rewards range opens this month's period. Any other range opens
                        // this week.
                        controller.reports.period.open(
                                if (controller.rewards.range == "month") PeriodPreset.THIS_MONTH else PeriodPreset.THIS_WEEK
                        )
                    }
                }
            } else if (!showsProgress && screen !in listOf("login", "cards")) {
                // This is the same 52-point width as the leading spacer. It is added only when no
                // progress bar is shown, and not on the login or cards screens.
                View {
                    attr {
                        width(52f)
                    }
                }
            }
        } else {
            // The student-view button for draft lessons. Tapping it always calls draftStudent,
            // with no busy check.
            View {
                attr {
                    minHeight(44f)
                    paddingLeft(8f)
                    justifyContentCenter()
                    accessibility("\u5b66\u751f\u89c6\u89d2")
                }
                uiText("\u5b66\u751f\u89c6\u89d2", 14f, Design.parent, true)
                event {
                    click {
                        controller.draftStudent()
                    }
                }
            }
        }
    }
}
