/*
 * Holds a mutable, module-wide limit for automatic course downloads.
 */
package im.startwork.dengke

internal var automaticCourseDownloadLimit = 5_000_000L
