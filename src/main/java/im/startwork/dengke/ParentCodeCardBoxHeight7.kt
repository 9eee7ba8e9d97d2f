/*
 * Wraps the compact-state lambda so that each call recomputes the height instead of caching it.
 */
package im.startwork.dengke

/** Supplies the parent code card's box height for the current compact state. */
private class ParentCodeCardBoxHeight7(private val compact: () -> Boolean) : () -> Float {
    override fun invoke(): Float = parentCodeCardBoxHeight(compact)
}
