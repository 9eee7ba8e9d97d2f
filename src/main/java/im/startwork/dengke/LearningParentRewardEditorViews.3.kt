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
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.View

/**
 * Private extension called inside a container's builder block. It reads `m.parentRewards` once
 * into `rewards`, and every branch below builds from that one object.
 */
private fun ViewContainer<*, *>.editorConnection(m: LearningController) {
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
                            Kit.selectableRow(this, "记录到「$name」的上网时长", "$deviceCount 台设备 · $next", false, checked) {
                                // The whole controller object is handed to `selectController`. The
                                // checkmark follows only through `netControllerID`, which this
                                // code reads but does not set.
                                rewards.selectController(controller)
                            }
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
                                val deviceID = device.optString("id")
                                // The collection is rebuilt with `+` or `-` and reassigned, not
                                // mutated in place. Turning a row off removes its id.
                                rewards.netDeviceIDs = if (value) rewards.netDeviceIDs + deviceID else rewards.netDeviceIDs - deviceID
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
                            parentAction(this, "重新读取", rewards.canManage && !center.loading) { rewards.refreshNet() }
                        } else if (center.loading) {
                            systemText(this, "正在查看设备…", 14f, Design.parentSoft)
                        } else {
                            systemText(this, "还没有接入管控设备", 16f, Design.parentSoft, true)
                            // Connecting a new device goes through `m.parentDevices`, not through
                            // `rewards`.
                            parentAction(this, "去接入设备", rewards.canManage) { m.parentDevices.connect() }
                        }
                    }
                } else if (screenReader) {
                    // 读屏时没有提示卡片，仍提供刷新入口
                    parentAction(this, "刷新设备", rewards.canManage && !center.loading) { rewards.refreshNet() }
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
