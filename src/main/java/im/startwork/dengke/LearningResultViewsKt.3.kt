/*
 * Builds the body of a learning result card: a round number badge, the card's click and layout
 * hooks, and a panel listing the first answer, any makeup answer or makeup outcome, and the
 * correct answer. Below the panel come a pronunciation button, the explanation and, for correct
 * entries only, the materials. Every answer line receives the same selection owner from
 * ResultUIState. Each click path clears that selection before calling its callback, so highlighted
 * text never carries over into what the callback shows next.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivEvent
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

/**
 * The 32 by 32 size with a 16 radius makes the badge a circle, and its number text is passed
 * accessible = false.
 */
private fun DivView.answerNumberBadge(entry: ResultEntry, textColor: Color, badgeColor: Color) {
    attr {
        size(32f, 32f)
        borderRadius(16f)
        backgroundColor(badgeColor)
        allCenter()
        marginRight(12f)
    }
    resultText(entry.number.toString(), 13f, textColor, bold = true, accessible = false)
}

private fun DivEvent.answerCardEvents(
    correct: Boolean,
    result: LearningParentResult?,
    state: ResultUIState,
    onSelect: (String) -> Unit,
    entry: ResultEntry,
    controller: LearningController,
) {
    click {
        // Clearing comes before onSelect, so any highlighted text is dropped before the selected
        // entry key is reported.
        state.selection.clear()
        onSelect(entry.key)
    }
    // The layout hook is registered only for correct entries that have a parent result, since only
    // those take part in restoring return focus.
    if (correct && result != null) {
        layoutFrameDidChange {
            val page = pager as LearningPage
            // Frames with zero height are skipped, so restoring waits until the card has actually
            // been laid out with a size.
            if (it.height > 0f) {
                // At restore time the lambda checks that the timeline still holds this same result
                // instance by identity, not equality. Because && short-circuits,
                // takeOriginalReturnFocus is called for this entry's key only when the result is
                // still current.
                page.restoreReadingReturnFocus(controller) {
                    controller.learningHistory.timeline.result === result &&
                        result.takeOriginalReturnFocus(entry.key)
                }
            }
        }
    }
}

private fun DivView.answerCardBody(
    result: JSONObject,
    palette: ResultPalette,
    correct: Boolean,
    controller: LearningController,
    entry: ResultEntry,
    item: JSONObject,
    state: ResultUIState,
    voice: String,
    onAnswerPicked: (String, String) -> Unit,
) {
    attr {
        paddingLeft(16f)
        paddingRight(16f)
        paddingBottom(16f)
    }
    View {
        attr {
            padding(14f)
            borderRadius(16f)
            backgroundColor(palette.paper)
        }
        // Correct entries label the first answer "你的答案", and incorrect ones label it "首次答案"; both
        // read firstAnswer from the result JSON.
        resultAnswerLine(
            if (correct) "你的答案" else "首次答案",
            resultAnswerText(item, result.optJSONObject("firstAnswer")),
            correct,
            palette,
            state.selection,
        )
        // A present makeupAnswer object is shown with makeupCorrect as its status, and optBoolean
        // yields false when that key is absent.
        result.optJSONObject("makeupAnswer")?.let { makeupAnswer ->
            resultAnswerLine(
                "补答答案",
                resultAnswerText(item, makeupAnswer),
                result.optBoolean("makeupCorrect"),
                palette,
                state.selection,
            )
        } ?: run {
            // Without a makeupAnswer object, a result-only line is drawn only if makeupCorrect is
            // a real Boolean; an absent key or any other type draws nothing.
            if (result.opt("makeupCorrect") is Boolean) {
                resultAnswerLine(
                    "补答结果",
                    if (result.optBoolean("makeupCorrect")) "答对（原文未记录）" else "答错（原文未记录）",
                    result.optBoolean("makeupCorrect"),
                    palette,
                    state.selection,
                )
            }
        }
        // The correct-answer line is always styled as correct, and it passes true as
        // resultAnswerText's third argument.
        resultAnswerLine(
            "正确答案",
            resultAnswerText(item, result.optJSONObject("answer"), true),
            correct = true,
            palette,
            state.selection,
        )
        val pronunciations = resultPronunciation(item, result, voice)
        // The button appears only when resultPronunciation returns at least one item, and its
        // minimum height is 44.
        if (pronunciations.isNotEmpty()) {
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    minHeight(44f)
                    accessibility("朗读正确答案")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                    17f,
                    palette.accent,
                )
                View {
                    attr { marginLeft(6f) }
                    resultText("听发音", 12.5f, palette.accent, bold = true, accessible = false)
                }
                event {
                    click {
                        // Outside the parent screen speaking always proceeds, while on it
                        // controller.parent.allowed() must pass. Items are joined with ". ", so
                        // ["apple", "pear"] is spoken as "apple. pear".
                        if (controller.screen != "parent" || controller.parent.allowed()) {
                            controller.speak(pronunciations.joinToString(". "))
                        }
                    }
                }
            }
        }
    }
    // The explanation sits outside the paper-coloured panel but inside the body's 16 side and
    // bottom padding.
    resultExplanation(result, palette)
    if (correct) {
        // A picked material clears the selection, then reports the entry key together with the
        // picked value.
        resultMaterials(controller, entry, palette) {
            state.selection.clear()
            onAnswerPicked(entry.key, it)
        }
    }
}

private fun ViewContainer<*, *>.resultAnswerLine(
    title: String,
    value: String,
    correct: Boolean,
    palette: ResultPalette,
    selection: LearningTextSelectionOwner,
) {
    // Each line gets its own View, and that View is passed on as the last argument of
    // resultAnswerLineContent.
    View {
        resultAnswerLineContent(selection, title, palette, value, correct, this)
    }
}
