/*
 * Stand-in for Tencent Kuikly's Pager, which no package registry here serves. Written for this
 * project from its callers. A Pager is the page's root view (tag 0, the renderer's host view): it
 * holds the page data, the page's modules (createExternalModules) and the view creators the page
 * registers, builds its body() when started by PagerHost, and runs the lifecycle calls the app
 * overrides (created, viewDidLoad, pageDidAppear, pageDidDisappear, pageWillDestroy,
 * onReceivePagerEvent).
 */
package com.tencent.kuikly.core.pager

import android.os.Handler
import android.os.Looper
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.manager.RenderBridge
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ReactiveObserver

/** What the page was opened with: its size in points, the density and the launch params. */
class PageData {
    var pageViewWidth: Float by com.tencent.kuikly.core.reactive.handler.observable(0f)
        internal set
    var pageViewHeight: Float by com.tencent.kuikly.core.reactive.handler.observable(0f)
        internal set
    var density: Float = 1f
        internal set
    var params: JSONObject = JSONObject()
        internal set

    /** Reads the fields the host passes: pageViewWidth, pageViewHeight, density, param. */
    internal fun update(data: JSONObject) {
        if (data.has("pageViewWidth")) pageViewWidth = data.optDouble("pageViewWidth").toFloat()
        if (data.has("pageViewHeight")) pageViewHeight = data.optDouble("pageViewHeight").toFloat()
        if (data.has("density")) density = data.optDouble("density", 1.0).toFloat()
        data.optJSONObject("param")?.let { params = it }
    }
}

interface IViewCreator {
    fun createView(): DeclarativeBaseView<*, *>
}

abstract class Pager : ViewContainer<ContainerAttr, Event>() {
    private val data = PageData()
    override val pageData: PageData get() = data
    override val pagerData: PageData get() = data
    override val pagerId: String get() = pagerIdValue
    private var pagerIdValue: String = ""
    internal var renderBridge: RenderBridge? = null
    private var modules: Map<String, Module>? = null
    private val viewCreators = HashMap<String, IViewCreator>()
    private val views = HashMap<Int, DeclarativeBaseView<*, *>>()
    internal var pageDestroyed = false
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    init {
        nativeRef = 0
    }

    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
    override fun viewName() = "Pager"
    override fun getPager(): Pager = this

    abstract fun body(): ViewBuilder

    open fun created() {}
    open fun viewDidLoad() {}
    open fun viewDidLayout() {}
    open fun pageDidAppear() {}
    open fun pageDidDisappear() {}
    open fun pageWillDestroy() {}
    open fun onReceivePagerEvent(pagerEvent: String, eventData: JSONObject) {}

    /** The modules this page reaches by name through acquireModule. */
    open fun createExternalModules(): Map<String, Module>? = null

    @Suppress("UNCHECKED_CAST")
    fun <T> acquireModule(name: String): T {
        val all = modules ?: (createExternalModules() ?: emptyMap()).also { found ->
            found.values.forEach { it.pager = this }
            modules = found
        }
        return (all[name] ?: error("no module $name on this page")) as T
    }

    /** Makes views under [viewName] (the name a DSL function asks for) with [creator]. */
    fun registerViewCreator(viewName: String, creator: IViewCreator) {
        viewCreators[viewName] = creator
    }

    internal fun createRegisteredView(name: String): DeclarativeBaseView<*, *>? = viewCreators[name]?.createView()

    internal fun register(view: DeclarativeBaseView<*, *>) {
        views[view.nativeRef] = view
    }

    internal fun unregister(view: DeclarativeBaseView<*, *>) {
        views.remove(view.nativeRef)
    }

    /** Runs [block] as page work: on the main thread, with observable changes applied at its end. */
    fun runOnPage(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) ReactiveObserver.batch(block)
        else mainHandler.post { ReactiveObserver.batch(block) }
    }

    internal fun postDelayed(delayMs: Long, block: () -> Unit) {
        mainHandler.postDelayed({ if (!pageDestroyed) ReactiveObserver.batch(block) }, delayMs.coerceAtLeast(0))
    }

    internal fun bridgeOrNull(): RenderBridge? = renderBridge

    /**
     * Shows [view]'s subtree in the renderer, then gives each new view whose props fix its size
     * (width and height) that frame, and didAppear. Other frames come from the renderer's layout.
     */
    internal fun mountSubtree(view: DeclarativeBaseView<*, *>) {
        val created = ArrayList<DeclarativeBaseView<*, *>>()
        fun walk(v: DeclarativeBaseView<*, *>) {
            v.mount(created)
            if (v is ViewContainer<*, *>) v.children.toList().forEach { walk(it) }
        }
        walk(view)
        created.forEach {
            if (it.inRenderer) {
                if (it.frame == Frame.zero) it.frame = it.propFrame()
                it.frameChanged()
                if (it.frame.width > 0f && it.frame.height > 0f) it.event.onFireEvent(Event.LAYOUT_FRAME_DID_CHANGE, it.frame)
                it.event.onFireEvent(Event.DID_APPEAR, null)
            }
        }
    }

    /** Starts the page: lifecycle, then the root's props and the body's views through [renderBridge]. */
    internal fun start(pageId: String, data: JSONObject, renderBridge: RenderBridge) {
        pagerIdValue = pageId
        this.renderBridge = renderBridge
        pagerRef = this
        pageData.update(data)
        frame = Frame(0f, 0f, pageData.pageViewWidth, pageData.pageViewHeight)
        ReactiveObserver.batch {
            created()
            inRenderer = true
            register(this)
            attr.props.forEach { (k, v) -> renderBridge.setProp(0, k, propValueOf(v)) }
            event.handlers.keys.forEach { renderBridge.setEvent(0, it) }
            val builder = body()
            ReactiveObserver.untracked { builder(this) }
            viewDidLoad()
            event.onFireEvent(Event.LAYOUT_FRAME_DID_CHANGE, frame)
            viewDidLayout()
        }
    }

    /** Ends the page: pageWillDestroy, then every view leaves the tree. */
    internal fun destroy() {
        if (pageDestroyed) return
        ReactiveObserver.batch {
            pageWillDestroy()
            pageDestroyed = true
            children.toList().forEach { removeChild(it) }
        }
        PagerManager.remove(this)
    }

    internal fun fireViewEvent(tag: Int, name: String, data: Any?) {
        val view = views[tag] ?: return
        ReactiveObserver.batch {
            if (name == Event.LAYOUT_FRAME_DID_CHANGE) {
                val json = data as? JSONObject
                if (json != null) view.frame = Frame(
                    json.optDouble("x").toFloat(), json.optDouble("y").toFloat(),
                    json.optDouble("width").toFloat(), json.optDouble("height").toFloat()
                )
                view.frameChanged()
                view.event.onFireEvent(name, view.frame)
            } else {
                view.onRendererEvent(name, data)
                view.event.onFireEvent(name, data)
            }
        }
    }

    /**
     * A host event: "rootViewSizeDidChanged" (data {"width","height"}) changes the page size; the
     * lifecycle events "pageDidAppear"/"onResume", "pageDidDisappear"/"onPause" run those
     * callbacks; every event then reaches onReceivePagerEvent.
     */
    internal fun firePagerEvent(name: String, data: JSONObject) {
        ReactiveObserver.batch {
            when (name) {
                "rootViewSizeDidChanged" -> {
                    if (data.has("width")) pageData.pageViewWidth = data.optDouble("width").toFloat()
                    if (data.has("height")) pageData.pageViewHeight = data.optDouble("height").toFloat()
                    frame = Frame(0f, 0f, pageData.pageViewWidth, pageData.pageViewHeight)
                    event.onFireEvent(Event.LAYOUT_FRAME_DID_CHANGE, frame)
                }
                "pageDidAppear", "onResume" -> pageDidAppear()
                "pageDidDisappear", "onPause" -> pageDidDisappear()
            }
            onReceivePagerEvent(name, data)
        }
    }

    private fun propValueOf(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Number -> value
        is Enum<*> -> value.name
        else -> value.toString()
    }
}

/** The pagers that are running, by pager id, for the timers. */
object PagerManager {
    private val pagers = HashMap<String, Pager>()
    private var counter = 0

    internal fun add(pager: Pager): String {
        val id = (++counter).toString()
        pagers[id] = pager
        return id
    }

    internal fun remove(pager: Pager) {
        pagers.remove(pager.pagerId)
    }

    fun getPager(pagerId: String): Pager? = pagers[pagerId]
}
