/*
 * Stand-in for Tencent Kuikly's timers, which no package registry here serves. Written for this
 * project from its callers: setTimeout runs a callback on the page's (main) thread after a delay in
 * milliseconds, as page work (observable changes applied at its end), and not once the page is
 * destroyed. It returns an id for clearTimeout.
 */
package com.tencent.kuikly.core.timer

import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.pager.PagerManager

private val timers = HashMap<String, Runnable>()
private var timerCounter = 0

fun setTimeout(pagerId: String, timeout: Int, callback: () -> Unit): String {
    val pager = PagerManager.getPager(pagerId) ?: return ""
    val id = "timer-${++timerCounter}"
    timers[id] = pager.postDelayed(timeout.toLong()) {
        timers.remove(id)
        callback()
    }
    return id
}

fun setTimeout(timeout: Int, callback: () -> Unit): String = setTimeout(PagerManager.currentPagerId(), timeout, callback)

fun PagerScope.setTimeout(timeout: Int, callback: () -> Unit): String = setTimeout(pagerId, timeout, callback)

fun clearTimeout(pagerId: String, timeoutRef: String) {
    val runnable = timers.remove(timeoutRef) ?: return
    PagerManager.getPager(pagerId)?.cancelPosted(runnable)
}

fun clearTimeout(timeoutRef: String) = clearTimeout(PagerManager.currentPagerId(), timeoutRef)
