/*
 * Runs the two parent pages "routerSelfConnect" and "routerShop", where a parent enrolls and
 * manages a self-hosted reward hook endpoint. Public actions change the fields, send work through
 * model.parentHTTP or native calls through port, and then call changed() so the view reads the new
 * state. Each asynchronous reply captures generation and owner when it is sent. current() drops
 * the reply if suspend, reset or a newer request has bumped generation, or if the reward owner,
 * access or page has changed. busy allows one request at a time, and confirmation plus
 * confirmationAction hold a single pending dialog that confirm or cancel routes by its action
 * string.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningDeviceConnections(
    private val model: LearningController,
    private val port: NativePort,
    private val changed: () -> Unit,
) {
    /**
     * Editable form inputs; they are compared with the saved endpoint to derive addressChanged and
     * nameChanged.
     */
    var address = ""
    var name = ""
    /**
     * Empty means the hook is not tied to a device id; when set, requests carry it and a non-blank
     * name is required.
     */
    var deviceID = ""
        private set
    var endpoint: JSONObject? = null
        private set
    var notice = ""
        private set
    var copied = false
        private set
    var testFailed = false
        private set
    var busy = false
        private set
    var confirmation: LearningNotice? = null
        private set
    var showSetup = false
        private set
    private var addingDevice = false
    private var owner = ""
    /**
     * Bumped by suspend and by every request, so replies captured under an older value fail
     * current().
     */
    private var generation = 0
    private var documentation = ""
    /**
     * Page that back leaves setup for; shopReturn plays the same role for the shop page.
     */
    private var returnPage = "deviceConnect"
    private var shopReturn = "deviceConnect"
    /**
     * One of "prerequisites", "rotate" or "copyProductLink", or empty when no dialog action is
     * pending.
     */
    private var confirmationAction = ""

    val savedAddress get() = endpoint?.optString("url").orEmpty()
    val connected get() = hookConnected(endpoint)
    /**
     * True only when the page was opened without a selected device and the endpoint has neither a
     * url nor a name.
     */
    val isNewDevice get() = addingDevice && savedAddress.isEmpty() && endpoint?.optString("name").isNullOrEmpty()
    val title get() = endpoint?.optString("name").orEmpty().ifEmpty { if (addingDevice) "接入自己的设备" else "自己接入的设备" }
    private val nameChanged get() = deviceID.isNotEmpty() && name.trim() != endpoint?.optString("name").orEmpty()
    val addressChanged get() = address.trim() != savedAddress || nameChanged
    /**
     * For a named device, the name must be non-blank and the endpoint loaded; for example deviceID
     * "d1" with name "  " cannot save.
     */
    val canSaveAddress get() = !busy && addressChanged && (deviceID.isEmpty() || name.isNotBlank() && endpoint != null)
    /**
     * Testing only targets the saved address, so any unsaved edit disables it.
     */
    val canTestAddress get() = !busy && savedAddress.isNotEmpty() && !addressChanged

    val hasDocumentation get() = documentation.isNotEmpty()
    /**
     * The prerequisites dialog is exposed only through this getter; other dialogs are read from
     * confirmation.
     */
    val prerequisiteConfirmation get() = confirmation.takeIf { confirmationAction == "prerequisites" && model.parent.hasAccess }

    fun showSetup() {
        showSetup = !showSetup
        changed()
    }

    /**
     * suspend runs first so that replies still in flight for the old owner are discarded.
     */
    fun reset() {
        suspend()
        owner = ""
        endpoint = null
        address = ""
        name = ""
        deviceID = ""
        showSetup = false
        addingDevice = false
        notice = ""
        copied = false
        documentation = ""
    }

    /**
     * Keeps the form and endpoint, but invalidates pending replies and closes any dialog.
     */
    fun suspend() {
        generation++
        testFailed = false
        busy = false
        confirmation = null
        confirmationAction = ""
    }

    /**
     * When the given page differs from the model's current page, pending work is abandoned and the
     * notice is cleared.
     */
    fun navigationChanged(page: String) {
        if (page != model.parent.page) {
            suspend()
            notice = ""
        }
    }

    // A reply only applies while its generation, owner and page are still the same.
    private fun current(id: Int, identity: String, page: String) =
        generation == id && model.rewardOwner == identity && owner == identity &&
            model.parent.hasAccess && model.parent.page == page

    /**
     * A null selected means adding a new device, which needs customDeviceEnrollment. If the state
     * lists hookDevices, a fresh lowercased id comes from parentUUID; the exception is the shop
     * page reached from setup, which just returns to setup. Otherwise the selected id, or an empty
     * one, is opened directly.
     */
    fun hook(selected: String? = null) {
        if (!model.parent.hasAccess || busy) return
        if (selected == null && !model.appConfiguration.customDeviceEnrollment) return
        if (owner != model.rewardOwner) reset()
        owner = model.rewardOwner
        val page = model.parent.page
        if (selected == null && (model.parentRewards.state?.optJSONArray("hookDevices") != null)) {
            if (page == "routerShop" && shopReturn == "routerSelfConnect") {
                model.parent.page = "routerSelfConnect"
                return
            }
            model.parentUUID { code ->
                if (code.isNotEmpty()) hookOpen(page, selected, code.lowercase())
            }
            return
        }
        hookOpen(page, selected, selected.orEmpty())
    }

    /**
     * Rechecks access, owner and page because the UUID callback may arrive after navigation.
     * returnPage is kept when the shop was itself entered from setup, so back from setup still
     * reaches the original page.
     */
    private fun hookOpen(returnPage: String, selected: String?, deviceID: String) {
        if (!model.parent.hasAccess || owner != model.rewardOwner || model.parent.page != returnPage) return
        if (returnPage != "routerShop" || shopReturn != "routerSelfConnect") this.returnPage = returnPage
        addingDevice = selected == null
        this.deviceID = deviceID
        // Cached state gives an immediate value, and readEndpoint then refreshes it from the
        // server.
        val value = hookEndpoint(model.parentRewards.state, deviceID)?.let(::safeHookEndpoint)
        endpoint = value
        address = savedAddress
        name = value?.optString("name").orEmpty()
        notice = ""
        copied = false
        documentation = ""
        showSetup = false
        model.parent.page = "routerSelfConnect"
        if (isNewDevice) {
            confirmationAction = "prerequisites"
            confirmation = LearningNotice("自己接入是给有开发经验的家长准备的高级功能，需要：\n1. 一台外网能访问的服务器或地址，用来接收兑换请求；\n2. 能自己写程序并部署，或会用 AI 编程工具在服务器上完成；\n3. 家里的设备能被程序控制。\n兑兑题只提供兑现协议，不提供搭建和设备调试的帮助。不具备这些条件时很难接通。看电视、上网建议用兑兑题路由器。", "接入前请确认", "我已具备，继续", "返回")
        }
        readEndpoint()
        changed()
    }

    /**
     * shopReturn is not overwritten by a setup page that was reached from the shop; this avoids a
     * setup-to-shop-to-setup back loop.
     */
    fun shop() {
        if (!model.parent.hasAccess || busy) return
        if (owner != model.rewardOwner) reset()
        owner = model.rewardOwner
        if (model.parent.page != "routerSelfConnect" || returnPage != "routerShop") shopReturn = model.parent.page
        model.parent.page = "routerShop"
        changed()
    }

    /**
     * The endpoint is stored after passing through safeHookEndpoint and is shared with
     * parentRewards, so both see the same hook.
     */
    private fun adopt(value: JSONObject) {
        endpoint = safeHookEndpoint(value)
        model.parentRewards.adoptHook(endpoint!!)
    }

    /**
     * Bumps generation so that older replies are ignored.
     */
    private fun readEndpoint() {
        val id = ++generation
        val identity = owner
        model.parentHTTP(
            "rewards?childID=${model.childID}",
            null,
            permitted = { current(id, identity, "routerSelfConnect") },
        ) { reply ->
            if (!current(id, identity, "routerSelfConnect")) return@parentHTTP
            val body = decode(reply)
            if (reply.optInt("status") in 200..299) {
                hookEndpoint(body, deviceID)?.let { device ->
                    val matchedSaved = address.trim() == savedAddress
                    adopt(device)
                    if (matchedSaved) address = savedAddress
                }
            }
            changed()
        }
    }

    /**
     * An unparseable body yields an empty object, so later opt lookups return defaults.
     */
    private fun decode(reply: JSONObject) = runCatching { JSONObject(reply.optString("body")) }.getOrElse { obj() }
    /**
     * Prefers error.message, then a plain string error, then the fallback.
     */
    private fun failure(value: JSONObject, fallback: String): String {
        val error = value.optJSONObject("error")?.optString("message").orEmpty().ifEmpty { value.opt("error") as? String ?: "" }
        return error.ifEmpty { fallback }
    }

    /**
     * On a 2xx reply, any returned hook is adopted and handle runs; handle must clear busy itself.
     * On failure, busy is cleared here and testFailed is set only for the "test" action.
     */
    private fun request(action: String, body: JSONObject, handle: (JSONObject) -> Unit) {
        if (!model.parent.hasAccess || model.parent.page != "routerSelfConnect" || busy) return
        val id = ++generation
        val identity = owner
        busy = true
        notice = ""
        testFailed = false
        changed()
        if (deviceID.isNotEmpty()) body.put("deviceID", deviceID)
        model.parentHTTP(
            "rewards/hook/$action",
            body,
            permitted = { current(id, identity, "routerSelfConnect") },
            onlineParentProof = deviceID.isNotEmpty(),
        ) { reply ->
            if (!current(id, identity, "routerSelfConnect")) return@parentHTTP
            val value = decode(reply)
            if (reply.optInt("status") in 200..299) {
                value.optJSONObject("hook")?.let(::adopt)
                handle(value)
                return@parentHTTP
            }
            busy = false
            testFailed = action == "test"
            val detail = failure(value, "")
            notice = if (testFailed) {
                testResultUnavailable(detail)
            } else {
                detail.ifEmpty { "暂时无法处理，请稍后重试。" }
            }
            changed()
        }
    }

    /**
     * rotate true asks the server for a new key along with the instructions.
     */
    fun copyInstructions(rotate: Boolean = false) {
        if (deviceID.isNotEmpty() && name.isBlank()) return
        request("instructions", obj("rotate" to rotate, "name" to name.trim())) { body ->
            if (deviceID.isNotEmpty() && address.isEmpty()) name = endpoint?.optString("name").orEmpty()
            val prompt = body.optString("prompt")
            // An empty prompt or one longer than 16000 characters is rejected.
            if (prompt.length !in 1..16000) {
                busy = false
                notice = "接入说明格式不正确，请重试。"
                changed()
                return@request
            }
            val value = body.optString("documentationURL")
            // Only an https value that passes validHookAddress is kept; otherwise
            // openDocumentation does nothing.
            documentation = value.takeIf { it.startsWith("https://") && validHookAddress(it) }.orEmpty()
            // Reuses the generation set by request rather than bumping it, so the native copy
            // reply still counts as current.
            val id = generation
            val identity = owner
            port.call("copyHookInstructions", obj("text" to prompt)) { reply ->
                if (!current(id, identity, "routerSelfConnect")) return@call
                busy = false
                copied = reply.optBoolean("ok")
                notice = if (copied) "接入说明已复制。" else "暂时无法复制接入说明，请重试。"
                changed()
            }
        }
    }

    /**
     * Only opens the dialog; confirm then calls copyInstructions(true).
     */
    fun askRotate() {
        if (!model.parent.hasAccess || model.parent.page != "routerSelfConnect" || busy) return
        confirmationAction = "rotate"
        confirmation = LearningNotice("旧密钥立即失效。请用新接入说明里的密钥更新接口，再回来测试。", "换一个密钥？", "换新并复制", "取消", true)
        changed()
    }

    /**
     * A successful open needs nothing more; a failure offers the copyProductLink dialog.
     */
    fun openStore() {
        if (!model.parent.hasAccess || model.parent.page != "routerShop" || busy || confirmation != null) return
        val id = ++generation
        val identity = owner
        port.call("openCourseSource", obj("url" to "https://shop.example/item.html?itemID=1000000001")) { reply ->
            if (!current(id, identity, "routerShop")) return@call
            if (reply.optBoolean("ok")) return@call
            confirmationAction = "copyProductLink"
            confirmation = LearningNotice("可复制商品链接后在浏览器打开。", "暂时无法打开购买页", "复制商品链接", "取消")
            changed()
        }
    }

    fun cancel(expected: LearningNotice) {
        // Identity comparison means a stale dialog reference is ignored.
        if (confirmation !== expected) return
        // Cancelling the prerequisites dialog leaves setup for returnPage.
        val leaveSetup = confirmationAction == "prerequisites" && model.parent.page == "routerSelfConnect"
        confirmation = null
        confirmationAction = ""
        if (leaveSetup) model.parent.page = returnPage
        changed()
    }

    fun confirm(expected: LearningNotice) {
        if (confirmation !== expected || !model.parent.hasAccess || busy) return
        val action = confirmationAction
        // The dialog closes before any action runs, so it closes even when the page has changed
        // and the action is skipped. The fallback dialog shown at 268 has no action, so confirming
        // it only closes it.
        confirmation = null
        confirmationAction = ""
        changed()
        if (action == "rotate" && model.parent.page == "routerSelfConnect") copyInstructions(true)
        if (action == "copyProductLink" && model.parent.page == "routerShop") {
            val id = ++generation
            val identity = owner
            port.call("copyPublicText", obj("text" to "https://shop.example/item.html?itemID=1000000001", "purpose" to "routerProduct")) { reply ->
                if (!current(id, identity, "routerShop") || reply.optBoolean("ok")) return@call
                confirmation = LearningNotice("可在浏览器输入 https://shop.example/item.html?itemID=1000000001", "暂时无法复制商品链接", "知道了")
                changed()
            }
        }
    }

    /**
     * An empty target is allowed and disconnects the device; a non-empty target that fails
     * validation is rejected before any request is sent.
     */
    fun saveEndpoint() {
        if (!canSaveAddress) return
        val target = address.trim()
        if (target.isNotEmpty() && !validHookAddress(target)) {
            notice = "请输入不带账号或 # 的 http／https 公网接口地址。"
            changed()
            return
        }
        request("endpoint", obj("url" to target, "name" to name.trim())) { body ->
            busy = false
            // If the reply has no hook, the edits are kept and the user is asked to verify.
            if (body.optJSONObject("hook") == null) {
                notice = "接口没有返回连接状态，请刷新后核对。"
                changed()
                return@request
            }
            address = savedAddress
            name = endpoint?.optString("name").orEmpty()
            // Empty address means disconnected; connected with testedAt set means fully saved;
            // otherwise the user is prompted to test.
            notice = when {
                address.isEmpty() -> "已断开，这台设备的奖励暂时不能兑换。"
                connected && endpoint?.optString("testedAt").orEmpty().isNotEmpty() -> "已保存。"
                else -> "地址已保存，点“测试一下”确认能连上。"
            }
            changed()
        }
    }

    private fun testResultUnavailable(detail: String): String {
        val base = "兑兑题暂时无法取得「${hookDisplayName(endpoint)}」的测试结果"
        return if (detail.isEmpty()) base else "$base。$detail"
    }

    /**
     * ok must be an actual boolean; for example {"ok":"true"} counts as a failure with the
     * unavailable message.
     */
    fun test() {
        if (!canTestAddress) return
        request("test", obj()) { body ->
            busy = false
            testFailed = body.optBoolean("ok").not()
            val message = body.optString("message")
            if (body.opt("ok") !is Boolean) {
                testFailed = true
                notice = testResultUnavailable("")
            } else if (testFailed) {
                notice = "「${hookDisplayName(endpoint)}」连接测试失败${if (message.isNotEmpty()) "，$message" else ""}"
            } else {
                // A passing test collapses the setup section.
                showSetup = false
                notice = if (message.isEmpty()) "测试通过" else "测试通过，$message"
            }
            changed()
        }
    }

    fun openDocumentation() {
        if (!model.parent.hasAccess || model.parent.page != "routerSelfConnect") return
        if (documentation.isEmpty()) return
        if (busy) return
        port.call("openCourseSource", obj("url" to documentation)) { }
    }

    /**
     * Returns false outside these pages so the caller can handle back. While busy, back is
     * swallowed. An open dialog is cancelled first; otherwise backPage is set to shopReturn or
     * returnPage.
     */
    fun back(): Boolean {
        if (model.parent.page !in listOf("routerSelfConnect", "routerShop")) return false
        if (busy) return true
        confirmation?.let { cancel(it); return true }
        model.parent.setBackPage(if (model.parent.page == "routerShop") shopReturn else returnPage)
        return true
    }
}
