/*
 * Credits a course resource with its name, license, optional links and changes.
 */
package im.startwork.dengke

data class CourseCredit(
    val name: String,
    val url: String?,
    val license: String,
    val licenseURL: String?,
    val changes: String
)
