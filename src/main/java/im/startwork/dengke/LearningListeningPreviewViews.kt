/*
 * Builds two listening-step interfaces from Kuikly declarative views: a compact inline block with
 * a single play/stop toggle, and a standalone card with a seek slider, time readouts, a main
 * play/pause button, a restart button and a playback-rate button. Both read playback state from
 * the controller's audioState for the given material. Their changing parts sit inside vbind blocks
 * keyed on the controller's audioControlUIVersion or audioUIVersion counters, so the controller
 * must bump those values before new state appears on screen. Every tap or drag goes back to the
 * controller through toggleInlineStudyAudio, playAudio or controlAudio, and the standalone card
 * only acts when its step is current or a caller-supplied check allows it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Size
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Slider
import com.tencent.kuikly.core.views.SliderView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Renders a hint line and a full-width toggle button. The button's label, icon and accessibility
 * text all come from one active flag, so they always agree.
 */
fun ViewContainer<*, *>.inlineStudyListening(m: LearningController, material: JSONObject) {
    // Captured once at build time, so a later click passes the identity of the step that built
    // this view, not whichever step is current when the tap lands.
    val identity = m.studyNavigationIdentity()
    Text {
        attr {
            text("先听一遍，没听清可以再听。")
            fontSize(17f)
            color(Design.soft)
            marginBottom(24f)
        }
    }
    // Everything inside is rebuilt whenever audioControlUIVersion returns a new value; the button
    // and error text are never updated in place.
    vbind({ m.audioControlUIVersion() }) {
        // Treats loading like playing, so the button offers stop while a recording is still being
        // fetched. It also counts device speech of the material's text as active.
        val active = listOf("playing", "loading").contains(m.audioState(material).state) || m.isSpeaking(material.optString("text"))
        val label = if (active) "停止播放" else "听一听"
        View {
            attr {
                minHeight(50f)
                borderRadius(8f)
                backgroundColor(Design.forest)
                flexDirectionRow()
                allCenter()
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility(label)
            }
            // The icon is swapped together with the label, so both change on the same rebuild.
            symbol(
                if (active) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACTklEQVR4nO3czXETURBF4e4IPESAQxARMESAnAFkQAaISMARWBkwjgCFYEfAOAL5dHnpO+/JS8/cr6rrVd3lKf+spAxrcqAOB+pwoA4H6nCgjjcFOp/PY0R85saI2HED9x7M3ImbIuI+M6e40EWBCDPw/Ob23Bocue+ZOfM2dQMRZ8dzx13HujxExA2RTryLkltEnIHnH3cd6/QQEZ+INPNKyS0i0B3PnluzI4FueKXFQMQZI+IvtwVfcuEPdyvQISJ+clvwKzMPIbQCTfHyL30L7jNzDKEV6D/PwG3BTKAPvK+0Ap15NoNAsoUcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9Jl5rrgteKLPwPtKK9AU/jBLM9Ah/HGoZqAx/IG65UCFSEeer9ya3Wbmt1jQCzTwnLiP3Bo9cjsCzbxSck1E2vEcubVFeuT2xDnxLkqui0gDz59Yz6/bLfeDODNvU3IXI9QYL19LMQY/mtwV9x48cSduCo4wU1zoTYG2yIE6HKjDgTocqMOBOp4Bj5IOWDiyNBQAAAAASUVORK5CYII="
                else
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGJklEQVR4nO2ZjXHiSBCFuyMwF8GtI1g2gsURnB3BShHARnA4ArMRIEVwOIKFCGxHYC4CsxHMfeMfTtLMaACNKe6sr6rr2cW86Ud7JH6s0tNKP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMLRB2SMGSOZiAwpy4L6oapLOUGOOiCGM0cy8VMwpBw9KZQ6CpHhvHHFkOyJOhmOMqAdh2O5ZUCX6Mnw7gPaYziWDQP6DT0Z3nVAew7nGQaUNBMZbpAJZVlQuapu0J1IGqYKwfYejoXwyTKRYSoif1JV7mnxBd2JZGGqEGyOZBKmpL5RDoRXJAnkuEOGVJOCNjkaRamkEGqOZBKmVNWMdYafHXgsWSZaLEXkK+XjO61maCvJwlgINEcyCVMqwxFgrUEceDxZJlpMkBsqxBXtFmiQlGHmSCZhSn0djoX1BnFgTbJMFtoUEricYUN9oeVaAnQOQ4ABYv9KmYQptTIcCz6DOLCuc6YmtLpHPlM+Sm1kqxIMw6bfkExebnID6lBK9QRgf4M4sDaY6VBoZfPfU79TPuwpso87OGFeN/uLGkl3SvUMx0Ifgziw3smUAtoNkaWInFFNlrS9QB2UqsFGP5GRdKfUwHAs9DGIAx4nUypoORX3fdEbF+r5RqEWhg0yEZlTXSm1ZTgWehnEAV8tUwjsN0gmLxTYvqOt4Bkga9njFCm1hQ2WEn7fsCvXqjqVCPQyiAPeWiYfWGfImKryA+sEbQXvVMKn6Fwbr2i1MJifkAG1LyvqnipoYDUKvQzigF+RVrCGcl6o5zJpgn8t/ht2rqqFVKiFwWgQB0y1dSmg1cG9sG6QM6rJTp+z8M+QMdXkFv8luqUWBuPBofeFVgf3wjqV8GWSa+MUNME/EpGflAPeWv/aLxgN4oCnti4FtDq4F9YBshb/KVqyxQXaCntsEJ//Cv8CfUapLZgODr0vtOrUC/tUwqfoXBs32yb4C/F/BLnWyotMLQwmgzhgqK1LAa069cI+QNbiPwW5xi+zqfgHfK3/hwFZ2GKGjKkmpcbfh43Efx9aqepIXqmFwWQQBwy1dSmgVedebDFBbqgmK608SR94R/IBBjQS/5Ncs805GgTvELmjmtTeKii1BZNBHDDU1qWAVp17scUAeaIc2Ca6D/5ohu0PFtZHDamgVedebNEPqA22GIn/EvtbVT9JC3iHyB3V5AGvfewZpbZgMogDhtq6FNCqcy+2mCA3VJOVVm60PvCOxD/clVa8tTCYDOKAobYuBbTq3IstZsiYalLqR3+Zxz5AHimrTXL96G8UsU/F/wQt5/qRP2pgtafmkbLaZKWVSyQEezwhPv8V/gX6TC0MJoM4YKitSwGtDu6FdSrh05Nr/PIaif/+4/Sv/YLRIA54autSQKuDe2EN/fUfsA/RVvDPkDHV5Bb/JbqlFgbjBjmj9mUpvEWnSj3OV64bxJfzQnf7yvUR+SQuuTZOn1JbMC6l+5f2U5pco63QyyAOeBVpBesMGVNVfmCdoK3gnUr48jzXxs29FgZzJmn+7VPQKEeD0MsgDvgUiYJ9hmTyQoFtgraCZ4A8UlabrNRzc3fCsMlSup8iiw2do17oYxAHPIq8C7ScSvj0XKjn8nTCsImd7oL6SnWloGmOOtDHIA6sVyQ5tBsid5SPlXpOjyUYhg0zeTnCduMz6lAKmudoDfY/2oBoNUAeKas+vtD2HnXoHOa1+Yz6RoUoCJCjW/AZxIF1iiSFVnfIkPJRasvntmRhCFHIHkNivUEcWKNIMmgzRzLx84sa0nItAVKHKWTHIbHWIA48rkgSaDFBbqgQV7RboEGShXmDUIXsMCTWGX524LFkmWixlPCLzXdazdBWkoWpQrBCIkOSwLEndLJM5LhHPlNNSm2571RJFqYJ4QppH5IXgifLRIapuO97HmgxRHciWRgfBCxkzyERPmkmMsyQMWW5pTJabNCdSBrGBwEL2X1Ivwg/QE+Gdx+QZY8h3TKgS/RkOMqALDsO6YoBLdCT4WgDsjAk++T/oHyUuuMryzE56oAsDGmCZPLvy6+9cc4YzlJOkKMP6L9GP6AI/YAi9AOK0A8oQj+gCP2AIvQDitAPKMI/BxvoZ1RnApsAAAAASUVORK5CYII=",
                18f, Color.WHITE
            )
            View {
                attr {
                    marginLeft(8f)
                }
                systemText(label, 17f, Color.WHITE, true)
            }
            event {
                click {
                    // Hands both the material and the build-time identity to the controller, which
                    // decides whether to start or stop.
                    m.toggleInlineStudyAudio(material, identity)
                }
            }
        }
        // Reads audioState a second time rather than reusing the value from the active check. The
        // message only appears in the "error" state, below the button, and vanishes on the next
        // rebuild that reports another state.
        if (m.audioState(material).state == "error") {
            Text {
                attr {
                    text("录音暂时无法播放，请重试。")
                    fontSize(13f)
                    color(Design.coral)
                    marginTop(12f)
                }
            }
        }
    }
}

/**
 * Renders a listening card in one of two modes. With a recording it adds a seek slider and a rate
 * button; without one it drives device speech of the text. The parent flag selects a second colour
 * palette. contentWidth is read when the slider is built to size it. permitted, when given,
 * replaces the study-navigation check for every control.
 */
fun ViewContainer<*, *>.standaloneListening(
    m: LearningController,
    material: JSONObject,
    parent: Boolean,
    contentWidth: () -> Float,
    permitted: (() -> Boolean)? = null
) {
    // Decided once when the card is built and outside any vbind, so a material whose audioInput
    // result changes keeps its original mode until the whole card is rebuilt.
    val hasRecording = audioInput(material) != null
    // Each of these five colours has a parent and a non-parent variant chosen by the same flag, so
    // the card switches palette as one unit.
    val panel = if (parent) Design.parent else Design.forest
    val deep = if (parent) Design.parentDeep else Design.deep
    val ink = if (parent) Design.parentInk else Design.ink
    val soft = if (parent) Design.parentSoft else Design.soft
    val mint = if (parent) Design.parentMint else Design.mint
    // Captured at build time so current() keeps asking about this card's step even after
    // navigation moves on.
    val identity = m.studyNavigationIdentity()

    // A caller-supplied check takes precedence; otherwise only the current study step reacts.
    fun current(): Boolean {
        if (permitted != null) {
            return permitted()
        }
        return m.studyNavigationCurrent(identity)
    }

    View {
        attr {
            padding(20f)
            backgroundColor(Color.WHITE)
            borderRadius(24f)
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            View {
                attr {
                    size(52f, 52f)
                    borderRadius(16f)
                    backgroundColor(mint)
                    allCenter()
                    marginRight(12f)
                }
                symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAF0UlEQVR4nO2ajXHbRhCFdysQUoGYCkxVELACUxUYqsBKBSErCF2ByAoEVyCoAsEVmKzAYAXMd4GYocA7AHcE/yb4Zt48z2n23d4aBgjKKj219ANqoB9QA/2AGugH1EA/oAbOMqDNZvMZGyJDLCURGiJDjgpkyKQkV9Xv+Ek5yYAYyEBE/kDjdx1C+q5XVV3KkTnqgBhMLCJ/oViOQyYiU1XN5EgcZUAnGEyVTET+ZFA53imdDojBDKQcTCLnYS7lFbWUjuhsQAxnjD2hCJ2TAj2oaoofTCcDYjhfsRlqyxqlaCnlPw9DwaFy3OQNsQgZYhEZSHlzv0FteSTvG34Qig6Cw5irJpFmVig1ovFMAmCvWMpBGd2iJubs9YAHoygImo2wFzREdazRjEYn0iHsPxGuEtR0VeVopKoF7k3QgGguwpqG8+9gjEKba+K9j8d31Q0qp4c73JvQAT1hibhZoTFN5fjRoZ8hlqJb5CLon5siL2jmEfsbufiBYpop8JNBXxGWicgn5MJ8VprhrfEaEE2MsWfkYqGqiZwRepyLyBfk4p4eU7wVrQfExgMReUMRsrHQMw9nC73OxT2kAt3R61Ja4DOgubg3/cGGQ/xioN8c+4RsLLTlX2arAbFZLOVTy8YKDdmwwC8Geo6wHN0iG3f0bH5ei6JG2OwFi2WfNTI35MaNzgF9D7FM7B8BMvoe4bUoqoVNYnFfPVPt+ANg19D/RMoXaBsjbfhU32ZAL1gs+5irZ8AGBX6x0H+ELSXwKlLkhPCBiPxENqZ64VfPFs4xEfdV9LvWPNGaBpRI+RVGlZWqDuSK4CxLsd+wH1R1Lg4UOSE0xT6jKt8IfcSvBs4yw76iKt85yxi30jSgDWZjpA03t0uDo8TieNhwFuccnD8g0Ez1GVVZkxfhVwdnKrAbVOWeM6X4HnUDmoj9xrbQlp9CLw3ONBf728BUHQ+ckAFN1RF26YScqW5AmZS/7Ksy0iu7/2zhTLHY70OvqhqLhX5AJa8aMKCf2ED2uSMsx68OzjTE3lCVnDPd4XsoskLYBtuDIGfNNcCxvM5lXTSQ4xV0LXAsr3NZFw3keAVdCxzL61zWRQM5XkHXAsfyOpd10UCONaiGAuUok/KpkMkJod1YyqduLHzDiSLUGvq1zsK6aGDDDXYIKXrQI39fRJsR9oTGKBj6tM7Cumhg4w12KEsp33NyvHNocYg9o4EcCD0qtod10cDmXQzIsJTys1OBdwbtRdgbGkgH0J9ie1gXDTTQ1YAMKfvf451Be8/YGHUC/VlnYV000ECXAzKMtKMbN63FYn9lCIberLOwLhpoYoPtQU5dTSIiM3SDqkzV8cbsC/tMxP5WvkYJ+6S4FWo32B7UWM9lXTSQ4xW0hbJEyqdKlVd1vBD6wh6ZlI/0Kvfs4RyOgdoNtgd11nNZFw3keAVtoSzCfqEqBaW/4QfDHibf7PMB8mt7M1DrdS7rooEcr6BdKA2ubQPxwfmUetVaFw3keAXtQmlwbRuID86n1KvWumggxytoF0qDa9tAfHA+pV611kUDOV5Bu1AaXNsG4oPzKfWqtS4ayPEK2oXS4No2EB+cT6lXrXXRQI5X0C6UBte2gfjgfEq9aq2LBnK8gnahNLi2DcQH51PqVWtdNJDjFbQLpcG1bSA+OJ9Sr1rrooEcr6BdKA2ubQPxwfmUetVaFw3kFNgN+gA5zhoDdRH2C1VZU2p+djDsUWA36APkd96bM5CwTALed6hL5ELfxahLxLO3ugFNxP7GXKBEylDz5/+g5gs2QxGqMtXjv80XKJEOe6sbUCzdfucy0sv9Pmikjt6cAzLQSIp9Roey0I7/y8ypemsaUITl6BaFskJDmijwzjhVb4pqoZEhlqKQRlZoTAM53jmn6E1RIzQSYXPxu6QX6JEGCvxoHLs3Ra2hmVjK31zGwqWJbtCWNcpRJojNMzkhx+rNa0D/R/oBNdAPqIF+QA30A2qgH1AD/wDtMsRnBVocfQAAAABJRU5ErkJggg==", 24f, panel)
            }
            View {
                attr {
                    flex(1f)
                }
                systemText("听力材料", 18f, ink, true)
                Text {
                    attr {
                        text(if (hasRecording) "录音 · 可以暂停、继续或重听" else "设备朗读 · 可以停止或重听")
                        fontSize(13f)
                        color(soft)
                        marginTop(4f)
                    }
                }
            }
        }
        // The whole progress section exists only in recording mode; speech mode has no position to
        // show or seek.
        if (hasRecording) {
            View {
                attr {
                    marginTop(20f)
                }
                // Holds the last raw slider value reported by progressDidChanged. The begin and
                // end callbacks carry no value of their own, so they pass this stored value to the
                // gesture.
                var drag = 0f
                // One gesture tracker per slider. Its dragging flag is also read by the progress
                // vbind below.
                val gesture = ListeningSeekGesture()
                // Assigned inside the Slider builder just below, which runs before the vbind that
                // writes to it. Reordering those two blocks would touch it before assignment.
                lateinit var progress: SliderView

                // Seeks to a fraction of the recording once its length is known.
                fun seek(fraction: Float?) {
                    val state = m.audioState(material)
                    // Seeking needs a fraction from the gesture, a current step and a known
                    // length. For example, fraction 0.25 with durationMS 200000 seeks to 50000 ms;
                    // a zero duration or a null fraction does nothing.
                    if (fraction != null && current() && state.durationMS > 0) {
                        m.controlAudio(material, "seek", (fraction * state.durationMS).toInt())
                    }
                }

                Slider {
                    progress = this
                    attr {
                        // Subtracts the card's 20-point padding on both sides, with a 44-point
                        // floor. A contentWidth of 300 gives 260, while 60 would give 20 and is
                        // raised to 44.
                        size((contentWidth() - 40f).coerceAtLeast(44f), 32f)
                        progressColor(panel)
                        trackColor(Color(0xFFE5E7E6L))
                        thumbSize(Size(36f, 24f))
                        thumbViewCreator {
                            View {
                                attr {
                                    size(36f, 24f)
                                    borderRadius(12f)
                                    backgroundColor(Color.WHITE)
                                    border(Border(1f, BorderStyle.SOLID, Design.line))
                                }
                            }
                        }
                        accessibility("播放进度")
                        // Starts untouchable; the progress vbind enables touch only once a
                        // duration above zero is known, so the thumb can't be dragged across an
                        // empty track.
                        touchEnable(false)
                        currentProgress(0f)
                    }
                    event {
                        // Each slider phase is passed through the gesture tracker, which returns
                        // the fraction to seek to or null. seek then applies the current-step and
                        // duration checks again.
                        beginDragSlider {
                            seek(gesture.begin(drag))
                        }
                        progressDidChanged { raw ->
                            drag = raw
                            val p = gesture.changed(drag)
                            seek(p)
                        }
                        endDragSlider {
                            seek(gesture.end(drag))
                        }
                    }
                }
                // Keyed on audioUIVersion rather than the control version, so frequent position
                // updates rebuild only the slider state and time row, not the buttons.
                vbind({ m.audioUIVersion() }) {
                    val state = m.audioState(material)
                    // Updates the slider built above in place through the reference captured by
                    // the lateinit variable.
                    progress.attr {
                        touchEnable(state.durationMS > 0)
                        // While the user is dragging, playback position is not pushed into the
                        // slider, so the thumb isn't pulled back under the finger.
                        if (!gesture.dragging) {
                            // Position as a fraction of length, for example 30000 of 120000 ms
                            // gives 0.25. With no known duration it resets to 0 instead of
                            // dividing by zero.
                            currentProgress(if (state.durationMS > 0) state.positionMS.toFloat() / state.durationMS else 0f)
                        }
                    }
                    View {
                        attr {
                            flexDirectionRow()
                            justifyContentSpaceBetween()
                            marginTop(4f)
                        }
                        systemText(previewAudioTime(state.positionMS), 12f, soft)
                        // Shows a dash placeholder until the length is known, while the left side
                        // already shows the formatted position.
                        systemText(if (state.durationMS > 0) previewAudioTime(state.durationMS) else "—:—", 12f, soft)
                    }
                }
            }
        }
        // Rebuilds the control row and error text whenever audioControlUIVersion changes;
        // audioRate is also read only here, so a rate change shows once this counter moves.
        vbind({ m.audioControlUIVersion() }) {
            val state = m.audioState(material).state
            // Unlike the inline toggle, loading does not count as active here. In recording mode
            // only "playing" counts; device speech is checked only in speech mode.
            val active = state == "playing" || (!hasRecording && m.isSpeaking(material.optString("text")))
            // Order matters: loading wins over every other state, and the resume label appears
            // only when nothing is active. For example, a paused recording shows the resume label,
            // and a silent speech card falls through to the start label.
            val label = when {
                state == "loading" -> "取消读取"
                active -> if (hasRecording) "暂停" else "停止朗读"
                state == "paused" -> "继续播放"
                hasRecording -> "播放录音"
                else -> "开始朗读"
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    marginTop(20f)
                }
                View {
                    attr {
                        flex(1f)
                        minHeight(48f)
                        borderRadius(24f)
                        backgroundColor(deep)
                        flexDirectionRow()
                        allCenter()
                        accessibilityRole(AccessibilityRole.BUTTON)
                        accessibility(label)
                    }
                    // A spinner replaces the icon while loading; the label then offers to cancel.
                    if (state == "loading") {
                        ActivityIndicator {
                            attr {
                                size(18f, 18f)
                                isGrayStyle(false)
                            }
                        }
                    } else {
                        symbol(
                            if (active) if (hasRecording) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAC5ElEQVR4nO2bwXFTQRAFdyNAZEIGiAwgAkRkiAggA6QMnAlyBKLn5IP1vaNZ9cW1XbX1T6/rvXHBTb0t3mQdaMA60IB1oAHrQAPWgQasAw1YBxqwDjTgYQe6Xq/f+Rxaa594O94tLrwn3rH3/otvGtu/RedNQfEdn9+8fbuPU2vtG0MufDex/SMecaC/fPatxokBX/huYvtHdF4Zyh9aaz95M/zovR/bDWx/htkDnVprn3kznHvv+3YD259h9kD/+Ox4M1wY8JHvK2x/htkDXflMw4CbPdCr/gzlYEB/dQB61Z+hHAzorw5Ar/ozlIMB/dUB6FV/hnIwoL86AL3qz1AOBvRXB6BX/RnKwYD+6gD0qj9DORjQXx2AXvVnKAcD+qsD0Kv+DOVgQH91AHrVn6EcDOivDkCv+jOUgwH91QHoVX+GcjCgvzoAverPUA4G9FcHoFf9GcrBgP7qAPSqP0M5GNBfHYBe9WcoBwP6qwPQq/4M5WBAf3UAetWfoRwM6K8OQK/6M5SDAf3VAehVf4ZyMKC/OgC96s9QDgb0VwegV/0ZysGA/uoA9Ko/QzkY0F8dgF71ZygHA/qrA9Cr/gzlYEB/dQB61Z+hHAzorw5Ar/ozlIMB/dUB6FV/hnIwoL86AL3qz1AOBvRXB6BX/RnKwYD+6gD0qj9DORjQXx2AXvVnKAcD+qsD0Kv+DOVgQH91AHrVn6EcDOivDkCv+jOUgwH91QHoVX+GcjCgvzoAverPUA4G9FcHoFf9GcrBgP7qAPSqP0M5GNBfHYBe9WcoBwP6qwPQq/4M5WBAf3UAetWfoRwM6H/h84E3wzP9d3xfYfszzB7o1MQfm9j+DLMHOjTx50q2P8PUgQJGnFr9r3zug7+u7R/xiAPFv+8/vHtHnHlfGXDhu4ntH9F5D4Ehh/byo9ut/1ifeU+8I8WP7Q5s/xYPO9B7ZR1owDrQgHWgAetAA9aBBqwDDVgHGrAONOA/WC3UWPeeVrMAAAAASUVORK5CYII=" else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACTklEQVR4nO3czXETURBF4e4IPESAQxARMESAnAFkQAaISMARWBkwjgCFYEfAOAL5dHnpO+/JS8/cr6rrVd3lKf+spAxrcqAOB+pwoA4H6nCgjjcFOp/PY0R85saI2HED9x7M3ImbIuI+M6e40EWBCDPw/Ob23Bocue+ZOfM2dQMRZ8dzx13HujxExA2RTryLkltEnIHnH3cd6/QQEZ+INPNKyS0i0B3PnluzI4FueKXFQMQZI+IvtwVfcuEPdyvQISJ+clvwKzMPIbQCTfHyL30L7jNzDKEV6D/PwG3BTKAPvK+0Ap15NoNAsoUcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9Jl5rrgteKLPwPtKK9AU/jBLM9Ah/HGoZqAx/IG65UCFSEeer9ya3Wbmt1jQCzTwnLiP3Bo9cjsCzbxSck1E2vEcubVFeuT2xDnxLkqui0gDz59Yz6/bLfeDODNvU3IXI9QYL19LMQY/mtwV9x48cSduCo4wU1zoTYG2yIE6HKjDgTocqMOBOp4Bj5IOWDiyNBQAAAAASUVORK5CYII="
                            else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACwElEQVR4nO2W0XHbMBAF7yqI0yFZQZwKAnZAdeAS5A7oDuQO6ApCVqDsDQcz+nAEGxBJgOTO7Lwffe2cJKgc3OUIFOAIFOAIFOAIFOAIFCAp0PV6fWL+YCUTLyLSqOrAboLUQC3zC28ZsFbVM1s8qYH+Mk/4GWestfBrSg10Ze5hcRyRTmyRzB3I08l0Tb0UxlKBDLumlkgNWwyK0dDnO4E8F6xV1TZ71gjkcSJyItTAZsuagYxepmvqJFPWDuRpsdEMrymXQIbFqTWzB2ZOgTwWqNZMrinHQIbFyeKBmWsgTyfTNfWyErkHMuyaVntgKkZDnyUCeS5Y68IPzJICeZws+MAsMZDRy3RNncxMqYE8LTY64zWVHsiwOLXO9MDcQiCPBar1wde0pUCGxXnoA3NrgTydTNfUSyJbDWTYNSU/MBWjoU/OgTwXrDXygbmHQB4nEQ/MPQUyepmuqZMvsrdAHvtt+s0G2Wsgo1FVJwH2HGgg0E/2LnsONBLoib3LngM1enzF/suJOM9skL0F+sCKOJ18EcVo6FNSoAZb4gzsl1GMhj4lBHpHu5oL+222HGhEuxgnCWw10Bva1fSSiGI09MktkF2NI0zLPoQtBXrFijgD+zC2EGhEC3NmH07pgU7oiDOws1BqoA+sCNPJzChGQ581AjVof9+zXc0titHQZ8lA72hXc2EXo4RAI9rFOFmB3AO9oV1NLyuhGA195gpkV+MI07KrkmOgV6yIM7Crk1OgES3Mmc2GXAKd0BFnYLNi7UAfWBGmk0xRjIY+KYEatL/v7K7mFsVo6BMT6B3tai5s9iwZaES7GCcFsVSgN7Sr6aUwFKOhTyiQXY0jTMsWSWqggfmBn/GKFXHsM8WSGqhlfuEtI1qYM1s8SYEMIjkReUEjRaav1MBuguRAW+cIFOAIFOAIFOAIFOAIFOAfzGFiWCpFQCgAAAAASUVORK5CYII=",
                            16f, Color.WHITE
                        )
                    }
                    View {
                        attr {
                            marginLeft(8f)
                        }
                        systemText(label, 15f, Color.WHITE, true)
                    }
                    event {
                        click {
                            // Every label leads to the same playAudio call, so the controller, not
                            // this view, decides from its own state whether the tap plays, pauses,
                            // resumes or cancels. Taps on a step that isn't current are ignored.
                            if (current()) {
                                m.playAudio(material)
                            }
                        }
                    }
                }
                // The restart button is dimmed to 0.4 while loading, and its click handler refuses
                // taps in that same state, so the look and the behaviour match.
                View {
                    attr {
                        size(48f, 48f)
                        borderRadius(24f)
                        backgroundColor(if (parent) Design.parentPaper else Design.paper)
                        allCenter()
                        marginLeft(12f)
                        accessibilityRole(AccessibilityRole.BUTTON)
                        accessibility("从头重听")
                        opacity(if (state == "loading") 0.4f else 1f)
                    }
                    symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUGU/4Gdc0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUGdgJQHFggdQQHn4HQn2KWGCi3FN60GERxQWg3Ag0k0XZI/0D0GCXhjCoS1cYTfHQWgFZgWQlhEYBH2F2h/JtsoocKItBfYaegJcAh4v6mkgYkfSPXrTNOj6qjHXQdE9iMZFLSCWUrARPkqCGvzv6QMHbJ8BmOLJYgbS0NmVNxzQXtF6BcE2GcIN9Gk5rMXOSbHdXjMtMDxPo/nYBwC4sDwGxI3wgCyyXXxNwQVH+ImwZuKNTOPQGFIuC3QCY9qB4lUCHvrbdDv5ZTLJmXkg47dyeTAFQPgkcMJ1PfxvXQoTWuZckGICfwHwAxBOiLLDaR59I5Sl4cBr8CXlnJcCnDQOnmJWjrTMkNEWvHhBckxHA/XSd4p8qR3NiRdOQJBY5bBDUFbCD1b44bI4p9kEn+kgcOpY8o8B6XUHlaNOuqxQz0VEoFJoRFiA6ADPJrDJLQrfnAgPNFZYcYhFrXRqHYpVZiwU+MZQbIj01ddG1+SIjVh6+LgOjS3RQoscp4GOVfckBcJhA/mNTNojsrbvkPEG+Wf3lNLHvEI0z6qzX/fH2ggzq5yMgLexeBe/ZjmzNa/Y7bW24xl6UPI9pO/7sttu8Vn3KNdp9+G76bOG8IL6XzRRdaa8pSAavD2gzf/bhRNCh3GKGdq+lkwrc5P97X/qCtj4P66iT1ol4e/qjqmWpOY8XGVmfWf7fXjfQE2+YP/Dv2B2vGR5GM33nw/8Z0TfeEHFv2RmpXq66ZNqU0mqmx2a5xdy/pN6WTM+4+4E5ysvaX3bDmF8/s92Eq3NxZPDbmTi75fhIi1/SZnq8nx9eI7Pd1EMd13cRCvM4/AV3tpy6P/AQsS6Eq0bU4iSbF1fmn/A5mo5Cyzz3F86GnPEsBfbq6qK2X5CLV/4DLWQ48PqK/AIAAAAASUVORK5CYII=", 18f, panel)
                    event {
                        click {
                            if (current() && state != "loading") {
                                // Differs from the main button only by the extra true argument to
                                // playAudio.
                                m.playAudio(material, true)
                            }
                        }
                    }
                }
                // The rate control exists only for recordings; device speech has no rate button
                // here.
                if (hasRecording) {
                    View {
                        attr {
                            minWidth(44f)
                            height(48f)
                            allCenter()
                            marginLeft(8f)
                            accessibilityRole(AccessibilityRole.BUTTON)
                            // The spoken accessibility text uses the raw audioRate value, while
                            // the visible text below trims it.
                            accessibility("播放速度，${m.audioRate} 倍")
                        }
                        // Drops a trailing ".0" so whole rates read cleanly, for example 1.0 shows
                        // as "1x" and 1.5 stays "1.5x".
                        systemText(m.audioRate.toString().removeSuffix(".0") + "x", 14f, panel, true)
                        event {
                            click {
                                if (current()) {
                                    // Sends the "rate" action with no value, leaving the choice of
                                    // the next rate to the controller.
                                    m.controlAudio(material, "rate")
                                }
                            }
                        }
                    }
                }
            }
            // Same error message as the inline variant, shown under the control row only while the
            // state is "error".
            if (state == "error") {
                Text {
                    attr {
                        text("录音暂时无法播放，请重试。")
                        fontSize(13f)
                        color(Design.coral)
                        marginTop(12f)
                    }
                }
            }
        }
    }
}

/**
 * Formats milliseconds as minutes and two-digit seconds. Negative input is clamped to zero and
 * integer division drops leftover milliseconds, so 125400 gives 125 seconds and then "2:05".
 * Minutes are neither padded nor capped, so 3725000 gives "62:05".
 */
private fun previewAudioTime(ms: Int): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    return "${seconds / 60}:" + (seconds % 60).toString().padStart(2, '0')
}
