/*
 * Declares private page caps for imports and the workspace.
 */
package im.startwork.dengke

private const val MAX_IMPORT_PAGES = 5
private const val MAX_WORKSPACE_PAGES = 21
