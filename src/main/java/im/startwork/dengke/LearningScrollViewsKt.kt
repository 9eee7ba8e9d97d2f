/*
 * Same-named extensions that shadow Kuikly's List, Scroller and PageList builders. Each turns off
 * the native scroll indicator before running the caller's init.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.List as KuiklyList
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.PageList as KuiklyPageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Scroller as KuiklyScroller

// Scrollers drawn without a native scroll indicator.
fun ViewContainer<*, *>.List(init: ListView<*, *>.() -> Unit) = KuiklyList {
    // Runs before init, so any attr settings made in the caller's block come after this one.
    attr { showScrollerIndicator(false) }
    init()
}

fun ViewContainer<*, *>.Scroller(init: ScrollerView<*, *>.() -> Unit) = KuiklyScroller {
    attr { showScrollerIndicator(false) }
    init()
}

fun ViewContainer<*, *>.PageList(init: PageListView<*, *>.() -> Unit) = KuiklyPageList {
    attr { showScrollerIndicator(false) }
    init()
}
