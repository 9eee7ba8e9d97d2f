/*
 * Patterns for a device ID (4–40 letters, digits or hyphens) and a setup network name with a
 * four-character uppercase-or-digit suffix.
 */
package im.startwork.dengke

internal val routerSetupDeviceID =
    Regex("[A-Za-z0-9-]{4,40}")
val routerSetupSSID =
    Regex("DDT-Setup-[0-9A-Z]{4}")
