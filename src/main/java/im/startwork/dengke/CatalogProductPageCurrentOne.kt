/*
 * Wraps renderCatalogProductPageCurrent(library, selection) as a no-argument Boolean function,
 * recomputed on each invocation.
 */
package im.startwork.dengke

internal class CatalogProductPageCurrentOne(
    private val library: LearningParentLibrary,
    private val selection: CatalogSelection,
) : () -> Boolean {

    override fun invoke(): Boolean = renderCatalogProductPageCurrent(library, selection)
}
