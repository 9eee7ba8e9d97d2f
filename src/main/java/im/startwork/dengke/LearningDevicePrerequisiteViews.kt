/*
 * The prerequisites dialog that opens when a parent starts connecting a device of its own: what
 * the setup needs, with "continue" and "back". It is the shared parent confirmation sheet, wired
 * to the device connections, which close the dialog (and, on back, leave the setup page).
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer

internal fun ViewContainer<*, *>.renderDevicePrerequisites(m: LearningController, notice: LearningNotice) {
    val connections = m.parentDevices.connections
    renderParentConfirmationSheet(
        title = notice.title,
        message = notice.message,
        icon = "wifi",
        confirmTitle = notice.button,
        cancelTitle = notice.cancelButton ?: "返回",
        current = { connections.prerequisiteConfirmation === notice },
        confirm = { connections.confirm(notice) },
        cancel = { connections.cancel(notice) },
    )
}
