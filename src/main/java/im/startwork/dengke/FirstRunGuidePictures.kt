/*
 * The first-run guide's pictures that renderPicture and routerPicture call and that stood nowhere:
 * the points page, the App-lock page's still preview and its trial film, and one device card of
 * the router page. Like the other pictures they draw on a 390 by 400 board in design units, each
 * measure passed through GuidePicture.u, and add their parts with piece so that Show raises them.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

/** The points page. Its art is missing: a plain placeholder, one solid shape on the board. */
internal fun ViewContainer<*, *>.pointsPicture(board: GuidePicture) {
    board.piece(this, 95f, 80f, 0.1f) { placeholderShape(board) }
}

/** The App-lock page's still preview. Its art is missing: a plain placeholder, one solid shape. */
internal fun ViewContainer<*, *>.appLockPicture(board: GuidePicture) {
    board.piece(this, 95f, 80f, 0.1f) { placeholderShape(board) }
}

/**
 * The trial film of the App-lock page, hidden until it plays: the placeholder shape, the caption
 * from trialFilmCaptions and one pip a frame. The returned function shows the frame of that index
 * or, given null, hides the film again.
 */
internal fun ViewContainer<*, *>.appLockFilm(board: GuidePicture, tablet: Boolean): (Int?) -> Unit {
    val design = FirstRunGuideDesign
    var film: DivView? = null
    var caption: TextView? = null
    val pips = mutableListOf<DivView>()
    View {
        film = this
        attr {
            absolutePositionAllZero()
            opacity(0f)
        }
        // Not a piece: the guide hides every piece while the film plays.
        View {
            attr { positionAbsolute(); left(board.u(95f)); top(board.u(80f)) }
            placeholderShape(board)
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                top(board.u(344f))
                width(board.u(390f))
                alignItemsCenter()
            }
            Text {
                caption = this
                attr {
                    text("")
                    fontSize(board.u(14f))
                    color(design.pale)
                }
            }
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                top(board.u(370f))
                width(board.u(390f))
                flexDirectionRow()
                justifyContentCenter()
            }
            trialFilmCaptions.indices.forEach { index ->
                View {
                    pips.add(this)
                    attr {
                        size(board.u(18f), board.u(3f))
                        borderRadius(board.u(1.5f))
                        if (index > 0) marginLeft(board.u(6f))
                        pipStyle(index, null, design)
                    }
                }
            }
        }
    }
    return { index -> filmState(film, emptyList(), pips, caption, design, index) }
}

/** The placeholder of a missing picture: one solid square, 200 by 200, in the chip blue. */
private fun ViewContainer<*, *>.placeholderShape(board: GuidePicture) {
    View {
        attr {
            size(board.u(200f), board.u(200f))
            backgroundColor(FirstRunGuideDesign.chip)
        }
    }
}

/**
 * One device card of the router picture: the device's image, its name and its state, the state in
 * mint while the device is online.
 */
internal fun routerDeviceContent(
    online: Boolean,
    picture: GuidePicture,
    image: String,
    design: FirstRunGuideDesign,
    title: String,
    status: String,
    container: ViewContainer<*, *>,
) {
    container.View {
        attr {
            alignItemsCenter()
            padding(picture.u(12f), picture.u(10f), picture.u(12f), picture.u(10f))
            borderRadius(picture.u(18f))
            backgroundColor(design.glass)
            border(Border(1f, BorderStyle.SOLID, if (online) design.mint else design.glassLine))
        }
        symbol(image, picture.u(36f), if (online) design.pale else design.faint)
        Text {
            attr {
                text(title)
                fontSize(picture.u(14f))
                fontWeight600()
                color(Color(0xFFFFFFFFL))
                marginTop(picture.u(6f))
            }
        }
        Text {
            attr {
                text(status)
                fontSize(picture.u(12f))
                color(if (online) design.mint else design.soft)
                marginTop(picture.u(2f))
            }
        }
    }
}
