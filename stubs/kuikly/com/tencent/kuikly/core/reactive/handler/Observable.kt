/*
 * Stand-in for Tencent Kuikly's observable properties, which no package registry here serves.
 * Written for this project from its callers: `var x by observable(init)` reads record the running
 * observation, writes of a different value re-run the observations that read it.
 */
package com.tencent.kuikly.core.reactive.handler

import com.tencent.kuikly.core.reactive.ObservableSource
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.changedValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ObservableProperty<T>(private var value: T) : ObservableSource(), ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        read()
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val old = this.value
        this.value = value
        if (changedValue(old, value)) changed()
    }
}

fun <T> observable(init: T): ReadWriteProperty<Any?, T> = ObservableProperty(init)

@Suppress("UNUSED_PARAMETER")
fun <T> observable(mode: ObservableThreadSafetyMode, init: T): ReadWriteProperty<Any?, T> = ObservableProperty(init)
