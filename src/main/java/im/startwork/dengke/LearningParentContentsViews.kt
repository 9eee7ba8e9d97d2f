/*
 * Draws the parent-facing course inspection screens. It picks one view by the controller's parent
 * page name: the outline, a lesson, study items, word lists, material, a question list or a single
 * question. Every branch reads the JSON held in one shared contents object from the parent
 * library, and if that object has no current course, a single notice replaces the whole screen.
 * The single-question page stacks these parts in order: optional materials, the prompt with notes
 * and a listen button, the options with correct ones marked, a reference answer when no option is
 * marked, and an explanation with evidence quotes. Taps that play audio capture the contents'
 * surface identity when the view is built and act only if it is still current when tapped.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * videoViewport and videoVersion are only passed on to renderParentMaterial; the default
 * videoVersion is a lambda, so it reads contents.version each time it is invoked rather than once
 * at call time.
 */
internal fun ViewContainer<*, *>.renderParentCourseContents(
    m: LearningController,
    videoViewport: StudyVideoViewport? = null,
    videoVersion: () -> Int = { m.parentLibrary.contents.version },
) {
    val contents = m.parentLibrary.contents
    // The course is used only while contents.current is true; a null course and a non-current one
    // both fall into the run block, which shows the unavailable notice and returns before any page
    // branch runs.
    val course = contents.course?.takeIf { contents.current } ?: run {
        parentCopy("课程暂不可用")
        return
    }
    // A page name that matches no branch draws nothing, and a matching branch whose selected
    // object is null also draws nothing.
    when (m.parent.page) {
        "parentCourseContents" -> renderParentOutline(m, course)
        "parentCourseLesson" -> contents.lesson?.let { renderParentLesson(m, course, it) }
        "parentCourseStudy" -> {
            // With no selected item the function returns and leaves the container empty.
            val item = contents.item ?: return
            parentPanel {
                // Every item is drawn with first = true, so it gets no leading divider; on the
                // list pages each item sits in its own card instead.
                inspectionStudyItem(m, item, first = true, illustrate = true)
            }
        }
        "parentCourseStudyItems" -> contents.lessonItems.forEach { item ->
            inspectionStudyCard {
                inspectionStudyItem(m, item, first = true, illustrate = true)
            }
        }
        "parentCourseWords" -> contents.items.forEach { item ->
            inspectionStudyCard {
                inspectionStudyItem(m, item, first = true, illustrate = true)
            }
        }
        "parentCourseMaterial" -> contents.material?.let { material ->
            contents.mediaSource()?.let { source ->
                renderParentMaterial(m, material, source, videoViewport, videoVersion)
            }
        }
        "parentCourseQuestions" -> contents.lesson?.let { renderParentQuestions(m, it) }
        "parentCourseQuestion" -> {
            // The question page needs both a selected question and a media source, and it returns
            // before drawing anything if either is missing.
            val question = contents.question ?: return
            // Captured once at build time, so the listen button can later check whether the
            // contents still show this same surface.
            val surfaceIdentity = contents.surfaceIdentity
            val source = contents.mediaSource() ?: return
            // Materials here come from the media source, not the course; when the list is empty,
            // the whole section, caption included, is skipped.
            val materials = objects(source, "materials")
            if (materials.isNotEmpty()) {
                parentInspectionCaption("配套资料", first = true)
                materials.forEach { material ->
                    parentCoursePanel {
                        View {
                            attr { padding(16f) }
                            // Every material kind except "passage" gets a title line; a passage
                            // shows only its rendered body.
                            if (material.optString("kind") != "passage") {
                                Text {
                                    attr {
                                        text(material.optString("title"))
                                        fontSize(16f)
                                        fontWeightSemiBold()
                                        color(Design.parentInk)
                                        marginBottom(12f)
                                    }
                                }
                            }
                            // Drawn with compact = true, whereas the standalone material page uses
                            // the default layout.
                            renderParentMaterial(
                                m,
                                material,
                                source,
                                videoViewport,
                                videoVersion,
                                compact = true,
                            )
                        }
                    }
                    // A 10-unit spacer follows every material panel, including the last, so it
                    // also separates the final material from the question caption.
                    View { attr { height(10f) } }
                }
            }
            // The question caption is marked first only when no materials caption precedes it;
            // with zero materials it opens the page, and with two materials it follows them.
            parentInspectionCaption(
                "题目 · ${questionTypeTitle(question)}",
                first = materials.isEmpty(),
            )
            // Computed once and used twice: to mark options as correct and to decide whether a
            // reference answer is shown.
            val correctIDs = parentChoiceAnswerIDs(question)
            parentCoursePanel {
                View {
                    attr { padding(16f) }
                    // Whenever the promptRuns key exists, it takes precedence over the plain
                    // prompt string, even if it holds no runs.
                    if (question.has("promptRuns")) {
                        questionRuns(objects(question, "promptRuns"), 16f)
                    } else {
                        Text {
                            attr {
                                text(question.optString("prompt"))
                                fontSize(16f)
                                fontWeightSemiBold()
                                color(Design.parentInk)
                            }
                        }
                    }
                    // Notes receive the course's own materials list, while the media source passed
                    // alongside is the one used for this page's materials.
                    questionNotes(
                        m,
                        question,
                        objects(course, "materials"),
                        "inspect",
                        source,
                    )
                    // The listen button appears only when the question has non-empty spoken text.
                    if (question.optString("spokenText").isNotEmpty()) {
                        View {
                            attr { marginTop(12f) }
                            inspectionListen("听题") {
                                // If the contents have moved on to another surface since this page
                                // was built, the tap is ignored.
                                if (contents.surfaceCurrent(surfaceIdentity)) {
                                    contents.readQuestion(question)
                                }
                            }
                        }
                    }
                }
                // A divider precedes every option, so the first one separates the options from the
                // prompt block above.
                objects(question, "options").forEach { choice ->
                    parentInspectionDivider()
                    // An option counts as correct when its "id" string is in correctIDs.
                    val correct = correctIDs.contains(choice.optString("id"))
                    View {
                        attr {
                            paddingLeft(16f)
                            paddingRight(16f)
                            paddingTop(12f)
                            paddingBottom(12f)
                            flexDirectionRow()
                            alignItemsFlexStart()
                            // The label appends the correct-answer phrase, so a screen reader
                            // announces what the visual marker shows.
                            accessibility("${choice.optString("text")}${if (correct) "，正确答案" else ""}")
                        }
                        Text {
                            attr {
                                text(choice.optString("text"))
                                fontSize(15f)
                                color(Design.parentInk)
                                flex(1f)
                            }
                        }
                        // The marker is an 18 by 18 view with radius 9, which makes it a full
                        // circle, holding a 12-unit image tinted white.
                        if (correct) {
                            View {
                                attr {
                                    marginLeft(12f)
                                    size(18f, 18f)
                                    borderRadius(9f)
                                    backgroundColor(Design.parent)
                                    allCenter()
                                }
                                symbol(
                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                                    size = 12f,
                                    tint = Color.WHITE,
                                )
                            }
                        }
                    }
                }
            }
            // The reference answer is shown only when no option is marked correct and
            // parentReferenceAnswer returns non-null; a choice question with marked options never
            // shows it.
            if (correctIDs.isEmpty()) parentReferenceAnswer(question)?.let { answer ->
                parentInspectionCaption("答案")
                parentCoursePanel {
                    View {
                        attr { padding(16f) }
                        Text {
                            attr {
                                text(answer)
                                fontSize(15f)
                                color(Design.parentInk)
                            }
                        }
                    }
                }
            }
            // Both conditions are needed: a missing key or an empty explanation string skips the
            // whole explanation section.
            if (question.has("explanation") && question.optString("explanation").isNotEmpty()) {
                parentInspectionCaption("解析")
                parentCoursePanel {
                    View {
                        attr { padding(16f) }
                        // Evidence entries come before the explanation text, each indented behind
                        // a 3-unit left border, with the quote followed by its translation.
                        val evidence = objects(question, "evidence")
                        if (evidence.isNotEmpty()) {
                            parentCopy("原文里这样说", 15f, Design.parentInk, true)
                            evidence.forEach { item ->
                                View {
                                    attr {
                                        borderLeft(Border(3f, BorderStyle.SOLID, Design.parent))
                                        paddingLeft(12f)
                                        marginBottom(12f)
                                    }
                                    parentCopy(item.optString("quote"), 17f, Design.parentInk)
                                    parentCopy(item.optString("translation"), 17f)
                                }
                            }
                        }
                        parentCopy(question.optString("explanation"), 15f, Design.parentInk)
                    }
                }
            }
        }
    }
}

/**
 * Builds one study entry: a title row, with a read-aloud button for vocabulary, then the body, an
 * optional illustration and an optional example with its translation.
 */
private fun ViewContainer<*, *>.inspectionStudyItem(
    controller: LearningController,
    item: JSONObject,
    first: Boolean,
    illustrate: Boolean,
) {
    val contents = controller.parentLibrary.contents
    // Captured at build time so the read-aloud tap can be ignored once the contents have moved to
    // another surface.
    val surfaceIdentity = contents.surfaceIdentity
    // Callers stacking several items in one container pass first only for the top one, so dividers
    // appear between items but not above the first.
    if (!first) inspectionDivider()
    View {
        attr {
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(16f)
            paddingBottom(16f)
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                marginBottom(12f)
            }
            Text {
                attr {
                    text(item.optString("title"))
                    fontSize(18f)
                    fontWeightBold()
                    color(Design.parentInk)
                    flex(1f)
                }
            }
            // Only items of kind "vocabulary" get the 44 by 44 read-aloud button; radius 22 makes
            // it a full circle.
            if (item.optString("kind") == "vocabulary") {
                View {
                    attr {
                        size(44f, 44f)
                        borderRadius(22f)
                        backgroundColor(Design.parentMintSoft)
                        allCenter()
                        accessibility("朗读 ${item.optString("title")}")
                    }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                        size = 16f,
                        tint = Design.parent,
                    )
                    // Reads the word only if the surface captured at build time is still current
                    // when the tap arrives.
                    event { click { if (contents.surfaceCurrent(surfaceIdentity)) contents.readWord(item) } }
                }
            }
        }
        // Structured blocks take precedence; the plain content string is shown only when there are
        // no blocks.
        val blocks = objects(item, "blocks")
        if (blocks.isNotEmpty()) {
            renderStudyBlocks(blocks, true)
        } else {
            Text {
                attr {
                    text(item.optString("content"))
                    fontSize(15f)
                    lineSpacing(4f)
                    color(Design.parentInk)
                }
            }
        }
        // Every call in this code passes illustrate = true, so the illustration is always
        // attempted here.
        if (illustrate) {
            renderStudyIllustration(controller, item)
        }
        // The example and its translation appear only when the example string is non-empty, after
        // a 12-unit gap.
        if (item.optString("example").isNotEmpty()) {
            View { attr { height(12f) } }
            parentCopy(item.optString("example"), 15f)
            parentCopy(item.optString("exampleTranslation"), 14f)
        }
    }
}

/**
 * Wraps caller-built content in a white rounded card with a 10-unit bottom margin; the list pages
 * create one card per item.
 */
private fun ViewContainer<*, *>.inspectionStudyCard(content: ViewContainer<*, *>.() -> Unit) {
    View {
        attr {
            backgroundColor(Color.WHITE)
            borderRadius(22f)
            marginBottom(10f)
        }
        content()
    }
}

/**
 * Forwards to parentInspectionDivider so the study-item code draws the same divider as the
 * question options.
 */
private fun ViewContainer<*, *>.inspectionDivider() {
    parentInspectionDivider()
}

/**
 * A row of at least 36 units in height, holding an image and a title, where the whole row is the
 * tap target and the title doubles as the accessibility label.
 */
private fun ViewContainer<*, *>.inspectionListen(title: String, action: () -> Unit) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(36f)
            accessibility(title)
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
            size = 16f,
            tint = Design.parent,
        )
        Text {
            attr {
                text(title)
                fontSize(14f)
                fontWeightSemiBold()
                color(Design.parent)
                marginLeft(8f)
            }
        }
        // Runs the caller's action with no check of its own; any surface-currency check must live
        // inside the action, as the question page's does.
        event { click { action() } }
    }
}

/**
 * A section caption of the course contents pages ("配套资料", "题目 · …", "答案", "解析"). The first
 * caption of a page sits closer to the top than the ones that follow a section.
 */
internal fun ViewContainer<*, *>.parentInspectionCaption(title: String, first: Boolean = false) {
    Text {
        attr {
            text(title); fontSize(13f); fontWeightSemiBold(); color(Design.parentSoft)
            marginTop(if (first) 4f else 20f); marginBottom(8f); marginLeft(4f)
        }
    }
}

/** One device pixel of line between rows of the contents pages. */
internal fun ViewContainer<*, *>.parentInspectionDivider() {
    View { attr { height(1f / getPager().pageData.density); backgroundColor(Design.parentLine) } }
}
