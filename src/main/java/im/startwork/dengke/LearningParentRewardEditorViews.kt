/*
 * Builds the parent-side reward editor screens with Kuikly views: grouped cards, headings,
 * captions, notes, labelled field rows, a step-progress bar and the list of selectable reward
 * types. Each reward kind string is mapped to a display name, a mode label and a description, and
 * automaticKinds decides whether the mode is styled as automatic. The platform check in
 * ClientIdentity makes "app" automatic only on "harmony"; elsewhere it shows a deferred mode on a
 * paper-coloured row. editorTypeRow decides whether a choice is enabled and hands the DivView to
 * editorTypeRowContent, whose click either opens a destination page or selects the type on the
 * LearningController.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Switch

/**
 * Hairline colour used only by editorDivider.
 */
private val editorLine = Color(0xFFDDE0EC)
/*
 * Builds the parent reward editor's configuration section, choosing which blocks to show from the
 * kind of m.parentRewards. Most kinds get a card that sets points against minutes per portion. The
 * tv and netTime kinds also get a daily time cap. Every kind ends with the shared configuration
 * rows and a kind-specific note.
 */
private val editorGold = Color(0xFF8A5A00)

/**
 * White card with rounded corners; the caller's content is laid out inside it, so dividers and
 * field rows are meant to be nested here.
 */
internal fun ViewContainer<*, *>.editorGroup(content: ViewContainer<*, *>.() -> Unit) {
    View {
        attr {
            borderRadius(22f)
            backgroundColor(Color.WHITE)
        }
        content()
    }
}

/**
 * Height is 1 divided by the page density, so the line stays one physical pixel thick. For
 * example, density 3 gives a height of about 0.333.
 */
private fun ViewContainer<*, *>.editorDivider() {
    View {
        attr {
            height(1f / pager.pageData.density)
            backgroundColor(editorLine)
        }
    }
}

internal fun ViewContainer<*, *>.editorHeading(title: String, description: String) {
    View {
        attr {
            marginTop(28f)
            marginBottom(20f)
        }
        systemText(title, 26f, Design.parentInk, weight = 800)
        View {
            attr { marginTop(6f) }
            systemText(description, 14f, Design.parentSoft)
        }
    }
}

private fun ViewContainer<*, *>.editorCaption(title: String) {
    View {
        attr {
            marginTop(28f)
            marginBottom(10f)
            paddingLeft(4f)
            paddingRight(4f)
        }
        systemText(title, 13f, Design.parentSoft, letterSpacing = true)
    }
}

private fun ViewContainer<*, *>.editorNote(title: String) {
    View {
        attr {
            paddingLeft(4f)
            paddingRight(4f)
            paddingTop(10f)
        }
        Text {
            attr {
                text(title)
                fontSize(12.5f)
                lineHeight(20f)
                color(Design.parentSoft)
            }
        }
    }
}

/**
 * The label sits on the left, and content goes into a flex-1 box aligned to the end, so values sit
 * at the right edge. Picker rows use 3 of vertical padding instead of 14, leaving room for a
 * taller control while minHeight keeps every row at least 50 tall.
 */
private fun ViewContainer<*, *>.editorFieldRow(
        label: String,
        picker: Boolean = false,
        content: ViewContainer<*, *>.() -> Unit
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(if (picker) 3f else 14f)
            paddingBottom(if (picker) 3f else 14f)
            minHeight(50f)
        }
        systemText(label, 15f, Design.parentInk, weight = 600)
        View {
            attr {
                flex(1f)
                marginLeft(16f)
                alignItemsFlexEnd()
            }
            content()
        }
    }
}

/**
 * Unknown kinds and "offline" both fall to the else branch, so any unrecognised kind is shown as
 * the offline name.
 */
fun rewardTypeName(kind: String): String =
        when (kind) {
            "tv" -> "电视"
            "app" -> "这台设备的 App"
            "switch" -> "Switch 时间"
            "netTime" -> "上网时间"
            "hook" -> "家里的其他娱乐"
            else -> "线下奖励"
        }

/**
 * Every kind not listed, such as "tv" or "netTime", reports the automatic mode. "app" reports it
 * only when the platform is "harmony", which matches automaticKinds.
 */
private fun rewardMode(kind: String): String =
        when (kind) {
            "switch" -> "输入兑换码"
            "offline" -> "家长兑现"
            "hook" -> "自己接入"
            "app" ->
                    if (ClientIdentity.platform == "harmony") "自动解锁"
                    else "暂缓支持"
            else -> "自动解锁"
        }

// Kinds that unlock on their own after redemption; "app" only on HarmonyOS.
private val automaticKinds: List<String>
    get() = listOf("tv", "switch", "netTime", "hook") +
            listOfNotNull(if (ClientIdentity.platform == "harmony") "app" else null)

/**
 * Like rewardTypeName, anything unmatched, including "offline", gets the offline description.
 */
fun rewardTypeDescription(kind: String): String =
        when (kind) {
            "tv" -> "连接家庭电视，兑换后自动解锁"
            "app" -> "兑换后解锁 App，到时自动锁定"
            "switch" -> "领取六位兑换码，在 Switch 输入后开始计时"
            "netTime" -> "兑换后所选设备可以上网，到时自动断开"
            "hook" -> "需要自己搭建外网接收服务，适合有开发经验的家长"
            else -> "如礼物、户外玩耍，由家长兑现"
        }

/**
 * Pill badge showing rewardMode. Background and text colour both switch on membership in
 * automaticKinds, so automatic kinds get mint with the main parent colour and all others get paper
 * with soft text.
 */
private fun ViewContainer<*, *>.editorMode(kind: String) {
    View {
        attr {
            paddingLeft(8f)
            paddingRight(8f)
            paddingTop(1f)
            paddingBottom(1f)
            borderRadius(20f)
            backgroundColor(
                    if (kind in automaticKinds) Design.parentMint
                    else Design.parentPaper
            )
        }
        systemText(
                rewardMode(kind),
                11f,
                if (kind in automaticKinds) Design.parent else Design.parentSoft,
                letterSpacing = true
        )
    }
}

/**
 * Fills the row view supplied by editorTypeRow. kind is the same value as choice.kind, so the
 * styling, name, description and badge all refer to one kind.
 */
private fun editorTypeRowContent(
        choice: ParentRewardKindChoice,
        enabled: Boolean,
        kind: String,
        controller: LearningController,
        view: DivView
) {
    view.attr {
        flexDirectionRow()
        alignItemsCenter()
        padding(14f)
        if (!enabled) opacity(0.46f)
        // Only kinds that are neither offline nor automatic get the paper background, for example
        // "app" off HarmonyOS.
        if (choice.kind != "offline" && choice.kind !in automaticKinds) backgroundColor(Design.parentPaper)
        accessibility("${rewardTypeName(kind)}，${rewardMode(choice.kind)}")
    }
    view.event {
        if (enabled) {
            // The click handler is attached only when enabled. chooseKind opens the destination
            // page of a blocked choice; otherwise the kind becomes the selected reward type.
            click {
                controller.parentRewards.chooseKind(kind)
            }
        }
    }
    view.View {
        attr { flex(1f) }
        systemText(rewardTypeName(kind), 16f, Design.parentInk, weight = 600)
        View {
            attr { marginTop(3f) }
            systemText(
                    if (controller.parentRewards.canManage || kind == "offline") {
                        choice.reason ?: rewardTypeDescription(kind)
                    } else {
                        "请先连接孩子，再配置奖励"
                    },
                    12.5f,
                    Design.parentSoft
            )
        }
    }
    view.editorMode(kind)
    // The chevron appears only on enabled rows, matching where a click handler exists.
    if (enabled) {
        view.systemText("›", 20f, Design.parentSoft, weight = 500)
    }
}

/**
 * Step labels depend on the reward kind. current maps the page to a step index: "rewardType" is 0,
 * "rewardConnection" is the second-to-last step, "rewardRouter" is 1, and any other page is the
 * last step. For a "tv" reward on "rewardConnection", the steps are three, lastIndex is 2 and
 * current is 1. For "netTime" on the same page, current is 2.
 */
internal fun ViewContainer<*, *>.editorProgress(r: LearningParentRewards, page: String) {
    val done =
            when (r.kind) {
                "offline" -> listOf("选择类型", "设置")
                "netTime" -> listOf("类型", "路由器", "设备", "设置")
                "hook" -> listOf("选择类型", "设置")
                else -> listOf("选择类型", "连接", "设置")
            }
    val current =
            when (page) {
                "rewardType" -> 0
                "rewardConnection" -> done.lastIndex - 1
                "rewardRouter" -> 1
                else -> done.lastIndex
            }
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(8f)
            // Announces a 1-based step number with the label of the current step.
            accessibility("第 ${current + 1} 步，${done[current]}")
        }
        done.forEachIndexed { i, name ->
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                }
                View {
                    attr {
                        size(24f, 24f)
                        borderRadius(12f)
                        backgroundColor(
                                when {
                                    i < current -> Design.parent
                                    i == current -> Design.parentDeep
                                    else -> Color(0x1A20254F)
                                }
                        )
                        allCenter()
                    }
                    // Completed steps show the embedded image symbol instead of their number.
                    if (i < current) {
                        symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                                12f,
                                Color.WHITE
                        )
                    } else {
                        systemText(
                                "${i + 1}",
                                12f,
                                if (i <= current) Color.WHITE else Design.parentFaint,
                                weight = 800
                        )
                    }
                }
                View {
                    attr { marginLeft(8f) }
                    systemText(
                            name,
                            13f,
                            if (i == current) Design.parentInk else Design.parentFaint,
                            weight = 600
                    )
                }
            }
            // Connectors go only between steps, never after the last one. They fill with the
            // parent colour once the step to their left is complete.
            if (i < done.lastIndex) {
                View {
                    attr {
                        flex(1f)
                        marginLeft(12f)
                        marginRight(12f)
                        height(2f)
                        backgroundColor(
                                if (i < current) Design.parent else Color(0x1A20254F)
                        )
                    }
                }
            }
        }
    }
}

/**
 * A choice is enabled only when the parent can manage rewards and the choice either has no
 * blocking reason or has a destination page to open instead.
 */
internal fun ViewContainer<*, *>.editorTypeRow(controller: LearningController, choice: ParentRewardKindChoice) {
    val kind = choice.kind
    val enabled = controller.parentRewards.canManage && (choice.reason == null || choice.destination != null)
    View {
        editorTypeRowContent(choice, enabled, kind, controller, this)
    }
}

/*
 * Builds one row of the reward kind list. editorTypeRow assembles an icon, a text column and a
 * trailing arrow, all from the same ParentRewardKindChoice. A null reason marks the kind as
 * available: the row is drawn at full opacity, gets the button role, shows the arrow and calls
 * controller.parentRewards.chooseKind(kind) on tap. A non-null reason dims the icon, name and
 * description, prints the reason under them and leaves the row without a click handler.
 */
// Rows of the reward kind editor: each row's layout, icon, labels and
// the tap handler that chooses a reward kind.
internal fun ViewContainer<*, *>.typeRowIcon(kind: String, choice: ParentRewardKindChoice) {
    View {
        attr {
            // Unavailable kinds drop to half opacity; the name and description repeat the same
            // reason test, so these checks must stay in step.
            opacity(if (choice.reason == null) 1f else 0.5f)
        }
        rewardKindIcon(kind)
    }
}

internal fun ViewContainer<*, *>.typeRowText(choice: ParentRewardKindChoice, kind: String) {
    View {
        attr {
            // flex(1f) lets the text column fill the width left between the icon and the arrow.
            flex(1f)
            marginLeft(14f)
            marginRight(14f)
        }
        typeRowName(choice, kind)
        typeRowDescription(choice, kind)
        choice.reason?.let { reason -> typeRowReason(choice, reason) }
    }
}

internal fun ViewContainer<*, *>.typeRowName(choice: ParentRewardKindChoice, kind: String) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            opacity(if (choice.reason == null) 1f else 0.5f)
        }
        systemText(rewardTypeName(kind), 15f, Design.parentInk, true)
        View {
            attr { marginLeft(8f) }
            editorMode(kind)
        }
    }
}

internal fun ViewContainer<*, *>.typeRowDescription(choice: ParentRewardKindChoice, kind: String) {
    View {
        attr {
            marginTop(4f)
            // The description dims to 0.55, a little lighter than the 0.5 used for the icon and
            // name.
            opacity(if (choice.reason == null) 1f else 0.55f)
        }
        systemText(rewardTypeDescription(kind), 12f, Design.parentSoft)
    }
}

internal fun ViewContainer<*, *>.typeRowReason(choice: ParentRewardKindChoice, reason: String) {
    View {
        attr { marginTop(6f) }
        // The reason text uses Design.parent when the choice has a destination and
        // Design.parentFaint otherwise.
        systemText(reason, 12f, if (choice.destination != null) Design.parent else Design.parentFaint, true)
    }
}

internal fun ViewContainer<*, *>.typeRowArrow(choice: ParentRewardKindChoice) {
    // The arrow appears only for available kinds, the same rows that get a click handler.
    if (choice.reason == null) {
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            14f,
            Design.parentFaint
        )
    }
}

internal fun ViewContainer<*, *>.editorTypeRow(controller: LearningController, choice: ParentRewardKindChoice, kind: String) {
    val available = choice.reason == null
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(14f)
            paddingBottom(14f)
            // The spoken label is the kind name alone, or the name followed by a full-width comma
            // and the reason, so a disabled row still says why it cannot be chosen.
            accessibility("${rewardTypeName(kind)}${choice.reason?.let { "，$it" } ?: ""}")
            if (available) {
                accessibilityRole(AccessibilityRole.BUTTON)
            }
        }
        typeRowIcon(kind, choice)
        typeRowText(choice, kind)
        typeRowArrow(choice)
        // Only available rows register the click, so tapping a dimmed row does nothing.
        if (available) {
            event {
                click { controller.parentRewards.chooseKind(kind) }
            }
        }
    }
}

/*
 * Renders the connection section of the parent reward editor, choosing one of four layouts from
 * the string in `parentRewards.kind`: network time, app, TV or Switch. All data comes from the
 * `LearningController` passed in. `parentRewards` holds the loaded devices, the saved selections
 * and the loading flags, `parent.page` decides which parts of the network layout appear, and
 * `routerCenter` supplies its notice and loading state. User actions write back into `rewards`
 * (`selectController`, `netDeviceIDs`, `showPicker`) or call its refresh methods, so the function
 * keeps no state of its own and reads the current values each time it builds. If the kind matches
 * none of the four strings, the group gets no content.
 */
/**
 * Private extension called inside a container's builder block. It reads `m.parentRewards` once
 * into `rewards`, and every branch below builds from that one object.
 */
internal fun ViewContainer<*, *>.editorConnection(m: LearningController) {
    val rewards = m.parentRewards
    editorGroup {
        // The `when` has no `else` branch, so any other kind string leaves the editor group empty.
        when (rewards.kind) {
            "netTime" -> View {
                // 奖励连接页不列出管控设备，路由器页不列出奖励设备
                if (m.parent.page != "rewardConnection") {
                    // Each element is cast to `JSONObject` with `as`, so a list entry of any other
                    // type throws a `ClassCastException` here.
                    rewards.netControllers.forEachIndexed { index, item ->
                        val controller = item as JSONObject
                        // A divider goes before every row except the first, so three controllers
                        // give two dividers.
                        if (index > 0) editorDivider()
                        val controllerID = controller.optString("id")
                        val name = controller.optString("name")
                        // A row is checked by string equality with the saved `netControllerID`. If
                        // two controllers share an id, both show as checked.
                        val checked = rewards.netControllerID == controllerID
                        val deviceCount = controller.objects("devices").size
                        // The presence text goes after the device count in the subtitle, giving
                        // for example "3 台设备 · " followed by whatever `routerPresence` returns.
                        val next = routerPresence(controller, m.parentDevices.clockPresentation())
                        View {
                            // A tap hands the controller's id to `chooseNetController`. The
                            // checkmark follows only through `netControllerID`, which this code
                            // reads but does not set.
                            editorConnectionRow(rewards, controller, name, next, deviceCount, checked, controllerID)
                        }
                    }
                    // A saved id that resolved to no controller gets an explanatory line instead
                    // of a checked row. An empty id shows nothing.
                    if (rewards.netController == null && rewards.netControllerID.isNotEmpty()) {
                        View {
                            attr { padding(16f) }
                            systemText(this, "原管控设备暂未列出，保留已保存的选择。", 13f, Design.parentSoft)
                        }
                    }
                }
                if (m.parent.page != "rewardRouter") {
                    View {
                        attr { padding(16f) }
                        // The empty-list text needs a resolved controller. With no controller and
                        // no rows, this section shows nothing.
                        if (rewards.netController != null && rewards.netRows.isEmpty()) systemText(this, "这台路由器下还没有设备。", 14f, Design.parentSoft)
                        // Each row gets exactly one suffix, and "missing" is checked first. A
                        // missing device whose mode is "points" still reads " · 暂未找到".
                        rewards.netRows.forEach { device ->
                            val suffix =
                                if (device.optBoolean("missing")) " · 暂未找到"
                                else if (device.optString("mode") == "points") " · 积分可兑换"
                                else " · 未设为积分可兑换"
                            // The toggle is enabled only with `canManage`, and then only if the
                            // device is not missing or is already selected. A missing device can
                            // therefore be unselected but never newly selected.
                            routerToggle(
                                this,
                                device.optString("name") + suffix,
                                rewards.netDeviceIDs.contains(device.optString("id")),
                                rewards.canManage && (!device.optBoolean("missing") || rewards.netDeviceIDs.contains(device.optString("id")))
                            ) { value ->
                                // toggleNetDevice rebuilds the collection with `+` or `-`; turning a
                                // row off removes its id.
                                rewards.editorConnectionToggle(device, value)
                            }
                        }
                        // This appears only when `duplicateNetOffer` is non-null, and it names
                        // that offer's title.
                        rewards.duplicateNetOffer?.let { offer ->
                            systemText(this, "这组设备已有「${offer.optString("title")}」，请编辑该奖励或更改所选设备。", 13f, Design.parentSoft)
                        }
                        // The limit text appears once 20 or more ids are selected, including
                        // exactly 20.
                        if (rewards.netDeviceIDs.size >= 20) {
                            systemText(this, "最多选择 20 台设备。", 13f, Design.parentSoft)
                        }
                    }
                }
                val center = m.routerCenter
                // This is true only when the pager is a `LearningPage` whose `screenReaderEnabled`
                // is true. Any other pager counts as false.
                val screenReader = (pager as? LearningPage)?.screenReaderEnabled == true
                // The card appears when there is a notice or no controllers. A notice outranks
                // both the loading and the empty states. Without the card, screen-reader users
                // still get a refresh action.
                if (center.notice.isNotEmpty() || rewards.netControllers.isEmpty()) {
                    View {
                        attr { padding(16f) }
                        if (center.notice.isNotEmpty()) {
                            systemText(this, center.notice, 13f, Design.parentSoft)
                            // Retry is disabled while `center.loading` is true or when the parent
                            // cannot manage.
                            parentAction("重新读取", rewards.canManage && !center.loading) { rewards.refreshNet() }
                        } else if (center.loading) {
                            systemText(this, "正在查看设备…", 14f, Design.parentSoft)
                        } else {
                            systemText(this, "还没有接入管控设备", 16f, Design.parentSoft, true)
                            // Connecting a new device goes through `m.parentDevices`, not through
                            // `rewards`.
                            parentAction("去接入设备", rewards.canManage) { m.parentDevices.connect() }
                        }
                    }
                } else if (screenReader) {
                    // 读屏时没有提示卡片，仍提供刷新入口
                    parentAction("刷新设备", rewards.canManage && !center.loading) { rewards.refreshNet() }
                }
            }
            "app" -> if (rewards.appLock.enabled) {
                // When the app lock is enabled, this delegates to `editorAppConnection`. Otherwise
                // it shows a read-only label and notice.
                editorAppConnection(m)
            } else {
                View {
                    attr { padding(20f) }
                    // The safe calls and `orEmpty` mean that a null `original` or a missing
                    // "appTime" object still renders the label, with no name after the colon.
                    systemText(this, "使用设备：${rewards.original?.optJSONObject("appTime")?.optString("deviceName").orEmpty()}", 12f, Design.parent)
                    View {
                        attr { marginTop(12f) }
                        systemText(this, "本机 App 锁定暂缓支持，请在原设备管理。", 13f, Design.parentSoft)
                    }
                }
            }
            "tv" -> View {
                // `tvControl` is null when `state` is null or lacks "tvControl". `configured` is
                // then false.
                val tvControl = rewards.state?.optJSONObject("tvControl")
                val configured = tvControl != null && tvControl.optBoolean("configured")
                attr { padding(20f) }
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    // Both the icon and its tint follow `configured`, so a ready but unconfigured
                    // TV still gets the soft tint.
                    symbol(
                        this,
                        if (configured) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHT0lEQVR4nO2ajXHaSheGz6kgSgWfqMByBZ9cgZ0KIioAKghUYFwBUgUhFVylAkMFl1tB5Ap8n7WAi8WukNCPYcbPzDuvPUZnz3m9LJITlU9K+QzoBJ8BnaD3gF5fX30RuUceMoSSY74PkGGFMmRIJcd8/0tVN9IjvQREKAH2HYXyXwjnskKpiCSqar7ulM4CIhRfRH6gB+ShLsjQEs20o53VekAE42GPKJJ+iUVkQlAZ3hqtBbQNZoTGyEMfQYbm6KmtoFoJiHAiyXeNhy6BDE0IKZaGNA6IcEwwY1SHNUolHySVnIyBVripGWAeMoSSfx2KyA2qw5SaM/xsFJ0FQ5imF+gBVeEXSoVDlaY3cgas6Uu+Xij5rUIVlmioZ77lzgpo2+hPFKBTJGh8boMu6MHD5ug7OsUKfaOHjdREUS1oLMD+Qh4qI0Fmi2+kQ+jHlzyoe1RGhu50+zauiqLKbJt5Rh5ysUZmx6TSI/QWSh7UDXKRoVt620hFKgdEAx5mdk6AXPxGDzSQ4b2z7XGJ/o9crNCdVuxRUSVY/Cf2gFwkqhrJBUCvsZSfTUt6/YafpFJALDjHRsjFUFu452gTeo4k/5R1MVPVqZzgZEAVFhrqhYWzo43eSwNiAQ/7Gxm3keiFvK1cMEMs7rdbhgZach6dCmgq+RO5jd+qGsoVwBypuA/umZa81ZwBUdTD/kbGi6xRSOEMv3i2s6RivwXI0EAds5QFFIt7a95pz/c5TWGeUPLbFBuJOo4Ka0AU8yXfPTYSdRS7dJhrid0jGwO13EC6AorFvXsGail0DTCXLzV/8a6A/mAeKpKopcg1wWyx2H/5GbN9xd9xFBAFAuwZ2fhKkQy/WpjPw/4gG7fMt8L32AKaYyNU5BcXP+BXDzMusXtU5IkZx/geW0DPWICKTLh4jn8I9OVhP1AkOTH9TPDaUGuMPaIiK2re4nveBcSFvrgPsYF+4OFMbwsskvc80ZMZthbU8qXinMWAzGK2ZNdcFOAfAn0tsEiOyejrK14baq6wG1RkQs05/kYxoKnk27jIExeN8d6hpwUWiZ1/VNWXM6DuHBuhIjM9ePRQtIeLpmIPaMJFpmCv0M8Ci8TNTA+GqQO1p2KfdaYHNYsBpWJ/qLvTnh8t6GWBReIm0Qb3ZNQPxf7o8VsPHsI7D4iaHvYDRZITU2uCO+GaBRaJm0QbhGNgjVDOCOgZC1CRgR6c7HWg5hwboUNi6g3xI3j9AovETaINwzGwToA9oyIr6t/ibyjaw0Wv2BFc8O51daDkH8xDRWLKDvE9vHaBReIm0RbC2cF6r9gRrKHYG/svDLz+5AV1oWSGfUE2YkoPcfO6BRaJm0RbDMfAmq/YEayj2Bv7Lwy8fiMi/0NFBtruW+yQWHIicZNo++EE2DMqsmYt87M3igGl0vIhbaBuLPYn6Cok2nI4BnoK5YxDOpUOAjJQO5b6ISXaQTgG+gnljIDm2AgVmXCR+VkjqB9L9ZAS7SgcA71MJb/9KDLTkhvFqdgveuKiMd4Y1ojldEiJdhiOgT7mmG0zzLQkoDH2iIq8uzdoCuvE4g4p0Y7DMdDDMxagIhPWn+NvFAPypeKfAZrCWrEch5RoP+H4UnHOdwEZuHiF3aAi75JtA9Yy9SLJmVN/Kj3AumPsERVZ00OA77EFNMdGqMgvLn7Arx5mXGL3qMgTM47xPbaAAuwZ2fhKgQy/WpjPw/4gG7fMt8L3HAVkoEiGfUFFEu3hjOgSZovl+OwzvDCbh7/DFVAs9iKGgR4cYtcEc/niPpwTtfzyXQH5UrPQNcBcP7EHZGOgll+8NSADxWJx76I7bfjo0TfME4r90cKQqOOXXhaQh23Efhat0J1eyYG9ncWEE6AiL8h3zeIMyEDhqdgfPQwpRe/wi4c5/sJCsTPTkvsvRU4o7GEbse8iQ0zxIX6xMMMCi8RO6e4xKCqFBSJp+B8hP4oKvX+j9yXu5GRABhaaYyPkYqgXFhI9R1IezkxL3lo7KgVkYMEldo9cxCw4xD8cejXBROImUcenVhFFlWBRD0vF/iC7I5V822Z472x7/IlCcbNGYdUeKwdkoAFf8o/4L8iF+fmEBlLpEXoLJX9CD5CLFxTQ20YqUisgA42YBlIpD8mwRCaojXQI/fiSB/OAyjDhmJ2zwitTOyDDtqklukGniCUPKsNbgx487BFFcpo1MuFkeC3OCsiwbTCW8oP7kCVKJf+70kbOgDV9ydcL5fSO2ZGgMWtmeG0UNYKm59gI1WGFUhHJUCo5Lwyxwk3NAPuCDKHk/3QdCucHqsNMK3yUl9E4IAMDRcKfTNFuqI/mBUWEs8Qb0UpABkLysPFWHxWUCWZuRDgZ3pjWAtqxDWqOvqM+SdC4rWB2KOoEgvJFZCr5YdrVjjI7ZommBLORDugsoEMIK8AiyQ/aG9SENUqFT1BCWeGd0ktAhxCWL/mu8pAhlBzz/S48E0KGDKnkmO+XhLKRHuk9oGvjM6ATfAZ0gn8BDc//Z72fQ6QAAAAASUVORK5CYII="
                        else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEE0lEQVR4nO2bgW3bZhCF7yYwM0EzgjtBlQlqTxBmgrgT1N7AnUDkBNEGlSeoRkgmMD2B+11U/DBpUS+NSAE+6QMe3gG5E/UeYhswZLczezkXJDgXJJisoOfn5wr7E9W2pXH3P/BZmfu5UxZ0j31GL4k3+wmfDZ67xGrr8xfPvcEPxtEk8EYfsQoNma0knrmrnKDjme/wg3E0CbzZDrtAu5i8JJ43Vk7wxPMq/GAcTQJv+B77jMaYrCSeta+c4M7db20CHE0Gb7wxs49ojINL4hlLrLZxWnevbSIcTQoBGpupJF57idU2TusTlhM4mhyCNDZxSbzmEqttnNYnLidwNAsEamyiknitJVbbOK3PUE7gaDYI1tiBJfEaS6y2cVqfqZzA0awQsLGfLInbJVbbOK3PWE7gaHYI2tj/LImbJVbbOK0foZzA0dEgeGOiJNtS2zitH6mc4KgFBT9Q0j5aP2I5gSyIQAsz+w0tzOwSVegt06ENWpvZg7uvbQ+jBVFMhS3RFcrMCn1y9w5/xc6CKOcS+4Le22nw1cyuKWmD93DUg3Iq7B/03k6Lr2b2KyV1eMFRDwr6gl2hU2RFQdd4oVcQ5SzM7G90ynzwF9+4hwXd2vYX4EOe0A2Khjv8TUPO2szu0QUacucvftk2LGht2x/pQ645WuFpIGtt25/SQx7cfWH/MSzoEatQDw56exkga+SMvEM64r7Dv9MLztEz9goOentZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgH15kAniyrxlCNiXB5kgrsxbhoB9eZAJ4sq8ZQjYlweZIK7MW4aAfXmQCeLKvGUI2JcHmSCuzFuGgP0Ou0A92O/tZYCsFfaIhjwRN/7tO73gHK3t/BnFB9/zGcVb2/0p1w7Vtj2O+U1Dzo/YParQkDvf8ynXhZ0/J/3Bxz4nHVDSCvsdnSKtD/7caldBFbZBv6BT4hu6pKAOLzh6BSVdYit0KiV9Q1eUs8F7ONoJJVVYY/m/3Fp0Qzkd/gpHe6GohW3/2nBh/BdEF+gt84Q2aG2IYta2B1nQqXMuSHAuSPAvoYobZ0M8P9EAAAAASUVORK5CYII=",
                        20f,
                        if (configured) Design.parent else Design.parentSoft
                    )
                    View {
                        attr {
                            flex(1f)
                            marginLeft(8f)
                        }
                        // The title checks in order: no status (loading or unavailable), then
                        // "ready", then `configured`. So "ready" wins even when "configured" is
                        // false.
                        val title =
                            if (tvControl == null) {
                                if (rewards.loading) "正在获取电视状态…" else "暂时无法读取电视状态"
                            } else if (tvControl.optBoolean("ready")) "已连接家庭电视"
                            else if (configured) "家庭电视已设置"
                            else "尚未连接家庭电视"
                        systemText(this, title, 16f, if (configured) Design.parent else Design.parentSoft, true)
                    }
                    // This is a 44 by 44 touch target labelled as a button for accessibility.
                    // While `rewards.loading` is true, a spinner replaces the icon.
                    View {
                        attr {
                            size(44f, 44f)
                            allCenter()
                            accessibility("刷新电视状态")
                            accessibilityRole(AccessibilityRole.BUTTON)
                        }
                        if (rewards.loading) {
                            ActivityIndicator {
                                attr {
                                    size(18f, 18f)
                                    isGrayStyle(true)
                                }
                            }
                        } else {
                            symbol(
                                this,
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII=",
                                18f,
                                Design.parentSoft
                            )
                        }
                        // The click handler is attached in both states and calls
                        // `rewards.refresh()`, not the `refreshNet()` used by the network layout.
                        event { click { rewards.refresh() } }
                    }
                }
                View {
                    attr { marginTop(14f) }
                    // The footer picks the first match in this order: no status, not configured,
                    // not ready with a reason (shown verbatim), creating on the "rewardConnection"
                    // page, then the default. For example, configured true, ready false, empty
                    // reason and `creating` false give the default line.
                    systemText(
                        this,
                        if (tvControl == null) "连接状态会自动更新。"
                        else if (!configured) "请在家庭电视服务中开启学习兑换模式，开启后这里会自动更新。"
                        else if (!tvControl.optBoolean("ready") && tvControl.optString("reason").isNotEmpty()) tvControl.optString("reason")
                        else if (rewards.creating && m.parent.page == "rewardConnection") "连接已就绪，下一步设置每份奖励。"
                        else "兑换后电视自动解锁，家长关闭时不可兑换。",
                        14f,
                        Design.parentSoft
                    )
                }
            }
            "switch" -> {
                // The Switch layout is a labelled picker row plus a fixed notice.
                editorFieldRow("使用的 Switch", true) {
                    // Only the first device whose "deviceID" equals `switchDevice` is used. With
                    // no match, `name` is empty and the picker reads "尚未连接".
                    val device = rewards.devices.firstOrNull { device -> device.optString("deviceID") == rewards.switchDevice }
                    val name = device?.optString("name").orEmpty()
                    // The picker is enabled only when the parent can manage and at least one
                    // device is loaded. A tap passes the "device" key and the anchor view to
                    // `showPicker`.
                    editorPickerValue(
                        name.ifEmpty { "尚未连接" },
                        rewards.canManage && rewards.devices.isNotEmpty(),
                        "使用的 Switch"
                    ) { anchor -> rewards.showPicker("device", anchor) }
                }
                View {
                    attr { padding(16f) }
                    // This explanatory text does not depend on any state.
                    systemText(this, "验证码输入后开始计时，到时重新锁定。已领取的码不能远程撤销或自动退分。", 17f, Design.parentSoft)
                }
            }
        }
    }
}

/*
 * Builds one row of the reward editor's connection picker. The row shows a router icon, the name,
 * the online state with its detail, the device count, and a round selection marker. Tapping the
 * row passes its netId to chooseNetController on the rewards object. A separate extension toggles
 * a single device by the "id" field of its JSON.
 */
// One selectable router row of the connection editor; a click picks this router as the net controller.
internal fun DivView.editorConnectionRow(rewards: LearningParentRewards, d: JSONObject, name: String,
    detail: String, count: Int, selected: Boolean, netId: String) {
    attr {
        minHeight(44f)
        flexDirectionRow()
        alignItemsCenter()
        paddingLeft(16f)
        paddingRight(16f)
        paddingTop(12f)
        paddingBottom(12f)
        // The spoken label joins name, detail and count, so name "A", detail "B" and count 3 read
        // as "A，B，3 台设备".
        accessibility(name + "，" + detail + "，" + count + " 台设备")
        // Exposes the selection state through a custom property next to the button role, because
        // the label alone does not say whether the row is chosen.
        setProp("dengkeAccessibilitySelected", selected)
        accessibilityRole(AccessibilityRole.BUTTON)
    }
    deviceGlyph(routerControllerIcon(d), 40f)
    View { attr { flex(1f); marginLeft(12f) }
        systemText(name, 15f, Design.parentInk, true)
        View { attr { flexDirectionRow(); flexWrapWrap(); alignItemsCenter() }
            // The online flag is read with optBoolean, so a missing "online" key shows the row as
            // offline.
            deviceOnline(d.optBoolean("online"), detail)
            systemText("$count 台设备", 12.5f, Design.parentSoft)
                .attr { marginLeft(8f) }
        }
    }
    // A 24×24 box with radius 12 draws a circle; when selected it takes the Design.parent colour
    // for both border and fill.
    View { attr { size(24f, 24f); borderRadius(12f); allCenter()
            border(Border(2f, BorderStyle.SOLID, if (selected) Design.parent else editorLine))
            if (selected) backgroundColor(Design.parent) }
        // The embedded image is drawn in white at 14 only when the row is selected, so it sits on
        // the filled circle.
        if (selected) symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                14f, Color.WHITE)
    }
    event {
        click {
            // The click does not check selected, so tapping an already chosen row calls
            // chooseNetController again with the same id.
            rewards.chooseNetController(netId)
        }
    }
}

/**
 * Only the "id" field of d is read; toggleNetDevice decides whether that device is added or
 * removed.
 */
internal fun LearningParentRewards.editorConnectionToggle(d: JSONObject, selected: Boolean) {
    toggleNetDevice(d.optString("id"))
}

/*
 * Builds the shared rows of the parent-side reward editor: an app-count summary, tappable picker
 * values and text inputs. Picker rows look up their own frame through the page and pass it to the
 * caller's action when tapped. Input rows send every edit to `controller.parentRewards.input`,
 * keyed by the field name. Numeric inputs then strip the text down to digits.
 */
/**
 * Shows the title followed by the count. The "查看" button appears only when the count is positive,
 * so a zero count shows just the label. Tapping the button calls `rewards.showApps()`.
 */
private fun appConnectionSummary(container: ViewContainer<*, *>, count: Int, rewards: LearningParentRewards, title: String) {
    container.View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(4f)
        }
        systemText("$title $count 个 App", 14f, Design.parentInk, true)
        if (count > 0) {
            View {
                attr {
                    // The 44-point minimum height gives the small text button a tap target taller
                    // than its text.
                    minHeight(44f)
                    marginLeft(12f)
                    justifyContentCenter()
                    accessibility("查看所选 App")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                systemText("查看", 14f, Design.parent, true)
                event { click { rewards.showApps() } }
            }
        }
    }
}

/**
 * Draws a value row with an optional leading icon and a fixed trailing symbol. The capsule flag
 * adds padding, rounded corners and a mint background.
 */
private fun ViewContainer<*, *>.editorPickerValue(
    value: String,
    enabled: Boolean,
    label: String,
    icon: String? = null,
    capsule: Boolean = false,
    action: (Frame) -> Unit,
) {
    View {
        // The row is kept in `view` because inside the nested builders `this` is the child. The
        // frame lookup and the attributes must target the row itself.
        val view = this
        view.attr {
            minHeight(44f)
            flexDirectionRow()
            alignItemsCenter()
            // A disabled row stays visible at 45% opacity, and the click handler below ignores its
            // taps.
            opacity(if (enabled) 1f else .45f)
            accessibility("$label，$value")
            accessibilityRole(AccessibilityRole.BUTTON)
            if (capsule) {
                paddingLeft(14f)
                paddingRight(14f)
                borderRadius(22f)
                backgroundColor(Design.parentMintSoft)
            }
        }
        if (icon != null) {
            symbol(view, icon, 19f, Design.parent)
            view.View {
                attr { width(6f) }
            }
        }
        view.systemText(value, 15f, Design.parent, capsule)
        view.View {
            attr { marginLeft(6f) }
            symbol(
                this,
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADDElEQVR4nO3Y3U0jMRSG4fNVQKhwTQVABUAHoQLbFRIqYF8rOxKEOE4y/olWfqSjc0PG4/eOkU0nzUAFM1DBDFQwAxXMQAUzUMEMVDADFdxEoK+vrw3rhXG2FyQ9s4e7lUCe5eynFOmBPZSYoTJxFsMjiRmmEGcxNJKYIc6MsxgWSUx3F8ZZDIkkpqsr4yy6RxLTzRlxIpP8YXK6RhLTxTlxJDkDfxvsRiKJaY4Le5azvKh/cRb8JtgNRBLTFBf1LGd5UQdxFvw22OBIYprhgp7lLC8qE2fBM4INjCSmCS7mWc7yogpxFjwr2KBIYqrjQp7lLC/qzDgLnhlsQCQxVXERz3KWF3VhnAXPDtY5kphquIBnOcuLujLOgjOCdYwkpgpefMt6ZHKiVsZZcFaw05HeOeuJvVrNQB+sDXNMVKU4C84Llo+047x79mo1A+1Yd8yhqMpxFpwZ7HikT87csFerGWjLemS+i2oUZ8G5wX5HepP0ahVUC5TwsimSs71trZcsaXlu1UD/oxmoYAYqmIEKZqCCGahgBiqYgQpmoIIZqGAGKpiBCqoF4h/GDeuFcbaXvuw9s5tqfW7NQFvW4eeO9LIP7GY417Oc/fTOuU/s1cRUwYt+sDbMoWaROPNYnGTHmffs1cRUwcvuWHfMMdUjcV4uTvLJeRv2amKq4IW3rEcmp1okzjoVJ3lTpY9mYqrhxYP9/vz53epInOFZzvKiKn7mFVMVFwjWKBLP9ixneVEV4yRiquMiwSpH4pme5SwvqnKcREwTXChYpUg8y7Oc5UU1iJOIaYaLBVsZiWd4lrO8qEZxEjFNccFgV0bit57lLC+qYZxETHNcNNiFkfiNZznLi2ocJxHTBRcOdmYk/taznOVFdYiTiOmGiwcrRLI9Z3lRneIkXQMlZ0Q6JapjnKR7oOTKSFGd4yRDAiUXRooaECcZFig5M1LUoDjJ0EBJIVLUwDjJ8EBJJlLU4DjJTQRKiJS+Jznb2xLn1W7AzQS6VTNQwQxUMAMVzEAFM1DBDFQwAxXMQAV/AXITVlj8xoSgAAAAAElFTkSuQmCC",
                14f,
                Design.parent,
            )
        }
        event {
            click {
                if (enabled) {
                    // This cast requires the pager to be a `LearningPage`. The action receives the
                    // row's frame from `parentFieldFrame`.
                    val pageInstance = pager as LearningPage
                    action(pageInstance.parentFieldFrame(view))
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.editorField(controller: LearningController, field: String, value: String, placeholder: String, numeric: Boolean = false) {
    Input {
        val input = this
        attr {
            alignSelfStretch()
            height(24f)
            text(value)
            placeholder(placeholder)
            textAlignRight()
            fontSize(15f)
            color(Design.parent)
            // Whether the field can be edited follows `canManage` on the rewards state.
            editable(controller.parentRewards.canManage)
            // 数字键盘只约束输入法，混合粘贴文本仍由下面的数字清洗统一收口。
            if (numeric) keyboardTypeNumber()
            returnKeyTypeDone()
            // The accessibility label is chosen by field key: "title" and "daily" get their own
            // labels, and any other key gets the per-redemption points label.
            accessibility(if (field == "title") "名称" else if (field == "daily") "每日电视兑换上限分钟数" else "每次所需积分")
        }
        event {
            // The controller receives the raw text first, before any cleaning, so on this pass it
            // can still see non-digit characters.
            textDidChange { view ->
                controller.parentRewards.input(field, view.text)
                // 仅数字字段收口，避免标题等文本自由输入遭到误清洗。
                if (numeric) {
                    // Keeps only ASCII digits and at most 16 of them, so "12a3" becomes "123". The
                    // text is rewritten only when it differs, so already-clean text is never set
                    // again.
                    val digits = view.text.filter { it in '0'..'9' }.take(16)
                    if (digits != view.text) input.attr { text(digits) }
                }
            }
        }
    }
}

/**
 * inputVersion is passed unchanged to each editorAmount field, both cost and typed minutes.
 */
internal fun ViewContainer<*, *>.editorConfiguration(m: LearningController, inputVersion: () -> Int) {
    val r = m.parentRewards
    // Exchange rate: points per portion against minutes per portion
    if (r.kind !in listOf("offline", "hook")) {
        View {
            attr {
                padding(20f)
                borderRadius(22f)
                backgroundColor(Design.sunSoft)
            }
            systemText("每份奖励", 12f, editorGold, true)
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    marginTop(12f)
                }
                editorAmount(m, "cost", "积分", inputVersion)
                View {
                    attr {
                        marginLeft(8f)
                        marginRight(8f)
                    }
                    systemText("=", 28f, Color(0x998A5A00), weight = 800)
                }
                // The switch and app kinds choose minutes from a picker opened through
                // r.showPicker with the "minutes" key. Every other kind types minutes into an
                // amount field.
                if (r.kind in listOf("switch", "app")) {
                    View {
                        attr {
                            flex(1f)
                            alignItemsCenter()
                        }
                        editorPickerValue("${r.minutes} 分钟", r.canManage, "分钟") { frame ->
                            r.showPicker("minutes", frame)
                        }
                    }
                } else {
                    editorAmount(m, "minutes", "分钟", inputVersion)
                }
            }
            View {
                attr { marginTop(12f) }
                Text {
                    attr {
                        text("学员可一次兑换多份，积分和时长按份数累加。")
                        fontSize(13f)
                        textAlignCenter()
                        color(editorGold)
                    }
                }
            }
        }
    }
    // The tv and netTime kinds share one daily cap row, opened with the "daily" key. Only the
    // explanatory text differs between them.
    if (r.kind in listOf("tv", "netTime")) View {
        attr { marginTop(12f) }
        editorGroup {
            editorFieldRow("每日时长上限", true) {
                editorPickerValue("${r.daily} 分钟", r.canManage, "每日时长上限") { frame ->
                    r.showPicker("daily", frame)
                }
            }
            View {
                attr {
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingBottom(16f)
                }
                systemText(
                    if (r.kind == "netTime") "电视和上网时间奖励共用，每天重新计算。设为 0 暂停兑换，已兑时间不变。" else "所有电视奖励共用，每天重新计算。设为 0 暂停兑换，已兑时间不变。",
                    12f,
                    Design.parentSoft
                )
            }
        }
        // Uses != true, so a null state or a missing flag also counts as unsupported and shows the
        // update note.
        if (r.kind == "tv" && r.state?.optBoolean("supportsTVOfferDailySettings") != true) editorNote("请先更新学习服务，再保存电视时长和兑换比例。")
    }
    View {
        attr { marginTop(12f) }
        editorGroup { editorConfigurationGroup(r, m) }
    }
    // For hook, a non-null hookItem's rule text gets a full stop and leads the note; a null one
    // leaves no prefix. Offline and any unlisted kind fall to the last text.
    editorNote(if (r.kind == "app") "保存后锁定，兑换后解锁，到时自动锁定。锁屏、切换 App 或离开兑兑题仍会计时。暂停兑换不会解除锁定。" else if (r.kind == "netTime") "只放行设为「积分可兑换」的设备；设备本来就能上网时不能兑换。每份 1～600 分钟，一次最多 600 分钟。" else if (r.kind == "hook") "${r.hookItem?.let(::hookItemRule)?.plus("。") ?: ""}兑换后，由已接入的接口兑现并计时。接口拒绝或一分钟内没有回应，积分自动退回。每天能兑多少由接口决定。" else if (r.kind == "tv") "家长开关及允许观看时段优先。" else "每份扣除所设积分，可一次兑换多份，由家长兑现。请在名称写清奖励内容，如“户外玩耍 30 分钟”或“一本书”。改价或暂停不影响已有兑换。")
}

/*
 * Builds the reward editor's form rows and its large amount entry. Both read state from
 * LearningParentRewards and send every edit back through its showPicker, toggle, input and adjust
 * methods. editorConfigurationGroup picks rows by rewards.kind: "hook" rewards get device, item,
 * timing and picker-based cost rows, "offline" rewards get a typed cost field, and both get a
 * symbol picker. editorAmount shows one numeric input for either cost or minutes, with minus and
 * plus buttons whose state is recomputed whenever inputVersion changes. Editing is gated on
 * rewards.canManage throughout.
 */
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

/*
 * Builds the parent-side reward editor views: a confirmation panel for a just-added reward and the
 * bottom action bar for the reward setup pages. The panel reads the reward's completion object and
 * the shared state JSON, and turns them into a status line and summary rows. The action bar works
 * out whether its button is enabled, and which label and action it has, from the current parent
 * page and the reward flags.
 */
/**
 * Checks run in a fixed order: a paused TV limit comes first, then whether TV control is ready.
 * Any reward with no positive tvMinutes always gets the "can redeem now" message.
 */
fun parentRewardCompletionMessage(offer: JSONObject, state: JSONObject?): String {
    // A TV reward whose daily limit is zero cannot be redeemed for now
    if (offer.optLong("tvMinutes") > 0L && state?.optJSONObject("tvDaily")?.optLong("dailyMinutes") == 0L) {
        return "已保存到奖励页，电视兑换已暂停。"
    }
    if (offer.optLong("tvMinutes") > 0L) {
        // A null state, or no tvControl object, counts as not ready, so the message says the
        // reward is saved and waits for the TV.
        if (state?.optJSONObject("tvControl")?.optBoolean("ready") == true) {
            return "学员现在可以在奖励页兑换了。"
        }
        return "已保存到奖励页，电视可用后即可兑换。"
    }
    return "学员现在可以在奖励页兑换了。"
}

/**
 * Draws nothing unless a completion object is present, so it is safe to call on every render.
 */
internal fun ViewContainer<*, *>.editorCompletion(r: LearningParentRewards) {
    val completion = r.completion ?: return
    View {
        attr {
            marginTop(24f); alignItemsCenter()
        }
        View {
            attr {
                size(64f, 64f); borderRadius(32f); backgroundColor(Design.sun); allCenter()
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                32f, Design.parentDeep
            )
        }
        View {
            attr {
                marginTop(20f)
            }
            Text {
                attr {
                    text("已添加「" + completion.optString("title") + "」")
                    fontSize(24f); fontWeight800(); textAlignCenter(); color(Design.parentInk)
                }
            }
        }
        View {
            attr {
                marginTop(6f)
            }
            // The status line comes from the same state object the panel reads, so it stays in
            // step with the daily-limit row below.
            systemText(parentRewardCompletionMessage(completion, r.state), 14f, Design.parentSoft)
        }
        View {
            attr {
                alignSelfStretch(); marginTop(24f)
            }
            editorGroup {
                editorFieldRow("名称") {
                    systemText(completion.optString("title"), 15f, Design.parentInk)
                }
                editorDivider()
                editorFieldRow("每份奖励") {
                    // When rewardUnitMinutes is positive, a cost of 10 and a unit of 30 reads "10
                    // 积分 = 30 分钟". Otherwise the text comes from parentExchangeLine.
                    systemText(
                        if (rewardUnitMinutes(completion) > 0L)
                            completion.optLong("cost").toString() + " 积分 = " + rewardUnitMinutes(completion) + " 分钟"
                        else
                            parentExchangeLine(completion),
                        15f, Design.parentSoft
                    )
                }
                if (completion.optLong("tvMinutes") > 0L) {
                    editorDivider()
                    editorFieldRow("每日时长上限") {
                        // A missing state or tvDaily object shows "0 分钟", not an empty value.
                        val dailyMinutes = r.state?.optJSONObject("tvDaily")?.optLong("dailyMinutes") ?: 0L
                        systemText("$dailyMinutes 分钟", 15f, Design.parentSoft)
                    }
                }
                editorDivider()
                editorFieldRow("兑换方式") {
                    systemText(
                        when (parentRewardKind(completion)) {
                            "switch" -> "输入兑换码"
                            "offline" -> "家长兑现"
                            else -> "自动"
                        },
                        15f, Design.parentSoft
                    )
                }
            }
        }
    }
}

fun ViewContainer<*, *>.renderParentRewardActions(m: LearningController) {
    val rewards = m.parentRewards; val page = m.parent.page
    // && binds before ||, so the bar is hidden off these four pages, or when an app-kind reward
    // has its app lock disabled.
    if (page !in listOf("rewardEditor", "rewardRouter", "rewardConnection", "rewardDone") || rewards.kind == "app" && !rewards.appLock.enabled) return
    val parentContentViewport = parentContentViewport(m, pager.pageData.pageViewWidth)
    View {
        attr {
            alignSelfStretch(); alignItemsCenter(); backgroundColor(Design.parentPaper)
            paddingTop(16f); paddingBottom(16f)
        }
        View {
            attr {
                // The content is capped at 720 and then inset by 40. A 1000-wide viewport gives
                // 680, and a 360-wide one gives 320.
                width(parentContentViewport.coerceAtMost(720f) - 40f)
            }
            // The back step appears only while creating, never on the done page, and never when
            // the flow came from a hook device.
            val showBack = rewards.creating && page != "rewardDone" && !rewards.fromHookDevice
            if (showBack) View {
                attr {
                    // Lowering the opacity only changes how the button looks. The click handler
                    // below still calls previous().
                    minHeight(44f); marginBottom(10f); allCenter(); opacity(if (rewards.canManage) 1f else 0.45f)
                    accessibility("上一步"); accessibilityRole(AccessibilityRole.BUTTON)
                }
                systemText("上一步", 14f, Design.parent, weight = 600)
                event { click { rewards.previous() } }
            }
            // An open picker always disables the button. Otherwise each page has its own gate: a
            // connection, a netController, a completion, or canSave() on the editor page.
            val canSave = rewards.canManage && rewards.picker == null && when (page) {
                "rewardConnection" -> rewards.connected
                "rewardRouter" -> rewards.netController != null
                "rewardDone" -> rewards.completion != null
                else -> rewards.canSave()
            }
            // The order of branches matters: loading overrides every page label, and "完成设置" is
            // used only on the editor page during creation.
            val label = when {
                rewards.loading -> "正在刷新…"
                page == "rewardRouter" || page == "rewardConnection" -> "下一步"
                page == "rewardDone" -> "完成"
                rewards.creating -> "完成设置"
                else -> "保存修改"
            }
            View {
                attr {
                    minHeight(54f); borderRadius(16f)
                    // A disabled button gets a translucent fill instead of the deep parent colour.
                    // Its label also switches to the faint colour.
                    backgroundColor(if (canSave) Design.parentDeep else Color(0x1A20254FL))
                    flexDirectionRow(); allCenter(); accessibility(label)
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                if (rewards.loading) ActivityIndicator {
                    attr {
                        size(18f, 18f); marginRight(8f); isGrayStyle(false)
                    }
                }
                systemText(label, 16f, if (canSave) Color.WHITE else Design.parentFaint, true)
                event {
                    click {
                        // The button does nothing when disabled. Otherwise the keyboard is
                        // dismissed before the step runs: router and connection advance with
                        // next(), done calls finish(), and the editor page saves.
                        if (canSave) {
                            m.dismissParentKeyboard()
                            when (page) {
                                "rewardRouter" -> rewards.next()
                                "rewardConnection" -> rewards.next()
                                "rewardDone" -> rewards.finish()
                                else -> rewards.save()
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The icon of a reward kind in the kind list, on the same tile as the device glyphs. */
private fun ViewContainer<*, *>.rewardKindIcon(kind: String) {
    deviceGlyph(
        when (kind) {
            "tv" -> "tv"
            "app" -> AppSymbols.parentLock
            "switch" -> "gamecontroller"
            "netTime" -> AppSymbols.parentScreen
            "hook" -> "figure.walk"
            else -> AppSymbols.parentReward
        },
        44f,
    )
}

/** One device of the chosen router with a switch; turning it hands the new value to toggle. */
private fun routerToggle(view: ViewContainer<*, *>, title: String, selected: Boolean, enabled: Boolean, toggle: (Boolean) -> Unit) {
    view.View {
        attr {
            minHeight(44f)
            flexDirectionRow()
            alignItemsCenter()
            opacity(if (enabled) 1f else 0.45f)
        }
        View {
            attr { flex(1f) }
            systemText(title, 15f, Design.parentInk)
        }
        Switch {
            attr {
                isOn(selected)
                onColor(Design.parent)
                unOnColor(Design.parentMint)
                accessibility(title)
            }
            event { switchOnChanged { if (enabled) toggle(it) } }
        }
    }
}

/** The online dot and the status detail of a router row. */
private fun ViewContainer<*, *>.deviceOnline(online: Boolean, detail: String) {
    View {
        attr { flexDirectionRow(); alignItemsCenter() }
        View { attr { size(8f, 8f); borderRadius(4f); backgroundColor(if (online) Design.parent else Design.parentFaint) } }
        systemText(detail, 12.5f, Design.parentSoft).attr { marginLeft(6f) }
    }
}

/**
 * The app lock of this device for an app reward: authorize first, then pick the apps; a prepared
 * reward can show, reconnect or stop its apps.
 */
private fun ViewContainer<*, *>.editorAppConnection(m: LearningController) {
    val rewards = m.parentRewards
    val appLock = rewards.appLock
    View {
        attr { padding(20f) }
        if (!appLock.authorized) {
            systemText("需要先允许兑兑题管理这台设备的 App。", 13f, Design.parentSoft)
            parentAction(if (rewards.appBusy) "正在授权…" else "允许管理 App", rewards.canManage && !rewards.appBusy) { rewards.authorizeApp() }
            return@View
        }
        val count = (if (rewards.appSelectionChanged) rewards.appTokens else rewards.appControl?.tokens ?: rewards.appTokens).size
        appConnectionSummary(this, count, rewards, "已选")
        parentAction("选择 App", rewards.canManage && !rewards.appBusy) { rewards.pickApps() }
        if (rewards.preparedApp != null) {
            parentAction("重新连接", rewards.canManage && !rewards.appBusy) { rewards.askReconnectApp() }
            parentAction("停止管理", rewards.canManage && !rewards.appBusy, destructive = true) { rewards.askStopApp() }
        }
    }
}
