/*
 * Holds the notice shown before a parent sets up a self-hosted hook, with one sentence to
 * emphasise, plus helpers that cut endpoint JSON down to known fields and check a hook address.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

const val HOOK_PREREQUISITES =
    "自己接入是给有开发经验的家长准备的高级功能，需要：\n" +
        "1. 一台外网能访问的服务器或地址，用来接收兑换请求；\n" +
        "2. 能自己写程序并部署，或会用 AI 编程工具在服务器上完成；\n" +
        "3. 家里的设备能被程序控制。\n" +
        "兑兑题只提供兑现协议，不提供搭建和设备调试的帮助。不具备这些条件时很难接通。看电视、上网建议用兑兑题路由器。"

const val HOOK_PREREQUISITES_EMPHASIS = "兑兑题只提供兑现协议，不提供搭建和设备调试的帮助。"

private const val routerProductURL = "https://shop.example/item.html?itemID=1234567890"

/**
 * Only the listed endpoint keys and the listed keys of each item are copied into new objects; any
 * other field in the input is not carried over.
 */
fun safeHookEndpoint(value: JSONObject): JSONObject {
    val endpoint = obj(*listOf("id", "name", "protocol", "url", "testedAt").map { it to value.opt(it) }.toTypedArray())
    endpoint.put("items", arr(value.objects("items").map { item ->
        obj(*listOf("id", "title", "unit", "min", "step", "max").map { it to item.opt(it) }.toTypedArray())
    }))
    return endpoint
}

fun validHookAddress(value: String) = value.length <= 500 && Regex("""https?://[^/@#\s]+(?::[0-9]+)?(?:/[^#\s]*)?""").matches(value)
