/*
 * Carries the IDs, mode and page to replace for one import send.
 */
package im.startwork.dengke

internal class ImportSend(val ids: List<String>, val mode: String, val replacePage: Int)
