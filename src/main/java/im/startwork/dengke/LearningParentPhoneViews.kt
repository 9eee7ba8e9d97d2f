/*
 * The actions under the parent gate while the parent verifies with the account phone: send or
 * resend the login code (with its cooldown), confirm the typed code, or go back to the parent
 * password. Each hands on to the parent gate, which checks busy and the gate again.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer

internal fun ViewContainer<*, *>.renderParentPhoneActions(m: LearningController) {
    val parent = m.parent
    if (parent.gate != "phone") {
        parentAction("使用家长密码", !parent.busy) { parent.passwordMode() }
        return
    }
    val seconds = parent.resendSeconds()
    if (parent.phoneReady()) {
        parentAction(if (parent.busy) "正在验证…" else "验证", !parent.busy && parent.input.length == 6, primary = true) {
            parent.submitPhone()
        }
        parentAction(if (seconds > 0) "重新发送（${seconds} 秒）" else "重新发送验证码", !parent.busy && seconds == 0) {
            parent.sendPhone()
        }
    } else {
        parentAction(
            if (seconds > 0) "发送验证码（${seconds} 秒）" else "发送验证码到 ${parent.maskedPhone()}",
            !parent.busy && !m.busy && seconds == 0,
            primary = true,
        ) { parent.sendPhone() }
    }
    parentAction("使用家长密码", !parent.busy) { parent.passwordMode() }
}
