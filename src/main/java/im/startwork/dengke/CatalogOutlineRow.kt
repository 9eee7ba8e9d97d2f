/*
 * Holds one catalog outline line: its title and whether it is a unit.
 */
package im.startwork.dengke

data class CatalogOutlineRow(val title: String, val unit: Boolean)
