/*
 * Builds the video parts of the study and question screens with Kuikly views. preferredStudyVideo
 * picks which study video should play from its frame and the viewport. renderStudyMenuLayout
 * creates one StudyVideoViewport and one retained scroll per list and feeds both from the list's
 * scroll, layout and removal events. renderStudyVideo registers each material with that viewport
 * and redraws its player, overlay and error parts through vbind blocks keyed on version(). The
 * question-video screens read m.questionVideo in the same way, and both screens offer resource
 * repair through renderVideoRepair.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.View
import kotlin.math.max
import kotlin.math.min

// Picks the topmost video that is at least half visible in the viewport; ties are broken by key.
fun preferredStudyVideo(frames: Map<String, Frame>, viewport: Frame): String? {
    // An empty viewport can hold no video, so nothing is chosen and the area test below never
    // runs.
    if (viewport.width <= 0f || viewport.height <= 0f) return null
    // A frame is kept when its clipped overlap with the viewport covers at least half its own
    // area. For example, with a viewport of (0,0,400,800), a 400x200 frame at y = -100 overlaps
    // 400x100 = 40000, which is exactly half of 80000, so it is kept.
    val candidates = frames
        .filterValues { frame ->
            val right = min(frame.x + frame.width, viewport.x + viewport.width)
            val left = max(frame.x, viewport.x)
            val bottom = min(frame.y + frame.height, viewport.y + viewport.height)
            val top = max(frame.y, viewport.y)
            // A negative span means there is no overlap, so each side is clamped to 0 before the
            // multiply.
            val intersection = (right - left).coerceAtLeast(0f) * (bottom - top).coerceAtLeast(0f)
            // Frames of zero or negative size are dropped even though their area test would pass.
            frame.width > 0f && frame.height > 0f && intersection >= frame.width * frame.height / 2f
        }
        .entries
        .sortedWith(compareBy<Map.Entry<String, Frame>>({ it.value.y }, { it.key }))
    // When no frame passes, the result is null.
    return candidates.firstOrNull()?.key
}

internal fun ViewContainer<*, *>.renderStudyVideo(
    m: LearningController,
    material: JSONObject,
    viewport: StudyVideoViewport,
    version: () -> Int,
    showTitle: Boolean = true,
    playerWidth: Float? = null,
) {
    val materialId = material.optString("id")
    // The viewport's single playback is shared by every material in the list, so each block below
    // first checks that the playback belongs to materialId.
    val video = viewport.playback
    View {
        // Registers this container under materialId, which ties its frame to the viewport's choice
        // of video.
        viewport.anchor(materialId, this)
        attr { marginBottom(24f) }
        if (showTitle) uiText(material.optString("title"), 17f, Design.ink, true)
        View {
            attr {
                // The player is 16:9. Without playerWidth, a 400-wide page gives (400 - 48) * 9 /
                // 16 = 198, and a 1000-wide page is clamped to 640 wide, giving 360.
                height((playerWidth ?: (pagerData.pageViewWidth - 48f).coerceIn(1f, 640f)) * 9f / 16f)
                backgroundColor(Color.BLACK)
                borderRadius(16f)
                overflow(true)
                marginTop(12f)
            }
            // Calling version() makes the binding re-evaluate on each version change. Because
            // other materials always yield an empty string here, only this material's player is
            // rebuilt when its token changes.
            vbind({ version(); if (video.material?.optString("id") == materialId) video.state.token else "" }) {
                // The token is read again at build time, and the native player is added only for a
                // non-empty token.
                val token = if (video.material?.optString("id") == materialId) video.state.token else ""
                if (token.isNotEmpty()) {
                    addChild(InstalledVideoView()) {
                        attr {
                            absolutePositionAllZero()
                            setProp("videoToken", token)
                        }
                    }
                }
            }
            // The key combines status with the empty-token check, so the overlay is rebuilt when
            // the status changes and disappears once a token arrives.
            vbind({
                version()
                if (video.material?.optString("id") == materialId && video.state.token.isEmpty()) video.state.status else ""
            }) {
                if (
                    video.material?.optString("id") == materialId &&
                    video.state.token.isEmpty() &&
                    video.state.status in listOf("loading", "preparing", "paused")
                ) View {
                    attr {
                        absolutePositionAllZero()
                        allCenter()
                    }
                    // A paused video shows a tap target to resume; loading and preparing show a
                    // preparing message.
                    if (video.state.status == "paused") View {
                        attr {
                            minHeight(44f)
                            paddingLeft(16f)
                            paddingRight(16f)
                            allCenter()
                            accessibility("继续播放")
                            accessibilityRole(AccessibilityRole.BUTTON)
                        }
                        uiText("继续播放", 17f, Color.WHITE, true)
                        event { click { viewport.play(materialId) } }
                    } else uiText("正在准备视频…", 15f, Color.WHITE)
                }
            }
        }
        // The error part rebinds on every version, so it also picks up changes to m.busy and
        // download state.
        vbind(version) {
            if (video.material?.optString("id") == materialId && video.state.status == "error") {
                uiText("视频文件暂不可用，请重试。", 15f, Design.soft)
                button("重试播放", enabled = !m.busy) { viewport.play(materialId) }
                renderVideoRepair(m)
            }
        }
        // A move of this item changes which video is at least half visible, so the viewport is
        // asked to recompute.
        event { layoutFrameDidChange { viewport.refresh() } }
    }
}

private fun ViewContainer<*, *>.renderVideoRepair(m: LearningController) {
    // Without a course for video resources, nothing is shown.
    val course = m.videoResourceCourse() ?: return
    // The identity is captured at render time and passed to repairVideoResources when the button
    // is tapped.
    val identity = m.videoRepairIdentity()
    val state = m.courseDownloads.state(course)
    // While downloading or checking, only the progress is shown, so a second repair cannot be
    // started.
    if (state.downloading || state.checking) {
        uiText("正在修复课程资源… ${state.progress}%", 15f, Design.soft)
        return
    }
    if (state.message.isNotEmpty()) {
        uiText(state.message, 15f, Design.soft)
    }
    button("修复课程资源", enabled = !m.busy) {
        m.repairVideoResources(identity)
    }
}

fun ViewContainer<*, *>.renderStudyMenuLayout(m: LearningController, version: () -> Int) {
    List {
        val scrollListView = this
        val viewport = StudyVideoViewport(m, scrollListView)
        val scroll = retainStudyScroll(m)
        attr { flex(1f) }
        event {
            dragBegin { scroll.dragBegin() }
            scroll {
                // The retained scroll is updated before the viewport learns the new offsets.
                scroll.scroll(it.offsetY)
                viewport.scroll(it.offsetX, it.offsetY)
            }
            layoutFrameDidChange {
                scroll.layout()
                viewport.refresh()
            }
            renderViewDidRemoved {
                scroll.destroy()
                viewport.close()
            }
        }
        View {
            attr {
                val contentWidth = pagerData.pageViewWidth
                // The gutter centres the course content. For example, if
                // coursePracticeContentWidth(1000) were 800, each side would get 100.
                val gutter = (contentWidth - coursePracticeContentWidth(contentWidth)) / 2f
                width(contentWidth)
                paddingLeft(gutter)
                paddingRight(gutter)
                // Pages at least 768 wide get more top padding.
                paddingTop(if (contentWidth >= 768f) 24f else 12f)
                paddingBottom(24f)
            }
            // The menu is rebuilt only when the page width changes. Its contents are passed the
            // shared viewport and version, which refresh their own parts.
            vbind({ pager.pageData.pageViewWidth }) { renderStudyMenu(m, viewport, version) }
            event { layoutFrameDidChange { scroll.layout(); viewport.refresh() } }
        }
    }
}

internal fun ListView<*, *>.retainStudyScroll(m: LearningController): LearningRetainedScroll {
    // The navigation identity is read once here, so reads and stores use the identity from
    // creation time, even if it changes later.
    val studyId = m.studyNavigationIdentity()
    val scroll = LearningRetainedScroll(
        { m.studyScrollOffset(studyId) },
        { m.storeStudyScrollOffset(studyId, it) },
        { offset -> setContentOffset(0f, offset, false) },
    )
    // sync(true) runs before the scroll object is returned to the caller.
    scroll.sync(true)
    return scroll
}

fun ViewContainer<*, *>.renderQuestionVideoLayout(
    m: LearningController,
    width: () -> Float,
    outerInset: Float,
    version: () -> Int,
) {
    List {
        attr { flex(1f) }
        View {
            // width() is read when the view is built. For example, width 800 with inset 16 gives
            // an inner width of 768, a video width of 752 and a gutter of 8.
            val innerWidth = width() - outerInset * 2f
            // The video is capped at 1080 minus 48. A width of 1200 with no inset gives a video
            // width of 1032 and gutters of 84.
            val videoWidth = min(1_080f, width()) - 48f
            val gutter = (innerWidth - videoWidth) / 2f
            attr {
                this.width(innerWidth)
                paddingLeft(gutter)
                paddingRight(gutter)
                paddingTop(24f)
                paddingBottom(24f)
            }
            uiText(m.questionVideo.material?.optString("title").orEmpty(), 20f, Design.ink, true)
            View {
                attr {
                    height(videoWidth * 9f / 16f)
                    borderRadius(16f)
                    overflow(true)
                    backgroundColor(Color.BLACK)
                    marginTop(12f)
                    marginBottom(12f)
                }
                // The native player is rebuilt only when the question video token changes or
                // version() triggers a re-evaluation.
                vbind({ version(); m.questionVideo.state.token }) {
                    val token = m.questionVideo.state.token
                    if (token.isNotEmpty()) {
                        addChild(InstalledVideoView()) {
                            attr {
                                absolutePositionAllZero()
                                setProp("videoToken", token)
                            }
                        }
                    }
                }
            }
            vbind(version) {
                val state = m.questionVideo.state
                // For an error, the message depends on historyError, and repair is offered only
                // for an error that is not a history-read error.
                if (state.status == "error") {
                    uiText(if (state.historyError) "视频播放状态暂未读取，请重试。" else "视频暂时无法播放，可以修复资源后重试，也可以先开始答题。", 16f, Design.soft)
                    button("重试播放", primary = true, enabled = !m.busy) {
                        m.playQuestionVideo()
                    }
                    if (!state.historyError) {
                        renderVideoRepair(m)
                    }
                } else if (state.status == "loading" || state.status == "preparing") {
                    uiText("正在准备视频…", 16f, Design.soft)
                } else if (state.status != "playing") {
                    button(
                        if (state.positionMS > 0) "继续播放" else "播放视频",
                        primary = true,
                        enabled = !m.busy,
                        action = { m.playQuestionVideo() },
                    )
                }
                // The skip button is shown in every status.
                button("跳过视频，开始答题", enabled = !m.busy) { m.finishQuestionVideo() }
            }
        }
    }
}

fun ViewContainer<*, *>.renderQuestionVideoReplay(m: LearningController) {
    // When there is no question video, no replay control is created at all.
    if (!m.questionVideo.present) return
    // The identity is captured at render time. A later tap replays only if readingControlIdentity
    // still matches, so a leftover control does nothing.
    val identity = m.readingControlIdentity
    View {
        attr {
            alignSelfFlexStart()
            minHeight(44f)
            flexDirectionRow()
            alignItemsCenter()
            marginBottom(8f)
            accessibility("再看视频")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr { marginRight(8f) }
            symbol(
                "data:image/png;base64," +
                    "iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAH4UlEQVR4nO2ajVHbShSF765gooInKkBU8EQFkAoiKsBUgF0BooLYFcSpIKICTAVPVBBRgd+3rO0YeVd/lowzwzdz5sDgvffu8UpYJCqfVPIZUA2fAdVw8ICWy2UoIpcoQIZYLOb7CBkWqECGTCzm+5+qmssBOUhAhBJh31Asf0LoygJlIjJTVfP1oAwWEKGEInKHrlCAhqBAczTRgU5W7wERTIDdo0QOy1REbgmqwHujt4BWwdygEQrQR1CgFD30FVQvARFOIvbUBOgYKNAtIU1lT/YOiHBMMCPUhmeUid1IJpaCDS1wUzPCAmSIxX4di8gZasOYmhO8M4o6wSbM0N/RFWrCT5QJN1WGzqUD9AzF9ovFflRowhxda8dLrlNAq0F/oAjVMUOjrgP6YIYAS9E3VMcCfWWGXFqiqBUMFmG/UICqmCFzxHMZEOYJxQZ1iaoo0IWuLuOmKGrMapgnFCAfz8icmEwOCLPFYoM6Qz4KdM5suTSkcUAMEGDm5ETIxyO6YoACPzirGefoX+RjgS604YyKGkHzH9gV8jFT1USOAGadSvW9ac6sX/FaGgVEwxS7QT6utYfPHH3CzInY37I+Jqo6lhpqA2rQ6FqPLJw1fcxeGRANAuw/ZNzFTI/ksvLBHqbiv9wKdKoV96O6gMZin8hdPKpqLH8B7CMT/417ohWXmjcgigbYf8h4mWcUU7jAj57VXjJxfwQo0Kl69lIV0FT8R/NCO3zOoWaA3aFELFOx72CBDwq9Y7EfU1zM1HOrcAZEsVDs6XExU0+xOqibYjdom1zszTKTgaH/HLtELk7V8QHSF9BU/KfnVB2FmkDd31iAXKRoogOeJvqH0vKN9wXk28hMHUWaQt0lVkUuA58mRpiK+80v6HuCv2MnIApE2BNycUKRAu8EtZdYE1I00T16+WCEAPuNXJzTc4FvcAWUYjeozE8WX+GdoXbTgAy5DHSaGGOOXaIyD/Qb4RtcAT1hESpzy+IU7wy12wS0xvScaI+niTFG2D0qs6DPOb7hXUAsDMV/EzvVjjfnNdRfYl3IpcfTxBihNNxnOSBfss8sivC9oP4Sc/GC/kF1pGiiPZwmRllgZ6jMLfVT/A1FG1g0FvtBrswDi0b4XlB/ibk4QWNx3/vK5NLDaWKUFHP1m+jWo0fTgG5ZZAruBfWX2A7UfpuDH8diP13/g+ow80y042mi11jce51oRUCZuB/qLnTPd8xA/SW2A7U3c/CSABuL+90tk0vH00SfWNyPHo+69RC+GczAokw+OKA1vDSWFqeJErd4Y1b1f6Eyj1oR0BMWoTKnunVn7wr1l9gO1H43xxpeHmBjaXaaJrp1adRB7Qh7QmUW1DnH33g3GItabaAtlO9Un2Wx1J+mgjIneGOou8R2oM5mns0XBl5fu2AfKN+pPstisX86DcXPK2UCvDHUXWI7UEexNzZfGHh9Lu536VQ/7hK7QyNUx0T7ucSeqWN+9sa7wViUyXHdpL+jUOp5oMQIb8yq/i9U5lErbtKZfHBAvCTA7tAI1fGCEpZn0hL6xNIhoBS7QWVuWWR+thfUX2I7UPttDn4cS4tTg8YsLfDW0Gss9o0oM9GtS1XRhopFDywa4XtB/SXm4gTdoSY9XlDCPJnsAaOkmOswTLQioBF2j8osWHSO7wVdA0rQjdxOTtFYKKE8WjypTdNS8GKA1ktgPheDIY3P+B/d4sUeyRLuKmofpcfD4xmbzgPt2KCudIyRsWQrs9cpgZs0HGYF7O+p3d3CxYL76a0d4k8Ll/c4wX44n6Wz/6EynxqRUBPWITKnOrWl/Yv3AHmAN6w2KlXQ//Q/TfnqTrWfF9AoZQdVIfqpthPtIV6C+YK3jDYqVlT/1D8N+ep+tZ8X0BhdJyUBOimmI/0RYaLZgreMNipWVN9UPw356j6pn7fQGF0nJQE6CbYj/RFhotmCt4w2KlZQ31Q/Hfnq/qmfN9AYXSclE+om2I/0RYaLZgreMNipWVN9UPw356j6pn7fQGF0nJQE6KaYj/RFhotmCt4w2KlZk31Q/Hfnq/qmft9AYXSclE+om2I/0RYaLZgreMNipWUN9UPw356j6pn7fQGF0nJQE6KaYj/RFhotmCt4w2KlZk31Q/Hfnq/qmft9AYXSclE+om2I/0RYaLZgreMNipWcZ9UPx356j6pn7fQGF0nJQE/h/7JpMLKSpuLf8nWzVEn2BxaDW1KUlT+cq70QA9IQYU9oRTW4H6Qh9rxsiBe8i/4RNQA+KQaIyH1TKBCgQIJ57K/4LkiF+fssAmRwQZovFOqFHyMcriugtlwa0ikgA4OYATKpDskwRyaoXAaEeUKxwVyhKkw45uQs8Ma0DsiwGmqOzlAdU7FBFXhvMEOA3aNE6nlGJpwCb0WngAyrAaegTlXduLeZo0zs35Vy6QA9Q7H9Yqk/MWtmaETPAm+Nor1g6BS7QW1YoEz45WKUieWVTSxwUzPCviBDLPZ/3MbC/QO1YaIN/pRXsXdABjaUiEiK1pv6aF5RQjhzfC96CchASEE2WumjgjLBpEaEU+B701tAa1ZBZWib+iQzNCoLmHWKBoEggqFv/WIvZkOdaLMiZmjMcHkMgCDBbQNoQVYYnYG+0Z2odnlAm/QQllgQ/KQQLahrBCsacqQIZYLOb7dXgmhAIZMrGY7+eEkssBOXhAfxufAdXwGVAN/wOZYWp2LSbXxwAAAABJRU5ErkJggg==",
                17f,
                Design.forest,
            )
        }
        uiText("再看视频", 16f, Design.forest)
        event {
            click {
                if (identity == m.readingControlIdentity) m.replayQuestionVideo()
            }
        }
    }
}
