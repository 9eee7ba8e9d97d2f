/*
 * Wraps ownCourseCardCurrent(library, identity) as a no-argument Boolean function, recomputed on
 * every call.
 */
package im.startwork.dengke

internal class OwnCourseCardCurrent(
    private val library: LearningParentLibrary,
    private val identity: String,
) : () -> Boolean {

    override fun invoke(): Boolean = ownCourseCardCurrent(library, identity)
}
