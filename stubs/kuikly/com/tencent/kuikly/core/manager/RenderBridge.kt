/*
 * Stand-in for Tencent Kuikly, which no package registry here serves: the link between the core
 * (the page's view tree) and the Android renderer. Written for this project from its callers; it is
 * not Kuikly's own protocol.
 */
package com.tencent.kuikly.core.manager

/**
 * What the core asks of a renderer. The core numbers each view with a tag; the pager's root is tag 0
 * ("root"). Values passed to setProp are the attribute values as the DSL stored them (String, Number,
 * Boolean, or a String that the renderer parses, such as a colour in "rgba(...)" form).
 */
interface RenderBridge {
    fun createView(tag: Int, viewName: String)
    fun removeView(tag: Int)
    fun insertSubview(parentTag: Int, childTag: Int, index: Int)
    fun setProp(tag: Int, key: String, value: Any?)
    /** The view's handler for [event] was added; the renderer reports it with [RenderEvents.fireViewEvent]. */
    fun setEvent(tag: Int, event: String)
    fun callViewMethod(tag: Int, method: String, params: String?, callback: ((Any?) -> Unit)?)
    /** A module call from the page (Module.toNative); the answer goes to [callback], possibly later. */
    fun callModule(moduleName: String, method: String, params: String?, callback: ((Any?) -> Unit)?, sync: Boolean): Any?
}

/** What the renderer hands back to the core. */
interface RenderEvents {
    fun fireViewEvent(tag: Int, event: String, data: String?)
    /** The host's size changed, or a lifecycle event such as "onResume", "onPause", "onBack" reached the page. */
    fun onPagerEvent(event: String, data: String?)
    fun destroy()
}

/*
 * The protocol as the core (kcore) drives it. Start a page with
 *     PagerHost.start(pager: Pager, pageData: JSONObject, bridge: RenderBridge): RenderEvents
 * (com.tencent.kuikly.core.manager.PagerHost), on the main thread. pageData holds "pageViewWidth",
 * "pageViewHeight" (points), "density" and "param" (a JSONObject: the launch params the page reads
 * as pagerData.params). Everything the core does runs on the main thread (Looper.getMainLooper());
 * timers are posted there too. The renderer may call
 * RenderEvents and module callbacks from any thread: the core moves them to the main thread.
 *
 * Tree:
 *  - Tag 0 is the pager's root (the renderer's host view). The core never calls createView(0); it
 *    sends setProp/setEvent for tag 0 and inserts top-level views under 0.
 *  - For each new view: createView(tag, viewName), then setProp for each stored prop, setEvent for
 *    each handler, then insertSubview(parentTag, tag, index), then the same for its subviews.
 *    index is the position among the parent's current render subviews.
 *  - A removed subtree gets removeView(tag) for each of its views, children first.
 *  - vbind/vforLazy holders are not sent: their views are inserted under the nearest render view.
 *  - View names: "KRView" (div), "KRTextView" (text), "KRRichTextView" (rich text: its pieces come as
 *    the "spans" prop), "KRTextFieldView" (one-line input), "KRTextAreaView" (multi-line input),
 *    "KRImageView", "KRScrollView", "KRListView" (vertical unless flexDirection "row"),
 *    "KRPageListView" (pages side by side when flexDirection "row"), "KRRefreshView" (pull header),
 *    "KRActivityIndicatorView", "KRSwitchView", "KRSliderView", "KRCanvasView", and the names the
 *    app's own views give (viewName(): "DengkeMath", "DengkeInkCanvas", "DengkeWebPage", ...).
 *
 * Prop values are String, Number (Float/Int), Boolean or null (null: back to the default). Keys:
 *  - layout (no layout engine in the core; the renderer lays out): "width", "height", "minWidth",
 *    "maxWidth", "minHeight", "maxHeight", "flex", "flexDirection" ("row"|"column"), "flexWrap",
 *    "justifyContent"/"alignItems"/"alignSelf" ("center"|"flexStart"|"flexEnd"|"spaceBetween"|
 *    "spaceAround"|"spaceEvenly"|"stretch"), "position" ("absolute"|"relative"), "left", "top",
 *    "right", "bottom", "marginTop/Left/Bottom/Right", "paddingTop/Left/Bottom/Right", "zIndex".
 *  - look: "backgroundColor", "color", "tintColor", "placeholderColor", "selectionColor",
 *    "onColor", "unOnColor", "thumbColor", "progressColor", "trackColor" as "rgba(r,g,b,a)" with
 *    r,g,b 0..255 and a 0..1; "borderRadius" (a number, or "tl,tr,bl,br"); "border",
 *    "borderLeft/Top/Right/Bottom" ("width style rgba(..)", style solid|dashed|dotted);
 *    "boxShadow" ("offsetX offsetY radius rgba(..)"); "backgroundImage"
 *    ("linear-gradient(direction,rgba(..) stop,...)", direction 0 top,1 bottom,2 left,3 right,
 *    4 top-left,5 top-right,6 bottom-left,7 bottom-right); "opacity"; "visibility" (Boolean);
 *    "overflow" (Boolean: clip); "touchEnable" (Boolean); "transform"
 *    ("rotateDeg|scaleX|scaleY|percentX|percentY|offsetX|offsetY|anchorX|anchorY");
 *    "animation" (set to "curve duration delay [repeat]" just before animated props, then null).
 *  - text: "text", "fontSize", "fontWeight" ("400".."900"), "fontFamily", "fontStyle", "lineHeight",
 *    "lineSpacing", "letterSpacing", "numberOfLines" (Int), "textAlign" (left|center|right),
 *    "lineBreakMode", "textDecoration", "textShadow", "textPostProcessor"; rich text "spans": a JSON
 *    array of objects with the same keys per piece (an image piece has "src", "width", "height").
 *  - input: "text", "placeholder", "editable", "autofocus", "maxTextLength", "keyboardType"
 *    (number|password|email|phone), "returnKeyType" (done|next|search|send|go).
 *  - image: "src" (URL, file path or data: URI), "resize" (cover|contain|stretch), "blurRadius".
 *  - scroll: "showScrollerIndicator", "bouncesEnable", "scrollEnabled", "pagingEnabled",
 *    "nestedScroll", "overScrollMode"; page list: "pageItemWidth", "pageItemHeight",
 *    "defaultPageIndex", "keepItemAlive", "offscreenPageLimit"; refresh: "refreshEnable".
 *  - others: "accessibility" (label), "accessibilityRole" (button|text|image|...), "isGrayStyle",
 *    "value" (switch on), "currentProgress" (slider 0..1), "thumbWidth", "thumbHeight",
 *    "drawCommands" (canvas: JSON array of [name, args...], names as CanvasContext's methods), and
 *    the app's own keys passed through setProp (e.g. "dengkeAccessibilityHidden").
 *
 * Events (setEvent names; report with fireViewEvent(tag, name, jsonString)):
 *  - "click", "doubleClick" {"x","y"}; "longPress" {"x","y","pageX","pageY","state": start|move|end};
 *    "pan" {"x","y","pageX","pageY","state": start|move|end}; "touchDown"/"touchMove"/"touchUp"/
 *    "touchCancel" {"x","y","pageX","pageY","pointerId","action","timestamp","touches":[{..}]}.
 *  - inputs: "textDidChange" {"text"}, "inputFocus"/"inputBlur"/"inputReturn" {"text"},
 *    "textLengthBeyondLimit", "keyboardHeightChange" {"height","duration"}.
 *  - scrolling: "scroll", "scrollEnd", "dragBegin", "dragEnd", "willDragEnd" {"offsetX","offsetY",
 *    "contentWidth","contentHeight","viewWidth","viewHeight","isDragging"}; the core registers
 *    "scroll" on every scroller to know its offset. "pageIndexDidChanged" {"index"};
 *    "refreshStateDidChange" {"state": IDLE|PULLING|REFRESHING}; "pullingPercentageChanged"
 *    {"percentage": how far the header is pulled, 1 = its full height}.
 *  - "switchOnChanged" {"value"}; "progressDidChanged" {"value" 0..1}, "beginDragSlider",
 *    "endDragSlider"; "loadSuccess"/"loadFailure" {"src","errorCode"}; "selectStart"/"selectEnd"/
 *    "selectCancel".
 *  - "layoutFrameDidChange" {"x","y","width","height"} (x,y in the parent): asked for on every
 *    view (report it after layout, when the view's frame changes); the core fires it itself once
 *    after creation for a view whose width and height props fix its size, and stores each report
 *    as the view's frame. The core fires "didAppear" once after creation; "renderViewDidRemoved" is core-only.
 *  - custom events of app views (event.register("mathState")): the data JSON reaches the handler
 *    as a JSONObject.
 *
 * View methods (callViewMethod(tag, method, jsonParams, callback)): "focus", "blur", "setText"
 * {"text"}, "getTextInputState" (answer {"text","selectionStart","selectionEnd"}),
 * "setTextInputState", "contentOffset" {"offsetX","offsetY","animated"}, "contentInset"
 * {"top","left","bottom","right","animated"}, "scrollToPageIndex" {"index","animated"},
 * "beginRefresh", "endRefresh", "accessibilityFocus", "toImage" {"type","sampleSize"} (answer
 * {"code":0,"data":..}; type "file": data is the file:// URI of a PNG in the app's cache dir
 * named kr_snapshot_TAG_N.png), "createSelection" {"x","y","type"}, "getSelection" (answer
 * {"content":[..]}), "clearSelection".
 *
 * Pager events (RenderEvents.onPagerEvent(name, jsonString)): "rootViewSizeDidChanged"
 * {"width","height"} changes pageViewWidth/Height; "pageDidAppear" or "onResume" and
 * "pageDidDisappear" or "onPause" run those lifecycle calls; every event, these included, then
 * reaches the page's onReceivePagerEvent(name, data) (e.g. "dengkeSystemBack" {"revision"},
 * "configurationDidChanged"). destroy() runs pageWillDestroy and removes every view.
 *
 * Modules: Module.toNative calls callModule(moduleName, method, params, callback, sync); params is
 * a String (JSON); the callback takes a JSONObject, a JSON String or a Map (anything else, null).
 */
