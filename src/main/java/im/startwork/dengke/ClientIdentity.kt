/*
 * Global mutable platform and version strings, empty until a caller assigns them.
 */
package im.startwork.dengke

object ClientIdentity {
    var platform = ""
    var version = ""
}
