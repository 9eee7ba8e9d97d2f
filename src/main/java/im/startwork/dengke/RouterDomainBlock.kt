/*
 * Describes a domain block; any scope other than "device" counts as global.
 */
package im.startwork.dengke

internal data class RouterDomainBlock(val kind: String, val value: String, val scope: String) {
  val global: Boolean get() = scope != "device"
}
