/*
 * Draws a two-card picture for a first-run guide onto a GuidePicture board, then hands the board
 * its play and stop callbacks. Each card is built by pictureCard, and its body is made of
 * absolutely placed views whose positions and sizes all go through board.u. Three views are
 * captured in Ref holders while the tree is built, so the play closure can reach them later. play
 * passes those holders, the board, this container and its argument on to playPictureAnimation.
 * stop and play share one counter, and stop only increments it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.jvm.internal.Ref

private fun ViewContainer<*, *>.setupPicture(board: GuidePicture) {
    val design = FirstRunGuideDesign
    // Ref.ObjectRef holders start empty. The View builders below fill them, so they stay empty
    // until setupPicture has built the views, and the play closure captures the holders rather
    // than the views.
    val handleRef = Ref.ObjectRef<DivView>()
    val dotRef = Ref.ObjectRef<DivView>()
    val knobRef = Ref.ObjectRef<DivView>()
    pictureCard(
        board,
        design,
        24f,
        1,
        "\u63D2\u4E0A\u7535\u6E90",
        "\u5BB6\u91CC\u4EFB\u610F\u63D2\u5EA7",
    ) {
        // A pictureBox 2 units wide and 106 tall at x 113, which draws a thin vertical bar.
        pictureBox(board, 113f, 12f, 2f, 106f, Color(0x52FFFFFF))
        View {
            attr {
                positionAbsolute()
                left(board.u(100f))
                top(board.u(44f))
                size(board.u(14f), board.u(34f))
                borderRadius(board.u(3f))
                backgroundColor(Color(0x14FFFFFF))
                border(Border(1.8f, BorderStyle.SOLID, Color(0xFFFFFFFF)))
            }
        }
        View {
            // handleRef and this view are passed to pictureRefView, which does the rest of this
            // view's setup.
            pictureRefView(handleRef, design, board, this)
        }
        View {
            attr {
                positionAbsolute()
                left(board.u(14f))
                top(board.u(80f))
                size(board.u(3f), board.u(20f))
                borderRadius(board.u(1.5f))
                backgroundColor(design.pale)
                // Scale(1, 1) and Translate(0, 0) change nothing, so only the -11 degree rotation
                // applies. Anchor(0.5, 1) pivots the bar around its bottom centre. The next view
                // uses the same values with +11 degrees, so the two bars tilt in opposite
                // directions.
                transform(
                    Rotate(-11f),
                    Scale(1f, 1f),
                    Translate(0f, 0f),
                    Anchor(0.5f, 1f),
                )
            }
        }
        View {
            attr {
                positionAbsolute()
                left(board.u(45f))
                top(board.u(80f))
                size(board.u(3f), board.u(20f))
                borderRadius(board.u(1.5f))
                backgroundColor(design.pale)
                transform(
                    Rotate(11f),
                    Scale(1f, 1f),
                    Translate(0f, 0f),
                    Anchor(0.5f, 1f),
                )
            }
        }
        View {
            attr {
                positionAbsolute()
                left(board.u(6f))
                top(board.u(98f))
                size(board.u(50f), board.u(18f))
                borderRadius(board.u(6f))
                backgroundColor(Color(0xFFF4F7FB))
                flexDirectionRow()
                alignItemsCenter()
                paddingLeft(board.u(8f))
            }
            // Draws two small dots in a row. Only the second one (it == 1) gets a 3-unit left
            // margin, so the first sits right at the 8-unit row padding.
            repeat(2) {
                View {
                    attr {
                        size(board.u(4f), board.u(4f))
                        borderRadius(board.u(2f))
                        backgroundColor(Color(0xFF2BA471))
                        if (it > 0) {
                            marginLeft(board.u(3f))
                        }
                    }
                }
            }
        }
    }
    // This card passes 203f and 2 where the first card passes 24f and 1, and it reuses the same
    // design.
    pictureCard(
        board,
        design,
        203f,
        2,
        "\u8FDE\u4E0A\u5BB6\u91CC Wi-Fi",
        "\u624B\u673A\u4E0A\u8DDF\u7740\u63D0\u793A\u70B9\u51E0\u4E0B",
    ) {
        // Outlined frame 54 by 116 units at (38, 6), with rounded corners of radius 11.
        View {
            attr {
                positionAbsolute()
                left(board.u(38f))
                top(board.u(6f))
                size(board.u(54f), board.u(116f))
                borderRadius(board.u(11f))
                backgroundColor(Color(0x0FFFFFFF))
                border(Border(1.8f, BorderStyle.SOLID, Color(0xFFFFFFFF)))
            }
        }
        pictureBox(board, 58f, 13f, 14f, 2f, Color(0x66FFFFFF), 1f)
        // The three 38 by 13 rows sit at y 28, 49 and 70, 21 units apart. Only the middle one,
        // built next, has an amber border, an icon and a bar.
        pictureBox(board, 46f, 28f, 38f, 13f, Color(0x1FFFFFFF), 4f)
        View {
            attr {
                positionAbsolute()
                left(board.u(46f))
                top(board.u(49f))
                size(board.u(38f), board.u(13f))
                borderRadius(board.u(4f))
                backgroundColor(Color(0x38FFB547))
                border(Border(1.4f, BorderStyle.SOLID, design.amber))
                flexDirectionRow()
                alignItemsCenter()
                paddingLeft(board.u(3f))
            }
            // Draws the embedded PNG icon at 8 units, passing design.amber along with it.
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAklEQVR4nO2Y8VWjWByF76tg2Aqkg8EKZCoYtgKxAmMFGyuYWIFYgVjBYgViB6SCxQrc7+3LOjGaPCCQ4Dl853znzh/y+L0bAmGMJnYyFeRhKsjDVJCHqSAPU0EepoI8TAV5mAryMBXkYSrIw1SQh4MV9Pr6GhDf0WaEllBOSyinpZLTUmKNlhJrfDbG2Bwcg4NBKWdELCnBCPukxBwLynokB8Fgb1BIKMmWkmAsd7UcghoLucIejTGVeqKXgigmlvQXxhoHhaRrY0yhPdmroBEWs0mhPYvqVNAXKGaTQh2LalUQxZwTqboXs8RypaXGEi0VG6gEnCeUFMoRYYCWaOUJdqFQy6IMemHggLjFBNvwgoWcOYNV6gHmCeVmieX8hm3IJF0xT03uxFsQw0TEPYZqxhJzKwMUOgDMGMsVZj3BJpR4YYyxuRWDW+HEl8QCm7DEOSfMdESYORVzqFlRNdorKdMWDH6AkwTELSboY4lHL2YT9pCKudSsqEyuqJp8h8F3sHBE3GOo3SxxdMVswn5SMaf8RZV4YTa+cgbfYLGIeEIfNyw0I78M7G1BXOIuavxh1kraLOiJiHAb9qmUskBOfjnYX0Jk2v3UK9nfKfkfmwW9Ett4xoSDK31h2GIonrD4HT+FPb718vYPCwcXci+bm/T2leIcoaSfGKyM0BLKaanktJRYY6UeX0SZY0Fc4iaPxphYKwy+wUERUej3JfiCKQfkZGdY15aeYKzfhXSlxELSnVm7V3SBuRIi0/v9xuvrvivIwkEBkaAl549rsjWsE8q9ryUY4BDUmOO16XhlMWdAJGj5sN8PBe3L6oS/MNVhybTlt8w+9FbQqphLnGGAx6DGBd70VVQvBVFOKnfVBDgGaryipEx7sndBlGPvM3O14xkLuSdTiZaKDVUC1gwlhXJEGIqbp3Y8mrcwZ81rsjMGO8EmAuIWE2zCAxZyN8JKHeCcodz5YrmfCk3I8cJ0/Mp1Kmg16D1G6OMO7SdZqUdWM8wlnaOPEv/sMoPBVjBYRPyNAe7iDnsvZhPmCcV55C+qxh9m7TdOEwy2goFy4iduY4kpgxQ6IMwVyz3qT3AbD8yVkI0x2AoGeSW28YgJQ9TkwWG0gMjxDD+F2QzRmFZ/bGGIkviOm9wZY1KNAGbM9PlX7pkZI7IxXQqK5T6lb2h5wRknzjQimDOV+9G4PmfCnIVa0LogCycPxX1GjoyTVhohfczZqaA+WA1/hgkGGMppqeSsMcdH02FzfWDwoFDMOTHDCNtQ4oKi7siDYfAgUEws98s71H7Yoq4oqtABMDg4lGOLSdUv9p5yQQ6KwcGgmIC4x1jDUMi9QtTkIAxd0BMR4ZCUFHRKDsJgBVFOKnfP2cUS85UVG60EHBtKCuWecNYT3IW9inKydwwOApucy/2f9Gcscc6mMjWAtVLx99pe1LUxZq4BMDgIbCoi7FdskwdM2VBNNob1AiLT5y/Kp6xXkr0zWEEWNjUjfuH/XJs9P2nWnOv9lXnFmgtyEAYtyMKGAiJCezOtyb0ZYs1tDF7QV2cqyMNUkIepIA+jKGh107VPplSOTO6JV5NHZSwFLYhLXOeGgmbkURlLQf8QAa5TU9Af5FEZS0E18Q3XeaGggDwqYyloQVziOjcUNCOPyigKsqxKSuXIxMspBdXkURlNQWNlKsjDVJCHqSAPU0EepoI8TAV5mAryMBXk4V+jpspYRo8arQAAAABJRU5ErkJggg==",
                board.u(8f),
                design.amber,
            )
            View {
                attr {
                    size(board.u(16f), board.u(2f))
                    borderRadius(board.u(1f))
                    backgroundColor(design.amber)
                    marginLeft(board.u(4f))
                }
            }
        }
        pictureBox(board, 46f, 70f, 38f, 13f, Color(0x1FFFFFFF), 4f)
        // knobRef captures this ring. It is a 12-unit circle (radius 6) at (66, 50), so its centre
        // is at (72, 56). Its opacity starts at 0, so it is invisible until something raises it.
        View {
            knobRef.element = this
            attr {
                positionAbsolute()
                left(board.u(66f))
                top(board.u(50f))
                size(board.u(12f), board.u(12f))
                borderRadius(board.u(6f))
                opacity(0f)
                border(Border(1.5f, BorderStyle.SOLID, Color(0xFFFFFFFF)))
            }
        }
        View {
            // The dot is 11 units with radius 5.5 at (66.5, 50.5), so its centre is also (72, 56)
            // and it sits exactly inside the knob ring. Like the ring, it starts at opacity 0.
            dotRef.element = this
            attr {
                positionAbsolute()
                left(board.u(66.5f))
                top(board.u(50.5f))
                size(board.u(11f), board.u(11f))
                borderRadius(board.u(5.5f))
                backgroundColor(Color(0xFFFFFFFF))
                opacity(0f)
            }
        }
    }
    // A full-width caption strip at y 312 and u(390) wide. alignItemsCenter centres the text
    // horizontally inside it.
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(board.u(312f))
            width(board.u(390f))
            alignItemsCenter()
        }
        Text {
            attr {
                text("之后电视、平板改连它的 Wi-Fi，就归它管")
                fontSize(board.u(13f))
                color(design.soft)
            }
        }
    }
    // This single IntRef is captured by both closures. Every stop call increments it, and play
    // hands the same object to playPictureAnimation, so both see the current count.
    val stopCount = Ref.IntRef()
    board.stop = {
        stopCount.element++
    }
    board.play = {
        playPictureAnimation(stopCount, dotRef, board, handleRef, knobRef, this, it)
    }
}

/**
 * Draws one absolutely positioned plain rectangle. x, y, width, height and radius are all in board
 * units and each is converted through board.u. If no radius is given, it defaults to 0f.
 */
private fun ViewContainer<*, *>.pictureBox(
    board: GuidePicture,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    color: Color,
    radius: Float = 0f,
) {
    View {
        attr {
            positionAbsolute()
            left(board.u(x))
            top(board.u(y))
            size(board.u(width), board.u(height))
            borderRadius(board.u(radius))
            backgroundColor(color)
        }
    }
}
