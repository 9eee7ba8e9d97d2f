/*
 * Stand-in for Tencent Kuikly's observable list, which no package registry here serves. Written for
 * this project from its callers: a list whose reads record the running observation and whose
 * changes re-run the observations (such as a vforLazy) that read it.
 */
package com.tencent.kuikly.core.reactive.collection

import com.tencent.kuikly.core.reactive.ObservableSource

class ObservableList<T> : AbstractMutableList<T>() {
    private val items = ArrayList<T>()
    val source = ObservableSource()

    override val size: Int
        get() {
            source.read()
            return items.size
        }

    override fun get(index: Int): T {
        source.read()
        return items[index]
    }

    override fun add(index: Int, element: T) {
        items.add(index, element)
        source.changed()
    }

    override fun removeAt(index: Int): T = items.removeAt(index).also { source.changed() }

    override fun set(index: Int, element: T): T = items.set(index, element).also { source.changed() }

    override fun addAll(elements: Collection<T>): Boolean {
        if (elements.isEmpty()) return false
        items.addAll(elements)
        source.changed()
        return true
    }

    override fun clear() {
        if (items.isEmpty()) return
        items.clear()
        source.changed()
    }
}
