/*
 * Builds the parent-side screen parts as extension functions that add views straight into whatever
 * container calls them, so the order of calls sets the order on screen. These parts are a heading,
 * a hint line, tappable rows, a filled button, a text action and a phone card with a resend
 * control. No function holds state of its own. Taps only run the lambdas passed in. The button,
 * the text action and the resend control each check an enabled, busy or seconds-left condition
 * before running that lambda.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.View

/**
 * Only the title is wrapped in a margined View. The subtitle goes straight into the caller's
 * container, so any spacing below it is up to the caller.
 */
fun ViewContainer<*, *>.parentHeading(title: String, subtitle: String) {
    View {
        attr { marginTop(16f); marginBottom(12f) }
        uiText(title, 28f, Design.parentDeep, true)
    }
    uiText(subtitle, 14f, Design.parentSoft)
}

/**
 * An empty string adds nothing at all, so callers can pass a blank message to hide the hint. The
 * error flag only changes the text colour.
 */
private fun ViewContainer<*, *>.parentHint(value: String, error: Boolean = false) {
    if (value.isNotEmpty()) {
        View { attr { marginTop(16f); marginBottom(8f) }; uiText(value, 13f, if (error) Design.coral else Design.parentSoft) }
    }
}

/**
 * The whole card is the click target. The flex(1f) text column takes the spare width, which pushes
 * the fixed trailing symbol to the right edge.
 */
fun ViewContainer<*, *>.parentRow(title: String, subtitle: String, image: String, action: () -> Unit) {
    View { attr { flexDirectionRow(); alignItemsCenter(); minHeight(80f); padding(16f); borderRadius(24f); backgroundColor(Color.WHITE); marginTop(12f) }
        symbol(image, 24f, Design.parent)
        View { attr { flex(1f); marginLeft(14f) }
            uiText(title, 17f, Design.parentDeep, true)
            View { attr { marginTop(4f) }; uiText(subtitle, 13f, Design.parentSoft) }
        }
        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==", 18f, Design.parentFaint)
        event { click { action() } }
    }
}

/**
 * When disabled, the button shows the faint colour instead of tone, adds "，不可用" to its
 * accessibility label, drops the button role and gets no click handler at all.
 */
private fun ViewContainer<*, *>.parentButton(title: String, enabled: Boolean = true, tone: Color = Design.parent, action: () -> Unit) {
    View {
        attr {
            minHeight(56f); allCenter(); borderRadius(18f)
            backgroundColor(if (!enabled) Design.parentFaint else tone)
            marginTop(20f)
            accessibility(if (enabled) title else "$title，不可用")
            if (enabled) accessibilityRole(AccessibilityRole.BUTTON)
        }
        uiText(title, 16f, Color.WHITE, true)
        if (enabled) event { click { action() } }
    }
}

/**
 * The click handler is always attached and checks enabled only when tapped. Its look is the same
 * whether or not it is enabled.
 */
private fun ViewContainer<*, *>.parentTextAction(title: String, enabled: Boolean, action: () -> Unit) {
    View { attr { minHeight(44f); allCenter(); marginTop(12f) }; uiText(title, 14f, Design.parent); event { click { if (enabled) action() } } }
}

/**
 * The seconds value triggers the rebuilds and remaining() gives the number shown. For example,
 * when left is 5 the control reads "5 秒后重发" in the faint colour and ignores taps. When left is 0
 * and busy is false, it reads "获取验证码" and a tap calls send. While busy, it stays faint and a tap
 * does nothing even at 0.
 */
private fun ViewContainer<*, *>.parentPhone(phone: String, busy: Boolean, seconds: () -> Int, remaining: () -> Int, send: () -> Unit) {
    View { attr { padding(20f); borderRadius(24f); backgroundColor(Color.WHITE); marginTop(20f); flexDirectionRow(); alignItemsCenter() }
        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAD9UlEQVR4nO2c4U1UYRBF56uAZwVaAlbgWoFQgWsF0oHYwVqBWIHbgUsFbglQAY8K1jPZP49HBO7jjsuaPclkTLz5znVUiAnY4sCDHA70CIcDPYLlQJvNZhYR75hZRBwzHbMLembNrCLisrW2imfyrANxmI71nTlhXiJL5lNrrWdPYvKBOM4x6yfzJl42VxFxypHWbJnGyHCcjvWbeRP7wVVEvOVIPVuiMTIc6CfrhNknlhzolC0hH4jjzCLiF7OPvG/iB+4pBzqPiC/MmFvmjMnfqZ69E+g3j4gFc8SM+dpaOw+BKQdaxfZT+phT5Ev2zqHjPLafXcdcttZmITDlQDesjrkDYvmtKuiY/bLnmJ6ar9hPRv5FId+w7oFYfqsSalp6SuEEr0VcDTUtPaVwgtciroaalp5SOMFrEVdDTUtPKZzgtYiroaalpxRO8FrE1VDT0lMKJ3gt4mqoaekphRO8FnE11LT0lMIJXou4GmpaeUrjBaxFXQ01LTymc4LWIq6GmpacUTvBZxNdS09JTCid4LeJqqGnpKYUTvBZxNdS09JTCCV6LuBpqWnpK4QSvRVwNNS09pXCC1yKuhpqWnlI4wWsRV0NNS08pnOC1iKuhpqWnFE7wWsTVUNPSUwoneC3iaqhp6SmFE7wWcTXUtPSUwglei7gaalp6SuEEr0VcDTUtPaVwgtciroaalp5SOMFrEVdDTUtPKZzgtYiroaalpxRO8FrE1VDT0lMKJ3gt4mqoaekphRO8FnE11LT0lMIJXou4GmpaekrhBK9FXA01LT2lcILXIq6GmpaeUjjBaxFXQ01LTymc4LWIq6GmpacUTvBaxNVQ09JTCid4LeJqqGnpKYUTvBbxEJ7Mr2v+wsxjy0Vsvyq+Z0+CNzese/Cm1FMKJ3gt4iE8uWB9ZoZ848kz9iR409JTCid4LeIhPHnD6pgh8lfFD+FNS08pnOC1iIfwZM86Yobc8mTHngRvWnpK4QSvRTyEJxesz8yQbzx5xp4Eb1p6SuEEr0U8hmcXrHlsuYiIc57s2ZPgPUtPKZzgtYiroaalpxRO8OaHhSPmDnjlt6qgY8e6YcbcUjN/7snIvyjkqzh8S+bfQX4e238WjOmZeWxL5I93Av0+shZMx4z52v7BN/XO4vBt4Q/DkZasD8w+8aO1Ng+RqQfqWGvmNbMPXDPHHKhnSzRmEhzpmLVkXvqRrpkTjrNmyzRmMhypY13Ey/3r9oM54zg9exKNeTYcahbb/1xpFvxRZo6YXXDLrJlVMBxmFc/EcqD/mcOBHuFwoEf4A+gAmZxOCKEQAAAAASUVORK5CYII=", 24f, Design.parent)
        View { attr { flex(1f); marginLeft(12f) }; uiText("家长手机号", 12f, Design.parentSoft); uiText(phone, 15f, Design.parentDeep, true) }
        // The resend control is rebuilt on every countdown tick and keeps the value read at that moment.
        vbind(seconds) { val left = remaining(); View { attr { minHeight(44f); allCenter(); paddingLeft(6f) }; uiText(if (left > 0) "$left 秒后重发" else "获取验证码", 13f, if (left > 0 || busy) Design.parentFaint else Design.parent, true); event { click { if (!busy && left == 0) send() } } } }
    }
}
