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

/**
 * The points page: a finished task earns points, and the points turn into play time. The ring
 * behind the points badge is the picture's pulse.
 */
internal fun ViewContainer<*, *>.pointsPicture(board: GuidePicture) {
    val design = FirstRunGuideDesign
    board.piece(this, 24f, 60f, 0.1f, rotate = -3f, width = 220f) {
        View {
            attr {
                padding(board.u(18f), board.u(20f), board.u(18f), board.u(20f))
                borderRadius(board.u(22f))
                backgroundColor(design.glass)
                border(Border(1f, BorderStyle.SOLID, design.glassLine))
            }
            Text {
                attr {
                    text("做完今天的题")
                    fontSize(board.u(15f))
                    color(design.pale)
                }
            }
            Text {
                attr {
                    text("+10 积分")
                    fontSize(board.u(30f))
                    fontWeight700()
                    color(design.amber)
                    marginTop(board.u(6f))
                }
            }
        }
    }
    View {
        board.pulse = this
        attr {
            positionAbsolute()
            left(board.u(272f))
            top(board.u(74f))
            size(board.u(72f), board.u(72f))
            borderRadius(board.u(36f))
            border(Border(2f, BorderStyle.SOLID, design.amber))
            opacity(0.8f)
        }
    }
    board.piece(this, 272f, 74f, 0.4f) {
        View {
            attr {
                size(board.u(72f), board.u(72f))
                borderRadius(board.u(36f))
                backgroundColor(design.amber)
                allCenter()
            }
            Text {
                attr {
                    text("积分")
                    fontSize(board.u(17f))
                    fontWeight700()
                    color(design.ink)
                }
            }
        }
    }
    board.piece(this, 48f, 200f, 0.7f, rotate = 2f, width = 318f) {
        View {
            attr {
                padding(board.u(22f), board.u(24f), board.u(22f), board.u(24f))
                borderRadius(board.u(26f))
                backgroundColor(Color(0xFFFFFFFFL))
            }
            Text {
                attr {
                    text("积分换时间")
                    fontSize(board.u(13f))
                    color(design.cardSoft)
                }
            }
            Text {
                attr {
                    text("游戏、电视")
                    fontSize(board.u(28f))
                    lineHeight(board.u(37f))
                    fontWeight700()
                    color(design.ink)
                    marginTop(board.u(6f))
                }
            }
            Text {
                attr {
                    text("多少分钟，由家长来定")
                    fontSize(board.u(15f))
                    color(design.cardSoft)
                    marginTop(board.u(4f))
                }
            }
        }
    }
}

/**
 * The App-lock page's still preview: a device with a few Apps, one of them locked, and the rule
 * beside it.
 */
internal fun ViewContainer<*, *>.appLockPicture(board: GuidePicture) {
    val design = FirstRunGuideDesign
    board.piece(this, 95f, 30f, 0.1f, width = 200f) {
        View {
            attr {
                height(board.u(320f))
                borderRadius(board.u(28f))
                backgroundColor(design.glass)
                border(Border(1.5f, BorderStyle.SOLID, design.glassLine))
                padding(board.u(36f), board.u(22f), board.u(22f), board.u(22f))
            }
            appGrid(board, locked = 4)
        }
    }
    board.piece(this, 214f, 268f, 0.7f, rotate = 6f) {
        View {
            attr {
                padding(board.u(8f), board.u(14f), board.u(8f), board.u(14f))
                borderRadius(board.u(16f))
                backgroundColor(design.amber)
            }
            Text {
                attr {
                    text("到点自动锁上")
                    fontSize(board.u(14f))
                    fontWeight700()
                    color(design.ink)
                }
            }
        }
    }
}

/**
 * The trial film of the App-lock page, hidden until it plays. The returned function shows the
 * frame of that index (its caption from trialFilmCaptions, its marker and its pip) or, given null,
 * hides the film again.
 */
internal fun ViewContainer<*, *>.appLockFilm(board: GuidePicture, tablet: Boolean): (Int?) -> Unit {
    val design = FirstRunGuideDesign
    var film: DivView? = null
    var caption: TextView? = null
    val dots = mutableListOf<DivView>()
    val pips = mutableListOf<DivView>()
    // A tablet gets a wider screen than a phone; both are centred on the board.
    val screenWidth = if (tablet) 300f else 200f
    val screenLeft = (390f - screenWidth) / 2f
    View {
        film = this
        attr {
            absolutePositionAllZero()
            opacity(0f)
        }
        View {
            attr {
                positionAbsolute()
                left(board.u(screenLeft))
                top(board.u(16f))
                size(board.u(screenWidth), board.u(320f))
                borderRadius(board.u(28f))
                backgroundColor(design.glass)
                border(Border(1.5f, BorderStyle.SOLID, design.glassLine))
                padding(board.u(36f), board.u(22f), board.u(22f), board.u(22f))
            }
            appGrid(board, locked = 4)
        }
        // One marker per frame: swipe up from the bottom, tap the chosen App, the lock notice,
        // tap the guide's own App.
        // Tile centres of appGrid: columns 44 + gap apart from screenLeft + 44, rows 66 apart from 74.
        val gap = (screenWidth - 44f - 3f * 44f) / 2f
        filmMarker(board, dots, screenLeft + screenWidth / 2f, 312f)
        filmMarker(board, dots, screenLeft + 44f + 44f + gap, 140f)
        View {
            dots.add(this)
            attr {
                positionAbsolute()
                left(board.u(screenLeft + 16f))
                top(board.u(150f))
                width(board.u(screenWidth - 32f))
                padding(board.u(14f), board.u(12f), board.u(14f), board.u(12f))
                borderRadius(board.u(16f))
                backgroundColor(Color(0xFFFFFFFFL))
                alignItemsCenter()
                opacity(0f)
            }
            Text {
                attr {
                    text("已锁定")
                    fontSize(board.u(16f))
                    fontWeight700()
                    color(design.ink)
                }
            }
            Text {
                attr {
                    text("换了时间才能打开")
                    fontSize(board.u(12f))
                    color(design.cardSoft)
                    marginTop(board.u(4f))
                }
            }
        }
        filmMarker(board, dots, screenLeft + 44f, 74f)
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
        View { attr { filmBar(board, 390f, design, this) } }
    }
    return { index -> filmState(film, dots, pips, caption, design, index) }
}

/** A round tap marker centred on (x, y), hidden until its frame shows. */
private fun ViewContainer<*, *>.filmMarker(board: GuidePicture, dots: MutableList<DivView>, x: Float, y: Float) {
    View {
        dots.add(this)
        attr {
            positionAbsolute()
            left(board.u(x - 14f))
            top(board.u(y - 14f))
            size(board.u(28f), board.u(28f))
            borderRadius(board.u(14f))
            backgroundColor(Color(0x66FFFFFF))
            border(Border(2f, BorderStyle.SOLID, Color(0xFFFFFFFFL)))
            dotStyle(dots.size - 1, null)
        }
    }
}

/** Three rows of three App tiles; the tile at [locked] carries a lock badge, the first one is the guide's own App. */
private fun ViewContainer<*, *>.appGrid(board: GuidePicture, locked: Int) {
    val design = FirstRunGuideDesign
    repeat(3) { row ->
        View {
            attr {
                flexDirectionRow()
                justifyContentSpaceBetween()
                if (row > 0) marginTop(board.u(22f))
            }
            repeat(3) { column ->
                val index = row * 3 + column
                View {
                    attr {
                        size(board.u(44f), board.u(44f))
                        borderRadius(board.u(12f))
                        backgroundColor(if (index == 0) design.mint else if (index == locked) design.chip else Color(0x29FFFFFF))
                        allCenter()
                    }
                    if (index == 0 || index == locked) {
                        Text {
                            attr {
                                text(if (index == 0) "兑" else "锁")
                                fontSize(board.u(16f))
                                fontWeight700()
                                color(if (index == 0) design.ink else design.amber)
                            }
                        }
                    }
                }
            }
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
