/*
 * Builds three private row layouts for a Wi-Fi binding screen with Kuikly's declarative view DSL:
 * a row for the connected network, a suggestion card with a pill-shaped action, and a plain text
 * link. Each one is an extension on ViewContainer, so a caller nests it inside its own view tree.
 * None of them keeps state; what they show depends only on their arguments. A nullable action or
 * an enabled flag decides whether a click handler is attached and how the control looks. Colors
 * come from Design, and most labels go through routerRuleText.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// Row showing the Wi-Fi the phone is connected to; tappable only when an action is given.
private fun ViewContainer<*, *>.bindingWiFiPermission(detail: String, action: (() -> Unit)?) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(12f)
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(12f)
            paddingBottom(12f)
            borderRadius(22f)
            backgroundColor(Color.WHITE)
            accessibility("手机连着的 Wi-Fi，$detail")
            // The button role is set only when an action exists, so a row with no handler is not
            // announced as a control. The spoken label is always the fixed prefix joined to
            // detail.
            if (action != null) {
                accessibilityRole(AccessibilityRole.BUTTON)
            }
        }
        // A fixed 40 by 40 tile with a 12 corner radius. allCenter centers the embedded image
        // inside it, and marginRight keeps a 12 gap before the text column.
        View {
            attr {
                size(40f, 40f)
                borderRadius(12f)
                backgroundColor(Design.sunSoft)
                allCenter()
                marginRight(12f)
            }
            symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFAklEQVR4nO2Y8VWjWByF76tg2Aqkg8EKZCoYtgKxAmMFGyuYWIFYgVjBYgViB6SCxQrc7+3LOjGaPCCQ4Dl853znzh/y+L0bAmGMJnYyFeRhKsjDVJCHqSAPU0EepoI8TAV5mAryMBXkYSrIw1SQh4MV9Pr6GhDf0WaEllBOSyinpZLTUmKNlhJrfDbG2Bwcg4NBKWdELCnBCPukxBwLynokB8Fgb1BIKMmWkmAsd7UcghoLucIejTGVeqKXgigmlvQXxhoHhaRrY0yhPdmroBEWs0mhPYvqVNAXKGaTQh2LalUQxZwTqboXs8RypaXGEi0VG6gEnCeUFMoRYYCWaOUJdqFQy6IMemHggLjFBNvwgoWcOYNV6gHmCeVmieX8hm3IJF0xT03uxFsQw0TEPYZqxhJzKwMUOgDMGMsVZj3BJpR4YYyxuRWDW+HEl8QCm7DEOSfMdESYORVzqFlRNdorKdMWDH6AkwTELSboY4lHL2YT9pCKudSsqEyuqJp8h8F3sHBE3GOo3SxxdMVswn5SMaf8RZV4YTa+cgbfYLGIeEIfNyw0I78M7G1BXOIuavxh1kraLOiJiHAb9qmUskBOfjnYX0Jk2v3UK9nfKfkfmwW9Ett4xoSDK31h2GIonrD4HT+FPb718vYPCwcXci+bm/T2leIcoaSfGKyM0BLKaanktJRYY6UeX0SZY0Fc4iaPxphYKwy+wUERUej3JfiCKQfkZGdY15aeYKzfhXSlxELSnVm7V3SBuRIi0/v9xuvrvivIwkEBkaAl549rsjWsE8q9ryUY4BDUmOO16XhlMWdAJGj5sN8PBe3L6oS/MNVhybTlt8w+9FbQqphLnGGAx6DGBd70VVQvBVFOKnfVBDgGaryipEx7sndBlGPvM3O14xkLuSdTiZaKDVUC1gwlhXJEGIqbp3Y8mrcwZ81rsjMGO8EmAuIWE2zCAxZyN8JKHeCcodz5YrmfCk3I8cJ0/Mp1Kmg16D1G6OMO7SdZqUdWM8wlnaOPEv/sMoPBVjBYRPyNAe7iDnsvZhPmCcV55C+qxh9m7TdOEwy2goFy4iduY4kpgxQ6IMwVyz3qT3AbD8yVkI0x2AoGeSW28YgJQ9TkwWG0gMjxDD+F2QzRmFZ/bGGIkviOm9wZY1KNAGbM9PlX7pkZI7IxXQqK5T6lb2h5wRknzjQimDOV+9G4PmfCnIVa0LogCycPxX1GjoyTVhohfczZqaA+WA1/hgkGGMppqeSsMcdH02FzfWDwoFDMOTHDCNtQ4oKi7siDYfAgUEws98s71H7Yoq4oqtABMDg4lGOLSdUv9p5yQQ6KwcGgmIC4x1jDUMi9QtTkIAxd0BMR4ZCUFHRKDsJgBVFOKnfP2cUS85UVG60EHBtKCuWecNYT3IW9inKydwwOApucy/2f9Gcscc6mMjWAtVLx99pe1LUxZq4BMDgIbCoi7FdskwdM2VBNNob1AiLT5y/Kp6xXkr0zWEEWNjUjfuH/XJs9P2nWnOv9lXnFmgtyEAYtyMKGAiJCezOtyb0ZYs1tDF7QV2cqyMNUkIepIA+jKGh107VPplSOTO6JV5NHZSwFLYhLXOeGgmbkURlLQf8QAa5TU9Af5FEZS0E18Q3XeaGggDwqYyloQVziOjcUNCOPyigKsqxKSuXIxMspBdXkURlNQWNlKsjDVJCHqSAPU0EepoI8TAV5mAryMBXk4V+jpspYRo8arQAAAABJRU5ErkJggg==", 19f, Design.attentionInk)
        }
        View {
            // flex(1f) gives the text column all the width left after the tile and the trailing
            // images. Long detail text therefore wraps inside the row instead of pushing those
            // images out.
            attr { flex(1f); marginRight(12f) }
            routerRuleText("手机连着的 Wi-Fi", 15f, Design.parentInk, bold = true)
            Text {
                attr {
                    text(detail)
                    fontSize(12.5f)
                    color(Design.attentionInk)
                    lineHeight(18f)
                    marginTop(3f)
                }
            }
        }
        // This embedded image is drawn on every row, whether or not an action is given.
        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGRUlEQVR4nO2ajVHjSBCFeyJYXQSrDBARICJYXQSICDARYCJYEwEiAkwEJyJAZGBHcCIC3TeWmZMsyaNf8Fbpq3r1tlCr+03j391VMnOUeUEW5gVZmBdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVmYF2ThyxaUZZmDnSHtnlLqHm8N999hCUrRO/drnxyFJoNDXWC+iATIQwYO2Gk2vTKsSILWKKbVKz4JCo0GZ3BF5AIFyJf80VILh+o0m94Z1kSKYskX9qqU2shIdArZBNl9EblDvrSEQ3SazYwMa0ssIvdKqVgG0inkIWT2peNiPiF8aTa9XBH5hTQvXN5IAa5nWFdiGbioUsi2kNWXnov5hNBm9r7fM3KQJkWXSqkE30FNhvUllp6LMiHbQMYrLJT+i9kifeiEsEvZQ983zENFdM05voOapeQ1Wj9RH2LpuCiFrBDOwR5RgLrwgWLJtSbYRmqgf4ZVoL42H+Wu5Fl8yfUDdSESkVvap/hRagMUIYyHPSNX2rFFay0CxNICZnRa0CHc7ku+MK2fqA0JulaFp3EdRwMw+AZboTZs0ZKBkXSEORlWgV4K6wStQiGHtFtUivQjKZIGagMwxMEeUYBsbNHy2BAbzMuwCvRUWC9oGQq5pN2iIskXleIlKgFo7GHPyJXjbNGSppEMhJkZVoHeChsErUMhp9gXlaBrdfCUKwWgmYe9IRsPNFrgo8DcDKvAjFK+ITBihd2gY6ToUhWWVApAkzfMQ03od6WQBmt8NJg7+YI0jAmwSI6/6yWMPcd3lALQoDbonncUcPNGRoaxtXOZVco3BoxyhXdYdIZqYayZa/6g4eZY8i+bh4z2lGKGK3yloN8DvoOfZVgFakw+Sq6wVzXSL4h+K+wGHfKqlPJljwmg4SYPi+X/h+AHCrlhjfeGvhdYgHzZP4XpaWZzPcMqUFJXk6BYRJ5U4bWiD7QMsEjK5/WLfU2AT7jJwQKkWVOc4p2hjyv597UAOagEfc1sajOsAiW2mhSt0b3q+ciirYMFSFM5rwkwFvuBv1EoRyCImc09dYdvVVMgkobPMkMwAYZCfge7QQvkoKNwEDObe2sPT4m15oAUrdADt6b4YEyAIZA9lPxR46BWcAAzm/trD0+JtaaBFN1yeyQDMQH6Qu47bCndeCe8h++gR4ZVoMbkoyTBzlAXlrS4x3ujUC8I7GCPKEBteEGx5C+EGylArwyrQF0pH2Wu5PN84aMCasMaXaueT7lSgLbsgz4jD9l4QksCbqQB+rVaUBFucYW+InKFbCTob9ptpCONAZogmIf9gxx0jCe0bBOKnhlWgXsVdhRudYU5Yl9Uii5V4TNOG6wBDiHQGvuFmtiikCCxtISeGVaBHgprBS18yd/qf6ImXmgZ4K1pHeATgmRYE68oIESKt4aWtT3po7DW0MbB1ugC1ULLTj07FWsIkWBn6JAnpVQoPaBnhlWgX+d8GtpFUv+Ue6elh7emcwCG+5L/ln4gzQdaMDiSntAzwyrQs3O+T2gZSv6hsZgzoGUsHegVgOGu8DojORFDNzIA+o2+IA1tXRmYc1CAseAgkyxoDL48ALu4whac/Rzfwc8yrAI1Jh8lb9iKHz3hX4ZCXwIH9CX/5O0KcFCF7eBahlWgpK4mQbdciuULMAGmhLM9YqEU4IBmNtczrAIlx2oiLl/jk6LQZHAmB3tGvhzA4cxs6g4Pv4MSW00s+VeIFJ8EE2AKONMb5qEKHMrMpi7BzlCRV1X4u2Fq6hakSagzr2djY0KODecJJX/NqYVDmdnUelgs5c8sPiUJvoOaDGtCP4rW+OiYkGPDeZaS/510HVullCsFqHeFD3JIE3E9xQ1c30jz96x7VfjvNGOi0CRwIA97Q4e8oJADpXhr6OdgkdR/UT6nX4KPzmQL0nCoBfYbfXKvBv6m6bmU8iPzlp4rfBImXZCGAzmYh/SLaYoPZoqeTUy+oD+deUEW5gVZmBdk4SQWtH/R1e9MoeREkr/jpfi3cioLWmE3qMgDC1rg38qpLOhfzEFFUhb0F/6tnMqCUuwHKvLBghz8WzmVBa2wG1TkgQUt8G/lJBak2S8plJxI+NdSFpTi38rJLOhUmRdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVn4DyGkf2es0IHcAAAAAElFTkSuQmCC", 18f, Design.attentionInk)
        // With a null action this trailing view and its click handler are both left out, so the
        // row is static. With a non-null action both are added together.
        if (action != null) {
            View {
                attr { marginLeft(8f) }
                symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==", 13f, Design.parentFaint)
            }
            // The handler sits on this small trailing view, which has an 8 left margin. Taps
            // elsewhere on the row do not call action, even though the whole row carries the
            // button role.
            event { click { action() } }
        }
    }
}

/**
 * Lays out a card with title and detail on the left and a pill action on the right. When enabled
 * is false the pill stays visible but is dimmed and ignores taps.
 */
private fun ViewContainer<*, *>.bindingSuggestion(
    title: String,
    detail: String,
    action: String,
    enabled: Boolean,
    run: () -> Unit
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            padding(16f)
            borderRadius(20f)
            backgroundColor(Color.WHITE)
            marginTop(4f)
        }
        View {
            attr { flex(1f); marginRight(12f) }
            routerRuleText(title, 15.5f, Design.parentInk, bold = true)
            Text {
                attr {
                    text(detail)
                    fontSize(13f)
                    lineSpacing(2f)
                    color(Design.parentSoft)
                    marginTop(3f)
                }
            }
        }
        View {
            attr {
                minHeight(36f)
                paddingLeft(14f)
                paddingRight(14f)
                borderRadius(18f)
                backgroundColor(Design.parentMintSoft)
                allCenter()
                // For example, enabled set to false gives the pill opacity 0.45, and enabled set
                // to true gives 1.
                opacity(if (enabled) 1f else 0.45f)
                // The label joins title and action with a full-width comma, so the action is heard
                // together with its context.
                accessibility("$title，$action")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            routerRuleText(action, 14f, Design.parent, bold = true)
            // The click handler is attached in both states. Because enabled is captured when the
            // view is built, a disabled pill receives the tap and skips run.
            event { click { if (enabled) run() } }
        }
    }
}

/**
 * A text-only link whose 44 minimum height keeps a usable touch area. enabled defaults to true, so
 * callers usually pass only a title and an action.
 */
private fun ViewContainer<*, *>.bindingLink(
    title: String,
    enabled: Boolean = true,
    action: () -> Unit
) {
    View {
        attr {
            minHeight(44f)
            justifyContentCenter()
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        // A disabled link changes from Design.parent to Design.parentFaint, and its title is still
        // drawn bold.
        routerRuleText(title, 13.5f, if (enabled) Design.parent else Design.parentFaint, bold = true)
        // Unlike bindingSuggestion, a disabled link gets no click handler at all rather than one
        // that checks the flag. Its accessibility role stays BUTTON in both states.
        if (enabled) event { click { action() } }
    }
}
