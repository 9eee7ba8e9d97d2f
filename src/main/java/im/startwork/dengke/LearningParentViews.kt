/*
 * Draws the parent-area screen named by parent.page. A chain of checks sends each page to a
 * dedicated renderer. The page sets owned by the devices, library and timeline models are tested
 * alongside fixed page names, and any name that matches nothing falls through to the settings
 * screen. The logout, child-naming and child-switch screens are built inline and call back into
 * model.parent actions such as saveChild, leave and switchManagedChild. Any inline notice is
 * appended below whichever screen was drawn, and the two version lambdas are only handed on to the
 * library and reward renderers.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ImageSpan
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.ActivityIndicator

const val ACCOUNT_DELETION_PHRASE = "注销账号"

// Routes the parent page to its renderer and builds the child edit, children and notice views.
fun ViewContainer<*, *>.renderParentContents(
    model: LearningController,
    inputVersion: () -> Int,
    rewardInputVersion: () -> Int,
) {
    // Read once here; every branch below tests this object's page and calls its actions.
    val parent = model.parent
    // The first matching branch wins, so a page name present in the device pages and in a later
    // set is always drawn by the devices renderer.
    when {
        model.parentDevices.pages.contains(parent.page) -> renderParentDevices(model)
        parent.page == "parentSyncDiagnostics" -> renderLearningSyncDiagnostics(model)
        parent.page == "parentStorage" -> renderLearningStorage(model)
        // Reward pages are matched by exact literal names; adding a reward screen means extending
        // this list or it drops to the nested checks below.
        listOf(
            "parentRewards", "rewardType", "rewardRouter", "rewardConnection",
            "rewardEditor", "rewardDone", "parentRewardOrder", "parentRewardLedger",
        ).contains(parent.page) -> renderParentRewards(model, rewardInputVersion)
        // Library pages receive inputVersion while reward pages receive rewardInputVersion, so the
        // two version sources stay separate.
        model.parentLibrary.roots.contains(parent.page) -> renderParentLibrary(model, inputVersion)
        model.parentLibrary.importing.routes.contains(parent.page) -> renderDocumentImport(model, inputVersion)
        model.parentLibrary.editing.pages.contains(parent.page) -> renderPrivateEditing(model, inputVersion)
        model.parentLibrary.configuration.pages.contains(parent.page) -> renderCourseConfiguration(model, inputVersion)
        model.parentLibrary.sharing.pages.contains(parent.page) -> renderCourseSharing(model)
        parent.page == "parentAssignment" -> renderParentAssignment(model, inputVersion)
        parent.page == "parentCourseAdvanced" -> renderCourseAdvancedLinks(model)
        parent.page == "parentCourseAuthorNotice" || parent.page == "parentCourseAuthor" -> renderCourseAuthor(model)
        parent.page == "parentCourseMaintenance" -> { renderCourseMaintenanceRecovery(model); renderCourseMaintenanceActions(model) }
        parent.page == "parentMaintenanceConfirm" -> renderCourseMaintenanceConfirmation(model, inputVersion)
        LearningParentTimeline.pages.contains(parent.page) -> renderParentTimelineDetail(model)
        listOf("parentHistory", "parentStatistics").contains(parent.page) -> renderParentHistory(model)
        else -> when (parent.page) {
        "accountDelete", "account" -> renderParentAccount(model)
        "accountLogout" -> {
            parentHeading(
                "退出账号",
                "退出后，这台设备需要重新登录。已保存的学习记录和待确认答案会保留。",
            )
            // The button is disabled while model.busy, and a tap still runs logout only when
            // parent.allowed() returns true.
            parentButton("确认退出账号", !model.busy) { if (parent.allowed()) model.logout() }
            // Leaves the page without logging out.
            parentButton("继续学习") { parent.leave() }
        }
        "parentPasscode" -> renderParentPasscodeSettings(model)
        "parentPurchases" -> renderFamilyPurchases(model)
        "parentPointTopUp" -> renderPointTopUp(model.parentPointTopUp)
        "childEdit" -> {
            // Holds whether the entered name is valid, so the primary button can rebind on change
            val draft = object {
                // The value is seeded from the current name so the button starts in the right
                // state. The name counts as valid when its trimmed code-point count is 1 to 40: "
                // Amy " counts 3, a blank name counts 0 and is invalid, and a surrogate-pair
                // character counts once.
                var valid by observable(parent.name.trim().codePointCount() in 1..40)
            }
            // A naming prompt, for the current learner or for a report, asks for a name; otherwise
            // an empty editingChild means adding a learner and a non-empty one means renaming.
            parentHeading(
                if (parent.namingCurrent || parent.namingForReport) "当前学员叫什么名字？"
                else if (parent.editingChild.isEmpty()) "添加学员" else "修改学员名字",
                if (parent.namingCurrent) "先给当前学员起个名字，方便区分。" else "请使用学员熟悉的名字。",
            )
            View {
                attr { padding(20f); borderRadius(24f); backgroundColor(Color.WHITE); marginTop(20f) }
                uiText("学员名字", 15f, Design.parentDeep, true)
                Input {
                    attr {
                        // The field is seeded from parent.name, and the textDidChange handler
                        // writes each edit back to it.
                        text(parent.name)
                        placeholder(if (parent.namingForReport) "学员的名字或小名" else "请输入学员名字")
                        height(58f); fontSize(20f); color(Design.parentDeep)
                        backgroundColor(Design.parentPaper); borderRadius(16f); marginTop(12f)
                        // Editing is locked while a save is in progress.
                        editable(!parent.busy); returnKeyTypeDone()
                    }
                    event {
                        textDidChange {
                            parent.name = it.text
                            // Rechecked on every keystroke so the bound button below is rebuilt
                            // whenever validity flips.
                            draft.valid = parent.name.trim().codePointCount() in 1..40
                        }
                    }
                }
            }
            // The first match wins: busy shows the saving label, naming the current learner
            // without a report shows the next-step label, and a report or a new learner shows the
            // finish label. For example, with namingCurrent and namingForReport both true, the
            // finish label is shown.
            val primary = when {
                parent.busy -> "正在保存…"
                parent.namingCurrent && !parent.namingForReport -> "下一步"
                parent.namingForReport || parent.editingChild.isEmpty() -> "完成"
                else -> "保存"
            }
            // Only this button is rebuilt when draft.valid changes; it is enabled when the name is
            // valid and parent.busy is false.
            vbind({ draft.valid }) { parentButton(primary, draft.valid && !parent.busy, Design.parentDeep) { parent.saveChild() } }
            // The cancel button appears only when naming for a report.
            if (parent.namingForReport) parentButton("取消", !parent.busy) { parent.leave() }
        }
        "children" -> {
            parentTitle("切换学员")
            // Each entry of the profile's "children" array becomes a row, and the row whose id
            // equals model.childID is marked as the one in use.
            for (child in objects(model.profile, "children")) {
                parentRow(
                    child.optString("name"),
                    if (child.optString("id") == model.childID) "正在使用" else "切换",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAJKklEQVR4nO2aMW7ryhWGz1mB6RWEwluA6RU8qkxluUx1ZSC9qRVEWoHpOsWTunSm+wCm+yCmunRXOzC9AuebS8lXoobDIS3pJoA/4Mcvv8v55/BwOKSEp/KFk68GtfDVoBZO3qD39/dQRK5QgAyxVJi/I2QoUIkMuVSYvx9VdSUn5CQNoikR9g3F8rMJfSlQLiILVTWfj8rRGkRTQhH5GxqhAB2DEmVopkdaWQdvEI0JsDs0ltMyF5EJjSrxg3GwBq0bc4sSFKBfQYlSdH+oRh2kQTRnLNWqCdD/AiWa0KS5fJJPN4jmmMYkqAtLlEt1IrlUlJxQgZvMCAuQIZbqcywiF6gLUzJneG8U9YKTMEX/gUbIh0eUC5sqRa+kB8wZSjVfLNWrgg8ZutGet1yvBq0LfUARamOBkr4FNkENAZaib6iNAl1Tw0o6oqgTFBZhTyhALhbILPGVHBHqCaVq1BVyUaKhrm9jXxR5sy7mBQWoiSUyKyaXE0JtsVSNukBNlOiS2lbiiXeDKCDAzMqJUBPPaEQBJX5y1jVm6HfURIGG6lmjIi+Y/AEboSYWqjqWDpB5hcVSNT1AETIUqEQFysl9xL0hdy7uvSkj8xpvxatBTJhit6iJG/V85yArwExWggLkQ4lSdM88Jd4K84yleso2MVPVqbTQ2iCPiW7Uvzlj+dwLZYluVDXDW1nP96nanQ1iggD7jozbWKjnbUWWaUyCDkHKvBO8FeadS/PtVqKBOlZlW4OmUn0jt/GsqrF4QM4f2FgOy5z5b/BWmD+X5o17po5bTZEVQgPsOzJeZ4ligkvcCTkpdouOgdmTEtwJNQRYLvZXgBINtOFcXA2aS/PSHKrHew4ZY3HvAYZnlEulAhkiFEul35GLa2rJcCfUEkv1mmJjoQ1bhaI9CAulWj02FtoQtg0ZAWYyjNt4Q2OyMrwRckbYXETOkI0SDbRhBWxDVoZdIRsDtbxANjVoLs2rZ6CWoDpkTKV5/1qikU+OgaxQeHdBF8jGTB37yIZ1zndkY6GWC9/UoFcsQHUWagmx4ch4QxE5K+kAeaFUt+AZqlOSd463Qs5c7BffmrHXIAIi7AXZOCekxJ2QMcIekI1rMjK8M4fIJSPAXpGNSzIK/ANbg1LsFtV5ZPAIb8WR8ayerwZNkJ2LfeO+JzvBWyEjw65Qnb0MW4NesAjVmTA4xVshIxf7SczUY69wQfZU7Hvbs3o2n4wEu0N1CjIu8Q92GsTAUJo3sYF67hvkmIxQ9hmqx+uBC7JjsT+u906uCTJC8TxPRR8wsKmzSwZFuBfkvGM2zskp8d4QHWCvaA+yd87HBTkFdoHqTIhJ8R/sBDJoKvble8+gBPeCnHfMxjk5Jd4bogPsFe1B9s75uCAnxW5RnZlubQM7gQyair1BEwaZQC/IWYnIn1CdoR7vFluSHeFekDMV+7nO1NGgXOyb61A7nJgjZ6Zbk/eB7KnYT+xZPTdpAzmx2Bv9rFs5x2pQitmWb07OEO8N2U9YLPvck53gXpATS48GvWARqjPQrZ29DXJG2AOycU1WhneG3LE0f/ntlEtWhL2gOjtPw3qD3rE9GLBznA9EldgZqmP++yWRK+kAeaFUJxSgOm/k2f67EzJbz/fjg4HjWwf4QtRU7HuFoUDXxK7EA7JCqVZkhGzMtMfeRu47tgdZH+f78cHA8SuxP30G6nkyG8gKsJXYV5GhRDfacluQM5bq3SxANt5QSE6Je0NuhL2gOkuyzL/9oN6gXA6wSW8gb4Q9IBe5/NQSGS5QLD/l4praMrwT1BZLj006lwM2yEBmit2iY3BPXQneGeqKpUeDUsx2MhMGmX/rBblzsf8G8xkW6vnblA1qmop9j5zp1n5Wb9BU7IPuGZTgvSA3FJF/ot/QIfgP+jM1raQn1JRitsUwU0eDEuwO1dl5N+gCmSbP5B6DlLomeGeo6wWLUJ0JmSn+g3qDQvH8GaANsgLsCUXomBRoqB2eYtQWiud57jTIwOACu0B1djrrgowIe0ChnIaVVE+zAm+F+hLsDtVZkhHhHyjagcEpdovqPDJ4hDthfIQ9oQC18YhyqVZBSb7xTUaAIhSL/efROiUa6jrDBfkZZsu8Z3yCf2BrUIS9IBvnBJS4FcYG2HdkvIk3lBq5srZZ5yZrnaEmVlJ9jSlxK+usV2TDjC3wD/YaZCCkxM5QnYU6Hq2Me8Ei1MQCJWSUeGfID7C52K/+hoL8S9wKGXOxv3K8Mc7k76BoD0eIYaBbm9gGxqTYLWpiwjhzzKdhrgS7Q03cM5c5ZgfGhVKtcBsLtVz8pgaF0iGo5XjDjbb8fzhdYc6xNP/0YRho7UIy5gEbIRsDrR1vsDbIQNhcmlfRULe+enCsa+IJx6b4wWHeBLtDNjLmvcZ/wLGxVA8PGwutXfQNrgYF2Erse1GBhspewnGx9Jj4UDB/hl0hG0PlQnJMwGdTY4TqvKGQ40p8j8YGGQieiv2rhyEndMgxc7GvNOfEh4L5A2wl9gu5UC4QxzzxORY7M936alGnrUGuyQ1zqW6tANWZqWPiQ0KdU7FfyBJlaCx2Wi+is0EGJh+LezNs4tw18SGhxgB7RV25psYMb6S1QQYKSLFb5MsjE4/wk0GNGXaFfJmpxwr3apChYwETJk/xk0F9CXaHfFgoe5N40KVBAZaL/YtsnaHy9JATQn2xVE+qNpYopr4Sb8W7QQaKCKV6xJ8hF3+hgH/gJ4Pa/or9Hbl4QxG1rcSTTg0yUEiE5dLepAyZW20lR4R6QqlurRFyYZpjVk6Be9O5QYZ1URm6QG3MpWpUiR8MagiwOzSWdpbINKfEO9GrQYZ1gf9CvyEfMpRL9YRbSQ+YM5TqQRFL+4rZUKCh9miOoXeDNlD0v7FL1IUC5VK9yOVS8cZJFLjJjLAzZIilehGNhf0DdSEnc4j3RtGn4YTGwg9gaHNSv5o3NKY5Gf4pDtIgA00KsGStX9Uo05jUiOaU+Kc5WIM2rBuVom/olCxQcqjGbFB0FGhUKCJTqTbTY60os2IyNKUxKzkCR2vQNjQrwsZSbbQX6DMsUS68PtCUAj8qJ2nQNjQrlGpVBcgQS4X5e9M804QSGXKpMH9nNGUlJ+TkDfp/46tBLXw1qIX/ApLy53a/9EhmAAAAAElFTkSuQmCC",
                ) { parent.switchManagedChild(child.optString("id")) }
            }
            // Disabled while parent.busy is true.
            parentButton("添加学员", !parent.busy) { parent.editChild() }
        }
        "parentAbout" -> renderParentAbout(model)
        "parentPurchaseDetail" -> renderFamilyPurchaseDetail(model)
        "parentMembership" -> renderParentMembership(model)
        "parentPointHistory" -> renderFamilyPointHistory(parent.pointHistory, parent::openPointTopUp)
        else -> renderParentSettings(model)
        }
    }
    // Runs after every branch, including the delegated renderers, so a non-empty notice appears
    // under any parent page; an empty notice adds nothing.
    if (parent.inlineNotice.isNotEmpty()) View { attr { marginTop(14f) }; uiText(parent.inlineNotice, 14f, Design.parent) }
}

/*
 * Builds the account-deletion overlay for the parent area: a backdrop, plus a panel with a header,
 * a scrolling body of warnings, a confirmation input and a submit button. renderAccountDeletion
 * lays out the frame and hands the body to renderAccountDeletionContents, which keeps the typed
 * phrase in a DeletionEditing holder. Both functions read the busy lambda inside vbind blocks, so
 * the cancel control and submit button re-render when it changes and ignore taps while it is true.
 * Submitting goes through m.deleteAccount, and closing goes through m.parent.back.
 */
/**
 * Lays out the overlay frame, and recomputes the panel size and its placement whenever either page
 * dimension changes.
 */
internal fun ViewContainer<*, *>.renderAccountDeletion(m: LearningController, busy: () -> Boolean) {
    val page = pager.pageData
    View {
        attr {
            absolutePositionAllZero()
            alignItemsCenter()
        }
        // Assigned inside the panel's builder, which comes earlier in this block than the size
        // vbind that reads it.
        lateinit var panel: DivView
        View {
            attr {
                absolutePositionAllZero()
                backgroundColor(Color(0x66000000))
                setProp("dengkeAccessibilityHidden", true)
            }
            // Tapping the backdrop closes the overlay, except while a submission is in progress.
            event { click { if (!busy()) m.parent.back() } }
        }
        View {
            panel = this
            attr {
                backgroundColor(Design.parentPaper)
                borderRadius(24f)
                overflow(true)
            }
            View {
                attr {
                    height(56f)
                    paddingLeft(20f)
                    paddingRight(20f)
                    flexDirectionRow()
                    alignItemsCenter()
                }
                // Rebuilt whenever busy flips, so during a submission the cancel control dims to
                // 0.45 opacity and its tap is ignored.
                vbind(busy) {
                    View {
                        attr {
                            width(64f)
                            minHeight(44f)
                            justifyContentCenter()
                            accessibility("取消")
                            accessibilityRole(AccessibilityRole.BUTTON)
                            opacity(if (busy()) 0.45f else 1f)
                        }
                        Text {
                            attr {
                                text("取消")
                                fontSize(16f)
                                color(Design.parent)
                            }
                        }
                        event { click { if (!busy()) m.parent.back() } }
                    }
                }
                Text {
                    attr {
                        text("注销账号")
                        flex(1f)
                        textAlignCenter()
                        fontSize(17f)
                        fontWeightBold()
                        color(Design.parentInk)
                    }
                }
                // An empty spacer as wide as the 64-wide cancel control, so the flex title stays
                // centered in the header.
                View { attr { width(64f) } }
            }
            // Takes the panel height left below the 56-tall header, so long content scrolls inside
            // the panel.
            List {
                attr { flex(1f) }
                View {
                    attr {
                        alignSelfStretch()
                        padding(20f)
                    }
                    renderAccountDeletionContents(m, busy)
                }
            }
        }
        // Wide screens center the panel; narrow ones show it as a bottom sheet.
        vbind({ page.pageViewWidth to page.pageViewHeight }) {
            // At 1024×768 the panel is min(540, 976)=540 wide and min(640, 720)=640 tall,
            // centered. At 390×844 it is 390 wide and 844×0.94≈793 tall, pinned to the bottom.
            val wide = page.pageViewWidth >= 768f
            this@View.attr {
                if (wide) justifyContentCenter() else justifyContentFlexEnd()
            }
            panel.attr {
                if (wide) {
                    width(minOf(540f, page.pageViewWidth - 48f))
                    // coerceAtLeast(1f) keeps the height positive when the page is less than 49
                    // tall.
                    height(minOf(640f, (page.pageViewHeight - 48f).coerceAtLeast(1f)))
                } else {
                    width(page.pageViewWidth)
                    height(page.pageViewHeight * 0.94f)
                }
            }
        }
    }
}

/**
 * The warning text is fixed when this renders, while the typed phrase and busy drive the submit
 * button.
 */
private fun ViewContainer<*, *>.renderAccountDeletionContents(m: LearningController, busy: () -> Boolean) {
    val parent = m.parent
    val dueText = parent.deletionDueDay
    val consequences = listOf(
        "这个手机号不能再登录这个账号，全部学员的昵称和家长密码会删除，分享出去的链接全部失效。学习记录不再和你关联。",
        "账号里的兑兑点余额和会员时长一并作废，不退款。",
        "在 App Store 开通的自动续订不会自动停止，请到 iPhone「设置 › Apple 账户 › 订阅」取消。",
        "付款和订单记录按法律规定保留。",
        "以后用同一个手机号登录，会是一个新的空账号。",
    )
    View {
        // Holds the typed phrase as observable state tied to this view, so reading it inside vbind
        // subscribes to edits.
        val d = DeletionEditing(this, parent)
        systemText("7 天后注销", 22f, Design.parentInk, true)
        // An empty deletionDueDay falls back to generic wording instead of a named day.
        val due = when {
            dueText.isEmpty() -> "7 天内"
            else -> "${dueText}前"
        }
        Text {
            attr {
                text("提交后，所有设备立即退出，账号暂停使用。" + due + "用这个手机号登录，可以撤销注销。")
                fontSize(14f)
                lineSpacing(3f)
                color(Design.parentSoft)
                marginTop(6f)
            }
        }
        Text {
            attr {
                // dueText is used as-is here, so an empty value simply leaves the day out of this
                // heading.
                text("${dueText}注销后，不能恢复：")
                fontSize(14f)
                fontWeightSemiBold()
                color(Design.parentInk)
                marginTop(18f)
            }
        }
        View {
            attr {
                padding(16f)
                marginTop(10f)
                borderRadius(18f)
                backgroundColor(Color.WHITE)
            }
            consequences.forEachIndexed { i, line ->
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsFlexStart()
                        // Only rows after the first get top spacing.
                        if (i > 0) { marginTop(12f) }
                    }
                    View {
                        attr {
                            size(5f, 5f)
                            borderRadius(3f)
                            backgroundColor(Design.coral)
                            marginTop(8f)
                            marginRight(10f)
                        }
                    }
                    Text {
                        attr {
                            text(line)
                            fontSize(14.5f)
                            lineSpacing(3f)
                            color(Design.parentInk)
                            flex(1f)
                        }
                    }
                }
            }
        }
        val prompt = "确认注销，请输入「注销账号」"
        Text {
            attr {
                text(prompt)
                fontSize(14f)
                fontWeightSemiBold()
                color(Design.parentInk)
                marginTop(26f)
            }
        }
        // The typed phrase unlocks the submit button below.
        View {
            attr { marginTop(8f) }
            Input {
                attr {
                    height(54f)
                    paddingLeft(14f)
                    paddingRight(14f)
                    backgroundColor(Color.WHITE)
                    borderRadius(16f)
                    fontSize(15f)
                    color(Design.parentInk)
                    placeholder("请输入「注销账号」")
                    placeholderColor(Design.parentFaint)
                    accessibility(prompt)
                }
                event {
                    // Every edit writes phrase, which makes the submit vbind below run again, and
                    // hands it to the parent, whose deleteAccount checks it.
                    textDidChange { d.phrase = it.text; d.parent.editDeletionPhrase(it.text) }
                }
            }
        }
        // Keyed on both confirmed and busy. The colors follow confirmed alone, but enabled also
        // needs busy to be false. During a submission the button therefore keeps its active color,
        // shows the in-progress label and ignores taps.
        vbind({ d.confirmed to busy() }) {
            val enabled = d.confirmed && !busy()
            val label = if (busy()) "正在提交…" else "申请注销"
            View {
                attr {
                    marginTop(20f)
                    minHeight(54f)
                    borderRadius(16f)
                    allCenter()
                    backgroundColor(if (d.confirmed) Design.coral else Design.line)
                    accessibility(if (enabled) label else "$label，不可用")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                Text {
                    attr {
                        text(label)
                        fontSize(16f)
                        fontWeightSemiBold()
                        color(if (d.confirmed) Color.WHITE else Design.parentFaint)
                    }
                }
                // enabled is the value captured when this block ran. The vbind rebuilds the
                // button, and so this handler, each time either input changes.
                event { click { if (enabled) m.deleteAccount() } }
            }
        }
    }
}

/**
 * Phrase state for a single deletion panel, observed through the given view.
 */
private class DeletionEditing(view: DivView, val parent: LearningParent) {
    var phrase by view.observable("")
    /**
     * This is an exact match with no trimming, so surrounding spaces keep the button disabled.
     */
    val confirmed: Boolean get() = phrase == "注销账号"
}

/*
 * Builds the parent-area gate screens and a confirmation input for deleting the account, all as
 * Kuikly view DSL extensions on ViewContainer. renderParentGate picks its layout from the string
 * in parent.gate. For "password" it shows a header, a code-entry card (penguinCard), and either a
 * phone-reset action or a "forgot password" link. For "setup" and "phone" it hands off to other
 * renderers, and for "loading" it shows a retry button. Reactive parts use vbind over closures or
 * shared state, so those views redraw when the values read inside the closures change.
 */
/**
 * Holds the confirmation flag shared by the deletion input and its caller; only that input's text
 * handler writes it, and the border binding reads it.
 */
internal interface DeletionEditingState {
    var confirmed: Boolean
}

/**
 * Draws a bordered input whose border turns coral once the typed phrase confirms deletion. Its
 * editability follows isLoading.
 */
private fun ViewContainer<*, *>.renderDeletionInput(
    isLoading: () -> Boolean,
    state: DeletionEditingState,
    parent: LearningParent,
    description: String,
) {
    View {
        attr {
            paddingLeft(16f)
            paddingRight(16f)
            marginTop(10f)
            backgroundColor(Color.WHITE)
            borderRadius(16f)
        }
        // Rebinds whenever confirmed flips, redrawing the border in coral when confirmed and in
        // the plain line color otherwise.
        vbind({ state.confirmed }) {
            this@View.attr {
                border(Border(1f, BorderStyle.SOLID, if (state.confirmed) Design.coral else Design.line))
            }
        }
        // Captures the InputView so the isLoading binding below can change its attributes after
        // creation.
        lateinit var input: InputView
        Input {
            input = this
            attr {
                text(parent.deletionPhrase)
                placeholder("注销账号")
                accessibility(description)
                height(50f)
                fontSize(17f)
                color(Design.parentInk)
                // Sets only the initial state; the binding after the Input block keeps it in step
                // with later loading changes.
                editable(!isLoading())
                returnKeyTypeDone()
            }
            event {
                textDidChange {
                    parent.editDeletionPhrase(it.text)
                    // Copies the controller's verdict after each edit so the border binding above
                    // sees the change.
                    state.confirmed = parent.deletionConfirmed
                }
            }
        }
        // Placed after the Input block, which assigns input, so the lateinit reference is set
        // before this binding touches it.
        vbind(isLoading) {
            input.attr {
                editable(!isLoading())
            }
        }
    }
}

/**
 * Renders the gate for the current parent.gate value, then adds a shared "verifying" hint and a
 * note about re-entry. The "phone" branch skips both of these by returning early, and "setup"
 * skips both through the checks below.
 */
fun ViewContainer<*, *>.renderParentGate(
    m: LearningController,
    digits: () -> String,
    seconds: () -> Int,
    state: () -> Int,
    edit: (String) -> Unit,
) {
    val parent = m.parent
    when (parent.gate) {
        "password" -> {
            // A null length falls back to 4 digits; penguinCard uses the same default, so the
            // header text and the card agree.
            val length = parent.length ?: 4
            verificationHeader(
                "家长验证",
                "请输入 $length 位家长密码，管理学习设置、课程与学习记录。",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEnklEQVR4nO2b4VEbSRCFuyNgLwLWGcgR3BIBEAGrCI6L4HAGXASICJAjOBEBygApAi8R6L6uxT+8mlmpTzPYo9NX9apdY+v1vGeBbMlWOTHKqaAdnArawU8raLPZ1CLyO7pCFaqll7GSXh2ao2dVXclPQNGHQjE3jFs0QR6W6J6iHpkfhqIPgWIaEXlAtRyGFfUnRS3kA1CUHcqxYlpJy4ySpsysKMoGxVSMJ9RIHhYick1RHTML2Qp6L+cfNEE5WaILzVRSzoKsnEbGWaP5u1aEXAnw2FpEaulf4UznaIwFj71gJkdRcgj4wGglzhrdEWome4BfK/x6GS9qht+UmRRFSSFMI/2XVoyvqCVMx9wbfCvGTEQuUYwLTfzqlqOgV0YtYR5VtZUDwH8mIjcoxBL/z8xkKEoGl2+l/7NOiEc9sJzvsGfOiD2Tprrnl+4+pC7ohTFBQ9ZowsU75sGwp2Is0TkasmRPsmeRoiRw6VpEXlGIqSb8XTXY10r82fpJ318RDyVlQa2EL7xW1VoywM6VhJ9FU030G6IoCVx2zrhEQ/7msrfM5LDznvEHGvKVnVfMg0lZ0EL6ty+GXGjil97vsLOR8B8pnlW1kQSkLOiVUcs2nzTR94Mh7JwwXtCQZN+oFSWBy24YW3DRZDtCsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarHuTmBjcM+tFY7A2694kJgb3zHrRGKzNujeJicE9s140Bmuz7k1iYnDPrBeNwdqse5OYGNwz60VjsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarHuTmBjcM+tFY7A2694kJgb3zHrRGKzNujeJicE9s140Bmuz7k1iYnDPrBeNwdqse5OYGNwz60VjsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarAtjR7qKI9dQLZ17oT0pJ9btNDERHHf/ZDlXv0hgw2e0h2ZT8tR2HpAZQxzwoKBb6VL+nYSM9p4mry/8VgHRKQeT0qxUNMrB2qaBV2IsxiAcVUJCHbdVZLMJE9XjYjfP27A8PPXB3jQpSW2B/aGRrdLasjWYVf9CumjxdaD0odHtksrrNlUmvW+yRZbUrLgs0ZTZ00NVtFG38l0zyAoRc2YjPWG0Xz8rK/mlTVv6e/wfKFK2ZUBOZOBZico1EgL3odTe1pkjSJYOXIfH4M7nfg77+R67onIdwHNqjmg2ANXUwQYItT8TnadVJXhcj/EV3ThrYhIlJ4bv9if5eE2nZCW9tVXiB9j/Zghffhdee4g8qWwkRH7h2y7QRjmmmCkbK4UTXuzlNzQoWn02f4WTZaSKVHVHEa9mwZz+D4oTlXBv/N4KxTbtgxxT+IDyXJaFUzGaqH4DUw7kt+o/oK88+8Te3XDACQd21AHxtDty57t1hKtZ1Nbmee3FE8y4Zbjr2PSMeiIOrevhtJ1SaTNqKQEJO3xYp0r6bIF/Ib0zNdO7SGv5vtJNh/Uw7P/rsGTfvOo8ZiKr88MofxFdLI/fzt2tsKADlG1Z+tpKPI3sY4VW36UhhbcjlXRZCY2ZFEGp42tmq0nQS369uIqqI/PTd1Dr7oV2aZ/pU32lPR27E+ghhTh/1lerob16ljzYzQ7SxbUZbKYd/wMDi1GXZke+uUjIxFp6SpGnpJuqQZa1YbaOblEUllmnIjm8gkPZABjcrBIEajlBjhLe8VLQWTFdxa7uohupjpNvRpiU9A7R7ROybAZvuKpElr1bboPGjZbijp/UX5lWShB3pa/Ut2m77cCHhBubu2ZPPSfpzj4uLy1APPxGRDJB/7SdmPCQ2nT4LydXDdjmT/yL2pDdFkrYfypjnODDUyVjiQockuf1josz20Jj2uOMecip70m/cTUjAl8LcvZPaGB5irwdM2VexBRBtdaU/tRv1Ogl8qPeteuJU8n6AUo8IP8WjQGG1eWbKoV8D6fyUNm7cEBTsnPFKV/6aGszCrMeBscKdUPI92k3gODOB+9HeT6fSQTZocZKZqRoLe8zNDkcMouo5X52SsDw1wflwYZbP4rgEEgAAAABJRU5ErkJggg==",
            )
            penguinCard(parent, digits, edit, state, m)
            // When locked, password entry is replaced by a phone-code reset action, enabled only
            // while not busy.
            if (parent.locked) {
                View {
                    attr {
                        marginTop(16f)
                    }
                    verificationAction("通过手机验证码重设密码", "", !parent.busy, false) { parent.phoneMode() }
                }
            } else {
                View {
                    attr {
                        minHeight(44f)
                        allCenter()
                        marginTop(24f)
                        accessibility("忘记密码？")
                        accessibilityRole(AccessibilityRole.BUTTON)
                        // Marks the link as disabled for accessibility while busy; the click
                        // handler checks busy too, so taps do nothing during verification.
                        setProp("dengkeAccessibilityDisabled", parent.busy)
                    }
                    uiText("忘记密码？", 13f, Design.parentFaint)
                    event {
                        click {
                            if (!parent.busy) {
                                parent.phoneMode()
                            }
                        }
                    }
                }
            }
        }
        "setup" -> {
            renderParentPasscodeSetup(m, digits, state, edit)
        }
        "phone" -> {
            renderParentPhoneVerification(m, digits, state, seconds, edit)
            // Returns so the busy hint and re-entry note below are not added under the phone
            // screen.
            return
        }
        "loading" -> {
            parentHeading("家长验证", "正在读取家长密码设置…")
            parentHint(parent.notice, true)
            parentButton("重新读取", !parent.busy) { parent.refreshState() }
        }
        else -> Unit
    }
    if (parent.busy && parent.gate != "setup")
        parentHint("正在验证…")
    if (parent.gate == "password") {
        Text {
            attr {
                text("关闭家长区后，再次进入需输入密码。切出 App 后，30 秒内返回免输密码。")
                fontSize(12f)
                color(Design.parentFaint)
                alignSelfStretch()
                textAlignCenter()
                marginTop(8f)
            }
        }
        return
    }
    if (parent.gate != "setup") parentHint("关闭家长区后，再次进入需输入密码。切出 App 后，30 秒内返回免输密码。")
}

/**
 * Wraps the code-entry card in a white rounded panel and adds a status line under it, redrawn on
 * input or state changes.
 */
private fun ViewContainer<*, *>.penguinCard(
    parent: LearningParent,
    digits: () -> String,
    edit: (String) -> Unit,
    state: () -> Int,
    m: LearningController,
) {
    View {
        attr {
            paddingLeft(20f)
            paddingRight(20f)
            paddingTop(28f)
            paddingBottom(28f)
            borderRadius(24f)
            backgroundColor(Color.WHITE)
            marginTop(32f)
        }
        // The error flag covers both a wrong entry and the locked state. Submitting needs neither
        // the parent model nor the controller to be busy, and the gate must not be locked.
        parentCodeCard(
            parent.length ?: 4,
            true,
            !parent.busy && !parent.locked,
            parent.input,
            digits,
            edit,
            false,
            error = { parent.inputError || parent.locked },
            state = state,
            enabledState = { !parent.busy && !m.busy && !parent.locked },
        )
        // Re-renders the hint whenever the entered digits or the gate state change.
        vbind({ digits() + "|" + state() }) {
            // The key joins digits and state with a separator, so digits "1" with state 20
            // ("1|20") stays distinct from "12" with state 0 ("12|0").
            Text {
                attr {
                    // The locked message (five wrong entries in a row) takes priority. Otherwise
                    // the notice shows, and an empty notice falls back to the auto-verify prompt.
                    text(if (parent.locked) "已连续输错 5 次，请通过手机验证码重设家长密码。" else parent.notice.ifEmpty { "输入完成后自动验证" })
                    fontSize(13f)
                    // Coral marks both the locked state and a wrong entry; otherwise the faint
                    // color is used.
                    color(if (parent.locked || parent.inputError) Design.coral else Design.parentFaint)
                    alignSelfStretch()
                    textAlignCenter()
                    marginTop(20f)
                }
            }
        }
    }
}

/*
 * Builds the parents' family-points panel from a LearningFamilyPointHistory: a balance card with a
 * top-up action, a pages summary, an explanation that can be expanded, a list of transaction and
 * scan records, and status hints. Every branch reads the history's wallet, entries, nextCursor,
 * loading, showsDetails and error fields. User actions go back through the history's
 * toggleDetails, more and refresh methods, or through the caller's topUp callback. The wallet JSON
 * decides the layout: enabled shows the full panel, present but disabled shows a short notice, and
 * null shows only the loading or error hints.
 */
/**
 * Extension on any container, so the caller decides where the panel sits. topUp is only invoked
 * from the top-up button's click handler; this function holds no state of its own.
 */
private fun ViewContainer<*, *>.renderFamilyPointHistory(
    history: LearningFamilyPointHistory,
    topUp: () -> Unit,
) {
    val wallet = history.wallet
    // The full panel needs both a wallet and its "enabled" flag. A disabled wallet falls to the
    // else-if notice below, and a null wallet renders nothing here.
    if (wallet != null && wallet.optBoolean("enabled")) {
        View {
            attr {
                marginTop(8f)
                borderRadius(22f)
                backgroundColor(Color.WHITE)
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    padding(16f)
                }
                View {
                    attr {
                        flex(1f)
                        // The label and the balance are merged into one accessibility string so a
                        // screen reader reads them as a single phrase rather than as separate text
                        // nodes.
                        accessibility("可用余额 ${wallet.optLong("balance")} 兑兑点")
                    }
                    uiText("可用余额", 12.5f, Design.parentSoft)
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsFlexEnd()
                            marginTop(4f)
                        }
                        // The balance is shown as the whole number from optLong, with the unit
                        // text placed beside it.
                        uiText(wallet.optLong("balance").toString(), 32f, Design.parentInk, true)
                        Text {
                            attr {
                                text("点")
                                fontSize(15f)
                                fontWeightSemiBold()
                                color(Design.parentSoft)
                                marginLeft(4f)
                                marginBottom(4f)
                            }
                        }
                    }
                }
                View {
                    attr {
                        minHeight(44f)
                        marginLeft(12f)
                        paddingLeft(14f)
                        paddingRight(16f)
                        flexDirectionRow()
                        alignItemsCenter()
                        borderRadius(22f)
                        backgroundColor(Design.parentDeep)
                        accessibility("充值兑兑点")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxjp1TwhvzsmgBauyMN3a2iB/ZX1AxQqxkoyEBBBgoyUJCBggwUZKAgAwUZKMhAQQYK+gWhh85JjzurMQAAAABJRU5ErkJggg==",
                        16f,
                        Color.WHITE,
                    )
                    Text {
                        attr {
                            text("充值")
                            fontSize(14f)
                            fontWeightSemiBold()
                            color(Color.WHITE)
                            marginLeft(4f)
                        }
                    }
                    // The click is attached to the whole pill, so tapping the icon or the label
                    // both call the caller's topUp.
                    event {
                        click {
                            topUp()
                        }
                    }
                }
            }
            pointRowDivider()
            // Combines the monthly free pages and the purchased pages that remain into one line
            // passed to the card below.
            val pointsSummary = "本月赠送还剩 ${wallet.optInt("monthlyPagesRemaining")} 页 · 已购还剩 ${wallet.optInt("purchasedPagesRemaining")} 页"
            val packPoints = wallet.optInt("packPoints")
            val packPages = wallet.optInt("packPages")
            // The exchange rate is quoted only when both numbers are positive. For example,
            // packPoints 5 and packPages 100 give the sentence with 5 and 100; if either is 0 the
            // generic wording is used.
            val packHint = if (packPoints > 0 && packPages > 0) {
                "页数不足时，$packPoints 点可换 $packPages 页。"
            } else {
                "页数不足时，可用兑兑点购买。"
            }
            // Empty unless the wallet reports "scanning"; the empty string is passed through to
            // the card unchanged.
            val scanText = if (wallet.optBoolean("scanning")) {
                "正在识别资料，结算后会显示扫描记录。"
            } else {
                ""
            }
            renderFamilyPointHistoryCard(packHint, scanText, pointsSummary)
        }
        View {
            attr {
                marginTop(10f)
                paddingLeft(4f)
                paddingRight(4f)
            }
            // One flag drives the toggle word, the arrow image and whether the bullet list below
            // is rendered, so these three always agree.
            val toggleLabel = if (history.showsDetails) "收起" else "了解更多"
            RichText {
                attr {
                    minHeight(32f)
                    fontSize(12.5f)
                    lineSpacing(3f)
                    color(Design.parentSoft)
                    // The accessibility text repeats the explanation with the toggle word in
                    // front, so the button announces its action first.
                    accessibility("$toggleLabel，兑兑点是全家共用的付费点数，1 点对应 1 元，可用于扫描学习资料和购买课程。")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                Span {
                    text("兑兑点是全家共用的付费点数，1 点对应 1 元，可用于扫描学习资料和购买课程。")
                }
                Span {
                    text(" $toggleLabel ")
                    fontWeight600()
                    color(Design.parent)
                }
                ImageSpan {
                    src(
                        if (history.showsDetails) {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACHElEQVR4nO3Q7W0bMRCE4Z0K4nSQzsJU4KSCJB3IFZAszRXYHcgj2AT8RY98H6RgzAMs9o90t/ci7EMOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4EDCRQQ6Ho9XXH85KR4VAH+4p7uUQJkrxUunSL+4pwJnqk6cZnokcKYRcZqpkcCZ4sw4zbRI4Az3yTjNlEjgDLUwTjM8EjjDnBGnck5+cnqGRgJniHPiAEhB/G2JC4kEzu74wZkrRV/FU5yG/ynxAZHA2RU/NHOl6Kt4Fafhf0tMjgTObviBmStFX0UnTsNnlJgYCZxd8MMyV4q+ChGn4bNKTIoEzub4QZkrRV/FmXEaPrPEhEjgbIofkrlS9FV8Mk7DZ5cYHAmczfADMleKvoqFcRq+o8TASOBsgodnrhR9FSvjNHxXiUGRwFmNB2euFH0VG8Vp+M4SAyKBswoPzVwp+io2jtPw3SV2jgTOYjzwwHXN6anYKU7DG0p8HOmGN/zmXmRtoDuuK857KnaO0/COEv1I97zjO/ciawPdc33jvFYxKE7DW0q8H+kWwI9YCJzFeNSB65rzXMXgOA3vKfE20n8A/2KhVYFOeNQpUopHhzXHbGHre1YH+uocSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEB+fAyUlIRhc6AAAAAElFTkSuQmCC"
                        } else {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
                        },
                    )
                    size(10f, 10f)
                    tintColor(Design.parent)
                }
                // The click sits on the whole rich text, not just the toggle span, so tapping
                // anywhere in the sentence flips showsDetails.
                event {
                    click {
                        history.toggleDetails()
                    }
                }
            }
            // The bullet rows exist only while expanded; collapsing removes them instead of hiding
            // them.
            if (history.showsDetails) {
                listOf(
                    "在 App 里充值，到账后全家共用。",
                    "扫描学习资料时，先用本月赠送的页数，再用已购页数。已购页数可以留到下个月用。",
                    "购买课程：“选择课程”里标有点数的课程可以用兑兑点买，买一次，家里的学员都能安排学习。",
                    "以后还会支持更多用途。",
                    "学员的学习积分是另一回事：靠学习获得，用来兑换奖励，和兑兑点分开记。",
                ).forEach { line ->
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsFlexStart()
                            marginTop(6f)
                        }
                        View {
                            attr {
                                size(4f, 4f)
                                borderRadius(2f)
                                backgroundColor(Design.parentFaint)
                                marginTop(7f)
                                marginRight(8f)
                            }
                        }
                        Text {
                            attr {
                                text(line)
                                fontSize(12.5f)
                                lineSpacing(3f)
                                color(Design.parentSoft)
                                flex(1f)
                            }
                        }
                    }
                }
            }
        }
        View {
            attr {
                marginTop(28f)
                marginBottom(10f)
                marginLeft(4f)
            }
            uiText("交易与扫描记录", 13f, Design.parentSoft, true)
        }
        View {
            attr {
                borderRadius(22f)
                backgroundColor(Color.WHITE)
            }
            // The empty message appears only once loading has finished, so an in-flight first load
            // does not flash "no records".
            if (history.entries.isEmpty() && !history.loading) {
                View {
                    attr {
                        padding(28f)
                        allCenter()
                    }
                    uiText("还没有交易或扫描记录", 14f, Design.parentSoft)
                }
            }
            history.entries.forEachIndexed { index, value ->
                val entry = value as JSONObject
                // A divider goes before every row except the first, which gives n-1 dividers for n
                // rows.
                if (index > 0) pointRowDivider()
                val kind = entry.optString("kind")
                // The label is chosen by "kind". A course purchase uses its title when it is not
                // blank (title X gives 购买《X》) and otherwise the generic course label; unknown
                // kinds fall back to the generic transaction label.
                val label = when (kind) {
                    "course" -> entry.optString("courseTitle").takeIf { it.isNotBlank() }?.let { "购买《$it》" } ?: "购买课程"
                    "scan" -> "购买扫描包"
                    "scan_usage" -> "扫描学习资料"
                    "alipay_topup" -> "支付宝充值"
                    "wechat_topup" -> "微信支付充值"
                    "apple_topup" -> "Apple 内购充值"
                    "topup_refund" -> "充值退款"
                    "gift_revoke" -> "赠送撤回"
                    "gift" -> "赠送兑兑点"
                    "topup" -> "充值兑兑点"
                    else -> "兑兑点交易"
                }
                // These kinds subtract points. "scan_usage" is deliberately not in the set,
                // because it is shown with its own zero-point text.
                val debits = setOf("scan", "course", "topup_refund", "gift_revoke")
                val isDebit = kind in debits
                // Only numeric values are used, and a trailing ".0" is stripped. 12 and 12.0 both
                // give "12", 12.5 stays "12.5", and a missing or non-numeric value becomes an
                // empty string.
                val points = entry.opt("points")?.let { (it as? Number)?.toString()?.removeSuffix(".0") }.orEmpty()
                // Order matters: scan_usage is checked before the empty test, so it always shows
                // zero points. Other rows with no points show nothing, debits get a minus sign and
                // everything else gets a plus.
                val pointDelta = when {
                    kind == "scan_usage" -> "扣 0 点"
                    points.isEmpty() -> ""
                    isDebit -> "−$points 点"
                    else -> "+$points 点"
                }
                // Colour follows the same split. Scan usage is muted, debits use the ink colour,
                // and credits use the accent colour.
                val pointColor = when {
                    kind == "scan_usage" -> Design.parentSoft
                    isDebit -> Design.parentInk
                    else -> Design.parent
                }
                // Only page counts above zero are kept. For example, monthly 2 and purchased 5
                // give "赠送 2 页 · 已购 5 页", monthly 3 and purchased 0 give just "赠送 3 页", and both
                // zero give "" so the line is skipped.
                val pageParts = listOf(
                    "赠送" to entry.optInt("monthlyPagesUsed"),
                    "已购" to entry.optInt("purchasedPagesUsed"),
                ).filter { it.second > 0 }.joinToString(" · ") { (name, pages) -> "$name $pages 页" }
                // The "at" value is passed to rewardLocalTime; if that returns an empty string,
                // the time line is skipped below.
                val time = rewardLocalTime(entry.optString("at"))
                // A refund note appears only for "full" or "partial"; any other value adds
                // nothing.
                val refund = when (entry.optString("refund")) {
                    "full" -> "已退款"
                    "partial" -> "部分退款"
                    else -> ""
                }
                View {
                    attr {
                        flexDirectionRow()
                        paddingLeft(16f)
                        paddingRight(16f)
                        paddingTop(10f)
                        paddingBottom(10f)
                        minHeight(56f)
                        alignItemsFlexStart()
                        // Empty pieces are dropped before joining with a comma, so the spoken row
                        // has no blank gaps.
                        accessibility(listOf(label, pageParts, time, pointDelta, refund).filter { it.isNotEmpty() }.joinToString("，"))
                    }
                    View {
                        attr {
                            flex(1f)
                            marginRight(12f)
                        }
                        uiText(label, 15f, Design.parentInk, true)
                        if (pageParts.isNotEmpty()) {
                            uiText(pageParts, 12f, Design.parentSoft)
                        }
                        if (time.isNotEmpty()) {
                            uiText(time, 12f, Design.parentSoft)
                        }
                    }
                    View {
                        attr {
                            alignItemsFlexEnd()
                        }
                        if (pointDelta.isNotEmpty()) {
                            uiText(pointDelta, 15f, pointColor, true)
                        }
                        if (refund.isNotEmpty()) {
                            uiText(refund, 12f, Design.parentSoft)
                        }
                    }
                }
            }
            // The "more" row is present only while a next cursor exists; an empty cursor means the
            // list is complete.
            if (history.nextCursor.isNotEmpty()) {
                pointRowDivider(0f)
                View {
                    attr {
                        minHeight(48f)
                        allCenter()
                        accessibility(if (history.loading) "正在读取…" else "查看更多")
                        // While a load is running, the row loses its button role and click
                        // handler, so taps cannot start a second more() call.
                        if (!history.loading) {
                            accessibilityRole(AccessibilityRole.BUTTON)
                        }
                    }
                    uiText(if (history.loading) "正在读取…" else "查看更多", 14f, if (history.loading) Design.parentFaint else Design.parent, true)
                    if (!history.loading) {
                        event {
                            click {
                                history.more()
                            }
                        }
                    }
                }
            }
        }
    } else if (wallet != null) {
        parentHint("兑兑点暂未开放。")
    }
    // This hint covers only the first load, before any wallet has arrived; later loads are
    // signalled by the "more" row instead.
    if (wallet == null && history.loading) {
        parentHint("正在读取兑兑点…")
    }
    // The error hint is independent of the wallet branches, so it appears in every state. The
    // retry button receives !history.loading as its second argument and calls refresh.
    if (history.error.isNotEmpty()) {
        parentHint(history.error, error = true)
        parentButton("重新读取", !history.loading) {
            history.refresh()
        }
    }
}

/*
 * Builds the parent-side screen for switching the active learner. It shows a spinner while the
 * children load, a list of children when no target child is set, or a password panel for the
 * chosen child with a "reselect" button. All of its state comes from the LearningController and
 * its parent object. Parts that must react to changes sit inside vbind blocks that read the state
 * lambda, so those blocks rebuild whenever the state changes.
 */
// Icon of the "reselect child" button
private const val CHILD_SWITCHER_BACK_ICON = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAB4klEQVR4nO3ZsW0CQRCF4X0d4A6InbkinzvAFdh0ABUYF+PUmQugA2jA+I2IHMCwd3u7O8P80tNEBHwSIHFI0dUCSCmAlAJIKYCUAkgpgJQCSCmAlAJIKYCUAkipC6DT6bTgeeOGdG4H4JW3eb0AffAM6X9bIq14m9Yc6AKOdCDQA2/TmgJdwZH2AJapceCapOBIawDvqXFNgG7A+QQwpA6qDmQJR6oKZA1HqgZkEUeqAmQVR5odyDKONCuQdRxpNiAPONIsQF5wpOJAnnCkokDecKRiQB5xpCJAXnGkyUCecaRJQN5xpNFA94AjZQMRZsHzxT1yVjpwox4EjAH65nniLJb9IGAM0C9P9us6KftBQPYbNQ50JNCC9+ay3yiBLH/E1sh8EJANJBHph8fSl/SR2+TiSKOAJCLtUkrP3KXkV+OF13TgRncPSOAm5R0J3OQ8I4ErklckcMXyiASuaN6QwBXPExK4WfKCBG62PCCBmzXrSOBmzzISuCpZRQJXLYtI4KpmDQlc9SwhgWvSDUhbIq14m9YMSFKQDgR64G1aUyDpCtIewDI1DlzzLiCtMeI/5NJ1ASQRacMzpHObHnCkboB6LYCUAkgpgJQCSCmAlAJIKYCUAkgpgJQCSCmAlP4A/OLySTucbMUAAAAASUVORK5CYII="

/**
 * Renders one padded history entry with a small label, a semibold title, a detail line and an
 * optional note. The whole row is also exposed to accessibility as a single spoken label.
 */
private fun renderFamilyPointHistoryRow(detail: String, note: String, title: String, view: DivView) {
    view.attr {
        paddingLeft(16.0F)
        paddingRight(16.0F)
        paddingTop(12.0F)
        paddingBottom(12.0F)
        // Empty parts are dropped before joining, so the label never has doubled separators. For
        // example, title "A", detail "" and note "B" give "学习资料扫描，A，B".
        val iterable: Iterable<String> = listOf("学习资料扫描", title, detail, note)
        val collection = ArrayList<String>()
        for (element in iterable) {
            if (element.length > 0) {
                collection.add(element)
            }
        }
        accessibility(collection.joinToString("，"))
    }
    view.uiText("学习资料扫描", 12.5F, Design.parentSoft)
    view.Text {
        attr {
            text(title)
            fontSize(14.0F)
            fontWeightSemiBold()
            color(Design.parentInk)
            marginTop(4.0F)
        }
    }
    view.uiText(detail, 12.5F, Design.parentSoft)
    // The note line is added only when the note is non-empty, so a row without one has just three
    // text lines.
    if (note.length > 0) {
        view.uiText(note, 12.0F, Design.parentSoft)
    }
}

/**
 * Draws a one-physical-pixel separator: the height is 1 divided by the screen density, so a
 * density of 3 gives about 0.333. The leading value indents it from the left edge.
 */
private fun ViewContainer<*, *>.pointRowDivider(leading: Float = 16.0F) {
    View {
        attr {
            height(1.0f / pager.pageData.density)
            marginLeft(leading)
            backgroundColor(Design.parentMint)
        }
    }
}

/**
 * Chooses one of three layouts: loading while children are being fetched, the child list when
 * targetChild is empty, and otherwise the password panel for targetChild. The digits and edit
 * lambdas are only passed through to the password options. The state lambda is read by every vbind
 * so that those blocks refresh.
 */
fun ViewContainer<*, *>.renderChildSwitcher(m: LearningController, contentWidth: Float, digits: () -> String, state: () -> Int, edit: (String) -> Unit) {
    val parent = m.parent
    // The 40 taken off here matches the 20 of padding on each side of the password card.
    val innerWidth = contentWidth - 40.0F
    if (parent.childrenLoading) {
        View {
            attr {
                marginTop(24.0F)
                padding(20.0F)
                alignItemsCenter()
            }
            ActivityIndicator {
                attr {
                    isGrayStyle(true)
                }
            }
            systemText("正在读取学员档案…", 15.0F, Design.soft)
        }
    } else if (parent.targetChild.length == 0) {
        View {
            attr {
                marginTop(20.0F)
                marginBottom(12.0F)
            }
            systemText("选择学员", 20.0F, Design.ink, true)
        }
        View {
            attr {
                borderRadius(22.0F)
                backgroundColor(Color.WHITE)
                overflow(true)
            }
            // Each child row is marked as selected when its id equals the controller's current
            // childID. A divider indented by 68 goes before every row except the first.
            objects(m.profile, ("children")).forEachIndexed { index, element ->
                val childID = element.optString("id")
                val name = element.optString("name")
                val selected = childID == m.childID
                if (index > 0) {
                    pointRowDivider(68.0f)
                }
                View { renderChildSwitcherRow(name, selected, parent, childID, this) }
            }
        }
        // In list mode the parent's notice is shown as a hint only while it is non-empty, and it
        // updates as the state changes.
        vbind({ state.invoke() }) {
            if (parent.notice.length > 0) {
                parentHint(parent.notice, true)
            }
        }
    } else {
        // If no child's id matches targetChild, the name falls back to "", and the heading then
        // reads just "切换到".
        val childName = objects(m.profile, "children")
            .firstOrNull { it.optString("id") == parent.targetChild }
            ?.optString("name") ?: ""
        View {
            attr {
                borderRadius(22.0F)
                backgroundColor(Color.WHITE)
                marginTop(20.0F)
                padding(20.0F)
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    marginBottom(18.0F)
                }
                parentChildAvatar(childName, false, 48.0f, false, Design.mintSoft)
                View {
                    attr {
                        marginLeft(12.0F)
                        flex(1.0F)
                    }
                    systemText("切换到" + childName, 20.0F, Design.ink, true)
                    systemText("请家长输入家长密码", 14.0F, Design.soft).attr {
                        marginTop(4.0F)
                    }
                }
            }
            // Reading state makes the binding rebuild whenever it changes
            vbind({ state.invoke().toInt(); parent.length != null && !parent.serverLocked }) {
                renderChildSwitcherOptions(parent, digits, edit, innerWidth, state, m, this)
            }
            vbind({ state.invoke() }) {
                if (parent.notice.length > 0) {
                    systemText(parent.notice, 16.0F, Design.coral).attr {
                        marginTop(18.0F)
                    }
                }
                // This is the reverse of the condition read by the options binding above. When the
                // server lock is on or length is null, this guidance text is shown instead.
                if (parent.serverLocked || parent.length == null) {
                    systemText("请返回家长区解锁或设置家长密码后再试。", 16.0F, Design.soft).attr {
                        marginTop(18.0F)
                    }
                }
            }
        }
        // The button stays visible while either the parent or the controller is busy, but it is
        // dimmed to an opacity of 0.45.
        vbind({ state.invoke().toInt(); parent.busy || m.busy }) {
            val enabled = !parent.busy && !m.busy
            View {
                attr {
                    alignSelfFlexStart()
                    marginTop(16.0F)
                    minHeight(44.0F)
                    paddingLeft(18.0F)
                    paddingRight(18.0F)
                    flexDirectionRow()
                    alignItemsCenter()
                    borderRadius(22.0F)
                    backgroundColor(Design.mintSoft)
                    opacity((if ((enabled)) 1.0 else 0.45).toFloat())
                    accessibility("重新选择学员")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                symbol(CHILD_SWITCHER_BACK_ICON, 14.0f, Design.forest)
                systemText("重新选择学员", 15.0F, Design.forest, true).attr {
                    marginLeft(8.0F)
                }
                event {
                    click {
                        // Busy is checked again when the click happens, because it may have
                        // changed after the button was built. A tap during a switch therefore does
                        // nothing.
                        if (!parent.busy && !m.busy) {
                            parent.reselectChild()
                        }
                    }
                }
            }
        }
    }
    // This spinner sits below whichever layout was chosen, and appears only while the parent or
    // the controller is busy.
    vbind({ state.invoke() }) {
        if (parent.busy || m.busy) {
            View {
                attr {
                    marginTop(16.0F)
                    alignItemsCenter()
                }
                ActivityIndicator {
                    attr {
                        isGrayStyle(true)
                    }
                }
                systemText("正在切换…", 13.0F, Design.soft)
            }
        }
    }
}

/*
 * Builds the parent challenge step of a Kuikly screen: an optional header, a card for either the
 * parent password or a phone verification code, a feedback line, and a row with a status area and
 * a cancel button. Every view reads its state from the LearningController `m` and its `parent`
 * object. The caller's `digits` and `state` lambdas decide when `vbind` blocks rebuild. Header
 * options call `chooseChallengeMethod`. The password-or-code branch is picked once, when
 * `renderChallengeVerification` runs, and not inside a `vbind`.
 */
/**
 * Entered text reaches the caller only through `edit`. `digits`, `seconds` and `state` are read
 * lazily, so each bound block picks up their current values when it rebuilds.
 */
internal fun ViewContainer<*, *>.renderChallengeVerification(
    m: LearningController,
    digits: () -> String,
    seconds: () -> Int,
    state: () -> Int,
    sheetHeight: (() -> Float)? = null,
    hasPinnedHeader: () -> Boolean = { false },
    compact: () -> Boolean = { false },
    edit: (String) -> Unit,
) {
    val p = m.parent
    // Clamps the view width twice. A width of 1000 gives min(1000, 720) − 80 = 640, which is
    // capped at 360. A width of 375 gives 295. The result is passed to `parentCodeCard` as its
    // `sheetHeight`.
    val cardWidth = (pager.pageData.pageViewWidth.coerceAtMost(720f) - 80f)
        .coerceAtMost(360f)
    // The header is built only while `hasPinnedHeader()` is false. It is rebuilt whenever that
    // value flips.
    vbind(hasPinnedHeader) {
        if (!hasPinnedHeader()) challengeVerificationHeader(m, state, sheetHeight, false)
    }
    if (p.challengeMethod == "password") {
        View {
            attr {
                padding(20f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
                marginTop(20f)
            }
            // Compact mode shrinks the padding and top margin from 20 to 12. The other branch uses
            // the same rule with a top margin of 32.
            vbind(compact) { this@View.attr { padding(if (compact()) 12f else 20f); marginTop(if (compact()) 12f else 20f) } }
            uiText(
                "家长密码",
                16f,
                Design.parentDeep,
                true,
            )
            // A null `length` means no parent password exists, so a hint replaces the code card.
            if (p.length == null) {
                parentHint("账号尚未设置家长密码，请使用手机验证码。可在家长区设置家长密码。")
            } else {
                View {
                    attr {
                        marginTop(16f)
                    }
                    // `enabled` is computed once, when the card is built. `enabledState` and
                    // `error` are lambdas, so the card sees current busy, lock and error
                    // values.
                    parentCodeCard(
                        p.length ?: 4,
                        secret = true,
                        enabled = !p.busy && !p.serverLocked,
                        initial = p.input,
                        digits = digits,
                        edit = edit,
                        framed = false,
                        fieldWidth = cardWidth,
                        error = { p.inputError },
                        state = state,
                        enabledState = { !p.busy && !m.busy && !p.serverLocked },
                        compact = compact,
                    )
                }
                // `serverLocked` is read inside this block, so the lock hint only appears or
                // disappears when `state()` changes.
                vbind({ state() }) {
                    if (p.serverLocked) {
                        parentHint("密码已锁定，请切换手机验证码验证。验证成功后会恢复输入次数，原密码保留。")
                    }
                }
            }
        }
    } else {
        View {
            attr {
                padding(20f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
                marginTop(32f)
            }
            vbind(compact) { this@View.attr { padding(if (compact()) 12f else 20f); marginTop(if (compact()) 12f else 32f) } }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    marginBottom(20f)
                }
                vbind(compact) { this@View.attr { marginBottom(if (compact()) 8f else 20f) } }
                Text {
                    attr {
                        text("家长验证码")
                        fontSize(16f)
                        fontWeightBold()
                        color(Design.parentInk)
                        flex(1f)
                    }
                }
                // Sending is allowed only while neither the parent nor the controller is busy. A
                // resend calls `resendSeconds(true)`.
                verificationSendButton(
                    seconds,
                    state,
                    resend = { p.resendSeconds(true) },
                    enabled = { !p.busy && !m.busy },
                    sending = { p.sendingCode },
                    click = { p.sendChallengeCode() },
                )
            }
            // The field also stays inactive until `entryCodeReady()` is true. `entryChallengeID()`
            // is supplied as its `sentCount`.
            verificationCodeField(
                m.challengeCode,
                digits,
                state,
                active = { !p.busy && !m.busy && m.entryCodeReady() },
                sentCount = { m.entryChallengeID() },
                compact = compact,
                edit = edit,
            )
        }
        Text {
            attr {
                text("验证码仅用于本次挑战验证，不会重置家长密码。")
                fontSize(13f)
                color(Design.parentSoft)
                marginTop(12f)
            }
        }
    }
    // Refresh the feedback whenever the state or the entered digits change
    vbind({ "${state()}|${digits()}" }) { verificationFeedback(if (p.inputError) p.notice else "") }
}

/**
 * The whole action row is rebuilt each time `digits()` changes, which re-reads the busy flags.
 */
internal fun ViewContainer<*, *>.renderChallengeActions(
    m: LearningController,
    digits: () -> String,
    compact: Boolean = false,
) {
    vbind({ digits() }) {
        // Sending a code does not count as toolbar-busy. If `busy` and `sendingCode` are both
        // true, this is false.
        val toolbarBusy = m.parent.busy && !m.parent.sendingCode
        val ready = !m.parent.busy && !m.busy
        View {
            attr {
                if (compact) {
                    flexDirectionRow()
                    alignItemsCenter()
                }
            }
            View { renderChallengeActionsStatus(toolbarBusy, m, compact, this) }
            View {
                attr {
                    minHeight(48f)
                    allCenter()
                    if (compact) {
                        minWidth(64f)
                        marginLeft(8f)
                    }
                    accessibilityRole(AccessibilityRole.BUTTON)
                    accessibility("取消")
                    // The accessibility flag mirrors `ready`. The click handler checks `ready`
                    // again, so a disabled cancel button never calls `back()`.
                    setProp("dengkeAccessibilityDisabled", !ready)
                }
                uiText(
                    "取消",
                    16f,
                    Design.parent,
                )
                event {
                    click {
                        if (ready) {
                            m.back()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sets up one header tab for a challenge method; the view is highlighted white when `method` is
 * the current `challengeMethod`.
 */
private fun DivView.challengeVerificationHeaderOption(
    p: LearningParent,
    method: String,
    label: () -> Any?,
    text: String,
    m: LearningController,
) {
    // `selected` is fixed when this option is built. A change of method shows up only when the
    // option is rebuilt.
    val selected = p.challengeMethod == method
    attr {
        flex(1f)
        minHeight(36f)
        borderRadius(8f)
        backgroundColor(if (selected) Color.WHITE else Color.TRANSPARENT)
        allCenter()
        accessibility(text)
        accessibilityRole(AccessibilityRole.BUTTON)
        setProp("dengkeAccessibilitySelected", selected)
    }
    // The disabled flag is refreshed whenever `label()` changes, and includes both busy states.
    vbind(label) {
        this@challengeVerificationHeaderOption.attr { setProp("dengkeAccessibilityDisabled", p.busy || m.busy) }
    }
    uiText(text, 14f, Design.parentDeep, true)
    // The click is ignored while the controller is busy. It then sets the parent's challenge
    // method.
    event { click { if (!m.busy) p.chooseChallengeMethod(method) } }
}

/*
 * Builds the parent-side screen parts as extension functions that add views straight into whatever
 * container calls them, so the order of calls sets the order on screen. These parts are a heading,
 * a hint line, tappable rows, a filled button, a text action and a phone card with a resend
 * control. No function holds state of its own. Taps only run the lambdas passed in. The button,
 * the text action and the resend control each check an enabled, busy or seconds-left condition
 * before running that lambda.
 */
/**
 * Only the title is wrapped in a margined View. The subtitle goes straight into the caller's
 * container, so any spacing below it is up to the caller.
 */
fun ViewContainer<*, *>.parentHeading(title: String, subtitle: String) {
    View {
        attr { marginTop(16f); marginBottom(12f) }
        uiText(title, 28f, Design.parentDeep, true)
    }
    uiText(subtitle, 14f, Design.parentSoft)
}

/**
 * An empty string adds nothing at all, so callers can pass a blank message to hide the hint. The
 * error flag only changes the text colour.
 */
private fun ViewContainer<*, *>.parentHint(value: String, error: Boolean = false) {
    if (value.isNotEmpty()) {
        View { attr { marginTop(16f); marginBottom(8f) }; uiText(value, 13f, if (error) Design.coral else Design.parentSoft) }
    }
}

/**
 * The whole card is the click target. The flex(1f) text column takes the spare width, which pushes
 * the fixed trailing symbol to the right edge.
 */
fun ViewContainer<*, *>.parentRow(title: String, subtitle: String, image: String, action: () -> Unit) {
    View { attr { flexDirectionRow(); alignItemsCenter(); minHeight(80f); padding(16f); borderRadius(24f); backgroundColor(Color.WHITE); marginTop(12f) }
        symbol(image, 24f, Design.parent)
        View { attr { flex(1f); marginLeft(14f) }
            uiText(title, 17f, Design.parentDeep, true)
            View { attr { marginTop(4f) }; uiText(subtitle, 13f, Design.parentSoft) }
        }
        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==", 18f, Design.parentFaint)
        event { click { action() } }
    }
}

/**
 * When disabled, the button shows the faint colour instead of tone, adds "，不可用" to its
 * accessibility label, drops the button role and gets no click handler at all.
 */
private fun ViewContainer<*, *>.parentButton(title: String, enabled: Boolean = true, tone: Color = Design.parent, action: () -> Unit) {
    View {
        attr {
            minHeight(56f); allCenter(); borderRadius(18f)
            backgroundColor(if (!enabled) Design.parentFaint else tone)
            marginTop(20f)
            accessibility(if (enabled) title else "$title，不可用")
            if (enabled) accessibilityRole(AccessibilityRole.BUTTON)
        }
        uiText(title, 16f, Color.WHITE, true)
        if (enabled) event { click { action() } }
    }
}

/**
 * The click handler is always attached and checks enabled only when tapped. Its look is the same
 * whether or not it is enabled.
 */
private fun ViewContainer<*, *>.parentTextAction(title: String, enabled: Boolean, action: () -> Unit) {
    View { attr { minHeight(44f); allCenter(); marginTop(12f) }; uiText(title, 14f, Design.parent); event { click { if (enabled) action() } } }
}

/**
 * The seconds value triggers the rebuilds and remaining() gives the number shown. For example,
 * when left is 5 the control reads "5 秒后重发" in the faint colour and ignores taps. When left is 0
 * and busy is false, it reads "获取验证码" and a tap calls send. While busy, it stays faint and a tap
 * does nothing even at 0.
 */
private fun ViewContainer<*, *>.parentPhone(phone: String, busy: Boolean, seconds: () -> Int, remaining: () -> Int, send: () -> Unit) {
    View { attr { padding(20f); borderRadius(24f); backgroundColor(Color.WHITE); marginTop(20f); flexDirectionRow(); alignItemsCenter() }
        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAD9UlEQVR4nO2c4U1UYRBF56uAZwVaAlbgWoFQgWsF0oHYwVqBWIHbgUsFbglQAY8K1jPZP49HBO7jjsuaPclkTLz5znVUiAnY4sCDHA70CIcDPYLlQJvNZhYR75hZRBwzHbMLembNrCLisrW2imfyrANxmI71nTlhXiJL5lNrrWdPYvKBOM4x6yfzJl42VxFxypHWbJnGyHCcjvWbeRP7wVVEvOVIPVuiMTIc6CfrhNknlhzolC0hH4jjzCLiF7OPvG/iB+4pBzqPiC/MmFvmjMnfqZ69E+g3j4gFc8SM+dpaOw+BKQdaxfZT+phT5Ev2zqHjPLafXcdcttZmITDlQDesjrkDYvmtKuiY/bLnmJ6ar9hPRv5FId+w7oFYfqsSalp6SuEEr0VcDTUtPaVwgtciroaalp5SOMFrEVdDTUtPKZzgtYiroaalpxRO8FrE1VDT0lMKJ3gt4mqoaekphRO8FnE11LT0lMIJXou4GmpaeUrjBaxFXQ01LTymc4LWIq6GmpacUTvBZxNdS09JTCid4LeJqqGnpKYUTvBZxNdS09JTCCV6LuBpqWnpK4QSvRVwNNS09pXCC1yKuhpqWnlI4wWsRV0NNS08pnOC1iKuhpqWnFE7wWsTVUNPSUwoneC3iaqhp6SmFE7wWcTXUtPSUwglei7gaalp6SuEEr0VcDTUtPaVwgtciroaalp5SOMFrEVdDTUtPKZzgtYiroaalpxRO8FrE1VDT0lMKJ3gt4mqoaekphRO8FnE11LT0lMIJXou4GmpaekrhBK9FXA01LT2lcILXIq6GmpaeUjjBaxFXQ01LTymc4LWIq6GmpacUTvBaxNVQ09JTCid4LeJqqGnpKYUTvBbxEJ7Mr2v+wsxjy0Vsvyq+Z0+CNzese/Cm1FMKJ3gt4iE8uWB9ZoZ848kz9iR409JTCid4LeIhPHnD6pgh8lfFD+FNS08pnOC1iIfwZM86Yobc8mTHngRvWnpK4QSvRTyEJxesz8yQbzx5xp4Eb1p6SuEEr0U8hmcXrHlsuYiIc57s2ZPgPUtPKZzgtYiroaalpxRO8OaHhSPmDnjlt6qgY8e6YcbcUjN/7snIvyjkqzh8S+bfQX4e238WjOmZeWxL5I93Av0+shZMx4z52v7BN/XO4vBt4Q/DkZasD8w+8aO1Ng+RqQfqWGvmNbMPXDPHHKhnSzRmEhzpmLVkXvqRrpkTjrNmyzRmMhypY13Ey/3r9oM54zg9exKNeTYcahbb/1xpFvxRZo6YXXDLrJlVMBxmFc/EcqD/mcOBHuFwoEf4A+gAmZxOCKEQAAAAASUVORK5CYII=", 24f, Design.parent)
        View { attr { flex(1f); marginLeft(12f) }; uiText("家长手机号", 12f, Design.parentSoft); uiText(phone, 15f, Design.parentDeep, true) }
        // The resend control is rebuilt on every countdown tick and keeps the value read at that moment.
        vbind(seconds) { val left = remaining(); View { attr { minHeight(44f); allCenter(); paddingLeft(6f) }; uiText(if (left > 0) "$left 秒后重发" else "获取验证码", 13f, if (left > 0 || busy) Design.parentFaint else Design.parent, true); event { click { if (!busy && left == 0) send() } } } }
    }
}

/*
 * Draws a row of passcode boxes over an invisible numeric input of the same size, so taps and the
 * keyboard go to the input while only the boxes show. Text flows from the input's textDidChange
 * through digit filtering into edit, and the caller's digits() feeds back into a binding that
 * redraws the boxes. A focus holder set by the input's focus events and the current box height are
 * shared by both the boxes and the input. When a state key is given, a second binding pushes the
 * caller's digits and editability back into the input.
 */
// Builds a passcode card: a row of digit boxes driven by a hidden input field, with bindings
// that keep the boxes, the input text, focus and enabled state in step.
fun ViewContainer<*, *>.parentCodeCard(
    length: Int,
    secret: Boolean,
    enabled: Boolean,
    initial: String,
    digits: () -> String,
    edit: (String) -> Unit,
    framed: Boolean,
    fieldWidth: Float? = null,
    error: () -> Boolean,
    state: (() -> Int)? = null,
    enabledState: (() -> Boolean)? = null,
    parentArea: Boolean = false,
    showsInput: Boolean = true,
    compact: () -> Boolean = { false }
) {
    // A live enabledState wins over the fixed enabled flag, so bindings that call this see later
    // changes.
    val canInput: () -> Boolean = { enabledState?.invoke() ?: enabled }
    val bg = if (parentArea) Design.parentPaper else Design.paper
    val boxBg = if (parentArea) Design.parentMintSoft else Design.mintSoft
    val line = if (parentArea) Design.parent else Design.forest
    val ink = if (parentArea) Design.parentDeep else Design.deep
    val measured = pager.pageData.pageViewWidth
    // Never wider than the boxes need: 56 per box on wide pages, 48 otherwise, plus 10 gaps.
    val shellWidth = (fieldWidth ?: ((measured - 40f).coerceAtMost(400f) - 40f)).coerceAtMost(
        (if (measured >= 768f) 56f else 48f) * length + (length - 1) * 10f
    )
    // The input's focus and blur events write this value, and it is part of the box binding's key.
    val focus = PasscodeFocus()
    View {
        attr {
            if (framed) {
                marginTop(20f)
                padding(20f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
            }
        }
        View {
            attr {
                width(shellWidth)
                alignSelfCenter()
                height(parentCodeCardBoxHeight(compact))
            }
            // Attributes set at build time are not re-evaluated, so a compact change re-applies
            // the height here.
            vbind({ compact() }) { this@View.attr { height(parentCodeCardBoxHeight(compact)) } }
            // Any change to the digits, focus, state key or height rebuilds the whole box row.
            vbind(
                { "${digits()}|${focus.value}|${state?.invoke()}|${parentCodeCardBoxHeight(compact)}" }
            ) {
                val current = digits()
                val invalid = error()
                val height = parentCodeCardBoxHeight(compact)
                View {
                    attr {
                        width(shellWidth)
                        height(height)
                        flexDirectionRow()
                    }
                    repeat(length) { index ->
                        val active = focus.value && canInput() && index == current.length
                        View {
                            attr {
                                // Colour priority is error, then active, then empty, then filled.
                                val bgColor = if (invalid) Color(0x1AE5654AL)
                                else if (active) Color.WHITE
                                else if (index >= current.length) bg
                                else boxBg
                                backgroundColor(bgColor)
                                borderRadius(16f)
                                height(height)
                                val borderColor = if (invalid) Color(0x80E5654AL)
                                else if (active) line
                                else Color.TRANSPARENT
                                border(Border(2f, BorderStyle.SOLID, borderColor))
                                flex(1f)
                                allCenter()
                                // Every box but the last gets a 10 gap, matching the (length - 1)
                                // * 10 term in shellWidth.
                                if (index < length - 1) marginRight(10f)
                            }
                            // Filled boxes show a dot in secret mode or the digit otherwise. The
                            // empty active box shows a thin caret bar.
                            if (index < current.length) {
                                if (secret) View {
                                    attr {
                                        size(12f, 12f)
                                        borderRadius(6f)
                                        backgroundColor(ink)
                                    }
                                } else uiText(current[index].toString(), 24f, ink, bold = true)
                            } else if (active) {
                                View {
                                    attr {
                                        size(2f, 24f)
                                        borderRadius(1f)
                                        backgroundColor(line)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The input is absolutely positioned over the boxes at the same size. Its text, tint,
            // selection and background are transparent, so only the boxes are visible.
            if (showsInput) run {
                // The field is captured here so the text handler and the later bindings can call
                // setText, attr and focus on it.
                lateinit var field: InputView
                // Holds the text last written to or read from the field, so external sync calls
                // setText only when it really differs.
                var mirror = initial
                // Holds the previous editability, so focus is requested only when input goes from
                // disabled to enabled.
                var editableState = canInput()
                Input {
                    field = this
                    attr {
                        positionAbsolute()
                        left(0f)
                        top(0f)
                        width(shellWidth)
                        height(parentCodeCardBoxHeight(compact))
                        text(initial)
                        color(Color.TRANSPARENT)
                        tintColor(Color.TRANSPARENT)
                        selectionColor(Color.TRANSPARENT)
                        backgroundColor(Color.TRANSPARENT)
                        if (secret) {
                            keyboardTypePassword()
                            setProp("dengkeSecureNumber", true)
                        } else keyboardTypeNumber()
                        maxTextLength(length)
                        editable(canInput())
                        autofocus(canInput() && secret)
                        accessibility(
                            "$length " + if (secret) "位家长密码" else "位手机验证码"
                        )
                    }
                    event {
                        inputFocus { focus.value = true }
                        inputBlur { focus.value = false }
                        textDidChange {
                            // Non-digits are dropped and the result is cut to length. For example,
                            // "12a3" becomes "123", and a pasted "1234567" with length 6 becomes
                            // "123456". The field is rewritten only if filtering changed the text.
                            val next = it.text.filter { c -> c in '0'..'9' }.take(length)
                            mirror = next
                            if (next != it.text) field.setText(next)
                            // mirror still tracks the text while input is disabled, but the caller
                            // is told only when input is allowed.
                            if (canInput()) edit(next)
                        }
                    }
                }
                vbind({ parentCodeCardBoxHeight(compact) }) { field.attr { height(parentCodeCardBoxHeight(compact)) } }
                // Without a state key, the field never receives the caller's digits or editability
                // changes after build.
                state?.let { key ->
                    vbind({ "${key()}|${digits()}" }) {
                        val nextEditable = canInput()
                        field.attr { editable(nextEditable) }
                        val external = digits()
                        if (mirror != external) {
                            mirror = external
                            field.setText(external)
                        }
                        // Re-enabling input moves focus back into the field.
                        if (nextEditable && !editableState) field.focus()
                        editableState = nextEditable
                    }
                }
            }
        }
    }
}

/**
 * The same height is used for the boxes and the overlaid input, keeping them aligned.
 */
internal fun parentCodeCardBoxHeight(compact: () -> Boolean): Float =
    if (compact()) 44f else 64f

/**
 * The phone-code screen of the parent gate: the account phone with its send control and the code
 * card. The actions under it (verify, resend, back to the password) are drawn by
 * renderParentPhoneActions.
 */
private fun ViewContainer<*, *>.renderParentPhoneVerification(
    m: LearningController,
    digits: () -> String,
    state: () -> Int,
    seconds: () -> Int,
    edit: (String) -> Unit,
) {
    val parent = m.parent
    parentHeading("手机验证", "验证码会发送到家长手机。")
    parentPhone(parent.maskedPhone(), parent.busy || m.busy, seconds, { parent.resendSeconds() }) { parent.sendPhone() }
    View {
        attr { padding(20f); borderRadius(24f); backgroundColor(Color.WHITE); marginTop(12f) }
        parentCodeCard(
            6,
            secret = false,
            enabled = !parent.busy,
            initial = parent.input,
            digits = digits,
            edit = edit,
            framed = false,
            error = { parent.inputError },
            state = state,
            enabledState = { !parent.busy && !m.busy && parent.phoneReady() },
            parentArea = true,
        )
    }
    vbind({ state() }) { if (parent.notice.isNotEmpty()) parentHint(parent.notice, parent.inputError) }
}

/** The pages summary of the points card, the pack rate and, while scanning, the scan note. */
private fun ViewContainer<*, *>.renderFamilyPointHistoryCard(packHint: String, scanText: String, pointsSummary: String) {
    View {
        attr { padding(16f) }
        uiText(pointsSummary, 14f, Design.parentInk, true)
        uiText(packHint, 12.5f, Design.parentSoft).attr { marginTop(4f) }
        if (scanText.isNotEmpty()) uiText(scanText, 12.5f, Design.parentSoft).attr { marginTop(4f) }
    }
}

/** One child of the switcher list; a tap chooses the child through parent.chooseChild. */
private fun renderChildSwitcherRow(name: String, selected: Boolean, parent: LearningParent, childID: String, view: DivView) {
    view.attr {
        flexDirectionRow()
        alignItemsCenter()
        minHeight(64f)
        paddingLeft(16f)
        paddingRight(16f)
        accessibility(if (selected) "$name，正在使用" else name)
        accessibilityRole(AccessibilityRole.BUTTON)
    }
    view.parentChildAvatar(name, selected, 40f, false, Design.mintSoft)
    view.View {
        attr { flex(1f); marginLeft(12f) }
        systemText(name, 17f, Design.ink, true)
    }
    if (selected) view.systemText("正在使用", 14f, Design.soft)
    view.event { click { if (!parent.busy) parent.chooseChild(childID) } }
}

/** A round avatar with the first character of the name; a selected child gets the deep ring. */
private fun ViewContainer<*, *>.parentChildAvatar(name: String, selected: Boolean, size: Float, bold: Boolean, background: Color) {
    View {
        attr {
            size(size, size)
            borderRadius(size / 2f)
            backgroundColor(background)
            allCenter()
            if (selected) border(Border(2f, BorderStyle.SOLID, Design.forest))
        }
        systemText(name.take(1), size * 0.45f, Design.forest, bold || selected)
    }
}

/** The parent password card for the chosen child of the switcher. */
private fun renderChildSwitcherOptions(
    parent: LearningParent,
    digits: () -> String,
    edit: (String) -> Unit,
    width: Float,
    state: () -> Int,
    m: LearningController,
    view: ViewContainer<*, *>,
) {
    if (parent.length == null || parent.serverLocked) return
    view.parentCodeCard(
        parent.length ?: 4,
        secret = true,
        enabled = !parent.busy && !m.busy,
        initial = parent.input,
        digits = digits,
        edit = edit,
        framed = false,
        fieldWidth = width,
        error = { parent.inputError },
        state = state,
        enabledState = { !parent.busy && !m.busy },
    )
}

/**
 * The title of the challenge verification and the two method tabs (parent password, phone code).
 * A pinned header sits in the sheet's top bar; compact drops the title and keeps only the tabs.
 */
internal fun ViewContainer<*, *>.challengeVerificationHeader(
    m: LearningController,
    state: () -> Int,
    sheetHeight: (() -> Float)?,
    pinned: Boolean,
    compact: Boolean = false,
) {
    val p = m.parent
    View {
        attr {
            if (compact) flex(1f) else marginTop(if (pinned) 8f else 20f)
        }
        if (!compact) uiText("家长验证", 22f, Design.parentInk, true)
        vbind({ "${state()}|${p.challengeMethod}" }) {
            View {
                attr {
                    flexDirectionRow()
                    marginTop(if (compact) 0f else 16f)
                    padding(3f)
                    borderRadius(10f)
                    backgroundColor(Design.parentMintSoft)
                }
                View { challengeVerificationHeaderOption(p, "password", state, "家长密码", m) }
                View { challengeVerificationHeaderOption(p, "phone", state, "手机验证码", m) }
            }
        }
    }
}

/** The status beside the cancel button: a "verifying" line while the toolbar is busy. */
private fun renderChallengeActionsStatus(busy: Boolean, m: LearningController, compact: Boolean, view: DivView) {
    view.attr {
        if (compact) flex(1f) else { minHeight(24f); alignItemsCenter() }
    }
    if (busy || m.busy) view.uiText("正在验证…", 14f, Design.parentSoft)
}
