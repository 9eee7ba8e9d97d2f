/*
 * Groups an import's mode, page, base page count, new IDs and optional replaced ID.
 */
package im.startwork.dengke

internal class ImportExtra(
    val mode: String,
    val page: Int,
    val basePageCount: Int,
    val newIDs: List<String>,
    val replacedID: String?
)
