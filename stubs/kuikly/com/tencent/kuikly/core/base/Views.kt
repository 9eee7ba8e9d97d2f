/*
 * Stand-in for Tencent Kuikly's declarative views, which no package registry here serves. Written
 * for this project from its callers. A view holds its Attr and Event; a container holds its
 * children. Once a view's subtree is built and its parent is in the renderer, the view goes to the
 * renderer through RenderBridge (createView, setProp, setEvent, insertSubview); views that are not
 * render views (vbind and vforLazy holders) only group their children, which the renderer sees under
 * the nearest render view. Removing a view removes its render views (children first), ends the
 * ownedObservations it owns and runs its renderViewDidRemoved handler.
 */
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.pager.PageData
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.Observation
import com.tencent.kuikly.core.reactive.ReactiveObserver

/** Observations made while a directive (vbind, vforLazy) rebuilds belong to that rebuild. */
object BuildScope {
    internal var current: MutableList<Observation>? = null

    fun <T> collect(into: MutableList<Observation>, block: () -> T): T {
        val previous = current
        current = into
        try {
            return block()
        } finally {
            current = previous
        }
    }

    /** Makes an observation owned by [view] and by the rebuild in progress, and runs it once. */
    fun observe(view: DeclarativeBaseView<*, *>, action: () -> Unit): Observation {
        val observation = ReactiveObserver.observe(action)
        view.ownedObservations.removeAll { it.disposed }
        view.ownedObservations.add(observation)
        current?.add(observation)
        return observation
    }
}

private var nextTag = 1

abstract class DeclarativeBaseView<A : Attr, E : Event> : PagerScope {
    /** The tag that names this view to the renderer; 0 is the pager's root. */
    var nativeRef: Int = nextTag++
        internal set
    var parent: ViewContainer<*, *>? = null
        internal set
    internal var pagerRef: Pager? = null
    internal val ownedObservations = ArrayList<Observation>()
    internal var inRenderer = false
    private var removed = false

    /** A key that tells views built for different content apart; kept for the caller. */
    var key: Any? = null

    var frame: Frame = Frame.zero
        internal set

    val attr: A by lazy { createAttr().also { it.view = this } }
    val event: E by lazy { createEvent().also { it.view = this } }
    val viewAttr: A get() = attr

    abstract fun createAttr(): A
    abstract fun createEvent(): E
    abstract fun viewName(): String
    open fun isRenderView(): Boolean = true

    open fun willInit() {}
    open fun didInit() {}
    open fun didMoveToParentView() {}
    open fun didRemoveFromParentView() {}

    /** The view's attributes; [init] runs again when an observable it read changes. */
    fun attr(init: A.() -> Unit) {
        // A view that has left the tree only takes the props; nothing will show them again.
        if (removed) ReactiveObserver.untracked { attr.init() } else BuildScope.observe(this) { attr.init() }
    }

    fun event(init: E.() -> Unit) {
        ReactiveObserver.untracked { event.init() }
    }

    open fun getPager(): Pager = pagerRef ?: error("view ${viewName()} is not on a page")
    val pager: Pager @JvmName("pagerValue") get() = getPager()
    override val pagerId: String get() = getPager().pagerId
    open val pagerData: PageData get() = getPager().pageData
    open val pageData: PageData get() = getPager().pageData

    /** This view's handle in the renderer, or null when it is not (or no longer) shown. */
    val renderView: DeclarativeBaseView<*, *>? get() = if (inRenderer) this else null

    /** [rect] (in this view) in the coordinates of [toView], or of the page when null. */
    fun convertFrame(rect: Frame, toView: ViewContainer<*, *>?): Frame {
        var x = rect.x
        var y = rect.y
        var current: DeclarativeBaseView<*, *>? = this
        while (current != null && current !== toView) {
            val p = current.parent ?: break
            if (current.isRenderView()) {
                x += current.frame.x
                y += current.frame.y
            }
            current = p
        }
        return Frame(x, y, rect.width, rect.height)
    }

    /** Applies [attrBlock] with the renderer told to animate the change by [animation]. */
    fun animateToAttr(animation: Animation, completion: ((Boolean) -> Unit)? = null, attrBlock: A.() -> Unit) {
        attr.setPropValue("animation", animation.toString())
        ReactiveObserver.untracked { attr.attrBlock() }
        attr.setPropValue("animation", null)
        if (completion != null) {
            val ms = ((animation.duration + animation.delay) * 1000f).toInt()
            com.tencent.kuikly.core.timer.setTimeout(pagerId, ms) { completion(true) }
        }
    }

    /** Moves the screen reader's focus to this view ("accessibilityFocus" method). */
    fun accessibilityFocus() = callRenderViewMethod("accessibilityFocus")

    enum class ImageType(val value: String) { FILE("file") }

    /**
     * Asks the renderer for a picture of this view ("toImage" method, {"type","sampleSize"});
     * [callback] gets the answer as JSON ({"code": 0, "data": ...} on success), or null.
     */
    fun toImage(type: ImageType, sampleSize: Int = 1, callback: (com.tencent.kuikly.core.nvi.serialization.json.JSONObject?) -> Unit) {
        if (!inRenderer) {
            callback(null)
            return
        }
        callRenderViewMethod("toImage", org.json.JSONObject().put("type", type.value).put("sampleSize", sampleSize).toString()) {
            callback(com.tencent.kuikly.core.module.Module.toJSONObject(it))
        }
    }

    /** Calls [method] on the view in the renderer. */
    fun callRenderViewMethod(method: String, params: String? = null, callback: ((Any?) -> Unit)? = null) {
        if (!inRenderer) return
        getPager().renderBridge?.callViewMethod(nativeRef, method, params, callback?.let { cb -> { result: Any? -> getPager().runOnPage { cb(result) } } })
    }

    /** Sees each renderer report for this view before its handler runs. */
    internal open fun onRendererEvent(name: String, data: Any?) {}

    /** Runs when the view gets a frame (first from its props, then from the renderer). */
    internal open fun frameChanged() {}

    internal fun sendProp(key: String, value: Any?) {
        if (!inRenderer || !isRenderView()) return
        getPager().renderBridge?.setProp(nativeRef, key, propValue(value))
    }

    internal fun sendEvent(name: String) {
        if (!inRenderer || !isRenderView()) return
        getPager().renderBridge?.setEvent(nativeRef, name)
    }

    /** The nearest render view above this one (the pager at the top). */
    internal fun renderParent(): DeclarativeBaseView<*, *>? {
        var p = parent
        while (p != null && !p.isRenderView() && p !is Pager) p = p.parent
        return p
    }

    internal open fun mount(created: MutableList<DeclarativeBaseView<*, *>>) {
        if (inRenderer) return
        val pager = getPager()
        val renderBridge = pager.renderBridge
        inRenderer = true
        pager.register(this)
        if (isRenderView()) {
            renderBridge?.createView(nativeRef, viewName())
            attr.props.forEach { (k, v) -> renderBridge?.setProp(nativeRef, k, propValue(v)) }
            event.handlers.keys.forEach { renderBridge?.setEvent(nativeRef, it) }
            // Every view's frame is wanted (frame, convertFrame), handler or not.
            if (!event.hasHandler(Event.LAYOUT_FRAME_DID_CHANGE)) renderBridge?.setEvent(nativeRef, Event.LAYOUT_FRAME_DID_CHANGE)
            val renderParent = renderParent()
            if (renderParent != null) renderBridge?.insertSubview(renderParent.nativeRef, nativeRef, renderIndexIn(renderParent))
        }
        created.add(this)
    }

    internal open fun unmount() {
        ownedObservations.forEach { it.dispose() }
        ownedObservations.clear()
        if (inRenderer) {
            val pager = getPager()
            if (isRenderView()) pager.renderBridge?.removeView(nativeRef)
            inRenderer = false
            pager.unregister(this)
        }
        if (!removed) {
            removed = true
            event.onFireEvent(Event.RENDER_VIEW_DID_REMOVED, null)
        }
    }

    /** Where this view stands among the shown render views under [renderParent]. */
    private fun renderIndexIn(renderParent: DeclarativeBaseView<*, *>): Int {
        var index = 0
        fun walk(container: ViewContainer<*, *>): Boolean {
            for (child in container.children) {
                if (child === this) return true
                if (!child.inRenderer) continue
                if (child.isRenderView()) index++ else if (child is ViewContainer<*, *> && walk(child)) return true
            }
            return false
        }
        if (renderParent is ViewContainer<*, *>) walk(renderParent)
        return index
    }

    /** The width and height props as a frame, the view's frame until the renderer reports one. */
    internal fun propFrame(): Frame = Frame(0f, 0f, (attr.props["width"] as? Number)?.toFloat() ?: 0f, (attr.props["height"] as? Number)?.toFloat() ?: 0f)

    companion object {
        internal fun propValue(value: Any?): Any? = when (value) {
            null, is String, is Boolean, is Number -> value
            is Enum<*> -> value.name
            else -> value.toString()
        }
    }
}

abstract class ViewContainer<A : ContainerAttr, E : Event> : DeclarativeBaseView<A, E>() {
    val children = ArrayList<DeclarativeBaseView<*, *>>()

    /** Adds [child] at the end (or at [index]), builds it with [init] and shows it if this view is shown. */
    fun <T : DeclarativeBaseView<*, *>> addChild(child: T, init: T.() -> Unit, index: Int = -1): T {
        child.parent = this
        child.pagerRef = getPager()
        if (index < 0 || index > children.size) children.add(child) else children.add(index, child)
        child.willInit()
        ReactiveObserver.untracked { child.init() }
        child.didInit()
        child.didMoveToParentView()
        if (inRenderer) getPager().mountSubtree(child)
        return child
    }

    fun <T : DeclarativeBaseView<*, *>> addChild(child: T, init: T.() -> Unit) = addChild(child, init, -1)

    fun removeChild(child: DeclarativeBaseView<*, *>) {
        if (!children.remove(child)) return
        unmountSubtree(child)
        child.didRemoveFromParentView()
        child.parent = null
    }

    fun removeAllChildren() {
        children.toList().forEach { removeChild(it) }
    }

    internal fun unmountSubtree(view: DeclarativeBaseView<*, *>) {
        if (view is ViewContainer<*, *>) view.children.toList().forEach { unmountSubtree(it) }
        view.unmount()
    }

    /** Makes a view through the creator the page registered under [name], else with [default]. */
    fun <T : DeclarativeBaseView<*, *>> createViewFromRegister(name: String, default: () -> T): T {
        @Suppress("UNCHECKED_CAST")
        return (getPager().createRegisteredView(name) as? T) ?: default()
    }
}
