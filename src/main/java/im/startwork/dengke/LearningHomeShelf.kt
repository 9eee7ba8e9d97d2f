/*
 * Draws the learning home screen's bookshelf: courses are split into rows, each row gets a board
 * and a white plank, and each course becomes a book standing in a slot above the plank with a
 * status caption under it. Installed courses get a printed cover, which is a cached image when its
 * state is ready and otherwise a text mark on a tone chosen by courseCoverMark. Other courses get
 * a dashed outline with a download pill. Both kinds end in a title band, and homeShelfTag adds a
 * tick for courses completed today or a bookmark ribbon for resumable ones. Sizes come from
 * HomeShelfMetrics scaled by the page's system font scale, and taps open through LearningPage when
 * the pager is one.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderRectRadius
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Canvas
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Cover paper colour for books not completed today; declared internal so code outside this file
 * can use it too.
 */
internal val bookPaper = Color(0xFFFBFAF6)

/**
 * Cover background used instead of the tone colour once a course is completed today.
 */
private val bookFaded = Color(0xFFE4DFD3)

/**
 * Paper colour for the page edge and title band of books completed today.
 */
private val bookPaperDone = Color(0xFFF1EEE6)

/**
 * Short points label for the book band. Examples: (null, 10) gives "—", (5, null) gives "5", (10,
 * 10) gives "已获 10", and (3, 10) gives "3/10". The maximum > 0 guard makes (0, 0) fall through to
 * "0/0" rather than the earned form.
 */
internal fun homeTodayPoints(earned: Int?, maximum: Int?): String = when {
    earned == null -> "—"
    maximum == null -> earned.toString()
    earned >= maximum && maximum > 0 -> "已获 $earned"
    else -> "$earned/$maximum"
}

/**
 * Spoken counterpart of homeTodayPoints. (3, 10) gives "已获 3 积分，共 10". Both (10, 10) and (5, null)
 * give the plain "已获 N 积分" form, and a null earned value gives the pending text.
 */
internal fun homeSpokenPoints(earned: Int?, maximum: Int?): String = when {
    earned == null -> "今日积分待读取"
    maximum != null && earned < maximum -> "已获 $earned 积分，共 $maximum"
    else -> "已获 $earned 积分"
}

/**
 * Picks the cover mark text and tone from fixed title keywords. If no keyword matches, it builds
 * the mark from the title's letters and picks the tone from the id, so the same id always gets the
 * same tone.
 */
internal fun courseCoverMark(title: String, id: String): Pair<String, CourseCoverTone> {
    // Splits on every run of non-letters, so digits and punctuation act as separators: "3D Shapes"
    // gives ["D", "Shapes"]. Filtering out empty strings drops the blank produced when the title
    // starts with a separator.
    val tokens = title.split(Regex("[^\\p{L}]+")).filter(String::isNotEmpty)
    return when {
        // Checks run in order and the first hit wins, so a title containing both 默写 and 小学 gets
        // the 默写 mark and CORAL.
        title.contains("Time Zones", ignoreCase = true) -> "TZ" to CourseCoverTone.FOREST
        title.contains("默写") || title.contains("听写") -> "默写" to CourseCoverTone.CORAL
        title.contains("小学") -> "小学" to CourseCoverTone.SKY
        title.contains("四级") || title.contains("CET4", ignoreCase = true) -> "四级" to CourseCoverTone.SUN
        title.contains("图解") || title.contains("Word Atlas", ignoreCase = true) -> "图解" to CourseCoverTone.CORAL
        else -> {
            // A first token with any character at code 0x80 or above, such as a Chinese word, is
            // shown by its first two characters. Otherwise the initials of the first two tokens
            // are joined and upper-cased, so "3D Shapes" gives "DS" and a one-word title gives one
            // letter. A title with no letters yields an empty mark.
            val fallback = tokens.firstOrNull()?.let {
                if (it.any { character -> character.code >= 0x80 }) {
                    it.take(2)
                } else {
                    tokens.take(2).map { token -> token.first() }.joinToString("").uppercase()
                }
            }.orEmpty()
            // Stable tone per course, derived from the id bytes.
            val seed = id.encodeToByteArray().fold(0) { sum, byte ->
                sum + byte.toInt().and(0xff)
            }
            // Each UTF-8 byte is added as an unsigned value, so id "ab" gives 97 + 98 = 195, and
            // 195 % 4 = 3 selects the fourth enum constant. Only the first four CourseCoverTone
            // values can be reached by this path.
            fallback to CourseCoverTone.values()[seed % 4]
        }
    }
}

/**
 * Lays out one shelf row per chunk of entries. Each row is a background (board plus plank) with an
 * absolutely positioned row of book columns on top. Each column is tappable and labelled for
 * accessibility from its entry.
 */
internal fun ViewContainer<*, *>.renderHomeShelves(
    m: LearningController,
    entries: List<HomeShelfEntry>,
    finished: Boolean,
    width: Float
) {
    // This is null when the pager is not a LearningPage; the font scale then falls back to 1, and
    // taps call m.openCourse directly.
    val page = pager as? LearningPage
    // Metrics come from the page's full viewport width, not from the width parameter, which only
    // sizes the board and columns.
    val metrics = HomeShelfMetrics.forViewport(pager.pageData.pageViewWidth)
        .withFontScale(page?.systemFontScale?.toFloat() ?: 1f)
    // chunked makes rows of metrics.columns entries, and the last row may be shorter, leaving the
    // rest of its board empty. Example: 5 entries with 3 columns give rows of 3 and 2.
    entries.chunked(metrics.columns).forEachIndexed { rowIndex, rowEntries ->
        View({
            attr {
                // The row is one plank overhang wider than the board on each side, so the plank
                // can stick out past the board.
                width(width + metrics.plankOverhang * 2)
                alignSelfCenter()
                height(metrics.slotHeight + metrics.plankHeight)
                // Only rows after the first get the gap, so the first shelf starts flush with the
                // container.
                if (rowIndex > 0) {
                    marginTop(metrics.shelfGap)
                }
            }
        }, {
            // The background is added before the books row, so the books are drawn over the board
            // and plank.
            homeShelfBackground(metrics, finished, width)

            View({
                // Width of each book column, computed by the metrics from the board width rather
                // than the viewport.
                val stride = metrics.column(width)
                attr {
                    positionAbsolute()
                    // Shifts the books past the plank overhang and the board's inset so the first
                    // column starts inside the board.
                    left(metrics.plankOverhang + metrics.inset)
                    top(0f)
                    flexDirectionRow()
                }
                rowEntries.forEachIndexed { column, entry ->
                    View({
                        attr {
                            width(stride)
                            // Gaps go only between columns, so a row of n books is n strides plus
                            // n − 1 gaps wide.
                            if (column > 0) {
                                marginLeft(metrics.columnGap)
                            }
                            // Gives the column a button role and a spoken label; the book views
                            // inside it are visual only.
                            homeShelfButton(entry)
                        }
                        // The shelf copy is hidden while this book is being opened.
                        homeShelfBook(m, entry, metrics, stride) { page?.bookOpening?.entry?.id == entry.id }
                        event {
                            click {
                                // Taps are ignored while m.busy is true, so a second tap during an
                                // open does nothing.
                                if (!m.busy) {
                                    if (page != null) {
                                        // this@View is the tapped column view, passed to
                                        // openHomeBook together with the entry, metrics and
                                        // stride.
                                        page.openHomeBook(m, entry, metrics, this@View, stride)
                                    } else {
                                        // Without a LearningPage there is no book-opening state,
                                        // so the course is opened by id directly.
                                        m.openCourse(entry.id)
                                    }
                                }
                            }
                        }
                    })
                }
            })

        })
    }
}

/**
 * Builds the spoken label as the entry summary, a Chinese comma, then an action hint chosen from
 * the install and resume flags.
 */
private fun Attr.homeShelfButton(entry: HomeShelfEntry) {
    accessibilityRole(AccessibilityRole.BUTTON)
    accessibility(
        entry.spokenSummary +
            "，" +
            when {
                // A course not installed but completed today skips the download hint and gets the
                // plain open hint.
                !entry.installed && !entry.completedToday -> "打开课程后下载"
                entry.installed && entry.resumable -> "继续学习"
                else -> "打开课程"
            }
    )
}

/**
 * Draws the board and the plank for one row. Both views are absolutely positioned, untouchable and
 * given the dengkeAccessibilityHidden prop, so they sit behind the books without taking taps.
 */
private fun ViewContainer<*, *>.homeShelfBackground(
    metrics: HomeShelfMetrics,
    finished: Boolean,
    width: Float
) {
    View({
        attr {
            positionAbsolute()
            left(metrics.plankOverhang)
            top(0f)
            size(width, metrics.boardHeight)
            touchEnable(false)
            setProp("dengkeAccessibilityHidden", true)
            // Only the top corners are rounded, because the bottom of the board meets the plank.
            borderRadius(BorderRectRadius(metrics.boardRadius, metrics.boardRadius, 0f, 0f))
            overflow(true)
            // Finished shelves use a lighter gradient than unfinished ones.
            if (finished) {
                backgroundLinearGradient(
                    Direction.TO_BOTTOM,
                    ColorStop(Color(0xFFE6E1D6), 0f),
                    ColorStop(Color(0xFFF0EDE5), 1f)
                )
            } else {
                backgroundLinearGradient(
                    Direction.TO_BOTTOM,
                    ColorStop(Color(0xFFDDD7C9), 0f),
                    ColorStop(Color(0xFFECE8DE), 1f)
                )
            }
        }
        // An 18-point strip at the top of the board fades from translucent ink to clear; it is
        // fainter on finished shelves.
        View({
            attr {
                height(18f)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM,
                    ColorStop(Design.ink.opacity(if (finished) 0.07f else 0.11f), 0f),
                    ColorStop(Design.ink.opacity(0f), 1f)
                )
            }
        })
    })

    // The plank spans the whole row, overhangs included, and starts at the bottom of the book
    // slot, where books stand.
    View({
        attr {
            positionAbsolute()
            left(0f)
            top(metrics.slotHeight)
            size(width + metrics.plankOverhang * 2, metrics.plankHeight)
            touchEnable(false)
            setProp("dengkeAccessibilityHidden", true)
            borderRadius(metrics.plankRadius)
            backgroundColor(Color.WHITE)
            // The shadow falls 7 points downward with a 6-point blur and is lighter when the shelf
            // is finished.
            boxShadow(
                BoxShadow(
                    0f,
                    7f,
                    6f,
                    Design.ink.opacity(if (finished) 0.14f else 0.20f)
                )
            )
        }
        // The gradient sits on an inner clipped layer that fills the plank, while the outer view
        // keeps the white fill and the shadow.
        View({
            attr {
                absolutePositionAllZero()
                borderRadius(metrics.plankRadius)
                overflow(true)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM,
                    ColorStop(Color.WHITE, 0f),
                    ColorStop(Color(0xFFF3F0E9), 1f)
                )
            }

            // A 2-point ink line along the bottom edge of the plank.
            View({
                attr {
                    positionAbsolute()
                    left(0f)
                    right(0f)
                    bottom(0f)
                    height(2f)
                    backgroundColor(Design.ink.opacity(0.06f))
                }
            })
        })
    })
}

/**
 * Clamps the metric book width so it leaves at least 8 points in the column, but never goes below
 * 40. Example: 96 in a 90 column gives 82. Because the lower bound is applied last, a 40 column
 * still gives 40, not 32.
 */
internal fun homeShelfBookWidth(metrics: HomeShelfMetrics, column: Float): Float =
    metrics.bookWidth.coerceAtMost(column - 8f).coerceAtLeast(40f)

/**
 * Builds one column: a slot of slotHeight holding the book, then a plank-height caption showing
 * entry.status. The book is a printed cover or an outline, depending on whether the course is
 * installed.
 */
private fun ViewContainer<*, *>.homeShelfBook(
    m: LearningController,
    entry: HomeShelfEntry,
    metrics: HomeShelfMetrics,
    column: Float,
    lifted: () -> Boolean
) {
    val bookWidth = homeShelfBookWidth(metrics, column)
    View({
        attr {
            // justifyContentFlexEnd pushes the book to the bottom of the slot, so it stands on the
            // plank whatever the slot height.
            height(metrics.slotHeight)
            alignItemsCenter()
            justifyContentFlexEnd()
        }
        View({
            attr {
                size(bookWidth, metrics.bookHeight)
                // When lifted returns true, the shelf copy is fully transparent but keeps its
                // size, so the row does not reflow.
                opacity(if (lifted()) 0f else 1f)
            }

            if (entry.installed) {
                homeShelfPrintedCover(m, entry, metrics, bookWidth)
            } else {
                homeShelfOutline(entry, metrics, bookWidth)
            }
            // The tag is added after the cover or outline, so the tick or bookmark is drawn over
            // it.
            homeShelfTag(entry, metrics, bookWidth)
        })
    })

    // The caption shares the plank's height band, so it reads as printed on the plank under the
    // book.
    View({
        attr {
            height(metrics.plankHeight)
            paddingLeft(2f)
            paddingRight(2f)
            allCenter()
        }
        Text({
            attr {
                text(entry.status)
                fontSize(metrics.statusSize)
                color(Design.soft)
                textAlignCenter()
                lines(2)
            }
        })
    })
}

/**
 * Draws an installed course's cover. A dark layer and a paper layer peek out on the right like
 * page edges. The cover has an artwork area, a title band and a spine line. The artwork shows the
 * cached cover image when its state is ready and falls back to the courseCoverMark text otherwise.
 */
internal fun ViewContainer<*, *>.homeShelfPrintedCover(
    m: LearningController,
    entry: HomeShelfEntry,
    metrics: HomeShelfMetrics,
    bookWidth: Float
) {
    // Prefers the title stored in the course object and uses entry.title when that is empty; the
    // mark and tone are derived from it.
    val coverTitle = entry.course.optString("title").ifEmpty { entry.title }
    val cover = courseCoverMark(coverTitle, entry.id)
    val mark = cover.first
    val tone = cover.second
    // The alternating 4 and 10 radii match the corner shape used by homeShelfOutline.
    val coverShape = BorderRectRadius(4f, 10f, 4f, 10f)
    // The status, width, height and source of this cover state drive the artwork below.
    val cachedCover = m.coverState(entry.course)
    val coverPaper = if (entry.completedToday) bookPaperDone else bookPaper

    // Later views draw over earlier ones. The ink layer is shifted 4 points and the paper layer 3
    // points, so a 3-point paper edge and a 1-point dark line show past the cover's right side.
    View({
        attr {
            positionAbsolute()
            left(4f)
            top(0f)
            size(bookWidth, metrics.bookHeight)
            borderRadius(coverShape)
            backgroundColor(Design.ink.opacity(if (entry.completedToday) 0.12f else 0.16f))
        }
    })
    View({
        attr {
            positionAbsolute()
            left(3f)
            top(0f)
            size(bookWidth, metrics.bookHeight)
            borderRadius(coverShape)
            backgroundColor(coverPaper)
        }
    })

    View({
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            size(bookWidth, metrics.bookHeight)
            borderRadius(coverShape)
            boxShadow(BoxShadow(0f, 9f, 6f, Design.ink.opacity(0.28f)))
        }
        View({
            attr {
                size(bookWidth, metrics.bookHeight)
                borderRadius(coverShape)
                overflow(true)
                // Completed books swap the tone colour for bookFaded as the base.
                backgroundColor(if (entry.completedToday) bookFaded else tone.background)
            }
            // The artwork takes whatever height the band leaves.
            val artworkHeight = metrics.bookHeight - metrics.bandHeight
            View({
                attr {
                    height(artworkHeight)
                    allCenter()
                    overflow(true)
                    // For completed books the tone colour is laid over the faded base at half
                    // opacity.
                    if (entry.completedToday) {
                        backgroundColor(tone.background)
                        opacity(0.5f)
                    }
                }
                // A null cover state also counts as not ready and shows the text mark.
                if (cachedCover?.status != "ready") {
                    // Marks containing non-ASCII characters are drawn 2 points smaller. The size
                    // is divided by coverFontScale so the mark keeps its size on the cover.
                    val fontSize = if (mark.any { it.code >= 0x80 }) metrics.markSize - 2f else metrics.markSize
                    Text({
                        attr {
                            text(mark)
                            fontSize(fontSize / metrics.coverFontScale)
                            fontWeight800()
                            color(tone.foreground)
                            lines(1)
                            maxWidth(bookWidth - 28f)
                        }
                    })
                    // A small 10 by 18 tab hangs from the top edge, 20 points in, with only its
                    // bottom corners rounded.
                    View({
                        attr {
                            positionAbsolute()
                            left(20f)
                            top(0f)
                            size(10f, 18f)
                            borderRadius(BorderRectRadius(0f, 0f, 3f, 3f))
                            backgroundColor(
                                tone.foreground.opacity(if (tone.dark) .22f else .20f)
                            )
                        }
                    })
                } else {
                    Image({
                        // source is non-null here because this branch runs only when the status is
                        // "ready".
                        val source = cachedCover
                        // Scale to cover the artwork area while keeping the aspect ratio.
                        val aspect = source.width.toFloat() / source.height.coerceAtLeast(1)
                        // Cover fit. Example: a 400×300 image gives aspect ≈1.33. With bookWidth
                        // 80 and artworkHeight 100, drawWidth = max(80, 133.3) = 133.3 and
                        // drawHeight = 100. A 300×600 image gives max(80, 50) = 80 wide and 160
                        // tall.
                        val drawWidth = maxOf(bookWidth, artworkHeight * aspect)
                        val drawHeight = drawWidth / aspect
                        attr {
                            positionAbsolute()
                            // The negative offsets centre the oversized image; in the 400×300
                            // example left is −26.7. The artwork view's overflow clipping crops
                            // the excess.
                            left((bookWidth - drawWidth) / 2f)
                            top((artworkHeight - drawHeight) / 2f)
                            size(drawWidth, drawHeight)
                            src(source.source)
                            resizeStretch()
                            touchEnable(false)
                        }
                        event {
                            // A failed load is reported to m.coverFailed with the course and the
                            // source that failed.
                            loadFailure {
                                m.coverFailed(entry.course, source.source)
                            }
                        }
                    })
                }
            })
            // The title band uses the same paper colour as the page edge, and its upward shadow
            // separates it from the artwork.
            View({
                attr {
                    height(metrics.bandHeight)
                    backgroundColor(coverPaper)
                    boxShadow(BoxShadow(0f, -2f, 3f, Design.ink.opacity(if (entry.completedToday) .12f else .20f)))
                }
                // Leading padding is 8 points past bandInset, clearing the spine line. Points are
                // always shown on printed covers.
                homeShelfBand(entry, metrics, metrics.bandInset + 8f, true)
            })
            View({
                attr {
                    positionAbsolute()
                    left(8f)
                    top(0f)
                    bottom(0f)
                    width(2f)
                    backgroundColor(Color(0xFF000000).opacity(if (tone.dark) .14f else .10f))
                }
            })
        })
    })
}

/**
 * Draws a course that is not installed: a dashed outline with a download pill in its upper area, a
 * dashed divider and a title band.
 */
private fun ViewContainer<*, *>.homeShelfOutline(
    entry: HomeShelfEntry,
    metrics: HomeShelfMetrics,
    bookWidth: Float
) {
    View({
        attr {
            size(bookWidth, metrics.bookHeight)
            borderRadius(BorderRectRadius(4f, 10f, 4f, 10f))
            backgroundColor(Color(0x80FFFFFF))
            border(Border(1.5f, BorderStyle.DASHED, Design.forest.opacity(0.50f)))
        }
        View({
            val download = entry.download
            attr {
                flex(1f)
                allCenter()
            }
            // Books completed today show no pill, so their upper area stays empty.
            if (!entry.completedToday) {
                View({
                    attr {
                        flexDirectionRow()
                        alignItemsCenter()
                        height(metrics.controlHeight)
                        paddingLeft(14f)
                        paddingRight(14f)
                        borderRadius(metrics.controlHeight / 2f)
                        backgroundColor(Design.mintSoft)
                        boxShadow(BoxShadow(0f, 2f, 3f, Design.ink.opacity(0.14f)))
                    }
                    // The spinner also shows while the download state is null.
                    if (download == null || download.downloading || download.checking) {
                        ActivityIndicator({
                            attr {
                                size(12f, 12f)
                                marginRight(6f)
                            }
                        })
                    } else {
                        // Otherwise a static icon sized from controlSize, followed by a 4-point
                        // spacer before the label.
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEBklEQVR4nO2ZzXHbSBBGuyMQNoK970kbwcoR7G4EBiOQFIHsDOgIMMhAGVhOwKWLA3AEoiKAX5tVLpLzhxHBH9Dzqro+1gDTM/2qfDCkUklSBWWogjJUQRmqoAxVUIazEDQMQ0M8UK2scap6T56ccxG0JG6pTT4h6Y48Keci6IVoqE1WCPqDPCnnImggPBB08vud/AIGfqqgFPipglLgpwpKgZ8qKAV+qqAU+KmCUuCnCkqBnyooBX6qoBT4qYJS4KcKSoGfKigFfqqgFPipglLgpwpKgZ8qKAV+Ll8QM9on0weqlTWO+e7JLOwdCA/2Z+/H1jefO4bsBcbCRZfELbWJXXZBJmHvQHiwV4kkbO2IVraZ7IN/9gJj4aIvREPt4rjsgozC3oHwYJ8SUdjWEa34TPbBP3mBErjsiriiQjguvCCDsHcgPNijRBC2dEQrYV7Z2pB7E71AKVx4SdxSMRyXXpAe7B0ID95XwoPXO6KVOB9V9YNMQPACb4WLOxF5T8VwXHxBbsG+gfDgXSW24NWOaCVOr6qtTIR3gX1hACeFktgzEB68p8QveK0jWonT64RyjK0LTAWDOCmQxPsD4cE7SvyEVzqilTi9TizH+HWBqWEgJyMl8e5AePBcCXveEa3E6fUAcoyfFzgUDOZkhCTeG/jtwTPlUcfPVuL0eiA5xkEFGQzoJCNJ4gKcxJ8ZvR5QjnFwQcYISW+h1wPLMY4iyJhYUq9HkGMcTZAxkaRejyTHOKogY09JvR5RjhEVxCAN8UC1ssZxuXtyb+jtpFxSrxPI4eyiuVKClsTu/60+0eyO3Bv6OxkvqdcJ5BicuyRGz5US9EI01CaTfUYwOMNJXlKvE8kxOLNorpSggfCgUXTPW+AYJ3FJvU4ox+C8gfDgnOBcwUWDPkWN9oGjvhF/UZs8c9Tf5KRwVtFcwUWDPkWN9oXjvhLXlPFFVd+Rk8M5RXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoE9Ro7nAWEVzBRcN+hQ1mguMVTRXcNGgT1GjucBYRXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoM+KuKK2oE90z7nDTA3xQu3yylj2zCM6LM2eROQfapf/afZIzg5makWko3b5oqo3EiAl6IOsPyztsqJaWTe137OAed4TS6qhdvmokb/lpwTdiMhn6nfgnao+SYCoIANJj8S/1CXTa+KbU05QQzxTf1KXyHfqGkErMohSSZB0TTxSlybpO/Ufcp7JKEplQVJDOLmcf249dYecFZlEqdEg6kZEbmRd19QVNQdeqWfqSSjEPMlIigT9jlRBGaqgDFVQhiooQxWU4Qe/Xd1Yegvz3AAAAABJRU5ErkJggg==",
                            metrics.controlSize - 2f
                        )
                        View({
                            attr {
                                width(4f)
                            }
                        })
                    }
                    // Label cases: downloading gives "下载中"; a known idle state gives "继续下载" when
                    // it carries a message and "下载" when it does not; a null state or checking
                    // gives "核对中".
                    systemText(
                        when {
                            download?.downloading == true -> "下载中"
                            download != null && !download.checking ->
                                if (download.message.isNotEmpty()) "继续下载" else "下载"
                            else -> "核对中"
                        },
                        metrics.controlSize,
                        Design.forest,
                        true
                    ).attr {
                        lines(1)
                    }
                })
            }
        })
        // A 1.5-point dashed divider between the upper area and the band.
        View({
            attr {
                height(1.5f)
                marginLeft(2f)
                marginRight(2f)
                border(Border(0.75f, BorderStyle.DASHED, Design.forest.opacity(0.35f)))
            }
        })
        // The band is 2 points shorter than on printed covers, and points appear only when
        // entry.earned is above zero.
        View({
            attr {
                height(metrics.bandHeight - 2f)
            }
            homeShelfBand(entry, metrics, metrics.bandInset + 6f, entry.earned > 0)
        })
    })
}

/**
 * Lays out the title and, when showPoints is true, a points row. leadingLift sets the left
 * padding, so each cover kind can clear its own left edge.
 */
private fun ViewContainer<*, *>.homeShelfBand(
    entry: HomeShelfEntry,
    metrics: HomeShelfMetrics,
    leadingLift: Float,
    showPoints: Boolean
) {
    View({
        attr {
            flex(1f)
            paddingLeft(leadingLift)
            paddingRight(metrics.bandInset)
            paddingTop(metrics.bandInset)
            paddingBottom(metrics.bandInset)
            // Space-between pushes the points row to the bottom of the band, under the two-line
            // title.
            justifyContentSpaceBetween()
        }
        Text({
            attr {
                text(entry.title)
                fontSize(metrics.titleSize)
                fontWeight700()
                color(if (entry.completedToday) Design.soft else Design.ink)
                lineSpacing(1.5f)
                lines(2)
            }
        })
        if (showPoints) {
            View({
                // entry.earned picks the icon and colours, while the text comes from entry.summary
                // through homeTodayPoints.
                val points = entry.earned
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    marginTop(2f)
                }
                symbol(
                    if (points > 0) {
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEL0lEQVR4nO2a4XWiaBSG761g2QoGOyAVjKkgbgUTKxg7GKxgTQUrFaypYLWCuBWoFQxTgfPcoJnEUYEPBBSec97z/iJ8PLkH9BOVjrN0glLoBKXQCEHb7XZAPZC+JMxF5FlVZ3St1C4IOQH1Qg6Jyb2qLunaqFUQcnxJ5HjkGDG5Q9JaaqJuQVMR+ULOEanqo9REbYKQ44vIimShpzVNUZ2CppI+PXsirWmKahGEHF+yT8+eP5Fk96RKqUtQKCLfSB7GqhpKxVQuCDketSLWeYhJTyueojoEhZJ/evaMteIpqlQQcjxqRaxdiElPK5yiqgWF4j49e8Za4RRVJgg5HrUi1kWISU8rmqIqBYVSfHr2jLWiKapEEHI8akWsyyAmPa1giqoSFEp507NnrBVM0cUFIcejVsS6TGLS0wtP0UUF7eT8RwJyCZbkXi8oqVRBCPFF5BPpi4gvIgPikUsSkxlZS7ITudESv/krycU7CQHxSF+SDkiTWJKYzCXpJdloTnknBe1EfCa+JBfvS9K3wJKs5Vcv9IQ4JR9ATEB9IwPSJmZkrAd74B8EIcejbI/Yl3aylmQPPKZfUfIGgibUV9JmnhA0ol85FDSX5L7TZhaq2pcdh4K+Ux5pM2sE9ehXlLyBoLUkj/A28z+CAvqVQ0F9ST75tpl7VZ3Ljg+CDCRNqK+kjTwhZ0S/8ZsgA0lTyf6b1a0Q6ZHf3o4KMlomKdIjcoyTgoyWSIr0hBzjrCDjxiVFekaOkSrIuFFJv92Qj5FJkIGkRxH5h9wCQ1WdSgYyCzJuRNJQM8oxcgkyrlzSUHPIMXILMq5U0lBzyjGcBBlXJmmoDnIMZ0EGkuwp8DdpMkN1lGMUEmQgaS7N3UNa6Lu9HRfKEBRKsofdRMZa8NfXTlAKZQiaSnM/ZUea8lUijTIEzaW7B50GQVuqsSCo0DUWOhg3viRvbjSZnp741TQLRQX1pfl72Pf6bo85L0UFhdLcJ9iesRZ4khUVNKMeSJOJtMCTrKigFyogTWaJoDvaiaKCtlTjQZDzdTofiBubHJuga+AOR0s6N0UEDah/yTXwF4JmdG6KCAql+U+wPWN1fJIVEWT/kQdSBhsSSvKWlzEgoZT3IsUzguxv5kaJEwh6oQJShA0JWfxUjsA5HkVkQv4gRXB+kilxgsVvKVd+ELvwCQuP6ZNwGo8a7eIsivM4XavTQQYLdxGUWcwhnM6jRrvkFsX5nK7V6SCDBecV9ERC1hnTznBaj5qQLyQznNfpWp0OMljoXLLtA0UkZH1rKRHO7wt/V7KJWqjjvpASJ1igRy3JJ3KMiJQu5hDW4UsyUQ/kGBsSsI6Yzo0SZ1hcQE3IZ7LnmUxY0FwqhLX0Jbk/vRe1ICPWsqSdUFIYFueLiC/JG6JrqZGy16Kk4wydoBQ6QSl0glLoBKXwE6YbiViYNQjrAAAAAElFTkSuQmCC"
                    } else {
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGeklEQVR4nO2ajXHbRhuE963ASAWGKvigCgJWYKUCUxVYqSBgBaEr+MgKIldAsAIxFYiqIHAFynM+SpGhA/FHANIMn5md1YyBu73l4Yccm84c5VxQDeeCangTBT0+Pl5hn1AqTy7pm5nd4pMyeUGUk2B3qEyBZma2wydj0oIoJ5YvJ0IhCnRJSXtNxNQFrSR9RsdYm9lcEzFZQZQTS7pHTbiwiXbRlAWtVL97nljbRLtokoIoJ1bz3fPEL5Tk7kmjMlVBmaQ/UBsWZpZpZEYviHIi7B45L7NGjs+oTIEubORdZGhUKChT9e65QI57FGJhI+8iQ6NBORHmFu+8zNoON2KOW+mN7KKxC8p0ZPfY4VHOcbF8kSEWNuIuGq0gFh1hbtHOy6ztsHue4PiV3sAuGrOgTA12zxMcH8sXGmJhI+2iUQpisRHmFuu8zNpKu+cJzltp4l00VkGZWuyeJzgvwdyX2RALG2EXDV4Qi4ywe+S8zNbMUh2B83NJv6IyBbqwgXfRoAWxuAjboASFmJlZriMwRio/RogdmtmAJZ20IBYTS/qIUkmxpCsUoRBbq9k9TzBurvAuchToFu3lf4l8sIpLtguGWkHYWL6EBEUolfcEteGShezwWpgzwaruRVXsUIFyed+hB2tZXmVBhIrlP7VYfvGxvJ+ChbW8wZInU/WNvi07tNd/vrWK4gz9BEESzAW5QkPwN0oJVOCNIVeE5ZL+h4bgFi2stKt/KugQ4g7FGoa1VbzzNOGQb4k+oyHYy1/6Bf4DQ88QYIl9QadmizImznUCyJmK8eRvAafmKzlv8B8YeoaJc/Wb9Dvaob283N85Exb4ySFvhKXy98ZYXu7vD6grW3vxdDX0DBP+g0Woji0q0A7thRg01xuCtaSSYnklKEJNPny3lgv8B4aeYdC9/CM8RIEuOXmvdwxrjOXvsxEK8TdrTPAflAtKVf3W6tihmQ10yQwN64swt74EVTGzF1fDTwU5GGSJfUFV7NDM3llJrCvC6sr5yrpu8GdeFeRgsJWOP0p3aGbvpCTWE2EblKAq1hZ4BQkW5GDQlepLurbSi9Vbg3Uk2AZFqIq1BcpxVBbkYPCVjpdUoJm90ZLIn2AbFKEq1lZRjuNoQQ4mWekdlkTuBNugCFWxtiPlOGoLcjDZSu+oJPIm2AZFqIpXN+QQjQpyMOlc0v9RFQWa2cQlkTPBNihCVVyb2UoNaFyQg8nnesMlkS/BNihCVVxbw3IcrQpyEGKu4yXt0MxGfgUgV4RtUIKquLYW5ThaF+QgzFzHS1pYyx/E+kKmTP53rCqurWU5jk4FOQg0V3VJBbqwkXYRWSLsHjkPcW0dynF0LshBsBvsTxTiN0Ld4oNDjivsLxTi2jqW4+hVkINwucI/IyxspMuMDJnCl9fWXvy204VTFJQpHG5h0xe0sJ4ZzgXVcIqCVgq/ZS+sZ7imkCFTuKC11XyVqOMUBeUK34Nm9uKHpyEhQyr/DlRma2/gHvSIhbiwkX6eJUIs/5h/BRl6rbHXyUMGawtZHrEQF9bjg+q1CDKlGmhrt4UsuQa41PsWlGmgm2NbyLLSAA+LvgXdYp9Qmd8JtcRrYYxUfmGppFie3UFra/jpM06mAT4sQ50h1B2WoDIzq1kY515hf6JYx9nLf13IdQTGSxW+3Hece4l3wlBnCPWIhfiFUAX+Ck5J5T/pVO3I5S+XXAEYN8L+Qa/gnM7r7HwigRLsDpX5Tp4I/wmOT9WtmDK5KopijgL7gMpccvwOb02fgq6wv1CZrb14gnFcLH8pueNPyS36nbn2OsBcucJPst84zh3fmj4FZfI7osxXwtzw77H8v881LCv5HbVnziV/f0FlFtbxSdanoFvsEyqzQB/RXM15QJn8rnBcoUx+nKas5Mf5A5X5RkFuzNYY6gQF3WEJ6sMDygi/UgDmmMv/j7IPqA+dn2SGOkH4R6wr35Fb+JLgBV4J00TYzUGdi2KeTmvtdJKD4F0KalxMGaaLsJuDWhfFfJ3W2ukkB4HbFvQVZeQs8M4wbYQt0WfUGObttNZOJzkImiv8SC2zRhn59johzB+LcdWsqK29ePVog6FOEDDCdugjCrFGJy+mDDli+R31CYV4QAk5Crw1hjpDuARbol/RE9/QkkC5RoQsqfz96WVRW3RDlh3eCUO9IVwsKRZfLAmz14ScOouhM0c4F1TDuaAazgXVcC6ohn8BWliqZ0JOitcAAAAASUVORK5CYII="
                    },
                    metrics.pointsSize - 1.5f,
                    if (points > 0) Design.sun else Design.soft
                )
                Text({
                    attr {
                        text(homeTodayPoints(entry.summary.points, entry.summary.maximum))
                        fontSize(metrics.pointsSize)
                        fontWeight600()
                        color(if (points > 0) Design.attentionInk else Design.soft)
                        marginLeft(4f)
                        lines(1)
                    }
                })
            })
        }
    })
}

/**
 * Adds at most one corner marker to a book: a tick for completed today, a bookmark for resumable,
 * and nothing otherwise.
 */
internal fun ViewContainer<*, *>.homeShelfTag(
    entry: HomeShelfEntry,
    metrics: HomeShelfMetrics,
    bookWidth: Float
) = when {
    entry.completedToday -> {
        View({
            // Example: tag 28, bookWidth 80, bookHeight 120, bandHeight 40 gives left 58 and top
            // 58. The circle overhangs the right edge by 6 points and sits 6 points over the
            // band's top edge.
            val tag = metrics.tickSize
            attr {
                positionAbsolute()
                left(bookWidth - tag + 6f)
                top(metrics.bookHeight - metrics.bandHeight - tag + 6f)
                size(tag, tag)
                borderRadius(tag / 2f)
                backgroundColor(Design.ok)
                border(Border(3f, BorderStyle.SOLID, Color.WHITE))
                allCenter()
                touchEnable(false)
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                tag - 16f,
                Color.WHITE
            )
        })
    }
    // The completed check comes first, so a resumable book finished today shows the tick, not the
    // bookmark.
    entry.resumable -> homeShelfBookmark(metrics, bookWidth)
    else -> Unit
}

/**
 * Draws a ribbon near the book's top right, with an icon and the two characters 继 and 续 stacked
 * vertically.
 */
private fun ViewContainer<*, *>.homeShelfBookmark(
    metrics: HomeShelfMetrics,
    bookWidth: Float
) {
    val width = metrics.bookmarkWidth
    val height = metrics.bookmarkHeight
    View({
        attr {
            positionAbsolute()
            // Placed bookmarkInset in from the book's right edge and 8 points above its top, so
            // the ribbon hangs over the top edge.
            left(bookWidth - metrics.bookmarkInset - width)
            top(-8f)
            size(width, height)
            touchEnable(false)
        }

        Canvas(
            {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(0f)
                    size(width, height)
                }
            },
            { context, _, _ ->
                // Ribbon with a notched bottom edge.
                context.beginPath()
                // The path runs along the top, down the right side, in to a notch at the centre at
                // 84% of the height, then down to the bottom left. With a height of 50 the notch
                // point is at 42.
                context.moveTo(0f, 0f)
                context.lineTo(width, 0f)
                context.lineTo(width, height)
                context.lineTo(width / 2f, height * 0.84f)
                context.lineTo(0f, height)
                context.closePath()
                context.fillStyle(Design.sun)
                context.fill()

            }
        )
        // The 9-point top padding starts the content below the 8 points the ribbon rises above the
        // book.
        View({
            attr {
                paddingTop(9f)
                alignItemsCenter()
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACwElEQVR4nO2W0XHbMBAF7yqI0yFZQZwKAnZAdeAS5A7oDuQO6ApCVqDsDQcz+nAEGxBJgOTO7Lwffe2cJKgc3OUIFOAIFOAIFOAIFOAIFCAp0PV6fWL+YCUTLyLSqOrAboLUQC3zC28ZsFbVM1s8qYH+Mk/4GWestfBrSg10Ze5hcRyRTmyRzB3I08l0Tb0UxlKBDLumlkgNWwyK0dDnO4E8F6xV1TZ71gjkcSJyItTAZsuagYxepmvqJFPWDuRpsdEMrymXQIbFqTWzB2ZOgTwWqNZMrinHQIbFyeKBmWsgTyfTNfWyErkHMuyaVntgKkZDnyUCeS5Y68IPzJICeZws+MAsMZDRy3RNncxMqYE8LTY64zWVHsiwOLXO9MDcQiCPBar1wde0pUCGxXnoA3NrgTydTNfUSyJbDWTYNSU/MBWjoU/OgTwXrDXygbmHQB4nEQ/MPQUyepmuqZMvsrdAHvtt+s0G2Wsgo1FVJwH2HGgg0E/2LnsONBLoib3LngM1enzF/suJOM9skL0F+sCKOJ18EcVo6FNSoAZb4gzsl1GMhj4lBHpHu5oL+222HGhEuxgnCWw10Bva1fSSiGI09MktkF2NI0zLPoQtBXrFijgD+zC2EGhEC3NmH07pgU7oiDOws1BqoA+sCNPJzChGQ581AjVof9+zXc0titHQZ8lA72hXc2EXo4RAI9rFOFmB3AO9oV1NLyuhGA195gpkV+MI07KrkmOgV6yIM7Crk1OgES3Mmc2GXAKd0BFnYLNi7UAfWBGmk0xRjIY+KYEatL/v7K7mFsVo6BMT6B3tai5s9iwZaES7GCcFsVSgN7Sr6aUwFKOhTyiQXY0jTMsWSWqggfmBn/GKFXHsM8WSGqhlfuEtI1qYM1s8SYEMIjkReUbjRaav1MBuguRAW+cIFOAIFOAIFOAIFOAIFOAfzGFiWCpFQCgAAAAASUVORK5CYII=",
                metrics.bookmarkTextSize - 3f,
                Design.deep
            )
            View({
                attr {
                    height(4f)
                }
            })
            // Divided by coverFontScale, like the cover mark, so the ribbon text keeps its size at
            // any system font scale.
            val textSize = metrics.bookmarkTextSize / metrics.coverFontScale
            systemText("继", textSize, Design.deep, weight = 800)
            systemText("续", textSize, Design.deep, weight = 800)
        })
    })
}

/**
 * A course's cover as a small book, the way the shelf draws it: the cached cover image when its
 * state is ready, otherwise the courseCoverMark text on the mark's tone. A failed image load is
 * reported to failed with the source that failed.
 * Covers are 1.3 times as tall as they are wide. detail draws the smaller cover of a detail row;
 * imageHeight sets the height outright. Without a state only the mark is drawn.
 */
internal fun ViewContainer<*, *>.courseCover(
    title: String,
    courseId: String,
    detail: Boolean,
    imageHeight: Float = if (detail) 44f else 56f,
    state: ImageMediaState? = null,
    failed: (String) -> Unit = {},
) {
    val (mark, tone) = courseCoverMark(title, courseId)
    val width = imageHeight / 1.3f
    View {
        attr {
            size(width, imageHeight)
            borderRadius(BorderRectRadius(3f, 8f, 3f, 8f))
            backgroundColor(tone.background)
            allCenter()
            overflow(true)
            accessibility("$title 封面")
        }
        if (state != null && state.status == "ready") {
            Image {
                // Cover fit: the image fills the face and keeps its aspect ratio; the face clips
                // the excess.
                val aspect = state.width.toFloat() / state.height.coerceAtLeast(1)
                val drawWidth = maxOf(width, imageHeight * aspect)
                val drawHeight = drawWidth / aspect
                attr {
                    positionAbsolute()
                    left((width - drawWidth) / 2f)
                    top((imageHeight - drawHeight) / 2f)
                    size(drawWidth, drawHeight)
                    src(state.source)
                    resizeStretch()
                    touchEnable(false)
                }
                event { loadFailure { failed(state.source) } }
            }
        } else {
            Text {
                attr {
                    text(mark)
                    fontSize((if (mark.length > 2) 0.26f else 0.34f) * width)
                    fontWeight800()
                    color(tone.foreground)
                    lines(1)
                }
            }
        }
    }
}
