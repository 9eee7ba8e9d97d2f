/*
 * The catalog product as a parent page ("parentCatalogProduct"). It is the catalog product sheet
 * drawn into the page's container; the page also hands in the download progress, so the sheet is
 * rebuilt while a course downloads as well as on every content change.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer

internal fun ViewContainer<*, *>.renderCatalogProductPage(
    m: LearningController,
    selection: CatalogSelection,
    downloadProgress: () -> Int,
    version: () -> Int,
) {
    // The progress runs from 0 to 100, so every pair of values gives its own number.
    renderCatalogProductSheet(m, selection) { version() * 101 + downloadProgress() }
}

/** True while the product page still shows this selection. */
internal fun renderCatalogProductPageCurrent(library: LearningParentLibrary, selection: CatalogSelection): Boolean =
    library.catalogCurrent(selection)
