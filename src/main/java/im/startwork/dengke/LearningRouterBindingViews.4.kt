/*
 * Builds the reusable pieces of the router binding screens as private extension functions on
 * ViewContainer, so each call appends its views as children of the container it runs in. Callers
 * own all state: inputs show the value passed in and report edits through a callback, and rows and
 * buttons only invoke the lambdas they are given. Colours and sizes come from Design, row and
 * button labels go through routerRuleText, and icons go through symbol. Call order inside a
 * container decides visual order.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// Binding helpers that build the heading, card, input, choice row,
// primary button and Wi-Fi permission card of the learning router views.
private fun ViewContainer<*, *>.bindingHeading(title: String, detail: String) {
    // Title and detail are sibling texts appended in order. The 28 top margin separates the
    // heading from what precedes it, and the 20 bottom margin on the detail separates it from what
    // follows.
    Text {
        attr {
            text(title)
            fontSize(26f)
            fontWeightBold()
            color(Design.parentInk)
            marginTop(28f)
        }
    }
    Text {
        attr {
            text(detail)
            fontSize(14f)
            color(Design.parentSoft)
            lineSpacing(3f)
            marginTop(6f)
            marginBottom(20f)
        }
    }
}

private fun ViewContainer<*, *>.bindingCard(content: ViewContainer<*, *>.() -> Unit) {
    View {
        attr {
            borderRadius(22f)
            // Clipping with overflow makes children respect the 22 corner radius, so content drawn
            // edge to edge stays inside the rounded corners.
            overflow(true)
            backgroundColor(Color.WHITE)
        }
        // The caller's builder runs with the card as receiver, so every view it creates becomes a
        // child of the card.
        content()
    }
}

private fun ViewContainer<*, *>.bindingInput(
    label: String,
    value: String,
    secret: Boolean,
    enabled: Boolean,
    edit: (String) -> Unit,
) {
    Input {
        attr {
            height(52f)
            marginLeft(16f)
            marginRight(16f)
            // The field is driven by the caller. It shows value as given, and edit receives the
            // whole new text on each change, so the caller must store that text for the next build
            // to keep it.
            text(value)
            placeholder(label)
            fontSize(16f)
            color(Design.parentInk)
            // When enabled is false the field still shows its value but cannot be edited. The
            // secret flag only switches the keyboard to its password type.
            editable(enabled)
            if (secret) keyboardTypePassword()
            returnKeyTypeDone()
            // The label serves as both placeholder and accessibility label, so screen readers
            // still announce it once text is present.
            accessibility(label)
        }
        event { textDidChange { edit(it.text) } }
    }
}

private fun ViewContainer<*, *>.bindingChoice(title: String, detail: String, icon: String, action: () -> Unit) {
    // The whole row is one button. The click on the outer view fires action wherever the row is
    // tapped, and the title is its accessibility label.
    View {
        attr {
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(12f)
            paddingBottom(12f)
            flexDirectionRow()
            alignItemsCenter()
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr {
                size(40f, 40f)
                borderRadius(12f)
                backgroundColor(Design.parentPaper)
                allCenter()
                marginRight(12f)
            }
            symbol(icon, 17f, Design.parentSoft)
        }
        // flex(1f) lets the text column take all the width left over by the fixed 40-point icon
        // tile, which keeps the trailing symbol at the right edge.
        View {
            attr {
                flex(1f)
                marginRight(12f)
            }
            routerRuleText(title, 15.5f, Design.parentInk, true)
            Text {
                attr {
                    text(detail)
                    fontSize(12.5f)
                    color(Design.parentSoft)
                    marginTop(2f)
                }
            }
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            13f,
            Design.parentFaint,
        )
        event { click { action() } }
    }
}

private fun ViewContainer<*, *>.bindingPrimary(title: String, enabled: Boolean, action: () -> Unit) {
    View {
        attr {
            height(54f)
            borderRadius(16f)
            paddingLeft(12f)
            paddingRight(12f)
            allCenter()
            // The disabled state changes three things together: the background, the label colour
            // (to Design.parentFaint) and the absence of any click handler.
            backgroundColor(if (enabled) Design.parentDeep else Color(0x141A1F36))
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
            // The custom prop carries !enabled next to the button role, so enabled=false sets it
            // to true.
            setProp("dengkeAccessibilityDisabled", !enabled)
        }
        routerRuleText(title, 16f, if (enabled) Color.WHITE else Design.parentFaint, true)
        // The handler is registered only when enabled is true, so with enabled=false taps never
        // reach action.
        if (enabled) event { click { action() } }
    }
}

private fun ViewContainer<*, *>.bindingWiFiPermissionCard(allow: () -> Unit) {
    View {
        attr {
            marginTop(12f)
            padding(18f)
            borderRadius(22f)
            backgroundColor(Color.WHITE)
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            View {
                attr {
                    size(40f, 40f)
                    borderRadius(12f)
                    backgroundColor(Design.sunSoft)
                    allCenter()
                    marginRight(14f)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAklEQVR4nO2Y8VWjWByF76tg2Aqkg8EKZCoYtgKxAmMFGyuYWIFYgVjBYgViB6SCxQrc7+3LOjGaPCCQ4Dl853znzh/y+L0bAmGMJnYyFeRhKsjDVJCHqSAPU0EepoI8TAV5mAryMBXkYSrIw1SQh4MV9Pr6GhDf0WaEllBOSyinpZLTUmKNlhJrfDbG2Bwcg4NBKWdELCnBCPukxBwLynokB8Fgb1BIKMmWkmAsd7UcghoLucIejTGVeqKXgigmlvQXxhoHhaRrY0yhPdmroBEWs0mhPYvqVNAXKGaTQh2LalUQxZwTqboXs8RypaXGEi0VG6gEnCeUFMoRYYCWaOUJdqFQy6IMemHggLjFBNvwgoWcOYNV6gHmCeVmieX8hm3IJF0xT03uxFsQw0TEPYZqxhJzKwMUOgDMGMsVZj3BJpR4YYyxuRWDW+HEl8QCm7DEOSfMdESYORVzqFlRNdorKdMWDH6AkwTELSboY4lHL2YT9pCKudSsqEyuqJp8h8F3sHBE3GOo3SxxdMVswn5SMaf8RZV4YTa+cgbfYLGIeEIfNyw0I78M7G1BXOIuavxh1kraLOiJiHAb9qmUskBOfjnYX0Jk2v3UK9nfKfkfmwW9Ett4xoSDK31h2GIonrD4HT+FPb718vYPCwcXci+bm/T2leIcoaSfGKyM0BLKaanktJRYY6UeX0SZY0Fc4iaPxphYKwy+wUERUej3JfiCKQfkZGdY15aeYKzfhXSlxELSnVm7V3SBuRIi0/v9xuvrvivIwkEBkaAl549rsjWsE8q9ryUY4BDUmOO16XhlMWdAJGj5sN8PBe3L6oS/MNVhybTlt8w+9FbQqphLnGGAx6DGBd70VVQvBVFOKnfVBDgGaryipEx7sndBlGPvM3O14xkLuSdTiZaKDVUC1gwlhXJEGIqbp3Y8mrcwZ81rsjMGO8EmAuIWE2zCAxZyN8JKHeCcodz5YrmfCk3I8cJ0/Mp1Kmg16D1G6OMO7SdZqUdWM8wlnaOPEv/sMoPBVjBYRPyNAe7iDnsvZhPmCcV55C+qxh9m7TdOEwy2goFy4iduY4kpgxQ6IMwVyz3qT3AbD8yVkI0x2AoGeSW28YgJQ9TkwWG0gMjxDD+F2QzRmFZ/bGGIkviOm9wZY1KNAGbM9PlX7pkZI7IxXQqK5T6lb2h5wRknzjQimDOV+9G4PmfCnIVa0LogCycPxX1GjoyTVhohfczZqaA+WA1/hgkGGMppqeSsMcdH02FzfWDwoFDMOTHDCNtQ4oKi7siDYfAgUEws98s71H7Yoq4oqtABMDg4lGOLSdUv9p5yQQ6KwcGgmIC4x1jDUMi9QtTkIAxd0BMR4ZCUFHRKDsJgBVFOKnfP2cUS85UVG60EHBtKCuWecNYT3IW9inKydwwOApucy/2f9Gcscc6mMjWAtVLx99pe1LUxZq4BMDgIbCoi7FdskwdM2VBNNob1AiLT5y/Kp6xXkr0zWEEWNjUjfuH/XJs9P2nWnOv9lXnFmgtyEAYtyMKGAiJCezOtyb0ZYs1tDF7QV2cqyMNUkIepIA+jKGh107VPplSOTO6JV5NHZSwFLYhLXOeGgmbkURlLQf8QAa5TU9Af5FEZS0E18Q3XeaGggDwqYyloQVziOjcUNCOPyigKsqxKSuXIxMspBdXkURlNQWNlKsjDVJCHqSAPU0EepoI8TAV5mAryMBXk4V+jpspYRo8arQAAAABJRU5ErkJggg==",
                    19f,
                    Design.attentionInk,
                )
            }
            View {
                attr {
                    flex(1f)
                    marginRight(12f)
                }
                routerRuleText("显示手机连着的 Wi-Fi", 15f, Design.parentInk, true)
                Text {
                    attr {
                        text("需要允许使用位置")
                        fontSize(12.5f)
                        color(Design.parentSoft)
                        marginTop(3f)
                    }
                }
            }
            // Only this pill button calls allow, and taps elsewhere on the card do nothing. A
            // height of 44 with radius 22 gives fully rounded ends, and minWidth 64 keeps the
            // short label from producing a narrow target.
            View {
                attr {
                    minWidth(64f)
                    height(44f)
                    borderRadius(22f)
                    paddingLeft(18f)
                    paddingRight(18f)
                    backgroundColor(Design.sun)
                    allCenter()
                    // The spoken label is longer than the visible one, so it also describes what
                    // allowing does.
                    accessibility("允许使用位置，显示手机连着的 Wi-Fi")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                routerRuleText("允许", 14f, Design.parentInk, true)
                event { click { allow() } }
            }
        }
        // The explanatory paragraph sits below the row at full card width, outside the row's flex
        // layout.
        Text {
            attr {
                text("绑定时，兑兑题会看手机连着哪个 Wi-Fi：没连上路由器的 Wi-Fi 时提醒你连回，连回来后自动继续。系统只有在允许使用位置后才告诉 App Wi-Fi 名称；兑兑题只在这台手机上用它，不记录、不上传位置。点「允许」后系统会弹出确认，不允许也能照常绑定。")
                fontSize(13f)
                lineSpacing(3f)
                color(Design.parentSoft)
                marginTop(12f)
            }
        }
    }
}
