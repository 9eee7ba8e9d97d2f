/*
 * Stand-in for Tencent Kuikly's timers, which no package registry here serves. Written for this
 * project from its callers: setTimeout runs a callback on the page's (main) thread after a delay in
 * milliseconds, as page work (observable changes applied at its end), and not once the page is
 * destroyed. It returns an id for the timer.
 */
package com.tencent.kuikly.core.timer

import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.pager.PagerManager

private var timerCounter = 0

fun setTimeout(pagerId: String, timeout: Int, callback: () -> Unit): String {
    val pager = PagerManager.getPager(pagerId) ?: return ""
    pager.postDelayed(timeout.toLong()) { callback() }
    return "timer-${++timerCounter}"
}

fun PagerScope.setTimeout(timeout: Int, callback: () -> Unit): String = setTimeout(pagerId, timeout, callback)
