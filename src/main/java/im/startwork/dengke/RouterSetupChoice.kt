/*
 * Pairs the chosen Wi-Fi name with a device ID, which may be absent.
 */
package im.startwork.dengke

internal data class RouterSetupChoice(
    val deviceID: String?,
    val wifiName: String,
)
