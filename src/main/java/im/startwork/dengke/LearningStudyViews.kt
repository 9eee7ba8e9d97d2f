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
                        attr(cardListAttr())
                        View {
                            // The same pan handler is passed into the card content along with this
                            // item's key.
                            buildCardContent(version, notice, panGesture, m, itemKey, this)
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
