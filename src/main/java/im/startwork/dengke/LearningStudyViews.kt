/*
 * Renders a study-card screen with a pannable area that shows the current card, and a row with
 * previous and next buttons around a position counter. A pan records its start point and the card
 * identity at that moment. When the pan ends, the offset goes through studyCardSwipe, and a
 * nonzero direction is passed to moveCard with that identity. Two vbind blocks rebuild parts of
 * the screen: the card when version() or the identity changes, and the button row also when busy
 * changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.PanGestureParams
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.BindDirectivesView
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.views.Image

fun ViewContainer<*, *>.renderStudyCardsLayout(m: LearningController, version: () -> Int) {
    View {
        // These locals are captured by the gesture lambda and shared between its events; they keep
        // the values from the last "start" until the next one.
        var dragX = 0f
        var dragY = 0f
        var dragIdentity = ""
        attr {
            flex(1f)
            alignSelfStretch()
        }
        // Remembers where a pan started and on which card, then moves the card when the swipe ends
        val panGesture: (PanGestureParams) -> Unit = { event ->
            if (event.state == "start") {
                dragX = event.pageX
                dragY = event.pageY
                // Taking the identity at start ties the later move to the card that was shown when
                // the drag began.
                dragIdentity = m.cardIdentity()
            }
            if (event.state == "end") {
                // Example: a start at (100, 200) and an end at (20, 205) pass the offsets (-80,
                // 5); a result of 0 leaves the card in place.
                val direction = studyCardSwipe(event.pageX - dragX, event.pageY - dragY)
                if (direction != 0) m.moveCard(direction, dragIdentity)
            }
        }
        event {
            pan(panGesture)
        }
        View {
            attr { flex(1f) }
            // Reading version() and cardIdentity() in the key lambda makes this block rerun when
            // either value changes.
            vbind({
                version()
                m.cardIdentity()
            }) {
                // With getOrNull, an out-of-range cardIndex, such as any index on an empty list,
                // renders no card instead of throwing.
                val item = m.cardItems.getOrNull(m.cardIndex)
                val itemKey = m.cardIdentity()
                item?.let { notice ->
                    List {
                        attr(CardsLayoutListFlex)
                        View {
                            // The same pan handler is passed into the card content along with this
                            // item's key.
                            studyCardsLayout(version, notice, panGesture, m, itemKey)
                        }
                    }
                }
            }
        }
        // The key joins the identity and busy, so the buttons refresh when busy toggles even on
        // the same card.
        vbind(
            {
                version()
                "${m.cardIdentity()}|${m.busy}"
            }
        ) {
            // Taken at render time, so a button tap moves relative to the card on screen.
            val identity = m.cardIdentity()
            View {
                attr {
                    // Page width minus 32, capped at 640: a width of 400 gives 368 and a width of
                    // 1000 gives 640.
                    width((pager.pageData.pageViewWidth - 32f).coerceAtMost(640f))
                    alignSelfCenter()
                    flexDirectionRow()
                    alignItemsCenter()
                    height(56f)
                }
                cardPageButton(
                    "上一个",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABn0lEQVR4nO3awU2CQRTE8Z0KxA7oTKwArUDpACsQSqMC6QDnhZMJH4/L7s6L808m7/47bhbN3c1ASQZKMlCSgZIMlGSgJAMlGSjJQEkGSjJQkoGSDJRkoKQyQJfLZcXzwW3atQOAd96uVQL65tm0v30R6Y23WyWAFnCiM4GeebslD3QHJzoBWLeOgZMtwYl2AD5bx2SBHsA5Ati0zkkCqeBEckBKOJEUkBpOJAOkiBNJAKniRNOBlHGiqUDqONE0oAo40RSgKjjRcKBKONFQoGo40TCgijjREKCqOFF3IOLsebbcUkeI4kQjgH54VtytjhDGiUYAnXmeuFvFw/srr2zgukagPc+WW0oaCVz3iHRorb1wS8kigRtSVSRww6qIBG5o1ZDADa8SErgpVUECN60KSOCmpo4EbnrKSOAkUkUCJ5MiEjip1JDAyaWEBE4yFSRwsj2A5D+KCZL/KEZ3kE4A1q1j4Eq0gLTDf/2jeCsi7Xk27dq+N05UCmhGBkoyUJKBkgyUZKAkAyUZKMlASQZKMlCSgZIMlGSgJAMl/QLNltJJTmgA/AAAAABJRU5ErkJggg==",
                    m.cardIndex > 0 && !m.busy
                ) { m.moveCard(-1, identity) }
                Text {
                    attr {
                        flex(1f)
                        text("${m.cardIndex + 1} / ${m.cardItems.size}")
                        fontSize(17f)
                        color(Design.soft)
                        textAlignCenter()
                    }
                }
                // With 5 cards lastIndex is 4, so at index 4 the next button is disabled; the
                // counter there reads "5 / 5".
                cardPageButton(
                    "下一个",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                    m.cardIndex < m.cardItems.lastIndex && !m.busy
                ) { m.moveCard(1, identity) }
            }
        }
    }
}

/*
 * Builds the content of one study card from a JSON item and wires its controls to a
 * LearningController. studyCardsLayout reads the item's fields and picks which sections to draw.
 * It also places the card's vbind blocks, which re-run when the key from cardKey() or
 * controller.cardBritish changes. Accent and replay clicks go back to the controller along with
 * the card's cardId. The accent picker reads controller.cardBritish, so the controller's accent
 * state and the picker stay in step. renderStudyPhonetics draws inside a bind container, and
 * cardPageButton is a stand-alone fixed-size page button.
 */
// Lays out the content of a single study card: title, phonetics, body, illustration, example and audio controls.
private fun DivView.studyCardsLayout(
    cardKey: () -> Int,
    item: JSONObject,
    onPan: (PanGestureParams) -> Unit,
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

/*
 * Builds the page body for one study item inside a DivView. The body holds a title and subtitle,
 * an optional row that expands or collapses the linked readings, the item's videos, and the
 * current section as selectable text or blocks. On the last section it also adds an illustration
 * and an example. LearningController supplies the data and the expanded flag, and the revision
 * lambda is read inside vbind blocks so that changing it rebuilds those parts. The selection owner
 * is cleared before any click that changes content, and layout changes update the retained scroll
 * and the video viewport.
 */
/**
 * Assumes the receiver is the study page's container, because it sets the container's own width
 * and padding before adding children; section may be null, and then only the block branch runs,
 * with an empty list.
 */
internal fun DivView.renderStudyItemLayout(
    controller: LearningController,
    section: StudySection?,
    owner: LearningTextSelectionOwner,
    revision: () -> Int,
    viewport: StudyVideoViewport,
    scroll: LearningRetainedScroll
) {
    attr {
        // Example: a page width of 1000 gives contentWidth min(952, 640) = 640 and sidePadding
        // (1000 - 640) / 2 = 180; a width of 375 gives 327 and 24.
        val pageViewWidth = this.pager.pageData.pageViewWidth
        val maxWidth = 640f
        // Content column is at most 640 wide and keeps at least 24 on each side; the rest is split as padding.
        val contentWidth = (pageViewWidth - 48f).coerceAtMost(maxWidth)
        val sidePadding = (pageViewWidth - contentWidth) / 2f
        width(pageViewWidth)
        paddingLeft(sidePadding)
        paddingRight(sidePadding)
        paddingTop(24f)
        paddingBottom(24f)
    }
    
    
    Text { attr { text(controller.studyItem.optString("title")); fontSize(22f); fontWeightBold(); color(Design.ink); marginBottom(24f) } }
    
    
    
Text {
    attr {
        fontSize(15f)
        color(Design.soft)
        text("学习讲解 · 方法和例子")
        marginBottom(24f)
    }
    
}

    // The readings list is read once, when the body is built; the vbind blocks below reuse this
    // captured list, so a revision bump redraws the rows but does not fetch the list again. With
    // no readings, neither the toggle row nor the list appears.
    val readings = controller.linkedStudyPassages(controller.studyItem)
    if (readings.isNotEmpty()) {
        View {
            attr {
                flexDirectionRow(); alignItemsCenter(); minHeight(44f); marginBottom(12f); accessibilityRole(AccessibilityRole.BUTTON)
                // The accessibility label repeats the visible text, including the reading count.
                accessibility("打开关联阅读材料 · ${readings.size} 篇")
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cKFvsKwot+gQ51i31BTwDp/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
                17f
            )
            Text { attr { text("打开关联阅读材料 · ${readings.size} 篇"); fontSize(16f); color(Design.forest); flex(1f); marginLeft(8f) } }
            // The first lambda reads revision() and the expanded flag, so a change to either
            // rebuilds only this icon, which then matches the current state.
            vbind({
                revision()
                controller.studyReadingsExpanded
            }) {
                symbol(
                    if (controller.studyReadingsExpanded)
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
                    else
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                    16f
                )
            }
            // Clears the text selection before toggling, so the selection does not outlive the
            // layout change that expanding or collapsing causes.
            event { click { owner.clear(); controller.toggleStudyReadings() } }
        }
        // The list sits in its own vbind, placed after the toggle row, and it depends on the same
        // two values as the icon; when collapsed it builds nothing.
        vbind({
            revision()
            controller.studyReadingsExpanded
        }) {
            if (controller.studyReadingsExpanded) {
                for (reading in readings) {
                    // The identity is taken while the row is built, not when it is clicked, so
                    // openStudyMaterial gets the navigation identity from the time the list was
                    // last rebuilt.
                    val identity = controller.studyNavigationIdentity()
                    View {
                        attr {
                            flexDirectionRow(); alignItemsCenter(); minHeight(44f); marginBottom(8f); accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility(reading.optString("title"))
                        }
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cKFvsKwot+gQ51i31BTwDp/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
                            17f
                        )
                        Text { attr { text(reading.optString("title")); fontSize(17f); color(Design.forest); flex(1f); marginLeft(8f) } }
                        // As with the toggle, the selection is cleared before the material opens.
                        event { click { owner.clear(); controller.openStudyMaterial(reading, identity) } }
                    }
                }
            }
        }
    }
    // Each video view gets the shared viewport and revision, and it is placed above the section
    // content.
    for (video in controller.studyVideos()) {
        renderStudyVideo(controller, video, viewport, revision)
    }
    // On every frame change of this container, the retained scroll lays itself out first and then
    // the viewport refreshes.
    event { layoutFrameDidChange { scroll.layout(); viewport.refresh() } }
    // Plain section text is drawn as one Text wrapped for selection by the shared owner; otherwise
    // the section's blocks are drawn, and a null section gives an empty block list.
    if (section?.text != null) {
        selectableLearningText(owner) {
            Text { attr { text(section.text); fontSize(20f); lineSpacing(8f); color(Design.ink) } }
        }
    } else {
        renderStudyBlocks(section?.blocks ?: emptyList(), selection = owner)
    }
    // The illustration and the example only follow the last section of the item.
    if (controller.studySectionIndex == controller.studyItemSections().lastIndex) {
        // Rebuilt whenever revision changes, so the illustration follows state the controller
        // changes after the first build.
        vbind(revision) {
            renderStudyIllustration(controller, controller.studyItem)
        }
    }
    // Both conditions must hold. Example: with three sections, lastIndex is 2, so the example
    // shows only at studySectionIndex 2 and only when the "example" field is non-empty.
    if (controller.studySectionIndex == controller.studyItemSections().lastIndex &&
        controller.studyItem.optString("example").isNotEmpty()
    ) {
        Text { attr { text(controller.studyItem.optString("example")); fontSize(20f); lineSpacing(6f); color(Design.ink); marginTop(24f) } }
        // The translation appears only under an example, and is skipped when its field is empty.
        if (controller.studyItem.optString("exampleTranslation").isNotEmpty()) {
            Text { attr { text(controller.studyItem.optString("exampleTranslation")); fontSize(17f); lineSpacing(4f); color(Design.soft); marginTop(8f) } }
        }
    }
}

/*
 * Renders lesson content stored as JSON blocks into Kuikly views. Each block becomes a selectable
 * text container styled by its "kind" field: "note" blocks sit in a tinted box with an icon,
 * "example" blocks use larger text with an optional translation line below, and "heading" blocks
 * are bold. studyBlockText builds the text from the runs returned by studyTextRuns, so emphasis is
 * set per span. One selection owner is passed to every block in a call, and the parent flag
 * switches all colors to the parent palette. A private helper also draws a labelled icon button
 * row.
 */
/**
 * Draws a tappable row with an icon and a title. When trailing is true the icon comes after the
 * title instead of before it, and there is a 6-point gap either way.
 */
private fun ViewContainer<*, *>.studyAction(
    title: String,
    icon: String,
    trailing: Boolean = false,
    enabled: Boolean,
    action: () -> Unit
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(48f)
            paddingLeft(4f)
            paddingRight(4f)
            // Disabled rows stay visible but are dimmed to 35 percent opacity.
            opacity(if (enabled) 1f else 0.35f)
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility(title)
        }
        if (!trailing) {
            symbol(icon, 17f)
            View { attr { width(6f) } }
        }
        Text {
            attr {
                text(title)
                fontSize(17f)
                color(Design.forest)
            }
        }
        if (trailing) {
            View { attr { width(6f) } }
            symbol(icon, 17f)
        }
        event {
            click {
                // The click handler is always attached, so this check is what stops the action
                // from running when the row is disabled.
                if (enabled) {
                    action()
                }
            }
        }
    }
}

/**
 * Any kind other than note, heading or example, including a missing one, gets the plain 17-point
 * body style. The default selection owner is created fresh for each call, so callers that want one
 * selection across several calls must pass in their own.
 */
fun ViewContainer<*, *>.renderStudyBlocks(
    blocks: List<JSONObject>,
    parent: Boolean = false,
    selection: LearningTextSelectionOwner = LearningTextSelectionOwner()
) {
    // The index is used only to add a 16-point gap before every block except the first, and an
    // empty list renders nothing.
    blocks.forEachIndexed { index, block ->
        val kind = block.optString("kind")
        selectableLearningText(selection) {
            attr {
                if (index > 0) {
                    marginTop(16f)
                }
                if (kind == "heading") {
                    paddingTop(12f)
                    // The heading container carries the accessible text; its rich text is hidden.
                    accessibility(block.optString("text"))
                    // Marks the container as a heading for accessibility. It pairs with the hidden
                    // flag that studyBlockText sets on the rich text, so the heading is read out
                    // only once.
                    setProp("dengkeAccessibilityHeading", true)
                }
            }
            // Notes use 17-point text with 6-point line spacing, and both the box tint and the
            // icon color follow the parent flag.
            if (kind == "note") {
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsFlexStart()
                        padding(16f)
                        borderRadius(16f)
                        backgroundColor(if (parent) Design.parentMintSoft else Design.mintSoft)
                    }
                    View {
                        attr {
                            marginRight(10f)
                            marginTop(2f)
                        }
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAElEQVR4nO2ZjW3iWBSF760gTgekgjEVLFQQUsGSCkIqWKggTgULFYRUMEwFOBWEDjAVZL8riLQyjxj8fmYi+ZOOTiSS+847GP8QlY4v6QpqoCuogd9W0MfHR47dooHsyVCOjBJVyFiJyKuqlnhykhZEKQMR+RuNUIYuoUJLtFDVlSQiSUEU0xORJzRCIViiR4raSGSiF0Q5VswExaCgpEc8GtEKopgM+4lyFJMSDVW1woMTpSDKybEX1JM0bETkjpJKPCiKgnIox46cDDXxilayPwqqzw0eZmQoRwPZX+2aqNBQDzNCEbQgNpZh78j8FDtUmNhMhTdymDs56AqdYiMi/XPnnkPogtZYjk6xQJO2G2B+hs3l6yOqZH4fD4KiIBC+wB7QKR4Jbr/jDWtNsCd0imfWst/xJkhBBO7J/qN1intVnUtAWHMsIv+iU9xogPukUAW9YCPk4pGgBR4c1p1gT8jFknXvcC+8CyLkQPZXLRcLVR1LRFh/id0iF0P1fCwJUdBc9s9XdXaoR8AKjwbrZ9hG3Fe3hXq+QSEK2mIWss5MVaeSADJMReQfVKciwzXeGq+CCJZja+TimnAVHh1yZNgWueiTo8Rb4VvQVNzv3CuhRngyyLLEblGdmXocyb4FrUTkL1TnkVAFngyyTLAnVOeXqg6kJbEKGqrn1eNSyDIQ99X0l/7Ggt6xnhxzowFu0i6BLDm2RnVKsvTxVihqDaE+sCMI5DW3LcQJnqf1HxrkCR7IB+IEz9P6Dw3ylNgPVKdPJnstGWTJsTWq80YWe60VvgWtxH2SviPUEk8GWQbyB56krYRbVGehnrf4l0KWAntAdV7JMsJb4VvQWNxfOWxk/zGr8CSQ5R3ryTH36vFVi6LWECrDtsjFTD3uYC+BHGNxv1HGjXrccngVZBBuid2iOhWyo2gjEWH9DFujnhzzxvo53hpFXhBwIO6To1GioUb6qLF2htnaOXJxrx4fL8O7IIOgK3FfzYwlIe/w4LDuCzZCLryPHiNUQT35+jvpmQY+H7HmVNzfJHwy1ADPg0EKMgg8ltMnSuOOwEvcG9YaYXb0nOKZtSa4N8EKMgg+F/fXr0aFhup5h80aOfYTZcjFQgPegwUtyGADS+wWuSjRUFuetJmdYVZOjly8MnuEByNGQRm2EvczmnGvLa8szB7L6Y/xGxowu8KDEbwgg43k2Erc/2ko2UQfvxjmrjGbXWeHrJwSD0qUggw2M8JekIv+pZthXo6tkYs75i3x4EQryGBTJfYD1VnohSdSZs3FfQF4Y1aORyF2QWNxnzMqNnWNnw2ztliG6txry3PaOcQuyDa0keNz0Y5N2Wtnw6wKO5qDesyy16IQtSCDjU3l+I53phfeWYeacynRCzLYXIE9IHvHi7abYs5URCbImDPn8+doJCnoO9MV1EBXUANdQQ10BTXQFdRA9IK4NGeY3b+MxX0n3IYK2WX+EY9KioIKzO6BYvBMSRM8GikK2mIZikFFQdd4NFIUVGFXKAY7CsrwaKQoqMAeUAxm2vKx5VyiF2QcShpLuCNph4rY5RhJCvrOdAU10BXUQFdQA11BDXQFNZC0IC73Gdb2uaxCSZ6//k/qggrsAfnwTEkTPAmpC9piGfKhoqBrPAmpC6qwK+TDjoIyPAmpCyqwB+TDTBM8YnyStCDjUNJYLj+SdqhIWY6RvKDvRldQA11BDfwHjd/cWFdZcxcAAAAASUVORK5CYII=",
                            18f,
                            if (parent) Design.parent else Design.forest
                        )
                    }
                    View {
                        // flex(1f) gives the text whatever row width is left after the icon
                        // column, so long notes wrap instead of overflowing.
                        attr { flex(1f) }
                        studyBlockText(block, 17f, 6f, parent = parent)
                    }
                }
            } else {
                // An "example" gets size 20 and spacing 6. A "heading" gets size 17, spacing 0 and
                // heading set to true. Any other kind gets size 17 and spacing 6.
                studyBlockText(
                    block,
                    size = when (kind) {
                        "example" -> 20f
                        else -> 17f
                    },
                    spacing = if (kind == "heading") 0f else 6f,
                    heading = kind == "heading",
                    parent = parent
                )
                // The translation line is added only to examples whose translation string is
                // non-empty.
                if (kind == "example" && block.optString("translation").isNotEmpty()) {
                    Text {
                        attr {
                            text(block.optString("translation"))
                            fontSize(17f)
                            lineSpacing(4f)
                            color(if (parent) Design.parentSoft else Design.soft)
                            marginTop(6f)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one rich text from the block's text runs. A heading makes every span bold and uses the
 * heading color; otherwise only emphasized runs are bold.
 */
private fun ViewContainer<*, *>.studyBlockText(
    block: JSONObject,
    size: Float,
    spacing: Float,
    heading: Boolean = false,
    parent: Boolean = false
) {
    RichText {
        attr {
            fontSize(size)
            lineSpacing(spacing)
            // Picks one of four colors from the parent and heading flags: parent heading, parent
            // body, default heading or default body.
            color(if (parent) {
                if (heading) Design.parent else Design.parentInk
            } else {
                if (heading) Design.forest else Design.ink
            })
            if (heading) {
                fontWeightSemiBold()
                // Hidden here because the enclosing heading container exposes the text.
                setProp("dengkeAccessibilityHidden", true)
            } else {
                // Non-heading text exposes the whole block text as a single accessible label
                // rather than one label per span.
                accessibility(block.optString("text"))
            }
        }
        // Each run becomes one Span, so the visible text is the run texts joined in order.
        block.studyTextRuns().forEach { run ->
            Span {
                text(run.text)
                if (heading || run.emphasized) {
                    fontWeightBold()
                }
            }
        }
    }
}

/*
 * Builds the study menu for the current lesson from the content groups LearningController reports,
 * and adds a section only when its group is non-empty. The content groups and the navigation
 * identity are read once, when the menu is built. Every tap handler passes that identity to the
 * controller before opening cards, a study item or a material, so it acts only if
 * m.studyNavigationCurrent still accepts it. The practice-passage list can be collapsed: the
 * toggle row flips a controller flag, and two vbind blocks redraw the arrow and the list when that
 * flag or version() changes.
 */
// Builds the study menu for a lesson: the lesson heading and detail, the video, word, sentence,
// explanation, image, listening and reading sections, and the practice-reading toggle.
internal fun ViewContainer<*, *>.renderStudyMenu(
    m: LearningController,
    viewport: StudyVideoViewport,
    version: () -> Int
) {
    // The lists read here are captured by the click lambdas below, so each entry opens the group
    // as it was when the menu was built.
    val contents = m.studyContents()
    // This one value is shared by every handler in the menu, including the practice-reading
    // toggle, so all of them are checked against the same build-time identity.
    val navigation = m.studyNavigationIdentity()
    val lesson = m.currentLesson()
    // Page widths of 768 or more count as wide; for example, 800 gives true and 767 gives false.
    // The flag goes to every practice and material entry.
    val wide = pager.pageData.pageViewWidth >= 768f
    // ── 课程介绍 ─────────────────────────────────────────────────────────────
    if (lesson != null) {
        // The heading and detail appear only when there is a current lesson; the intro text below
        // is shown either way.
        Text {
            attr {
                text(lessonHeading(m.course, lesson)); fontSize(22f); fontWeightBold()
                color(Design.ink)
            }
        }
        // takeIf drops an empty detail string, so no empty view with a 6pt top margin is added.
        studyLessonDetail(m.course, lesson).takeIf { it.isNotEmpty() }?.let { detail ->
            View { attr { marginTop(6f) }; studyMenuText(detail) }
        }
    }
    View {
        attr { marginTop(16f); marginBottom(16f) }
        // The text that suggests an order (words, then explanations, then reading) is shown only
        // when all three groups exist. A lesson with words and passages but no explanations gets
        // the generic text instead.
        studyMenuText(
            if (contents.words.isNotEmpty() && contents.explanations.isNotEmpty() && contents.passages.isNotEmpty()) "可以先认词，再看讲解，最后读材料；也可以直接选想学的内容。这里不计分。"
            else "先看看本课有什么，再选一项开始。这里不计分，可以随时返回。"
        )
    }
    // ── 视频 ─────────────────────────────────────────────────────────────────
    if (contents.videos.isNotEmpty()) {
        studyMenuHeading("看看视频")
        contents.videos.forEach { item ->
            if (item.optString("id") in contents.practiceMaterialIDs) studyMenuText("练习材料", 12f)
            renderStudyVideo(m, item, viewport, version)
        }
    }
    // ── 词汇 ─────────────────────────────────────────────────────────────────
    if (contents.words.isNotEmpty()) {
        // The entry title includes the word count. A tap opens the whole words list as cards, and
        // only if the navigation identity is still current.
        coursePracticeEntry(
            "本课词卡 · ${contents.words.size} 个", "听发音、看意思和例句",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
            Design.sky, Design.skySoft,
            wide = wide
        ) { if (m.studyNavigationCurrent(navigation)) m.openCards(contents.words) }
        View {
            attr { marginTop(16f); marginBottom(16f) }
            // The preview joins at most the first 8 titles. With 10 words it shows 8 titles and
            // then "…"; with exactly 8 words no ellipsis is added.
            studyMenuText(
                contents.words.take(8).joinToString(" · ") { it.optString("title") } +
                if (contents.words.size > 8) "…" else ""
            )
        }
        // This note, which points readers to the in-article word help, appears only when at least
        // one passage has a non-empty glossary.
        if (contents.passages.any { it.objects("glossary").isNotEmpty() }) {
            View {
                attr { marginBottom(16f) }
                studyMenuText("这些是本课指定的词卡；阅读中的其他生词可以打开文章里的“词语帮助”查看。", 12f)
            }
        }
    }
    // ── 句子 ─────────────────────────────────────────────────────────────────
    if (contents.sentences.isNotEmpty()) {
        // Sentences open through the same openCards path as words, so they show as cards too.
        coursePracticeEntry(
            "读读句子", "${contents.sentences.size} 个句子 · 听一听，再读一遍",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADgElEQVR4nO2a0VXUABBFZypw7cASsAKxA6jAWIF2AHRAB2sqgA5cKpASoAKXCuId8HhkM0l4wAeTzT1nznhmkyf3fcDPui2MshQ0wVLQBEtBEywFTbAUNIFUUNd1h2b2iTk0swNmxVRgy1wzGzO7cveNPZEnFUQxK9aaOWLmwCXz1d237FEmC6KcA9YF88HmxY2ZHVPSNXsQZwahnBXrF/PB5smNmX2kpC07xZlBKOiCdcTMmUsKOmanDBZEOYdm9pPZBz77wC/usYJOzeyE2eWO+c5E81t2CfBpzOycecfscubup5YwVtDGHv6k73JM2CW7HDg19vDXeJcrdz+0hLGCfrNWzCMIGnznrYNT+ITXLlu03rN7DMoS1rF6EDT4TgXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAS3JKz0G5EhBVUBL8kqPATlSUBXQkrzSY0COFFQFtCSv9BiQIwVVAKWhr7/coRWf9RiUJWyOBTX2il+g6lg9CBp85y2DzhfWObNidjnzZ3wFr2P1ICh9h8fjPz5hGst/iLfMZ3/Glzg7Vg+C0nd4fM1qrB6tuzc2QCobINyxehDWe4dH16zG6nHLHKC0Zac4k4J0x+pB2KN3eGzNaqwet8wROtfsQZxJQbxj9SDw3zs8smY1Vo+W+Y7Klj2KMynId6wehN6/w8drVmM1uGOumY0xKGzsidzLZlBAx+pBuPPRmn82NkzrI7/4KiEXBD9sT8oJnlPQGK3PqJzgNQtqfWblBK9VUOszLCd4jYJan2k5wUsLan3G5QQvKaj1mZcTPLeg1vegnGCsoC3rHbNL63tSTjBW0DnrG/M/re9ROcFgQcHfkhp74JxyTm3PGC1oYSlokqWgCZaCJlgKmmApaII/e6zLWPaOIVAAAAAASUVORK5CYII=",
            Design.sky, Design.skySoft,
            wide = wide
        ) { if (m.studyNavigationCurrent(navigation)) m.openCards(contents.sentences) }
    }
    // ── 讲解 ─────────────────────────────────────────────────────────────────
    if (contents.explanations.isNotEmpty()) {
        studyMenuHeading("学习讲解")
        // The blurb mentions the reading section below only when passages exist; without passages
        // it just describes methods and examples.
        studyMenuText(
            if (contents.passages.isEmpty()) "看看方法、规则和例子。"
            else "这里讲方法和例子；完整文章在下方“阅读材料”，也可以从讲解里打开。"
        )
        contents.explanations.forEach { item ->
            val sections = studySections(item)
            // The subtitle depends on the section count. With more than one section it shows the
            // count and the first section's title, and first() is safe there because the list is
            // non-empty. With one section or none it falls back to a generic prompt.
            coursePracticeEntry(
                item.optString("title"),
                if (sections.size > 1) "${sections.size} 小节 · ${sections.first().title}"
                else "点开看看本课说明",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAElEQVR4nO2ZjW3iWBSF760gTgekgjEVLFQQUsGSCkIqWKggTgULFYRUMEwFOBWEDjAVZL8riLQyjxj8fmYi+ZOOTiSS+847GP8QlY4v6QpqoCuogd9W0MfHR47dooHsyVCOjBJVyFiJyKuqlnhykhZEKQMR+RuNUIYuoUJLtFDVlSQiSUEU0xORJzRCIViiR4raSGSiF0Q5VswExaCgpEc8GtEKopgM+4lyFJMSDVW1woMTpSDKybEX1JM0bETkjpJKPCiKgnIox46cDDXxilayPwqqzw0eZmQoRwPZX+2aqNBQDzNCEbQgNpZh78j8FDtUmNhMhTdymDs56AqdYiMi/XPnnkPogtZYjk6xQJO2G2B+hs3l6yOqZH4fD4KiIBC+wB7QKR4Jbr/jDWtNsCd0imfWst/xJkhBBO7J/qN1intVnUtAWHMsIv+iU9xogPukUAW9YCPk4pGgBR4c1p1gT8jFknXvcC+8CyLkQPZXLRcLVR1LRFh/id0iF0P1fCwJUdBc9s9XdXaoR8AKjwbrZ9hG3Fe3hXq+QSEK2mIWss5MVaeSADJMReQfVKciwzXeGq+CCJZja+TimnAVHh1yZNgWueiTo8Rb4VvQVNzv3CuhRngyyLLEblGdmXocyb4FrUTkL1TnkVAFngyyTLAnVOeXqg6kJbEKGqrn1eNSyDIQ99X0l/7Ggt6xnhxzowFu0i6BLDm2RnVKsvTxVihqDaE+sCMI5DW3LcQJnqf1HxrkCR7IB+IEz9P6Dw3ylNgPVKdPJnstGWTJsTWq80YWe60VvgWtxH2SviPUEk8GWQbyB56krYRbVGehnrf4l0KWAntAdV7JMsJb4VvQWNxfOWxk/zGr8CSQ5R3ryTH36vFVi6LWECrDtsjFTD3uYC+BHGNxv1HGjXrccngVZBBuid2iOhWyo2gjEWH9DFujnhzzxvo53hpFXhBwIO6To1GioUb6qLF2htnaOXJxrx4fL8O7IIOgK3FfzYwlIe/w4LDuCzZCLryPHiNUQT35+jvpmQY+H7HmVNzfJHwy1ADPg0EKMgg8ltMnSuOOwEvcG9YaYXb0nOKZtSa4N8EKMgg+F/fXr0aFhup5h80aOfYTZcjFQgPegwUtyGADS+wWuSjRUFuetJmdYVZOjly8MnuEByNGQRm2EvczmnGvLa8szB7L6Y/xGxowu8KDEbwgg43k2Erc/2ko2UQfvxjmrjGbXWeHrJwSD0qUggw2M8JekIv+pZthXo6tkYs75i3x4EQryGBTJfYD1VnohSdSZs3FfQF4Y1aORyF2QWNxnzMqNnWNnw2ztliG6txry3PaOcQuyDa0keNz0Y5N2Wtnw6wKO5qDesyy16IQtSCDjU3l+I53phfeWYeacynRCzLYXIE9IHvHi7abYs5URCbImDPn8+doJCnoO9MV1EBXUANdQQ10BTXQFdRA9IK4NGeY3b+MxX0n3IYK2WX+EY9KioIKzO6BYvBMSRM8GikK2mIZikFFQdd4NFIUVGFXKAY7CsrwaKQoqMAeUAxm2vKx5VyiF2QcShpLuCNph4rY5RhJCvrOdAU10BXUQFdQA11BDXQFNZC0IC73Gdb2uaxCSZ6//k/qggrsAfnwTEkTPAmpC9piGfKhoqBrPAmpC6qwK+TDjoIyPAmpCyqwB+TDTBM8YnyStCDjUNJYLj+SdqhIWY6RvKDvRldQA11BDfwHjd/cWFdZcxcAAAAASUVORK5CYII=",
                Design.forest, Design.mintSoft,
                wide = wide, top = 16f
            ) { if (m.studyNavigationCurrent(navigation)) m.openStudyItem(item) }
        }
    }
    // ── 图片 ─────────────────────────────────────────────────────────────────
    if (contents.images.isNotEmpty()) {
        studyMenuHeading("看一看")
        // Images and listening items share renderStudyMenuMaterialEntry. The receiver container is
        // passed explicitly as this, along with the same contents, wide flag and navigation
        // identity.
        contents.images.forEach { renderStudyMenuMaterialEntry(contents, wide, m, navigation, it) }
    }
    // ── 听力 ─────────────────────────────────────────────────────────────────
    if (contents.listening.isNotEmpty()) {
        studyMenuHeading("听一听")
        contents.listening.forEach { renderStudyMenuMaterialEntry(contents, wide, m, navigation, it) }
    }
    // ── 阅读材料（本课文章）─────────────────────────────────────────────────
    if (contents.passages.isNotEmpty()) {
        // The section appears when passages is non-empty, but its entries come from lessonPassages
        // and practicePassages.
        studyMenuHeading("阅读材料")
        studyMenuText("先选一篇，一次读一段；也可以查看全文。")
        contents.lessonPassages.forEach { renderStudyMenuMaterialEntry(contents, wide, m, navigation, it) }
        if (contents.practicePassages.isNotEmpty()) {
            // The whole row is one button for accessibility. Its spoken label matches the visible
            // text, and minHeight keeps the tap target at least 44pt tall.
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    minHeight(44f)
                    marginTop(16f)
                    accessibilityRole(AccessibilityRole.BUTTON)
                    accessibility("换篇读一读 · ${contents.practicePassages.size} 篇（可选）")
                }
                Text {
                    attr {
                        text("换篇读一读 · ${contents.practicePassages.size} 篇（可选）")
                        fontSize(17f)
                        color(Design.forest)
                        flex(1f)
                    }
                }
                // version() is called inside the binding lambda, so a version change also redraws
                // the arrow, not just a change to the expanded flag.
                vbind({
                    version()
                    m.studyPracticeReadingsExpanded
                }) {
                    // The arrow image is chosen from the current expanded flag each time the
                    // binding redraws.
                    val expandArrow = if (m.studyPracticeReadingsExpanded)
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
                    else
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg=="
                    symbol(expandArrow, 16f)
                }
                // The toggle passes the build-time navigation identity, so the controller can
                // decide whether to flip the flag.
                event { click { m.toggleStudyPracticeReadings(navigation) } }
            }
            // This binding watches the same two values as the arrow binding, so the arrow and the
            // list stay in step.
            vbind({
                version()
                m.studyPracticeReadingsExpanded
            }) {
                // When the flag is false the binding renders nothing, so the collapsed state adds
                // no views.
                if (m.studyPracticeReadingsExpanded) {
                    View {
                        attr { marginTop(12f) }
                        studyMenuText("练习时使用的另一组阅读材料，可以按需打开。", 12f)
                    }
                    // Practice passages use the same entry renderer and navigation check as the
                    // lesson passages above.
                    contents.practicePassages.forEach { renderStudyMenuMaterialEntry(contents, wide, m, navigation, it) }
                }
            }
        }
    }
}

/*
 * Renders two parts of a study screen that the learning controller drives: an illustration block
 * and a full-screen practice sheet for a word card. The illustration reads the controller's load
 * state for one image asset. It shows either the image or a placeholder, and it reports load
 * failures and retry taps back to the controller. The practice sheet places a dimmed backdrop
 * under a panel whose size and position are recomputed from the page dimensions. It hands the
 * header, scratch pad, question list and inputs to helper renderers, which the version lambdas
 * re-trigger. Close and question actions first check that the sheet still belongs to the card it
 * was built for.
 */
fun ViewContainer<*, *>.renderStudyIllustration(m: LearningController, item: JSONObject, maxWidth: Float = (pager.pageData.pageViewWidth - 48f).coerceAtMost(640f)) {
  // Nothing renders unless the item has an image asset and a non-blank image meaning, because that
  // meaning serves as both the caption and the accessibility label.
  val asset = studyAssetMaterial(item, "image") ?: return
  val alt = item.optJSONObject("media")?.optString("imageMeaning") ?: ""
  if (alt.isBlank()) return
  // The state is read once while building, so the branch below reflects the status at that moment
  // and only changes when the view is rebuilt.
  val imageState = m.imageState(asset)
  // The square is capped at 260, so with a maxWidth of 200 the image or placeholder is 200 by 200.
  val size = minOf(260f, maxWidth)
  View {
    attr {
      marginTop(24f)
    }
    if (imageState.status == "ready") {
      Image {
        attr {
          size(size, size)
          src(imageState.source)
          resizeContain()
          accessibility("图示：$alt")
        }
        event {
          // The source that failed is passed along with the asset, so the failure is tied to the
          // exact source that was tried.
          loadFailure { m.imageFailed(asset, imageState.source) }
        }
      }
    } else {
      View {
        attr {
          size(size, size)
          justifyContentCenter()
          accessibilityRole(AccessibilityRole.BUTTON)
          accessibility("重新加载插画")
        }
        event {
          click {
            // Taps during loading do nothing, and a retry starts only from the error state.
            if (imageState.status == "error") m.retryImage(asset)
          }
        }
        Text {
          attr {
            text(
              when (imageState.status) {
                "error" -> "图片暂不可用，点此重试"
                else -> "正在加载图片…"
              },
            )
            fontSize(15f)
            color(Design.soft)
          }
        }
      }
    }
    // The caption appears in every state, including while the image is loading or has failed.
    Text {
      attr {
        text("图示：$alt")
        fontSize(13f)
        color(Design.soft)
        marginTop(8f)
      }
    }
  }
}

fun ViewContainer<*, *>.renderStudyCardPracticeSheet(
  m: LearningController,
  paper: LearningScratchPaper,
  scratchRevision: () -> Int,
  version: () -> Int,
  inputVersion: () -> Int,
  covered: () -> Boolean,
  header: ViewContainer<*, *>.() -> Unit,
  question: ViewContainer<*, *>.() -> Unit,
) {
  fun pageWidth(): Float = pager.pageData.pageViewWidth
  fun pageHeight(): Float = pager.pageData.pageViewHeight
  // Pages at least 768 wide get a fixed 580-wide sheet, and side() centres it: at a width of 1024
  // each side is (1024 - 580) / 2 = 222. Narrower pages use the full width, with sides of 0.
  fun sheetWidth(): Float = if (pageWidth() >= 768f) 580f else pageWidth()
  fun side(): Float = (pageWidth() - sheetWidth()) / 2f
  // On wide pages the height is capped at 660 and the sheet is centred, so a page 800 high gives
  // 660 and a top of 70. On narrow pages the sheet is the height minus 20 and sits at a top of 20,
  // so it reaches the bottom edge. Both results are clamped at 0.
  fun sheetHeight(): Float {
    val width = pageWidth()
    val height = pageHeight()
    return if (width >= 768f) {
      minOf(660f, maxOf(0f, height - 40f))
    } else {
      maxOf(0f, height - 20f)
    }
  }
  // The identity is captured once at build time, and current() compares it against the
  // controller's live card so that a stale sheet cannot act on a different card.
  val identity = m.cardIdentity()
  // Actions only apply while this card's practice sheet is still the one on screen.
  fun current(): Boolean = m.isCardPractice && m.screen != "practiceQuestions" && identity == m.cardIdentity()
  // The scratch pad needs the tablet page parameter, a sheet at least 380 wide, a screen other
  // than completion, and no question video playing.
  fun scratchAvailable(): Boolean {
    val tablet = pager.pageData.params.optBoolean("tablet")
    return tablet && sheetWidth() >= 380f && m.screen != "practiceComplete" && !m.questionVideo.watching
  }
  View {
    attr {
      positionAbsolute()
      left(0f)
      right(0f)
      top(0f)
      bottom(0f)
      setProp("dengkeAccessibilityHidden", covered())
    }
    View {
      attr {
        positionAbsolute()
        left(0f)
        right(0f)
        top(0f)
        bottom(0f)
        backgroundColor(Color(0x66000000))
      }
      // Swallows taps on the backdrop.
      event { click { } }
    }
    View {
      attr {
        positionAbsolute()
        left(side())
        right(side())
        top(
          if (pageWidth() >= 768f) {
            (pageHeight() - sheetHeight()) / 2f
          } else {
            20f
          },
        )
        height(sheetHeight())
        borderRadius(32f)
        overflow(true)
        backgroundColor(Design.paper)
        accessibility("词卡练习")
      }
      View {
        attr {
          height(56f)
          flexDirectionRow()
          alignItemsCenter()
          paddingLeft(16f)
          paddingRight(16f)
        }
        // These start coordinates are shared between the pan start and end events below and are
        // reset on each new drag.
        var dragStartX = 0f
        var dragStartY = 0f
        View {
          attr {
            size(44f, 44f)
            borderRadius(22f)
            allCenter()
            border(Border(0.5f, BorderStyle.SOLID, Design.line))
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("关闭")
          }
          symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC",
            22f,
            Design.forest,
          )
          event {
            click { if (current()) m.closeCardPractice() }
          }
        }
        View {
          practiceSheetSlot(version, header)
        }
        // The scratch pad is rebuilt whenever the version or scratch availability changes, for
        // example when a video starts or stops.
        vbind(
          {
            version()
            scratchAvailable()
          },
          {
            scratchToggleSlot(m, paper, scratchRevision, this@renderStudyCardPracticeSheet)
          },
        )
        View {
          attr {
            width(52f)
            minHeight(44f)
            allCenter()
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("题目")
          }
          Text {
            attr {
              text("题目")
              fontSize(17f)
              color(Design.forest)
            }
          }
          event {
            click { if (current()) m.showPracticeQuestions() }
          }
        }
        // A clear downward swipe on the header row closes the sheet.
        event {
          pan { event ->
            when (event.state) {
              "start" -> {
                dragStartX = event.pageX
                dragStartY = event.pageY
              }
              "end" -> {
                val dy = event.pageY - dragStartY
                val dx = kotlin.math.abs(event.pageX - dragStartX)
                // Starting at (100, 100) and ending at (130, 200) gives dy 100 and dx 30; because
                // 100 is above 72 and above 45, the sheet closes. A drag with dy 80 and dx 60
                // would need dy above 90, so it leaves the sheet open.
                if (dy > 72f && dy > dx * 1.5f && current()) m.closeCardPractice()
              }
            }
          }
        }
      }
      // The questions scroll inside a list that takes whatever height remains below the 56-point
      // header.
      List {
        attr {
          flex(1f)
        }
        View {
          practiceResultSlot(version, m, question)
        }
      }
      // scratchPaperSlot runs again each time the key computed from the version, scratch
      // revision, paper and controller changes.
      vbind(
        {
          scratchPaperReady(version, scratchRevision, paper, this@renderStudyCardPracticeSheet, m)
        },
        {
          scratchPaperSlot(paper, this@renderStudyCardPracticeSheet, m, scratchRevision)
        },
      )
      View {
        // The inputs receive the identity captured at build time, the same one that current()
        // checks.
        completeSlot(version, inputVersion, m, identity, this@renderStudyCardPracticeSheet)
      }
    }
  }
}

// The slot helpers below read the sheet's size, scratch availability and currency the same way
// renderStudyCardPracticeSheet does for its own views.
private fun sheetWidth(container: ViewContainer<*, *>): Float {
  val width = container.pager.pageData.pageViewWidth
  return if (width >= 768f) 580f else width
}

private fun sheetHeight(container: ViewContainer<*, *>): Float {
  val width = container.pager.pageData.pageViewWidth
  val height = container.pager.pageData.pageViewHeight
  return if (width >= 768f) minOf(660f, maxOf(0f, height - 40f)) else maxOf(0f, height - 20f)
}

private fun scratchAvailable(container: ViewContainer<*, *>, m: LearningController): Boolean =
  container.pager.pageData.params.optBoolean("tablet") && sheetWidth(container) >= 380f &&
    m.screen != "practiceComplete" && !m.questionVideo.watching

private fun current(m: LearningController, identity: String): Boolean =
  m.isCardPractice && m.screen != "practiceQuestions" && identity == m.cardIdentity()

/*
 * Builds the reactive parts of a practice sheet with Kuikly views: a flexible slot for content, a
 * result area, a scratch-paper toggle and panel, and a bottom action area. Each slot wraps its
 * content in vbind, so the content is rebuilt whenever its provider's value changes. Both the
 * result area and the action area then check controller.screen. When it equals "practiceComplete",
 * they show completion text and a finish button instead of the normal content and question
 * actions. The scratch panel appears only when scratch is available, the paper is open and the
 * sheet is at least 370 tall.
 */
/**
 * Adds a flexible view with 10 of margin on each side, whose bound content is rebuilt each time
 * the provider's value changes.
 */
private fun ViewContainer<*, *>.practiceSheetSlot(provider: () -> Any?, content: BindDirectivesView.() -> Unit) {
    View { attr { flex(1f); marginLeft(10f); marginRight(10f) }; vbind(provider, content) }
}

private fun BindDirectivesView.scratchToggleSlot(
    controller: LearningController,
    paper: LearningScratchPaper,
    onChange: () -> Int,
    container: ViewContainer<*, *>,
) {
    // When scratchAvailable is false for this container and controller, nothing is added and the
    // slot stays empty.
    if (scratchAvailable(container, controller)) {
        renderScratchToggle(controller, paper, onChange)
    }
}

private fun ViewContainer<*, *>.practiceResultSlot(
    provider: () -> Any?,
    controller: LearningController,
    content: BindDirectivesView.() -> Unit,
) {
    View {
            attr { padding(20f) }
            vbind(provider) {
                // The two completion texts replace content() only while the screen is
                // "practiceComplete"; any other screen renders the given content.
                if (controller.screen == "practiceComplete") {
                    Text {
                        attr { text("这一轮练习完成了"); fontSize(26f); fontWeightBold(); color(Design.ink) }
                    }
                    Text {
                        attr { text("自由练习不计分，不消耗补答机会。"); fontSize(14f); color(Design.soft); marginTop(16f) }
                    }
                } else {
                    content()
                }
            }
        }
}

// Both providers are read so the binding re-evaluates when either of them changes.
private fun scratchPaperReady(
    screenRevision: () -> Any?,
    paperRevision: () -> Any?,
    paper: LearningScratchPaper,
    container: ViewContainer<*, *>,
    controller: LearningController,
): Boolean {
    screenRevision()
    paperRevision()
    return scratchAvailable(container, controller) && paper.open && sheetHeight(container) >= 370f
}

private fun BindDirectivesView.scratchPaperSlot(
    paper: LearningScratchPaper,
    container: ViewContainer<*, *>,
    controller: LearningController,
    onChange: () -> Int,
) {
    // A 360-tall sheet gets no panel even with the paper open, because all three conditions must
    // hold.
    if (scratchAvailable(container, controller) && paper.open && sheetHeight(container) >= 370f) {
        scratchPaperView(paper, onChange, container)
    }
}

private fun ViewContainer<*, *>.scratchPaperView(
    paper: LearningScratchPaper,
    onChange: () -> Int,
    container: ViewContainer<*, *>,
) {
    View {
            // The panel height scales with the sheet: a sheet 400 tall gives a panel 152 tall.
            attr { height(sheetHeight(container) * 0.38f); marginLeft(20f); marginRight(20f); marginBottom(8f) }
            renderScratchPaper(paper, onChange)
        }
}

private fun ViewContainer<*, *>.completeSlot(
    provider: () -> Any?,
    screenRevision: () -> Any?,
    controller: LearningController,
    sessionKey: String,
    container: ViewContainer<*, *>,
) {
    View {
            attr { paddingLeft(20f); paddingRight(20f); paddingBottom(8f) }
            // The outer binding follows provider, and completeBinding nests a second binding on
            // screenRevision, so a change in either one rebuilds the area.
            vbind(provider) {
                completeBinding(screenRevision, controller, sessionKey, container, this)
            }
        }
}

private fun completeBinding(
    screenRevision: () -> Any?,
    controller: LearningController,
    sessionKey: String,
    container: ViewContainer<*, *>,
    binder: BindDirectivesView,
) {
    binder.vbind(screenRevision) {
        if (controller.screen == "practiceComplete") {
            View {
                attr {
                    height(56f); allCenter(); borderRadius(18f); backgroundColor(Design.forest)
                    accessibilityRole(AccessibilityRole.BUTTON)
                    accessibility("完成")
                }
                Text {
                    attr { text("完成"); fontSize(18f); fontWeightBold(); color(Color.WHITE) }
                }
                event { click {
                    // closeCardPractice is called only when current returns true for this session
                    // key; otherwise the tap does nothing.
                    if (current(controller, sessionKey)) {
                        controller.closeCardPractice(sessionKey)
                    }
                } }
            }
        } else {
            // The width takes off the 20 of left and right padding set in completeSlot, so a sheet
            // 375 wide passes 335.
            renderQuestionActions(controller, true, sheetWidth(container) - 40f, sheetHeight(container) - 56f)
        }
    }
}

/*
 * Renders the study-material screen. renderStudyMaterialLayout takes the presented material from
 * the controller, sizes its column from the page width, and then shows one of two things. A
 * passage goes into a reading panel that is rebuilt when the UI version or the wide flag changes.
 * Any other kind goes into a scrolling list whose scroll events update a video viewport before the
 * row content is drawn. The width helpers all start from one page-width value, so the passage
 * width and the wide flag always agree. The private entry renderer builds one menu row per
 * material, with a hint and icon chosen by kind.
 */
/**
 * Builds one menu entry for a material. The subtitle is an optional practice prefix followed by a
 * hint chosen by kind, and a tap hands the material and navigation id to openStudyMaterial.
 */
private fun ViewContainer<*, *>.renderStudyMenuMaterialEntry(
    contents: StudyContents,
    selected: Boolean,
    controller: LearningController,
    navigationId: String,
    material: JSONObject
) {
    // The kind is read with optString, so a material with no kind key is treated like any
    // non-audio, non-image material and gets one of the reading hints.
    val kind = material.optString("kind")
    // The prefix is added only when the material's id appears in contents.practiceMaterialIDs;
    // otherwise the subtitle is the hint alone.
    val prefix = if (contents.practiceMaterialIDs.contains(material.optString("id"))) "\u7ec3\u4e60\u6750\u6599 \u00b7 " else ""
    // Hints are checked in order: audio, then image, then everything else. allowsReadingNarration
    // is only consulted for that last group, so it never changes the hint for audio or image
    // materials.
    val hint =
        if (kind == "audio") "\u70b9\u5f00\u542c\uff0c\u53ef\u4ee5\u53cd\u590d\u91cd\u542c"
        else if (kind == "image") "\u770b\u770b\u56fe\u7247\u91cc\u6709\u4ec0\u4e48"
        else if (allowsReadingNarration(material)) "\u4e0a\u4e0b\u6ed1\u52a8\u8bfb\u5168\u6587\uff0c\u4e5f\u53ef\u4ee5\u542c\u6717\u8bfb"
        else "\u4e0a\u4e0b\u6ed1\u52a8\u8bfb\u5168\u6587"
    // The icon uses the same audio/image/other split as the hint, so icon and text always describe
    // the same kind. The colours, the 16F value and selected are identical for every kind.
    coursePracticeEntry(material.optString("title"), prefix + hint,
        if (kind == "audio") "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAF0UlEQVR4nO2ajXHbRhCFdysQUoGYCkxVELACUxUYqsBKBSErCF2ByAoEVyCoAsEVmKzAYAXMd4GYocA7AHcE/yb4Zt48z2n23d4aBgjKKj219ANqoB9QA/2AGugH1EA/oAbOMqDNZvMZGyJDLCURGiJDjgpkyKQkV9Xv+Ek5yYAYyEBE/kDjdx1C+q5XVV3KkTnqgBhMLCJ/oViOQyYiU1XN5EgcZUAnGEyVTET+ZFA53imdDojBDKQcTCLnYS7lFbWUjuhsQAxnjD2hCJ2TAj2oaoofTCcDYjhfsRlqyxqlaCnlPw9DwaFy3OQNsQgZYhEZSHlzv0FteSTvG34Qig6Cw5irJpFmVig1ovFMAmCvWMpBGd2iJubs9YAHoygImo2wFzREdazRjEYn0iHsPxGuEtR0VeVopKoF7k3QgGguwpqG8+9gjEKba+K9j8d31Q0qp4c73JvQAT1hibhZoTFN5fjRoZ8hlqJb5CLon5siL2jmEfsbufiBYpop8JNBXxGWicgn5MJ8VprhrfEaEE2MsWfkYqGqiZwRepyLyBfk4p4eU7wVrQfExgMReUMRsrHQMw9nC73OxT2kAt3R61Ja4DOgubg3/cGGQ/xioN8c+4RsLLTlX2arAbFZLOVTy8YKDdmwwC8Geo6wHN0iG3f0bH5ei6JG2OwFi2WfNTI35MaNzgF9D7FM7B8BMvoe4bUoqoVNYnFfPVPt+ANg19D/RMoXaBsjbfhU32ZAL1gs+5irZ8AGBX6x0H+ELSXwKlLkhPCBiPxENqZ64VfPFs4xEfdV9LvWPNGaBpRI+RVGlZWqDuSK4CxLsd+wH1R1Lg4UOSE0xT6jKt8IfcSvBs4yw76iKt85yxi30jSgDWZjpA03t0uDo8TieNhwFuccnD8g0Ez1GVVZkxfhVwdnKrAbVOWeM6X4HnUDmoj9xrbQlp9CLw3ONBf728BUHQ+ckAFN1RF26YScqW5AmZS/7Ksy0iu7/2zhTLHY70OvqhqLhX5AJa8aMKCf2ED2uSMsx68OzjTE3lCVnDPd4XsoskLYBtuDIGfNNcCxvM5lXTSQ4xV0LXAsr3NZFw3keAVdCxzL61zWRQM5XkHXAsfyOpd10UCONaiGAuUok/KpkMkJod1YyqduLHzDiSLUGvq1zsK6aGDDDXYIKXrQI39fRJsR9oTGKBj6tM7Cumhg4w12KEsp33NyvHNocYg9o4EcCD0qtod10cDmXQzIsJTys1OBdwbtRdgbGkgH0J9ie1gXDTTQ1YAMKfvf451Be8/YGHUC/VlnYV000ECXAzKMtKMbN63FYn9lCIberLOwLhpoYoPtQU5dTSIiM3SDqkzV8cbsC/tMxP5WvkYJ+6S4FWo32B7UWM9lXTSQ4xW0hbJEyqdKlVd1vBD6wh6ZlI/0Kvfs4RyOgdoNtgd11nNZFw3keAVtoSzCfqEqBaW/4QfDHibf7PMB8mt7M1DrdS7rooEcr6BdKA2ubQPxwfmUetVaFw3keAXtQmlwbRuID86n1KvWumggxytoF0qDa9tAfHA+pV611kUDOV5Bu1AaXNsG4oPzKfWqtS4ayPEK2oXS4No2EB+cT6lXrXXRQI5X0C6UBte2gfjgfEq9aq2LBnK8gnahNLi2DcQH51PqVWtdNJDjFbQLpcG1bSA+OJ9Sr1rrooEcr6BdKA2ubQPxwfmUetVaFw3kFNgN+gA5zhoDdRH2C1VZU2p+djDsUWA36APkd96bM5CwTALed6hL5ELfxahLxLO3ugFNxP7GXKBEylDz5/+g5gs2QxGqMtXjv80XKJEOe6sbUCzdfucy0sv9Pmikjt6cAzLQSIp9Roey0I7/y8ypemsaUITl6BaFskJDmijwzjhVb4pqoZEhlqKQRlZoTAM53jmn6E1RIzQSYXPxu6QX6JEGCvxoHLs3Ra2hmVjK31zGwqWJbtCWNcpRJojNMzkhx+rNa0D/R/oBNdAPqIF+QA30A2qgH1AD/wDtMsRnBVocfQAAAABJRU5ErkJggg=="
        else if (kind == "image") "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGgUlEQVR4nO2agVEbSRBFuyNgLgIIYS4CyxFYRGARwTmDwxGcM7A2ApTBigisECACRARzr08nH+z07O6ABCdZr+rXp5qZP9NdsEKAyoleTgMa4DSgAU4DGuA0oAFOAxqgakAppYmIfEATEYkooENgjVZoKSK3qrqUkYwaEIMJ2Hc0RcfAAl2p6hrvZXBADCdiN+hCjos7EblkSCu8iKIiDCdgP9CFHCd3IvI7Q1rjLoqKMKAbbIqOmQUDusRdigNiOBMRadGvwEctPLj7BnQtIn+iLo/oC7LJr/GDgH5mIvINnaEuX1X1Whz6BrSUzUt6l0vCFvjBQU8z2bwad7lV1Yk49A3oAQvoGQQV9/zfoSfrx/rqsqat3/CMYrOEJSyDoOKeQ4C2qvpyiwY5VUGHAm1V9eUWDXKqgg4F2qrqyy0a5FQFeRAxkc2DfiKb927GCi1l82BcyhvDnRKWwV3cvtyiQU5V0FPYGrDvaIr6WKArfcMfF7hbwjK4g9uXWzTIqQrawraI3aALGcedbH50WOF7h/tV9eUWDXKqggy2BOwHupA67mTgPdGu4I5VfblFg5yqIIMtN9gUvYQF0Zf4XuGOVX25RYOcqiCWT+T1790+6p4f3NwzYRmc6/blFg1yqoJYfi0j3ruxbiYveE+0Kzg/YRmc6/blFg1yqoJYvpTNS3qXS7Ys8J+wdiabV7kut1p4T7QrODthGZzr9uUWDXKqglj+gAX0DJZn61lr62x9lzXLf8P3BmdX9eUWDXKqgli+xs7QM1ierWdtwB5Ql0eW2+f2BmdX9eUWDXKqgli+lNO3GBsAy2D5tfgP6TWayaZ5e0h/5uNvKKAuX/WIH9ITOb3MswEwF7YssE/oJTSqOpMRcE7A/kAXsnkTbFo9UaN8teIZ7K3qyy0a5FQFGWwJ2AqdoxruUSR6jffCGVPsOwqoxBpdaefZZ7A/YRmsVSzDLRrkVAVtYVvEFugcjeEeTYld4UXIDdhfaCbjmZN7hf+EnIRlsE6xDLdokFMV9BS2WjNzGf52a9AXItd4kX/zWhRRLXPyr/B/ICthGaxRLMMtGuRUBXkQMZHNL8sm8l9zK7QURNRSBiAjYC2K6KXMOesKt7yEZfB5xTLcokFOVdA+4AoBa1FEfdyjc9THnKtfkZn4OIPPKZbhFg1yqoJ2DccHrEURlWh0xHC2kDmXkUMi1+3LLRrkVAXtA66RsBZFVKLRr6gO4eM6C+uigQ03qC6kSEUPWkb8vn1DsB4SZ3KvOlvdZmg9DUrsOUWWLzt5t1HqV4DW5G5dTMH1Gw7yZAx04qH8uWo2Z8jGj7+jqOgWzM/a8yxroHRByW4xrCbl4YI2HEOu6Q0ssPN2UONmr3ENqKvfXJ3MBu5e4mvWpYB3CHrlqTntKyvKeOWfZs09vUMNNsTvi2vwN2NxZmvAmOT5cttwW0h9RDOOxMZ1XUbJj4bWhqs27K9mmxeKyMNXZmcFB8V3TAp2N8LrGUGYa5qh0VSbg2aU33f7Hv1xwbHyPjTaLsXzRbpoqVOoqlHG5lPa0SPvlrjBYy5xkOZdlQ+zgfzmVJqxCltOTGL0irOe7sX4SQHWw0UjRW0wWXjTCpJGsUqDlPzUqSEBL0SoWrs4P6b/6bm+OdzM3pNDtJ7RUmrMzGNpbHfIezX3xiRu/K13kE8THnNbyk6Rvy+yYtNcXTnlEYzRGxA51RG3m1VeAnl0W2ZR1hHDkh6w8r++Y/NVPa3jBVsSPF1a6XNNRMxy7z52JvNzJsGQsFSLSDTnfl2jJ2bSnsdEwNtHqQQbTXfVb8Lz/uU2yuu45Ezy0dJ66RR5wL23vzyOXUuTGdo4umWmuQQeMbLMCuxavW7MvIZPLGsw01wIVlKdVjxxp/vv3HgGGDL/xr09XeMxqgDE8IvT/8M4Obx5FNmPrX9I5LQUnv0jPXdrzhUVkSuSfN4rZ0msnHlsO6smExaXJW6vcWSvVZF9xHIdbq7AiDlujxuxzqoVcmonq4SuGtm86Z7uuMFjxh5lHZsrmwb5rY9Zp/Q+/49MT8YYsTBcJB9+B1fGstZVz6CkJoIpnH4lPAgT0SXpF5Hm9tcXg+PwNL47b46bEZ7e56i9mV/VXw7wF3pLUrnh5HxOodmnQPc2JhUOFQ4MYiFU2LQc+DqSuU6aOyjKD1f0DK7SK6oiD4sAAAAAElFTkSuQmCC"
        else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9ELuU4R9xOjQXkW/hyI84vG/l8JE63l7jR8n6AAmKWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/UUBjDfYI5rL9N9Rd6ilygM+CH0ilsCbwf59zAGF/UUBjK+wBTolz9S5xxPoU9S/jzmgsL8ogPE3rEGnpKPONZ5An6L+fcwBhf1FAYx32BU6JVvqNHgCfYr69zEHFPYXBTC+whbolDyFAz9u0Keofx9zQGF/cQBP9Ehzmf4zaYtWVFnKAehS3P8dc0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
        Design.sky, Design.skySoft, selected, 16F) {
        // The tap passes the navigationId this entry was rendered with, not one looked up at tap
        // time.
        controller.openStudyMaterial(material, navigationId)
    }
}

internal fun ViewContainer<*, *>.renderStudyMaterialLayout(
    m: LearningController,
    state: ReadingUIState,
    refresh: Function0<Unit>,
    version: Function0<Int>,
    uiVersion: Function0<Int>
) {
    // Nothing is rendered when the controller has no presented material.
    val material = m.presentedStudyMaterial() ?: return
    // This is true for any screen value other than "studyMaterial", and it is passed only to
    // StudyVideoViewport.
    val outsideStudyScreen = m.screen != "studyMaterial"
    // A trial draft can be edited unless it is being previewed as a student.
    val editable = m.trialSession?.draft != null && m.trialSession?.studentExperience != true
    // The navigation id is captured once per render, so the passage check and the row content both
    // compare against the same identity.
    val navigationId = m.studyNavigationIdentity()
    View {
        attr {
            flex(1.0F)
            // Uses the same page-width calculation as the wide flag, so the column width and the
            // reading layout stay consistent.
            width(renderStudyMaterialContentWidth(material, m, this@renderStudyMaterialLayout))
            // Passages are centred. Other kinds align to the start with a 24 left margin, which
            // matches the 48 subtracted in the non-passage width.
            if (material.optString("kind") == "passage") {
                alignSelfCenter()
            } else {
                alignSelfFlexStart()
                marginLeft(24.0F)
            }
            paddingTop(8.0F)
            paddingBottom(16.0F)
        }
        if (material.optString("kind") == "passage") {
            // The bound key joins the UI version and the wide flag, for example "3|true". A change
            // to either rebuilds the panel, so crossing the 768 width threshold swaps the reading
            // layout.
            vbind({
                "${uiVersion()}|${renderStudyMaterialWide(m, this@renderStudyMaterialLayout)}"
            }) {
                // The wide flag is recomputed inside the block so the panel is built with the same
                // value that produced the key.
                readingPanel(material, renderStudyMaterialWide(m, this@renderStudyMaterialLayout), state, true,
                    refresh, m, version, false) {
                    // The trailing lambda returns whether this render's navigationId is still the
                    // current one.
                    m.studyNavigationCurrent(navigationId)
                }
            }
        } else {
            // Non-passage materials are placed in a list so their content can scroll.
            List {
                // A new viewport is created each time the list is built. It is bound to this list
                // and told whether the layout sits outside the study screen.
                val viewport = StudyVideoViewport(m, this, outsideStudyScreen)
                attr {
                    flex(1.0F)
                }
                // Every scroll event is passed to the viewport, which is also handed to the row
                // content below; the viewport closes when the list goes away.
                event(StudyMaterialViewportBinding(viewport))
                View {
                    // All controller, state and version callbacks are forwarded unchanged,
                    // together with the editable flag computed above.
                    renderStudyMaterialRowContent(material, m, viewport, version, editable, uiVersion,
                        this@renderStudyMaterialLayout, navigationId, state, refresh, this)
                }
            }
        }
    }
}

/**
 * The scrolling content of a non-passage material: an image, a video on the list's viewport, or a
 * listening card with its transcript behind a toggle. An editable draft uses the parent palette.
 * Taps act only while navigationId is still the current study navigation.
 */
private fun renderStudyMaterialRowContent(
    material: JSONObject,
    m: LearningController,
    viewport: StudyVideoViewport,
    version: () -> Int,
    editable: Boolean,
    uiVersion: () -> Int,
    container: ViewContainer<*, *>,
    navigationId: String,
    state: ReadingUIState,
    refresh: () -> Unit,
    view: DivView
) {
    with(view) {
        when (material.optString("kind")) {
            "image" -> vbind({
                uiVersion()
                m.imageState(material)
            }) {
                renderImageMaterial(m, material)
            }
            "video" -> renderStudyVideo(m, material, viewport, version, false,
                renderStudyMaterialContentWidth(material, m, container))
            "audio" -> {
                standaloneListening(m, material, editable, MaterialContentWidth(material, m, container)) {
                    m.studyNavigationCurrent(navigationId)
                }
                vbind({
                    version()
                    m.studyTranscriptExpanded
                }) {
                    val transcript = m.audioTranscript(material) ?: return@vbind
                    View {
                        attr {
                            minHeight(44f)
                            marginTop(16f)
                            justifyContentCenter()
                            accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility(if (m.studyTranscriptExpanded) "收起听力原文" else "查看听力原文")
                        }
                        uiText(if (m.studyTranscriptExpanded) "收起听力原文" else "查看听力原文", 15f,
                            if (editable) Design.parent else Design.forest, true)
                        event { click { m.toggleStudyTranscript(navigationId); refresh() } }
                    }
                    if (m.studyTranscriptExpanded) {
                        selectableLearningText(state.selection) {
                            Text {
                                attr {
                                    text(transcript)
                                    fontSize(17f)
                                    lineSpacing(6f)
                                    color(if (editable) Design.parentInk else Design.ink)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The page width is the pager's pageViewWidth as adjusted by parentContentViewport for this
 * controller.
 */
private fun renderStudyMaterialPageWidth(controller: LearningController, container: ViewContainer<*, *>): Float {
    return parentContentViewport(controller, container.pager.pageData.pageViewWidth)
}

private fun renderStudyMaterialWide(controller: LearningController, container: ViewContainer<*, *>): Boolean {
    // The comparison is inclusive, so a page exactly 768 wide uses the wide layout.
    return renderStudyMaterialPageWidth(controller, container) >= 768f
}

internal fun renderStudyMaterialContentWidth(material: JSONObject, controller: LearningController, container: ViewContainer<*, *>): Float {
    val pageWidth = renderStudyMaterialPageWidth(controller, container)
    if (material.optString("kind") == "passage") {
        // For a passage, the page width is capped at 824, then a 64 gutter (wide) or 40 gutter
        // (narrow) is subtracted, and the result is floored at 0. Page 1000 gives 824 − 64 = 760;
        // page 500 gives 500 − 40 = 460; page 30 gives 0.
        return (Math.min(pageWidth, 824f) - if (renderStudyMaterialWide(controller, container)) 64f else 40f).coerceAtLeast(0f)
    }
    // For other kinds, 48 is subtracted, the result is capped at 712 and floored at 0. Page 1000
    // gives 712, page 600 gives 552, and page 40 gives 0.
    return pageWidth.let { (it - 48f).coerceAtMost(712f) }.coerceAtLeast(0f)
}

/*
 * Small pieces of the study menu: its plain text and section headings, the lesson detail line under
 * the heading, and the tappable entry that opens words, sentences, explanations or a material.
 */
/**
 * The lesson title without the unit and lesson-number prefix that the heading already shows; a
 * lesson outside every unit gives "", because its heading is its own title.
 */
internal fun studyLessonDetail(course: JSONObject, lesson: JSONObject): String {
    val id = lesson.optString("id")
    val unit = course.objects("units").firstOrNull { it.strings("lessonIDs").contains(id) } ?: return ""
    return directoryLessonDetail(unit.optString("title"), unit.strings("lessonIDs").indexOf(id) + 1, lesson.optString("title"))
}

private fun ViewContainer<*, *>.studyMenuText(text: String, size: Float = 15f) {
    Text {
        attr {
            text(text)
            fontSize(size)
            lineHeight(size * 1.6f)
            color(Design.soft)
        }
    }
}

private fun ViewContainer<*, *>.studyMenuHeading(text: String) {
    Text {
        attr {
            text(text)
            fontSize(19f)
            fontWeightBold()
            color(Design.ink)
            marginTop(24f)
            marginBottom(10f)
            accessibilityRole(AccessibilityRole.HEADER)
        }
    }
}

/**
 * A card row with the icon on a soft tint, the title and the subtitle; wide pages get a taller row.
 * top is the space above the card.
 */
private fun ViewContainer<*, *>.coursePracticeEntry(
    title: String,
    subtitle: String,
    icon: String,
    tint: Color,
    background: Color,
    wide: Boolean = false,
    top: Float = 0f,
    action: () -> Unit,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(top)
            marginBottom(12f)
            minHeight(if (wide) 84f else 72f)
            padding(14f)
            borderRadius(18f)
            backgroundColor(Color.WHITE)
            border(Border(0.5f, BorderStyle.SOLID, Design.line))
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("$title，$subtitle")
        }
        View {
            attr {
                size(44f, 44f)
                borderRadius(14f)
                allCenter()
                backgroundColor(background)
            }
            symbol(icon, 24f, tint)
        }
        View {
            attr {
                flex(1f)
                marginLeft(14f)
            }
            Text { attr { text(title); fontSize(17f); fontWeightBold(); color(Design.ink); lines(1) } }
            Text { attr { text(subtitle); fontSize(13f); color(Design.soft); marginTop(4f); lines(2) } }
        }
        event { click { action() } }
    }
}
