/*
 * Renders a read-only review of an earlier question: its prompt, the listening transcript, inline
 * materials, hints, the option list or word tiles, and the correct answer with pronunciation,
 * evidence and explanation. renderOriginalQuestionLayout picks one of two routes. When
 * readingSurface returns a passage, it hands a header-plus-answers block to renderReadingLayout.
 * Otherwise it builds its own scroll lists through originalQuestionScroll, split into two columns
 * on wide layouts. Both routes share renderOriginalQuestionHeader and
 * renderOriginalQuestionAnswers, which read the same OriginalQuestionReview and
 * OriginalQuestionUIState, and vbind blocks keyed on caller-supplied version counters decide when
 * each part rebuilds. Taps that speak or change state only act while
 * controller.readingControlIdentity still equals the identity captured when the view was built and
 * the reader is active.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.min

/**
 * The width and height lambdas are read inside bindings rather than captured once, so layout
 * decisions follow the container's current size. The two version lambdas and the two callbacks
 * belong to the question UI and the reading UI respectively.
 */
internal fun ViewContainer<*, *>.renderOriginalQuestionLayout(
    m: LearningController,
    state: OriginalQuestionUIState,
    reading: ReadingUIState,
    width: () -> Float,
    height: () -> Float,
    version: () -> Int,
    readingVersion: () -> Int,
    changed: () -> Unit,
    readingChanged: () -> Unit
) {
    // Either lookup can yield null, and the function then returns before building any view,
    // leaving the container empty.
    val source = originalQuestionSource(m) ?: return
    val review = originalQuestionReview(source) ?: return
    // state.bind is given the current reading-control identity on every call, before either route
    // reads state.selection or state.transcript.
    state.bind(m.readingControlIdentity)
    // A non-null passage selects the reading-surface route, and reading.bind is given that
    // passage's identity. A null passage falls through to the standalone scroll layout below.
    val passage = readingSurface(m)
    if (passage != null) {
        reading.bind(passage.identity)
        // The trailing lambda receives a viewport from renderReadingLayout, which is forwarded to
        // the header so inline videos can use it.
        renderReadingLayout(
            m,
            passage,
            reading,
            width,
            height,
            readingVersion,
            version,
            version,
            readingChanged
        ) { viewport ->
            vbind(
                {
                    // The key is the pair of readingVersion and the transcript flag. version() is
                    // called with its value dropped so that the binding reads it as well, and a
                    // change in any of the three re-runs the content.
                    val current = readingVersion()
                    version()
                    current to state.transcript
                }
            ) {
                // 768 is the wide breakpoint here and in the standalone route. For example, width
                // 800 gives wide = true, a 30-point prompt and a 24-point spacer, while width 600
                // gives 22 and 20.
                val wide = width() >= 768f
                renderOriginalQuestionHeader(
                    controller = m,
                    review = review,
                    uiState = state,
                    wide = wide,
                    readingSurface = true,
                    uiVersion = version,
                    onUIChanged = changed,
                    viewport = viewport
                )
                View {
                    attr {
                        // Width is re-read here instead of using wide; within one run of the block
                        // both yield the same result.
                        this.height(if (width() >= 768f) 24f else 20f)
                    }
                }
                // readingSurface = true makes renderOriginalQuestionAnswers take its option font
                // size from the reading controls rather than the fixed 24/18.
                renderOriginalQuestionAnswers(
                    controller = m,
                    review = review,
                    selection = state.selection,
                    wide = width() >= 768f,
                    readingSurface = true
                )
            }
        }
        // This return keeps the standalone layout below from also being built when a passage
        // exists.
        return
    }
    // The key combines the inspection video identity with which side of 768 the width is on.
    // Resizing from 900 to 1000 therefore does not rebuild, while crossing the breakpoint does,
    // and reading version() ties the block to it too.
    vbind({
        version()
        "${m.inspectionVideoIdentity()}|${width() >= 768f}"
    }) {
        // For example, at width 1024 a question whose type is anything but "text" gets two
        // columns; a "text" question, or any question below 768, gets one scroll list.
        val wide = width() >= 768f
        // Side-by-side columns only on wide layouts for questions that have answer options.
        val stackedReading = wide && (review.question.optString("type") != "text")
        View {
            attr {
                flex(1f)
                // Content width is capped at 1080 and centred. A 1400-wide container yields a
                // 1080-wide column, while 700 stays 700.
                this.width(min(1080f, width()))
                alignSelfCenter()
                paddingLeft(if (wide) 32f else 20f)
                paddingRight(if (wide) 32f else 20f)
                paddingTop(if (wide) 24f else 12f)
                if (stackedReading) {
                    // Only the two-column case switches to a row; otherwise children stack
                    // vertically by default.
                    flexDirectionRow()
                }
            }
            if (stackedReading) {
                // The left column holds only the header. Its 32-point right margin is the gap
                // between the columns.
                View {
                    attr {
                        flex(1f)
                        marginRight(32f)
                    }
                    originalQuestionScroll(
                        controller = m,
                        review = review,
                        uiState = state,
                        wide = wide,
                        showHeader = true,
                        showAnswers = false,
                        uiVersion = version,
                        onUIChanged = changed
                    )
                }
                // The right column holds only the answers. Both columns use flex(1f), so they
                // share the leftover width equally.
                View {
                    attr { flex(1f) }
                    originalQuestionScroll(
                        controller = m,
                        review = review,
                        uiState = state,
                        wide = wide,
                        showHeader = false,
                        showAnswers = true,
                        uiVersion = version,
                        onUIChanged = changed
                    )
                }
            } else {
                // On the single-column path, one list carries both the header and the answers.
                originalQuestionScroll(
                    controller = m,
                    review = review,
                    uiState = state,
                    wide = wide,
                    showHeader = true,
                    showAnswers = true,
                    uiVersion = version,
                    onUIChanged = changed
                )
            }
        }
    }
}

/**
 * Wraps the header, the answers or both in a scrolling List. A StudyVideoViewport is created only
 * when this list shows the header and at least one inline material has a video asset. It is then
 * fed scroll offsets and layout changes, and closed when the list's render view is removed.
 */
private fun ViewContainer<*, *>.originalQuestionScroll(
    controller: LearningController,
    review: OriginalQuestionReview,
    uiState: OriginalQuestionUIState,
    wide: Boolean,
    showHeader: Boolean,
    showAnswers: Boolean,
    uiVersion: () -> Int,
    onUIChanged: () -> Unit
) {
    List {
        // Inline videos follow the list's scroll position through a viewport.
        val viewport = if (showHeader && review.inlineMaterials.any { it.videoAsset() != null }) {
            // Because of the condition above, an answers-only column never gets a viewport, since
            // videos are only rendered in the header.
            StudyVideoViewport(controller, this, true)
        } else {
            null
        }
        attr {
            flex(1f)
            // The accessibility label differs depending on whether the list carries the header; an
            // answers-only list gets the second label.
            accessibility(if (showHeader) "原题题干区域" else "原题答案区域")
        }
        event {
            scroll {
                // Scroll offsets go to the viewport so inline videos can track their on-screen
                // position. With no viewport, the safe call makes this a no-op.
                viewport?.scroll(it.offsetX, it.offsetY)
            }
            layoutFrameDidChange {
                // A layout change also triggers a refresh, covering size changes that happen
                // without any scroll.
                viewport?.refresh()
            }
            renderViewDidRemoved {
                // Closing on removal ties the viewport's lifetime to this list.
                viewport?.close()
            }
        }
        // The 24-point bottom padding keeps the last item clear of the list's end.
        View {
            attr { paddingBottom(24f) }
            // Keyed on uiVersion and the transcript flag, so expanding or collapsing the
            // transcript rebuilds this list's content.
            vbind({
                uiVersion()
                uiState.transcript
            }) {
                if (showHeader) {
                    renderOriginalQuestionHeader(
                        controller = controller,
                        review = review,
                        uiState = uiState,
                        wide = wide,
                        readingSurface = false,
                        uiVersion = uiVersion,
                        onUIChanged = onUIChanged,
                        viewport = viewport
                    )
                }
                // The spacer is added only when header and answers share one list; in two-column
                // mode each column holds a single part.
                if (showHeader && showAnswers) {
                    View { attr { height(if (wide) 24f else 20f) } }
                }
                if (showAnswers) {
                    renderOriginalQuestionAnswers(
                        controller = controller,
                        review = review,
                        selection = uiState.selection,
                        wide = wide,
                        readingSurface = false
                    )
                }
            }
        }
    }
}

/**
 * Renders one styled Text whose weight name drives both the font family suffix and the numeric
 * weight. For example, "Bold" picks the Bold family and weight 700. Any unrecognised name,
 * including the "Regular" default, maps to 400.
 */
private fun ViewContainer<*, *>.originalText(
    value: String,
    size: Float,
    tint: Color = Design.ink,
    weight: String = "Regular",
    spacing: Float = 0f
) {
    Text {
        attr {
            text(value)
            accessibility(value)
            fontSize(size)
            fontFamily("PlusJakartaSans-$weight")
            color(tint)
            // Spacing of 0 or less leaves the platform's default line spacing untouched.
            if (spacing > 0f) lineSpacing(spacing)
            when (weight) {
                "ExtraBold" -> fontWeight800()
                "Bold" -> fontWeight700()
                "SemiBold" -> fontWeight600()
                else -> fontWeight400()
            }
        }
    }
}

/**
 * Builds the question side: a type title, the prompt with an optional replay button, a collapsible
 * listening transcript, inline materials by kind, the hint notes and a missing-materials notice.
 * On the reading surface it drops its own card padding and background. Clicks on the replay and
 * transcript controls compare the identity captured at build time with the controller's current
 * one.
 */
private fun ViewContainer<*, *>.renderOriginalQuestionHeader(
    controller: LearningController,
    review: OriginalQuestionReview,
    uiState: OriginalQuestionUIState,
    wide: Boolean,
    readingSurface: Boolean,
    uiVersion: () -> Int,
    onUIChanged: () -> Unit,
    viewport: StudyVideoViewport?
) {
    val question = review.question
    // Captured once at build time. The click handlers below compare it with the live value, so a
    // tap on a view built under an older control identity does nothing.
    val identity = controller.readingControlIdentity
    View {
        attr {
            accessibility("原题题干")
            // The white rounded card is drawn only in the standalone layout; on the reading
            // surface the header sits directly on the reading layout.
            if (!readingSurface) {
                padding(if (wide) 32f else 20f)
                borderRadius(28f)
                backgroundColor(Color.WHITE)
            }
        }
        originalText(
            "${questionTypeTitle(question)} · 原题回看",
            14f,
            Design.soft,
            weight = "SemiBold"
        )
        View {
            attr {
                flexDirectionRow()
                alignItemsFlexStart()
                marginTop(20f)
            }
            // The prompt is wrapped in selectable text tied to the shared selection owner, which
            // the transcript toggle clears.
            selectableLearningText(uiState.selection) {
                attr { flex(1f) }
                // Structured promptRuns take precedence. The plain prompt string is used only when
                // that key is absent.
                if (question.has("promptRuns")) {
                    questionRuns(question.objects("promptRuns"), if (wide) 30f else 22f)
                } else {
                    // The handle is lateinit because the layout handler below refers to the Text.
                    // It is assigned inside the Text builder, which runs before the event block is
                    // set up.
                    lateinit var glyphs: TextView
                    Text {
                        glyphs = this
                        attr {
                            text(question.optString("prompt"))
                            accessibility(question.optString("prompt"))
                            fontSize(if (wide) 30f else 22f)
                            fontFamily("PlusJakartaSans-ExtraBold")
                            fontWeight800()
                            color(Design.ink)
                            letterSpacing(-0.5f)
                            lineSpacing(4f)
                            alignSelfFlexStart()
                        }
                    }
                    event {
                        layoutFrameDidChange {
                            // Keep the prompt wrapped inside the laid-out container width.
                            if (it.width > 0f) {
                                // Frames with zero width, such as before the first layout pass,
                                // are skipped, so maxWidth is never set to 0.
                                glyphs.attr { maxWidth(it.width) }
                            }
                        }
                    }
                }
            }
            // The replay button exists only when spokenText is non-empty. The same text also
            // drives the transcript section further down.
            if (question.optString("spokenText").isNotEmpty()) {
                View {
                    attr {
                        // 48×44 with radius 22 gives a pill whose height meets a 44-point touch
                        // target.
                        size(48f, 44f)
                        marginLeft(12f)
                        borderRadius(22f)
                        backgroundColor(Design.mintSoft)
                        allCenter()
                        accessibility("重听题目")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                        20f
                    )
                    event {
                        click {
                            // The button speaks only if the control identity is unchanged since
                            // build and the reader is active; otherwise the tap is ignored.
                            if (identity == controller.readingControlIdentity && controller.readerActive) {
                                controller.speak(question.optString("spokenText"))
                            }
                        }
                    }
                }
            }
        }
        // spokenText is read again here for the transcript block. An empty value skips the whole
        // section.
        val spokenText = question.optString("spokenText")
        if (spokenText.isNotEmpty()) {
            View {
                attr { marginTop(20f) }
                View {
                    attr {
                        minHeight(44f)
                        flexDirectionRow()
                        alignItemsCenter()
                        // The accessibility label states whether the transcript is currently
                        // expanded or collapsed, and is rebuilt along with the enclosing binding.
                        accessibility("听力原文，${if (uiState.transcript) "已展开" else "已收起"}")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    originalText("听力原文", if (wide) 16f else 14f)
                    View {
                        attr { marginLeft(8f) }
                        // The icon is chosen by the transcript flag, so it swaps each time the
                        // section toggles.
                        symbol(
                            if (uiState.transcript) {
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACHElEQVR4nO3Q7W0bMRCE4Z0K4nSQzsJU4KSCJB3IFZAszRXYHcgj2AT8RY98H6RgzAMs9o90t/ci7EMOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4EDCRQQ6Ho9XXH85KR4VAH+4p7uUQJkrxUunSL+4pwJnqk6cZnokcKYRcZqpkcCZ4sw4zbRI4Az3yTjNlEjgDLUwTjM8EjjDnBGnck5+cnqGRgJniHPiAEhB/G2JC4kEzu74wZkrRV/FU5yG/ylxAZHA2RU/NHOl6Kt4Fafhf0tMjgTObviBmStFX0UnTsNnlJgYCZxd8MMyV4q+ChGn4bNKTIoEzub4QZkrRV/FmXEaPrPEhEjgbIofkrlS9FV8Mk7DZ5cYHAmczfADMleKvoqFcRq+o8TASOBsgodnrhR9FSvjNHxXiUGRwFmNB2euFH0VG8Vp+M4SAyKBswoPzVwp+io2jtPw3SV2jgTOYjzwwHXN6anYKU7DG0p8HOmGN/zmXmRtoDuuK857KnaO0/COEv1I97zjO/ciawPdc33jvFYxKE7DW0q8H+kWwI9YCJzFeNSB65rzXMXgOA3vKfE20n8A/2KhVYFOeNQpUopHhzXHbGHre1YH+uocSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEB+fAyUlIRhc6AAAAAElFTkSuQmCC"
                            } else {
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
                            },
                            14f
                        )
                    }
                    event {
                        click {
                            if (identity == controller.readingControlIdentity && controller.readerActive) {
                                // The selection is cleared before the transcript flips, then
                                // onUIChanged is called. The enclosing bindings key on
                                // uiState.transcript, so the flip itself rebuilds them.
                                uiState.selection.clear()
                                uiState.toggleTranscript()
                                onUIChanged()
                            }
                        }
                    }
                }
                // The transcript text is built only while expanded; collapsed, just the toggle row
                // remains.
                if (uiState.transcript) {
                    selectableLearningText(uiState.selection) {
                        originalText(spokenText, if (wide) 16f else 14f)
                    }
                }
            }
        }
        // Each inline material is rendered by its "kind": image, video, or anything else as titled
        // text.
        for (material in review.inlineMaterials) {
            View {
                attr { marginTop(20f) }
                when (material.optString("kind")) {
                    "image" -> {
                        // Each image gets its own binding on uiVersion and its image state, so a
                        // change in that image's state rebuilds only this block.
                        vbind({
                            uiVersion()
                            controller.imageState(material, review.source)
                        }) {
                            renderImageMaterial(controller, material, review.source)
                        }
                    }
                    "video" -> {
                        // A video needs both an asset and a viewport. Otherwise a fallback notice
                        // is shown in the soft colour.
                        if (material.videoAsset() != null && viewport != null) {
                            renderStudyVideo(controller, material, viewport, uiVersion, false)
                        } else {
                            originalText("视频暂不可用", if (wide) 16f else 14f, Design.soft)
                        }
                    }
                    else -> {
                        // Any other kind shows its title in bold and its body as selectable text.
                        // An empty body is replaced by the placeholder string.
                        originalText(material.optString("title"), if (wide) 18f else 16f, weight = "Bold")
                        selectableLearningText(uiState.selection) {
                            attr { marginTop(8f) }
                            val body = material.optString("text")
                            originalText(
                                body.ifEmpty { "原题材料暂不可用。" },
                                if (wide) 16f else 14f
                            )
                        }
                    }
                }
            }
        }
        // The hint owner is captured at build time and compared inside the binding below.
        val hintOwner = controller.questionHintOwner
        vbind(
            {
                uiVersion()
                // A hint counts only if its owner matches the captured owner; otherwise the key's
                // hint half is null. When the hint's material is an image, that image's state
                // joins the key, so the notes rebuild as it changes.
                val hint = controller.questionHint?.takeIf { it.owner == hintOwner }
                val hintImage = hint?.material?.takeIf { it.optString("kind") == "image" }
                hint to hintImage?.let { controller.imageState(it, review.source) }
            }
        ) {
            // questionNotes is called in "inspect" mode with the review's full material list, not
            // only the inline materials.
            questionNotes(controller, question, review.materials, "inspect", review.source)
        }
        // A notice is appended when the review reports missing materials, after everything that
        // could still be shown.
        if (review.missingMaterials) {
            View {
                attr { marginTop(20f) }
                originalText("部分原题材料暂不可用。", if (wide) 16f else 14f, Design.soft)
            }
        }
    }
}

/**
 * Builds the answer side: a math, structured, word-order or option-card rendering of the question,
 * then, only when an answer exists, a correct-answer card with optional pronunciation playback,
 * quoted evidence and the explanation.
 */
private fun ViewContainer<*, *>.renderOriginalQuestionAnswers(
    controller: LearningController,
    review: OriginalQuestionReview,
    selection: LearningTextSelectionOwner,
    wide: Boolean,
    readingSurface: Boolean
) {
    val question = review.question
    val answer = review.answer
    // On the reading surface the option size comes from the reader's text-size setting for the
    // current width class. Elsewhere it is fixed at 24 wide or 18 narrow.
    val optionFont = if (readingSurface) {
        controller.readingControls.textSize.optionPoints(wide)
    } else {
        if (wide) 24f else 18f
    }
    // from returns null for questions without a structured response, and the when below tests for
    // that.
    val structured = LearningStructuredResponse.from(question)
    // A "math" question takes precedence over every other branch; the when below runs only without
    // it.
    if (question.has("math")) {
        renderReadonlyMath(controller, question)
        View { attr { height(if (wide) 24f else 20f) } }
    } else when {
        // A structured response renders one card per label, then, if present, its choices joined
        // by the separator in the string.
        structured != null -> {
            for (label in structured.labels) {
                structuredAnswerCard(label)
            }
            if (structured.choices.isNotEmpty()) {
                originalText("选项：${structured.choices.joinToString("、")}", 15f, Design.ink)
            }
            View { attr { height(if (wide) 24f else 20f) } }
        }
        // Word-order questions show their tiles in the given option order, with correct = false,
        // so they use the plain white style.
        question.optString("type") == "wordOrder" -> {
            originalText("题目词块", if (wide) 16f else 14f, Design.soft, "Bold")
            View {
                attr { marginTop(12f) }
                originalWordTiles(question.objects("options"), wide, false)
            }
            View { attr { height(if (wide) 24f else 20f) } }
        }
        // Any other type except "text" gets option cards, while a "text" question falls through
        // with no option list.
        question.optString("type") != "text" -> {
            question.objects("options").forEachIndexed { index, option ->
                val isCorrect = answer?.strings("optionIDs").orEmpty().contains(option.optString("id"))
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsCenter()
                        paddingLeft(if (wide) 26f else 18f)
                        paddingRight(if (wide) 26f else 18f)
                        // Vertical padding is 22 on a wide reading surface, 26 on a wide
                        // standalone layout and 18 when narrow.
                        paddingTop(if (wide) (if (readingSurface) 22f else 26f) else 18f)
                        paddingBottom(if (wide) (if (readingSurface) 22f else 26f) else 18f)
                        borderRadius(22f)
                        backgroundColor(if (isCorrect) Design.okSoft else Color.WHITE)
                        border(Border(2f, BorderStyle.SOLID, if (isCorrect) Design.ok else Color.TRANSPARENT))
                        // Only cards after the first get a top margin, so the list starts flush.
                        if (index > 0) marginTop(if (wide) 16f else 12f)
                        // For correct options the spoken label appends a suffix to the option
                        // text.
                        accessibility(option.optString("text") + if (isCorrect) "，正确答案" else "")
                    }
                    View {
                        attr {
                            // The marker is a circle because its radius is half its side: 40/20
                            // wide, 32/16 narrow.
                            size(if (wide) 40f else 32f, if (wide) 40f else 32f)
                            borderRadius(if (wide) 20f else 16f)
                            border(
                                Border(
                                    2f,
                                    BorderStyle.SOLID,
                                    if (isCorrect) Design.ok else Color(0x9998A39CL)
                                )
                            )
                            backgroundColor(
                                if (isCorrect) {
                                    Design.ok
                                } else {
                                    Color.TRANSPARENT
                                }
                            )
                            allCenter()
                            marginRight(16f)
                        }
                        // The check icon is drawn in white on the filled marker, and only for
                        // correct options.
                        if (isCorrect) {
                            symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                                if (wide) 20f else 16f,
                                Color.WHITE
                            )
                        }
                    }
                    selectableLearningText(selection) {
                        attr { flex(1f) }
                        // The same lateinit pattern as the prompt: the handle is set inside the
                        // Text builder before the layout handler can use it.
                        lateinit var glyphs: TextView
                        Text {
                            glyphs = this
                            attr {
                                text(option.optString("text"))
                                fontSize(optionFont)
                                fontFamily("PlusJakartaSans-SemiBold")
                                fontWeight600()
                                color(Design.ink)
                                lineSpacing(if (wide) 6f else 4f)
                                alignSelfFlexStart()
                            }
                        }
                        event {
                            layoutFrameDidChange {
                                // Keep the option text wrapped inside the laid-out container width.
                                if (it.width > 0f) {
                                    glyphs.attr { maxWidth(it.width) }
                                }
                            }
                        }
                    }
                }
            }
            // The trailing spacer separates the options from the answer card that may follow.
            View { attr { height(if (wide) 24f else 20f) } }
        }
    }
    // Without an answer the function stops here: options are shown, but none is marked and no
    // answer card is built.
    if (answer == null) return
    View {
        attr {
            padding(if (wide) 24f else 20f)
            borderRadius(22f)
            backgroundColor(Design.mintSoft)
            accessibility("原题正确答案与解析")
        }
        originalText("正确答案", if (wide) 18f else 16f, Design.soft, "ExtraBold")
        View {
            attr { marginTop(12f) }
            // Word-order answers map optionIDs to the question's options in answer order, dropping
            // unknown ids. For example, ids ["c","a"] render tile c and then tile a, while an
            // unmatched "z" is skipped.
            if (question.optString("type") == "wordOrder") {
                val options = question.objects("options").associateBy { it.optString("id") }
                val answerTiles = answer.strings("optionIDs").mapNotNull { options[it] }
                originalWordTiles(answerTiles, wide, true)
            } else {
                // Other types use resultAnswerText, shown as selectable bold text in the success
                // colour.
                selectableLearningText(selection) {
                    originalText(
                        resultAnswerText(question, answer, true),
                        if (wide) 24f else 19f,
                        Design.ok,
                        "Bold"
                    )
                }
            }
        }
        // The subject comes from the catalog entry whose id equals the source's courseID. With no
        // match it becomes an empty string.
        val subject = controller.catalog.firstOrNull {
            it.optString("id") == review.source.optString("courseID")
        }?.optString("subject").orEmpty()
        // resultPronunciation decides what can be read aloud; an empty result hides the playback
        // row.
        val pronunciation = resultPronunciation(question, review.details, subject)
        if (pronunciation.isNotEmpty()) {
            // As in the header, the identity is captured here so a stale tap is ignored.
            val identity = controller.readingControlIdentity
            View {
                attr {
                    minHeight(44f)
                    marginTop(12f)
                    flexDirectionRow()
                    alignItemsCenter()
                    accessibility("朗读正确答案")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                    17f
                )
                View {
                    attr { marginLeft(6f) }
                    originalText("听发音", 12.5f, Design.forest, "SemiBold")
                }
                event {
                    click {
                        if (identity == controller.readingControlIdentity && controller.readerActive) {
                            // Items are joined with ". " before speaking. For example, ["cat",
                            // "dog"] is spoken as "cat. dog".
                            controller.speak(pronunciation.joinToString(". "))
                        }
                    }
                }
            }
        }
        val explanation = review.details.optString("explanation")
        // readingEvidence builds the quoted lines from the question, the full materials and the
        // details.
        val sentences = readingEvidence(question, review.materials, review.details)
        if (sentences.isNotEmpty()) {
            View {
                attr { marginTop(12f) }
                originalText("原文里这样说", if (wide) 17f else 14.5f, Design.soft, "Bold")
                // Each evidence item shows its quote and then its translation, set off by a left
                // rule in the forest colour.
                sentences.forEach { evidence ->
                    View {
                        attr {
                            marginTop(10f)
                            paddingLeft(12f)
                            borderLeft(Border(3f, BorderStyle.SOLID, Design.forest))
                        }
                        originalText(
                            evidence.optString("quote"),
                            if (wide) 17f else 14.5f,
                            Design.soft,
                            spacing = 5f
                        )
                        View {
                            attr { marginTop(6f) }
                            originalText(
                                evidence.optString("translation"),
                                if (wide) 17f else 14.5f,
                                Design.soft,
                                spacing = 5f
                            )
                        }
                    }
                }
            }
        }
        // The explanation comes last and is skipped when empty.
        if (explanation.isNotEmpty()) {
            View {
                attr { marginTop(12f) }
                originalText(explanation, if (wide) 17f else 14.5f, Design.soft, spacing = 5f)
            }
        }
    }
}

/**
 * Lays out word tiles in a wrapping row. correct switches between the dark fill with white text
 * used in the answer card and the white fill with ink text used in the question.
 */
private fun ViewContainer<*, *>.originalWordTiles(
    options: List<JSONObject>,
    wide: Boolean,
    correct: Boolean
) {
    // The spacing is applied as both right and bottom margin, so wrapped rows get the same gap
    // vertically as tiles do horizontally: 12 wide, 10 narrow.
    val spacing = if (wide) 12f else 10f
    View {
        attr {
            flexDirectionRow()
            flexWrapWrap()
        }
        for (option in options) {
            View {
                attr {
                    minHeight(44f)
                    paddingLeft(if (wide) 24f else 16f)
                    paddingRight(if (wide) 24f else 16f)
                    paddingTop(if (wide) 14f else 10f)
                    paddingBottom(if (wide) 14f else 10f)
                    marginRight(spacing)
                    marginBottom(spacing)
                    borderRadius(16f)
                    backgroundColor(if (correct) Design.deep else Color.WHITE)
                }
                originalText(
                    option.optString("text"),
                    if (wide) 24f else 18f,
                    if (correct) Color.WHITE else Design.ink,
                    "Bold"
                )
            }
        }
    }
}
