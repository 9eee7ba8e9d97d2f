/*
 * Chinese messages that warn a router change may cut this device off the network, with advice on
 * how to reconnect.
 */
package im.startwork.dengke

private const val routerChangeNetworkFirst = "返回，先切换网络"
private const val routerChangeNetworkAdvice = "建议先切到 4G/5G、其他 Wi-Fi，或换一台设备操作。"
private const val routerCurrentDeviceWarning = "本机可能断网"

internal const val routerReconnectAfterPause =
    "可以关掉手机 Wi-Fi，用 4G/5G 移动网络重新进入控制中心恢复上网，" +
        "也可以换用其他网络。"
