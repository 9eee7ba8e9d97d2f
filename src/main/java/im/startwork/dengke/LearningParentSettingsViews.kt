/*
 * The parent-area screens that renderParentContents and the root pages hand on to and that had no
 * view of their own: the settings list, the account page, the about page, the membership and point
 * top-up pages, the library pages drawn in the detail body and the device pages. The navigation
 * header draws each page's title. Each screen draws the state of the object it receives and wires
 * its buttons to that object's actions; the screens that already have a renderer (device
 * connection, recent activity, rules, catalog, course plan) are handed on to it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.reactive.handler.observable

/** The settings root ("home"), and any parent page that matches no other renderer. */
internal fun ViewContainer<*, *>.renderParentSettings(model: LearningController) {
    val parent = model.parent
    parentPanel {
        parentGroupedLink("账号与学员", AppSymbols.parentLock) { parent.account() }
        parentGroupedLink("家长密码", AppSymbols.parentLock, first = false) { parent.passcodeSettings() }
        if (!model.isParentTrial) parentGroupedLink("会员", "star.fill", first = false) { parent.openMembership() }
        if (model.appConfiguration.commerceEnabled && !model.isParentTrial) {
            parentGroupedLink("兑兑点", AppSymbols.parentReward, first = false) { parent.openPointHistory() }
        }
        parentGroupedLink("存储空间", AppSymbols.parentCourse, first = false) { parent.openStorage() }
        parentGroupedLink("同步诊断", "clock", first = false) { parent.openSyncDiagnostics() }
        parentGroupedLink("关于", "book", first = false) { parent.openAbout() }
    }
    parentAction("退出账号", !parent.busy, destructive = true) { parent.askLogout() }
}

/** "account" shows the login phone, the children (each opening its sheet) and the account actions; "accountDelete" keeps them under the deletion sheet that the page draws. */
internal fun ViewContainer<*, *>.renderParentAccount(model: LearningController) {
    val parent = model.parent
    parentPanel {
        View {
            attr { padding(16f) }
            parentCopy("登录手机号", 12f)
            parentCopy(parent.maskedPhone(), 16f, Design.parentInk, true)
        }
    }
    parentPanel {
        parentGroupedLink("学员", AppSymbols.parentCourse, objects(model.profile, "children").size.let { if (it > 0) "$it 位" else "" }) { parent.openChildren() }
        // Each child's row opens its sheet (switch to it, rename it); the sheet gives focus back to the row by its id.
        for (child in objects(model.profile, "children")) View {
            val id = child.optString("id")
            attr { setProp("dengkeAccessibilityFocusID", parentChildRowFocusID(id)) }
            parentGroupedLink(child.optString("name"), AppSymbols.parentCourse, if (id == model.childID) "正在使用" else "", first = false) { parent.childDetail.open(id) }
        }
    }
    parentAction("退出账号", !parent.busy) { parent.askLogout() }
    parentAction("注销账号", !parent.busy && !model.busy, destructive = true) { parent.askDeleteAccount() }
}

/** The app version that readAppInfo fills in, the check for a newer app, and the legal documents. */
internal fun ViewContainer<*, *>.renderParentAbout(model: LearningController) {
    parentPanel {
        View {
            attr { padding(16f) }
            parentCopy("版本", 12f)
            parentCopy(model.appVersionDescription, 15f, Design.parentInk, true)
        }
    }
    parentAction("检查更新") { model.upgrades.check(fromAbout = true) }
    renderLegalLinks(model)
}

/** The family's membership: the summary, the children, the offers and the pay button. */
internal fun ViewContainer<*, *>.renderParentMembership(model: LearningController) {
    val membership = model.parentMembership
    val status = membership.status
    if (status == null) {
        parentCopy(if (membership.loading) "正在读取会员状态…" else membership.notice.ifEmpty { "暂时无法读取会员状态" })
        if (!membership.loading) parentAction("重新读取") { membership.refresh() }
        return
    }
    parentCopy(membership.summary, 14f, Design.parentInk)
    val today = model.learningDay()
    val children = membership.buyableChildren
    if (children.isNotEmpty()) parentPanel {
        children.forEachIndexed { index, child ->
            val id = child.optString("childID")
            parentGroupedLink(
                child.optString("name"),
                AppSymbols.parentCourse,
                if (membership.selectedChild?.optString("childID") == id) "已选" else membershipChildLine(child, status, today),
                first = index == 0,
            ) { membership.choose(child = id) }
        }
    }
    val offers = membership.offers.orEmpty()
    if (offers.isNotEmpty()) parentPanel {
        offers.forEachIndexed { index, offer ->
            val selected = membership.selectedOffer === offer
            parentGroupedLink(
                membershipOfferName(offer),
                "star.fill",
                if (selected) "已选" else membershipOfferLine(offer),
                first = index == 0,
            ) { membership.choose(offer = offer.optString("id")) }
        }
    }
    membership.selectedOffer?.let { offer ->
        parentAction(if (membership.ordering) "正在下单…" else "开通 ${membershipOfferName(offer)}", !membership.ordering && !membership.loading, primary = true) { membership.pay() }
    }
    // An order placed and not yet paid can be paid on or checked with the service.
    if (membership.pendingOrder.isNotEmpty()) {
        if (membership.canContinuePayment) parentAction("继续支付", !membership.ordering && !membership.checking) { membership.continuePayment() }
        parentAction(if (membership.checking) "正在核对…" else "核对付款", !membership.ordering && !membership.checking) { membership.confirmPaid() }
    }
    if (!model.isParentTrial) parentAction("购买记录") { model.parent.openPurchases() }
    parentCopy(membership.notice)
}

/** The point packs on offer and the pay button; the same LearningMembership in points mode. */
internal fun ViewContainer<*, *>.renderPointTopUp(topUp: LearningMembership) {
    val offers = topUp.offers
    if (offers == null) {
        parentCopy(if (topUp.loading) "正在读取…" else topUp.notice.ifEmpty { "暂时无法读取充值选项" })
        if (!topUp.loading) parentAction("重新读取") { topUp.refresh() }
        return
    }
    parentPanel {
        offers.forEachIndexed { index, offer ->
            val selected = topUp.selectedOffer === offer
            parentGroupedLink(
                offer.optString("title").ifEmpty { "${offer.optLong("points")} 点" },
                AppSymbols.parentReward,
                if (offer.optBoolean("soldOut")) "已售罄" else if (selected) "已选" else "",
                first = index == 0,
            ) { topUp.choose(offer = offer.optString("id")) }
        }
    }
    topUp.selectedOffer?.let {
        parentAction(if (topUp.ordering) "正在下单…" else "充值", !topUp.ordering && !topUp.loading, primary = true) { topUp.pay() }
    }
    if (topUp.canContinuePayment) parentAction("继续支付") { topUp.continuePayment() }
    parentCopy(topUp.notice)
}

/**
 * The library's pages drawn in the detail body: the course list for "parentLibrary", the plan and
 * actions of the chosen course for its page, its title and the name editor's entry for its "more"
 * page. The catalog pages have their own layouts.
 */
internal fun ViewContainer<*, *>.renderParentLibrary(model: LearningController, inputVersion: () -> Int) {
    val library = model.parentLibrary
    when (model.parent.page) {
        "parentCourse", "parentCourseInfo" -> {
            val entry = library.selected
            if (entry == null) {
                parentCopy("还没有课程")
            } else if (model.parent.page == "parentCourseInfo") {
                parentCopy(parentCourseTitle(entry), 22f, Design.parentInk, true)
                parentAction("修改课程名称", library.canChange) { library.nameEditor.open() }
                parentAction("清理与重置", library.canChange) {
                    model.parent.setPage("parentCourseMaintenance")
                    library.cleanup.open()
                    library.courseMaintenance.restore()
                    model.parentChanged()
                }
            } else {
                parentCoursePlanCard(model, entry)
                parentCourseActions(model, entry)
            }
        }
        else -> renderParentLibraryRoot(model, inputVersion)
    }
    renderParentLibraryStatus(model)
}

/** The course list of the library root: each added course with its plan card. */
internal fun ViewContainer<*, *>.renderParentLibraryRoot(model: LearningController, inputVersion: () -> Int) {
    val library = model.parentLibrary
    if (!library.ready) {
        parentCopy(if (library.loading) "正在读取课程…" else "暂时无法读取课程")
        if (!library.loading) parentAction("重新读取") { library.refresh() }
        return
    }
    if (library.entries.isEmpty()) parentCopy("还没有课程")
    if (library.entries.isNotEmpty()) parentPanel {
        library.entries.forEachIndexed { index, entry ->
            parentGroupedLink(parentCourseTitle(entry), AppSymbols.parentCourse, first = index == 0) { library.show(entry.optString("id")) }
        }
    }
    parentAction("添加课程", !library.busy, primary = true) { library.open(catalog = true) }
    parentAction("我制作的课程", !library.busy) { library.open(catalog = true, published = true) }
    parentAction(model.appConfiguration.parentImportTitle, library.canChange) { library.importing.open() }
}

/** The course's 清理与重置 page: its downloads cleared, today's activity redone or the whole course reset. */
internal fun ViewContainer<*, *>.renderCourseMaintenanceActions(model: LearningController) {
    val library = model.parentLibrary
    val cleanup = library.cleanup
    if (cleanup.available) {
        parentCopy(cleanup.summary)
        parentAction("清理本机下载", !cleanup.busy && !cleanup.reading && library.canChange) { cleanup.ask() }
    }
    parentCopy(cleanup.notice)
    parentAction("重做今日活动", library.canChange) { library.courseMaintenance.open("replay"); model.parentChanged() }
    parentAction("重置整门课程", library.canChange, destructive = true) { library.courseMaintenance.open("all"); model.parentChanged() }
}

/**
 * The device pages. Connection, recent activity and rules have their own renderers; the list, the
 * local and other device, and the router pages are drawn here from LearningParentDevices.
 */
internal fun ViewContainer<*, *>.renderParentDevices(model: LearningController) {
    val devices = model.parentDevices
    when (model.parent.page) {
        "deviceConnect" -> renderDeviceConnect(model)
        "routerRecent" -> renderRouterRecent(model)
        "routerRules" -> renderRouterRules(model)
        "parentDevices" -> {
            val summaries = parentDeviceSummaries(model)
            if (summaries.isEmpty()) parentCopy(if (devices.loading) "正在查看设备…" else "还没有接入设备")
            if (summaries.isNotEmpty()) parentPanel {
                summaries.forEachIndexed { index, summary ->
                    parentGroupedLink(summary.title, summary.icon, summary.problem ?: summary.status, first = index == 0) {
                        // The local device has its own page; routers and the other devices go
                        // through openAttention, which also sends a reset router to its detail.
                        if (summary.id == "local") devices.openLocalDevice() else devices.openAttention(summary)
                        devices.refreshUI()
                    }
                }
            }
            devices.readError?.let { parentCopy(it.message, color = Design.coral) }
            parentAction("接入设备", !devices.loading, primary = true) { devices.connect(); devices.refreshUI() }
        }
        "routerDetail", "routerMore" -> {
            val controller = devices.controller
            if (controller == null) {
                parentCopy("暂未找到这台路由器")
                return
            }
            parentCopy(if (controller.optBoolean("online")) "在线" else "离线")
            val list = objects(controller, "devices")
            if (list.isNotEmpty()) parentPanel {
                list.forEachIndexed { index, device ->
                    parentGroupedLink(device.optString("name"), AppSymbols.parentScreen, first = index == 0) { devices.device(device.optString("id")); devices.refreshUI() }
                }
            }
            parentAction("修改名称", devices.canEditRouterIdentity) { devices.edit(false); devices.refreshUI() }
            parentAction("Wi-Fi 设置", devices.canEditRouterIdentity) { devices.edit(true); devices.refreshUI() }
            if (model.parent.page == "routerDetail") parentAction("上网规则") { devices.editRules(false); devices.refreshUI() }
            if (model.parent.page == "routerDetail") parentAction("更多") { devices.openMore(); devices.refreshUI() }
            else parentAction("检查更新", devices.canInstallUpdates) { devices.readUpdates(manual = true); devices.refreshUI() }
        }
        "routerDevice" -> {
            val device = devices.device
            if (device == null) {
                parentCopy("暂未找到这台设备")
                return
            }
            parentAction("上网规则") { devices.editRules(true); devices.refreshUI() }
            parentAction("最近访问") { devices.openRecent(devices.deviceScope); devices.refreshUI() }
            parentAction("临时放行") { devices.openAllow(true); devices.refreshUI() }
            parentAction("修改设备", devices.canEditRouterIdentity) { devices.editDevice(false, devices.deviceScope); devices.refreshUI() }
        }
        "localDevice" -> {
            parentCopy(appLockDeviceName(model.appLock.tablet), 16f, Design.parentInk, true)
            parentCopy(if (model.appLock.authorized) "已允许锁定 App" else "还没有允许锁定 App")
            if (!model.appLock.authorized) parentAction("允许锁定 App", !model.appLock.busy, primary = true) { devices.authorizeLocalDevice(); devices.refreshUI() }
            val uses = model.parentRewards.localAppOffers.map { it.optString("title") }
            parentCopy(if (uses.isEmpty()) "还没有奖励用它" else "用来兑" + uses.joinToString("") { "「$it」" })
        }
        "otherDevice" -> {
            val other = devices.otherDevice
            if (other != null) {
                parentCopy(other.title, 16f, Design.parentInk, true)
                parentCopy(other.summary, 14f, Design.parentInk)
                parentCopy(other.how)
            }
        }
        "routerSelfConnect", "routerShop" -> {
            val connections = devices.connections
            if (model.parent.page == "routerShop") {
                val shop = model.appConfiguration.shop
                parentCopy(shop.name, 20f, Design.parentInk, true)
                parentCopy("¥${shop.price}", 17f, Design.parent, true)
                parentPanel {
                    View {
                        attr { padding(16f) }
                        shop.features.forEach { parentCopy(it.title, 15f, Design.parentInk, true); parentCopy(it.text) }
                    }
                }
                shop.webURL?.let { address -> addChild(RouterShopWebView()) { attr { height(420f); alignSelfStretch(); setProp("address", address) } } }
                parentAction("去购买", !connections.busy, primary = true) { connections.openStore(); devices.refreshUI() }
            } else {
                // Bumped by each edit, so the save and test actions follow what is typed.
                val draft = object { var version by observable(0) }
                parentPanel {
                    View {
                        attr { padding(16f) }
                        parentCopy("接口地址", 12f)
                        Input {
                            attr { text(connections.address); placeholder("https://"); height(44f); fontSize(15f); color(Design.parentInk); editable(!connections.busy) }
                            event { textDidChange { connections.address = it.text; draft.version++ } }
                        }
                        if (connections.deviceID.isNotEmpty()) {
                            parentCopy("名称", 12f)
                            Input {
                                attr { text(connections.name); placeholder("设备名称"); height(44f); fontSize(15f); color(Design.parentInk); editable(!connections.busy) }
                                event { textDidChange { connections.name = it.text; draft.version++ } }
                            }
                        }
                    }
                }
                vbind({ draft.version }) {
                    parentAction("保存", connections.canSaveAddress, primary = true) { connections.saveEndpoint(); devices.refreshUI() }
                    parentAction("测试一下", connections.canTestAddress) { connections.test(); devices.refreshUI() }
                }
                parentAction(if (connections.copied) "已复制说明" else "复制接入说明", !connections.busy) { connections.copyInstructions(); devices.refreshUI() }
                if (connections.hasDocumentation) parentAction("查看说明") { connections.openDocumentation(); devices.refreshUI() }
                parentAction("购买设备") { connections.shop(); devices.refreshUI() }
            }
            parentCopy(connections.notice)
        }
        else -> {
            devices.readError?.let { parentCopy(it.message, color = Design.coral) }
        }
    }
}
