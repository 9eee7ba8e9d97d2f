/*
 * Builds the learning screen's challenge menu and its supplemental lesson header as extension
 * functions on a Kuikly view container, all reading their state from a LearningController. When
 * the controller uses the vocabulary menu, renderChallengeMenu shows a new-word entry and then one
 * block per lesson section from the challenge menu. Otherwise it lists the controller's fixed
 * challenge choices. Click handlers hand work back to the controller or menu. The vocabulary menu
 * handlers are also tied to the menu identity captured when the view was built.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderChallengeMenu(m: LearningController) {
    val menu = m.challengeMenu
    // The identity is captured once per render. Handlers that check menu.current(s) do nothing
    // when the menu no longer matches this render; browse and choose receive the same token.
    val s = menu.identity()
    // The vocabulary branch ends with a return, so the fixed-choice list below is never drawn
    // together with it.
    if (m.usesVocabularyMenu()) {
        challengeMenuHeader("单词挑战")
        // An empty action on the "new" entry selects the text line in place of a tappable label.
        if (m.vocabularyEntry("new").action.isNotEmpty()) {
            courseChallengeLabel(m.vocabularyChallenge("new"), m.busy) {
                if (menu.current(s)) m.openVocabularyChallenge("new")
            }
        } else {
            uiText("今天的新词已完成，仍可自由学习。", 16.0F, Design.soft)
        }
        // Each section draws, in order, an optional browse row, then its preview or a loading or
        // retry line. lessonId is read once so every handler in the section uses the same id.
        for (section in menu.sections) {
            val lessonId = section.lesson.optString("id")
            challengeMenuHeader(section.lesson.optString("title"))
            // Only a section flagged current gets the tappable row. Its click browses that lesson
            // without checking menu.current first.
            if (section.current) View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    minHeight(52.0F)
                    paddingLeft(16.0F)
                    paddingRight(16.0F)
                    backgroundColor(Color.WHITE)
                    borderRadius(18.0F)
                    marginBottom(12.0F)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADzElEQVR4nO2asY5bRRiFzy+FDimmo+NKVHTmCXbmARBBINFQODUFdkXKLUllr0SfLWiQQATxALGfAHdUCNNRGildIjnf2BNr48z63uxe37nSzicdnUjJ6vzzxbvVmgpHKYJqKIJqKIJqKIJqqBW02WzOqFtjZguqNbq6y8hbMF5JekKc2mUlaS7pKYf9TjeGmz6nHhAnqVK7zCU9NLOVDjDyBhwykjQlA3JKVtodNdcRuMdp959V6bSsyYR7LnUFI3s4ppL0JxmQrphL+oLD1vQebhlQvxGn7liTT7llpcihoGeUU/csyUMzCx3uGFJPSOiumXOHp7cY2cNhGyoXa+JJ4BkZkCwgyKgt+z/gxml3WE6WJDAkOfEWfzY2FTQhS3ITKu0eHHJG2mBBljEr3YwhmZIU3t5RkLf4BbeBjUrSpW4uakFG3LLSLeEWpwbvNbKl6Re0AVtj6lzSfdKE/8k5N8zoVuAGpwbvzSIowN6YmpImTNif0a3BvlOD92YTFGBzrvpvt4WZObUM204N3ptbUCXpH3KMD9he063CtlOD92YVFGB3rus/RQs7wacnwK5Tg/f2QdCM+o6kuGB3TLcOu04N3tsHQT9S35IUj9l9RLcOu04N3tsHQeETMiUpJuzO6NZh16nBe/sgyKnHu0VQGm9xtwhK4y3uFkFpvMXdIiiNt7hbBKXxFneLoDTe4m4RlMZb3C2C0niLu0VQGm9xtwhK4y3uFkFpvMXdpoLGZElagfEFtaVm11s8NMC/PaPaYkhmJIW3uGtkC+NO1x96CpbkUtLf5A+S4jPyMRlp96Cu8HYoKICkDdU1z8n7JMWxvzsZyNl72f8hgJ+5rv91uLvCwsycIoeCKu0++vfJXST8PvYQQStF3hAUQNJIux9ed01SkDNGzqWu8JagAJIq7X6A3pVvtwUZIWelA4wcBVlO7VGJjzB5QD4i78K/5ClZkpVaAilzHcFI5yB9QJ3r+l//PeSCnPOYNd0pWQS9BlEzqk7SBWLGdBZyCxpQf5EPSYr/yCcIWtNZyCoogKRfqC9Jil+R8xWdjT4I+oH6nqR4jKBHdDb6IGhMTUmKCYJmdDayCwog6QV1j1zlJXLeo7PSF0FfUz+ReyTwknyDoJ/prPRC0GsQNaaEmBnVC3olqI8UQTUUQTUUQTUUQTW8ApSj6WeQ/wAzAAAAAElFTkSuQmCC",
                    19.0F
                )
                View {
                    attr {
                        flex(1.0F)
                        marginLeft(10.0F)
                    }
                    uiText("学一学、练一练", 16.0F, Design.forest)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogUQGJCkhUQKICEhWQqIBEBSQqIBEBSQqI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                    14.0F
                )
                event {
                    click { menu.browse(lessonId, s) }
                }
            }
            // A preview can carry a message and a list of choices. Choosing passes the section's
            // lesson id, the choice id and the render identity to the menu.
            section.preview?.let { preview ->
                if (preview.optString("message").isNotEmpty()) {
                    View {
                        attr { marginBottom(12.0F) }
                        uiText(preview.optString("message"), 15.0F, Design.soft)
                    }
                }
                // With no choices array, objects presumably yields nothing and no labels appear;
                // only the message, if any, is shown.
                val choices = objects(preview, "choices")
                for (choice in choices) courseChallengeLabel(menu.entry(choice), m.busy) {
                    menu.choose(lessonId, choice.optString("id"), s)
                }
            }
            // Without a preview, the loading text appears only while the menu is loading and this
            // section has not failed. A failed section, or an idle menu with no preview, gets the
            // reload row instead.
            if (section.preview == null) {
                if (menu.loading && !section.failed) {
                    uiText("正在查看挑战…", 15.0F, Design.soft)
                } else View {
                    attr {
                        minHeight(44.0F)
                        justifyContentCenter()
                    }
                    uiText("重新加载挑战", 16.0F, Design.forest)
                    event {
                        click { if (menu.current(s)) menu.reload() }
                    }
                }
            }
        }
        return
    }
    challengeMenuHeader(m.fixedChallengeLessonTitle)
    for (choice in m.choices) {
        // 当前课程中同一任务且未重置的进度
        val task = m.projectedTasks().firstOrNull {
            it.optString("id") == choice.optString("taskID") &&
                it.optString("courseID") == m.course.optString("id") &&
                !it.optBoolean("isReset")
        }
        val entry = challengeChoiceEntry(choice, task)
        courseChallengeLabel(entry, m.busy) {
            m.chooseChallenge(choice)
        }
    }
}

/**
 * A blank title, such as an empty lesson title, adds no view at all, so no empty header or margins
 * are left behind.
 */
private fun ViewContainer<*, *>.challengeMenuHeader(title: String) {
    if (title.isBlank()) return
    View {
        attr {
            paddingLeft(20.0F)
            paddingRight(20.0F)
            marginTop(14.0F)
            marginBottom(14.0F)
        }
        uiText(title, 16.0F, Design.soft)
    }
}

internal fun ViewContainer<*, *>.renderSupplementalContent(m: LearningController) {
    // When there is no current lesson, the function returns before drawing anything, so
    // coursePreparation is skipped as well.
    val lesson = m.currentLesson() ?: return
    View {
        attr { marginBottom(16.0F) }
        uiText(lesson.optString("title"), 20.0F, bold = true)
    }
    coursePreparation(m)
}
