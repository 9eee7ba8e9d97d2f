/*
 * Renders the parent-side course catalog and a modal sheet for one course. The catalog is a search
 * field, a category strip, and a pull-to-refresh list that splits results into an addable card
 * grid and an already-added grid. Both entry points read all their data from m.parentLibrary and
 * rebuild their dynamic parts inside vbind blocks keyed on the caller's version()/inputVersion()
 * counters, so a library change shows only after the caller bumps a counter. Tap handlers first
 * ask the library whether the surface they were built for is still current: catalogSurfaceCurrent
 * with the identity captured at build time, or catalogCurrent with the sheet's selection. Card
 * rows even out their heights through setters that each card registers and that the row calls
 * after layout.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.abs

/**
 * Builds the catalog page inside the receiver. The version counter drives the category strip and
 * the result list, and inputVersion drives the clear button and the result list. refreshView
 * receives the Refresh header as it is built, before its attributes are set.
 */
fun ViewContainer<*, *>.renderParentCatalogLayout(
    m: LearningController,
    version: () -> Int,
    inputVersion: () -> Int,
    refreshView: (RefreshView) -> Unit,
) {
    // The library, the metrics and the identity are read once per build, so a later page-width
    // change does not reach metrics until this function runs again.
    val library = m.parentLibrary
    val metrics = CatalogMetrics(pager.pageData.pageViewWidth)
    // Every handler below compares against this captured identity, so a closure kept alive from an
    // older build can be told apart from the current catalog.
    val catalogIdentity = library.catalogIdentity

    View {
        attr {
            width(metrics.contentWidth)
            alignSelfCenter()
            flex(1f)
        }

        View {
            attr {
                minHeight(44f)
                borderRadius(16f)
                backgroundColor(Design.parentInk.opacity(0.06f))
                flexDirectionRow()
                alignItemsCenter()
                paddingLeft(14f)
                paddingRight(14f)
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFeklEQVR4nO2Z73HaWBxF768C4887s5ErsFxBRAXBFURUYFzBOhWAKwhbQUgFkSuwPLPfLVcQUYH3vFEyswtPfxGCxJyZM9czyfKurkHAxnSiktNANZwGquE0UA2ngWo4DVTDYAO9vr6GxHsMJLmfHYEKHZkKHSlmkh7MzP18MAz3BqN8ICJJEwzUjUzSChPG+koOimHvMMxHYoEj7JMcZwz1NzkIhr3xY5g7SYH2SybOGWIow51hmJCYY6RhSSTdMlRK7oWdB2KcSNIXHOEhyPGakRLtgZ0GYpxY0mdsyhMuVbxLOTIuLBPwWIGkQAUhxpIusSlTM1uqZww7wQW5YWLV84BL8U7EBeRkYzhjREwwVvERoY4lZ0zJ3jBsDcU/E7GqecGYwol6gDPdUAt8h1UsOXNK9oJhKygaq/5ldUtJdzG9w/kzYo5VTK2nl1urgSgXSfqGZawxolxK7g16hEQi6QzLGFsPz97GA/0o5cYZoY8nnFAq0wDQJxD3NbxEHzmObcdfVpuB3DiR/Lhx3DMnJweDTiMiUflICZ3GZGcMa6FIrPL7zhoDiuTk4NAtUPGx4Qx9XNNtRXai6UDPRCA/VxRIyYNBv5B4RB8Z/S7IThhWwuGxyp89txy+IA8OPWfEHH1MreO7WpOBvhMj3OTFzAIdEXTN5P+clNP1nGyNYSkcOCG+oI9rDl2RR8M++tYNtCBucJMHM4t0hNA5kf9ryT2dZ2Qr6gZ6JgJtM7WOr+l9Q+dY/ntmp5u1oRcOColH9HHOYTl5dNB7RHxHH1f0TsnGVA00I+a4yROHhOTRQveUuMRNbum+IBtTNZB7oBvcpPUhQ0P3O0l/4SafzOxOLagaKJH/Zje2Hr4E7hO6Ryq+N27yYC3fXE4D1VA10DMRaJsLG+gbe1foHhKPuElK9yuyMYZeOOSV2IIDSv+bY4L6vfQv/cs8fi8HHArq99K/9C/z+Jn832su7Nd9iT3R3f1ZY6oGSnS6SZ8GqqNqoAVxg5vccoj7s6OF7nca4IPijJjjJq3fKoeG7o9EiJu0/uVWDRQS7iAf5xyUk0cHvUfEd/RxRe+UbEzpQA4Oy+R/J5var/e/O17MLFBLDEvhsAVxg5skHDYmjw46fyMibXNP5xnZCsNSOGxCfEEf1xy4Io+GffStHMjBoTlxhptkHHhBHg10fSYCbbOm64hsjWElHBrL/5p23HLwgjw49JwRc/QxtY73zNqBHByeyX+zdlxxeEoeDPqFxCP6eDGzQB0xrIUCscqfRTm6kTIdALoFKsYZoY9ruq3ITjQayEGRRP6vHo4UxzbwZyM6jYh/8A/08WAtv1ps0magkEjkv2E7UnS/rUwDQJ9ADIB/oo81RvRxvTpj2BhKRfJ/CfxJjmPbsVQd9AgJ12OEZYythy/VrQZyUC5W+f3oJzPK3ZO9w/k3xALrWNJhSu6EYWsouZT0EavIVHwMWJE7w5kTYo6BmrPzSIadoPBS9SM5ElFU0lfK5mRjOGNEfMBY3E/UjZ1GMuwMFxCr/uX2X1JcYaKCNeVT0j1WSJyhI5I0wRD7oPNIhjvBhUUqLvrnxQ3NGicYq/oZ3Wkkw51hpJBY4Hsckgd0bwgp6Xos1fNIhr1BwQmxwHe4T17QDbMi/wcdlupxJMPeoWSsYqi+X3bu5eSGWaoCzl+qp5EM9wZFJ0Sk4h7xDrvwgitMuCiXjeDspXoYyXAQKBwSkYpPv5EK3M+X6HjCHB2Jip8TLiIlO8GZS+04kuFvza4jGf72NBjpnpFm5BZvYiBHzUg5A52TW7yZgRwVI60ZaERu8aYGcpSM9MlK/kn6zQ3kYKQFEatgUTaO400O1IbTQDWcBqrhNFANp4FqOA1Uw7/Q3D5n8Cma+QAAAABJRU5ErkJggg==",
                18f,
                Design.parentSoft,
            )
            // The Input is built before the clear button, so field is always assigned before that
            // button's click handler can run and read it.
            lateinit var field: InputView
            Input {
                field = this
                attr {
                    flex(1f)
                    height(44f)
                    marginLeft(10f)
                    fontSize(16f)
                    color(Design.parentInk)
                    // The query is only the initial text here, because the Input sits outside any
                    // vbind and is not rebuilt when library.query changes; clearing must therefore
                    // also reset the native field.
                    text(library.query)
                    placeholder("搜索课程、年级或单元")
                    returnKeyTypeDone()
                    accessibility("搜索课程")
                }
                event {
                    textDidChange {
                        // Each keystroke goes to library.search only while the captured identity
                        // is still current, so edits reaching a stale layout are dropped.
                        if (library.catalogSurfaceCurrent(catalogIdentity)) {
                            library.search(it.text)
                        }
                    }
                }
            }
            // The clear button is rebuilt only when inputVersion() changes, and it appears only if
            // the query was non-empty at that rebuild.
            vbind({ inputVersion() }) {
                if (library.query.isNotEmpty()) {
                    View {
                        attr {
                            minWidth(28f)
                            minHeight(44f)
                            allCenter()
                            accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility("清除搜索")
                        }
                        View {
                            attr {
                                size(18f, 18f)
                                borderRadius(9f)
                                backgroundColor(Design.parentSoft.opacity(0.4f))
                                allCenter()
                            }
                            symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC",
                                12f,
                                Color.WHITE,
                            )
                        }
                        event {
                            click {
                                if (library.catalogSurfaceCurrent(catalogIdentity)) {
                                    // Both steps are needed: setText empties the native field,
                                    // which is not bound to the query, and search("") empties the
                                    // library's query.
                                    field.setText("")
                                    library.search("")
                                }
                            }
                        }
                    }
                }
            }
        }

        Scroller {
            attr {
                height(44f)
                flexDirectionRow()
                showScrollerIndicator(false)
            }
            // The chips are rebuilt on each version change, so the selected state and whether "其他"
            // appears track the library after every bump.
            vbind({ version() }) {
                val categories = listOf("全部", "教材同步", "小学", "初中", "高中", "考试", "图解词汇", "其他")
                // Every fixed category stays except "其他", which is kept only if
                // parentCourseCategory maps at least one product from catalogProducts() to it. For
                // example, if every product maps to "小学", seven chips are shown.
                categories.filter { it != "其他" || library.catalogProducts().any { item -> parentCourseCategory(item) == "其他" } }.forEach { category ->
                    View {
                        attr {
                            minHeight(44f)
                            justifyContentCenter()
                            marginRight(8f)
                            accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility("课程分类：$category")
                        }
                        // Selection is plain string equality with library.category, so a category
                        // value outside this list highlights no chip.
                        val selected = library.category == category
                        View {
                            attr {
                                paddingLeft(16f)
                                paddingRight(16f)
                                paddingTop(8f)
                                paddingBottom(8f)
                                borderRadius(24f)
                                backgroundColor(if (selected) Design.parentDeep else Color.WHITE)
                            }
                            systemText(category, 14f, if (selected) Color.WHITE else Design.parentSoft, true)
                        }
                        event {
                            click {
                                if (library.catalogSurfaceCurrent(catalogIdentity)) {
                                    // The keyboard is dismissed before filtering, so a tap on a
                                    // chip while typing also ends the edit.
                                    m.dismissParentKeyboard()
                                    library.filter(category)
                                }
                            }
                        }
                    }
                }
            }
        }

        List {
            attr {
                flex(1f)
            }
            Refresh {
                // The caller receives the Refresh view before its attributes are set.
                refreshView(this)
                attr {
                    height(52f)
                    allCenter()
                }
                systemText("下拉刷新", 13f, Design.parentSoft)
                event {
                    refreshStateDidChange {
                        // Only the transition into REFRESHING starts a catalog refresh. Other
                        // state changes are ignored.
                        if (it == RefreshViewState.REFRESHING) {
                            library.catalogRefresh()
                            // While a load is still running, the refresh indicator stays visible.
                            if (!library.loading) endRefresh()
                        }
                    }
                }
            }
            View {
                attr {
                    paddingTop(8f)
                    paddingBottom(24f)
                }
                // Joining both counters into one string, for example "3|7", means that a bump of
                // either counter rebuilds the whole result section.
                vbind({ "${version()}|${inputVersion()}" }) {
                    // Every count, split and empty check below works on this one snapshot of
                    // catalogResults().
                    val rendered = library.catalogResults()
                    // Making a course of one's own starts from the add page and from 我制作的课程 (its back returns to either).
                    if ((m.parent.page == "parentAddCourse" || library.ownCoursesVisible) && m.appConfiguration.parentAuthorEnabled) {
                        // The action is enabled by library.canChange. Its tap starts the author
                        // flow and then calls m.parentChanged().
                        parentAction("自己制作课程", library.canChange) { library.author.startMaking(); m.parentChanged() }
                    }
                    // The spinner appears only when loading && !ready, that is on the first load.
                    // A reload after the catalog is ready keeps the old results on screen instead.
                    if (library.loading && !library.ready) {
                        View {
                            attr { padding(16f); allCenter() }
                            ActivityIndicator { attr { isGrayStyle(true) } }
                            systemText("正在加载课程…", 13f, Design.parentSoft)
                        }
                    }
                    // Because && binds tighter than ||, this reads as "a save is pending, or there
                    // is a notice that does not start with 已添加课程", so a plain add-success notice
                    // alone does not show the status block.
                    if (library.pending != null || library.notice.isNotEmpty() && !library.notice.startsWith("已添加课程")) renderParentLibraryStatus(m)
                    // The same predicate splits the snapshot twice, so each rendered entry falls
                    // in exactly one of available or added, provided catalogInAddedSection gives
                    // the same answer on both calls.
                    val available = rendered.filterNot(library::catalogInAddedSection)
                    val added = rendered.filter(library::catalogInAddedSection)
                    if (library.publicBanks.loading) {
                        parentCopy("正在加载单词课程…", 13f)
                    }
                    renderPublicBankNotice(m)
                    // The empty state waits until neither the library nor the public banks are
                    // loading, so an empty list during a fetch is not reported as "no courses".
                    if (rendered.isEmpty() && !library.loading && !library.publicBanks.loading) {
                        catalogEmpty(library)
                    }
                    if (available.isNotEmpty()) {
                        // The heading's free badge shows only when every addable entry has access
                        // "free". Since this runs only on a non-empty list, all() cannot be
                        // vacuously true here.
                        val freeOnly = available.all { it.optString("access") == "free" }
                        catalogHeading("可添加", available.size, freeOnly)
                        // Cards are laid out in rows of metrics.columns, and the last row may be
                        // short. For example, 5 entries in 2 columns give rows of 2, 2 and 1.
                        available.chunked(metrics.columns).forEach { row ->
                            View {
                                attr {
                                    flexDirectionRow()
                                    alignItemsStretch()
                                    marginBottom(metrics.gap)
                                }
                                // These two values belong to one row: the tallest height applied
                                // so far, and one height setter per card collected through the fit
                                // callback of catalogCard.
                                var cardHeight = 0f
                                val balanceHeights = mutableListOf<(Float) -> Unit>()
                                // Only the first card in a row gets no left gap, so n cards take n
                                // widths plus n-1 gaps.
                                row.forEachIndexed { index, product ->
                                    catalogCard(
                                        m = m,
                                        entry = product,
                                        identity = catalogIdentity,
                                        cardWidth = metrics.cardWidth,
                                        gap = if (index > 0) metrics.gap else 0f,
                                    ) { balanceHeights.add(it) }
                                }
                                event {
                                    layoutFrameDidChange {
                                        // Heights only grow. When the row's laid-out height beats
                                        // the applied height by more than 0.1, every card is set
                                        // to it; the tolerance stops the relayout caused by those
                                        // setters from firing again. For example, cards measuring
                                        // 180 and 210 make the row report 210, so both are set to
                                        // 210, and the next report of 210 is not above 210.1.
                                        // Single-column layouts skip this step.
                                        if (metrics.columns > 1 && it.height > cardHeight + 0.1f) {
                                            cardHeight = it.height
                                            balanceHeights.forEach { apply -> apply(cardHeight) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (added.isNotEmpty()) {
                        // The 20pt spacer separates the two sections only when both are present.
                        if (available.isNotEmpty()) View { attr { height(20f) } }
                        catalogHeading("已添加", added.size)
                        // The mint background shows through the 1pt margins between white rows and
                        // cells, which draws the divider lines of the added grid.
                        View {
                            attr {
                                borderRadius(22f)
                                overflow(true)
                                backgroundColor(Design.parentMintSoft)
                            }
                            // Rows after the first get a 1pt top margin and cells after the first
                            // get a 1pt left margin. Those gaps are the visible grid lines.
                            added.chunked(metrics.columns).forEachIndexed { index, row ->
                                View {
                                    attr {
                                        flexDirectionRow()
                                        alignItemsStretch()
                                        if (index > 0) marginTop(1f)
                                    }
                                    row.forEachIndexed { column, product ->
                                        View {
                                            attr {
                                                flex(1f)
                                                flexDirectionRow()
                                                alignItemsStretch()
                                                if (column > 0) marginLeft(1f)
                                            }
                                            catalogJoinedRow(m, product, catalogIdentity)
                                        }
                                    }
                                    // A short last row gets one white flex filler, so the mint
                                    // background does not show as an empty block. For example, 3
                                    // added entries in 2 columns leave the second row with one
                                    // entry and one filler.
                                    if (row.size < metrics.columns) {
                                        View {
                                            attr {
                                                flex(1f)
                                                marginLeft(1f)
                                                backgroundColor(Color.WHITE)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a section heading with the title, the entry count, and a "免费" badge only when free is
 * true. The added section never passes free, so the badge appears only on the addable heading.
 */
private fun ViewContainer<*, *>.catalogHeading(
    title: String,
    count: Int,
    free: Boolean = false,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingTop(12f)
            paddingBottom(12f)
        }
        systemText(title, 17f, Design.parentInk, true)
        View { attr { marginLeft(8f) }; systemText("$count", 13f, Design.parentFaint, true) }
        if (free) View {
            attr { marginLeft(8f); paddingLeft(8f); paddingRight(8f); paddingTop(1f); paddingBottom(1f); borderRadius(16f); backgroundColor(Design.sunSoft) }
            systemText("免费", 11f, Design.sunInk, true)
        }
    }
}

/**
 * Shows the empty state. The headline picks, in order: not ready means the catalog could not be
 * read; an empty query with category "全部" means nothing is addable; anything else means the search
 * found nothing. A reload action appears only when not ready and is disabled while loading.
 */
private fun ViewContainer<*, *>.catalogEmpty(library: LearningParentLibrary) {
    View {
        attr {
            alignItemsCenter()
            paddingTop(64f)
        }
        View {
            attr {
                size(56f, 56f)
                borderRadius(20f)
                backgroundColor(Color.WHITE)
                allCenter()
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFeklEQVR4nO2Z73HaWBxF768C4887s5ErsFxBRAXBFURUYFzBOhWAKwhbQUgFkSuwPLPfLVcQUYH3vFEyswtPfxGCxJyZM9czyfKurkHAxnSiktNANZwGquE0UA2ngWo4DVTDYAO9vr6GxHsMJLmfHYEKHZkKHSlmkh7MzP18MAz3BqN8ICJJEwzUjUzSChPG+koOimHvMMxHYoEj7JMcZwz1NzkIhr3xY5g7SYH2SybOGWIow51hmJCYY6RhSSTdMlRK7oWdB2KcSNIXHOEhyPGakRLtgZ0GYpxY0mdsyhMuVbxLOTIuLBPwWIGkQAUhxpIusSlTM1uqZww7wQW5YWLV84BL8U7EBeRkYzhjREwwVvERoY4lZ0zJ3jBsDcU/E7GqecGYwol6gDPdUAt8h1UsOXNK9oJhKygaq/5ldUtJdzG9w/kzYo5VTK2nl1urgSgXSfqGZawxolxK7g16hEQi6QzLGFsPz97GA/0o5cYZoY8nnFAq0wDQJxD3NbxEHzmObcdfVpuB3DiR/Lhx3DMnJweDTiMiUflICZ3GZGcMa6FIrPL7zhoDiuTk4NAtUPGx4Qx9XNNtRXai6UDPRCA/VxRIyYNBv5B4RB8Z/S7IThhWwuGxyp89txy+IA8OPWfEHH1MreO7WpOBvhMj3OTFzAIdEXTN5P+clNP1nGyNYSkcOCG+oI9rDl2RR8M++tYNtCBucJMHM4t0hNA5kf9ryT2dZ2Qr6gZ6JgJtM7WOr+l9Q+dY/ntmp5u1oRcOColH9HHOYTl5dNB7RHxHH1f0TsnGVA00I+a4yROHhOTRQveUuMRNbum+IBtTNZB7oBvcpPUhQ0P3O0l/4SafzOxOLagaKJH/Zje2Hr4E7hO6Ryq+N27yYC3fXE4D1VA10DMRaJsLG+gbe1foHhKPuElK9yuyMYZeOOSV2IIDSv+bY4L6vfQv/cs8fi8HHArq99K/9C/z+Jn832su7Nd9iT3R3f1ZY6oGSnS6SZ8GqqNqoAVxg5vccoj7s6OF7nca4IPijJjjJq3fKoeG7o9EiJu0/uVWDRQS7iAf5xyUk0cHvUfEd/RxRe+UbEzpQA4Oy+R/J5var/e/O17MLFBLDEvhsAVxg5skHDYmjw46fyMibXNP5xnZCsNSOGxCfEEf1xy4Io+GffStHMjBoTlxhptkHHhBHg10fSYCbbOm64hsjWElHBrL/5p23HLwgjw49JwRc/QxtY73zNqBHByeyX+zdlxxeEoeDPqFxCP6eDGzQB0xrIUCscqfRTm6kTIdALoFKsYZoY9ruq3ITjQayEGRRP6vHo4UxzbwZyM6jYh/8A/08WAtv1ps0magkEjkv2E7UnS/rUwDQJ9ADIB/oo81RvRxvTpj2BhKRfJ/CfxJjmPbsVQd9AgJ12OEZYythy/VrQZyUC5W+f3oJzPK3ZO9w/k3xALrWNJhSu6EYWsouZT0EavIVHwMWJE7w5kTYo6BmrPzSIadoPBS9SM5ElFU0lfK5mRjOGNEfMBY3E/UjZ1GMuwMFxCr/uX2X1JcYaKCNeVT0j1WSJyhI5I0wRD7oPNIhjvBhUUqLvrnxQ3NGicYq/oZ3Wkkw51hpJBY4Hsckgd0bwgp6Xos1fNIhr1BwQmxwHe4T17QDbMi/wcdlupxJMPeoWSsYqi+X3bu5eSGWaoCzl+qp5EM9wZFJ0Sk4h7xDrvwgitMuCiXjeDspXoYyXAQKBwSkYpPv5EK3M+X6HjCHB2Jip8TLiIlO8GZS+04kuFvza4jGf72NBjpnpFm5BZvYiBHzUg5A52TW7yZgRwVI60ZaERu8aYGcpSM9MlK/kn6zQ3kYKQFEatgUTaO400O1IbTQDWcBqrhNFANp4FqOA1Uw7/Q3D5n8Cma+QAAAABJRU5ErkJggg==",
                24f,
                Design.parentFaint,
            )
        }
        View {
            attr { marginTop(16f) }
            systemText(
                if (!library.ready) "课程暂时无法读取"
                else if (library.query.isEmpty() && library.category == "全部") "暂时没有可添加的课程"
                else "没有找到相关课程",
                15f,
                Design.parentInk,
                true,
            )
        }
        View {
            attr { marginTop(4f) }
            systemText("换个关键词，或切换分类试试", 13f, Design.parentSoft)
        }
        if (!library.ready) {
            parentAction("重新加载", !library.loading) { library.catalogRefresh() }
        }
    }
}

/**
 * Renders the entry's catalogTags as wrapping chips. Cards show at most the first three, while the
 * sheet passes true and shows them all.
 */
private fun ViewContainer<*, *>.catalogTagsView(entry: JSONObject, sheet: Boolean = false) {
    View {
        attr {
            flexDirectionRow()
            flexWrapWrap()
            alignItemsCenter()
        }
        catalogTags(entry).take(if (sheet) Int.MAX_VALUE else 3).forEach { tag ->
            View {
                attr {
                    marginRight(6f)
                    marginBottom(6f)
                    paddingLeft(8f)
                    paddingRight(8f)
                    paddingTop(4f)
                    paddingBottom(4f)
                    borderRadius(12f)
                    backgroundColor(Design.parentMintSoft)
                }
                systemText(tag, 11f, Design.parentSoft, true)
            }
        }
    }
}

/**
 * Builds one addable card. fit hands the caller a setter that applies a height to this card, and
 * the row calls it later to even out card heights. Tapping the upper block opens the course sheet
 * through catalogShow(id), and the join button calls catalogAdd(id). Both paths first recheck the
 * identity the card was built with.
 */
private fun ViewContainer<*, *>.catalogCard(
    m: LearningController,
    entry: JSONObject,
    identity: String,
    cardWidth: Float,
    gap: Float,
    fit: ((Float) -> Unit) -> Unit,
) {
    // The id is read once and captured by both tap handlers, so they act on the entry this card
    // was built from.
    val id = entry.optString("id")
    View {
        // Lets the row stretch every card to the tallest one.
        fit { cardHeight -> attr { height(cardHeight) } }
        attr {
            width(cardWidth)
            marginLeft(gap)
            padding(16f)
            borderRadius(24f)
            backgroundColor(Color.WHITE)
        }
        View {
            attr {
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility("课程介绍：" + parentCourseTitle(entry))
            }
            catalogIdentity(entry)
            // The description block is skipped when the entry has no description string. When
            // shown, it is clipped to two lines.
            if (entry.optString("description").isNotEmpty()) {
                Text {
                    attr {
                        marginTop(12f)
                        text(entry.optString("description"))
                        fontSize(13f)
                        lineHeight(19f)
                        lines(2)
                        color(Design.parentSoft)
                    }
                }
            }
            event {
                click {
                    if (m.parentLibrary.catalogSurfaceCurrent(identity)) {
                        m.parentLibrary.catalogShow(id)
                    }
                }
            }
        }
        // This flexible spacer takes up any extra height that balancing adds, which keeps the tags
        // and the join button pinned to the bottom of every card in a row; minHeight keeps a 12pt
        // gap when there is no extra height.
        View {
            attr {
                flex(1f)
                minHeight(12f)
            }
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            View {
                attr {
                    flex(1f)
                    marginRight(12f)
                }
                catalogTagsView(entry)
            }
            // Passing the identity check as a lambda lets the button evaluate it at tap time
            // rather than at build time.
            catalogJoinButton(m, entry, false, { m.parentLibrary.catalogSurfaceCurrent(identity) }) {
                m.parentLibrary.catalogAdd(id)
            }
        }
    }
}

/**
 * Draws the cover, title and subtitle of an entry in three modes. Card mode is the default, joined
 * mode is the compact row in the added grid, and sheet mode is the larger header in the course
 * sheet. Card mode limits the title to two lines. The trailing chevron appears only outside the
 * sheet, and the mint "已添加" badge only in joined mode.
 */
private fun ViewContainer<*, *>.catalogIdentity(
    entry: JSONObject,
    sheet: Boolean = false,
    joined: Boolean = false,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
        }
        courseCover(parentCourseTitle(entry), entry.optString("id"), joined)
        View {
            attr {
                flex(1f)
                marginLeft(if (sheet) 16f else 14f)
                marginRight(if (sheet) 40f else 8f)
            }
            Text {
                attr {
                    text(parentCourseTitle(entry))
                    fontSize(if (sheet) 20f else if (joined) 15f else 16f)
                    fontWeightBold()
                    color(Design.parentInk)
                    if (!sheet && !joined) lines(2)
                }
            }
            Text {
                attr {
                    // The subtitle parts are chosen by mode. Joined mode drops the subject prefix,
                    // and only the sheet appends the version. For example, a sheet entry with
                    // version 3 reads "<subject> · <metric> · v3".
                    text(
                        (if (joined) "" else subjectTitle(entry.optString("subject")) + " · ") +
                            parentCourseMetric(entry, false) +
                            (if (sheet) " · v" + entry.optInt("version") else ""),
                    )
                    fontSize(if (sheet) 13f else 12f)
                    color(Design.parentSoft)
                    marginTop(if (sheet) 4f else 2f)
                }
            }
        }
        if (!sheet) {
            if (joined) {
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsCenter()
                        paddingLeft(10f)
                        paddingRight(10f)
                        paddingTop(4f)
                        paddingBottom(4f)
                        borderRadius(16f)
                        marginRight(8f)
                        backgroundColor(Design.parentMintSoft)
                    }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                        12f,
                        Design.parent,
                    )
                    View { attr { width(4f) } }
                    systemText("已添加", 12f, Design.parent, true)
                }
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                14f,
                Design.parentFaint,
            )
        }
    }
}

/**
 * Builds one cell of the added grid. The whole cell is a button that opens the course sheet
 * through catalogShow, but only while the identity captured at build time is still current.
 */
private fun ViewContainer<*, *>.catalogJoinedRow(
    m: LearningController,
    entry: JSONObject,
    identity: String,
) {
    View {
        attr {
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(12f)
            paddingBottom(12f)
            backgroundColor(Color.WHITE)
            flex(1f)
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("已添加课程：" + parentCourseTitle(entry))
        }
        catalogIdentity(entry, joined = true)
        event {
            click {
                if (m.parentLibrary.catalogSurfaceCurrent(identity)) {
                    m.parentLibrary.catalogShow(entry.optString("id"))
                }
            }
        }
    }
}

/**
 * Builds the join button used by cards and by the sheet. Its state comes from the entry and the
 * library at build time: joined when enrolledVersion > 0, joining when catalogJoiningID equals the
 * entry's id, and unavailable when catalogUnavailable returns a non-empty reason. It is enabled
 * only when none of these holds and library.canChange is true.
 */
private fun ViewContainer<*, *>.catalogJoinButton(
    m: LearningController,
    entry: JSONObject,
    large: Boolean,
    current: () -> Boolean,
    action: () -> Unit,
) {
    val library = m.parentLibrary
    val joined = entry.optInt("enrolledVersion") > 0
    val joining = library.catalogJoiningID == entry.optString("id")
    val unavailable = catalogUnavailable(entry)
    val enabled = library.canChange && !joined && !joining && unavailable.isEmpty()
    // The label follows the same priority as the states. The large variant adds "免费" to its label
    // for free entries. For example, a free entry in the sheet reads "免费添加课程", while the same
    // entry on a card reads "添加".
    val label = if (joined) "已添加"
    else if (joining) "正在添加…"
    else if (unavailable.isNotEmpty()) unavailable
    else if (large) {
        if (entry.optString("access") == "free") "免费添加课程" else "添加课程"
    } else "添加"
    View {
        attr {
            minHeight(if (large) 52f else 44f)
            paddingLeft(16f)
            paddingRight(16f)
            borderRadius(if (large) 16f else 30f)
            flexDirectionRow()
            allCenter()
            if (large) alignSelfStretch()
            // The sun background marks any available entry, even when canChange is false. Joining
            // and unavailable entries get a transparent background.
            backgroundColor(
                if (joined) Design.parentMintSoft
                else if (!joining && unavailable.isEmpty()) Design.sun
                else Color.TRANSPARENT,
            )
            // Only the case "available, but the library forbids changes" is dimmed to 0.55.
            // Joined, joining and unavailable buttons keep full opacity because their label
            // already explains the state.
            opacity(if (!joined && !joining && unavailable.isEmpty() && !enabled) 0.55f else 1f)
            accessibilityRole(AccessibilityRole.BUTTON)
            // The accessibility text names the course only when the button can act. Otherwise it
            // reads the visible label.
            accessibility(if (enabled) "添加课程：" + parentCourseTitle(entry) else label)
        }
        // The spinner replaces the icon while joining. Unavailable entries show no icon, only
        // their reason text.
        if (joining) {
            ActivityIndicator {
                attr {
                    size(16f, 16f)
                    isGrayStyle(true)
                    marginRight(6f)
                }
            }
        } else if (joined || unavailable.isEmpty()) {
            symbol(
                if (joined) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC"
                else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxjp1TwhvzsmgBauyMN3a2iB/ZX1AxQqxkoyEBBBgoyUJCBggwUZKAgAwUZKMhAQQYK+gWhh85JjzurMQAAAABJRU5ErkJggg==",
                14f,
                if (joined) Design.parent else Design.parentDeep,
            )
            View { attr { width(6f) } }
        }
        systemText(
            label,
            if (large) 16f else 14f,
            if (joined) Design.parent
            else if (unavailable.isNotEmpty()) Design.parentSoft
            else Design.parentDeep,
            true,
        )
        event {
            click {
                // Because enabled is fixed when the button is built, the button shows new library
                // state only after the caller's vbind rebuilds it. current() is evaluated fresh at
                // the tap.
                if (current() && enabled) action()
            }
        }
    }
}

/**
 * Draws the full-screen course sheet for selection over the page: a dimmed backdrop, then a panel
 * holding a scrolling body, a fixed footer, a swipe-down strip and a close button. The body and
 * the footer each rebuild on version() and read the entry through catalogEntry(selection).
 */
fun ViewContainer<*, *>.renderCatalogProductSheet(
    m: LearningController,
    selection: CatalogSelection,
    version: () -> Int,
) {
    val library = m.parentLibrary
    val pageWidth = pager.pageData.pageViewWidth
    // The panel is capped at 720pt wide and centered. For example, a 1024pt page gives an inset of
    // 152 on each side, while a 390pt page gives 0 because the negative result is clamped.
    val sheetInset = ((pageWidth - 720f) / 2).coerceAtLeast(0f)
    // Pages 768pt or wider get roomier padding. The same breakpoint moves the close button further
    // from the corner.
    val sheetPadding = if (pageWidth >= 768f) 28f else 20f
    // Every guarded action in the sheet calls this helper, and it is also passed as ::current so
    // the download control and the join button can check at tap time.
    fun current() = library.catalogCurrent(selection)

    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                top(0f)
                bottom(0f)
                // The backdrop covers the whole page in translucent black.
                backgroundColor(Color(0x66000000))
            }
            // Swallows taps so they don't reach the page behind the sheet.
            event {
                click { }
            }
        }
        View {
            attr {
                positionAbsolute()
                left(sheetInset)
                right(sheetInset)
                // The panel starts 12% of the page height down and runs to the bottom, leaving the
                // backdrop visible above it.
                top(pager.pageData.pageViewHeight * 0.12f)
                bottom(0f)
                borderRadius(24f)
                overflow(true)
                backgroundColor(Design.parentPaper)
            }
            List {
                attr {
                    flex(1f)
                }
                View {
                    attr {
                        // Content is the panel width capped at 520. For example, a 1024pt page
                        // gives min(720, 520) = 520, and a 390pt page gives 390.
                        width((pageWidth - 2 * sheetInset).coerceAtMost(520f))
                        alignSelfCenter()
                        padding(sheetPadding)
                        paddingBottom(12f)
                    }
                    vbind({ version() }) {
                        val entry = library.catalogEntry(selection)
                        catalogIdentity(entry, sheet = true)
                        View {
                            attr { marginTop(16f) }
                            catalogTagsView(entry, true)
                        }
                        catalogSectionTitle("课程介绍")
                        catalogPanel {
                            // An empty description falls back to "暂无课程介绍", so this panel is never
                            // blank.
                            systemText(entry.optString("description").ifEmpty { "暂无课程介绍" }, 14f, Design.parentInk)
                        }
                        catalogSectionTitle("课程亮点")
                        catalogPanel {
                            catalogHighlights(entry).forEachIndexed { index, highlight ->
                                View {
                                    attr {
                                        flexDirectionRow()
                                        alignItemsFlexStart()
                                        // Only highlights after the first get a top margin, so the
                                        // panel padding alone frames the list.
                                        if (index > 0) marginTop(10f)
                                    }
                                    View {
                                        attr {
                                            size(20f, 20f)
                                            borderRadius(10f)
                                            backgroundColor(Design.parentMint)
                                            allCenter()
                                            marginRight(12f)
                                        }
                                        symbol(
                                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                                            12f,
                                            Design.parent,
                                        )
                                    }
                                    Text {
                                        attr {
                                            flex(1f)
                                            text(highlight)
                                            fontSize(14f)
                                            color(Design.parentInk)
                                        }
                                    }
                                }
                            }
                        }
                        // The source section appears only when the entry has a publicBank object
                        // whose source is not blank. A missing object ends the chain at null, and
                        // nothing is drawn.
                        entry.optJSONObject("publicBank")?.optString("source")?.takeIf { it.isNotBlank() }?.let { source ->
                            catalogSectionTitle("内容来源")
                            catalogPanel {
                                systemText(source, 13f, Design.parentSoft)
                            }
                        }
                        renderPublicBankNotice(m)
                        // The download control shows only when the entry is enrolled and the
                        // loaded catalogPackage has the same id. This keeps a package left over
                        // from another course from appearing here.
                        library.catalogPackage
                            ?.takeIf { entry.optInt("enrolledVersion") > 0 && it.optString("id") == entry.optString("id") }
                            ?.let { joinedPackage ->
                                View {
                                    attr { marginTop(24f) }
                                    // The control receives ::current so it can check at tap time
                                    // that this sheet still matches the library's selection.
                                    renderCourseDownloadControl(m, joinedPackage, true, ::current)
                                }
                            }
                        // The loading line appears only until a package arrives. A reload with a
                        // package already present shows none.
                        if (library.catalogLoading && library.catalogPackage == null) {
                            View {
                                attr { marginTop(16f) }
                                systemText("正在读取课程…", 13f, Design.parentSoft)
                            }
                        }
                        // A catalog notice brings a reload action with it. The action is disabled
                        // while catalogLoading and rechecks current() at the tap.
                        if (library.catalogNotice.isNotEmpty()) {
                            parentCopy(library.catalogNotice)
                            parentAction("重新读取课程", !library.catalogLoading) {
                                if (current()) library.catalogReload()
                            }
                        }
                        // This uses the same precedence as the catalog list: a pending save, or a
                        // notice that is not an add-success message.
                        if (library.pending != null || library.notice.isNotEmpty() && !library.notice.startsWith("已添加课程")) renderParentLibraryStatus(m)
                    }
                }
            }
            View {
                attr {
                    width((pageWidth - 2 * sheetInset).coerceAtMost(520f))
                    alignSelfCenter()
                    paddingLeft(sheetPadding)
                    paddingRight(sheetPadding)
                    paddingTop(12f)
                    paddingBottom(sheetPadding)
                }
                vbind({ version() }) {
                    val entry = library.catalogEntry(selection)
                    // The sheet passes the selection along with the id, which the card's
                    // catalogAdd(id) call does not.
                    catalogJoinButton(m, entry, true, ::current) {
                        library.catalogAdd(selection.id, selection)
                    }
                    // Shown only when enrolled and the loaded catalogPackage has this entry's id.
                    if (entry.optInt("enrolledVersion") > 0 && library.catalogPackage?.optString("id") == entry.optString("id")) {
                        View {
                            attr {
                                minHeight(44f)
                                marginTop(12f)
                                flexDirectionRow()
                                allCenter()
                                accessibilityRole(AccessibilityRole.BUTTON)
                                accessibility("查看已添加课程")
                            }
                            symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cKFvsKwot+gQ51i31BTwDp/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
                                17f,
                                Design.parent,
                            )
                            View { attr { width(6f) } }
                            systemText("查看已添加课程", 14f, Design.parent, true)
                            event {
                                click {
                                    // The manage action passes the selection itself to
                                    // catalogManage.
                                    library.catalogManage(selection)
                                }
                            }
                        }
                    }
                }
            }
            // Swiping down on the top strip closes the sheet.
            View {
                // These values live in this builder's closure and are shared by every pan callback
                // of the strip. Each "start" overwrites them.
                var startX = 0f
                var startY = 0f
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    height(44f)
                }
                event {
                    pan { gesture ->
                        if (gesture.state == "start") {
                            startX = gesture.pageX
                            startY = gesture.pageY
                        }
                        // The sheet closes on an end that moved down more than 72pt, where the
                        // downward travel is also more than 1.5× the sideways travel. For example,
                        // a drag from (100, 50) to (130, 150) gives dy 100 against 45 and closes,
                        // while a drag to (200, 140) gives dy 90 against 150 and stays open.
                        if (gesture.state == "end" &&
                            gesture.pageY - startY > 72f &&
                            gesture.pageY - startY > abs(gesture.pageX - startX) * 1.5f &&
                            current()
                        ) {
                            library.catalogClose(selection)
                        }
                    }
                }
            }
            // The 44pt box is the touch target around a 36pt white circle. Its corner offset
            // follows the same 768pt breakpoint as the padding.
            View {
                attr {
                    positionAbsolute()
                    right(if (pageWidth >= 768f) 16f else 12f)
                    top(if (pageWidth >= 768f) 16f else 12f)
                    size(44f, 44f)
                    allCenter()
                    accessibilityRole(AccessibilityRole.BUTTON)
                    accessibility("关闭课程介绍")
                }
                View {
                    attr {
                        size(36f, 36f)
                        borderRadius(18f)
                        backgroundColor(Color.WHITE)
                        allCenter()
                    }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC",
                        18f,
                        Design.parentSoft,
                    )
                }
                event {
                    click {
                        library.catalogClose(selection)
                    }
                }
            }
        }
    }
}

/**
 * Draws a small section label with a fixed 24pt gap above and 8pt below, so every section in the
 * sheet is spaced the same way.
 */
private fun ViewContainer<*, *>.catalogSectionTitle(title: String) {
    View {
        attr {
            marginTop(24f)
            marginBottom(8f)
        }
        systemText(title, 13f, Design.parentSoft, true)
    }
}

/**
 * Wraps content in a padded white rounded panel. The sheet uses it for the description, the
 * highlights and the source.
 */
private fun ViewContainer<*, *>.catalogPanel(content: ViewContainer<*, *>.() -> Unit) {
    View {
        attr {
            padding(16f)
            borderRadius(20f)
            backgroundColor(Color.WHITE)
        }
        content()
    }
}

/**
 * Shows the public banks' notice, if there is one. Only a notice that starts with "部分课程" adds a
 * reload action, which is disabled while the banks are loading and calls publicBanks.refresh().
 */
private fun ViewContainer<*, *>.renderPublicBankNotice(m: LearningController) {
    val publicBanks = m.parentLibrary.publicBanks
    if (publicBanks.notice.isNotEmpty()) {
        parentCopy(publicBanks.notice)
        if (publicBanks.notice.startsWith("部分课程")) {
            parentAction("重新加载单词课程", !publicBanks.loading) { publicBanks.refresh() }
        }
    }
}

/*
 * The parent library's status under its pages: the library's notice (a failed or unconfirmed
 * save, a course just added) and, while a save did not come back for sure, the action that sends
 * it again. Reads m.parentLibrary alone and keeps no state.
 */
internal fun ViewContainer<*, *>.renderParentLibraryStatus(m: LearningController) {
    val library = m.parentLibrary
    // A notice that reports a completed add reads as plain news; any other one is a problem.
    if (library.notice.isNotEmpty()) {
        // Only the color depends on the notice text, coral or soft, so every non-empty notice is
        // shown.
        parentCopy(library.notice, 13.5f, if (library.notice.startsWith("已添加课程")) Design.parentSoft else Design.coral)
    }
    // The retry shows only while a save is pending and nothing runs; the owner is checked again
    // at the tap, so a tap from a page of another owner does nothing.
    if (library.pending != null && !library.busy) {
        val owner = m.rewardOwner
        parentAction("确认原操作", !library.loading, true) {
            if (owner == m.rewardOwner) library.retry()
        }
    }
}
