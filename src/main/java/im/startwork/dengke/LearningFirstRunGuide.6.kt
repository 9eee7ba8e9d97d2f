/*
 * Draws part of a first-run guide picture with Kuikly views: a labelled router with antennas, a
 * body, two wires and two device cards, plus helpers that lay out and update a small film strip.
 * Each drawing measure is given in the board's own units and passed through the GuidePicture's u
 * before it reaches an attribute. Colors come from FirstRunGuideDesign, except for a few literal
 * colors. filmState expects the film and caption views to exist already and throws
 * UninitializedPropertyAccessException if either is null.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Places a small absolute bar near the bottom of its container; for example, a containerWidth of
 * 390 gives a left edge of u(162), with the bar u(52) wide and u(3) tall.
 */
private fun filmBar(
    picture: GuidePicture,
    containerWidth: Float,
    design: FirstRunGuideDesign,
    attr: DivAttr
) {
    attr.positionAbsolute()
    attr.left(picture.u((containerWidth - 66f) / 2f))
    attr.bottom(picture.u(8f))
    attr.width(picture.u(52f))
    attr.height(picture.u(3f))
    attr.borderRadius(picture.u(2f))
    attr.backgroundColor(design.pale)
}

// Shows the film only while a step is active, then highlights that step's dot, pip and caption.
private fun filmState(
    film: DivView?,
    dots: List<DivView>,
    pips: List<DivView>,
    caption: TextView?,
    design: FirstRunGuideDesign,
    index: Int?
) {
    (film ?: throw UninitializedPropertyAccessException("lateinit property film has not been initialized")).attr {
        // A null index fades the whole film to invisible, and a step index makes it fully opaque.
        opacity(if (index == null) 0f else 1f)
    }
    // The early return leaves the dots, pips and caption in whatever state they were last styled
    // while the film is hidden.
    if (index == null) return
    dots.forEachIndexed { itemIndex, dot -> dot.attr { dotStyle(itemIndex, index) } }
    pips.forEachIndexed { itemIndex, pip -> pip.attr { pipStyle(itemIndex, index, design) } }
    (caption ?: throw UninitializedPropertyAccessException("lateinit property caption has not been initialized")).attr {
        // The index must fall within trialFilmCaptions, or the list lookup throws
        // IndexOutOfBoundsException.
        text(trialFilmCaptions[index])
    }
}

/**
 * Only the dot whose position equals activeIndex is shown; a null activeIndex matches no dot, so
 * every dot is hidden.
 */
private fun DivAttr.dotStyle(index: Int, activeIndex: Int?) {
    opacity(if (activeIndex == index) 1f else 0f)
}

private fun DivAttr.pipStyle(
    index: Int,
    activeIndex: Int?,
    design: FirstRunGuideDesign
) {
    // The pip at the active position turns amber and every other pip stays glassLine; a null
    // activeIndex leaves all pips glassLine.
    backgroundColor(if (activeIndex == index) design.amber else design.glassLine)
}

/**
 * Builds the router scene on a 390-unit-wide board. The label text depends on canTryAppLock, and
 * each child is absolutely placed at fixed board coordinates.
 */
private fun ViewContainer<*, *>.routerPicture(
    board: GuidePicture,
    canTryAppLock: Boolean
) {
    val design = FirstRunGuideDesign
    // A full-width row at top u(18) centres its child, so the pill label sits in the horizontal
    // middle of the board.
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(board.u(18f))
            width(board.u(390f))
            alignItemsCenter()
        }
        View {
            attr {
                paddingLeft(board.u(14f))
                paddingRight(board.u(14f))
                paddingTop(board.u(6f))
                paddingBottom(board.u(6f))
                borderRadius(board.u(16f))
                backgroundColor(design.amber)
            }
            Text {
                attr {
                    text(
                        if (canTryAppLock) "选配硬件 · 需另外购买"
                        else "推荐搭配 · 需另外购买"
                    )
                    fontSize(board.u(14f))
                    fontWeight700()
                    color(design.ink)
                }
            }
        }
    }
    // The antennas stand at x 118 and 265 and tilt by -8 and +8 degrees, so they lean away from
    // each other.
    antenna(board, design, 118f, -8f)
    antenna(board, design, 265f, 8f)
    View {
        attr {
            positionAbsolute()
            left(board.u(85f))
            top(board.u(140f))
            // The body spans x 85 to 305, so it is centred on 195, which is half the 390-unit
            // board.
            size(board.u(220f), board.u(54f))
            borderRadius(board.u(18f))
            backgroundColor(Color(0xFFF4F7FB))
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(board.u(22f))
            paddingRight(board.u(22f))
            boxShadow(
                BoxShadow(
                    0f,
                    board.u(20f),
                    board.u(40f),
                    Color(0x73000000)
                )
            )
        }
        // Only the second and third dots get a u(8) left margin, which gives even gaps between the
        // three dots without adding space before the first.
        repeat(3) { index ->
            View {
                attr {
                    size(board.u(8f), board.u(8f))
                    borderRadius(board.u(4f))
                    backgroundColor(Color(0xFF2BA471))
                    if (index > 0) marginLeft(board.u(8f))
                }
            }
        }
        // This flexible spacer takes up the leftover width and pushes the label text against the
        // right padding.
        View { attr { flex(1f) } }
        Text {
            attr {
                text("兑兑题")
                fontSize(board.u(12f))
                fontWeight700()
                color(design.ink)
            }
        }
    }
    // The wires start at x 136 and 254, which is 195 minus and plus 59, at y 231. Their angles of
    // 134.1 and 45.9 add up to 180, so the two wires mirror each other.
    wire(board, 136f, 231f, 92f, 134.1f, design.mint, 2f)
    wire(board, 254f, 231f, 92f, 45.9f, Color(0x38FFFFFF), 1.5f)
    // The devices sit at x 100 and 290, 95 units either side of the centre line. The online device
    // uses scale 0.4 and the offline one uses 0.7.
    device(
        board,
        design,
        x = 100f,
        scale = 0.4f,
        image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEE0lEQVR4nO2bgW3bZhCF7yYwM0EzgjtBlQlqTxBmgrgT1N7AnUDkBNEGlSeoRkgmMD2B+11U/DBpUS+NSAE+6QMe3gG5E/UeYhswZLczezkXJDgXJJisoOfn5wr7E9W2pXH3P/BZmfu5UxZ0j31GL4k3+wmfDZ67xGrr8xfPvcEPxtEk8EYfsQoNma0knrmrnKDjme/wg3E0CbzZDrtAu5i8JJ43Vk7wxPMq/GAcTQJv+B77jMaYrCSeta+c4M7db20CHE0Gb7wxs49ojINL4hlLrLZxWnevbSIcTQoBGpupJF57idU2TusTlhM4mhyCNDZxSbzmEqttnNYnLidwNAsEamyiknitJVbbOK3PUE7gaDYI1tiBJfEaS6y2cVqfqZzA0awQsLGfLInbJVbbOK3PXE7g6CgQuLEfLIndJVbbOK0foZzA0dEgeGOiJNtS2zitH6mc4KgFBT9Q0j5aP2I5gSyIQAsz+w0tzOwSVegt06ENWpvZg7uvbQ+jBVFMhS3RFcrMCn1y9w5/xc6CKOcS+4Le22nw1cyuKWmD93DUg3Iq7B/03k6Lr2b2KyV1eMFRDwr6gl2hU2RFQdd4oVcQ5SzM7G90ynzwF9+4hwXd2vYX4EOe0A2Khjv8TUPO2szu0QUacucvftk2LGht2x/pQ645WuFpIGtt25/SQx7cfWH/MSzoEatQDw56exkga+SMvEM64r7Dv9MLztEz9goOentZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgP0Ou0A92O/tZYCsFfaIhjwRN/7tO73gHK3t/BnFB9/zGcVb2/0p1w7Vtj2O+U1Dzo/YParQkDvf8ynXhZ0/J/3Bxz4nHVDSCvsdnSKtD/7caldBFbZBv6BT4hu6pKAOLzh6BSVdYit0KiV9Q1eUs8F7ONoJJVVYY/m/3Fp0Qzkd/gpHe6GohW3/2nBh/BdEF+gt84Q2aG2IYta2B1nQqXMuSHAuSPAvoYobZ0M8P9EAAAAASUVORK5CYII=",
        title = "客厅电视",
        status = "还剩 18 分钟",
        online = true
    )
    device(
        board,
        design,
        x = 290f,
        scale = 0.7f,
        image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAD70lEQVR4nO2c7U0bYRCE963AlwpCCU4FcSoIVBCnAtwBpgNTQaAC3EFMBXEJUAHnCpxndX/MoXhfjyOxhnuk1SIxnhmWLyHZFBvYy3CggOFAAfKBttvtxMy+MhMzGzMNk4mWWTMrM3sopaxM4OADcZiG9Ys5Z06JJfOzlNKyqznoQBxnzLpnzuw0eTSzC460ZldRmCo4TsP6w5zZafNoZl84UssOKUwVHOiedc68B5Yc6IIdUnUgjjMxs9/Me+JbqfjBXXuguZldMX02zIzxz0jLTgW9p2a2YEZMn+tSylwCag+0su5Xep8LQpbstNB9at1v3T4PpZSJBdQe6JnVMC8goOrxbwndvbf379NS/xN7L1UfICFb1isIqHr8W0N9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDMkB9uX8ocPCXAzJAfbl/KHDwlwMyQH25fyhw8JcDasDen8t8xUyt49a6Z8K37KPBf8t6Bf5h/1Dg4C8H1ID9gnXJ7HKD/Yx9NPjL/UOBg78cUAP2z6yG2aXqmfA14C/3DwUO/nJADdi3rBGzywb7hn00+Mv9Q4GDvxxQA/YL1iWzyw32M/bR4C/3DwUO/nJALUQsWFPruDWzOfYt+2jwlvuHAgd/OSAD1Jf7hwIHfzkgA9SX+4cCB385IAPUl/uHAgd//1kwYl6Af9Xj3xK6N6xnps+G+v6+vVR9gISsbHhJ5r8hZG7dnwJ9WmZqXZi/nQp6/2AtmIbpc13+44t6Jza8LHw/HGnJ+s68B+5KKVOr4JADNaw185k5ZZ6YMQdq2SGFqYYjjVlL5lSP9MScc5w1u4rCHARHali3dnrfbnfMjOO07GoKI8GhJtb9c6WJ8SXLjJhMbJg1szKGw6xMQD7QR2E4UMBwoIC/bY8mZyJ3QHIAAAAASUVORK5CYII=",
        title = "孩子的平板",
        status = "已断网",
        online = false
    )
}

/**
 * Adds one absolutely placed view per call and leaves all of its layout to wireStyle.
 */
private fun ViewContainer<*, *>.wire(
    picture: GuidePicture,
    x: Float,
    y: Float,
    length: Float,
    angle: Float,
    color: Color,
    thickness: Float
) {
    View {
        attr {
            wireStyle(picture, x, y, length, thickness, color, angle)
        }
    }
}

private fun DivAttr.wireStyle(
    picture: GuidePicture,
    x: Float,
    y: Float,
    length: Float,
    thickness: Float,
    color: Color,
    angle: Float
) {
    positionAbsolute()
    // Subtracting half the length puts x at the horizontal middle of the unrotated bar; for
    // example, x 136 with length 92 gives a left edge of u(90).
    left(picture.u(x - length / 2f))
    top(picture.u(y))
    // Thickness is used raw here and in the radius, unlike the other measures. A radius of half
    // the thickness rounds both ends of the bar fully.
    size(picture.u(length), thickness)
    borderRadius(thickness / 2f)
    backgroundColor(color)
    transform(Rotate(angle))
}

private fun ViewContainer<*, *>.antenna(
    picture: GuidePicture,
    design: FirstRunGuideDesign,
    x: Float,
    angle: Float
) {
    View {
        attr {
            positionAbsolute()
            left(picture.u(x))
            top(picture.u(74f))
            size(picture.u(7f), picture.u(76f))
            borderRadius(picture.u(4f))
            backgroundColor(design.pale)
            // Anchor(0.5f, 1f) puts the transform origin at the bottom middle, so the rotation
            // swings the top while the base stays put. The Scale of 1 and zero Translate leave
            // size and position unchanged.
            transform(Rotate(angle), Scale(1f, 1f), Translate(0f, 0f), Anchor(0.5f, 1f))
        }
    }
}

private fun ViewContainer<*, *>.device(
    picture: GuidePicture,
    design: FirstRunGuideDesign,
    x: Float,
    scale: Float,
    image: String,
    title: String,
    status: String,
    online: Boolean
) {
    // The piece receives x minus 70, which is half of the 140f also passed, so the device at x 100
    // is given 30. Its content lambda builds the card from the online flag, image, title and
    // status.
    picture.piece(this, x - 70f, 262f, scale, 0f, 140f) {
        routerDeviceContent(online, picture, image, design, title, status, this)
    }
}
