/*
 * Stand-in for Tencent Kuikly's DateTime, which no package registry here serves. Written for this
 * project from its callers: the current time from the system clock.
 */
package com.tencent.kuikly.core.datetime

object DateTime {
    fun currentTimestamp(): Long = System.currentTimeMillis()
    fun nanoTime(): Long = System.nanoTime()
}
