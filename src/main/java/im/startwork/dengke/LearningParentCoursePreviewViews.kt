/*
 * Builds the parent-facing course screen pieces: a grid of action tiles for one course entry, a
 * white rounded panel wrapper, and a tappable row for a single lesson in a course outline.
 * parentCourseActions reads the shared LearningController state (the parent library, app
 * configuration and the current parent page) to decide which tiles exist and which are enabled. It
 * then lays the tiles out in rows whose width depends on the page width and the system font scale.
 * Each tile re-checks the page and the selected course at click time before running its open
 * lambda. When no course detail is loaded, it also shows a loading line or a retry action.
 * parentOutlineLesson takes its number and summary text from a ParentCourseOutline and hands taps
 * straight to the caller's lambda.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Renders the action tiles for the course in entry. The list always holds the content, advanced
 * and more tiles, plus the assignment tile when enabled in configuration and the edit tile for
 * private courses, so it has between three and five items.
 */
internal fun ViewContainer<*, *>.parentCourseActions(m: LearningController, entry: JSONObject) {
    val library = m.parentLibrary
    val courseID = entry.optString("id")
    // Tiles that need loaded course detail are disabled until library.detail is non-null. They are
    // re-enabled only when this builder runs again with a detail present.
    val detailAvailable = library.detail != null
    // Prefers the loaded detail's mode and falls back to the entry's enrolledContent object. If
    // neither is present the mode is null, so the course is treated as non-vocabulary.
    val courseMode = (library.detail ?: entry.optJSONObject("enrolledContent"))?.optString("mode")
    val isVocabulary = courseMode == "vocabulary"
    // List order is display order. Tiles fill rows left to right in the order they are added.
    val actions = buildList {
        add(
            ParentCourseAction(
                title = if (isVocabulary) "看全部单词" else "看内容",
                icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cKEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
                enabled = detailAvailable
            ) {
                library.contents()
            }
        )
        // Checked when the list is built, so this tile is absent, not just disabled, when the flag
        // is off.
        if (m.appConfiguration.parentAssignmentEnabled) {
            add(
                ParentCourseAction(
                    title = "布置练习",
                    icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADCUlEQVR4nO2Y4W3bMBBGjxOY3iAjtBu4EyTdQJ1AzgSxJ6g8QbNBkwnabpANmg1MTeA+wQlQRKbuFBSyzN4DPnz5deQ9yJHhIM4gLkjBBSm4IAUXpOCCFFyQggtScEEKLkjBBSm4IAUXpOCCFFyQgknQ4XCI1B2pRKT7+5VE7kMIt7TKwJxzkcjg/a2CGqomOXYcsqYHMcw5F9n7WwXtqUhyJA5Y0oMY5pyL7P2tghK1IFk4QJ1lmXMmWq4f6R7qUh0s1lA1ycIB6izLnDOxDSFs5ATqUq+8LFdJ5gngANMsbc7EtKTh6hvJYFrqb1jwQPXgkNGzLoHRS+HHBQ2BHxc0BH5c0BD4cUFD4McFvQUnkbojleS/CSdyj6dbuhisghqqJhZ2SFrTRWAVtKcisZAQtKSLwCooUQtioUVQpIvAKqihamJhGwa+ul8aJkEdL5IqyT9JLWlKktNhFvQvQHKktLfhlCQy+OadWlBD1WRu7JC0pntMLWhPRTI3EoKWdI+pBSVqQeZGi6BI95haUEPVZG5sQ+blMkoQC0bqmlzJ8aOSyCPDn2gTzGioSubxJLWk4f4byRCICRb7SlVyFPOWJ/IljBB1KZgEIWcjx9ezxmckPdDFYBW0pyLRSOQjkp6lEKyCusUXxMIOQWu6CKyCGqomFn6FEFZSCCZBHUjaiMiadDyQZ8n8X0KQee7cefciCKtE5Bt5S4ufSBfBuwQNyOl4RNANXQSjBSFnJSI/SI5PIYSfUgijBCHnA9XJieQURT09HWZByInUb9L1Kbqv7VcISnQxjBH0nbohp+jkrJDzRBeFSRByVnL8aA2RyD2SbumTMCdSd6SS/JM4JYkM3tkq6IG6JhZ2HLimezCnoWoyN7J3tgraU5FYSBy2pHuMnDMl2TtbBSVqQSy0HBbpHiPnTEn2zlZBDVUTC9uQ+QFq5Jwp2YbMnU2COl6WqyT/BLSkyR30imHOlKh3Ngv6X3FBCi5IwQUpuCAFF6TgghRckIILUnBBCi5IwQUpuCAFF6TgghT+ANQIG1jy8Aa8AAAAAElFTkSuQmCC",
                    enabled = detailAvailable && library.canChange
                ) {
                    // Needs both loaded detail and library.canChange to be enabled.
                    library.assignments.open(false)
                }
            )
        }
        // Enabled by library.configuration.ready alone, so it can be active even while detail is
        // missing.
        add(
            ParentCourseAction(
                title = if (isVocabulary) "速通和答题" else "复习和速通",
                icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADI0lEQVR4nO2Y4W3CMBBG7QmabpgNUiag2cDdgA0JE6TPgkqI+M6F+pyk8pNO37/el1ewI7xrqDRBGZqgDJsWNM9zRxyZ3l05ee8PZDW2LigQA3PPF5I+yCpsXdCZ6Jh7JgS9k1XYuqCZWICgar2rLXoF/DRBGvjZriC6xe/+kend8hwowcSceNYDmYQOM2FJtoMmKBADY414K9HBWtAPYgdN0JnoGGvEW4kOtQSJHTRBE/HGWHOhXEcuoEMtQWIHTVAgBsaa0Xv/6RLQoZag0QsdREER+kVJvbP5JF2YIBWLsN9aULaDKmht8JMUxANV611t0SvgpwnSwE8TpIGfiXg8/8Qbx4KtCwrEwNwzeuVQLc2mBUVuknp3Rb1xLNi8oLVpgjI0QRmaoAxNUIYmKIOJIK7mjjgyvbty4no+kLvDSlAgHl/wvpD0Qe4KK0FnomPumRD0Tu4KK0EzsQBBJvssMSmMnyZIAz//XxDPGM+QI9O75XnyEvhJ7rPY9Usm5kStA5kkWThC6UAMTDEoktxnsetJxBs2WThC6TPRMcWgRHKfxa4nEW/YZOEIpSfijSkGJZL7LHY9yYVqHbkgWThC6UAMTDEokdxnsetJRi/8EJcs/MOteO8K/XcpIe4rveuXXJhArU8nIBb+CzzsTCygiMk+S0wK46cJ0sBPE6SBn4l4PEvEm2LLWAkKxMDcM3rlMNwqJoIiN0m9u6LeFFvGTNB/oQnK0ARlaIIyNEEZmqAMuxTEK0RHHJneXTnxGnEgi7NXQYF4fBH9QtIHWZS9CjoTHXPPhKB3sih7FTQTCxBU/HmK/8Ea4KcJ0sDP+oLoEL/jR6Z3y++7JRNz4lkPZBK6zUQJsrs0QYEYmLUQbyW6lRL0g7hLE3QmOmYtxFuJbqUFibs0QRPxxqzFhdIduYBupQWJuzRBgRiYtRi98CMb3UoLGr2wSxQUoUeU1Lu6n6QLE6TCEXqVEpTdpQraKvhJCuJBiz9P8T9YA/w0QRr4aYI08DMRj+eieBP9hb0KCsTA3DN65bB9lV0Kitwk9e6KehP9hd0KqkUTlKEJyvAN4QdaWE+8LNcAAAAASUVORK5CYII=",
                enabled = library.configuration.ready
            ) {
                // A second gate at tap time: the page switch happens only if m.parent.allowed()
                // returns true. Otherwise the tap does nothing.
                if (m.parent.allowed()) {
                    m.parent.page = "parentCourseAdvanced"
                    m.parentChanged()
                }
            }
        )
        // Only courses whose entry has isPrivate set to true get the edit tile. A missing key
        // reads as false.
        if (entry.optBoolean("isPrivate")) {
            add(
                ParentCourseAction(
                    title = "编辑课程",
                    icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGtUlEQVR4nO2bgXETSRBFuyNAFwG6CE5EcCICTAQMEWBHgIgAE8F4IrCI4EQEmAiMI/A6grk3lk2td6a1O9banHR6Vb++a1D/nu4SCEu2yoGNHBbUw2FBPez1gmKME+wNmt1pLiIXLX1V1Z+ygb1dEMuZi4hHU7Fp0IIlfcGLKNo7WM5n7BgNZSUib1lUgz+gakE0novI32gu66fsBI1Ng8647AleDXf0mJN6VvR8jT9AUS80nWCp8RF6Lr5w4WN8MNwz3dHJ4zmh5yn+i94F0XSGnaOpPC8Nl/0DHwT33HY5iQa9ou9PuUORCU0n2Hc0lefnhoum/r1wz77l/EAL8pY8dpa+lvWrW4kTHneK36LIhLBz7Aj9Dj6p6kJ64I59ywmq6qQDdWci8g51Cdp6vLkgAuYi8g96bm7QKZdcSA/c0WNObIK2hm1D7QS7Rl0uqHmF37JpQQsR+Yi63KBjtCSowX8L3M9jTmyCGsu5h4xLbCodqFPsll9fdKF4JeuX9C5vqV/ivw3u5jEnNkH7lzMVkUvU5ZuqzuWOTQtKT78JegDFZs1zwL085sQmaM9yEuR8x2aoyxfqj/FbzGEJiFgGxWbNU8OVPObEJuiw5WzKea+qZ3KHOSwhEcug2Kx5SriOx5zYBN1+OVdoRk6D36KoCEERy6DYrHkquIrHnNgE3X45idequpIW5rCERSyDALPmKeAaHnNiE3Sc5Tz4t+cec1gCI5ZBiFkzNlzBY05sgo6znKBGjjksoRHLIMisGRPae8yJTVBjqDbb5pjDEhyxDMLMmrGgtcec2ATdMNQ9Y+SYwxIesQwCzZoxoK3HnNgE7RkqMVaOOSwNIpZBqFmzLbT0mBOboAOGGisnYQ5Lk4hlEGzWbAPtPObEJuiAocbKuccclkYRyyDcrHkstPKYE5ugA4YaK6eNOSzNIpZBA7PmMdDGY05sgg4YaqycLuawNIxYBk3Mmlpo4TEnNkEHDDVWTglzWJpGLINGZk0NxHvMiU3QAUONlWNhDkvjiGXQzKwZCtEec2ITdMBQY+VswhyW5hHLoKFZMwRiPebEJuiAocbK6cMclgtELIOmZk0fRHrMiU3QAUONlTMEc1guEbEMGps1myDOY05sgg4YaqycoZjDcpGIZdDcrLEgymNObIIOGGqMHDIm2EfkZM0ZNSd4EXNYgiKWQZhZU4KYI+wcWQTtGSpBjsec2AQdlnOKfUBtiu8FJcxhCYpYBkFmTQliLrGplAk6bCiPObEJOiAnQdY1NkFtGur/wDMUFSEoYhkEmTVdiJiL/eFj0AFDkeExJzZBB+TcQ17EMsgozlU8TJBTFVSCiFPsA+pyhWZENbgJ9R5zYhO0YjkJMiOWQY5iGcXDBDlVQSWIuMSmkvNeWx+tlKDWY05sglYuJ0FuxDLIUiyjeJggpyqoC+VTKX9ymfhTWz9i0oVajzmxCfqI5STIjlgGecW5iocJcqqCulB+jH1GXX4QMcOLUOcxJzZBH7mcBPkRyyCzOFfxMEFOVVAXyldS/mz/kxZ+coPHT7C0UCc2QbdYToI+EcsgtzhX8TBBTlVQG0rTsNeoxCsiLvBbeOxU1otciMhUbIJuuZwE/SKWQbZiGcXDBDlVQW0oPcLOUZcbyif8+Yyv36G58GqG+gg6wnIS9I5YBvnFuYqHCXKqgtpQeibrBXRpUGKChhJ0pOUkuFvEMuhRnKt4mCCnKqgNpStZ/7XZlqAjLifB3SKWQZ/iXMXDBDlVQW0ovcZqniUlgo68nAR3q5qreJggpyqoDaUN9gI9hh9oQZslPjrcrWqu4mGCnKqgNpQeY5/RUK7QMon4lTwh3K1qruJhgpyqoC6UX2B/IYuvaCXrpfyUZ4J7Vc1VPEyQUxVUgoiFrP/j9xJdoZWwELQipsGfHe4UsQzuo1hG8TBBTlXQrsBYVXMVDxPkVAXtCoxVNVfxMEFOVdCuwFhVcxUPE+RUBe0KjFU1V/EwQU5V0K7AWFVzFQ8T5FQF7QqMVTVX8TBBTnoZfoEeQI5Z81+HmSbYNepy+y4DnmEOS9hKyt9wviVsie8czORk/aulXb5p6xdY2mxa0ELWn0B2aZCTdWj6eidgnnfYKZqgLp+08C5nYtOC5mJ/prVvvFbje0BzQQmWtMTeoH0m6Ia3VfoWNMEu0Eu0j1yhGQtq8CKKNsKSZtgS7duSrtARy7nATRT1wpIm2Jnsz1+3gI5ZToNvRNFgWNRc1p9EzIWnJnqBdoEbdIFWgljMSgZStaD/I4cF9XBYUA+HBfVwWFAPhwX18C+5By52U0ei2gAAAABJRU5ErkJggg=="
                ) {
                    library.editing.open()
                }
            )
        }
        // Always present and passes no enabled argument, so its state comes from the
        // ParentCourseAction default.
        add(
            ParentCourseAction(
                title = "更多",
                icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABb0lEQVR4nO3WwVECQRBG4Z4IxEzMQMxAIxAjEyPQDFwyMBMxAvw5eNN9sxQHpnxfVVffeqiHWrbSLAMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBA4HFgQ6Hw2PWpqpuMkcfmW1r7SX7JJd8s2W65MFV1mtmXb+bquohH2Cf3WWEm0sCvWeta96Uh++yu4xws2VQHt1U1XOmx1NrbVtglJu9gaaqus302LXW1gVGudkb6DNrlemxz8PX2bNGudkbaKoz/+iOcrM30KbO/MdvlJtdgY7y+FT87exax7fyY4SbSwIdf1/fMn89vsvc5+F9dpcRbrbMIvkAm/r9X/htneiSby4O9N8YCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIfAMdTcBJTf5bYQAAAABJRU5ErkJggg=="
            ) {
                library.information()
            }
        )
    }
    // The host pager must be a LearningPage. The cast throws if it is not.
    val page = pager as LearningPage
    // 宽屏或常规字号时每行最多四个，否则每行两个
    val itemsPerRow = if (
        parentDetailBodyWidth(page.pageData.pageViewWidth) >= 440f ||
        page.systemFontScale < 1.35
    ) {
        // Example: in the wide or normal-font case, three or four tiles fit on one row. Five tiles
        // give three per row, so they split into rows of 3 and 2. In the narrow large-font case,
        // five tiles give rows of 2, 2 and 1. Because the list always has at least three items,
        // itemsPerRow is never zero, which chunked requires.
        if (actions.size <= 4) actions.size else 3
    } else {
        2
    }
    // Each chunk becomes one horizontal row view. Only the last chunk can be shorter than
    // itemsPerRow.
    actions.chunked(itemsPerRow).forEach { rowActions ->
        View {
            attr {
                flexDirectionRow()
                marginBottom(8f)
            }
            // Despite its name, verticalIndex is the tile's position within its row.
            rowActions.forEachIndexed { verticalIndex, action ->
                val disabled = !action.enabled
                val title = action.title
                View {
                    attr {
                        flex(1f)
                        minHeight(68f)
                        allCenter()
                        paddingLeft(4f)
                        paddingRight(4f)
                        // Only the first tile in a row has no left gap, so gaps appear only
                        // between tiles.
                        marginLeft(if (verticalIndex == 0) 0f else 8f)
                        borderRadius(16f)
                        backgroundColor(Color.WHITE)
                        // Disabled tiles are still rendered and receive taps. They are dimmed, and
                        // the disabled state is exposed through the custom accessibility property.
                        // The click guard below is what actually blocks them.
                        opacity(if (disabled) 0.5f else 1f)
                        accessibility(title)
                        accessibilityRole(AccessibilityRole.BUTTON)
                        setProp("dengkeAccessibilityDisabled", disabled)
                    }
                    symbol(action.icon, 19f, Design.parent)
                    Text {
                        attr {
                            text(title)
                            fontSize(12.5f)
                            color(Design.parentSoft)
                            marginTop(6f)
                            alignSelfStretch()
                            textAlignCenter()
                        }
                    }
                    // Click handling is attached to the whole tile, so the icon and the label both
                    // trigger it.
                    event {
                        click {
                            // courseID is captured when the tile is built. A tap does nothing if
                            // the tile is disabled, if the parent page has left parentCourse, or
                            // if a different course is now selected in the library. This stops a
                            // stale tile from acting on the wrong course.
                            if (
                                action.enabled &&
                                m.parent.page == "parentCourse" &&
                                library.selectedID == courseID
                            ) {
                                action.open()
                            }
                        }
                    }
                }
            }
            // Pads a short last row with empty flex(1) views that use the same 8f left margin.
            // Real tiles then keep the same width as in full rows; for example, a 3-per-row grid
            // with two tiles left adds one spacer.
            repeat(itemsPerRow - rowActions.size) {
                View { attr { flex(1f); marginLeft(8f) } }
            }
        }
    }

    // Shown below the grid only while detail is null. It is either a loading line or a retry
    // action.
    if (!detailAvailable) {
        // 详情缺失时显示读取状态，或提供重新读取入口
        if (library.detailLoading) {
            parentCopy("正在读取课程内容…", 13f)
        } else {
            // The retry action is disabled while library.busy is true, so reloads do not overlap.
            // Tapping it calls library.loadDetail().
            parentAction("重新读取课程内容", !library.busy) { library.loadDetail() }
        }
    }
}

/**
 * Wraps the caller's content in one white view with a 28f corner radius. The content lambda runs
 * inside that view, so everything it adds becomes a child of the panel.
 */
internal fun ViewContainer<*, *>.parentCoursePanel(content: ViewContainer<*, *>.() -> Unit) {
    View {
        attr {
            backgroundColor(Color.WHITE)
            borderRadius(28f)
        }
        content()
    }
}

/**
 * Draws one lesson row: a numbered badge, the title with an optional summary line, and a trailing
 * icon. Any tap on the row calls action with no further checks.
 */
internal fun ViewContainer<*, *>.parentOutlineLesson(
    outline: ParentCourseOutline,
    lesson: JSONObject,
    action: () -> Unit
) {
    // Both the number and the summary come from the outline for this lesson. The number appears in
    // the badge and in the accessibility label.
    val number = outline.number(lesson)
    val meta = outline.summary(lesson)
    // Uses the raw page width, not parentDetailBodyWidth. Pages 768f or wider get 20f side
    // padding, and narrower ones get 16f.
    val horizontalPadding = if (pager.pageData.pageViewWidth >= 768f) { 20f } else { 16f }
    View {
        attr {
            flexDirectionRow(); alignItemsCenter(); minHeight(56f)
            paddingLeft(horizontalPadding); paddingRight(horizontalPadding)
            paddingTop(12f); paddingBottom(12f)
            // Screen readers hear the number, the title and the summary as one label. The summary
            // and its separating comma are left out when the summary is empty, so there is no
            // trailing comma.
            accessibility(
                "第 $number 课，${lesson.optString("title")}${if (meta.isEmpty()) { "" } else { "，$meta" }}"
            )
        }
        View {
            attr { width(40f); alignItemsCenter(); marginRight(14f) }
            View {
                attr { size(32f, 32f); borderRadius(16f); backgroundColor(Design.parentPaper); allCenter() }
                Text { attr { text("$number"); fontSize(13f); fontWeightSemiBold(); color(Design.parentSoft) } }
            }
        }
        View {
            attr { flex(1f); marginRight(14f) }
            Text {
                attr { text(lesson.optString("title")); fontSize(15f); fontWeightSemiBold(); color(Design.parentInk) }
            }
            // An empty summary adds no second line, so the row keeps its 56f minimum height.
            if (meta.isNotEmpty()) {
                Text { attr { text(meta); fontSize(12.5f); color(Design.parentSoft); marginTop(2f) } }
            }
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            14f,
            Design.parentFaint
        )
        // The row does no guarding itself. Any state check belongs in the caller's action.
        event { click { action() } }
    }
}
