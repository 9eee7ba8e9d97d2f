/*
 * Renders one quiz question into a Kuikly view tree. renderQuestion can first show the passages
 * the question links to, then hands the prompt card to renderQuestionHeader, adds a spacer and
 * ends with renderQuestionAnswers. The header chooses the prompt's font size from the layout
 * width, from whether reading materials are linked and from whether the prompt is a short meaning
 * question. It also reads controller state (screen, card practice mode, practice feedback, text
 * size) to decide which replay, swipe and hint controls appear. helpState and helpChanged are only
 * passed through to the reading hint.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

private fun ViewContainer<*, *>.renderQuestion(
    m: LearningController,
    q: JSONObject,
    materials: List<JSONObject>,
    showMaterials: Boolean = true,
    helpState: ReadingUIState? = null,
    helpChanged: () -> Unit = {},
) {
    if (showMaterials) {
        // A material is shown only if its kind is "passage" and its id is in the question's
        // materialIDs list, so a question with no ids shows no passages.
        materials.filter { it.optString("kind") == "passage" && strings(q, "materialIDs").contains(it.optString("id")) }
            .forEach { passage ->
                card(Design.skySoft) {
                    label(passage.optString("title"), 16f, Design.ink, true)
                    label(passage.optString("text"), 18f)
                }
            }
    }
    renderQuestionHeader(m, q, materials, helpState, helpChanged)
    // Spacer height takes the width check first: 24 on wide layouts, otherwise 16 when reading
    // materials are linked, else 20.
    View { attr { height(if (quizWide(m, pager.pageData.pageViewWidth)) 24f else if (readingMaterials(q, materials).isNotEmpty()) 16f else 20f) } }
    renderQuestionAnswers(m, q)
}

private fun ViewContainer<*, *>.renderQuestionHeader(
    m: LearningController,
    q: JSONObject,
    materials: List<JSONObject>,
    helpState: ReadingUIState? = null,
    helpChanged: () -> Unit = {},
) {
    val wide = quizWide(m, pager.pageData.pageViewWidth)
    val hasMaterials = readingMaterials(q, materials).isNotEmpty()
    val prompt = q.optString("prompt")
    // A short meaning prompt is plain text of at most 40 characters on one line, with skill
    // "meaning" and no linked material ids, for example a 12-character word.
    val shortMeaning = !q.has("promptRuns") &&
        q.optString("skill") == "meaning" &&
        prompt.length <= 40 &&
        !prompt.contains('\n') &&
        strings(q, "materialIDs").isEmpty()
    // shortMeaning is checked before hasMaterials, so the 12-character meaning prompt gets 72 on
    // wide layouts and 44 on narrow ones. A prompt with linked materials uses the controller's
    // text-size setting, and any other prompt gets 30 or 22.
    val promptSize = if (shortMeaning) {
        if (wide) 72f else 44f
    } else if (hasMaterials) {
        m.readingControls.textSize.promptPoints(wide)
    } else {
        if (wide) 30f else 22f
    }
    View {
        attr {
            // Padding, corner radius and white background are applied only without reading
            // materials. With materials the header has no card styling of its own.
            if (!hasMaterials) {
                padding(if (wide) 32f else 20f)
                borderRadius(28f)
                backgroundColor(Color.WHITE)
            }
            accessibility("题干卡片")
        }
        // The video replay control and the heading line are also skipped when reading materials
        // are linked.
        if (!hasMaterials) {
            renderQuestionVideoReplay(m)
            Text {
                attr {
                    text(questionHeading(q))
                    accessibility(questionHeading(q))
                    fontSize(14f)
                    fontFamily("PlusJakartaSans-SemiBold")
                    fontWeight600()
                    color(Design.soft)
                    marginBottom(20f)
                }
            }
        }
        View {
            attr {
                flexDirectionRow()
                // Short meaning prompts are centred vertically against the replay button and get
                // extra vertical padding. Other prompts align to the top.
                if (shortMeaning) alignItemsCenter() else alignItemsFlexStart()
                if (shortMeaning) {
                    paddingTop(if (wide) 40f else 8f)
                    paddingBottom(if (wide) 40f else 8f)
                }
            }
            View {
                attr { flex(1f) }
                // Prompts with promptRuns are drawn by questionRuns at the same size, and the
                // plain-text path below is skipped.
                if (q.has("promptRuns")) {
                    questionRuns(objects(q, "promptRuns"), promptSize)
                } else {
                    // glyphs is assigned inside the Text builder, which runs before the pan and
                    // layout handlers below use it. Moving those uses above the Text block would
                    // read it before it is set.
                    lateinit var glyphs: TextView
                    Text {
                        glyphs = this
                        attr {
                            text(prompt)
                            accessibility(prompt)
                            fontSize(promptSize)
                            if (!shortMeaning) lineSpacing(4f)
                            fontFamily("PlusJakartaSans-ExtraBold")
                            fontWeightBold()
                            color(Design.ink)
                            alignSelfFlexStart()
                        }
                    }
                    // Swipe handling is attached to the prompt text only on the practice screen
                    // and only outside card practice.
                    if (m.screen == "practice" && !m.isCardPractice) {
                        glyphs.event { pan(practiceSwipe(m)) }
                    }
                    // Keep the prompt text within the width laid out for its column.
                    event {
                        layoutFrameDidChange {
                            // Zero widths are ignored, so the prompt is never capped to nothing
                            // before the column has a real size.
                            if (it.width > 0f) glyphs.attr { maxWidth(it.width) }
                        }
                    }
                }
            }
            // The replay button needs non-empty spokenText, and appears either on the practice
            // screen or when no reading materials are linked.
            if (q.optString("spokenText").isNotEmpty() && (m.screen == "practice" || !hasMaterials)) {
                View {
                    attr {
                        size(48f, 44f)
                        borderRadius(22f)
                        backgroundColor(Design.mintSoft)
                        allCenter()
                        marginLeft(12f)
                        accessibility("重听")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                        20f,
                    )
                    event {
                        click {
                            // The spokenText is read at click time from the same question object,
                            // so it always speaks the text this button was built for.
                            m.speak(q.optString("spokenText"))
                        }
                    }
                }
            }
        }
        // Image materials are chosen by the same id match as passages, and each one is placed in
        // its own view 20 points below the content above it.
        materials.filter { it.optString("kind") == "image" && strings(q, "materialIDs").contains(it.optString("id")) }
            .forEach {
                View {
                    attr { marginTop(20f) }
                    renderImageMaterial(m, it)
                }
            }
        // Notes get the mode "practice" on the practice screen and "challenge" on every other
        // screen.
        questionNotes(m, q, materials, if (m.screen == "practice") "practice" else "challenge")
        // The reading hint appears only while practice has no feedback yet, a help state was
        // supplied and the question carries a support object.
        if (m.screen == "practice" && m.practiceFeedback.isEmpty() && helpState != null && q.optJSONObject("support") != null) {
            View {
                attr { marginTop(20f) }
                readingHint(q, helpState, helpChanged)
            }
        }
    }
}
