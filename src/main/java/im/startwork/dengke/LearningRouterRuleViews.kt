/*
 * Draws the parent-facing router rules screen with Kuikly views, choosing between global rules
 * (free-time schedule plus blocking) and per-device blocking settings. All state comes from
 * m.parentDevices: rules, controller, device, center.busy and the mode flags rulesForDevice and
 * blockingRules. Every edit is wrapped in devices.changeRules(rules) { ... }. Which sections
 * appear depends on controller capabilities checked through supportsRouterFilter and
 * supportsRecentDomains. Saving is split between two places: renderRouterRules draws an inline
 * save button only for device rules outside blocking mode, and renderRouterRulesAction draws a
 * bottom bar for every other case, so the two never show together.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Switch
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.renderRouterRules(m: LearningController) {
    val devices = m.parentDevices
    val rules = devices.rules
    val controller = devices.controller
    // Both the rules and the controller JSON are required, so when either is missing only a hint
    // to reopen the rules is shown and the rest of the screen is skipped.
    if (rules == null || controller == null) {
        parentCopy("请返回后重新打开规则。")
        return
    }
    // Picks the controller's "devices" entries that carry an ownRules object and joins their names
    // with "、". For example, devices named A and B give "A、B". With no such devices the string is
    // empty, which selects the other sentence in the global note below.
    val individuals = objects(controller, "devices").filter { it.optJSONObject("ownRules") != null }
    val individualNames = individuals.joinToString("、") { it.optString("name") }
    // Only in global mode does this card explain that the rules cover every device on the router,
    // naming the devices that keep their own rules.
    if (!devices.rulesForDevice) {
        View {
            attr {
                paddingLeft(16f); paddingRight(16f); paddingTop(12f); paddingBottom(12f)
                borderRadius(16f); backgroundColor(Design.parentMintSoft); marginTop(8f)
            }
            Text {
                attr {
                    text("对路由器上的所有设备生效，包括大人的设备和以后新连上来的设备。" +
                        if (individualNames.isEmpty()) "需要例外的设备，可以在那台设备里改成「单独设置」。" else "${individualNames}用的是单独规则，不受这里影响。")
                    fontSize(14f); lineHeight(21f); color(Design.parentInk)
                }
            }
        }
    }
    // Blocking mode edits one device, so it needs a selected device and a controller that
    // routerWasReset does not report as reset; otherwise a "cannot set" note replaces the whole
    // page.
    if (devices.blockingRules) {
        val child = devices.device
        if (child == null || routerWasReset(controller)) {
            parentCopy("这台设备现在不能设置。")
            return
        }
        // A device without ownRules still follows the global rules. When the router can filter
        // domains or apps, a note warns that saving will switch this device to individual rules.
        if (child.optJSONObject("ownRules") == null &&
            (supportsRouterFilter(controller, "blockDomains") || supportsRouterFilter(controller, "blockApps"))
        ) {
            routerRuleNote("目前跟随全局规则。保存本页修改后，${child.optString("name")}会使用单独规则。")
        }
        renderRouterBlockingRules(m)
        if (supportsRecentDomains(controller)) {
            View {
                attr { marginTop(20f) }
                // The scope is captured when the row is drawn, so the click opens recent domains
                // for that scope.
                val scope = devices.deviceScope
                parentPanel {
                    // vbind redraws the row whenever clockPresentation() changes. When
                    // routerLastBlockedText returns null, the generic prompt is shown, and the row
                    // is disabled while center.busy.
                    vbind({ devices.clockPresentation() }) {
                        routerLinkRow(
                            "最近访问的网址",
                            routerLastBlockedText(child, devices.clockPresentation()) ?: "看看这台设备访问了哪些网址，逐个拦截",
                            !devices.center.busy
                        ) { devices.openRecent(scope) }
                    }
                }
            }
        }
    } else {
        // Outside blocking mode the schedule section comes first and the blocking section follows
        // under its own heading.
        renderRouterScheduleRules(m)
        routerSection("应用和网址拦截")
        renderRouterBlockingRules(m)
    }
    // Reads the awaitingConfirmation flag straight from the controller JSON; it is false when the
    // key is absent.
    if (controller.optBoolean("awaitingConfirmation")) routerRuleNote("已保存，等待路由器确认")
    // A non-empty validation message is shown in coral below the rules.
    if (devices.validation.isNotEmpty()) routerRuleNote(devices.validation, Design.coral)
    // The inline save button belongs only to device rules outside blocking mode; global rules and
    // blocking settings are saved from renderRouterRulesAction instead.
    if (!devices.rulesForDevice || devices.blockingRules) return
    parentAction("保存规则", !devices.center.busy, true) { devices.saveRules() }
}

/**
 * Draws the bottom save bar only when rules exist and rulesChanged is true. In blocking mode it
 * repeats the same device and reset preconditions as renderRouterRules, so the bar never offers to
 * save a page that shows only an error.
 */
fun ViewContainer<*, *>.renderRouterRulesAction(m: LearningController) {
    val devices = m.parentDevices
    val rules = devices.rules ?: return
    // Only global rules and per-device blocking settings use this bottom save button.
    if (devices.rulesForDevice && !devices.blockingRules) return
    if (!devices.rulesChanged) return
    if (devices.blockingRules) {
        if (devices.device == null) return
        val controller = devices.controller ?: return
        if (routerWasReset(controller)) return
    }
    // The label reflects what saving will do. For example, a device without ownRules in blocking
    // mode gets "保存为这台设备的单独规则", because saving creates its own rules.
    val title = when {
        !devices.blockingRules -> "保存全局规则"
        devices.device?.optJSONObject("ownRules") == null -> "保存为这台设备的单独规则"
        else -> "保存拦截设置"
    }
    View {
        attr {
            paddingTop(10f)
            paddingBottom(10f)
            // The width is the content viewport capped at 720, minus 40, and never below 1. For
            // example, 390 gives 350, 1000 gives 680, and 30 gives -10, which is clamped to 1.
            width((parentContentViewport(m, getPager().pageData.pageViewWidth).coerceAtMost(720f) - 40f).coerceAtLeast(1f))
            alignSelfCenter()
            backgroundColor(Design.parentPaper)
        }
        View {
            attr {
                minHeight(54f)
                borderRadius(16f)
                allCenter()
                backgroundColor(Design.parentDeep)
                // While busy, the button is dimmed to half opacity, its label switches to "正在保存…",
                // and the click below does nothing.
                opacity(if (devices.center.busy) 0.5f else 1f)
                accessibility(title)
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            routerRuleText(if (devices.center.busy) "正在保存…" else title, 16f, Color.WHITE, true)
            event { click { if (!devices.center.busy) devices.saveRules(rules) } }
        }
    }
}

/**
 * Shows the three free-time choices. The selected key is stored as rules.timeChoice, and picking
 * one calls pickTime inside changeRules, so the list redraws with the new selection.
 */
fun ViewContainer<*, *>.renderRouterScheduleRules(m: LearningController) {
    val devices = m.parentDevices
    val center = devices.center
    val rules = devices.rules ?: return
    routerSection("免费上网时段")
    routerRulesCard {
        listOf(
            Triple("always", "不限制", "全天都可以上网"),
            Triple("windows", "只在指定时段", "按周一到周日分别设置"),
            Triple("never", "没有免费时段", "需要积分兑换或家长放行才能上网")
        ).forEachIndexed { index, (key, title, detail) ->
            if (index > 0) routerRuleDivider()
            routerChoice(title, detail, rules.timeChoice == key, !center.busy) {
                devices.changeRules(rules) { devices.pickTime(key) }
            }
        }
    }
    // The per-day list appears only for the "windows" choice.
    if (rules.timeChoice != "windows") return
    View { attr { height(10f) } }
    routerRulesCard {
        // Assumes rules.days is non-null whenever timeChoice is "windows". Each index also indexes
        // routerDayNames, so the days must be in the same order as those names.
        rules.days!!.forEachIndexed { index, day ->
            if (index > 0) routerRuleDivider()
            View {
                attr {
                    minHeight(48f)
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingTop(10f)
                    paddingBottom(10f)
                    flexDirectionRow()
                    alignItemsCenter()
                    val text = routerDayText(day)
                    // The spoken label combines the day name, its time text and the edit action,
                    // so screen readers announce the row as a single button.
                    accessibility("${routerDayNames[index]}，$text，修改这一天的时段")
                    accessibilityRole(AccessibilityRole.BUTTON)
                    // Each row gets a focus id derived from its index by routerDayRowFocusID.
                    setProp("dengkeAccessibilityFocusID", routerDayRowFocusID(index))
                }
                Text {
                    attr {
                        text(routerDayNames[index])
                        fontSize(15f)
                        fontWeightSemiBold()
                        color(Design.parentInk)
                        marginRight(12f)
                    }
                }
                Text {
                    attr {
                        text(routerDayText(day))
                        fontSize(14.5f)
                        lineHeight(19f)
                        // A day with no windows is drawn in the softer color.
                        color(if (day.isEmpty()) Design.parentSoft else Design.parentInk)
                        flex(1f)
                        textAlignRight()
                        marginRight(12f)
                    }
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                    13f,
                    Design.parentFaint
                )
                // Tapping a row calls editDay for that index inside changeRules.
                event { click { devices.changeRules(rules) { devices.editDay(index) } } }
            }
        }
    }
    routerRuleNote("这些时段内免费上网。时段外，已开启积分兑换的设备可以兑换上网时间。")
}

private fun ViewContainer<*, *>.renderRouterBlockingRules(m: LearningController) {
    val devices = m.parentDevices
    val center = devices.center
    val rules = devices.rules ?: return
    val controller = devices.controller ?: return
    // The app list is loaded only when the controller supports "blockApps"; otherwise it stays
    // empty, so the app card is skipped.
    val apps = if (supportsRouterFilter(controller, "blockApps")) {
        objects(controller, "blockableApps")
    } else {
        emptyList()
    }
    val domains = supportsRouterFilter(controller, "blockDomains")
    // With neither app nor domain filtering available, blocking mode draws nothing here, while the
    // other modes explain that only schedules and pausing work.
    if (apps.isEmpty() && !domains) {
        if (devices.blockingRules) return
        routerRuleNote("当前接入方式仅支持上网时段和暂停。已保存的拦截规则会在支持时恢复。")
        return
    }
    routerRuleNote("拦截不分时段，一直生效：用积分兑换或家长放行的上网时间里，这里拦截的也照样打不开。")
    if (apps.isNotEmpty()) {
    routerRulesCard {
        apps.forEachIndexed { index, app ->
            if (index > 0) routerRuleDivider()
            val id = app.optString("id")
            // The checked state is computed at draw time from rules.blockedApps.
            val blocked = id in rules.blockedApps
            View {
                attr {
                    paddingLeft(16f); paddingRight(16f); paddingTop(10f); paddingBottom(10f)
                    flexDirectionRow(); alignItemsCenter()
                    accessibility("拦截${app.optString("title")}")
                    // The row acts as a single accessible checkbox. Its inner texts and switch are
                    // hidden from accessibility, and the switch has touchEnable(false), so the row
                    // click is the only way to toggle.
                    setProp("dengkeAccessibilityChecked", blocked)
                    setProp("dengkeAccessibilityFocusID", "router-app-$id")
                }
                View {
                    attr { flex(1f); marginRight(12f); setProp("dengkeAccessibilityHidden", true) }
                    Text { attr { text(app.optString("title")); fontSize(15f); fontWeightSemiBold(); color(Design.parentInk) } }
                    Text {
                        attr {
                            text(strings(app, "domains").joinToString(", "))
                            fontSize(12.5f); color(Design.parentSoft); lines(1); marginTop(2f)
                        }
                    }
                }
                Switch {
                    attr {
                        isOn(blocked); touchEnable(false); onColor(Design.parent)
                        opacity(if (center.busy) 0.45f else 1f); setProp("dengkeAccessibilityHidden", true)
                    }
                }
                // The click handler is attached only if the page was not busy when the row was
                // drawn.
                if (!center.busy) event {
                    // Requires the pager to be a LearningPage, because the cast fails otherwise.
                    val page = getPager() as LearningPage
                    click {
                        devices.changeRules(rules) {
                            // The new state is recomputed from rules.blockedApps at click time
                            // rather than taken from the captured blocked value, and focus is then
                            // handed back through restoreRouterAppFocus with the app id.
                            devices.toggleApp(id, id !in rules.blockedApps)
                            page.restoreRouterAppFocus(m, id)
                        }
                    }
                }
            }
        }
    }
    }
    if (apps.isNotEmpty()) {
        routerRuleNote("路由器会拦截所选应用的已知域名，部分内容仍可能打开。")
    }

    if (!domains) return
    // Three saved domains give the title "自定义网址 3 个"; with no domains the count part is empty.
    val count = if (rules.domains.isEmpty()) "" else " ${rules.domains.size} 个"
    val title = "自定义网址$count"
    View {
        attr {
            minHeight(44f)
            // The header drops its top margin when no app card sits above it.
            marginTop(if (apps.isEmpty()) 0f else 14f)
            paddingLeft(4f); paddingRight(4f)
            flexDirectionRow(); alignItemsCenter()
            accessibility(title + if (devices.showsDomains) "，已展开" else "，已收起")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        Text { attr { text(title); fontSize(13f); fontWeightSemiBold(); color(Design.parentSoft); flex(1f) } }
        symbol(
            if (devices.showsDomains) {
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
            } else {
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg=="
            },
            12f,
            Design.parentSoft
        )
        // Expanding or collapsing the list calls toggleDomains directly, without going through
        // changeRules.
        event { click { devices.toggleDomains(rules) } }
    }
    // A collapsed list stops here, so neither the domain rows nor the input are drawn.
    if (!devices.showsDomains) return
    // Holds the typed text separately from devices.domainDraft, starting from it, so that the
    // vbind below can follow keystrokes.
    val domainInput = RouterDomainInput(devices.domainDraft)
    routerRulesCard {
        rules.domains.forEach { domain ->
            View {
                attr { paddingLeft(16f); paddingRight(8f); flexDirectionRow(); alignItemsCenter(); minHeight(36f) }
                Text { attr { text(domain); fontSize(15f); color(Design.parentInk); lines(1); flex(1f) } }
                View {
                    attr { size(36f, 36f); allCenter(); accessibility("移除 $domain"); accessibilityRole(AccessibilityRole.BUTTON) }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC",
                        13f,
                        Design.parentSoft
                    )
                    // Removes this domain inside changeRules.
                    event { click { devices.changeRules(rules) { devices.removeDomain(domain) } } }
                }
            }
            // A divider follows every domain, including the last, which separates it from the
            // input row.
            routerRuleDivider()
        }
        View {
            attr { minHeight(50f); paddingLeft(16f); paddingRight(16f); flexDirectionRow(); alignItemsCenter() }
            Input {
                attr {
                    height(50f)
                    flex(1f)
                    text(devices.domainDraft)
                    placeholder("输入网址，如 example.com")
                    fontSize(15f)
                    color(Design.parentInk)
                    editable(!center.busy)
                    setProp("dengkeAnswerKeyboard", "english")
                    returnKeyTypeDone()
                    accessibility("输入网址，如 example.com")
                    marginRight(8f)
                }
                event {
                    textDidChange { value ->
                        devices.changeRules(rules) {
                            // Both the draft and domainInput.text are updated on each keystroke;
                            // the second write is what redraws the add button.
                            devices.domainDraft = value.text
                            domainInput.text = value.text
                        }
                    }
                    // Pressing return adds the domain in the same way as the add button.
                    inputReturn { devices.changeRules(rules) { devices.addDomain() } }
                }
            }
            // Re-render the add button whenever the typed text changes.
            vbind({ domainInput.text }) {
                // The add button is enabled only when not busy and the draft is not blank. For
                // example, "  " leaves it disabled at 0.4 opacity and without a click handler.
                val enabled = !center.busy && domainInput.text.isNotBlank()
                View {
                    attr {
                        minHeight(44f); minWidth(32f); allCenter(); opacity(if (enabled) 1f else 0.4f)
                        accessibility("添加网址"); accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    routerRuleText("添加", 13f, Design.parent, true)
                    if (enabled) event { click { devices.changeRules(rules) { devices.addDomain() } } }
                }
            }
        }
    }
    routerRuleNote("上面没有的应用或网站可以在这里加，输入域名即可，它下面的所有子域名一起拦截。")
}

fun ViewContainer<*, *>.routerRulesCard(content: ViewContainer<*, *>.() -> Unit) {
    // A white card with 22-point corners that clips its children so they stay inside the rounded
    // edges.
    View { attr { borderRadius(22f); backgroundColor(Color.WHITE); overflow(true) }; content() }
}

// One physical pixel high separator, indented by [leading].
fun ViewContainer<*, *>.routerRuleDivider(leading: Float = 16f) {
    // The height is 1 divided by the density. For example, a density of 3 gives about 0.333
    // points, which is one device pixel.
    View { attr { height(1f / getPager().pageData.density); marginLeft(leading); backgroundColor(Design.parentLine) } }
}

fun ViewContainer<*, *>.routerRuleNote(text: String, tint: Color = Design.parentSoft) {
    // Adds side and top margins so notes sit slightly inset under cards and rows.
    systemText(text, 12.5f, tint).attr { marginTop(10f); marginLeft(4f); marginRight(4f) }
}

fun ViewContainer<*, *>.routerRuleText(value: String, size: Float, tint: Color, bold: Boolean = false) {
    // The bold flag maps to font weight 600, and regular text uses 400.
    systemText(
        value,
        size,
        tint,
        weight = if (bold) 600 else 400
    )
}

/**
 * A choice row of the router screens: title, an optional detail line under it, and a check mark
 * when selected. A disabled row is drawn at reduced opacity and ignores taps.
 */
fun ViewContainer<*, *>.routerChoice(title: String, detail: String, selected: Boolean, enabled: Boolean, action: () -> Unit) {
    View {
        attr {
            minHeight(52f); paddingLeft(16f); paddingRight(16f); paddingTop(12f); paddingBottom(12f)
            flexDirectionRow(); alignItemsCenter(); opacity(if (enabled) 1f else 0.45f)
            accessibility(listOf(title, detail).filter { it.isNotEmpty() }.joinToString("，") + if (selected) "，已选择" else "")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr { flex(1f); marginRight(12f) }
            routerRuleText(title, 15f, Design.parentInk, selected)
            if (detail.isNotEmpty()) systemText(detail, 12.5f, Design.parentSoft).attr { marginTop(3f) }
        }
        if (selected) systemText("✓", 17f, Design.parent, true)
        event { click { if (enabled) action() } }
    }
}

/** A row that opens another router page: title, detail and a trailing arrow. */
fun ViewContainer<*, *>.routerLinkRow(title: String, detail: String, enabled: Boolean, action: () -> Unit) {
    View {
        attr {
            minHeight(56f); paddingLeft(16f); paddingRight(16f); paddingTop(12f); paddingBottom(12f)
            flexDirectionRow(); alignItemsCenter(); opacity(if (enabled) 1f else 0.45f)
            accessibility("$title，$detail"); accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr { flex(1f); marginRight(12f) }
            routerRuleText(title, 15f, Design.parentInk, true)
            systemText(detail, 12.5f, Design.parentSoft).attr { marginTop(3f) }
        }
        systemText("›", 20f, Design.parentFaint)
        event { click { if (enabled) action() } }
    }
}

/**
 * A card with a switch: title, detail and the switch, which hands the new state to toggle. The
 * focus id lets a page move accessibility focus back to the switch after a change.
 */
fun ViewContainer<*, *>.routerSwitchCard(title: String, detail: String, on: Boolean, enabled: Boolean, focusID: String, toggle: (Boolean) -> Unit) {
    View {
        attr { minHeight(64f); padding(16f); flexDirectionRow(); alignItemsCenter(); opacity(if (enabled) 1f else 0.45f) }
        View {
            attr { flex(1f); marginRight(12f) }
            routerRuleText(title, 15f, Design.parentInk, true)
            if (detail.isNotEmpty()) systemText(detail, 12.5f, Design.parentSoft).attr { marginTop(3f) }
        }
        Switch {
            attr {
                isOn(on); touchEnable(enabled); onColor(Design.parent); unOnColor(Design.parentMint)
                accessibility("$title${if (on) "，已开启" else "，已关闭"}")
                setProp("dengkeAccessibilityFocusID", focusID)
            }
            event { switchOnChanged { if (enabled) toggle(it) } }
        }
    }
}
