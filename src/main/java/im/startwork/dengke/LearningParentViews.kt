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
        model.parentDevices.pages.contains(parent.page) -> renderParentDevices(this, model)
        parent.page == "parentSyncDiagnostics" -> renderLearningSyncDiagnostics(this, model)
        parent.page == "parentStorage" -> renderLearningStorage(this, model)
        // Reward pages are matched by exact literal names; adding a reward screen means extending
        // this list or it drops to the nested checks below.
        listOf(
            "parentRewards", "rewardType", "rewardRouter", "rewardConnection",
            "rewardEditor", "rewardDone", "parentRewardOrder", "parentRewardLedger",
        ).contains(parent.page) -> renderParentRewards(this, model, rewardInputVersion)
        // Library pages receive inputVersion while reward pages receive rewardInputVersion, so the
        // two version sources stay separate.
        model.parentLibrary.roots.contains(parent.page) -> renderParentLibrary(this, model, inputVersion)
        LearningParentTimeline.pages.contains(parent.page) -> renderParentTimelineDetail(this, model)
        listOf("parentHistory", "parentStatistics").contains(parent.page) -> renderParentHistory(this, model)
        else -> when (parent.page) {
        "accountDelete", "account" -> renderParentAccount(this, model)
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
        "parentPasscode" -> renderParentPasscodeSettings(this, model)
        "parentPurchases" -> renderFamilyPurchases(this, model)
        "parentPointTopUp" -> renderPointTopUp(this, model.parentPointTopUp)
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
        "parentAbout" -> renderParentAbout(this, model)
        "parentPurchaseDetail" -> renderFamilyPurchaseDetail(this, model)
        "parentMembership" -> renderParentMembership(this, model)
        "parentPointHistory" -> renderFamilyPointHistory(parent.pointHistory, parent::openPointTopUp)
        else -> renderParentSettings(this, model)
        }
    }
    // Runs after every branch, including the delegated renderers, so a non-empty notice appears
    // under any parent page; an empty notice adds nothing.
    if (parent.inlineNotice.isNotEmpty()) View { attr { marginTop(14f) }; uiText(parent.inlineNotice, 14f, Design.parent) }
}
