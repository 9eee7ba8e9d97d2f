/*
 * Wraps catalogCardCurrent(controller, identity) as a no-argument Boolean function, recomputed on
 * every call.
 */
package im.startwork.dengke

internal class CatalogCardCurrent(
    private val controller: LearningController,
    private val identity: String,
) : () -> Boolean {

    override fun invoke(): Boolean = catalogCardCurrent(controller, identity)
}
