/*
 * Builds the footer shown after a question is answered, plus the reusable action button it ends
 * with. renderQuestionFeedbackFooter sizes a tinted panel from the viewport and places a Scroller
 * in it whose height follows the measured content. The panel shows the verdict, the correct
 * answer, optional math and reading explanations, a pending-result note and an optional
 * pronunciation button, then a quizAction that moves on. Both the pronunciation tap and the
 * continue tap call renderQuestionFeedbackFooterCurrent at tap time. That check requires the
 * controller to be idle and still presenting feedback with the same identity, so a footer built
 * for an earlier question does nothing when tapped.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.abs
import kotlin.math.max

/**
 * Renders a rounded row button with an icon and a title. When disabled it uses a translucent
 * background and faint text; when enabled and correct it uses Design.ok instead of Design.deep. A
 * click runs action only if three gates pass: the view has not been removed, enabled was true when
 * this was called, and current() returns true at tap time. enabled and correct are plain values
 * captured on the call, while current is a lambda evaluated on every tap, so callers pass checks
 * that can change after building through current.
 */
internal fun ViewContainer<*, *>.quizAction(
    title: String,
    icon: String,
    wide: Boolean,
    enabled: Boolean,
    correct: Boolean = false,
    current: () -> Boolean = { true },
    action: () -> Unit
) {
    View {
        // Flag owned by this one button instance. It is cleared when the render view is removed,
        // so a click delivered after removal is ignored.
        var active = true
        attr {
            // minHeight lets the button grow if the title wraps; wide layouts start taller (68)
            // than narrow ones (56).
            minHeight(if (wide) 68f else 56f)
            paddingLeft(20f)
            paddingRight(20f)
            borderRadius(16f)
            backgroundColor(
                if (enabled) {
                    if (correct) Design.ok else Design.deep
                } else {
                    Color(0x1a13231c)
                }
            )
            flexDirectionRow()
            allCenter()
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr {
                marginRight(8f)
            }
            symbol(icon, 17f, if (enabled) Color.WHITE else Design.faint)
        }
        Text {
            attr {
                text(title)
                fontSize(if (wide) 19f else 17f)
                fontFamily("PlusJakartaSans-Bold")
                fontWeightBold()
                color(if (enabled) Color.WHITE else Design.faint)
            }
        }
        event {
            renderViewDidRemoved {
                active = false
            }
            click {
                // Checks run cheapest first. current() is only evaluated after the local flag and
                // the captured enabled value have passed.
                if (active && enabled && current()) {
                    action()
                }
            }
        }
    }
}

/**
 * Produces the feedback panel. contentWidth sets the width of the inner content, width sets the
 * panel and Scroller width, and viewportHeight sets the height cap. wide switches between a
 * side-by-side layout (explanation left, action right) and a stacked one.
 */
internal fun ViewContainer<*, *>.renderQuestionFeedbackFooter(
    controller: LearningController,
    feedback: QuestionFeedbackPresentation,
    contentWidth: Float,
    viewportHeight: Float,
    width: Float,
    wide: Boolean
) {
    // The cap is half the viewport but never below 160, e.g. viewport 800 gives 400 and viewport
    // 240 gives 160. The outer panel is always this tall, with the Scroller centred in it.
    val maxHeight = max(160f, viewportHeight * 0.5f)
    // Starting Scroller height before the first layout pass. It is 240 unless the cap is smaller,
    // e.g. viewport 800 gives 240 and viewport 300 gives max(160, 150) = 160.
    val initialHeight = minOf(240f, maxHeight)
    View {
        attr {
            width(width)
            height(maxHeight)
            alignSelfCenter()
            justifyContentCenter()
            borderRadius(28f, 28f, 0f, 0f)
            backgroundColor(if (feedback.correct) Design.okSoft else Design.coralSoft)
            accessibility("答题反馈区")
        }
        // Wrap content up to 50%, then scroll for extra math/reading feedback.
        Scroller {
            // Tracks the height last applied to the Scroller, so the layout handler can compare
            // against it without reading the attribute back.
            var fittedHeight = initialHeight
            attr {
                width(width)
                alignSelfCenter()
                height(fittedHeight)
            }
            View {
                attr {
                    width(contentWidth)
                    alignSelfCenter()
                    paddingTop(if (wide) 28f else 20f)
                    paddingBottom(if (wide) 22f else 14f)
                    // Only wide mode switches to a row; otherwise the two columns stack
                    // vertically.
                    if (wide) flexDirectionRow()
                    alignItemsFlexStart()
                }
                event {
                    // Each content frame change clamps the measured height into 1..maxHeight and
                    // applies it to the Scroller. With maxHeight 400, content 180 tall gives a
                    // Scroller of 180, while content 620 tall gives 400 and the rest scrolls.
                    // Changes of 0.5 or less are ignored, which keeps rounding jitter from
                    // rewriting the height and triggering relayout again and again. The lower
                    // bound keeps the height from reaching zero.
                    layoutFrameDidChange { frame ->
                        val nextHeight = frame.height.coerceIn(1f, maxHeight)
                        if (abs(nextHeight - fittedHeight) > 0.5f) {
                            fittedHeight = nextHeight
                            this@Scroller.attr { height(nextHeight) }
                        }
                    }
                }
                // Explanation column. In wide mode flex 1 makes it take whatever width the action
                // column leaves, minus the 32 gap.
                View {
                    attr {
                        if (wide) {
                            flex(1f)
                            marginRight(32f)
                        } else {
                            alignSelfStretch()
                        }
                    }
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            marginBottom(12f)
                            accessibility(feedback.title)
                        }
                        View {
                            attr {
                                size(32f, 32f)
                                borderRadius(16f)
                                backgroundColor(if (feedback.correct) Design.ok else Design.coral)
                                allCenter()
                                marginRight(8f)
                            }
                            // The badge icon is chosen by feedback.correct and drawn white on the
                            // correct or coral circle.
                            symbol(
                                if (feedback.correct) {
                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC"
                                } else {
                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHa1O6dFgRpJaNAAAAAElFTkSuQmCC".let { "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC" }
                                },
                                18f,
                                Color.WHITE
                            )
                        }
                        // The heading repeats the verdict colour used by the badge circle.
                        courseText(
                            feedback.title,
                            if (wide) 26f else 20f,
                            if (feedback.correct) Design.ok else Design.coral,
                            "ExtraBold"
                        )
                    }
                    // answerText is called twice with the same question and details "answer"
                    // object, so the spoken label and the visible answer span match. optJSONObject
                    // yields null when "answer" is absent or not an object.
                    RichText {
                        attr {
                            fontSize(if (wide) 17f else 14.5f)
                            fontFamily("PlusJakartaSans-Regular")
                            color(Design.soft)
                            marginBottom(12f)
                            accessibility(
                                "正确答案，${answerText(feedback.question, feedback.details.optJSONObject("answer"))}"
                            )
                        }
                        Span {
                            text("正确答案　")
                        }
                        Span {
                            text(answerText(feedback.question, feedback.details.optJSONObject("answer")))
                            fontSize(if (wide) 26f else 19f)
                            fontFamily("PlusJakartaSans-ExtraBold")
                            fontWeightBold()
                            color(Design.deep)
                        }
                    }
                    // optString yields an empty string when the key is missing, so the math block
                    // only appears when non-empty text is supplied.
                    val mathFeedback = feedback.details.optString("mathFeedback")
                    if (mathFeedback.isNotEmpty()) {
                        View {
                            attr {
                                marginBottom(12f)
                                accessibility(mathFeedback)
                            }
                            courseText(mathFeedback, if (wide) 17f else 14.5f, Design.soft)
                        }
                    }
                    // The reading explanation gets the raw details together with evidence derived
                    // from the question, the materials and the details.
                    readingExplanation(
                        feedback.details,
                        readingEvidence(
                            feedback.question,
                            feedback.materials,
                            feedback.details
                        )
                    )
                    // optBoolean defaults to false, so the pending-result note shows only when
                    // details explicitly sets localResult.
                    if (feedback.details.optBoolean("localResult")) {
                        View {
                            attr {
                                marginTop(12f)
                                accessibility("成绩待确认")
                            }
                            courseText("成绩待确认", 13f, Design.soft)
                        }
                    }
                    // Pronunciation items are joined into one utterance, e.g. ["cat", "dog"]
                    // becomes "cat. dog". An empty list gives an empty string, which hides the
                    // button entirely.
                    val pronunciation = controller.feedbackPronunciation(feedback.question)
                        .joinToString(separator = ". ")
                    if (pronunciation.isNotEmpty()) {
                        View {
                            attr {
                                minHeight(44f)
                                alignSelfFlexStart()
                                paddingLeft(14f)
                                paddingRight(14f)
                                marginTop(12f)
                                borderRadius(22f)
                                backgroundColor(Design.mintSoft)
                                flexDirectionRow()
                                alignItemsCenter()
                                accessibility("朗读正确答案")
                                accessibilityRole(AccessibilityRole.BUTTON)
                            }
                            symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                                16f
                            )
                            View {
                                attr {
                                    marginLeft(6f)
                                }
                                courseText("听发音", 14f, Design.forest, "Bold")
                            }
                            event {
                                click {
                                    // This is re-checked at tap time instead of relying on
                                    // build-time state, so speech is skipped while the controller
                                    // is busy or after the shown feedback has been replaced.
                                    if (
                                        renderQuestionFeedbackFooterCurrent(
                                            controller,
                                            feedback
                                        )
                                    ) {
                                        controller.speak(pronunciation)
                                    }
                                }
                            }
                        }
                    }
                }
                // Action column. In wide mode its width is half of contentWidth minus the 32 gap,
                // capped at 240, e.g. 600 gives 240 and 400 gives 184. In narrow mode it stretches
                // full width below the explanation.
                View {
                    attr {
                        if (wide) {
                            width(minOf(240f, (contentWidth - 32f) * 0.5f))
                        } else {
                            alignSelfStretch()
                            marginTop(16f)
                        }
                    }
                    quizAction(
                        title = feedback.continueTitle,
                        icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAB8ElEQVR4nO3YwW0TYRCG4X+gALsPTtABlbBUYFFBKGE7IO6EDuBEG3YFOO8oOUSRnbFX8s430rzSp7laj/f02+jerYGCGiiogYIaKKiBghooqIGCGiiogYIaKKiBgiSATqfTlvPApvHco5n94KanAjRzdux1jvSdm5qx9AA6cLbsbelIxtID6MjZsHOlIhlLD6CZs2OXSkMyJhFIj2OMb+xSKUjGZFJEMiaVGpIxuZSQjEmmgmRMNgUkY9JlIxmTLxPJWImykIyVKQPJWKnWRjJWrjWRjJVsLSRjZVsDyVjp7o1krHz3RDJ2U/yYLeeBTeP8M6lq/0D6xL2pJUAz573XP+X+gPSFe3VLgA6cLavYCaAP3KtbAnTkbFjF/gP0kXt1S4Bmzo5V7DdAX7lXZ+zmXpCmUetL+gvOZ+5NLQJSiz/sF2cal9ub2TQWVB7onjheaaB743hlgdbA8UoCrYXjlQNaE8crBbQ2jlcGKAPHKwGUhePJA2XieNJA2TieLJACjicJpILjyQEp4XhSQGo4ngyQIo4nAQSOP8Dt2KX2loDjqQAdOFt2rr0l4XgqQEfOhr1tb4k4ngrQzNmx1+0tGceTAPJekKbx3AzOzyGQDJBqDRTUQEENFNRAQQ0U1EBBDRTUQEENFNRAQQ0U9ARtXfBJNd+6OwAAAABJRU5ErkJggg==",
                        wide = wide,
                        enabled = !controller.busy,
                        correct = feedback.correct,
                        current = {
                            renderQuestionFeedbackFooterCurrent(controller, feedback)
                        },
                        action = {
                            when {
                                // Branches are tried in order, with the practice screen taking
                                // precedence. A parent trial that already has a result returns its
                                // session to pending, and ?. skips that when trialSession is null.
                                // Every other case submits.
                                controller.screen == "practice" ->
                                    controller.submitFreePractice()
                                controller.isParentTrial && controller.trialResult() != null ->
                                    controller.trialSession?.returnToPending()
                                else -> controller.submit()
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * True only when the controller is not busy and the feedback presentation computed for it now has
 * the same identity as the one this footer was built from. busy is checked first, so the
 * presentation is not recomputed while busy.
 */
private fun renderQuestionFeedbackFooterCurrent(
    controller: LearningController,
    feedback: QuestionFeedbackPresentation
) = !controller.busy &&
    questionFeedbackPresentation(controller)?.identity == feedback.identity

/**
 * The reading feedback: the quoted lines of the materials that support the answer, each with its
 * translation, then the explanation text; either part is left out when empty.
 */
private fun ViewContainer<*, *>.readingExplanation(details: JSONObject, evidence: List<JSONObject>) {
    if (evidence.isNotEmpty()) {
        View {
            attr { marginBottom(12f) }
            courseText("原文里这样说", 14.5f, Design.soft, "Bold")
            evidence.forEach { item ->
                View {
                    attr {
                        marginTop(8f)
                        paddingLeft(12f)
                        borderLeft(Border(3f, BorderStyle.SOLID, Design.forest))
                    }
                    courseText(item.optString("quote"), 14.5f, Design.soft)
                    courseText(item.optString("translation"), 14.5f, Design.soft)
                }
            }
        }
    }
    val explanation = details.optString("explanation")
    if (explanation.isNotEmpty()) {
        View {
            attr {
                marginBottom(12f)
                accessibility(explanation)
            }
            courseText(explanation, 14.5f, Design.soft)
        }
    }
}
