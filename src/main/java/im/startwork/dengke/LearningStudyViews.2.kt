/*
 * Builds the content of one study card from a JSON item and wires its controls to a
 * LearningController. studyCardsLayout reads the item's fields and picks which sections to draw.
 * It also places the card's vbind blocks, which re-run when the key from cardKey() or
 * controller.cardBritish changes. Accent and replay clicks go back to the controller along with
 * the card's cardId. The accent picker reads controller.cardBritish, so the controller's accent
 * state and the picker stay in step. renderStudyPhonetics draws inside a bind container, and
 * cardPageButton is a stand-alone fixed-size page button.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.BindDirectivesView
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

// Lays out the content of a single study card: title, phonetics, body, illustration, example and audio controls.
private fun DivView.studyCardsLayout(
    cardKey: () -> Int,
    item: JSONObject,
    onPan: (Any?) -> Unit,
    controller: LearningController,
    cardId: String
) {
    // Keeps each study card readable instead of spanning the full tablet content area.
    attr {
        val pageViewWidth = pager.pageData.pageViewWidth
        // Side padding makes the content at most 640 wide and leaves at least 24 on each side. At
        // width 1024, the width less 48 is 976, which is capped to 640, so the padding is (1024 -
        // 640) / 2 = 192. At width 375, the width less 48 is 327, which is under the cap, so the
        // padding is (375 - 327) / 2 = 24.
        val sidePadding = (pageViewWidth - (pageViewWidth - 48f).coerceAtMost(640f)) / 2f
        width(pageViewWidth)
        paddingLeft(sidePadding)
        paddingRight(sidePadding)
        paddingTop(24f)
        paddingBottom(24f)
    }
    // The pan handler is attached to the whole card, so a drag anywhere on it reaches onPan.
    event { pan(onPan) }
    // 不同内容类型共享标题和知识示例的排版位置。
    Text {
        attr {
            text(item.optString("title"))
            accessibility(item.optString("title"))
            fontSize(34f).fontWeightBold()
            color(Design.ink)
        }
    }
    // 卡片或口音切换时重新渲染音标。
    vbind({
        // Both values are read inside the lambda so that a change to either one triggers the
        // block; the phonetic text itself comes from renderStudyPhonetics.
        cardKey()
        controller.cardBritish
    }) {
        // The bind view is passed in as the parent, so each re-run builds the phonetic Text inside
        // this container rather than on the card.
        renderStudyPhonetics(item, controller, this)
    }
    View {
        attr { marginTop(24f) }
        // 有结构化内容块时按块渲染，否则按段落展示正文。
        if (objects(item, "blocks").isNotEmpty()) {
            renderStudyBlocks(objects(item, "blocks"))
        } else {
            Text {
                attr {
                    text(item.optString("content"))
                    accessibility(item.optString("content"))
                    // Knowledge cards use a smaller 20 font with 8 of line spacing, while all
                    // other kinds use 22 with the default spacing.
                    fontSize(if (item.optString("kind") == "knowledge") 20f else 22f)
                    color(Design.ink)
                    if (item.optString("kind") == "knowledge") {
                        lineSpacing(8f)
                    }
                }
            }
        }
    }
    // 插画随卡片切换重新渲染，位于正文下方。
    vbind(cardKey) {
        renderStudyIllustration(controller, item)
    }
    // 知识示例是独立于 blocks 的补充内容，统一在正文之后展示例句和翻译。
    if (item.optString("example").isNotEmpty()) {
        Text {
            attr {
                text(item.optString("example"))
                accessibility(item.optString("example"))
                fontSize(20f)
                lineSpacing(6f).color(Design.ink).marginTop(24f)
            }
        }
        // The translation is nested under the example check, so it never appears on a card without
        // an example.
        if (item.optString("exampleTranslation").isNotEmpty()) {
            Text {
                attr {
                    text(item.optString("exampleTranslation"))
                    accessibility(item.optString("exampleTranslation"))
                    fontSize(17f).color(Design.soft).marginTop(24f)
                }
            }
        }
    }
    // 词汇和句子卡片提供发音切换与重播。
    if (item.optString("kind") in listOf("vocabulary", "sentence")) {
        // 英音和美音素材都存在时才显示口音切换。
        if (
            item.studyAssetMaterial("pronunciationUK") != null &&
            item.studyAssetMaterial("pronunciationUS") != null
        ) {
            // The picker is a 240-wide track in the line colour, with 2 of padding so that the
            // selected segment shows as an inset pill.
            View {
                attr {
                    width(240f).flexDirectionRow()
                    padding(2f).borderRadius(8f)
                    backgroundColor(Design.line)
                    marginTop(24f)
                }
                // This bind re-runs when the accent changes, so both segments are rebuilt with the
                // new highlight.
                vbind({
                    cardKey()
                    controller.cardBritish
                }) {
                    // British is always the left segment and American the right, and flex(1f)
                    // gives each half of the track.
                    for (isBritishAccent in listOf(true, false)) {
                        View {
                            attr {
                                flex(1f).height(32f).allCenter().borderRadius(6f)
                                backgroundColor(
                                    if (controller.cardBritish == isBritishAccent) {
                                        Color.WHITE
                                    } else {
                                        Color.TRANSPARENT
                                    }
                                )
                                accessibilityRole(AccessibilityRole.BUTTON)
                                accessibility(if (isBritishAccent) "英音" else "美音")
                            }
                            Text {
                                attr {
                                    text(if (isBritishAccent) "英音" else "美音")
                                    fontSize(15f)
                                    color(Design.ink)
                                }
                            }
                            event {
                                click {
                                    // Each click captures its own loop value and passes cardId, so
                                    // the controller knows which card's accent to set; the
                                    // highlight then follows through the bind above.
                                    controller.chooseCardAccent(isBritishAccent, cardId)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The replay row is drawn for every vocabulary or sentence card, even when one or both
        // pronunciation assets are missing and the picker is hidden.
        View {
            attr {
                // A minimum height of 44 keeps the row a usable tap target when the text is short.
                marginTop(24f).minHeight(44f)
                flexDirectionRow().alignItemsCenter()
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility("再听一遍")
            }
            // The icon is given inline as a data URI and drawn at size 18, beside the label.
            symbol(
                "data:image/png;base64," +
                    "iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                18f
            )
            Text {
                attr {
                    text("再听一遍")
                    fontSize(17f)
                    color(Design.forest)
                    marginLeft(8f)
                }
            }
            event {
                click {
                    // Replay is keyed by cardId alone; which accent is played is left to the
                    // controller.
                    controller.replayCard(cardId)
                }
            }
        }
    }
}

// 当前口音的音标存在时才渲染。
private fun renderStudyPhonetics(
    item: JSONObject,
    controller: LearningController,
    bindView: BindDirectivesView
) {
    // When no phonetic exists for the current accent, nothing is added and the bind container
    // stays empty until the card or accent changes.
    studyCardPhonetics(item, controller.cardBritish)?.let { phonetic ->
        bindView.Text {
            attr {
                text(phonetic)
                accessibility(phonetic)
                fontSize(20f)
                color(Design.soft)
                marginTop(8f)
            }
        }
    }
}

// 禁用时降低透明度并忽略点击。
private fun ViewContainer<*, *>.cardPageButton(
    title: String,
    icon: String,
    enabled: Boolean,
    action: () -> Unit
) {
    // A disabled button keeps its size and its accessibility label, so the layout does not shift
    // between states.
    View {
        attr {
            size(64f, 56f)
            allCenter()
            opacity(if (enabled) 1f else 0.3f)
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility(title)
        }
        symbol(icon, 19f)
        event {
            click {
                // enabled is fixed when the view is built, so a button only changes state when the
                // caller builds it again with a new value.
                if (enabled) {
                    action()
                }
            }
        }
    }
}
