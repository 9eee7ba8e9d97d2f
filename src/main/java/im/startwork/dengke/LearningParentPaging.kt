/*
 * Keeps a pager aligned with an external context snapshot and turns finished drags into page
 * selections. sync adopts each new snapshot and calls move when owner, revision or index change or
 * permission is lost; beginDrag captures the snapshot a drag starts from; settle calls select only
 * while that snapshot is unchanged, then moves back to the resulting index unless the outcome is
 * the expected one.
 */
package im.startwork.dengke

class LearningParentPaging(
    private val context: () -> Context,
    private val select: (Int) -> Unit,
    private val move: (Int) -> Unit,
) {
    data class Context(
        val owner: String,
        val revision: Int,
        val index: Int,
        val allowed: Boolean,
    )

    /**
     * Read once at construction, so the context provider must already answer here.
     */
    private var bound: Context = context()
    private var dragging: Context? = null
    private var selecting = false
    private var interrupted = false
    private var closed = false

    fun sync() {
        if (closed) return
        val current = context()
        if (selecting) {
            // While select runs, a lost permission or owner change is only flagged here; settle
            // checks the flag afterwards.
            if (!current.allowed || current.owner != bound.owner) interrupted = true
            return
        }
        val previous = bound
        bound = current
        // Any change drops a drag that started from the old snapshot.
        if (current != previous || !current.allowed) dragging = null
        if (current.owner != previous.owner ||
            current.revision != previous.revision ||
            current.index != previous.index ||
            (previous.allowed && !current.allowed)
        ) {
            move(current.index)
        }
    }

    fun beginDrag() {
        sync()
        dragging = bound.takeIf { !closed && it.allowed }
    }

    fun settle(index: Int) {
        if (closed) return
        val begin = dragging
        dragging = null
        if (begin == null) return
        val current = context()
        if (index !in parentRootPages.indices ||
            current != begin ||
            !current.allowed
        ) {
            bound = current
            move(current.index)
            return
        }
        // Dropping on the current page selects nothing and leaves bound as it was.
        if (index == current.index) return
        interrupted = false
        selecting = true
        try {
            select(index)
        } finally {
            selecting = false
        }
        if (closed) return
        // The selection is accepted only if it produced exactly the next revision at the chosen page.
        val result = context()
        bound = result
        if (result.owner != begin.owner ||
            result.revision != begin.revision + 1 ||
            result.index != index ||
            !result.allowed ||
            interrupted
        ) {
            move(result.index)
        }
    }

    fun destroy() {
        closed = true
        dragging = null
    }
}
