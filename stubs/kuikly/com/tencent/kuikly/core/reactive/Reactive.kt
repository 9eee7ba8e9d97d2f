/*
 * Stand-in for Tencent Kuikly's reactive core, which no package registry here serves. Written for
 * this project from its callers alone: an observable property records which running observation
 * (a vbind, a vforLazy, a reactive attr block) read it, and a change re-runs those observations.
 * Changes made while the page handles an event, a timer or a module answer are collected and the
 * observations re-run once at its end, parents before children.
 */
package com.tencent.kuikly.core.reactive

import java.util.TreeMap

enum class ObservableThreadSafetyMode { NONE }

/** One re-runnable piece of work and the observables it read on its last run. */
class Observation internal constructor(private val action: () -> Unit) {
    internal val order = ReactiveObserver.nextOrder()
    internal val sources = LinkedHashSet<ObservableSource>()
    var disposed = false
        private set

    fun run() {
        if (disposed) return
        clearSources()
        ReactiveObserver.track(this, action)
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        clearSources()
        ReactiveObserver.unschedule(this)
    }

    private fun clearSources() {
        sources.forEach { it.observers.remove(this) }
        sources.clear()
    }
}

/** Something observations can depend on: an observable property or an observable list. */
open class ObservableSource {
    internal val observers = LinkedHashSet<Observation>()

    fun read() {
        val current = ReactiveObserver.current ?: return
        if (observers.add(current)) current.sources.add(this)
    }

    fun changed() {
        if (observers.isEmpty()) return
        observers.toList().forEach { ReactiveObserver.schedule(it) }
        ReactiveObserver.flushIfIdle()
    }
}

object ReactiveObserver {
    private var counter = 0L
    internal var current: Observation? = null
    private val pending = TreeMap<Long, Observation>()
    private var depth = 0
    private var flushing = false

    internal fun nextOrder() = ++counter

    /** Makes an observation and runs it for the first time. */
    fun observe(action: () -> Unit): Observation = Observation(action).also { it.run() }

    internal fun track(observation: Observation, action: () -> Unit) {
        val previous = current
        current = observation
        try {
            action()
        } finally {
            current = previous
        }
    }

    /** Runs [block] with no observation recording what it reads. */
    fun <T> untracked(block: () -> T): T {
        val previous = current
        current = null
        try {
            return block()
        } finally {
            current = previous
        }
    }

    /** Runs [block]; observations whose observables it changes re-run once, when it returns. */
    fun <T> batch(block: () -> T): T {
        depth++
        try {
            return block()
        } finally {
            depth--
            if (depth == 0) flush()
        }
    }

    internal fun schedule(observation: Observation) {
        if (!observation.disposed) pending[observation.order] = observation
    }

    internal fun unschedule(observation: Observation) {
        pending.remove(observation.order)
    }

    internal fun flushIfIdle() {
        if (depth == 0 && !flushing) flush()
    }

    fun flush() {
        if (flushing) return
        flushing = true
        depth++
        try {
            var rounds = 0
            while (pending.isNotEmpty() && rounds < 100_000) {
                val next = pending.pollFirstEntry().value
                rounds++
                untracked { next.run() }
            }
        } finally {
            depth--
            flushing = false
        }
    }
}

internal fun changedValue(old: Any?, new: Any?): Boolean {
    if (old === new) return false
    if (old == new && (old == null || old is Number || old is String || old is Boolean || old is Char || old is Enum<*> ||
            old is Pair<*, *> || old is Triple<*, *, *>)) return false
    return true
}
