/*
 * Builds the router binding page as a scrolling body above a fixed primary button, with both
 * driven by the binding step string and the router center state. The body re-renders only when the
 * version counter changes. The button strip re-renders when either version or inputVersion
 * changes, so typed input can enable or disable the button without rebuilding the body. Three
 * when-expressions on the step choose the label, the enabled state and the click action, and they
 * must stay in agreement.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.View

// Lays out the router binding view, its content list and the primary action button.
fun ViewContainer<*, *>.renderRouterBindingLayout(
    m: LearningController,
    version: () -> Int,
    inputVersion: () -> Int,
    clock: () -> Int = { 0 },
) {
    val binding = m.parentDevices.binding
    View {
        attr { flex(1f) }
        List {
            attr { flex(1f) }
            View {
                attr {
                    width(parentContentViewport(m, pager.pageData.pageViewWidth) - 40f)
                    alignItemsCenter()
                    paddingTop(8f)
                    paddingBottom(28f)
                }
                View {
                    attr { width(parentDetailBodyWidth(pager.pageData.pageViewWidth)) }
                    // Only version keys this rebind; clock and inputVersion are handed on for the
                    // body to read itself.
                    vbind({ version() }) { renderRouterBindingBody(m, clock, inputVersion) }
                }
            }
        }
        // The key joins both counters, for example version 3 and input 7 give "3|7", so a change
        // to either rebuilds the strip.
        vbind({ "${version()}|${inputVersion()}" }) {
            val identity = binding.identity
            val center = m.routerCenter
            // Steps without their own label fall back to "查看路由器".
            val title = when (binding.step) {
                "uplink" -> when {
                    // This branch is tested before the plain waiting one, so the settings label
                    // wins when the phone is linked elsewhere; the click handler compares the
                    // title against this exact label.
                    binding.waiting && binding.phoneLink == "elsewhere" && !binding.submitting && m.parentDevices.settingsLinks -> "去连接 Wi-Fi"
                    binding.waiting -> if (binding.submitting) "正在连接…" else "立即检查"
                    binding.uplink == "cable" -> "检查网线连接"
                    binding.uplink == "main" -> if (binding.mainProtocol == "pppoe") "拨号联网" else "启用主路由"
                    binding.uplink == "password" || binding.uplink == "manual" -> "连接"
                    else -> ""
                }
                "find" -> if (center.candidate != null) "下一步" else if (center.foundBoundRouter) (if (center.manageableNearbyRouterID == null) "返回设备" else "查看路由器") else if (!binding.discovering && center.setupChoices.isEmpty()) "连接路由器 Wi-Fi" else ""
                "name" -> if (center.busy) "正在绑定…" else "完成绑定"
                "verify" -> if (center.busy) "正在确认…" else "确认这台路由器"
                "connected" -> "继续绑定"
                else -> "查看路由器"
            }
            // An empty title hides the whole strip, as in "find" while discovering with no
            // candidate and no bound router.
            if (title.isNotEmpty()) View {
                attr {
                    // The viewport is capped at 720 before the 40-point margin is taken off, and
                    // the result is floored at 1 so a narrow viewport never yields a zero or
                    // negative width.
                    width(
                        (parentContentViewport(m, pager.pageData.pageViewWidth).coerceAtMost(720f) - 40f)
                            .coerceAtLeast(1f),
                    )
                    alignSelfCenter(); paddingTop(10f); paddingBottom(8f)
                    backgroundColor(Design.parentPaper)
                }
                // "uplink" while waiting is enabled unless submitting; otherwise it needs
                // canConnect and no pending uplinkConfirmation.
                bindingPrimary(title, when (binding.step) {
                    "find" -> !binding.discovering
                    "uplink" -> if (binding.waiting) !binding.submitting else binding.canConnect && binding.uplinkConfirmation == null
                    else -> !center.busy
                }) {
                    // A found bound router is handled before a candidate, and a step with no
                    // branch here does nothing on click.
                    when (binding.step) {
                        "find" -> if (center.foundBoundRouter) binding.finishNearbyBoundRouter(identity)
                            else if (center.candidate != null) binding.next(identity)
                            else binding.search(identity, true)
                        "uplink" -> if (title == "去连接 Wi-Fi") m.parentDevices.openWiFiSettings() else binding.requestConnection(identity)
                        "name" -> binding.bind(identity)
                        "verify" -> binding.confirm(identity)
                        "done" -> binding.finish(true, identity)
                        "connected" -> binding.continueBinding(identity)
                    }
                }
                // "done" takes its label from the fallback branch; the primary action finishes
                // with true and this secondary one with false.
                if (binding.step == "done") View {
                    attr { height(44f); marginTop(4f); allCenter(); accessibility("返回设备"); accessibilityRole(AccessibilityRole.BUTTON) }
                    routerRuleText("返回设备", 15f, Design.parentSoft, true)
                    event { click { binding.finish(false, identity) } }
                }
            }
        }
    }
}
