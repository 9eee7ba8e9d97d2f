/*
 * Renders the router's recent-visits page for one device. It shows a manual domain input with a
 * block button, an inline validation note, and the recently visited domains, each with a block or
 * unblock toggle. State comes from m.parentDevices. The recent model's listChanged callback bumps
 * a counter in RouterRecentRedraw, so only the vbind regions rebuild and the input is kept. Taps
 * call back into devices.blockRecent or unblockRecent. routerBlockButton switches between a
 * role-tagged View and RouterRecentActionView when a Harmony screen reader turns on or off.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderRouterRecent(m: LearningController) {
    val devices = m.parentDevices
    val parent = devices.center
    val recent = devices.recent
    val ret = devices.controller
    val device = devices.device
    // When the controller is missing, routerWasReset reports a reset, or the device is gone, only
    // a notice is drawn and the function returns before any callback or binding is set up.
    if (ret == null || routerWasReset(ret) || device == null) {
        parentCopy("这台设备已不在路由器的设备里。")
        return
    }
    // The redraw holder starts with the current draft, so the bound button's first enabled state
    // matches text that is already typed.
    val redraw = RouterRecentRedraw(recent.draft)
    // 列表变化时让下方绑定区重绘
    recent.listChanged = { redraw.list++ }

    routerRuleNote("只显示最近访问的 100 个网址，重复的只记一次。打开本页时才向路由器读取，不长期保存。")

    // The order sets precedence: busy wins over a notice, and a notice wins over
    // awaitingConfirmation. If all are absent the string is empty and no note is added.
    val statusText = when {
        parent.busy -> "正在处理…"
        parent.notice.isNotEmpty() -> parent.notice
        ret.optBoolean("awaitingConfirmation") -> "已保存，等待路由器确认"
        else -> ""
    }
    if (statusText.isNotEmpty()) routerRuleNote(statusText)

    routerSection("手动输入要拦截的网址")
    routerRulesCard {
        View {
            attr {
                minHeight(50f)
                paddingLeft(16f)
                paddingRight(12f)
                flexDirectionRow()
                alignItemsCenter()
            }
            Input {
                attr {
                    height(50f)
                    flex(1f)
                    marginRight(8f)
                    text(recent.draft)
                    placeholder("例如 example.com")
                    fontSize(15f)
                    color(Design.parentInk)
                    // Editing is locked while an operation is busy, which matches the disabled
                    // block button.
                    editable(!parent.busy)
                    setProp("dengkeAnswerKeyboard", "english")
                    returnKeyTypeDone()
                    accessibility("手动输入要拦截的网址，例如 example.com")
                }
                event {
                    textDidChange { event ->
                        recent.edit(event.text)
                        redraw.text = event.text
                    }
                    // Return uses the same guard as the button, busy off and draft not blank, then
                    // calls the no-argument blockRecent.
                    inputReturn { if (!parent.busy && recent.draft.isNotBlank()) devices.blockRecent() }
                }
            }
            // 按钮随输入内容单独重绘，输入框不跟着重建
            vbind({ redraw.text }) {
                // Reads redraw.text, not recent.draft, because this vbind only re-runs when
                // redraw.text changes.
                val ready = !parent.busy && redraw.text.isNotBlank()
                routerBlockButton("拦截", blocked = false, enabled = ready, label = "拦截输入的网址") {
                    devices.blockRecent()
                }
            }
        }
    }

    // 网址解析不过时就地提示
    vbind({ redraw.list }) {
        // Reading redraw.list subscribes this block to list changes, so validation text is
        // re-checked only when that counter is bumped.
        if (recent.validation.isNotEmpty()) routerRuleNote(recent.validation, tint = Design.coral)
    }

    // 列表或时钟变化时刷新，相对时间跟着更新
    vbind({ redraw.list to devices.clockPresentation() }) {
        // The clock is read again inside the block, so the relative times use the same value that
        // triggered the redraw.
        val now = devices.clockPresentation()
        val domains = recent.domains
        routerSection(device.optString("name") + " · 最近访问")
        val status = recent.status
        if (status.isNotEmpty()) {
            View {
                // A non-empty problem switches the status box to a warning style: tighter padding,
                // sunSoft background, attention ink and a smaller font, with no spinner.
                val problem = recent.problem.isNotEmpty()
                attr {
                    borderRadius(16f)
                    padding(if (problem) 14f else 20f)
                    // The gap under the status box is kept only when domain rows follow it.
                    marginBottom(if (domains.isEmpty()) 0f else 10f)
                    flexDirectionRow()
                    alignItemsCenter()
                    backgroundColor(if (problem) Design.sunSoft else Color.WHITE)
                }
                // 未出错且还没拿到实时数据时显示转圈
                if (!problem && !recent.live) {
                    ActivityIndicator {
                        attr {
                            size(16f, 16f)
                            marginRight(12f)
                            isGrayStyle(true)
                        }
                    }
                }
                systemText(
                    status,
                    fontSize = if (problem) 13f else 14.5f,
                    color = if (problem) Design.attentionInk else Design.parentSoft,
                ).attr { flex(1f) }
            }
        }
        // An empty domain list draws no card, so at most the status box appears.
        if (domains.isNotEmpty()) {
            routerRulesCard {
                // Dividers go before every row except the first, so n rows get n−1 dividers.
                domains.forEachIndexed { index, visit ->
                    if (index > 0) routerRuleDivider()
                    View {
                        attr {
                            paddingLeft(16f)
                            paddingRight(12f)
                            paddingTop(6f)
                            paddingBottom(6f)
                            flexDirectionRow()
                            alignItemsCenter()
                        }
                        val relativeTime = routerRelativeTime(visit.at, now)
                        // Joins the app title and relative time and drops a null title or an empty
                        // time. With no title and a time, only the time shows. If both are
                        // missing, meta is "" and the second text line is skipped.
                        val meta = listOfNotNull(
                            visit.appTitle,
                            relativeTime.takeIf { it.isNotEmpty() },
                        ).joinToString(" · ")
                        View {
                            attr {
                                flex(1f)
                                marginRight(10f)
                                // The spoken label joins name and meta with a full-width comma and
                                // leaves out empty parts, so a row with no meta reads just the
                                // name.
                                accessibility(listOf(visit.name, meta).filter { it.isNotEmpty() }.joinToString("，"))
                            }
                            Text {
                                attr {
                                    text(visit.name)
                                    fontSize(15f)
                                    fontWeightSemiBold()
                                    color(Design.parentInk)
                                    lines(2)
                                }
                            }
                            if (meta.isNotEmpty()) {
                                Text {
                                    attr {
                                        text(meta)
                                        fontSize(12.5f)
                                        color(Design.parentSoft)
                                        lines(1)
                                        marginTop(2f)
                                    }
                                }
                            }
                        }
                        // A non-null blockedBy marks the visit as blocked, so the toggle offers
                        // unblocking; otherwise it offers blocking that visit.
                        if (visit.blockedBy != null) {
                            routerBlockButton("已拦截", blocked = true, enabled = !parent.busy, label = "${visit.name}，已拦截，点一下取消拦截") {
                                devices.unblockRecent(visit)
                            }
                        } else {
                            routerBlockButton("拦截", blocked = false, enabled = !parent.busy, label = "拦截 ${visit.name}") {
                                devices.blockRecent(visit)
                            }
                        }
                    }
                }
            }
        }
    }

    routerRuleNote("只能看到设备问过哪些网址，看不到网页内容。路由器按域名拦截，部分应用内容仍可能打开。")
    routerRuleNote("拦截一直生效，用积分兑换或家长放行的上网时间里也照样打不开。")
}

/** 包成无障碍按钮：一般用带 role 的 View，鸿蒙读屏时换成 RouterRecentActionView。 */
private fun ViewContainer<*, *>.routerBlockButton(
    title: String,
    blocked: Boolean,
    enabled: Boolean,
    label: String,
    action: () -> Unit,
) {
    // The platform comes from the page params; any value other than "harmony" keeps the plain View
    // button.
    val isHarmony = pager.pageData.params.optString("clientPlatform") == "harmony"
    val scale = (pager as? LearningPage)
    // 只在鸿蒙开读屏时用 RouterRecentActionView，否则用 View 按钮
    val screenReader = { isHarmony && scale?.screenReaderEnabled == true }
    // Binding on the screenReader lambda rebuilds the button whenever the platform or
    // screen-reader flag changes.
    vbind(screenReader) {
        if (screenReader()) {
            addChild(RouterRecentActionView()) {
                // The font scale is clamped to at least 1 and falls back to 1 when the pager is
                // not a LearningPage or has no scale.
                val fontScale = scale?.systemFontScale?.toFloat()?.coerceAtLeast(1f) ?: 1f
                attr {
                    // Example: title length 2 at scale 1 gives width 24+27=51, raised to 56, and
                    // height 36, raised to 44. At scale 2 it gives 78 by 52.
                    size(
                        width = (24f + title.length * 13.5f * fontScale).coerceAtLeast(56f),
                        height = (20f + 16f * fontScale).coerceAtLeast(44f),
                    )
                    // Disabled buttons are only dimmed; the handler below still blocks the action.
                    opacity(if (enabled) 1f else 0.4f)
                    setProp("actionTitle", title)
                    setProp("actionLabel", label)
                    setProp("actionEnabled", enabled)
                    setProp("actionBlocked", blocked)
                }
                event {
                    // enabled is captured when the view is built, and the action runs only if it
                    // was true.
                    register("activateAction") { if (enabled) action() }
                }
            }
        } else {
            // The outer View keeps a 44 minimum touch height and carries the button role and
            // label, while the inner 32-high pill is only the visual.
            View {
                attr {
                    minHeight(44f)
                    justifyContentCenter()
                    opacity(if (enabled) 1f else 0.4f)
                    accessibility(label)
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                View {
                    attr {
                        minWidth(56f)
                        minHeight(32f)
                        borderRadius(16f)
                        paddingLeft(12f)
                        paddingRight(12f)
                        allCenter()
                        backgroundColor(if (blocked) Design.parentLine else Design.parentMintSoft)
                    }
                    routerRuleText(title, 13.5f, if (blocked) Design.parentSoft else Design.parent, bold = true)
                }
                // Clicks on a disabled button are ignored rather than removed, so the view stays
                // focusable.
                event { click { if (enabled) action() } }
            }
        }
    }
}
