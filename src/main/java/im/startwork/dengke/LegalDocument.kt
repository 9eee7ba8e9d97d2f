/*
 * Legal documents, each pairing a path string with its display title.
 */
package im.startwork.dengke

internal enum class LegalDocument(val path: String, val title: String) {
    Terms("terms", "用户协议"), Privacy("privacy", "隐私政策"), Children("children", "儿童隐私政策")
}
