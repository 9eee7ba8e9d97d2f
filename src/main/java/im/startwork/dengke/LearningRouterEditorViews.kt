/*
 * Draws a modal router editor over the whole page: a dimmed backdrop that swallows taps, and a
 * panel chosen from editor.wifi and editor.sheet. The panel is a Wi-Fi sheet, a device name/type
 * or merge sheet, or a small centred rename dialog. All editing state lives in the
 * LearningParentDevices object taken from the controller. Views read its fields when they are
 * built and send every edit, save, cancel and expand back through its methods. The version lambda
 * is read inside vbind keys, so subtrees that depend on changing state are rebuilt when the
 * counter moves. Private helpers draw the shared buttons, labelled inputs and merge/type editor.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Identifiers set on views through the dengkeAccessibilityFocusID prop, so a view can be found
 * again by a stable string when focus must return to it.
 */
const val routerRenameInputFocusID = "router-editor-rename-input"
const val routerRenameOpenerFocusID = "router-editor-rename-open"
const val routerWiFiBandsFocusID = "router-editor-wifi-bands"
const val routerWiFiHeadingFocusID = "router-editor-wifi-heading"
const val routerWiFiOpenerFocusID = "router-editor-wifi-open"

/**
 * The editor passed in is compared with the devices' current editor on every rebuild, so this
 * overlay's panel only appears while that editor is current.
 */
internal fun ViewContainer<*, *>.renderRouterEditor(
    m: LearningController,
    editor: LearningParentDevices.Editor,
    version: () -> Int
) {
    val devices = m.parentDevices
    // Page metrics are read on demand so the sheet follows the current page size.
    fun pageWidth() = pager.pageData.pageViewWidth
    fun pageHeight() = pager.pageData.pageViewHeight
    // A sheet may grow to 600 and a dialog to 310, never past the page width. On a 390-wide page a
    // sheet is 390 wide and a dialog is 310.
    fun width() = pageWidth().coerceAtMost(if (editor.sheet) 600f else 310f)
    // Horizontal inset that centres the panel. It is (390 - 310) / 2 = 40 for the dialog example
    // and 0 for a full-width sheet.
    fun side() = (pageWidth() - width()) / 2f
    // Full-page container. The backdrop stays drawn even when the panel below is hidden.
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
        }
        // The empty click handler absorbs taps so views underneath never receive them; tapping the
        // backdrop does not close the editor.
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                top(0f)
                bottom(0f)
                backgroundColor(Color(0x66000000.toInt()))
                setProp("dengkeAccessibilityHidden", true)
            }
            event { click {} }
        }
        // Calling version() makes the key be recomputed on every counter change. Only
        // currentEditor, busy and expanded form the key string, so the whole panel is rebuilt on
        // those three, and other edits are left to the inner vbind blocks.
        vbind({ version(); "${devices.currentEditor(editor)}|${devices.center.busy}|${editor.expanded}" }) {
            if (devices.currentEditor(editor)) {
                View {
                    attr {
                        positionAbsolute()
                        left(side())
                        right(side())
                        borderRadius(if (editor.sheet) 24f else 16f)
                        backgroundColor(if (editor.sheet) Design.parentPaper else Color.WHITE)
                        overflow(true)
                        if (editor.sheet) {
                            bottom(0f)
                            // An expanded or non-Wi-Fi sheet sits 24 from the top. A collapsed
                            // Wi-Fi sheet starts at 45% of the page height, but never below height
                            // - 360 and never above 24. For height 800: min(360, 440) = 360. For
                            // height 600: min(270, 240) = 240.
                            top(if (editor.expanded || !editor.wifi) 24f else (pageHeight() * 0.45f).coerceAtMost((pageHeight() - 360f).coerceAtLeast(24f)))
                        } else {
                            // The dialog floats at 28% of the page height, at least 24 from the
                            // top; for height 800 that is 224.
                            top((pageHeight() * 0.28f).coerceAtLeast(24f))
                        }
                    }
                    if (editor.wifi) {
                        View {
                            // startY belongs to this grab handle's builder closure and is
                            // overwritten at the start of each pan, so one drag never carries into
                            // the next.
                            var startY = 0f
                            attr {
                                height(20f)
                                allCenter()
                                accessibility(if (editor.expanded) "收起 Wi-Fi 设置" else "展开 Wi-Fi 设置")
                                accessibilityRole(AccessibilityRole.BUTTON)
                            }
                            View {
                                attr {
                                    size(36f, 5f)
                                    borderRadius(3f)
                                    backgroundColor(Design.parentFaint)
                                    touchEnable(false)
                                }
                            }
                            event {
                                // A tap on the handle flips expanded, the same toggle its
                                // accessibility label announces.
                                click { devices.expandEditor(editor, !editor.expanded) }
                                // Dragging up expands the sheet; dragging down collapses it first, then closes it.
                                pan {
                                    if (it.state == "start") startY = it.pageY
                                    if (it.state == "end") {
                                        // Dragging from y 500 to 430 gives -70, which expands. A
                                        // drag of +100 collapses an expanded sheet or closes a
                                        // collapsed one. Offsets between -48 and 72 change
                                        // nothing.
                                        val offset = it.pageY - startY
                                        if (offset < -48f) devices.expandEditor(editor, true)
                                        else if (offset > 72f) {
                                            if (editor.expanded) devices.expandEditor(editor, false)
                                            else devices.closeEditor(editor)
                                        }
                                    }
                                }
                            }
                        }
                        View {
                            attr {
                                height(44f)
                                flexDirectionRow()
                                alignItemsCenter()
                                paddingLeft(20f)
                                paddingRight(20f)
                            }
                            // Cancel is disabled while a save is in progress, so the editor cannot
                            // be closed mid-request from here.
                            routerEditorButton("取消", !devices.center.busy, 60f) { devices.closeEditor(editor) }
                            Text {
                                attr {
                                    text("路由器的 Wi-Fi")
                                    fontSize(17f)
                                    fontWeightSemiBold()
                                    color(Design.parentInk)
                                    textAlignCenter()
                                    flex(1f)
                                    setProp("dengkeAccessibilityFocusID", routerWiFiHeadingFocusID)
                                }
                            }
                            // Only the save button rebinds on version, so its label and enabled
                            // state follow busy and canSave without rebuilding the header.
                            vbind(version) {
                                routerEditorButton(if (devices.center.busy) "保存中…" else "保存", devices.canSave(editor), 72f) {
                                    devices.save(editor)
                                }
                            }
                        }
                        // The form scrolls inside the sheet; its column is capped at 560 and
                        // centred within the panel width.
                        List {
                            attr { flex(1f) }
                            View {
                                attr {
                                    width(width())
                                    alignItemsCenter()
                                }
                                View {
                                    attr {
                                        width(width().coerceAtMost(560f))
                                        padding(20f)
                                    }
                                    View {
                                        attr {
                                            borderRadius(22f)
                                            overflow(true)
                                            backgroundColor(Color.WHITE)
                                        }
                                        // Field values are read once when this part is built.
                                        // Changes go to editField under the key string "wifiName",
                                        // which must match what editField expects.
                                        routerEditorField("名称", "Wi-Fi 名称", devices.wifiName, !devices.center.busy) {
                                            devices.editField(editor, "wifiName", it)
                                        }
                                        View {
                                            attr {
                                                // Hairline of one physical pixel; at density 3 it is
                                                // about 0.33 wide.
                                                height(1f / pager.pageData.density)
                                                marginLeft(16f)
                                                backgroundColor(Design.parentLine)
                                            }
                                        }
                                        // Passing true gives this input the fixed Wi-Fi password
                                        // accessibility label and the english keyboard prop.
                                        routerEditorField("密码", "至少 8 位", devices.wifiPassword, !devices.center.busy, true) {
                                            devices.editField(editor, "wifiPassword", it)
                                        }
                                    }
                                    vbind(version) {
                                        // A validation message wins. Without one, the Wi-Fi
                                        // problem text is shown only after the fields have
                                        // changed, and a null problem becomes empty so nothing is
                                        // drawn.
                                        val problem = devices.validation
                                            .ifEmpty { if (devices.wifiEditorChanged) devices.wifiProblem.orEmpty() else "" }
                                        if (problem.isNotEmpty()) {
                                            Text {
                                                attr {
                                                    text(problem)
                                                    fontSize(12.5f)
                                                    color(Design.coral)
                                                    marginTop(10f)
                                                    marginLeft(4f)
                                                    marginRight(4f)
                                                }
                                            }
                                        }
                                        // The notice is shown only once this editor has been
                                        // submitted, so a notice from elsewhere does not appear on
                                        // a fresh form.
                                        if (editor.submitted && devices.center.notice.isNotEmpty()) {
                                            Text {
                                                attr {
                                                    text(devices.center.notice)
                                                    fontSize(12.5f)
                                                    color(Design.coral)
                                                    marginTop(10f)
                                                }
                                            }
                                        }
                                    }
                                    // This check is not inside a vbind, so the switch card appears
                                    // or disappears only when the whole panel is rebuilt.
                                    if (devices.wifiBands) {
                                        vbind({ version(); "${devices.wifiCombined}|${devices.wifiName}|${devices.center.busy}" }) {
                                            View {
                                                attr { marginTop(14f) }
                                                // The cast assumes the hosting pager is a
                                                // LearningPage; any other pager throws
                                                // ClassCastException when this card is built.
                                                val page = pager as LearningPage
                                                routerSwitchCard(
                                                    "双频合一",
                                                    routerWiFiBandDetail(devices.wifiCombined, devices.wifiName),
                                                    devices.wifiCombined,
                                                    !devices.center.busy,
                                                    routerWiFiBandsFocusID
                                                ) {
                                                    // Focus is moved back only when setWiFiCombined
                                                    // reports true, so a refused toggle leaves focus
                                                    // where it is.
                                                    if (devices.setWiFiCombined(editor, it)) {
                                                        page.restoreRouterWiFiBandsFocus(
                                                            m,
                                                            editor,
                                                            it
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Fixed notice that saving disconnects every device on this
                                    // router, this phone included, until each reconnects with the
                                    // new name and password.
                                    Text {
                                        attr {
                                            text("保存后，所有连着这台路由器的设备都会掉线，要用新的名称和密码重新连接，包括你正在用的这台手机。")
                                            fontSize(12.5f)
                                            lineHeight(18f)
                                            color(Design.parentSoft)
                                            marginTop(12f)
                                            marginLeft(4f)
                                            marginRight(4f)
                                        }
                                    }
                                    // Fixed notice that after a rename the phone may reconnect
                                    // under a private address and appear as a new device until it
                                    // is matched and merged back.
                                    Text {
                                        attr {
                                            text("改了名称后，手机会换一个私有地址连上来，可能先显示成一台新设备。认得出是同一台时会自动并回去。")
                                            fontSize(12.5f)
                                            lineHeight(18f)
                                            color(Design.parentSoft)
                                            marginTop(8f)
                                            marginLeft(4f)
                                            marginRight(4f)
                                        }
                                    }
                                }
                            }
                        }
                    } else if (editor.sheet) {
                        // Any sheet that is not the Wi-Fi editor is the device name/type or merge
                        // editor.
                        routerTerminalEditor(devices, editor, width(), version)
                    } else {
                        // Remaining case: the compact centred dialog for renaming the router
                        // itself.
                        Text {
                            attr {
                                text("路由器名称")
                                width(width())
                                fontSize(17f)
                                fontWeightSemiBold()
                                color(Design.parentInk)
                                textAlignCenter()
                                marginTop(22f)
                                marginBottom(16f)
                            }
                        }
                        View {
                            attr {
                                marginLeft(16f)
                                marginRight(16f)
                                borderRadius(8f)
                                backgroundColor(Design.parentPaper)
                                paddingLeft(10f)
                                paddingRight(10f)
                            }
                            // The input starts with devices.name and autofocuses only when no save
                            // is running. Each keystroke goes to editField under "name", and the
                            // return key calls devices.save directly.
                            Input {
                                attr {
                                    height(40f)
                                    text(devices.name)
                                    placeholder("路由器名称")
                                    fontSize(15f)
                                    color(Design.parentInk)
                                    editable(!devices.center.busy)
                                    autofocus(!devices.center.busy)
                                    returnKeyTypeDone()
                                    accessibility("路由器名称")
                                    setProp("dengkeAccessibilityFocusID", routerRenameInputFocusID)
                                }
                                event {
                                    textDidChange { devices.editField(editor, "name", it.text) }
                                    inputReturn { devices.save(editor) }
                                }
                            }
                        }
                        vbind(version) {
                            // Shows the validation message, else the notice once submitted.
                            // parentCopy is called even with an empty string.
                            parentCopy(devices.validation.ifEmpty { if (editor.submitted) devices.center.notice else "" }, 12.5f, Design.coral)
                        }
                        View { attr { height(1f); backgroundColor(Design.parentLine); marginTop(18f) } }
                        View {
                            attr {
                                flexDirectionRow()
                                height(48f)
                            }
                            // Cancel and save split the dialog width, each taking half.
                            routerEditorButton("取消", !devices.center.busy, width() / 2f) { devices.closeEditor(editor) }
                            vbind(version) {
                                routerEditorButton(if (devices.center.busy) "保存中…" else "保存", devices.canSave(editor), width() / 2f) {
                                    devices.save(editor)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a header with cancel, title and action, then a scrolling body that is either the merge
 * picker or the name field plus type choices. Both modes share the same validation and notice line
 * at the end. Every change goes through chooseDeviceEditorValue, editField or save on devices.
 */
private fun ViewContainer<*, *>.routerTerminalEditor(
    devices: LearningParentDevices,
    editor: LearningParentDevices.Editor,
    width: Float,
    version: () -> Int
) {
    // Merge mode swaps the title, the action label and the whole body.
    val merge = editor.kind == LearningParentDevices.EditorKind.DeviceMerge
    val title = if (merge) "合并另一台设备" else "名称和类型"
    val action = if (merge) "合并" else "保存"
    // Read once at build time. The outer key in renderRouterEditor includes busy, so this value is
    // refreshed whenever busy flips.
    val enabled = !devices.center.busy
    View {
        attr {
            height(52f)
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(12f)
            paddingRight(12f)
        }
        routerEditorButton("取消", enabled, 60f) { devices.closeEditor(editor) }
        Text {
            attr {
                text(title)
                fontSize(17f)
                fontWeightSemiBold()
                color(Design.parentInk)
                textAlignCenter()
                flex(1f)
            }
        }
        vbind(version) {
            // While busy, the action word gets a trailing ellipsis ("合并中…" or "保存中…").
            routerEditorButton(if (devices.center.busy) "${action}中…" else action, devices.canSave(editor), 72f) {
                devices.save(editor)
            }
        }
    }
    List {
        attr { flex(1f) }
        View {
            attr {
                width(width)
                padding(20f)
            }
            if (merge) {
                parentCopy("选择同一台设备的另一条记录", 15f, Design.parentInk, true)
                vbind(version) {
                    // With no controller, presence is null and is dropped from the subtitle.
                    val controller = devices.controller
                    parentPanel {
                        devices.mergeChoices.forEachIndexed { index, item ->
                            val id = item.optString("id")
                            // The first non-blank entry of addresses is used, falling back to the
                            // record's id when none exists.
                            val address = strings(item, "addresses").firstOrNull { it.isNotBlank() } ?: id
                            val presence = controller?.let {
                                routerDevicePresence(it, item, devices.clockPresentation())
                            }
                            if (index > 0) routerRuleDivider()
                            // The subtitle joins the upper-cased address and presence with " · ".
                            // Address "aa:bb" with null presence gives "AA:BB". The row is
                            // selected when its id equals editor.mergeSource.
                            routerChoice(
                                item.optString("name"),
                                listOfNotNull(address.uppercase(), presence).joinToString(" · "),
                                editor.mergeSource == id,
                                enabled
                            ) { devices.chooseDeviceEditorValue(editor, id) }
                        }
                        // Shown inside the same panel when there is nothing to pick from.
                        if (devices.mergeChoices.isEmpty()) {
                            parentCopy("没有可合并的设备。")
                        }
                    }
                }
                // The kept device's address, found the same way as for the choices, with deviceID
                // as the fallback.
                val address = devices.device?.let { strings(it, "addresses") }
                    ?.firstOrNull { it.isNotBlank() } ?: devices.deviceID
                routerRuleNote("保留「${devices.name}」的名称和上网规则。\n保留记录的 MAC 地址为 ${address.uppercase()}。")
            } else {
                parentPanel {
                    routerEditorField("名称", "设备名称", devices.name, enabled) {
                        devices.editField(editor, "name", it)
                    }
                }
                routerRuleNote("名称最多 20 个字。")
                routerSection("类型")
                // The key includes deviceKind, so choosing a type rebuilds the list and moves the
                // checkmark.
                vbind({ version(); editor.deviceKind }) {
                    parentPanel {
                        // Each entry is a value/label pair; dividers go only between rows, never
                        // before the first.
                        routerDeviceKinds.entries.forEachIndexed { index, (value, label) ->
                            if (index > 0) routerRuleDivider()
                            routerChoice(label, "", editor.deviceKind == value, enabled) {
                                devices.chooseDeviceEditorValue(editor, value)
                            }
                        }
                    }
                }
            }
            vbind(version) {
                val text = devices.validation.ifEmpty { if (editor.submitted) devices.center.notice else "" }
                if (text.isNotEmpty()) parentCopy(text, 12.5f, Design.coral)
            }
        }
    }
}

/**
 * A disabled button is drawn at 40% opacity, flagged through the disabled accessibility prop, and
 * gets no click handler at all, so action never runs.
 */
private fun ViewContainer<*, *>.routerEditorButton(
    title: String,
    enabled: Boolean,
    width: Float,
    action: () -> Unit
) {
    View {
        attr {
            width(width)
            minHeight(44f)
            allCenter()
            opacity(if (enabled) 1f else 0.4f)
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
            setProp("dengkeAccessibilityDisabled", !enabled)
        }
        Text {
            attr {
                text(title)
                fontSize(16f)
                color(Design.parent)
                fontWeightSemiBold()
            }
        }
        if (enabled) event { click { action() } }
    }
}

/**
 * Labelled single-line input row. ascii switches it to the Wi-Fi password accessibility label and
 * the english keyboard prop; otherwise the placeholder doubles as the accessible name.
 */
private fun ViewContainer<*, *>.routerEditorField(
    title: String,
    placeholder: String,
    value: String,
    enabled: Boolean,
    ascii: Boolean = false,
    change: (String) -> Unit
) {
    View {
        attr {
            height(52f)
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(16f)
            paddingRight(16f)
        }
        Text {
            attr {
                text(title)
                fontSize(15f)
                fontWeightSemiBold()
                color(Design.parentInk)
                width(44f)
                marginRight(12f)
            }
        }
        Input {
            attr {
                flex(1f)
                height(52f)
                text(value)
                placeholder(placeholder)
                fontSize(15f)
                color(Design.parentInk)
                editable(enabled)
                returnKeyTypeDone()
                accessibility(if (ascii) "Wi-Fi 密码" else placeholder)
                if (ascii) setProp("dengkeAnswerKeyboard", "english")
            }
            // Every text change is passed straight to change; the row keeps no copy, so the caller
            // owns the value.
            event { textDidChange { change(it.text) } }
        }
    }
}
