/*
 * Sets up the guide's page list so that the list and each page are exactly the layout's content
 * width, starting at page 0.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.PageListAttr

internal class FirstRunPageListConfigurer(
    private val layout: FirstRunGuideLayout,
    private val pages: List<Triple<List<String>, String, String>>
) : (PageListAttr) -> Unit {
    override fun invoke(pageList: PageListAttr) {
        val contentWidth = layout.contentWidth
        pageList.flex(1f)
        pageList.width(contentWidth)
        pageList.pageDirection(true)
        pageList.pageItemWidth(contentWidth)
        pageList.defaultPageIndex(0)
        pageList.keepItemAlive(true)
        // Together with keepItemAlive, a limit equal to the page count keeps every page built once
        // it has been created.
        pageList.offscreenPageLimit(pages.size)
    }
}
