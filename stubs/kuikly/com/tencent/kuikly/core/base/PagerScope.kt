/*
 * Stand-in for Tencent Kuikly's PagerScope and ViewBuilder, which no package registry here serves.
 * Written for this project from its callers: what belongs to a page (views, attrs, events) knows
 * its pager's id and makes observable properties.
 */
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.ObservableProperty
import kotlin.properties.ReadWriteProperty

typealias ViewBuilder = ViewContainer<*, *>.() -> Unit

interface PagerScope {
    val pagerId: String

    fun <T> observable(init: T): ReadWriteProperty<Any?, T> = ObservableProperty(init)

    @Suppress("UNUSED_PARAMETER")
    fun <T> observable(mode: ObservableThreadSafetyMode, init: T): ReadWriteProperty<Any?, T> = ObservableProperty(init)
}
