/*
 * Builds pieces of the learning page's interface from JSON course data. A word-result row reads
 * fields from a JSONObject and sends taps to LearningController to speak the title, open cards or
 * open a learning content entry. Question types map to short labels. The notebook section sits
 * inside a vbind keyed block, so its children rebuild whenever the version counter, the page width
 * or the system font scale changes. A width check picks the wide quiz layout from the controller's
 * card-practice flag and the page width.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

// One word result: title row with phonetics, optional example, and links to the word card and mastery view.
private fun renderWordResultRow(item: JSONObject, list: List<LearningContent>, controller: LearningController, view: DivView) {
    // All of the attr and child builders below apply to the DivView passed in, so the caller owns
    // the container and its placement. Only the top padding is left at zero.
    with(view) {
        attr {
            paddingLeft(16f)
            paddingRight(16f)
            paddingBottom(16f)
        }
        View {
            attr {
                minHeight(44f)
                flexDirectionRow()
                alignItemsCenter()
            }
            // A 36 by 36 box with radius 18, half its side, forms a circle, and allCenter keeps
            // the 18-point symbol in its middle.
            View {
                attr {
                    size(36f, 36f)
                    borderRadius(18f)
                    backgroundColor(Design.mintSoft)
                    allCenter()
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                    18f,
                )
            }
            // Phonetics may be missing. Each safe call then gives null, the list below ends up
            // empty and the joined text is empty.
            val phonetics = item.optJSONObject("phonetics")
            View {
                attr {
                    marginLeft(8f)
                }
                // An accent appears only when its string is non-empty. With us "kæt" and no uk the
                // text is "美 kæt". With both present the two parts are joined by " · ", US first.
                uiText(listOfNotNull(phonetics?.optString("us")?.takeIf { it.isNotEmpty() }?.let { "美 $it" }, phonetics?.optString("uk")?.takeIf { it.isNotEmpty() }?.let { "英 $it" }).joinToString(" · "), fontSize = 13f, color = Design.soft)
            }
            // The click sits on the whole title row, so tapping the icon or the phonetics speaks
            // the item's title. The title is read from the item at tap time.
            event {
                click {
                    controller.speak(item.optString("title"))
                }
            }
        }
        // The example block appears only for a non-empty example. The translation is nested inside
        // it, so a translation without an example is never shown.
        if (item.optString("example").isNotEmpty()) {
            View {
                attr {
                    padding(14f)
                    borderRadius(16f)
                    backgroundColor(Design.paper)
                    marginTop(10f)
                    marginBottom(10f)
                }
                // The example text is bold at 14, while the translation uses the smaller, softer
                // style of the phonetics line.
                uiText(item.optString("example"), fontSize = 14f, bold = true)
                if (item.optString("exampleTranslation").isNotEmpty()) {
                    View {
                        attr {
                            marginTop(4f)
                        }
                        uiText(item.optString("exampleTranslation"), fontSize = 13f, color = Design.soft)
                    }
                }
            }
        }
        // The card link is always shown. It hands the course's full studyItems list and this
        // item's id to openCards.
        situationLink(
            "打开词卡",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADzElEQVR4nO2asY5bRRiFzy+FDimmo+NKVHTmCXbmARBBINFQODUFdkXKLUllr0SfLWiQQATxALGfAHdUCNNRGildIjnf2BNr48z63uxe37nSzicdnUjJ6vzzxbvVmgpHKYJqKIJqKIJqKIJqqBW02WzOqFtjZguqNbq6y8hbMF5JekKc2mUlaS7pKYf9TjeGmz6nHhAnqVK7zCU9NLOVDjDyBhwykjQlA3JKVtodNdcRuMdp959V6bSsyYR7LnUFI3s4ZpKkJxlThHe4AZSUkT4LeEl8Sxs7tTMZv5qNcVOO01PIJ5TMNL6FcKO3+CMKP1AmqZD3iXVtfD2rCuBVhvw7TDmSBCHVqyj9Iexpn9LGq9cy0qG7jzCtUWhPMTdqh4sWfyTMFyJ9tp4NKl4QkMOvnuLnRvHlpSWkrVHS1YfbX6PGTpH8fplIvu96ZHB/pOq1GcIeeVPZqurnzrXvgIOBtnJJqyoqI3CqxyUe7EkAaukQaS8kr6Gx21ibIdzQqpRkqKnT8yrTIvjJrkTp3MdvJDPyXzyi+KZa6J5h6TqmCAqoAf/RGpqI1CkE+pHLs4N37Rxzly1GPkj7yoXXbavfKaE5+gUbtXRRmrOkjiaRWeuaShpkQaIZ1XYJiP8cE6y6aNIrmdcm0r9vnJsjDrL9XrmdGZ9P4xR+SdtuxNkyZJbrpnUjG+rTuZf1vF2Pvwj5j79d0A94FiuDA0KAdr3ffMEsTHRhGq8TBTCxZx0WZqbqGcHm9b9x3PuFsWdpGOAjOemVaKTqdFH2oHkCxxtQqZx7dQnOPLs7pT4aVqdjAxCQ6rxq1uN0QI6k7t8NUlTs0Bc8IbFCZf5GT/jQOqU0t/AEUyCchRRyRmW2fgv0tJwtcKqIdKW5OyiJKqRqlS2qqmP3n3uPxqkrexI2UJu9c+tS8RgK4h/tCzjOSg2Wkl6YXYo5xRMSMmFWkhrXsWFn2/hWqWumLlajFVQ17bGCeI0iP4DGyxmlVkYxqH+hdmqOYqkfL/8QBzk4Nk06Yb5UIbzs2lmppGgbi0Tba7yTrBcrTqQDQqXmabrhJ3sO3mMbH/W51u3iuu5kN5oJ8mhYbjPLx4U1yrhuh8uXOiy1w6LWvDyYTQyejc97RhXqZ42FjD9qIA/gvpozgm+y8HIMWGg7q8JDF01pYcrimCo4ZpQtQsLhybpLdaS1KzFzN6dBvmtEmnzeQpx4mu8XwjbvQ5WpV6WtLDUC0pt4pxbC+ycv2RrUFZQm3aF6ZTkFrWhUTkflGQF2/A1V77rjTdV20AAAAAElFTkSuQmCC",
        ) { controller.openCards(controller.course.objects("studyItems"), item.optString("id")) }
        // This finds the learning content whose studyItemID equals the item's id. With duplicates
        // the first match wins. With no match, content is null and the mastery link below is left
        // out.
        val content = list.firstOrNull { it.studyItemID == item.optString("id") }
        if (content != null) {
            // The link passes the matched content's own id, not the study item id, to
            // openLearningContent.
            situationLink(
                "查看掌握情况",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAChElEQVR4nO2Y0WkjQRBEdyO4vQyVgU4R6C6DvQyUoewI1q+RDQWCGW+rwMPSD4b+6kdXfc48FU2qoA5VUIcqqEMV1KEK6lAFdaiCOlRBHQ5V0LZtC+PKO00PbvM8X5hpjlbQyjjzlP+U9IeZ4mgF3RkLT3mjoN/MFEcraGM8QUHpnOnFEaGfKqgF/VRBLeinCmpBP1VQC/qpglrQTxXUgn6qoBb0UwW1oJ8qqAX9VEEt6KcKakE/VVAL+qmCWtDPMQsiV/zhXHmn6cGNTBfmLvBsjCdwpXOmF52Qa2Wcecrun0A8hy3ozlh4yu6fQDyHLcgSDI3Fo6QXnZDLEgyNxaOkF52QyxIMjcWjpBedkMsSDI3Fo6QXnZDLEgyNxaOkF52QyxIMjcWjpBcD7ok/nCvvND24ccuFuQs8G+MJXLvuQ2PxKOnFgHtWxpmn/NhPIBqLR0kvBtxzZyw85cd+AtFYPEp6MeAey0FohvIo6cWAeywHoRnKo6QXA+6xHIRmKI+SXgy4x3IQmqE8Sno==",
            ) { controller.openLearningContent(content.id) }
        }
    }
}

// Maps the question type to its label.
private fun questionKind(q: JSONObject): String = when (q.optString("type")) {
    "multipleChoice" -> "多选"
    "wordOrder" -> "组句"
    "singleChoice" -> "单选"
    else -> "填写答案"
}

/**
 * The version getter is taken as a lambda so it is read inside the binding on every check rather
 * than once. returningQuestion and refresh pass through unchanged to renderNotebookResults.
 */
internal fun ViewContainer<*, *>.renderNotebook(
    m: LearningController,
    returningQuestion: String,
    version: () -> Int,
    refresh: () -> Unit,
) {
    // The key joins version, page width and font scale with "|". A change in any one, for example
    // version 3 to 4 or a new width after rotation, makes vbind rebuild the content. When the
    // pager is not a LearningPage, the scale part is the text "null" and stays constant.
    vbind({ "${version()}|${getPager().pageData.pageViewWidth}|${(getPager() as? LearningPage)?.systemFontScale}" }) {
        View {
            attr {
                // The width comes from the current page width. Since that width is part of the
                // binding key, it is recomputed after every resize.
                width(coursePracticeContentWidth(pagerData.pageViewWidth))
                alignSelfCenter()
            }
            // The results are rendered inside the width-limited, centred column, so their layout
            // follows the width set above.
            renderNotebookResults(m, returningQuestion, refresh)
        }
    }
}

// Wide quiz layout only outside card practice and on wide pages.
private fun quizWide(m: LearningController, width: Float): Boolean = !m.isCardPractice && width >= 768f
