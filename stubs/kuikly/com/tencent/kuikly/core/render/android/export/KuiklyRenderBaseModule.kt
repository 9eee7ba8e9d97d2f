/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.export

/**
 * A native module that the page reaches by name (Module.toNative on the page side). params is the
 * page's argument string; the answer goes to callback, possibly later.
 */
abstract class KuiklyRenderBaseModule {
    open fun call(method: String, params: Any?, callback: ((Any?) -> Unit)?): Any? = null

    open fun onDestroy() {}
}
