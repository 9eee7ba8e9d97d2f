/*
 * Renders a course's download and installation UI from state held by a LearningController. There
 * are three views: a compact inline download control, a full installation screen with a download
 * panel, and a fallback screen for a task whose course could not be read. Each function reads
 * `courseDownloads.state(course)` once at render time and derives every label, color and branch
 * from its `installed`, `checking`, `downloading`, `progress` and `message` fields, so what is
 * drawn is a snapshot that changes only when the view is rendered again. Click handlers call back
 * into `courseDownloads.start` or `pause`, and the full panel also consults `networkUnavailable`.
 * `renderTaskInstallation` delegates to `renderCourseInstallation`, which draws the private panel
 * below its header.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Draws a small inline download control for one course, or nothing once the course is installed
 * and no check is running. `parent` only switches the palette between the parent colors and the
 * default ones. `current` is evaluated when a button is tapped, not when the view is built, so a
 * caller can make a stale control ignore taps by returning false. The default lambda always lets
 * the tap through.
 */
fun ViewContainer<*, *>.renderCourseDownloadControl(m: LearningController, course: JSONObject, parent: Boolean = false, current: () -> Boolean = { true }) {
    val state = m.courseDownloads.state(course)
    // An installed course still renders while `checking` is true, so the file-verification line
    // can appear for it.
    if (state.installed && !state.checking) return
    // The palette is picked once. `ink` colors the percentage, `soft` colors the secondary text,
    // and `accent` colors the bar fill, the pause label and the start button's background.
    val ink = if (parent) Design.parentInk else Design.ink
    val soft = if (parent) Design.parentSoft else Design.soft
    val accent = if (parent) Design.parent else Design.forest
    View {
        attr { alignItemsFlexStart() }
        Text {
            attr {
                // The size is the sum of every install asset's `byteLength`, with a missing field
                // counting as 0 through optLong. For assets of 1000 and 2500 bytes it shows
                // storageSize(3500). When `courseInstallAssets` returns null, the elvis falls back
                // to 0L.
                text("完整课程 · " + storageSize(courseInstallAssets(course)?.sumOf { it.optLong("byteLength") } ?: 0L))
                fontSize(15f); color(soft); marginBottom(12f)
            }
        }
        // Exactly one of three branches is drawn, in priority order: checking beats downloading,
        // and every other state gets the start button.
        if (state.checking) Text {
            attr {
                text("正在核对课程文件…")
                fontSize(15f)
                color(soft)
                marginBottom(12f)
            }
        } else if (state.downloading) {
            // A 4-point track holds a filled child and a remainder child whose flex weights add up
            // to 100. At progress 30 the filled part gets weight 30 and the rest 70, so it spans
            // 30% of the row.
            View {
                attr {
                    height(4f)
                    alignSelfStretch()
                    borderRadius(2f)
                    backgroundColor(Design.mintSoft)
                    flexDirectionRow()
                }
                // A progress of 0 or less draws no filled segment, leaving the track empty.
                if (state.progress > 0) View {
                    attr {
                        height(4f)
                        flex(state.progress.toFloat())
                        borderRadius(2f)
                        backgroundColor(accent)
                    }
                }
                // At 100 the remainder segment is skipped, so the fill alone spans the track.
                if (state.progress < 100) View {
                    attr {
                        height(4f)
                        flex((100 - state.progress).toFloat())
                    }
                }
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    alignSelfStretch()
                    marginTop(8f)
                }
                Text {
                    attr {
                        text("${state.progress}%")
                        fontSize(15f)
                        color(ink)
                        flex(1f)
                    }
                }
                // This is the pause button. minHeight keeps the tappable row at least 44 points
                // tall whatever the label's size, and the accessibility text matches the visible
                // label.
                View {
                    attr {
                        minHeight(44f)
                        justifyContentCenter()
                        accessibility("暂停下载")
                    }
                    Text {
                        attr {
                            text("暂停下载")
                            fontSize(15f)
                            color(accent)
                        }
                    }
                    event {
                        click {
                            // Pause reaches the download manager only if `current()` still reports
                            // true at the moment of the tap.
                            if (current()) m.courseDownloads.pause(course)
                        }
                    }
                }
            }
        } else View {
            attr {
                minHeight(44f)
                paddingLeft(16f)
                paddingRight(16f)
                borderRadius(12f)
                backgroundColor(accent)
                flexDirectionRow()
                alignItemsCenter()
                // Any non-empty message switches both the accessibility label and the visible text
                // from "download course" to "continue download". The two expressions must stay in
                // step.
                accessibility(if (state.message.isEmpty()) "下载课程" else "继续下载")
            }
            symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEBklEQVR4nO2ZzXHbSBBGuyMQNoK970kbwcoR7G4EBiOQFIHsDOgIMMhAGVhOwKWLA3AEoiKAX5tVLpLzhxHBH9Dzqro+1gDTM/2qfDCkUklSBWWogjJUQRmqoAxVUIazEDQMQ0M8UK2scap6T56ccxG0JG6pTT4h6Y48Keci6IVoqE1WCPqDPCnnImggPBB08vud/AIGfqqgFPipglLgpwpKgZ8qKAV+qqAU+KmCUuCnCkqBnyooBX6qoBT4qYJS4KcKSoGfKigFfqqgFPipglLgpwpKgZ8qKAV+Ll8QM9on0weqlTWO+e7JLOwdCA/2Z+/H1jefO4bsBcbCRZfELbWJXXZBJmHvQHiwV4kkbO2IVraZ7IN/9gJj4aIvREPt4rjsgozC3oHwYJ8SUdjWEa34TPbBP3mBErjsiriiQjguvCCDsHcgPNijRBC2dEQrYV7Z2pB7E71AKVx4SdxSMRyXXpAe7B0ID95XwoPXO6KVOB9V9YNMQPACb4WLOxF5T8VwXHxBbsG+gfDgXSW24NWOaCVOr6qtTIR3gX1hACeFktgzEB68p8QveK0jWonT64RyjK0LTAWDOCmQxPsD4cE7SvyEVzqilTi9TizH+HWBqWEgJyMl8e5AePBcCXveEa3E6fUAcoyfFzgUDOZkhCTeG/jtwTPlUcfPVuL0eiA5xkEFGQzoJCNJ4gKcxJ8ZvR5QjnFwQcYISW+h1wPLMY4iyJhYUq9HkGMcTZAxkaRejyTHOKogY09JvR5RjhEVxCAN8UC1ssZxuXtyb+jtpFxSrxPI4eyiuVKClsTu/60+0eyO3Bv6OxkvqdcJ5BicuyRGz5US9EI01CaTfUYwOMNJXlKvE8kxOLNorpSggfCgUXTPW+AYJ3FJvU4ox+C8gfDgnOBcwUWDPkWN9oGjvhF/UZs8c9Tf5KRwVtFcwUWDPkWN9oXjvhLXlPFFVd+Rk8M5RXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoE9Ro7nAWEVzBRcN+hQ1mguMVTRXcNGgT1GjucBYRXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoM+KuKK2oE90z7nDTA3xQu3yylj2zCM6LM2eROQfapf/afZIzg5makWko3b5oqo3EiAl6IOsPyztsqJaWTe137OAed4TS6qhdvmokb/lpwTdiMhn6nfgnao+SYCoIANJj8S/1CXTa+KbU05QQzxTf1KXyHfqGkErMohSSZB0TTxSlybpO/Ufcp7JKEplQVJDOLmcf249dYecFZlEqdEg6kZEbmRd19QVNQdeqWfqSSjEPMlIigT9jlRBGaqgDFVQhiooQxWU4Qe/Xd1Yegvz3AAAAABJRU5ErkJggg==", 18f, Color.WHITE)
            Text {
                attr {
                    text(if (state.message.isEmpty()) "下载课程" else "继续下载")
                    fontSize(15f)
                    fontWeight600()
                    color(Color.WHITE)
                    marginLeft(8f)
                }
            }
            event {
                click {
                    // Start is guarded by `current()` the same way as pause. No network check is
                    // made here, unlike in the full panel.
                    if (current()) m.courseDownloads.start(course)
                }
            }
        }
        // The message is printed under whichever branch was drawn, including while checking or
        // downloading.
        if (state.message.isNotEmpty()) Text {
            attr {
                text(state.message)
                fontSize(13f)
                color(soft)
                marginTop(12f)
            }
        }
    }
}

/**
 * Builds a centered installation screen: cover, title, a subject-and-count line, then the download
 * panel. `course` and `title` default to the controller's current course. `renderTaskInstallation`
 * passes a specific course together with that course's own title.
 */
fun ViewContainer<*, *>.renderCourseInstallation(m: LearningController, course: JSONObject = m.course, title: String = m.courseTitle()) {
    val courseID = course.optString("id")
    // The catalog entry with the same id supplies the cover, the cover title and a fallback
    // subject. When no entry matches, the course object itself plays that role.
    val providerCourse = m.catalog.firstOrNull { it.optString("id") == courseID } ?: course
    // Vocabulary courses count words: the local index's `studyItemCount` is used when positive,
    // otherwise the length of `studyItems`. A stored count of 0 with 120 study items gives 120.
    // Every other mode counts `lessons`.
    val objectCount = if (course.optString("mode") == "vocabulary") (course.optJSONObject("localIndex")?.optInt("studyItemCount")?.takeIf { it > 0 } ?: objects(course, "studyItems").size) else objects(course, "lessons").size
    val meta = listOfNotNull(
        (course.optString("subject").ifEmpty { providerCourse.optString("subject") }).subjectTitle().takeIf { it.isNotBlank() },
        if (objectCount > 0) if (course.optString("mode") == "vocabulary") "$objectCount 个单词" else "$objectCount 课时" else null
    ).joinToString(" · ")
    View {
        attr {
            // The width is the page width capped at 480, minus 40 points, and never negative. A
            // page of 375 gives 335, 800 gives 440, and 30 gives 0.
            width((getPager().pageData.pageViewWidth.coerceAtMost(480f) - 40f).coerceAtLeast(0f))
            alignSelfCenter()
            alignItemsCenter()
            paddingTop(32f)
            paddingBottom(24f)
        }
        View {
            attr {
                borderRadius(18f)
                boxShadow(BoxShadow(0f, 6f, 14f, Design.ink.opacity(0.1f)))
            }
            // The cover prefers the catalog title and falls back to the screen title only when
            // that is empty. Cover failures are reported for the catalog entry, the same object
            // whose `coverState` is read, so the two stay keyed alike.
            courseCover(
                title = providerCourse.optString("title").ifEmpty { title },
                courseId = courseID,
                detail = false,
                imageHeight = 88f,
                state = m.coverState(providerCourse)
            ) { m.coverFailed(providerCourse, it) }
        }
        Text {
            attr {
                text(title)
                fontSize(22f)
                fontWeightBold()
                color(Design.ink)
                textAlignCenter()
                marginTop(20f)
            }
        }
        // `meta` joins the subject title and the count with " · " and drops whichever is absent. A
        // course with a subject but zero lessons shows only the subject, and with neither the
        // whole line is skipped. The subject comes from the course first and the catalog entry
        // second, and a blank subjectTitle is dropped.
        if (meta.isNotEmpty()) Text {
            attr {
                text(meta)
                fontSize(15f)
                color(Design.soft)
                marginTop(6f)
            }
        }
        // The panel sits inside the same centered column, so it stretches to the capped width
        // computed above.
        renderCourseDownloadPanel(m, course)
    }
}

/**
 * Draws the download card: a status row, a progress bar while downloading or paused, an error box
 * on failure, a main action button and a footnote. Four flags are derived up front: checking,
 * downloading, paused and failure. `paused` and `failure` are defined to exclude checking,
 * downloading and each other, so each block below only tests its own case.
 */
private fun ViewContainer<*, *>.renderCourseDownloadPanel(controller: LearningController, course: JSONObject) {
    val state = controller.courseDownloads.state(course)
    val assets = courseInstallAssets(course).orEmpty()
    // This is the same byte total as the compact control, except that a null asset list becomes
    // empty and totals 0.
    val total = assets.sumOf { it.optLong("byteLength") }
    // A pause is only reported through the state message.
    val paused = !state.downloading && !state.checking && state.message == "下载已暂停"
    // Any other non-empty message left while idle counts as a failure and is shown to the user
    // verbatim. Only the exact pause text is kept out.
    val failure = state.message.takeIf { state.message.isNotEmpty() && !state.downloading && !state.checking && !paused }
    // Progress is clamped so the bar weights and the downloaded-bytes estimate stay within 0..100.
    // For example, 130 becomes 100 and -5 becomes 0.
    val progress = state.progress.coerceIn(0, 100)
    // The first color tints the status icon and the second fills the circle behind it.
    // Downloading, checking and idle all share the green pair.
    val semantic = when {
        failure != null -> Design.coral to Design.coralSoft
        paused -> Design.sunInk to Design.sunSoft
        else -> Design.forest to Design.mintSoft
    }
    // The title follows the same priority as the icon: checking, downloading, paused, failure, and
    // otherwise the idle prompt to download the course to this device.
    val title = when { state.checking -> "正在核对课程文件"; state.downloading -> "正在下载课程"; paused -> "下载已暂停"; failure != null -> "下载没有完成"; else -> "先把课程下载到这台设备" }
    // Downloaded bytes are estimated from progress, not measured: total * progress / 100 in Long
    // arithmetic, truncating. At 250000 bytes and 37% this shows storageSize(92500) out of
    // storageSize(250000). With no known total, the byte figures are left out entirely.
    val sizeDetail = when {
        (state.downloading || paused) && total > 0 -> "已下载 ${storageSize(total * progress / 100)} / ${storageSize(total)}"
        total > 0 -> "完整课程 ${storageSize(total)}"
        else -> "完整课程"
    }
    View {
        attr {
            alignSelfStretch()
            marginTop(28f)
            padding(20f)
            borderRadius(24f)
            backgroundColor(Color.WHITE)
            boxShadow(BoxShadow(0f, 6f, 16f, Design.ink.opacity(0.06f)))
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                // The whole row reads as one accessibility element that joins the title and the
                // size line.
                accessibility("$title，$sizeDetail")
            }
            View {
                attr {
                    size(48f, 48f)
                    borderRadius(24f)
                    backgroundColor(semantic.second)
                    allCenter()
                }
                // A gray spinner replaces the icon while checking. Otherwise an icon chosen in the
                // same order as the title is tinted with the semantic color.
                if (state.checking) ActivityIndicator {
                    attr {
                        size(20f, 20f)
                        isGrayStyle(true)
                    }
                } else symbol(
                    when {
                        state.downloading -> "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEBklEQVR4nO2ZzXHbSBBGuyMQNoK970kbwcoR7G4EBiOQFIHsDOgIMMhAGVhOwKWLA3AEoiKAX5tVLpLzhxHBH9Dzqro+1gDTM/2qfDCkUklSBWWogjJUQRmqoAxVUIazEDQMQ0M8UK2scap6T56ccxG0JG6pTT4h6Y48Keci6IVoqE1WCPqDPCnnImggPBB08vud/AIGfqqgFPipglLgpwpKgZ8qKAV+qqAU+KmCUuCnCkqBnyooBX6qoBT4qYJS4KcKSoGfKigFfqqgFPipglLgpwpKgZ8qKAV+Ll8QM9on0weqlTWO+e7JLOwdCA/2Z+/H1jefO4bsBcbCRZfELbWJXXZBJmHvQHiwV4kkbO2IVraZ7IN/9gJj4aIvREPt4rjsgozC3oHwYJ8SUdjWEa34TPbBP3mBErjsiriiQjguvCCDsHcgPNijRBC2dEQrYV7Z2pB7E71AKVx4SdxSMRyXXpAe7B0ID95XwoPXO6KVOB9V9YNMQPACb4WLOxF5T8VwXHxBbsG+gfDgXSW24NWOaCVOr6qtTIR3gX1hACeFktgzEB68p8QveK0jWonT64RyjK0LTAWDOCmQxPsD4cE7SvyEVzqilTi9TizH+HWBqWEgJyMl8e5AePBcCXveEa3E6fUAcoyfFzgUDOZkhCTeG/jtwTPlUcfPVuL0eiA5xkEFGQzoJCNJ4gKcxJ8ZvR5QjnFwQcYISW+h1wPLMY4iyJhYUq9HkGMcTZAxkaRejyTHOKogY09JvR5RjhEVxCAN8UC1ssZxuXtyb+jtpFxSrxPI4eyiuVKClsTu/60+0eyO3Bv6OxkvqdcJ5BicuyRGz5US9EI01CaTfUYwOMNJXlKvE8kxOLNorpSggfCgUXTPW+AYJ3FJvU4ox+C8gfDgnOBcwUWDPkWN9oGjvhF/UZs8c9Tf5KRwVtFcwUWDPkWN9oXjvhLXlPFFVd+Rk8M5RXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoE9Ro7nAWEVzBRcN+hQ1mguMVTRXcNGgT1GjucBYRXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoM+KuKK2oE90z7nDTA3xQu3yylj2zCM6LM2eROQfapf/afZIzg5makWko3b5oqo3EiAl6IOsPyztsqJaWTe137OAed4TS6qhdvmokb/lpwTdiMhn6nfgnao+SYCoIANJj8S/1CXTa+KbU05QQzxTf1KXyHfqGkErMohSSZB0TTxSlybpO/Ufcp7JKEplQVJDOLmcf249dYecFZlEqdEg6kZEbmRd19QVNQdeqWfqSSjEPMlIigT9jlRBGaqgDFVQhiooQxWU4Qe/Xd1Yegvz3AAAAABJRU5ErkJggg=="
                        paused -> "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAC5ElEQVR4nO2bwXFTQRAFdyNAZEIGiAwgAkRkiAggA6QMnAlyBKLn5IP1vaNZ9cW1XbX1T6/rvXHBTb0t3mQdaMA60IB1oAHrQAPWgQasAw1YBxqwDjTgYQe6Xq/f+Rxaa594O94tLrwn3rH3/otvGtu/RedNQfEdn9+8fbuPU2vtG0MufDex/SMecaC/fPatxokBX/huYvtHdF4Zyh9aaz95M/zovR/bDWx/htkDnVprn3kznHvv+3YD259h9kD/+Ox4M1wY8JHvK2x/htkDXflMw4CbPdCr/gzlYEB/dQB61Z+hHAzorw5Ar/ozlIMB/dUB6FV/hnIwoL86AL3qz1AOBvRXB6BX/RnKwYD+6gD0qj9DORjQXx2AXvVnKAcD+qsD0Kv+DOVgQH91AHrVn6EcDOivDkCv+jOUgwH91QHoVX+GcjCgvzoAverPUA4G9FcHoFf9GcrBgP7qAPSqP0M5GNBfHYBe9WcoBwP6qwPQq/4M5WBAf3UAetWfoRwM6K8OQK/6M5SDAf3VAehVf4ZyMKC/OgC96s9QDgb0VwegV/0ZysGA/uoA9Ko/QzkY0F8dgF71ZygHA/qrA9Cr/gzlYEB/dQB61Z+hHAzorw5Ar/ozlIMB/dUB6FV/hnIwoL86AL3qz1AOBvRXB6BX/RnKwYD+6gD0qj9DORjQXx2AXvVnKAcD+qsD0Kv+DOVgQH91AHrVn6EcDOivDkCv+jOUgwH91QHoVX+GcjCgvzoAverPUA4G9FcHoFf9GcrBgP7qAPSqP0M5GNBfHYBe9WcoBwP6qwPQq/4M5WBAf3UAetWfoRwM6H/h84E3wzP9d3xfYfszzB7o1MQfm9j+DLMHOjTx50q2P8PUgQJGnFr9r3zug7+u7R/xiAPFv+8/vHtHnHlfGXDhu4ntH9F5D4Ehh/byo9ut/1ifeU+8I8WP7Q5s/xYPO9B7ZR1owDrQgHWgAetAA9aBBqwDDVgHGrAONOA/WC3UWPeeVrMAAAAASUVORK5CYII="
                        failure != null -> "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHDklEQVR4nO2agXHaShRF31YQuYIvKrBcwZcrsFNBcAVABYEKLCqIqMC4gsgVICoIHViugH82C3wQu5KAFZCMz8yda0+svW8vQkh2lHxSyWdBNXwWVMPZC1oul6GIPKAAaWIx6O8jpMlRgTSZGPT3r0qphZyRsxREKRH2DcXyfwnHkqNMRCZKKf11q7RWEKWEIvIdPaIAtUGBpmikWjqzvBdEMQH2jLpyXlIRGVBUgXvDW0GrYnqojwJ0CQqUoLGvorwURDldMWdNgK6BAg0oKZUTObkgytHF9NEhzFEmZiOZGAo2lON6zQgLkCYW83UsIrfoEIasOcKPRqGjYBN66B/oETXhFWXCRZWhF3IEZIZi8mIxtwpNmKIndeRb7qiCVoO+oAjVMUH9Ywd0wQwBlqBvqI4cfWWGhRyIQgfBYBH2EwWoignSp/hCWoR5QjFFPaAqCnSvVm/jpijUmNUwMxQgF3Okz5hMzgizxWKKukUuCnTHbAtpSOOCGCDA9JkTIRdv6JEBCvzsrGacon+Rixzdq4YzKtQIwl+wR+RiopTqyhXArKlUX5umzPoVr6VRQQQmWA+5eFIe7jl8wsxdMZ+yLkZKqaHUUFtQg6AndWXlrPExe2VBBATYL6TdxkRdydvKBXtIxf12K1BHVVyP6goainkit/GmlIrlD4B9ZOK+cI9UxVvNWRCLBtgvpL3MHMUsXOBXz2ovmdhvAQrUUY69VBWUivvUvFce73PICrDvqCuGVMwrW+BeICMWc5tiY6IclwprQSwWijl7bEyUY7FjIS/BemibMTl93BvkTLEHZKOjLDeQroJScZ89HWVZ6BTIe8cCtE1Bzg3uDXJCOfCFdxVkG1gzUZZFToW8AvuCtvkgK8C9QlYq9hff+oLsFcQCETZDNm5YpMC9QmaC9dA2Y7L6uFfICrB3ZOOOzBzfYCsowXqozCsHP+KtsMrtiiEV85uAAvcOWVPsAZUZk9nHN9gKmmERKjPg4AT/42GPfewZlcnZ4x2+YacgDgzFfRHrKM8X50txyD7LBbmanXNQhP81sNccu0VlBuw1wX9TLmgo5oatzJiD+vhfA3tNsB4qM1Jbjx5NCxpwkF7wr6FiryNVUVAm9oe6e+Xx0eIaYK+x2B893tTWQ/hVFERugH1HXTGk5A3w1iAzliMKmmERKtNRW1d235CbYD20zZjMPt4KZEbYDJXZ+agvF7TE9uCAnZ/zDbHvWIC2KYi9wVuD3Nr9br7Q8PO1B7QBsVebu/lCw88vROQfVKaj2n2LLbE9yNyZzydERtgMlZkTq//tNzsDcFAml7lIL7E9yNyZzydExnLERTqTz4LeVEVBCdZDZQYcpP+tFchdYnuQuTOfT4gcirm1KDNSFTeKQ7EfNOagPt4K5C6xPcjcmc8nRCaY7WQYqYqC+tgzKpNz0B3eCuReoqAZFqEyA2IT/Dc7A3BQKA1/DeATcpfYHuTtzOcL4kJpuM+9ATg4x25RmZ1mfULmEtuDvL35fEBcH3tGZeZERviGvQE4OMF6qMwrBz/i3iHz3AVNsQdUZkxkH9+wNwAHR9gM2bhhgQL3CplnK4ioAHtHNu6IzPEN1gFYpMC+oDIT1c6ffc5ZUCr2P/t8EBfgO1gHqFhE01FbFzEfkFdg5RfEOvApkBOK++I8UZYX31VQKAcudArkJVgPbTNSW/cjPiDnBXtENjrK8sJbC9KwWCrus+heeX70IC/BumJIWH8oHmH9WOyPFpqJcrzoVQUF2EL2T31Nju5VCxfsNljtRZcToTIfKHTtxVmQhoWHYn/00GQseo9fPezjJxaLnZGqOFsVcsLCAbYQ+1mkSVn8Cb9a2MMPrCt2Ks8ejUKVENCVE/8j5KVoMPtXZp/iTmoL0hCUYD3k4kldWUnM3JXqckaq4q21plFBGgKn2ANykRL4hF8cZtXFdMXNRDk+tcoo1AhCAywT+4PsmkzMaVvgZ2c14wuKxc0cxU1nbFyQhgFCMR/xX5AL/e8DBsjkjDBbLOYJPUIuPlDEbAtpyEEFaRhED5BJdUmaKdJFLaRFmCcUU8wjqkKXo8+cHG/MwQVpVkNN0S2qIxVTVIF7gxkC7Bl1pZ450uUU+EEcVZBmNWAq1RfubaYoE/N7pYUcAZmhmLxY6s+YNRPUJ7PAD0ahk2DoBOuhQ8hRJvx5GWVi+GATOa7XjLAvSBOL+bN0LFw/0CGMVIOP8ipOLkjDhrrCAyZab+rSfKAu5Uzxk/BSkIaSAqy/0qWK0sUkWpRT4CfjraA1q6IS9A2dkwnq+ypmjUKtQFGhiAzFXEzbOqP0GTNFQ4pZSAu0VtA2lBVhXTEX2lt0CnOUCZ+glJLjrXKWgrahrFDMWRUgTSwG/f26PF1CgTSZGPT3U0pZyBk5e0F/Gp8F1fBZUA3/AUmk/mcL29z8AAAAAElFTkSuQmCC"
                        else -> "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAE/ElEQVR4nO2ajXHiVhRG763AbAWRK0BUYKjAuIKICgwVhFRgqCB2BStXEKgAdWDoQK6AnGcBA+JJTxgkkKMzc+bbmbWkez/zq12Vhlyaghw0BTloCnLQFOSgKchBU5CDpiAHTUEOmoIcNAU5aApyUEpB6/X6keiKiI+eJO6zlMRo41xVl3KDKJ4NhbSIP7ErIn38DhG+isibqsbkTXBWQZtinnGILbwEMU5wegtFfaugkopJE+OEkv4mr4biSVCOJyK/0ccqmInIE0XFZOWcVBDl9Il/sIVVEuNAVUOyUgoXRDmBJOUU4RPNMjPh3YrFZrKB8/hEC7uSZB//wCIMVPVVKqRQQSwVSLFy3tC8bkRkYTbnH2IbXQy0wpIUc2F4n1hgHu84ZPClnAHX6orIWEQeMI+BVlRSbkEMbMr5F1uYxYhhJ+TF4LpD4gXz6HDdiCwVV0GmnK7Y+cRuWUNybZ+Yicgd2oi4docslcyCGDCQ7NedTyytnC3M4BMzyS5pxAwTsjSsBTFYi/hAkzY6DBaRpcMsPjETe0kxmlmWUhJZBb1K8t3KxoiBJmRlME8g2Y/mKfMMyVI4KohhWsQHmkwzV9WuXAHmmon93S1mpl9kKdgKCiT7t9VhmIisHObyJPnFFSHGCA0hzvWbc9sKWhA+pnlT1UCuCLOFxCN+h6UkH2KnZGEOCmIAT7J/Sz3d+8pwDZivT/zGc1hK8joakk7SBfUJ2wArVfXkBmDGpRT/7paHeTSNyFwUd3DxsYj8hWmmnGxIXh1mNHO84CUIcaA5t1LSBc3E/k4x0Iq++xSBOcfCdz+8w3MJ2e2JtJIu6IPw5JieXvn15xTYwye2dsV9lyDzGaK4gxOviSM4+ODn6gZrmeXHkv+Ie2LNkDzgYHFO9CMLMrCaJ8m/mjygjSVr3pMHKO7gJGviCA48+Lk6w4oR0UYbI1adkDsOFufg/0NBniSfsu8wzZJV78kdijs42BzYxjQ9rdGLtAv2HBIvaKPDrhH5RbqgkHjENCMOmpA/BnaNiDamOdg1XdBYbvyD4qVg1wnxjGnmunfHIl1QV5J70GmOnpt1h10Dsd+1mGtOQZ7c8JfVS8KuPrHANDF7/iK/OCjIwIER0cY0b3rl2x2Xhl3XxBHsuetl94ctHBOI/aFnuNcS7/9WCXv6xALTfLJji/zCVpD5y6XYPyfMOLhH1h72DMT+QJhr1mvQFg5+lRu6aV8G7Gh2eMY0cy1QkCfZnzZj7Oneh6k6wo4Lwsc0Bw8Aa0EGTjAkXtBGjD2taUmO3Tr7e2UWZOBE5gfbaCPGJ042kxrBTp4kL84tTLNSVU/2UMyEk/nETOxPtS1DTjolawE7LQizl40Ru0zIHbkFGTihT5iT5hGiOflSbhT28CT5BwkfbaxU1ZMUik44eSD2t8Q0r5J8b4vIm4H5n4mx2J9WW56YOyQPKFSQgYsEUqwkw1KSp6a5YIwrrfDRxaw+0UaTXUkyjynzDckjChdk4MJdSZa+w5/CO+X0SSsnFWSgpBYR4gPWnXcMKCgmrZxc0BaKGgvvYFjXR9OUYsz8uXy7IAMltYjhxroUtULz0SQknSiezaaoQJL/83yrT70VTihmQhZG8aJsyupKoo8GTy7zHw6K8okRGkKcUUxEnoxiQw5NQQ6aghw0BTloCnLQFOSgKchBU5CDpiAHTUEOmoIcNAU5+A+mesdYH9abowAAAABJRU5ErkJggg=="
                    },
                    20f,
                    semantic.first
                )
            }
            View {
                attr {
                    flex(1f)
                    marginLeft(14f)
                }
                Text {
                    attr {
                        text(title)
                        fontSize(17f)
                        fontWeight600()
                        color(Design.ink)
                    }
                }
                Text {
                    attr {
                        text(sizeDetail)
                        fontSize(15f)
                        color(Design.soft)
                        marginTop(3f)
                    }
                }
            }
        }
        // The bar and percentage appear only while downloading or paused. Failure and idle states
        // skip them.
        if (state.downloading || paused) {
            View {
                attr {
                    height(10f)
                    marginTop(20f)
                    borderRadius(5f)
                    backgroundColor(Design.mintSoft)
                    flexDirectionRow()
                    overflow(true)
                    accessibility("下载进度 $progress%")
                }
                // Uses the same two-segment flex layout as the compact control but with the
                // clamped value, so at 100 only the fill exists and at 0 only the remainder.
                if (progress > 0) View {
                    attr {
                        height(10f)
                        flex(progress.toFloat())
                        borderRadius(5f)
                        // A paused fill uses the sun ink at 60% opacity instead of green, matching
                        // the paused icon colors.
                        backgroundColor(if (paused) Design.sunInk.opacity(0.6f) else Design.forest)
                    }
                }
                if (progress < 100) View {
                    attr {
                        height(10f)
                        flex((100 - progress).toFloat())
                    }
                }
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    marginTop(8f)
                }
                Text {
                    attr {
                        text("$progress%")
                        fontSize(15f)
                        fontWeight600()
                        color(Design.ink)
                        flex(1f)
                    }
                }
                // The auto-open note appears only while actively downloading, never while paused.
                if (state.downloading) Text {
                    attr {
                        text("下载完会自动打开")
                        fontSize(13f)
                        color(Design.soft)
                    }
                }
            }
        }
        // The failure message is placed in a coral box below the progress area.
        failure?.let {
            View {
                attr {
                    marginTop(18f)
                    paddingLeft(14f)
                    paddingRight(14f)
                    paddingTop(12f)
                    paddingBottom(12f)
                    borderRadius(14f)
                    backgroundColor(Design.coralSoft)
                }
                Text {
                    attr {
                        text(it)
                        fontSize(15f)
                        color(Design.ink)
                    }
                }
            }
        }
        // No action button is drawn during checking, so verification cannot be started or paused
        // from here.
        if (!state.checking) {
            val downloading = state.downloading
            // Being offline disables only starting or resuming. Pausing stays possible because
            // `downloading` short-circuits the check.
            val actionDisabled = !downloading && controller.networkUnavailable
            // Paused and failed states both offer "continue download", and only the plain idle
            // state offers "download course".
            val actionTitle = when { downloading -> "暂停下载"; paused -> "继续下载"; failure != null -> "继续下载"; else -> "下载课程" }
            View {
                attr {
                    marginTop(22f)
                    minHeight(52f)
                    borderRadius(16f)
                    backgroundColor(if (downloading) Design.mintSoft else Design.forest)
                    // The disabled look combines 45% opacity, touch turned off, and an
                    // accessibility label with a "not available" suffix. The button role is kept
                    // either way.
                    opacity(if (actionDisabled) 0.45f else 1f)
                    touchEnable(!actionDisabled)
                    flexDirectionRow()
                    allCenter()
                    accessibility(if (actionDisabled) "$actionTitle，不可用" else actionTitle)
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                symbol(
                    if (downloading) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAC5ElEQVR4nO2bwXFTQRAFdyNAZEIGiAwgAkRkiAggA6QMnAlyBKLn5IP1vaNZ9cW1XbX1T6/rvXHBTb0t3mQdaMA60IB1oAHrQAPWgQasAw1YBxqwDjTgYQe6Xq/f+Rxaa594O94tLrwn3rH3/otvGtu/RedNQfEdn9+8fbuPU2vtG0MufDex/SMecaC/fPatxokBX/huYvtHdF4Zyh9aaz95M/zovR/bDWx/htkDnVprn3kznHvv+3YD259h9kD/+Ox4M1wY8JHvK2x/htkDXflMw4CbPdCr/gzlYEB/dQB61Z+hHAzorw5Ar/ozlIMB/dUB6FV/hnIwoL86AL3qz1AOBvRXB6BX/RnKwYD+6gD0qj9DORjQXx2AXvVnKAcD+qsD0Kv+DOVgQH91AHrVn6EcDOivDkCv+jOUgwH91QHoVX+GcjCgvzoAverPUA4G9FcHoFf9GcrBgP7qAPSqP0M5GNBfHYBe9WcoBwP6qwPQq/4M5WBAf3UAetWfoRwM6K8OQK/6M5SDAf3VAehVf4ZyMKC/OgC96s9QDgb0VwegV/0ZysGA/uoA9Ko/QzkY0F8dgF71ZygHA/qrA9Cr/gzlYEB/dQB61Z+hHAzorw5Ar/ozlIMB/dUB6FV/hnIwoL86AL3qz1AOBvRXB6BX/RnKwYD+6gD0qj9DORjQXx2AXvVnKAcD+qsD0Kv+DOVgQH91AHrVn6EcDOivDkCv+jOUgwH91QHoVX+GcjCgvzoAverPUA4G9FcHoFf9GcrBgP7qAPSqP0M5GNBfHYBe9WcoBwP6qwPQq/4M5WBAf3UAetWfoRwM6H/h84E3wzP9d3xfYfszzB7o1MQfm9j+DLMHOjTx50q2P8PUgQJGnFr9r3zug7+u7R/xiAPFv+8/vHtHnHlfGXDhu4ntH9F5D4Ehh/byo9ut/1ifeU+8I8WP7Q5s/xYPO9B7ZR1owDrQgHWgAetAA9aBBqwDDVgHGrAONOA/WC3UWPeeVrMAAAAASUVORK5CYII="
                    else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEBklEQVR4nO2ZzXHbSBBGuyMQNoK970kbwcoR7G4EBiOQFIHsDOgIMMhAGVhOwKWLA3AEoiKAX5tVLpLzhxHBH9Dzqro+1gDTM/2qfDCkUklSBWWogjJUQRmqoAxVUIazEDQMQ0M8UK2scap6T56ccxG0JG6pTT4h6Y48Keci6IVoqE1WCPqDPCnnImggPBB08vud/AIGfqqgFPipglLgpwpKgZ8qKAV+qqAU+KmCUuCnCkqBnyooBX6qoBT4qYJS4KcKSoGfKigFfqqgFPipglLgpwpKgZ8qKAV+Ll8QM9on0weqlTWO+e7JLOwdCA/2Z+/H1jefO4bsBcbCRZfELbWJXXZBJmHvQHiwV4kkbO2IVraZ7IN/9gJj4aIvREPt4rjsgozC3oHwYJ8SUdjWEa34TPbBP3mBErjsiriiQjguvCCDsHcgPNijRBC2dEQrYV7Z2pB7E71AKVx4SdxSMRyXXpAe7B0ID95XwoPXO6KVOB9V9YNMQPACb4WLOxF5T8VwXHxBbsG+gfDgXSW24NWOaCVOr6qtTIR3gX1hACeFktgzEB68p8QveK0jWonT64RyjK0LTAWDOCmQxPsD4cE7SvyEVzqilTi9TizH+HWBqWEgJyMl8e5AePBcCXveEa3E6fUAcoyfFzgUDOZkhCTeG/jtwTPlUcfPVuL0eiA5xkEFGQzoJCNJ4gKcxJ8ZvR5QjnFwQcYISW+h1wPLMY4iyJhYUq9HkGMcTZAxkaRejyTHOKogY09JvR5RjhEVxCAN8UC1ssZxuXtyb+jtpFxSrxPI4eyiuVKClsTu/60+0eyO3Bv6OxkvqdcJ5BicuyRGz5US9EI01CaTfUYwOMNJXlKvE8kxOLNorpSggfCgUXTPW+AYJ3FJvU4ox+C8gfDgnOBcwUWDPkWN9oGjvhF/UZs8c9Tf5KRwVtFcwUWDPkWN9oXjvhLXlPFFVd+Rk8M5RXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoE9Ro7nAWEVzBRcN+hQ1mguMVTRXcNGgT1GjucBYRXMFFw36FDWaC4xVNFdw0aBPUaO5wFhFcwUXDfoUNZoLjFU0V3DRoM+KuKK2oE90z7nDTA3xQu3yylj2zCM6LM2eROQfapf/afZIzg5makWko3b5oqo3EiAl6IOsPyztsqJaWTe137OAed4TS6qhdvmokb/lpwTdiMhn6nfgnao+SYCoIANJj8S/1CXTa+KbU05QQzxTf1KXyHfqGkErMohSSZB0TTxSlybpO/Ufcp7JKEplQVJDOLmcf249dYecFZlEqdEg6kZEbmRd19QVNQdeqWfqSSjEPMlIigT9jlRBGaqgDFVQhiooQxWU4Qe/Xd1Yegvz3AAAAABJRU5ErkJggg==",
                    18f,
                    if (downloading) Design.forest else Color.WHITE
                )
                Text {
                    attr {
                        text(actionTitle)
                        fontSize(17f)
                        fontWeight600()
                        color(if (downloading) Design.forest else Color.WHITE)
                        marginLeft(8f)
                    }
                }
                event {
                    // `networkUnavailable` is read again at tap time, so start is refused if the
                    // network dropped after rendering. `downloading` is the value captured at
                    // render, so the choice between pause and start follows what the button
                    // showed.
                    click {
                        if (downloading) controller.courseDownloads.pause(course)
                        else if (!controller.networkUnavailable) controller.courseDownloads.start(course)
                    }
                }
            }
        }
        // Offline idle states get the no-network note. With a network, only the plain idle state
        // (no failure, no pause) gets the reminder that the course opens once downloaded, and
        // paused or failed states get no footnote.
        if (!state.checking && !state.downloading && controller.networkUnavailable) View {
            attr {
                flexDirectionRow()
                allCenter()
                marginTop(12f)
            }
            symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGRUlEQVR4nO2ajVHjSBCFeyJYXQSrDBARICJYXQSICDARYCJYEwEiAkwEJyJAZGBHcCIC3TeWmZMsyaNf8Fbpq3r1tlCr+03j391VMnOUeUEW5gVZmBdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVmYF2ThyxaUZZmDnSHtnlLqHm8N999hCUrRO/drnxyFJoNDXWC+iATIQwYO2Gk2vTKsSILWKKbVKz4JCo0GZ3BF5AIFyJf80VILh+o0m94Z1kSKYskX9qqU2shIdArZBNl9EblDvrSEQ3SazYwMa0ssIvdKqVgG0inkIWT2peNiPiF8aTa9XBH5hTQvXN5IAa5nWFdiGbioUsi2kNWXnov5hNBm9r7fM3KQJkWXSqkE30FNhvUllp6LMiHbQMYrLJT+i9kifeiEsEvZQ983zENFdM05voOapeQ1Wj9RH2LpuCiFrBDOwR5RgLrwgWLJtSbYRmqgf4ZVoL42H+Wu5Fl8yfUDdSESkVvap/hRagMUIYyHPSNX2rFFay0CxNICZnRa0CHc7ku+MK2fqA0JulaFp3EdRwMw+AZboTZs0ZKBkXSEORlWgV4K6wStQiGHtFtUivQjKZIGagMwxMEeUYBsbNHy2BAbzMuwCvRUWC9oGQq5pN2iIskXleIlKgFo7GHPyJXjbNGSppEMhJkZVoHeChsErUMhp9gXlaBrdfCUKwWgmYe9IRsPNFrgo8DcDKvAjFK+ITBihd2gY6ToUhWWVApAkzfMQ03od6WQBmt8NJg7+YI0jAmwSI6/6yWMPcd3lALQoDbonncUcPNGRoaxtXOZVco3BoxyhXdYdIZqYayZa/6g4eZY8i+bh4z2lGKGK3yloN8DvoOfZVgFakw+Sq6wVzXSL4h+K+wGHfKqlPJljwmg4SYPi+X/h+AHCrlhjfeGvhdYgHzZP4XpaWZzPcMqUFJXk6BYRJ5U4bWiD7QMsEjK5/WLfU2AT7jJwQKkWVOc4p2hjyv597UAOagEfc1sajOsAiW2mhSt0b3q+ciirYMFSFM5rwkwFvuBv1EoRyCImc09dYdvVVMgkobPMkMwAYZCfge7QQvkoKNwEDObe2sPT4m15oAUrdADt6b4YEyAIZA9lPxR46BWcAAzm/trD0+JtaaBFN1yeyQDMQH6Qu47bCndeCe8h++gR4ZVoMbkoyTBzlAXlrS4x3ujUC8I7GCPKEBteEGx5C+EGylArwyrQF0pH2Wu5PN84aMCasMaXaueT7lSgLbsgz4jD9l4QksCbqQB+rVaUBFucYW+InKFbCTob9ptpCONAZogmIf9gxx0jCe0bBOKnhlWgXsVdhRudYU5Yl9Uii5V4TNOG6wBDiHQGvuFmtiikCCxtISeGVaBHgprBS18yd/qf6ImXmgZ4K1pHeATgmRYE68oIESKt4aWtT3po7DW0MbB1ugC1ULLTj07FWsIkWBn6JAnpVQoPaBnhlWgX+d8GtpFUv+Ue6elh7emcwCG+5L/ln4gzQdaMDiSntAzwyrQs3O+T2gZSv6hsZgzoGUsHegVgOGu8DojORFDNzIA+o2+IA1tXRmYc1CAseAgkyxoDL48ALu4whac/Rzfwc8yrAI1Jh8lb9iKHz3hX4ZCXwIH9CX/5O0KcFCF7eBahlWgpK4mQbdciuULMAGmhLM9YqEU4IBmNtczrAIlx2oiLl/jk6LQZHAmB3tGvhzA4cxs6g4Pv4MSW00s+VeIFJ8EE2AKONMb5qEKHMrMpi7BzlCRV1X4u2Fq6hakSagzr2djY0KODecJJX/NqYVDmdnUelgs5c8sPiUJvoOaDGtCP4rW+OiYkGPDeZaS/510HVullCsFqHeFD3JIE3E9xQ1c30jz96x7VfjvNGOi0CRwIA97Q4e8oJADpXhr6OdgkdR/UT6nX4KPzmQL0nCoBfYbfXKvBv6m6bmU8iPzlp4rfBImXZCGAzmYh/SLaYoPZoqeTUy+oD+deUEW5gVZmBdk4SQWtH/R1e9MoeREkr/jpfi3cioLWmE3qMgDC1rg38qpLOhfzEFFUhb0F/6tnMqCUuwHKvLBghz8WzmVBa2wG1TkgQUt8G/lJBak2S8plJxI+NdSFpTi38rJLOhUmRdkYV6QhXlBFuYFWZgXZGFekIV5QRbmBVn4DyGkf2es0IHcAAAAAElFTkSuQmCC", 13f, Design.soft)
            Text {
                attr {
                    text("连上网络后才能下载")
                    fontSize(13f)
                    color(Design.soft)
                    marginLeft(4f)
                }
            }
        } else if (!state.checking && !state.downloading && failure == null && !paused) Text {
            attr {
                text("下载完会自动打开课程")
                fontSize(13f)
                color(Design.soft)
                alignSelfCenter()
                marginTop(12f)
            }
        }
    }
}

/**
 * Renders the installation step for a task. If the task's course object is available, it shows the
 * full course installation screen with that course's own title. Otherwise it shows a loading line
 * or an unavailable screen with a retry button.
 */
fun ViewContainer<*, *>.renderTaskInstallation(m: LearningController) {
    val installation = m.taskInstallation
    val course = installation.course
    if (course != null) {
        renderCourseInstallation(m, course, course.optString("title"))
        // The early return keeps the fallback column from being drawn below the installation
        // screen.
        return
    }
    View {
        attr {
            padding(24f)
            alignItemsCenter()
        }
        // Loading takes precedence. The unavailable view appears only once loading is false and
        // there is still no course.
        if (installation.loading) Text {
            attr {
                text("正在读取课程…")
                fontSize(15f)
                color(Design.soft)
            }
        } else {
            symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC", 48f, Design.forest)
            Text {
                attr {
                    text("课程暂不可用")
                    fontSize(24f)
                    fontWeightBold()
                    color(Design.ink)
                    marginTop(20f)
                }
            }
            Text {
                attr {
                    // The installation message is shown verbatim. An empty message still keeps
                    // this text's margins around the blank line.
                    text(installation.message)
                    fontSize(15f)
                    color(Design.soft)
                    marginTop(12f)
                    marginBottom(20f)
                }
            }
            View {
                attr {
                    minHeight(44f)
                    paddingLeft(24f)
                    paddingRight(24f)
                    borderRadius(12f)
                    backgroundColor(Design.forest)
                    justifyContentCenter()
                    accessibility("重试")
                }
                Text {
                    attr {
                        text("重试")
                        fontSize(17f)
                        fontWeight600()
                        color(Color.WHITE)
                    }
                }
                event {
                    click {
                        // Retry is handed entirely to the installation object, with no network
                        // check or `current()`-style guard here.
                        installation.retry()
                    }
                }
            }
        }
    }
}
