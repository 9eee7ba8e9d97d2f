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

/**
 * Hairline colour used only by editorDivider.
 */
private val editorLine = Color(0xFFDDE0EC)
private val editorGold = Color(0xFF8A5A00)

/**
 * White card with rounded corners; the caller's content is laid out inside it, so dividers and
 * field rows are meant to be nested here.
 */
private fun ViewContainer<*, *>.editorGroup(content: ViewContainer<*, *>.() -> Unit) {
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

private fun ViewContainer<*, *>.editorHeading(title: String, description: String) {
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
        accessibility("${choice.title}，${rewardMode(choice.kind)}")
        if (enabled) {
            // The click handler is attached only when enabled. A choice with a destination opens
            // that reward page; otherwise the kind becomes the selected reward type.
            click {
                choice.destination?.let { controller.openRewardPage(it) } ?: controller.selectParentRewardType(kind)
            }
        }
    }
    view.View {
        attr { flex(1f) }
        systemText(rewardTypeName(kind), 16f, Design.parentInk, weight = 600)
        view.View {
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
private fun ViewContainer<*, *>.editorProgress(r: LearningParentRewards, page: String) {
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
private fun ViewContainer<*, *>.editorTypeRow(controller: LearningController, choice: ParentRewardKindChoice) {
    val kind = choice.kind
    val enabled = controller.parentRewards.canManage && (choice.reason == null || choice.destination != null)
    View {
        editorTypeRowContent(choice, enabled, kind, controller, this)
    }
}
