/*
 * Keeps at most one open course menu and binds it to the identity that was current when it opened.
 * The open call copies its arguments into a Request. current() then requires both that this exact
 * Request is still the menu and that the identity has not changed. sync drops a stale menu without
 * notifying anyone. close and choose clear the menu, call changed(), and only then fire the
 * request's callbacks.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame

/** Holds the single open course menu; a menu is only honoured while its owner is still the current identity. */
class LearningCoursePicker(
    private val identity: () -> String?,
    private val selected: (Int) -> Unit,
    private val changed: () -> Unit,
) {
    class Request(
        val owner: String,
        val titles: List<String>,
        val index: Int,
        val anchor: (() -> Frame)?,
        val closeLabel: String,
        val alignToSelection: Boolean,
        val centerOnAnchor: Boolean,
        val disabled: Set<Int>,
        val onDismiss: (() -> Unit)?,
        val onSelect: ((Int) -> Unit)?,
        val catalogGrades: List<CatalogGradePick>,
    )

    var menu: Request? = null
        private set

    /** Opens a menu for at least two titles; an index of -1 means nothing is selected. */
    fun open(
        titles: List<String>,
        index: Int,
        anchor: (() -> Frame)?,
        closeLabel: String,
        alignToSelection: Boolean = false,
        centerOnAnchor: Boolean = false,
        disabled: Set<Int> = emptySet(),
        onDismiss: (() -> Unit)? = null,
        catalogGrades: List<CatalogGradePick> = emptyList(),
        onSelect: ((Int) -> Unit)? = null,
    ) {
        val owner = identity()
        // With three titles the index must lie in -1..2. A null identity or fewer than two titles
        // leaves any existing menu untouched.
        if (owner == null || titles.size < 2 || index !in -1 until titles.size) return
        // The lists and set are copied, so later changes to the caller's collections do not affect
        // an open menu.
        menu = Request(owner, titles.toList(), index, anchor, closeLabel, alignToSelection, centerOnAnchor, disabled.toSet(), onDismiss, onSelect, catalogGrades.toList())
        changed()
    }

    /**
     * Reference equality is used, so a replacement menu with identical contents does not count as
     * current.
     */
    fun current(request: Request) = menu === request && identity() == request.owner

    /**
     * Unlike close, this clears a stale menu without calling changed() or onDismiss.
     */
    fun sync() { menu?.takeUnless(::current)?.let { menu = null } }

    fun close(request: Request? = menu) {
        if (request == null || menu !== request) return
        // This is evaluated before clearing, because current() needs menu to still be this
        // request.
        val active = current(request)
        menu = null
        changed()
        // onDismiss fires only if the owner was still the identity, so a menu orphaned by an
        // identity change closes silently.
        if (active) request.onDismiss?.invoke()
    }

    fun choose(request: Request, index: Int) {
        if (!current(request) || index !in request.titles.indices || index in request.disabled) return
        menu = null
        // A per-request onSelect replaces the shared selected callback. Since invoke returns Unit,
        // the elvis branch runs only when onSelect is null.
        request.onSelect?.invoke(index) ?: selected(index)
        changed()
        // A selection also counts as a dismissal, so onDismiss runs after the choice and after
        // changed().
        request.onDismiss?.invoke()
    }
}
