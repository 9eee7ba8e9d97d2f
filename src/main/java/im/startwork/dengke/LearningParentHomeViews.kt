/*
 * Draws the parent-mode header bar and the wide-layout sidebar with the Kuikly view DSL, and adds
 * small building blocks (titles, white panels, copy text, action buttons, grouped link rows) plus
 * width helpers for parent pages. renderParentNavigation reads the route and state held under
 * m.parent, m.parentLibrary and m.parentDevices. For an inner page it draws a back control, a
 * route title and one optional trailing action, then returns early. At a root page it draws an
 * exit link, a child picker or mode label, and a settings button, measuring the exit label first
 * to split the width. The sidebar is 248 wide, and parentRootViewport subtracts the same 248 at
 * widths of 768 and above, so the body helpers stay in step with it. Sidebar rows and the settings
 * button both switch roots through m.parent.selectRootPage using the keys in parentRootLabels.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.max

/**
 * Root pages in sidebar order. Each key is compared with m.parent.root to mark the selected row
 * and is passed to selectRootPage on tap. The label is the visible text and also the accessibility
 * text, so adding a root here adds a sidebar row.
 */
private val parentRootLabels = listOf(
    "overview" to "总览",
    "library" to "课程",
    "rewards" to "奖励",
    "devices" to "设备",
    "settings" to "设置"
)

/**
 * route defaults to the current page but can be overridden, and every title and button decision
 * reads it. inputVersion is read only inside a vbind, so the save button rebuilds whenever its
 * value changes. fontScale only affects the root header's width split. embedded drops the overview
 * banner styling and uses a 36 inset instead of 40.
 */
fun ViewContainer<*, *>.renderParentNavigation(
    m: LearningController,
    sidebar: Boolean,
    fontScale: Double,
    embedded: Boolean = false,
    route: String = m.parent.page,
    inputVersion: () -> Int
) {
    val p = m.parent
    // The inner-page header is drawn when away from the root and either the gate is empty or
    // passcode settings are being edited. In every other case, including off-root with a non-empty
    // gate outside passcode editing, control falls through to the root header below.
    if (!p.atRoot && (p.gate.isEmpty() || p.editingPasscodeSettings)) {
        View {
            attr {
                height(56f)
                flexDirectionRow()
                alignItemsCenter()
            }
            val bindingNav = m.parentDevices.binding
            // In router binding, every step except "find" steps back inside the flow rather than
            // leaving the page.
            val routerBindBack = route == "routerBind" && bindingNav.step != "find"
            val parentAssignmentNav = m.parentLibrary.assignments
            val assignmentBack = route == "parentAssignment" && parentAssignmentNav.stepsBack
            // stepBack switches the label to "上一步" and widens the control to 84 so the longer text
            // fits.
            val stepBack = routerBindBack || assignmentBack
            val previewOverlay = route == "privatePreview"
            // With a sidebar, only these three routes (or the preview overlay) get a centred title
            // and a balancing spacer; other routes left-align the title. For example, sidebar with
            // route "parentCourse" gives false, and without a sidebar it is always true.
            val showNavLabel = if (sidebar && !previewOverlay) {
                listOf("parentArrangement", "parentStorage", "routerRules").contains(route)
            } else true
            // navEnabled is false at the router-binding "done" step and after a maintenance action
            // has completed. The back control then draws nothing inside its slot, gets no
            // accessibility label and ignores taps.
            val navEnabled = !(route == "routerBind" && bindingNav.step == "done") && !(route == "parentMaintenanceConfirm" && m.parentLibrary.courseMaintenance.completed)
            // Router binding blocks going back while the router centre is busy, unless the step is
            // "find" or it is waiting without submitting. An assignment blocks back while busy. A
            // blocked control stays visible at 0.4 opacity and ignores taps.
            val backEnabled = (route != "routerBind" || !m.routerCenter.busy || bindingNav.step == "find" || (bindingNav.waiting && !bindingNav.submitting)) && (route != "parentAssignment" || !m.parentLibrary.assignments.busy)
            val backText = when {
                previewOverlay -> "返回编辑"
                stepBack -> "上一步"
                else -> "返回"
            }
            // The same width is reused by the share button and the balancing spacer on the right.
            // This keeps the flex-1 title centred between two equal slots.
            val backWidth = when {
                previewOverlay -> 96f
                stepBack -> 84f
                sidebar -> 56f
                else -> 64f
            }
            View {
                attr {
                    minWidth(backWidth)
                    minHeight(44f)
                    flexDirectionRow()
                    alignItemsCenter()
                    // Opacity reflects only backEnabled. The click handler below still checks both
                    // flags.
                    opacity(if (backEnabled) 1f else 0.4f)
                    if (navEnabled) {
                        accessibility(backText)
                    }
                }
                // Since && binds tighter than ||, this reads as (no step back and no preview) or
                // nav disabled. A plain back gets the circular icon button. Step-back and preview
                // get the icon-plus-text form. A disabled nav enters this branch but draws
                // nothing.
                if (!stepBack && !previewOverlay || !navEnabled) {
                    if (navEnabled) {
                        View {
                            attr {
                                size(if (sidebar) 44f else 40f, if (sidebar) 44f else 40f)
                                borderRadius(if (sidebar) 22f else 20f)
                                border(Border(1f, BorderStyle.SOLID, Color(0xFFD5D9E6)))
                                backgroundColor(Design.parentPaper)
                                allCenter()
                                // The circle takes no touches, so a tap reaches the enclosing
                                // view's click handler rather than stopping at the circle.
                                touchEnable(false)
                            }
                            symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABn0lEQVR4nO3awU2CQRTE8Z0KxA7oTKwArUDpACsQSqMC6QDnhZMJH4/L7s6L808m7/47bhbN3c1ASQZKMlCSgZIMlGSgJAMlGSjJQEkGSjJQkoGSDJRkoKQyQJfLZcXzwW3atQOAd96uVQL65tm0v30R6Y23WyWAFnCiM4GeebslD3QHJzoBWLeOgZMtwYl2AD5bx2SBHsA5Ati0zkkCqeBEckBKOJEUkBpOJAOkiBNJAKniRNOBlHGiqUDqONE0oAo40RSgKjjRcKBKONFQoGo40TCgijjREKCqOFF3IOLsebbcUkeI4kQjgH54VtytjhDGiUYAnXmeuFvFw/srr2zgukagPc+WW0oaCVz3iHRorb1wS8kigRtSVSRww6qIBG5o1ZDADa8SErgpVUECN60KSOCmpo4EbnrKSOAkUkUCJ5MiEjip1JDAyaWEBE4yFSRwsj2A5D+KCZL/KEZ3kE4A1q1j4Eq0gLTDf/2jeCsi7Xk27dq+N05UCmhGBkoyUJKBkgyUZKAkAyUZKMlASQZKMlCSgZIMlGSgJAMl/QLNltJJTmgA/AAAAABJRU5ErkJggg==",
                                20f,
                                Design.parentInk
                            )
                        }
                    }
                } else {
                    // Icon-and-text form for step-back and the preview overlay, tinted with the
                    // accent colour instead of drawn in a circle.
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABn0lEQVR4nO3awU2CQRTE8Z0KxA7oTKwArUDpACsQSqMC6QDnhZMJH4/L7s6L808m7/47bhbN3c1ASQZKMlCSgZIMlGSgJAMlGSjJQEkGSjJQkoGSDJRkoKQyQJfLZcXzwW3atQOAd96uVQL65tm0v30R6Y23WyWAFnCiM4GeebslD3QHJzoBWLeOgZMtwYl2AD5bx2SBHsA5Ati0zkkCqeBEckBKOJEUkBpOJAOkiBNJAKniRNOBlHGiqUDqONE0oAo40RSgKjjRcKBKONFQoGo40TCgijjREKCqOFF3IOLsebbcUkeI4kQjgH54VtytjhDGiUYAnXmeuFvFw/srr2zgukagPc+WW0oaCVz3iHRorb1wS8kigRtSVSRww6qIBG5o1ZDADa8SErgpVUECN60KSOCmpo4EbnrKSOAkUkUCJ5MiEjip1JDAyaWEBE4yFSRwsj2A5D+KCZL/KEZ3kE4A1q1j4Eq0gLTDf/2jeCsi7Xk27dq+N05UCmhGBkoyUJKBkgyUZKAkAyUZKMlASQZKMlCSgZIMlGSgJAMl/QLNltJJTmgA/AAAAABJRU5ErkJggg==",
                        17f,
                        Design.parent
                    )
                    Text {
                        attr {
                            text(backText)
                            fontSize(15f)
                            color(Design.parent)
                            marginLeft(4f)
                        }
                    }
                }
                event {
                    click {
                        // The same two flags gate the action, so a dimmed or hidden control cannot
                        // trigger back().
                        if (navEnabled && backEnabled) {
                            p.back()
                        }
                    }
                }
            }
            Text {
                attr {
                    // The first matching branch wins. The string routes are checked before the `in
                    // ...pages` branches, so a route listed both here and in one of those page
                    // lists keeps its fixed title. Any route not matched falls to "奖励设置".
                    text(when (route) {
                        "account", "children", "childEdit", "accountLogout", "accountDelete" -> "账号管理"
                        "parentAddCourse" -> "添加课程"
                        "parentCourseRevision" -> "让 AI 修改"
                        "parentCourseAuthor", "parentCourseAuthorNotice" -> "自己制作课程"
                        "parentCourseDraft" -> "课程体验"
                        "parentCoursePublish" -> "核对并发布"
                        "parentImport" -> if (m.parentLibrary.importing.appending) "追加识别单词" else "导入学习资料"
                        "importOriginal" -> "原稿"
                        "importWords", "importWord" -> if (m.parentLibrary.importing.appending) "核对追加单词" else "核对词表"
                        "importDocuments" -> "核对学习资料"
                        "importDocument" -> if (m.parentLibrary.importing.originalsOnly) "课程预览" else "核对试卷"
                        "importQuestion" -> "核对题目"
                        "importPracticeQuestion" -> "核对同类练习"
                        "importSupplemental" -> "核对补充内容"
                        "importSupplementalQuestion" -> "核对补充题目"
                        "importMaterial" -> "核对材料"
                        "parentCatalog" -> if (m.parentLibrary.publishedOnly) "我制作的课程" else "选择课程"
                        "parentCatalogProduct" -> "课程介绍"
                        "parentCatalogTrial" -> m.parentLibrary.catalogSelection?.let {
                            // With no catalog selection the title is empty, not a placeholder.
                            parentCourseTitle(m.parentLibrary.catalogEntry(it))
                        } ?: ""
                        "parentCourseMaintenance" -> "清理与重置"
                        "parentMaintenanceConfirm" -> m.parentLibrary.courseMaintenance.title
                        "parentCourse" -> "课程详情"
                        "parentCourseAdvanced" -> if (m.parentLibrary.configuration.vocabulary) "速通和答题" else "复习和速通"
                        "parentCourseInfo" -> when {
                            // managesSelection takes priority. Otherwise a selected course with an
                            // enrolledVersion above 0 gets "课程资料", and a missing course or field
                            // counts as 0 and gets "课程介绍".
                            m.parentLibrary.managesSelection -> "更多"
                            (m.parentLibrary.selected?.optInt("enrolledVersion") ?: 0) > 0 -> "课程资料"
                            else -> "课程介绍"
                        }
                        in m.parentLibrary.editing.pages -> m.parentLibrary.editing.title
                        // Wide layouts show the sharing title inside the page itself
                        in m.parentLibrary.sharing.pages -> if (getPager().pageData.pageViewWidth >= 768f) "" else "分享给亲友"
                        in m.parentLibrary.contents.pages -> m.parentLibrary.contents.title
                        "parentAssignment" -> m.parentLibrary.assignments.title
                        "parentArrangement" -> "调整怎么学"
                        "parentScoring" -> "答对一题得几分？"
                        "parentReviewSettings" -> "复习"
                        "parentSpeedrunSettings" -> "速通挑战"
                        "parentInputSettings" -> "答题方式"
                        "parentLibrary" -> "学什么"
                        "parentRewards" -> "换什么"
                        "parentDevices" -> "怎么兑"
                        "home" -> "设置"
                        "parentStatistics" -> "学习概览"
                        "parentHistoryCourses" -> "按课程查看记录"
                        "parentHistoryCourse", "parentHistoryCourseDay" -> "课程学习记录"
                        "parentHistoryResult" -> m.parentHistory.timeline.result.selection?.title ?: ""
                        "parentHistoryOriginal" -> m.presentedStudyMaterial()?.let { resultMaterialTitle(it) } ?: "查看原题"
                        "parentSyncDiagnostics" -> "同步诊断"
                        "parentStorage" -> "本机存储"
                        "parentPointHistory" -> "兑兑点"
                        "parentPurchases" -> "我的账单"
                        "parentPurchaseDetail" -> "账单详情"
                        "parentPointTopUp" -> "充值兑兑点"
                        "parentAbout" -> "关于我们"
                        "parentMembership" -> "会员"
                        // These branches compare the route with each entry's page value by
                        // equality, so the legal pages share this header without fixed strings
                        // here.
                        ParentLegalList.Information.page -> ParentLegalList.Information.title
                        ParentLegalList.Partners.page -> ParentLegalList.Partners.title
                        ParentLegalList.Help.page -> ParentLegalList.Help.title
                        "parentPasscode" -> "家长密码"
                        "parentRewardLedger" -> "积分账单"
                        "deviceConnect" -> "接入设备"
                        "routerBind" -> "添加路由器"
                        "localDevice" -> "本机设备"
                        "otherDevice" -> "设备详情"
                        "routerDetail" -> (m.parentDevices.controller?.optString("name") ?: "").ifEmpty { "路由器" }
                        "routerMore" -> "更多设置"
                        "routerRecent" -> "最近访问的网址"
                        "routerDevice" -> (m.parentDevices.device?.optString("name") ?: "").ifEmpty { "设备" }
                        "routerRename" -> "路由器名称"
                        "routerWiFi" -> "Wi-Fi 设置"
                        "routerRules" -> when {
                            // blockingRules is checked before rulesForDevice, so it wins when both
                            // are set.
                            m.parentDevices.blockingRules -> "应用和网址拦截"
                            m.parentDevices.rulesForDevice -> "单独规则"
                            else -> "全局规则"
                        }
                        "routerSelfConnect" -> m.parentDevices.connections.title
                        "routerShop" -> "家长管控路由器"
                        "parentRewardOrder" -> "兑换详情"
                        "rewardType", "rewardRouter", "rewardConnection", "rewardDone" -> "添加奖励"
                        "rewardEditor" -> m.parentRewards.original?.optString("title") ?: "添加奖励"
                        else -> "奖励设置"
                    })
                    fontSize(17f)
                    fontWeightBold()
                    color(Design.parentInk)
                    // Without showNavLabel the title keeps its default start alignment and sits
                    // right next to the back control.
                    if (showNavLabel) {
                        textAlignCenter()
                    }
                    // The title takes all width left over between the back control and the
                    // trailing slot. lines(1) keeps long titles to one line.
                    flex(1f)
                    lines(1)
                }
            }
            // The trailing slot is a chain: only the first branch whose condition holds is drawn,
            // and every branch requires an empty gate. The save button is shown for configuration
            // pages except answer-input settings, and only when the configuration does not use a
            // save bar.
            if (p.gate.isEmpty() && m.parentLibrary.configuration.pages.contains(route) && route != "parentInputSettings" && !m.parentLibrary.configuration.usesSaveBar) {
                // Rebuilt whenever inputVersion() changes, so the dimmed state from canSave()
                // follows edits without redrawing the whole header.
                vbind({ inputVersion() }) {
                    val configuration = m.parentLibrary.configuration
                    View {
                        attr {
                            width(64f)
                            minHeight(44f)
                            borderRadius(22f)
                            border(Border(1f, BorderStyle.SOLID, Color(0xFFD5D9E6)))
                            backgroundColor(Design.parentPaper)
                            allCenter()
                            opacity(if (!configuration.canSave()) 0.4f else 1f)
                            accessibility("保存")
                        }
                        uiText("保存", 16f, Design.parentInk, true)
                        event {
                            click {
                                configuration.save()
                            }
                        }
                    }
                }
            } else if (p.gate.isEmpty() && route == "parentCourse" && m.appConfiguration.courseSharingEnabled && m.parentLibrary.ownsSelected) {
                val library = m.parentLibrary
                val selected = library.selected
                if (selected != null) {
                    View {
                        attr {
                            // Uses backWidth so the share slot matches the back control and the
                            // title stays centred.
                            width(backWidth)
                            minHeight(44f)
                            allCenter()
                            opacity(if (library.canChange) 1f else 0.4f)
                            accessibility("分享给亲友")
                            accessibilityRole(AccessibilityRole.BUTTON)
                        }
                        uiText("分享", 16f, Design.parent, true)
                        event {
                            click {
                                // Opens sharing with the course id and the same title helper used
                                // for the catalog trial header.
                                library.sharing.open(selected.optString("id"), parentCourseTitle(selected))
                            }
                        }
                    }
                }
            } else if (p.gate.isEmpty() && m.appConfiguration.commerceEnabled && !m.isParentTrial && route == "parentCatalogProduct" &&
                m.parentLibrary.catalogSelection?.let { !m.parentLibrary.catalogEntry(it).optBoolean("isPrivate") } == true
            ) {
                View {
                    attr {
                        minHeight(44f)
                        paddingLeft(8f)
                        paddingRight(8f)
                        allCenter()
                        accessibility("充值兑兑点")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    uiText("充值兑兑点", 14f, Design.parent, true)
                    event {
                        click {
                            p.openPointTopUp()
                        }
                    }
                }
            } else if (p.gate.isEmpty() && route == "parentCatalogProduct") {
                View {
                    attr {
                        width(64f)
                        minHeight(44f)
                    }
                }
            } else if (p.gate.isEmpty() && route == "routerDetail" && m.parentDevices.canEditRouterIdentity) {
                // Renaming is shown dimmed while the router centre is busy. The same state goes to
                // the custom disabled accessibility prop, and a fixed focus ID string is attached.
                val canRename = !m.routerCenter.busy
                View {
                    attr {
                        width(64f)
                        minHeight(44f)
                        allCenter()
                        borderRadius(22f)
                        backgroundColor(Design.parentPaper)
                        border(Border(1f, BorderStyle.SOLID, Color(0xFFD5D9E6)))
                        opacity(if (!canRename) 0.4f else 1f)
                        accessibility("改名")
                        accessibilityRole(AccessibilityRole.BUTTON)
                        setProp("dengkeAccessibilityDisabled", !canRename)
                        setProp("dengkeAccessibilityFocusID", "router-editor-rename-open")
                    }
                    systemText("改名", 17f, Design.parentInk)
                    event {
                        click {
                            // Calls edit with false, which is how this header opens the rename
                            // editor.
                            m.parentDevices.edit(false)
                        }
                    }
                }
            } else if (showNavLabel) {
                // Balances the back button so the centred title stays centred
                View {
                    attr {
                        width(backWidth)
                    }
                }
            }
        }
        // Stops here so the root header below is never drawn on top of an inner-page header.
        return
    }
    // The overview root with an empty gate gets white text and a gradient banner. Other roots use
    // accent-tinted text on a plain background.
    val overviewHeader = p.gate.isEmpty() && p.root == "overview"
    val exitTint = if (overviewHeader) Color.WHITE else Design.parent
    val childTint = Color(0xFFC9D0F2)
    View {
        attr {
            height(56f)
            flexDirectionRow()
            alignItemsCenter()
            if (overviewHeader && !embedded) {
                paddingLeft(8f)
                paddingRight(8f)
                marginTop(4f)
                marginBottom(6f)
                borderRadius(20f)
                // The gradient holds the deep colour for the first 45% of its length, then blends
                // to the glow colour toward the top-right.
                backgroundLinearGradient(
                    Direction.TO_TOP_RIGHT,
                    ColorStop(Design.parentDeep, 0f),
                    ColorStop(Design.parentDeep, 0.45f),
                    ColorStop(Design.parentGlow, 1f)
                )
            }
        }
        // These references are filled in by the view blocks below and read by the sizing code
        // after them. The blocks run first, so reading them does not throw
        // UninitializedPropertyAccessException.
        lateinit var exitLabel: TextView
        lateinit var leadingSlot: DivView
        View {
            // Kept so its width and flex can be set after the exit label has been measured.
            leadingSlot = this
            attr {
                flex(1f)
                alignItemsFlexStart()
            }
            View {
                attr {
                    minHeight(44f)
                    flexDirectionRow()
                    alignItemsCenter()
                    paddingRight(12f)
                    accessibility("返回学习")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC",
                    15f,
                    exitTint
                )
                Text {
                    // Kept so it can be measured and then clamped with a maxWidth.
                    exitLabel = this
                    attr {
                        text("返回学习")
                        fontSize(15f)
                        color(exitTint)
                        if (overviewHeader) {
                            fontWeight500()
                        } else {
                            fontWeight600()
                        }
                        marginLeft(5f)
                        lines(1)
                    }
                }
                event {
                    click {
                        // Leaves parent mode through the same request used by the sidebar's exit
                        // row.
                        p.requestReturnToLearning()
                    }
                }
            }
        }
        // Split the header width between the exit link, the centre label and the trailing slot
        val available = getPager().pageData.pageViewWidth - (if (embedded) 36f else if (overviewHeader) 40f else 24f)
        // Measures the label's natural width against an effectively unbounded box. A missing
        // shadow, an infinite or NaN value, or zero falls back to 90.
        val labelWidth = exitLabel.shadow
            ?.calculateRenderViewSize(100000f, 100000f)
            ?.width
            ?.takeIf { it.isFinite() && it > 0f }
            ?: 90f
        // The child picker appears only with an empty gate and more than one child in the profile.
        val showsChildMenu = p.gate.isEmpty() && objects(m.profile, "children").size > 1
        // Each side slot gets half of what remains after reserving the centre: 98 for the child
        // picker, otherwise fontScale×60+21, with a floor of 32. For example, 335 available with
        // the picker gives (335−98)/2 = 118.5.
        val sideLimit = ((available - (if (showsChildMenu) 98f else fontScale.toFloat() * 60f + 21f)) / 2f).coerceAtLeast(32f)
        // The 32 added to the label equals the exit icon (15), its gap (5) and the right padding
        // (12). The fontScale×60 floor keeps the slot from shrinking below a scaled minimum.
        val leadingNeed = max(labelWidth, fontScale.toFloat() * 60f) + 32f
        // Stacking only happens with enlarged text that does not fit the side limit. For example,
        // fontScale 1.5 and a label of 120 give need max(120, 90)+32 = 152, which is over 118.5,
        // so the header stacks.
        val stacked = fontScale > 1.0 && leadingNeed > sideLimit
        // When stacked, the leading slot may grow to 48% of the width. In the example above,
        // min(152, 0.48×335 = 160.8) = 152. Otherwise it is capped at sideLimit.
        val leadingWidth = leadingNeed.coerceAtMost(if (stacked) 0.48f * available else sideLimit)
        // When stacked there is no trailing reserve. Otherwise the trailing slot matches the
        // leading one so the centre stays centred.
        val trailingWidth = if (stacked) 0f else leadingWidth
        // 62 covers the picker's fixed parts: 12+12 padding, 6+6 name margins, a 15 icon and an 11
        // chevron. In the stacked example, 335−152−0−62 = 121. At fontScale 1 with a label of 60:
        // leading 92, trailing 92, name 89.
        val childNameWidth = (available - leadingWidth - trailingWidth - 62f).coerceAtLeast(32f)
        leadingSlot.attr {
            width(leadingWidth)
            if (stacked) {
                // Flex is set to 0 only when stacked, so the slot keeps the computed width instead
                // of growing as flex 1.
                flex(0f)
            }
        }
        exitLabel.attr {
            // Leaves the icon, gap and padding the same 32 taken in leadingNeed, so an overlong
            // label truncates on its one line. The floor of 1 avoids a zero or negative width.
            maxWidth((leadingWidth - 32f).coerceAtLeast(1f))
        }
        if (showsChildMenu) {
            View {
                attr {
                    minHeight(44f)
                    paddingLeft(12f)
                    paddingRight(12f)
                    flexDirectionRow()
                    alignItemsCenter()
                    accessibility("家长模式，当前学员：${p.childMenu.childName}")
                    accessibilityRole(AccessibilityRole.BUTTON)
                    setProp("dengkeAccessibilityFocusID", "child-menu-parent")
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADT0lEQVR4nO2b3XHaQBhF71eBlQoiVxA6MK7ApALjCkwqiF2BcQWRKzCuwKKCkAoCFUSugJwd8CQPyWoF+kGaPTNnLg+8cCwtzBhMES8xUAknFWi73aYCM1vrROg8EFES5itOJbnHjgIzSfdm5h53RqeBiDOW9A1T/Zu1pBszy9URhp1AnFtmjiHMiPTItk7rgQiTMO6qmWAVFnhjLd9yrQYizoh5xlSHsZb0mUgrthUMG4cwqf4cxHWQaXeAr9UwjQYiTMLc4gwTrJMC5/hIqIJthEYCEeaKmexNsEkKXDgJ9cLWytGBiHHBOEZ7J5hgFxS4wNVe96FzyRyMYSUIcs1MtYuRYB8ocIUZwZ7YYAyDIEzCPONY/SbX7p2wYEupEuiVGWsY5AS6ZEsxLIU4U+0+3A2JGzPLVEJooFzSBQ6JpZmNVUJooF9MgkOiINAH1ktooC0zOAhU+vpLn+CgTwzkgz4xkA/6xEA+6BMD+aBPDOSDPjGQD/rEQD7oEwP5oE8M5IM+MZAP+sRAPugTA/mgTwzkgz4xkA/6xEA+6BMD+aBPDOSDPjGQD/rEQD7oEwP5oE8M5IM+BXOGQ2JjZqlKMCyFQLniPw7/TwxUwkADvRBownoJDXSn3XcMh8S9md2phNBAY0mvOCQuLeAL6kGBHETaMoOBOEGvPehJDvrkGs45tLSAA9pRJdCMecAh8IVAc7aUKoFSST9xCJxb4JfQgwM5iJRJusY+82RmUwVSNVCq/l9F5xZ49TgqBXIQKVd/D+ulBR7O7xwSaMR8x77xhmMCrdhgKgdyEGnGPGCfCH7n+puDAjmIlKs/t9rSKt5a7xwTKNXu9w9neMq4WyslUMFW5uBADiKNmFynG8nFGRNnxR7EUYEcJxzp6DiOowM5TjBSLXEctQRy7CMt8CN2yQYndcRxGNYGkRImk3SFXfCCU+IUbC3UGugdQs2YO7V3y73hHWHmbK00EshBpBEzxwtskiXOiLNia8ewUQg1FX9d1X82bdBdNZkaxLAV9qHmeOxt524nd8VkaoHWAjmIlDBT8QKx6hW1wTlmxCnYVjDsBGKNtYt1jT6e0EXJ1QGGnUKohJlq5yd0/MAFzglTsJ3ReaBTJwYqIQYq4TefyVdYQn5QqAAAAABJRU5ErkJggg==",
                    15f,
                    childTint
                )
                Text {
                    attr {
                        text(p.childMenu.childName)
                        fontSize(15f)
                        fontWeightBold()
                        color(if (overviewHeader) Color.WHITE else Design.parentInk)
                        lines(1)
                        maxWidth(childNameWidth)
                        marginLeft(6f)
                        marginRight(6f)
                    }
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC",
                    11f,
                    if (overviewHeader) Color.WHITE else Design.parentSoft
                )
                event {
                    click {
                        // Passes this row's frame, converted through convertFrame, so the child
                        // menu opens relative to the tapped control.
                        p.childMenu.open(this@View.convertFrame(this@View.frame, null))
                    }
                }
            }
        } else {
            // With a single child, or with a non-empty gate, a static "家长模式" label is shown
            // instead. It has a bare icon on the overview banner and a round badge elsewhere.
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                }
                if (overviewHeader) {
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADT0lEQVR4nO2b3XHaQBhF71eBlQoiVxA6MK7ApALjCkwqiF2BcQWRKzCuwKKCkAoCFUSugJwd8CQPyWoF+kGaPTNnLg+8cCwtzBhMES8xUAknFWi73aYCM1vrROg8EFES5itOJbnHjgIzSfdm5h53RqeBiDOW9A1T/Zu1pBszy9URhp1AnFtmjiHMiPTItk7rgQiTMO6qmWAVFnhjLd9yrQYizoh5xlSHsZb0mUgrthUMG4cwqf4cxHWQaXeAr9UwjQYiTMLc4gwTrJMC5/hIqIJthEYCEeaKmexNsEkKXDgJ9cLWytGBiHHBOEZ7J5hgFxS4wNVe96FzyRyMYSUIcs1MtYuRYB8ocIUZwZ7YYAyDIEzCPONY/SbX7p2wYEupEuiVGWsY5AS6ZEsxLIU4U+0+3A2JGzPLVEJooFzSBQ6JpZmNVUJooF9MgkOiINAH1ktooC0zOAhU+vpLn+CgTwzkgz4xkA/6xEA+6BMD+aBPDOSDPjGQD/rEQD7oEwP5oE8M5IM+MZAP+sRAPugTA/mgTwzkgz4xkA/6xEA+6BMD+aBPDOSDPjGQD/rEQD7oEwP5oE8M5IM+BXOGQ2JjZqlKMCyFQLniPw7/TwxUwkADvRBownoJDXSn3XcMh8S9md2phNBAY0mvOCQuLeAL6kGBHETaMoOBOEGvPehJDvrkGs45tLSAA9pRJdCMecAh8IVAc7aUKoFSST9xCJxb4JfQgwM5iJRJusY+82RmUwVSNVCq/l9F5xZ49TgqBXIQKVd/D+ulBR7O7xwSaMR8x77xhmMCrdhgKgdyEGnGPGCfCH7n+puDAjmIlKs/t9rSKt5a7xwTKNXu9w9neMq4WyslUMFW5uBADiKNmFynG8nFGRNnxR7EUYEcJxzp6DiOowM5TjBSLXEctQRy7CMt8CN2yQYndcRxGNYGkRImk3SFXfCCU+IUbC3UGugdQs2YO7V3y73hHWHmbK00EshBpBEzxwtskiXOiLNia8ewUQg1FX9d1X82bdBdNZkaxLAV9qHmeOxt524nd8VkaoHWAjmIlDBT8QKx6hW1wTlmxCnYVjDsBGKNtYt1jT6e0EXJ1QGGnUKohJlq5yd0/MAFzglTsJ3ReaBTJwYqIQYq4TefyVdYQn5QqAAAAABJRU5ErkJggg==",
                        15f,
                        childTint
                    )
                } else {
                    View {
                        attr {
                            size(36f, 36f)
                            borderRadius(18f)
                            backgroundColor(Design.parentDeep)
                            allCenter()
                        }
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEh0lEQVR4nO2b7VXbWBRFz60gSgVxKhg6wKkgTAWWKsBTQZwKMBWMXEGggsgVjKeCMRVEVKDZd9nkC9CTZH3YXtprnXX48ZbefTuWTMCYRkoZBQU4KkFFUUwEZrbVkTC4IKRE1CcSS/KvnZykkj6bmX89GIMKQs5U0t9kopfZSkrMLNNAGBkE5FxTS1KFOZJu6d7pXRBiIspfNVekDncksZ5vuV4FIeeC+kImasZW0p9I2tC9YKRzEDPRjwdxG6TaPcC36phOBSEmoq7JnESkTXKyJLeIyulO6EQQYj5SV/tEpEtycudB1D3dKgcLQsYl5Vzsc0UiMgQ5uSObffybzjXVGCO1QMiMirWTEZFTICcbkiJsRVfGSCUQE1FfyFSnTabdO2FOB6kj6Cs11XmQIegDHcRIEOTE2n1zd04kZpYqQFVBmaRLck6szWyqAFUFfaMick7kCHpLl1JVUEGdHQgKnj+4wMHPKKgM/IyCysDPKKgM/IyCysDPKKgM/IyCysDPKKgM/IyCysDPMQh6JAvxIwvtiCXdkMbgJ3j+4AIHP8cgKLHf/nPJWNfUkjSC6wXPH1zgMMjQghL7TY7DWBH1jTSCawbPH1zgMMiQghJ7QY7DWO+orRrCdYPnDy5wGKSghiCxV+Q4jPWJWqghXDt4/uACh0EKqm8SK5czo1IdANcPnj+4wGGYgmpKk3efxDqW47BH8PzBBQ4DFVRT5sxxS3+Hy8V6/Ue4ifUgx2Gf4PmDCxyGKqimvGWOnP4FLhnruaTEepLjsFfw/MEFDoMVVFMi5nikn8FlY/2QlFiPchz2C54/uMBhuIJqypw5bukX4dKxgDWpXoE1MypVy7Bn8PzBBQ4DFtQhxMyyomvD1jMqVQcwk1GlBBc4DFlQhxIzz4quDNvOqFQdwTxGlRJc4DCoP2TfkEOJmWlFB2HPTuXAg5lNFMBIEIbN1N4vDoOS2G9GpeqWtbX4i8NM7QlyXpXEXjMqVfes7YgFOc8ksc+MStUP9+x/RZdiJAiDL7T7jGHbzEmqHf71Qv3x2cwWClBV0FTSV3JOfLAKH1CvJMhBUkGdDcipdPZKixz8ZGr/OTQUa6vwgHbqCPJnxA05B/5C0JIOUkfQRNJ/5Bx4bxU/hF5ZkIOkVNKMnDIrM4tVkbqCJjr9V9F7q/jqcWoJcpCU6XQf1mur+HB+oomgC+ofcmo8kimCNnRlagtykDSnbsgpUfmd62caCXKQlOl0brW11by1njhE0ES7v394Q44Zv7UmCMrp2jQW5CDpgsp0vJJczhQ5G7oRBwlyjljSwXKcgwU5RyipFTlOK4KcvaQ78o4MyQO5akOOY6Q1kBRRqaSPZAjuSYycnG6FVgU9gag5tVB/t9wjWSBmSbdKJ4IcJF1QS3JJumRN5sjZ0K1jpFMQFYt/XbX/bHog/qpJ1SFGemEvakkOve38dvJXTKoe6E2Qg6SIisUBSd1X1ANZkhQ5Od0LRgYBWVPtZM1IGSviUjINgJFBQVRExdrlD+L8S+7IEjE5PRiDCzp2RkEBRkEB/gdD9MJYGOK+3AAAAABJRU5ErkJggg==",
                            17f,
                            Design.sun
                        )
                    }
                }
                Text {
                    attr {
                        text("家长模式")
                        fontSize(15f)
                        if (overviewHeader) {
                            fontWeightBold()
                        } else {
                            fontWeight600()
                        }
                        color(if (overviewHeader) Color.WHITE else Design.parentInk)
                        marginLeft(if (overviewHeader) 6f else 8f)
                    }
                }
            }
        }
        // The trailing slot grows with flex and keeps at least trailingWidth, mirroring the
        // leading slot. In the stacked case that minimum is 0.
        View {
            attr {
                flex(1f)
                minWidth(trailingWidth)
                alignItemsFlexEnd()
            }
            // The settings shortcut is drawn only on the overview banner without a sidebar,
            // because the sidebar already lists the settings root.
            if (overviewHeader && !sidebar) {
                View {
                    attr {
                        size(44f, 44f)
                        allCenter()
                        // Taps are disabled while root paging is not allowed, but the button stays
                        // visible.
                        touchEnable(m.parent.canPageRoot)
                        accessibility("设置")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAInUlEQVR4nO2Z4VHbShRGv1sBooKIChAVxK4gTgWRK8BU8EQFmApiV4BTQUwFmApQKohcAe/sUzwx0q4kGyF+PM7MmW+G7O5dXcmS7Jg+aOSjQS18NKiFd23Q8/NzLOkbJhirTMcGc5W5NLNc74Thu0BzLolMUoRNFJjRpFtycAZvEI2JiDsc6TDWkr7SqIIcjPdo0Jy4xGO4pUEzcjAGbRDNmRB3+BrGZrbWQAzdoN9EhK+hoEGn5CAM1iCakxAP6OMaFxx4LmBsLCmV9A/6uGDshnxzDAeBg04lfccqSzNL5YE5C5WvAVWmZrbQAAzZoDlxiVWuOFj3bzWYMyNusMotc9y/vTlDNmgt6TNWGVvgpsuckaSfWOXezEYagCEb9ETEqjO2wxuUM+eMfHMMD4aNfyES3LHBewu8xDH+hpihj9OGebGkJ/SRMe+arMG8iPiMCe7YMP4HeRCGnaHwNyKTFMvPQjyR7OXTyDVngj5+mVmsBlgjl/QJfazwijVyAWNjlU++VH5ysX/GL8lOGLZC4YS4w1jdWKtkpGbcwc3JINSeETfYxFolI3UjV/m1ZUM2YtgIG4yIB4zVL484YpMFGeRP/bWkc+yTXOX7VEEGMQzyZ3M/McE+2aJrzoZshX0kxFrSCfbJBsfW0KS2BmUqP9N98ogTNpXrANhLrPKec459cm1mmQIEG8SGIuIJXfq4xbW4ElTeFE+wjWtr2EwX2FembidtiwuVTZ3gJfoo2NMp6aWpQan8Xw0cU9t71WdsRMwwVf2Js8U5LpiTqweoF6usNcMT3OcXLkRN6hXkfzAnVcfj2cfQCwuuiC9Y5QeLTUgvzEuICB0FYzfkm3FIPcauiIOOqalBz4SPM+vpShgaDikhHrAGx+TthfePDhbzNeiRdVyRXqBErPKMTjDCBB0bLHCFP6iZqyeo+UTEqkANI2p4/+hgoQ1xjvvk6vDu0AZrxypvtKm6sVB5g8/1CqgbEb+xyr0Fvvw2NWit8vtMlQWLTcmjYN0J8R0jPIQCp2a2Io+C2q5uqjr3dkSDMpVn2ccGv7JorgNgzVRlc17D1AJPnBDUTQhX16WPawu8fjQ1KCJy1R+jOwqcWsczynqpyk32gTs5h9S9wQh9uNeQmPUKskawQQ4WzxS+ina0bpZ1YpVPjwj7oMAL6uZqgLqp2k/KtQWuHkdbgyJijt8wRIGNm2WdhZrXWOJC5UfXkWCqljkW+C3bQc1Y7SfF1Z2xTkF6MWyFYgs1b/aWIjOyBnNjlV9ZfLjLe8LctTwwd6TyUX+CPs4scGKYu1DznpfW0OAdnRrkoGCq8OVaUOyUrMG8GXGDPsYWaM4O5o9U/qLg44r5c/IFzImIJ3RZZYsp81ZkK50b5KDwSOHNjs1zsMxZy/+6sLQOZ9DBGgv5r4Z78zyeGT9SeJ8XzNmQnTioQQ6Ku8XPscrY/A16ImLVGZtnvA/WGMl/wBvWuCBf0DD+kfEJ2RnDg6D4nLjEKtfmeRow/pnwccr4gmyFJSLiN9ZgjdoxMD6T/+l7y/AZ2Zna4m1QfE5cYpUrirt/ewHjnwkfp4wvyFZYIiJ+Yw3WqB0D4zO9Y4MeiASrjM3zkWF8rvpvRI6xecb7YI2RDvjINIz3fiSbOKhBFHabcQ3yMTbPATNnrf/DTZqiE+I7RlhlS1Hf3928GXGDPsbmaeo+zB8pfLBXzJ+TL2BOROTyvz8VOLU+H/MU/E6kCrO0wNXA3FjlO4mPAr8ydy0PzB2p/P+4CH2c2fEvigvmTslGDINQxG3sBlOF2WJCsVwBWGehls2q9BEd55iqNMTSAifFQc1Y3HPwBEOscGoND4u2BmXyPw32cVfAigzCOrHaN3sIW2w8KQ7qpipvC01cm+f1ZEewQSweEU/o0ofb5IzFF+oA602IO+yD1pOyg7qpyi/cJ+ijwDMLXEVNDcoUvnoeMWXRDdkZ1kzVfkbbmFrHk7KDugkxx8/o49oCV1FTg9byL7i0hs9+G6w7IRYKn9EQW3QnZUUeBbUX8t8L783zuuBoatADkeA+bpMxixXk0bB2LCmTf7M+lphRN9croG5E/MYqG9a+IGsYemGxZ6JKcKFjoEQsfg/6Y4Tn6HjEAldOaubqCWo+EbEqUMOIGt4/OljomfBxZj1ueEg4pIR4wBock7cX3j86WGxFfMEq7ox+Jb0wLyFO0LFl7IZ8Mw6px9g7YoJVfjDP9/fGBqUKP3GmtvckYWxEXGIqKdZLCpzj0nq68qgXq7x/zTDCfXKVD4Fb6hXkfzAnVcfj2cfQCwtGRK6/Z6fKHNcqz4gzwjYyNnJNHg37+ofI1E6Bqz+OVDbTx5Y9RaQXwyBsJlP4XehYNviVTeU6APaSEN/RZZ9cW+AdyNHWoIhY6+/TpS8KHFvD/WIf9pEQPzHCPnnEEfsoSC+NDXKwuYjY4CfsE7fm2Bo25/hT/ycm2CetzXG0NsjBJhNihZ+wC/fo+IxNXLHBORmE2jPiBpvoWm/HL5xQe0M2YtgZNpuqvEF+wipbXGFG4VzA+FjlzfwL+sgZe0YGYY0nIpafHzhjjVzA2FjUV/mE8/ELM8Yv1BHDg2EjEyLBHRtcU7ggazA+U/hmf9owL1b5i4KPK+bNyRrMi4iRXu7R7W+tAzmqQcfApnP5r7yxBTbOnJHK+0+VX2YWawAMB4GDXct/jxjb4Q26t8C3774ZskFz4hKrNH1UZsQNVrlljvu3N2fIBqUqX/SqLC3w+xJzFvLfcKd2wI32NQzZoIR4QB+ZykblAsbGKhuTyc8FYzfkmzNYgxwceEGc4GvY0pyIHIShGzQh7vA1jC1wU38LBm2QgybNiUs8hluaMyMH4z0aFBEr/IyHcI8TGlSQg2H4LtCoGZGp/Z60xYzGzMnBebcGOWhSrL+/QiZ4jo5H3GAufh2kObneCcMPGvhoUAsfDWrhX62ppXYYOUMLAAAAAElFTkSuQmCC",
                        20f,
                        Color.WHITE
                    )
                    event {
                        click {
                            p.selectRootPage("settings")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Large bold page heading. Its fixed top and bottom margins set the spacing before the first
 * panel.
 */
fun ViewContainer<*, *>.parentTitle(title: String) {
    Text {
        attr {
            text(title)
            fontSize(32f)
            fontWeightBold()
            color(Design.parentInk)
            marginTop(32f)
            marginBottom(20f)
        }
    }
}

/**
 * White rounded card. content runs with the card as receiver, so everything it adds is nested
 * inside the card, and cards stack with a 12 gap.
 */
fun ViewContainer<*, *>.parentPanel(content: ViewContainer<*, *>.() -> Unit) {
    View {
        attr {
            backgroundColor(Color.WHITE)
            borderRadius(22f)
            marginBottom(12f)
        }
        content(this)
    }
}

fun ViewContainer<*, *>.parentCopy(
    value: String,
    size: Float = 13f,
    color: Color = Design.parentSoft,
    bold: Boolean = false
) {
    // An empty string draws nothing, so callers can pass optional text without checking it first.
    if (value.isNotEmpty()) {
        Text {
            attr {
                text(value)
                fontSize(size)
                this.color(color)
                if (bold) {
                    fontWeightBold()
                }
                marginBottom(10f)
            }
        }
    }
}

/**
 * A disabled action is still drawn, at 0.45 opacity, and its taps are dropped. primary picks the
 * deep filled style; otherwise the button is white.
 */
fun ViewContainer<*, *>.parentAction(
    title: String,
    enabled: Boolean = true,
    primary: Boolean = false,
    destructive: Boolean = false,
    action: () -> Unit
) {
    View {
        attr {
            minHeight(50f)
            borderRadius(22f)
            backgroundColor(if (primary) Design.parentDeep else Color.WHITE)
            allCenter()
            marginTop(12f)
            opacity(if (enabled) 1f else 0.45f)
            accessibility(title)
        }
        uiText(
            title,
            15f,
            if (destructive) Design.coral else if (primary) Color.WHITE else Design.parent,
            true
        )
        event {
            click {
                if (enabled) {
                    action()
                }
            }
        }
    }
}

/**
 * One row of a grouped list. first suppresses the divider, so callers pass false for every row
 * after the first to get separators only between rows. status is hidden when empty.
 */
fun ViewContainer<*, *>.parentGroupedLink(
    title: String,
    image: String,
    status: String = "",
    first: Boolean = true,
    action: () -> Unit
) {
    if (!first) {
        View {
            attr {
                height(1f)
                // The divider is inset by 16 to line up with the row's left padding, not the card
                // edge.
                marginLeft(16f)
                backgroundColor(Design.parentMintSoft)
            }
        }
    }
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(64f)
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(14f)
            paddingBottom(14f)
            accessibility(title)
        }
        View {
            attr {
                size(36f, 36f)
                borderRadius(12f)
                backgroundColor(Design.parentMintSoft)
                allCenter()
                marginRight(14f)
            }
            symbol(image, 20f, Design.parent)
        }
        Text {
            attr {
                text(title)
                fontSize(15f)
                fontWeightBold()
                color(Design.parentInk)
                flex(1f)
            }
        }
        if (status.isNotEmpty()) {
            Text {
                attr {
                    text(status)
                    fontSize(12f)
                    color(Design.parentSoft)
                    marginLeft(8f)
                    marginRight(6f)
                }
            }
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            14f,
            Design.parentFaint
        )
        event {
            click {
                // The whole row is the tap target and always calls action, with no enabled state.
                action()
            }
        }
    }
}

/**
 * Since && binds tighter than ||, the sidebar width is subtracted either on the parent screen with
 * an empty gate, or whenever the draft sidebar is shown. In every other case the full viewport is
 * returned.
 */
fun parentContentViewport(m: LearningController, viewport: Float): Float {
    if (m.screen == "parent" && m.parent.gate.isEmpty() || showsDraftSidebar(m, viewport)) {
        return parentRootViewport(viewport)
    }
    return viewport
}

/**
 * The width after the sidebar is capped at 720, then 80 of margins is removed on wide layouts or
 * 40 on narrow ones. For example, 1024 gives 776, then 720, then 640, and 375 gives 335. There is
 * no lower floor.
 */
fun parentRootBodyWidth(viewport: Float): Float =
    parentRootViewport(viewport).coerceAtMost(720f) - (if (viewport >= 768f) 80f else 40f)

/**
 * Same cap as the root body, but with 64 of margins on wide layouts and a floor of 1. For example,
 * 768 gives 520−64 = 456, and 1024 gives 656.
 */
fun parentDetailBodyWidth(viewport: Float): Float =
    (parentRootViewport(viewport).coerceAtMost(720f) - (if (viewport >= 768f) 64f else 40f)).coerceAtLeast(1f)

fun ViewContainer<*, *>.renderParentSidebar(m: LearningController) {
    // The pager must be a LearningPage; any other pager makes this cast throw ClassCastException.
    val page = getPager() as LearningPage
    View {
        attr {
            // This fixed 248 is the same amount parentRootViewport subtracts at widths of 768 and
            // above.
            width(248f)
            paddingLeft(12f)
            paddingRight(12f)
            paddingTop(20f)
            paddingBottom(12f)
            backgroundColor(Color.WHITE)
        }
        // Divider along the sidebar's right edge
        View {
            attr {
                positionAbsolute()
                right(0f)
                top(0f)
                bottom(0f)
                width(1f)
                backgroundColor(Design.parentLine)
            }
        }
        // With a non-empty gate, the sidebar keeps only its white column and divider, with no
        // header, root list or exit row.
        if (m.parent.gate.isEmpty()) {
            // Rebuilt when the system font scale changes. At 1.35 or above the child picker moves
            // below the label instead of sitting beside it.
            vbind({ page.systemFontScale }) {
                val scale = page.systemFontScale.toFloat()
                val stacked = scale >= 1.35f
                val childName = m.parent.childMenu.childName
                View {
                    attr {
                        if (stacked) {
                            alignItemsFlexStart()
                        } else {
                            flexDirectionRow()
                            alignItemsCenter()
                        }
                        paddingLeft(12f)
                        paddingRight(12f)
                    }
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            minHeight(44f)
                        }
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADT0lEQVR4nO2b3XHaQBhF71eBlQoiVxA6MK7ApALjCkwqiF2BcQWRKzCuwKKCkAoCFUSugJwd8CQPyWoF+kGaPTNnLg+8cCwtzBhMES8xUAknFWi73aYCM1vrROg8EFES5itOJbnHjgIzSfdm5h53RqeBiDOW9A1T/Zu1pBszy9URhp1AnFtmjiHMiPTItk7rgQiTMO6qmWAVFnhjLd9yrQYizoh5xlSHsZb0mUgrthUMG4cwqf4cxHWQaXeAr9UwjQYiTMLc4gwTrJMC5/hIqIJthEYCEeaKmexNsEkKXDgJ9cLWytGBiHHBOEZ7J5hgFxS4wNVe96FzyRyMYSUIcs1MtYuRYB8ocIUZwZ7YYAyDIEzCPONY/SbX7p2wYEupEuiVGWsY5AS6ZEsxLIU4U+0+3A2JGzPLVEJooFzSBQ6JpZmNVUJooF9MgkOiINAH1ktooC0zOAhU+vpLn+CgTwzkgz4xkA/6xEA+6BMD+aBPDOSDPjGQD/rEQD7oEwP5oE8M5IM+MZAP+sRAPugTA/mgTwzkgz4xkA/6xEA+6BMD+aBPDOSDPjGQD/rEQD7oEwP5oE8M5IM+BXOGQ2JjZqlKMCyFQLniPw7/TwxUwkADvRBownoJDXSn3XcMh8S9md2phNBAY0mvOCQuLeAL6kGBHETaMoOBOEGvPehJDvrkGs45tLSAA9pRJdCMecAh8IVAc7aUKoFSST9xCJxb4JfQgwM5iJRJusY+82RmUwVSNVCq/l9F5xZ49TgqBXIQKVd/D+ulBR7O7xwSaMR8x77xhmMCrdhgKgdyEGnGPGCfCH7n+puDAjmIlKs/t9rSKt5a7xwTKNXu9w9neMq4WyslUMFW5uBADiKNmFynG8nFGRNnxR7EUYEcJxzp6DiOowM5TjBSLXEctQRy7CMt8CN2yQYndcRxGNYGkRImk3SFXfCCU+IUbC3UGugdQs2YO7V3y73hHWHmbK00EshBpBEzxwtskiXOiLNia8ewUQg1FX9d1X82bdBdNZkaxLAV9qHmeOxt524nd8VkaoHWAjmIlDBT8QKx6hW1wTlmxCnYVjDsBGKNtYt1jT6e0EXJ1QGGnUKohJlq5yd0/MAFzglTsJ3ReaBTJwYqIQYq4TefyVdYQn5QqAAAAABJRU5ErkJggg==",
                            17f,
                            Design.parent
                        )
                        systemText("家长模式", 16f, Design.parentInk, weight = 700).attr {
                            marginLeft(8f)
                        }
                    }
                    // As in the header, the picker is shown only when the profile has more than
                    // one child.
                    if (objects(m.profile, "children").size > 1) {
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                minHeight(48f)
                                // When stacked, the 25 margin equals the 17 icon plus its 8 gap,
                                // so the child name lines up under the "家长模式" text.
                                if (stacked) marginLeft(25f) else paddingLeft(8f)
                                paddingRight(8f)
                                accessibility("家长模式，当前学员：$childName")
                                accessibilityRole(AccessibilityRole.BUTTON)
                                setProp("dengkeAccessibilityFocusID", "child-menu-parent")
                            }
                            systemText("· $childName", 16f, Design.parentInk, weight = 700).attr {
                                lines(1)
                                // The name's width shrinks as text grows: 142−scale×64 clamped to
                                // 32–86. For example, scale 1.0 gives 78, 1.3 gives 58.8, and 0.8
                                // gives 90.8, capped at 86. When stacked there is room for a fixed
                                // 120.
                                maxWidth(if (stacked) 120f else (142f - scale * 64f).coerceIn(32f, 86f))
                                marginRight(4f)
                            }
                            symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC",
                                11f,
                                Design.parentSoft
                            )
                            event {
                                click {
                                    m.parent.childMenu.open(this@View.convertFrame(this@View.frame, null))
                                }
                            }
                        }
                    }
                }
            }
            View {
                attr {
                    marginTop(16f)
                }
                for ((key, label) in parentRootLabels) {
                    View {
                        // Selection is plain equality with the current root, so a root key not
                        // listed here leaves every row unselected.
                        val selected = m.parent.root == key
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            paddingLeft(14f)
                            paddingRight(14f)
                            paddingTop(10f)
                            paddingBottom(10f)
                            minHeight(48f)
                            marginBottom(4f)
                            borderRadius(14f)
                            backgroundColor(if (selected) Design.parentMintSoft else Color.TRANSPARENT)
                            // One flag disables taps on every row at once, while the selected
                            // highlight stays visible.
                            touchEnable(m.parent.canPageRoot)
                            accessibility(label)
                            accessibilityRole(AccessibilityRole.BUTTON)
                            // Sends the selected state through a custom prop, alongside the
                            // standard button role.
                            setProp("dengkeAccessibilitySelected", selected)
                        }
                        Text {
                            attr {
                                text(label)
                                fontSize(16f)
                                if (selected) {
                                    fontWeightBold()
                                } else {
                                    fontWeight600()
                                }
                                color(if (selected) Design.parent else Design.parentInk)
                            }
                        }
                        event {
                            click {
                                m.parent.selectRootPage(key)
                            }
                        }
                    }
                }
            }
            // Flexible spacer that pushes the exit row to the bottom of the sidebar.
            View {
                attr {
                    flex(1f)
                }
            }
            View {
                attr {
                    minHeight(48f)
                    paddingLeft(14f)
                    paddingRight(14f)
                    flexDirectionRow()
                    alignItemsCenter()
                    accessibility("退出家长模式")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC",
                    13f,
                    Design.parentSoft
                )
                Text {
                    attr {
                        text("退出家长模式")
                        fontSize(15f)
                        fontWeight600()
                        color(Design.parentSoft)
                        marginLeft(8f)
                    }
                }
                event {
                    click {
                        // Same exit request as the root header's "返回学习" link.
                        m.parent.requestReturnToLearning()
                    }
                }
            }
        }
    }
}

/**
 * The 768 threshold and the 248 width match renderParentSidebar. For example, 1024 gives 776,
 * while 767 is returned unchanged.
 */
fun parentRootViewport(viewport: Float): Float = viewport - (if (viewport >= 768f) 248f else 0f)
