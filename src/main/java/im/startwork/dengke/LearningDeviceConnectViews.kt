/*
 * Builds the router-binding section of a learning screen into any view container, using state read
 * from the controller m. A fixed intro line comes first. Below it is a bordered card with a header
 * row, three feature rows, a bind button and a link row. A compact second card appears only when
 * the app configuration's customDeviceEnrollment flag is true, and a note is appended when
 * routerConfigured is false. Every condition is evaluated once while this function runs, and all
 * click handlers go through the object held in m.parentDevices.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// 连接档：路由器卡 + 高级接入卡
internal fun ViewContainer<*, *>.renderDeviceConnect(m: LearningController) {
    // Read once into a local, so every click lambda below closes over this same object rather than
    // reading m.parentDevices again when tapped.
    val device = m.parentDevices

    // The intro text is inset 4 points on each side, and its line spacing of 3 keeps wrapped lines
    // readable at size 14.
    Text {
        attr {
            text("用兑兑题路由器管全家设备的上网。")
            fontSize(14f)
            color(Design.parentSoft)
            lineSpacing(3f)
            marginLeft(4f)
            marginRight(4f)
        }
    }

    // ── 路由器卡 ──
    View {
        // The bottom padding is 8 rather than the 18 used on the other sides, because the last row
        // in the card brings its own 44-point minimum height.
        attr {
            marginTop(16f)
            borderRadius(24f)
            border(Border(1.5f, BorderStyle.SOLID, Color(0x59414CA8L)))
            backgroundColor(Color.WHITE)
            paddingLeft(18f); paddingRight(18f); paddingTop(18f); paddingBottom(8f)
        }
        // The header row holds a 48-point glyph on the left and a text column on the right,
        // vertically centred against each other.
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            deviceGlyph(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFBElEQVR4nO2ajXXaSBSF71RgpYKwFSxbQZQKjCuIXIFxBcYVBFdguQLjChYqCKlg5QosKmC/yTiKfkADGPGr75x77pyT99C8GyRhgVFLLW1AHtqAPBxsQPP5vIt9QR1Jdm3pyMmSyMkyRYmkiTHGrreGQQcDoVxioaQe6mgzEkkjNCasF/xDGLR3COYbNkQB2iYp6hPUE74RBu2N92AGkjpqlkQcZ5OgDNo5BNPFvqNQu2Us6ZagpvhK7DwgwgklPaMA7YMUXRHSWCuw04AIJ5L0iFblJ4rl7lKWhMESAa/VkdSRo4siSX+jVbk2xsTyYNBOYCAbTCQ/ExSLOxEDpPjKcIwA66FI7iOCj5hjXONLMahx2PhA0h2q4xX12fAI/zAcMxQBSPqM6rg3xgy0BIMah83+h3W0nFs2OcS3DsfuYwNJF2gRCcf+C1+IQY3DJhMt/p+coZANTvHG4PhdbKzFIb0aYzpagkGNwwYHqp5iP1GPzSXaAewhwMaqXsjvzb5PMQsbHIhrDLLE4m3PxlK8FvousVDuTtWRkyXRH414rRe8Fl4rwAZyF3FLTF8fX4pBB8f7IDeojwK0CikaogeGTvGtcHABEU4Pe0QB2oQU3RJSrC1wUAERznesj7bBkJBu8Q9xMAERjn3XRNou9hpzjW+MQXuHcLrYD9QEV4Q0wjfiUAIaqPoxIM8EjeU0RZYuCuX0BS3j3tTcxn0YtHcIyA676B00Q30GjFUD/T0s1uIPgsf/DrIwZCzpG/rNBEUMl2gF6A+wWNIl+s0L/T18Yww6GBgylDtlpgw2wteG1+hhXbTxa+Q5qIAOkTYgD0cTEKdOgN2hSI6YU+gWb5RjCmiI3aA8D4TUxxvjmAJ6wwKUJyWgT3hjHFNAc6wCATU6Q6Mvvk3Ipw2oDvJpA6qDfNqA6iCfNqA6yKcNqA7yaQOqg3zagOogn8MMiH2Fck/sQrnHCAE6ZlI0RWPxzMl4fgazNCCCCbBH1EOnzAhdmyXfpS0MiHC62DPq6DxI5B7NTvECBhUgnAD7gTo6LxJJ/xBSimcYVICAnrEeOkdGBHSFZxQCIpxQ0r/onPlqchfuckADuad2ZWYoonGEHz3MGYmvptEFKnNvct+jlQMay93Sy1zRNMJPBmaN5O7SZSbGmFDvlAN6wwJUgIZC3SnArHZOO2+ZlHE/4b8oDE7THKtAQ6HuVGBc77zZwkK9t+GUYFzvvNnCQr234ZRgXO+82cJCvbchD+X2PL5DkRyx3F0gxSusW9807GeOVWA/2bzZwkK9tyEP5UPsBuV5oLyPV1i3vmnYj3febGGh3tuQh/I3LEB5CneBPOvWNw378c6bLSzUexvyUJ5iFyjPjPIAr7BufdOwH++82cJCvbchD+VD7AbleaC8j1dYt75p2I933mxhod5eCy5QAeoLdacAswbYGyozY1z7b78oDE7TWO3jjompedwxkPtToEyKIrlmuz5qmPMbNkQBKnNvah6YhWofuX41yx65WghphF2ic+TJGBMpx6KAAmyKPqNz4hV1CSjFMwyqQEhdbITOJaRX1COcKV7AoIUQUoDFOv3T7Qn1CSfFKxhUC0GFcj9cCMVbEF2gY2aGpmgsRDBj1eAN6NxpA/LQBuThf/bDHGfMjn5qAAAAAElFTkSuQmCC",
                48f
            )
            // flex(1f) gives the text column all the width left after the 48-point glyph and the
            // 12-point margin, so long titles wrap instead of overflowing the card.
            View {
                attr {
                    flex(1f)
                    marginLeft(12f)
                }
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Text {
                        attr {
                            text("兑兑题管控路由器")
                            fontSize(17f)
                            fontWeightBold()
                            color(Design.parentInk)
                        }
                    }
                    // This is a small pill badge with 7 points of horizontal and 2 points of
                    // vertical padding, placed 8 points after the title.
                    View {
                        attr {
                            paddingLeft(7f); paddingRight(7f); paddingTop(2f); paddingBottom(2f)
                            borderRadius(8f)
                            backgroundColor(Design.parent)
                            marginLeft(8f)
                        }
                        deviceText("推荐", 11f, Color.WHITE, true)
                    }
                }
                deviceText("最省事，管得也最牢", 13f, Design.parentSoft, marginTop = 4f)
            }
        }
        // 特性三条
        View {
            attr { marginTop(16f) }
            // The three strings render in list order, and the index from forEachIndexed is used
            // only for spacing.
            listOf(
                "自带上网管控，连上网后在 App 里确认绑定就能用",
                "全家设备都能管，新连上来的设备自动出现",
                "可设置重置后只允许原绑定家庭重新激活",
            ).forEachIndexed { i, item ->
                View {
                    attr {
                        flexDirectionRow()
                        // Aligning to the top keeps the 20-point icon level with the first line
                        // when an item wraps onto several lines.
                        alignItemsFlexStart()
                        // Only rows after the first get an 8-point top margin, so spacing appears
                        // between items and not above the first one. For example, indices 0, 1 and
                        // 2 get margins of 0, 8 and 8.
                        if (i > 0) {
                            marginTop(8f)
                        }
                    }
                    View {
                        attr {
                            // A radius of 10, half of the 20-point size, turns the box into a
                            // circle, and the 11-point icon is centred inside it.
                            size(20f, 20f)
                            borderRadius(10f)
                            backgroundColor(Design.parentMintSoft)
                            allCenter()
                            marginRight(8f)
                        }
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                            11f,
                            Design.parent
                        )
                    }
                    Text {
                        attr {
                            text(item)
                            fontSize(14f)
                            color(Design.parentInk)
                            lineSpacing(2f)
                            // flex(1f) lets the item text take the rest of the row after the
                            // 20-point icon and its 8-point margin.
                            flex(1f)
                        }
                    }
                }
            }
        }
        // 绑定按钮
        View {
            // Binding is allowed only when the router is configured and routerCenter is not busy.
            // For example, configured but busy gives false, so the button renders at 0.45 opacity
            // and taps do nothing.
            val canBind = m.routerConfigured && !m.routerCenter.busy
            attr {
                height(50f)
                marginTop(18f)
                borderRadius(14f)
                backgroundColor(Design.parentDeep)
                // The opacity only changes how the button looks. The canBind check in the click
                // handler is what actually blocks the action.
                opacity(if (canBind) 1f else 0.45f)
                allCenter()
                // The accessibility label repeats the visible text, so screen readers announce the
                // same words the user sees.
                accessibility("我有这台路由器，去绑定")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            Text {
                attr {
                    text("我有这台路由器，去绑定")
                    fontSize(16f)
                    fontWeight700()
                    color(Color.WHITE)
                }
            }
            // The handler checks the canBind value captured when the button was rendered, not the
            // state at the moment of the tap.
            event { click { if (canBind) device.find() } }
        }
        // 还没有？了解
        View {
            attr {
                marginTop(4f)
                // minHeight 44 keeps the row tall enough to tap even though its text and icon are
                // only 14 and 12 points.
                minHeight(44f)
                flexDirectionRow()
                allCenter()
                accessibility("还没有？了解这台路由器")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            deviceText("还没有？了解这台路由器", 14f, Design.parent, true)
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                12f,
                Design.parent
            )
            // Unlike the bind button, this click has no guard, so it calls shop() whether or not
            // the router is configured or busy.
            event { click { device.connections.shop() } }
        }
    }

    // ── 高级接入卡（开关开了才显示）──
    if (m.appConfiguration.customDeviceEnrollment) {
        // This card is built only when customDeviceEnrollment is true. When the flag is false,
        // nothing is added and the note below follows the router card directly.
        View {
            attr {
                marginTop(12f)
                borderRadius(18f)
                paddingLeft(18f); paddingRight(18f); paddingTop(14f); paddingBottom(14f)
                backgroundColor(Color.WHITE)
                // As a row, the text column flexes to fill the width and the 13-point icon sits at
                // the right edge, 10 points away.
                flexDirectionRow()
                alignItemsCenter()
                accessibility("高级：按协议接入自己的设备")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            View {
                attr {
                    flex(1f)
                    marginRight(10f)
                }
                Text {
                    attr {
                        text("高级：按协议接入自己的设备")
                        fontSize(15f)
                        fontWeight600()
                        color(Design.parentInk)
                    }
                }
                deviceText("需要外网服务器和开发能力，兑兑题只提供协议。", 13f, Design.parentSoft, marginTop = 3f)
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                13f,
                Design.parentFaint
            )
            // The whole card is the click target, and a tap calls hook() on the captured device
            // object with no further condition.
            event { click { device.connections.hook() } }
        }
    }

    // 路由器未配置时的说明
    if (!m.routerConfigured) {
        // The note is appended last, after both cards. It depends on the same routerConfigured
        // value as canBind, so it appears exactly when the bind button is dimmed for that reason.
        routerRuleNote("设备管理服务暂未开放，当前无法绑定路由器。")
    }
}

/** A text of the device connection cards; bold draws it at weight 600. */
internal fun ViewContainer<*, *>.deviceText(value: String, size: Float, tint: Color, bold: Boolean = false, marginTop: Float = 0f) {
    systemText(value, size, tint, weight = if (bold) 600 else 400).attr { if (marginTop > 0f) this.marginTop(marginTop) }
}
