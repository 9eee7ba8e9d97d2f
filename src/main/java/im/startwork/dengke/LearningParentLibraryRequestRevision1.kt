/*
 * Boolean callback that passes its captured request, library, epoch and id to
 * LearningParentLibrary.onRevisionPage and returns its result.
 */
package im.startwork.dengke

private class LearningParentLibraryRequestRevision1(
    private val request: Int,
    private val library: LearningParentLibrary,
    private val epoch: Int,
    private val id: String,
) : () -> Boolean {
    override fun invoke() = LearningParentLibrary.onRevisionPage(request, library, epoch, id)
}
