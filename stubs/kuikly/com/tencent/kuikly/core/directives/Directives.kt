/*
 * Stand-in for Tencent Kuikly's directives (vbind, vforLazy), which no package
 * registry here serves. Written for this project from its callers. Each directive is a holder view
 * that the renderer never sees: its children stand, for the renderer, under the nearest render
 * view. The directive's value function is observed; when the value it gives changes (by ==), the
 * holder's children are removed and built again by the directive's block.
 */
package com.tencent.kuikly.core.directives

import com.tencent.kuikly.core.base.BuildScope
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.reactive.Observation
import com.tencent.kuikly.core.reactive.ReactiveObserver

/** A holder whose children are built again when its bound value changes. */
open class DirectivesView : ViewContainer<ContainerAttr, Event>() {
    private val rebuildObservations = ArrayList<Observation>()

    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
    override fun viewName() = "DirectivesView"
    override fun isRenderView() = false

    /** Removes the current children and what their last build observed, then runs [build]. */
    internal fun rebuild(build: () -> Unit) {
        rebuildObservations.forEach { it.dispose() }
        rebuildObservations.clear()
        removeAllChildren()
        ReactiveObserver.untracked { BuildScope.collect(rebuildObservations) { build() } }
    }
}

class BindDirectivesView : DirectivesView() {
    override fun viewName() = "BindDirectivesView"
}

private object Unset

/** Builds [creator] into a holder, again each time the value of [bindValue] changes. */
fun ViewContainer<*, *>.vbind(bindValue: () -> Any?, creator: BindDirectivesView.() -> Unit) {
    addChild(BindDirectivesView()) {
        val holder = this
        var last: Any? = Unset
        BuildScope.observe(holder) {
            val value = bindValue()
            if (last === Unset || last != value) {
                last = value
                holder.rebuild { holder.creator() }
            }
        }
    }
}

class ForDirectivesView : DirectivesView() {
    override fun viewName() = "ForDirectivesView"
}

/**
 * Builds [itemCreator] for each item of the list [items] gives, with the item's index and the item
 * count, again when the list changes; [maxLoadItem] (how many items a lazy list shows at first) is
 * kept for the caller, since every item is built here.
 */
fun <T> ViewContainer<*, *>.vforLazy(
    items: () -> List<T>,
    @Suppress("UNUSED_PARAMETER") maxLoadItem: Int = 30,
    itemCreator: ForDirectivesView.(item: T, index: Int, count: Int) -> Unit,
) {
    addChild(ForDirectivesView()) {
        val holder = this
        BuildScope.observe(holder) {
            val list = items().toList()
            holder.rebuild { list.forEachIndexed { index, item -> holder.itemCreator(item, index, list.size) } }
        }
    }
}
