/*
 * Builds the reward editor's form rows and its large amount entry. Both read state from
 * LearningParentRewards and send every edit back through its showPicker, toggle, input and adjust
 * methods. editorConfigurationGroup picks rows by rewards.kind: "hook" rewards get device, item,
 * timing and picker-based cost rows, "offline" rewards get a typed cost field, and both get a
 * symbol picker. editorAmount shows one numeric input for either cost or minutes, with minus and
 * plus buttons whose state is recomputed whenever inputVersion changes. Editing is gated on
 * rewards.canManage throughout.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Switch
import com.tencent.kuikly.core.views.View

// This part of the editor builds the parent reward form: the name, device, item,
// timing, cost and symbol rows, the redeem switch, and the amount field with its
// adjust buttons. Declared in other parts of the file and used here:
// editorDivider, editorFieldRow, editorPickerValue and editorField.

private fun ViewContainer<*, *>.editorConfigurationGroup(rewards: LearningParentRewards, controller: LearningController) {
    // The name field's placeholder differs only for offline rewards.
    editorFieldRow("名称") { editorField(controller, "title", rewards.title, if (rewards.kind == "offline") "如：户外玩耍 30 分钟" else "奖励名称") }

    if (rewards.kind == "hook") {
        editorDivider()
        // A picker is only offered when there is a real choice of device.
        val picker = !rewards.fromHookDevice && (rewards.hookDevices.size > 1 || (!rewards.connected && rewards.hookDevices.isNotEmpty()))
        // Worked cases for picker: one device while connected gives false, so the name is plain
        // text; one device while disconnected gives true; any reward with fromHookDevice set
        // always shows plain text.
        editorFieldRow("兑现设备", picker = picker) {
            if (picker) {
                editorPickerValue(hookDisplayName(rewards.hookDevice), rewards.canManage, "兑现设备") { rewards.showPicker("hookDevice", it) }
            } else {
                systemText(hookDisplayName(rewards.hookDevice), 14f, Design.parentSoft)
            }
        }
        // The device-connection shortcut appears only while disconnected and opens the connections
        // screen for rewards.hookDeviceID.
        if (!rewards.connected) {
            parentAction("查看设备接入", rewards.canManage) { controller.parentDevices.connections.hook(rewards.hookDeviceID) }
        }

        // The item row also stays visible when an item ID is stored but no items are loaded. The
        // label then falls back to a placeholder, which differs depending on whether the ID is
        // empty. The picker is usable only once hookItems is non-empty.
        if (rewards.hookItems.isNotEmpty() || rewards.hookItemID.isNotEmpty()) {
            editorDivider()
            editorFieldRow("兑换项目", picker = true) {
                editorPickerValue(
                    rewards.hookItem?.optString("title") ?: if (rewards.hookItemID.isEmpty()) "请选择" else "原项目已不存在",
                    rewards.canManage && rewards.hookItems.isNotEmpty(),
                    "兑换项目"
                ) { rewards.showPicker("hookItem", it) }
            }
        } else {
            // With no items and no stored item ID, the reward offers the timed switch instead of
            // an item choice.
            editorDivider()
            editorFieldRow("按时间计") {
                Switch {
                    attr {
                        isOn(rewards.hookTimed)
                        onColor(Design.parent)
                        accessibility("按时间计")
                    }
                    event {
                        switchOnChanged { rewards.toggleHookTimed() }
                    }
                }
            }
        }
        // The per-portion duration row depends only on hookTimed, so it also shows beside an item
        // row if hookTimed is already on.
        if (rewards.hookTimed) {
            editorDivider()
            editorFieldRow("每份时长", picker = true) {
                editorPickerValue("${rewards.minutes} 分钟", rewards.canManage, "每份时长") { rewards.showPicker("minutes", it) }
            }
        }
    }

    // Cost and symbol rows exist only for these two kinds; other kinds such as "netTime" skip
    // them.
    if (rewards.kind in listOf("offline", "hook")) {
        editorDivider()
        // Hook costs come from a fixed picker; offline costs are typed into a numeric field with
        // "100" as placeholder.
        if (rewards.kind == "hook") {
            editorFieldRow("每份所需积分", picker = true) {
                editorPickerValue("${rewards.cost} 积分", rewards.canManage, "每份所需积分") { rewards.showPicker("cost", it) }
            }
        } else {
            editorFieldRow("每次所需积分") { editorField(controller, "cost", rewards.cost, "100", numeric = true) }
        }

        editorDivider()
        // A symbol key missing from customRewardSymbols falls back to a default label. The icon is
        // built by passing a one-entry object to rewardIcon.
        editorFieldRow("图标", picker = true) {
            editorPickerValue(
                customRewardSymbols[rewards.symbol] ?: "礼物", rewards.canManage, "图标",
                rewardIcon(obj("symbol" to rewards.symbol))
            ) { rewards.showPicker("symbol", it) }
        }
    }

    // The enable switch is shown only when editing an existing reward. unOnColor gives its off
    // state a mint track.
    if (!rewards.creating) {
        editorDivider()
        editorFieldRow("允许兑换") {
            Switch {
                attr {
                    isOn(rewards.enabled)
                    onColor(Design.parent)
                    unOnColor(Design.parentMint)
                    accessibility("允许兑换")
                }
                event {
                    switchOnChanged { rewards.toggleEnabled() }
                }
            }
        }
    }
}

/**
 * A field of "cost" edits rewards.cost; any other value edits rewards.minutes. The inputVersion
 * lambda is read by vbind below.
 */
private fun ViewContainer<*, *>.editorAmount(controller: LearningController, field: String, unit: String, inputVersion: () -> Int) {
    val rewards = controller.parentRewards
    // 9007199254740991 is the largest integer that stays exact in a JavaScript number.
    val maximum = if (field == "cost") 1_000_000L else if (rewards.kind == "netTime") 600L else 9_007_199_254_740_991L
    View {
        attr {
            flex(1f)
            alignItemsCenter()
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                alignSelfStretch()
            }
            Input {
                attr {
                    flex(1f)
                    height(60f)
                    fontSize(48f)
                    fontWeightBold()
                    // The displayed text follows the same cost-or-minutes choice as field.
                    text(if (field == "cost") rewards.cost else rewards.minutes)
                    placeholder(unit)
                    textAlignCenter()
                    color(Design.parentDeep)
                    keyboardTypeNumber()
                    returnKeyTypeDone()
                    editable(rewards.canManage)
                    accessibility(unit)
                }
                event {
                    textDidChange {
                        // rewards.input receives the raw text before filtering. The field is
                        // rewritten only when characters were dropped: "12a3" becomes "123", and a
                        // 17-digit entry is cut to its first 16 digits.
                        rewards.input(field, it.text)
                        // Keep only digits, at most 16 of them.
                        val value = it.text.filter { ch -> ch in '0'..'9' }.take(16)
                        if (value != it.text) this@Input.attr { text(value) }
                    }
                }
            }
            View {
                attr {
                    marginLeft(4f)
                }
                systemText(unit, 14f, Design.parentSoft, true)
            }
        }
        // vbind rebuilds the button row whenever inputVersion yields a new value, so current and
        // enabled are recomputed from the latest text.
        vbind(inputVersion) {
            View {
                attr {
                    flexDirectionRow()
                    marginTop(12f)
                }
                listOf(-1, 1).forEach { delta ->
                    val current = (if (field == "cost") rewards.cost else rewards.minutes).toLongOrNull()
                    // Minus needs a value above 1; plus needs a value below maximum. Unparsable or
                    // empty text counts as 0 for minus and as maximum for plus, so both buttons
                    // are disabled. For example, cost "1000000" disables plus, and minutes "600"
                    // on a netTime reward does too.
                    val enabled = rewards.canManage && if (delta < 0) (current ?: 0L) > 1L else (current ?: maximum) < maximum
                    View {
                        attr {
                            size(44f, 44f)
                            marginLeft(if (delta > 0) 8f else 0f)
                            borderRadius(22f)
                            backgroundColor(Design.parentMintSoft)
                            allCenter()
                            // Disabled buttons are only dimmed to 40%; they remain tappable.
                            opacity(if (enabled) 1f else 0.4f)
                            accessibility((if (delta < 0) "减少" else "增加") + unit)
                            accessibilityRole(AccessibilityRole.BUTTON)
                        }
                        symbol(
                            if (delta < 0) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABCUlEQVR4nO3Swa3CMBQFUbuCn98hHQAVAB2EDuiQUEG4kVgzsXcWc6Sn6/XItegrAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDgeZA67pOmUvuUErZ3iNYco9a6znbpCfQnDnmRnRPpFN2t55Az8yUG9GSQP/Z3XoCLZm/3IheCTRld+sJNGeOuRHdaq3X0qA50OYT6VDG+Umv3NwaZ9MV6JcYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIvAFrYiBJVzaUMQAAAABJRU5ErkJggg=="
                            else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxjp1TwhvzsmgBauyMN3a2iB/ZX1AxQqxkoyEBBBgoyUJCBggwUZKAgAwUZKMhAQQYK+gWhh85JjzurMQAAAABJRU5ErkJggg==",
                            16f, Design.parent
                        )
                        event {
                            click {
                                // This check turns taps on disabled buttons into no-ops. The
                                // keyboard is dismissed before adjust steps the value by delta.
                                if (enabled) {
                                    controller.dismissParentKeyboard()
                                    rewards.adjust(field, delta)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
