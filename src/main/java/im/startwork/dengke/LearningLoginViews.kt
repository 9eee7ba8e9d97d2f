/*
 * Draws the sign-in screen, the first screen of a new install: the service address (checked by
 * the controller with validBaseURL when a code is asked for), the parent's phone number, a "get
 * code" control with its resend countdown (auth/codes), the six code digits (auth/phone once all
 * six are typed, or with the sign-in button), the consent tick with the legal documents, and the
 * controller's message and error line. Every input goes to the controller; the page's loginStateVersion,
 * loginDigits and countdown rebuild the parts that follow them.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.View

internal fun renderLearningLogin(
    container: ViewContainer<*, *>,
    controller: LearningController,
    version: () -> Int,
    digits: () -> String,
    countdown: () -> Int,
) = with(container) {
    View {
        attr { marginTop(32f); marginBottom(20f) }
        uiText("登录", 28f, Design.ink, true)
        View { attr { marginTop(6f) }; uiText("使用家长手机号登录，学习记录会保存在家庭账号中。", 14f, Design.soft) }
    }
    loginField("服务地址", controller.baseURL, "https://", false) { controller.baseURL = it }
    loginField("家长手机号", controller.phone, "请输入手机号", true) { controller.editLoginPhone(it) }
    // The resend control follows the page's countdown, which the page ticks once a second.
    vbind({ "${countdown()}|${version()}" }) {
        val left = countdown()
        val enabled = !controller.busy && !controller.loginSending && left == 0
        View {
            attr {
                minHeight(44f)
                alignSelfFlexEnd()
                justifyContentCenter()
                accessibility(if (left > 0) "$left 秒后重发" else "获取验证码")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            uiText(
                if (controller.loginSending) "正在发送…" else if (left > 0) "$left 秒后重发" else "获取验证码",
                15f, if (enabled) Design.forest else Design.faint, true
            )
            event { click { if (enabled) controller.sendLoginCode() } }
        }
    }
    vbind(version) {
        if (controller.loginCodeReady()) {
            View { attr { marginTop(4f) }; uiText(if (controller.loginDelivery == "sms") "验证码已通过短信发送，5 分钟内有效。" else "验证码已发送。", 13f, Design.soft) }
            parentCodeCard(
                6, false, !controller.busy, digits(), digits, { controller.editLoginCode(it) }, true, null,
                { controller.loginVerificationError.isNotEmpty() }, version, { !controller.busy }, compact = { false }
            )
        }
        // What the last log-out or account deletion left to tell.
        if (controller.message.isNotEmpty()) View { attr { marginTop(12f) }; uiText(controller.message, 14f, Design.soft) }
        if (controller.loginVerificationError.isNotEmpty()) {
            View { attr { marginTop(12f) }; uiText(controller.loginVerificationError, 14f, Design.coral) }
        }
        View { attr { marginTop(20f) }
            button(if (controller.loginSubmitting) "正在登录…" else "登录", true, enabled = !controller.busy) { controller.login() }
        }
        // The consent tick: sending a code or signing in without it opens the consent card.
        View {
            attr { flexDirectionRow(); alignItemsCenter(); flexWrapWrap(); marginTop(8f) }
            View {
                attr {
                    minHeight(44f)
                    flexDirectionRow()
                    alignItemsCenter()
                    accessibility(if (controller.legalAccepted) "已同意用户协议与隐私政策" else "未同意用户协议与隐私政策")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                View {
                    attr {
                        size(20f, 20f)
                        borderRadius(10f)
                        marginRight(8f)
                        if (controller.legalAccepted) backgroundColor(Design.forest)
                        else border(Border(1.5f, BorderStyle.SOLID, Design.faint))
                    }
                }
                uiText("我已阅读并同意", 13f, Design.soft)
                event { click { controller.toggleLegalConsent() } }
            }
            renderLegalLinkItems(controller)
        }
        View {
            attr { minHeight(44f); allCenter(); marginTop(12f); accessibilityRole(AccessibilityRole.BUTTON) }
            uiText("先看看体验家庭", 14f, Design.forest)
            event { click { if (!controller.busy) controller.openGuestFamily() } }
        }
    }
}

/** A labelled single-line field; each edit goes straight to the controller. */
private fun ViewContainer<*, *>.loginField(title: String, value: String, hint: String, phone: Boolean, edit: (String) -> Unit) {
    View {
        attr {
            marginTop(12f)
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(8f)
            borderRadius(16f)
            backgroundColor(Color.WHITE)
        }
        uiText(title, 12f, Design.soft)
        Input {
            attr {
                height(44f)
                text(value)
                placeholder(hint)
                placeholderColor(Design.faint)
                fontSize(17f)
                color(Design.ink)
                if (phone) keyboardTypePhone()
                returnKeyTypeNext()
                accessibility(title)
            }
            event { textDidChange { edit(it.text) } }
        }
    }
}
