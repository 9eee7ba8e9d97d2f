/*
 * Describes a shop item by its name, price, feature rows and an optional web URL.
 */
package im.startwork.dengke

internal data class RouterShopInfo(
    val name: String,
    val price: Long,
    val features: List<RouterShopFeature>,
    val webURL: String? = null,
)
