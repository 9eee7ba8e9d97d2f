/*
 * Mutable flags, progress, revision and message for checking, downloading and installing a course.
 */
package im.startwork.dengke

class CourseDownloadState {
    var checked = false
    var checking = false
    var downloading = false
    var installed = false
    var progress = 0
    var revision = 0

    var message = ""
}
