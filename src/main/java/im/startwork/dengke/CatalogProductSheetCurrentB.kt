/*
 * Tells whether the selection still points at the same package in the library's flat order.
 */
package im.startwork.dengke

internal class CatalogProductSheetCurrentB(
    private val library: LearningParentLibrary,
    private val selection: CatalogSelection,
) : () -> Any {
    override fun invoke(): Boolean = library.flatOrder.getOrNull(selection.firstIndex)
        ?.planPackageKey() == selection.packageKey
}
