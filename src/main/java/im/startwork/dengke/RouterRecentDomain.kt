/*
 * Records a domain that recently used DNS and the block rule it hit, if any; its label prefers the
 * app title over the domain name.
 */
package im.startwork.dengke

/** 最近连过 DNS 的域名。 */
internal data class RouterRecentDomain(
    val name: String,
    val at: String,
    val appTitle: String?,
    /** 命中的拦截规则，未命中时为 null。 */
    val blockedBy: RouterDomainBlock?,
) {
    val label: String get() = appTitle ?: name
}
