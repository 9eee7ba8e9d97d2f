/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.exception

/** Where a page exception was caught: while the page was built, or while it handled an update. */
enum class ErrorReason {
    INITIALIZE,
    UPDATE,
}
