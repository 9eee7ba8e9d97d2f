/*
 * Describes one shop feature row with a title, body text and an optional symbol.
 */
package im.startwork.dengke

data class RouterShopFeature(
    val symbol: String?,
    val title: String,
    val text: String,
)
