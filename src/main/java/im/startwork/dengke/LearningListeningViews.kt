/*
 * Draws the listening-material panel: a header, an audio control card and a scrollable transcript
 * area, with padding, sizes and the waveform's placement switched by the wide flag. Three vbind
 * blocks re-render independently: the controller's audioControlUIVersion drives the play button,
 * rate label and error hint; audioUIVersion drives the waveform and time labels; the caller's
 * contentVersion drives the transcript. Anything read outside those blocks, such as whether the
 * material has audio, the practice flag and the panel size, is fixed when the panel is built.
 * Seeking goes through a nearly transparent Slider over the waveform, which turns its value into
 * milliseconds and hands it to controlAudio.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Slider
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.abs
import kotlin.math.sin

/**
 * Builds the whole panel into the receiver container. In practice mode on a narrow layout it also
 * adds a resize button and can hide the transcript list, so refresh is the caller's hook for
 * rebuilding after that size change.
 */
internal fun ViewContainer<*, *>.listeningPanel(
    material: JSONObject,
    wide: Boolean,
    state: ReadingUIState,
    practice: Boolean,
    refresh: () -> Unit,
    m: LearningController,
    contentVersion: () -> Int,
) {
    // Computed once per build. Every later branch on hasAudio (waveform, rate button, no-audio
    // hint, playing check) keeps this value until the panel is built again.
    val hasAudio = audioInput(material) != null
    View {
        attr {
            flex(1f)
            borderRadius(26f)
            backgroundColor(Design.mintSoft)
            overflow(true)
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                paddingLeft(if (wide) 24f else 16f)
                paddingRight(if (wide) 24f else 16f)
                paddingTop(if (wide) 20f else 8f)
                paddingBottom(8f)
                minHeight(52f)
            }
            View {
                attr {
                    size(36f, 36f)
                    borderRadius(12f)
                    backgroundColor(Color.WHITE)
                    allCenter()
                    marginRight(10f)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAF0UlEQVR4nO2ajXHbRhCFdysQUoGYCkxVELACUxUYqsBKBSErCF2ByAoEVyCoAsEVmKzAYAXMd4GYocA7AHcE/yb4Zt48z2n23d4aBgjKKj219ANqoB9QA/2AGugH1EA/oAbOMqDNZvMZGyJDLCURGiJDjgpkyKQkV9Xv+Ek5yYAYyEBE/kDjdx1C+q5XVV3KkTnqgBhMLCJ/oViOQyYiU1XN5EgcZUAnGEyVTET+ZFA53imdDojBDKQcTCLnYS7lFbWUjuhsQAxnjD2hCJ2TAj2oaoofTCcDYjhfsRlqyxqlaCnlPw9DwaFy3OQNsQgZYhEZSHlzv0FteSTvG34Qig6Cw5irJpFmVig1ovFMAmCvWMpBGd2iJubs9YAHoygImo2wFzREdazRjEYn0iHsPxGuEtR0VeVopKoF7k3QgGguwpqG8+9gjEKba+K9j8d31Q0qp4c73JvQAT1hibhZoTFN5fjRoZ8hlqJb5CLon5siL2jmEfsbufiBYpop8JNBXxGWicgn5MJ8VprhrfEaEE2MsWfkYqGqiZwRepyLyBfk4p4eU7wVrQfExgMReUMRsrHQMw9nC73OxT2kAt3R61Ja4DOgubg3/cGGQ/xioN8c+4RsLLTlX2arAbFZLOVTy8YKDdmwwC8Geo6wHN0iG3f0bH5ei6JG2OwFi2WfNTI35MaNzgF9D7FM7B8BMvoe4bUoqoVNYnFfPVPt+ANg19D/RMoXaBsjbfhU32ZAL1gs+5irZ8AGBX6x0H+ELSXwKlLkhPCBiPxENqZ64VfPFs4xEfdV9LvWPNGaBpRI+RVGlZWqDuSK4CxLsd+wH1R1Lg4UOSE0xT6jKt8IfcSvBs4yw76iKt85yxi30jSgDWZjpA03t0uDo8TieNhwFuccnD8g0Ez1GVVZkxfhVwdnKrAbVOWeM6X4HnUDmoj9xrbQlp9CLw3ONBf728BUHQ+ckAFN1RF26YScqW5AmZS/7Ksy0iu7/2zhTLHY70OvqhqLhX5AJa8aMKCf2ED2uSMsx68OzjTE3lCVnDPd4XsoskLYBtuDIGfNNcCxvM5lXTSQ4xV0LXAsr3NZFw3keAVdCxzL61zWRQM5XkHXAsfyOpd10UCONaiGAuUok/KpkMkJod1YyqduLHzDiSLUGvq1zsK6aGDDDXYIKXrQI39fRJsR9oTGKBj6tM7Cumhg4w12KEsp33NyvHNocYg9o4EcCD0qtod10cDmXQzIsJTys1OBdwbtRdgbGkgH0J9ie1gXDTTQ1YAMKfvf451Be8/YGHUC/VlnYV000ECXAzKMtKMbN63FYn9lCIberLOwLhpoYoPtQU5dTSIiM3SDqkzV8cbsC/tMxP5WvkYJ+6S4FWo32B7UWM9lXTSQ4xW0hbJEyqdKlVd1vBD6wh6ZlI/0Kvfs4RyOgdoNtgd11nNZFw3keAVtoSzCfqEqBaW/4QfDHibf7PMB8mt7M1DrdS7rooEcr6BdKA2ubQPxwfmUetVaFw3kFNgN+gA5zhoDdRH2C1VZU2p+djDsUWA36APkd96bM5CwTALed6hL5ELfxahLxLO3ugFNxP7GXKBEylDz5/+g5gs2QxGqMtXjv80XKJEOe6sbUCzdfucy0sv9Pmikjt6cAzLQSIp9Roey0I7/y8ypemsaUITl6BaFskJDmijwzjhVb4pqoZEhlqKQRlZoTAM53jmn6E1RIzQSYXPxu6QX6JEGCvxoHLs3Ra2hmVjK31zGwqWJbtCWNcpRJojNMzkhx+rNa0D/R/oBNdAPqIF+QA30A2qgH1AD/wDtMsRnBVocfQAAAABJRU5ErkJggg==",
                    20f
                )
            }
            View {
                attr { flex(1f) }
                uiText("听力材料", 11.5f, Design.forest, true)
                uiText(
                    material.optString("title"),
                    if (wide) 18f else 15f,
                    bold = true
                )
            }
            if (practice && !wide) {
                View {
                    attr {
                        size(44f, 44f)
                        allCenter()
                    }
                    View {
                        attr {
                            size(36f, 36f)
                            borderRadius(18f)
                            backgroundColor(Color.WHITE)
                            allCenter()
                        }
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADDElEQVR4nO3Y3U0jMRSG4fNVQKhwTQVABUAHoQLbFRIqYF8rOxKEOE4y/olWfqSjc0PG4/eOkU0nzUAFM1DBDFQwAxXMQAUzUMEMVDADFdxEoK+vrw3rhXG2FyQ9s4e7lUCe5eynFOmBPZSYoTJxFsMjiRmmEGcxNJKYIc6MsxgWSUx3F8ZZDIkkpqsr4yy6RxLTzRlxIpP8YXK6RhLTxTlxJDkDfxvsRiKJaY4Le5azvKh/cRb8JtgNRBLTFBf1LGd5UQdxFvw22OBIYprhgp7lLC8qE2fBM4INjCSmCS7mWc7yogpxFjwr2KBIYqrjQp7lLC/qzDgLnhlsQCQxVXERz3KWF3VhnAXPDtY5kphquIBnOcuLujLOgjOCdYwkpgpefMt6ZHKiVsZZcFaw05HeOeuJvVrNQB+sDXNMVKU4C84Llo+047x79mo1A+1Yd8yhqMpxFpwZ7HikT87csFerGWjLemS+i2oUZ8G5wX5HepP0ahVUC5TwsimSs71trZcsaXlu1UD/oxmoYAYqmIEKZqCCGahgBiqYgQpmoIIZqGAGKpiBCqoF4h/GDeuFcbaXvuw9s5tqfW7NQFvW4eeO9LIP7GY417Oc/fTOuU/s1cRUwYt+sDbMoWaROPNYnGTHmffs1cRUwcvuWHfMMdUjcV4uTvLJeRv2amKq4IW3rEcmp1okzjoVJ3lTpY9mYqrhxYP9/vz53epInOFZzvKiKn7mFVMVFwjWKBLP9ixneVEV4yRiquMiwSpH4pme5SwvqnKcREwTXChYpUg8y7Oc5UU1iJOIaYaLBVsZiWd4lrO8qEZxEjFNccFgV0bit57lLC+qYZxETHNcNNiFkfiNZznLi2ocJxHTBRcOdmYk/taznOVFdYiTiOmGiwcrRLI9Z3lRneIkXQMlZ0Q6JapjnKR7oOTKSFGd4yRDAiUXRooaECcZFig5M1LUoDjJ0EBJIVLUwDjJ8EBJJlLU4DjJTQRKiJS+Jznb2xLn1W7AzQS6VTNQwQxUMAMVzEAFM1DBDFQwAxXMQAV/AXITVlj8xoSgAAAAAElFTkSuQmCC",
                            16f
                        )
                    }
                    event { click { state.resize(); refresh() } }
                }
            }
        }
        View {
            attr {
                marginLeft(if (wide) 24f else 16f)
                marginRight(if (wide) 24f else 16f)
                marginBottom(if (wide) 16f else 12f)
                padding(if (wide) 20f else 12f)
                borderRadius(16f)
                backgroundColor(Color.WHITE)
            }
            if (hasAudio && wide) {
                listeningProgress(m, material, true)
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    // The top margin only separates the row from a waveform above it. Without
                    // audio, or on a narrow layout, no waveform is drawn there, so no margin is
                    // added.
                    if (wide && hasAudio) {
                        marginTop(16f)
                    }
                }
                // The play button re-renders whenever the controller bumps audioControlUIVersion,
                // reading a fresh audioState each time.
                vbind({ m.audioControlUIVersion() }) {
                    val audio = m.audioState(material)
                    // With an audio input, "playing" follows the audio state string. Without one,
                    // it follows m.isSpeaking for the material's text field. Operator precedence
                    // groups this as state == "playing" || (!hasAudio && isSpeaking).
                    val playing = audio.state == "playing" ||
                        !hasAudio && m.isSpeaking(material.optString("text"))
                    View {
                        attr {
                            size(if (wide) 64f else 48f, if (wide) 64f else 48f)
                            borderRadius(32f)
                            backgroundColor(Design.deep)
                            allCenter()
                            marginRight(if (wide) 20f else 12f)
                        }
                        // While the state is "loading", an ellipsis replaces the icon, so the
                        // button shows neither the play nor the pause image.
                        if (audio.state == "loading") {
                            uiText("…", 20f, Design.sun, true)
                        } else {
                            // Picks one of three images: two for the playing case, chosen by
                            // whether there is an audio input, and one for every non-playing
                            // state. The "error" state also falls to the last image.
                            symbol(
                                if (playing) {
                                    if (hasAudio) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAC5ElEQVR4nO2bwXFTQRAFdyNAZEIGiAwgAkRkiAggA6QMnAlyBKLn5IP1vaNZ9cW1XbX1T6/rvXHBTb0t3mQdaMA60IB1oAHrQAPWgQasAw1YBxqwDjTgYQe6Xq/f+Rxaa594O94tLrwn3rH3/otvGtu/RedNQfEdn9+8fbuPU2vtG0MufDex/SMecaC/fPatxokBX/huYvtHdF4Zyh9aaz95M/zovR/bDWx/htkDnVprn3kznHvv+3YD259h9kD/+Ox4M1wY8JHvK2x/htkDXflMw4CbPdCr/gzlYEB/dQB61Z+hHAzorw5Ar/ozlIMB/dUB6FV/hnIwoL86AL3qz1AOBvRXB6BX/RnKwYD+6gD0qj9DORjQXx2AXvVnKAcD+qsD0Kv+DOVgQH91AHrVn6EcDOivDkCv+jOUgwH91QHoVX+GcjCgvzoAverPUA4G9FcHoFf9GcrBgP7qAPSqP0M5GNBfHYBe9WcoBwP6qwPQq/4M5WBAf3UAetWfoRwM6K8OQK/6M5SDAf3VAehVf4ZyMKC/OgC96s9QDgb0VwegV/0ZysGA/uoA9Ko/QzkY0F8dgF71ZygHA/qrA9Cr/gzlYEB/dQB61Z+hHAzorw5Ar/ozlIMB/dUB6FV/hnIwoL86AL3qz1AOBvRXB6BX/RnKwYD+6gD0qj9DORjQXx2AXvVnKAcD+qsD0Kv+DOVgQH91AHrVn6EcDOivDkCv+jOUgwH91QHoVX+GcjCgvzoAverPUA4G9FcHoFf9GcrBgP7qAPSqP0M5GNBfHYBe9WcoBwP6qwPQq/4M5WBAf3UAetWfoRwM6H/h84E3wzP9d3xfYfszzB7o1MQfm9j+DLMHOjTx50q2P8PUgQJGnFr9r3zug7+u7R/xiAPFv+8/vHtHnHlfGXDhu4ntH9F5D4Ehh/byo9ut/1ifeU+8I8WP7Q5s/xYPO9B7ZR1owDrQgHWgAetAA9aBBqwDDVgHGrAONOA/WC3UWPeeVrMAAAAASUVORK5CYII="
                                    else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACTklEQVR4nO3czXETURBF4e4IPESAQxARMESAnAFkQAaISMARWBkwjgCFYEfAOAL5dHnpO+/JS8/cr6rrVd3lKf+spAxrcqAOB+pwoA4H6nCgjjcFOp/PY0R85saI2HED9x7M3ImbIuI+M6e40EWBCDPw/Ob23Bocue+ZOfM2dQMRZ8dzx13HujxExA2RTryLkltEnIHnH3cd6/QQEZ+INPNKyS0i0B3PnluzI4FueKXFQMQZI+IvtwVfcuEPdyvQISJ+clvwKzMPIbQCTfHyL30L7jNzDKEV6D/PwG3BTKAPvK+0Ap15NoNAsoUcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9HEgyLHQx4Egx0IfB4IcC30cCHIs9Jl5rrgteKLPwPtKK9AU/jBLM9Ah/HGoZqAx/IG65UCFSEeer9ya3Wbmt1jQCzTwnLiP3Bo9cjsCzbxSck1E2vEcubVFeuT2xDnxLkqui0gDz59Yz6/bLfeDODNvU3IXI9QYL19LMQY/mtwV9x48cSduCo4wU1zoTYG2yIE6HKjDgTocqMOBOp4Bj5IOWDiyNBQAAAAASUVORK5CYII="
                                } else {
                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACwElEQVR4nO2W0XHbMBAF7yqI0yFZQZwKAnZAdeAS5A7oDuQO6ApCVqDsDQcz+nAEGxBJgOTO7Lwffe2cJKgc3OUIFOAIFOAIFOAIFOAIFCAp0PV6fWL+YCUTLyLSqOrAboLUQC3zC28ZsFbVM1s8qYH+Mk/4GWestfBrSg10Ze5hcRyRTmyRzB3I08l0Tb0UxlKBDLumlkgNWwyK0dDnO4E8F6xV1TZ71gjkcSJyItTAZsuagYxepmvqJFPWDuRpsdEMrymXQIbFqTWzB2ZOgTwWqNZMrinHQIbFyeKBmWsgTyfTNfWyErkHMuyaVntgKkZDnyUCeS5Y68IPzJICeZws+MAsMZDRy3RNncxMqYE8LTY64zWVHsiwOLXO9MDcQiCPBar1wde0pUCGxXnoA3NrgTydTNfUSyJbDWTYNSU/MBWjoU/OgTwXrDXygbmHQB4nEQ/MPQUyepmuqZMvsrdAHvtt+s0G2Wsgo1FVJwH2HGgg0E/2LnsONBLoib3LngM1enzF/suJOM9skL0F+sCKOJ18EcVo6FNSoAZb4gzsl1GMhj4lBHpHu5oL+222HGhEuxgnCWw10Bva1fSSiGI09MktkF2NI0zLPoQtBXrFijgD+zC2EGhEC3NmH07pgU7oiDOws1BqoA+sCNPJzChGQ581AjVof9+zXc0titHQZ8lA72hXc2EXo4RAI9rFOFmB3AO9oV1NLyuhGA195gpkV+MI07KrkmOgV6yIM7Crk1OgES3Mmc2GXAKd0BFnYLNi7UAfWBGmk0xRjIY+KYEatL/v7K7mFsVo6BMT6B3tai5s9iwZaES7GCcFsVSgN7Sr6aUwFKOhTyiQXY0jTMsWSWqggfmBn/GKFXHsM8WSGqhlfuEtI1qYM1s8SYEMIjkReUbjRaav1MBuguRAW+cIFOAIFOAIFOAIFOAIFOAfzGFiWCpFQCgAAAAASUVORK5CYII="
                                },
                                if (wide) 26f else 20f,
                                Design.sun
                            )
                        }
                        // The same call is bound in every state. Which icon is showing depends
                        // only on audioState and is not passed to playAudio.
                        event { click { m.playAudio(material) } }
                    }
                }
                // The narrow layout with audio puts the progress bar in the row's flexible middle.
                // listeningProgress is called with wide = false here, which selects the narrow
                // width formula and the 40-unit bar height.
                if (!wide && hasAudio) {
                    View {
                        attr {
                            flex(1f)
                            marginRight(12f)
                        }
                        listeningProgress(m, material, false)
                    }
                } else {
                    // This covers two cases: wide with audio, where the waveform is already above,
                    // and no audio at all. The flex spacer keeps the trailing buttons pushed to
                    // the right either way, and the hint text shows only when there is no audio.
                    View {
                        attr { flex(1f) }
                        if (!hasAudio) {
                            uiText("可反复听", 14f, Design.soft)
                        }
                    }
                }
                View {
                    attr {
                        size(44f, 44f)
                        borderRadius(22f)
                        backgroundColor(Design.paper)
                        allCenter()
                    }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557joXevHeRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII=",
                        20f
                    )
                    // The second argument true distinguishes this call from the main play button's
                    // playAudio(material); both go to the same controller method.
                    event { click { m.playAudio(material, true) } }
                }
                if (hasAudio) {
                    // The rate label uses its own vbind on audioControlUIVersion, so a change made
                    // through controlAudio(material, "rate") shows once the controller bumps that
                    // version.
                    vbind({ m.audioControlUIVersion() }) {
                        View {
                            attr {
                                minWidth(44f)
                                height(44f)
                                borderRadius(22f)
                                backgroundColor(Design.paper)
                                allCenter()
                                marginLeft(8f)
                            }
                            // Drops a trailing ".0" so whole rates read cleanly. For example 1.0
                            // becomes "1x", while 1.5 stays "1.5x" and 0.75 stays "0.75x".
                            uiText(m.audioRate.toString().removeSuffix(".0") + "x", 14f, bold = true)
                            event { click { m.controlAudio(material, "rate") } }
                        }
                    }
                }
            }
            // The error hint is re-checked on each audioControlUIVersion change and is only drawn
            // while the state string is exactly "error".
            vbind({ m.audioControlUIVersion() }) {
                if (m.audioState(material).state == "error") {
                    Text {
                        attr {
                            text("录音暂不可用，点播放重试")
                            fontSize(12f)
                            color(Design.coral)
                            marginTop(6f)
                        }
                    }
                }
            }
        }
        // The transcript list is hidden only when all three hold: practice mode, a narrow layout
        // and the COMPACT size. In any other combination it is shown.
        if (!practice || wide || state.size != ReadingPanelSize.COMPACT) {
            List {
                attr { flex(1f) }
                View {
                    attr {
                        paddingLeft(if (wide) 24f else 16f)
                        paddingRight(if (wide) 24f else 16f)
                        paddingBottom(if (wide) 24f else 16f)
                    }
                    // The transcript can become available later. Binding to the caller's
                    // contentVersion rebuilds this block when that version changes, switching from
                    // the placeholder to the text once audioTranscript returns non-null.
                    vbind(contentVersion) {
                        val transcript = m.audioTranscript(material)
                        if (transcript != null) {
                            Text {
                                attr {
                                    text(transcript)
                                    fontSize(if (wide) 21f else 16f)
                                    lineHeight(if (wide) 31f else 23f)
                                    fontFamily("PlusJakartaSans-Regular")
                                    color(Design.ink)
                                }
                            }
                        } else {
                            View {
                                attr {
                                    padding(16f)
                                    borderRadius(16f)
                                    backgroundColor(Color.WHITE)
                                    alignItemsCenter()
                                }
                                symbol(
                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEnklEQVR4nO2b4VEbSRCFuyNgLwLWGcgR3BIBEAGrCI6L4HAGXASICJAjOBEBygApAi8R6L6uxT+8mlmpTzPYo9NX9apdY+v1vGeBbMlWOTHKqaAdnArawU8raLPZ1CLyO7pCFaqll7GSXh2ao2dVXclPQNGHQjE3jFs0QR6W6J6iHpkfhqIPgWIaEXlAtRyGFfUnRS3kA1CUHcqxYlpJy4ySpsysKMoGxVSMJ9RIHhYick1RHTML2Qp6L+cfNEE5WaILzVRSzoKsnEbGWaP5u1aEXAnw2FpEaulf4UznaIwFj71gJkdRcgj4wGglzhrdEWome4BfK/x6GS9qht+UmRRFSSFMI/2XVoyvqCVMx9wbfCvGTEQuUYwLTfzqlqOgV0YtYR5VtZUDwH8mIjcoxBL/z8xkKEoGl2+l/7NOiEc9sJzvsGfOiD2Tprrnl+4+pC7ohTFBQ9ZowsU75sGwp2Is0TkasmRPsmeRoiRw6VpEXlGIqSb8XTXY10r82fpJ318RDyVlQa2EL7xW1VoywM6VhJ9FU030G6IoCVx2zrhEQ/7msrfM5LDznvEHGvKVnVfMg0lZ0EL6ty+GXGjil97vsLOR8B8pnlW1kQSkLOiVUcs2nzTR94Mh7JwwXtCQZN+oFSWBy24YW3DRZDtCsDbr3iQmBvfMetEYrM26N4mJwT2zXjQGa7PuTWJicM+sF43B2qx7k5gY3DPrRWOwNuveJCYG98x60Riszbo3iYnBPbNeNAZrs+5NYmJwz6wXjcHarHuTmBjcM+tFY7A2694kJgb3zHrRGKzNutdlwl0a6f++1Qjv76AKlUCHlmgh/d/TFrInexVEMRXjAV2hY2COprrHG3g7C6KcCeMJ1XJcrKT/0HHJjKIoCuVUjBdUy3GyEpHPlNQxgyiKQkFPjCt0zMwp6JoZJFoQ5TQSfjPqGLnQyDfusYLuROQvNOQN3SJrvmMWAXlaEblHZ2jIF1W9kwBjBS2kf0kfco3ZnFkcZGqlfzUe8qyRt2jHCvrGqNAPYBR9zK8OmSyP5RrSEes35hbRsJhtGFtgFH1MCRDLlSt4aODjMioFYrlyBQ8NfFxGpUAsV67goYGPy6gUiOXKFTw08HEZlQKxXLmChwY+LqNSIJYrV/DQwMdlVArEcuUKHhr4uIxKgViuXMFDAx+XUSkQy5UreGjg4zIqBWK5cgUPDXxcRqVALFeu4KGBj8uoFIjlyhU8NPBxGZUCsVy5gocGPi6jUiCWK1fw0MDHZVQKxHLlCh4a+LiMSoFYrlzBQwMfl1EpEMuVK3ho4OMyKgViuXIFDw18XEalQCxXruChgY/LqBSI5coVPDTwcRmVArFcuYKHBj4d4wz9AD7Rx/zqkKlifEND3ohlP7dFNCxmCzl9LjZa0J2EP1ntUCu9qf24CMhzw7hHFRryRf/DJ6uNnD6bjxdkUNKccYmOmUcd+a+iuwqqGEt0jo6RNZpQUMcMomgUSpow5ujYSlqjK8pZMqMo2gklVYyZHM+X2yO6pZyOOYqivaGoRvp/4doIT010hkrgDS3RQhDFLGRPXAX9HzkVtINTQTv4F/jyGGdkrkenAAAAAElFTkSuQmCC",
                                    20f,
                                    Design.faint
                                )
                                uiText("先听，再答题", 14f, bold = true)
                                // The transcript unlocks later only if the material carries any text that isn't hidden in practice
                                val transcriptLater = material.optJSONObject("transcript")?.optString("practice") != "hidden" &&
                                    (material.optString("text").isNotBlank() ||
                                        material.optJSONObject("transcript")?.optString("text").orEmpty().isNotBlank())
                                Text {
                                    attr {
                                        text(
                                            if (transcriptLater) "提交本篇第一道答案后，可以在这里查看听力原文"
                                            else "可以反复播放听力材料"
                                        )
                                        fontSize(12.5f)
                                        color(Design.soft)
                                        textAlignCenter()
                                        marginTop(6f)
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
 * Formats milliseconds as minutes and zero-padded seconds. Example: 75500 ms gives 75 s, which is
 * "1:15". Negative input is clamped to 0 and gives "0:00". Minutes are not wrapped into hours, so
 * 3725000 ms gives "62:05".
 */
private fun timeLabel(ms: Int): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    return "${seconds / 60}:" + (seconds % 60).toString().padStart(2, '0')
}

/**
 * Draws a fixed-width waveform with time labels and a nearly transparent slider on top for
 * seeking. The wide flag selects the bar height and the width formula.
 */
private fun ViewContainer<*, *>.listeningProgress(
    m: LearningController,
    material: JSONObject,
    wide: Boolean,
) {
    val pageViewWidth = pager.pageData.pageViewWidth
    // The width depends on the page width and the screen. In the wide layout off the study
    // screens: ((min(w - 64, 1116) - 24) * 0.512) - 88. Otherwise: min(w - 40, wide ? 720 : 1116)
    // - (wide ? 88 : 224). The result is never below 44. Examples: narrow at w = 390 gives 350 -
    // 224 = 126; wide elsewhere at w = 1200 gives (1116 - 24) * 0.512 - 88 ≈ 471.1; wide on a
    // study screen at w = 1200 gives 720 - 88 = 632.
    val waveWidth = ((if (wide && !listOf("study", "studyMaterial").contains(m.screen))
        ((pageViewWidth - 64f).coerceAtMost(1116f) - 24f) * 0.512f
    else
        (pageViewWidth - 40f).coerceAtMost(if (wide) 720f else 1116f)) - (if (wide) 88f else 224f))
        .coerceAtLeast(44f)
    // The container is 20 units taller than the bar area (84 vs 64, 60 vs 40), which leaves room
    // for the time labels beneath the bars.
    View {
        attr {
            width(waveWidth)
            height(if (wide) 84f else 60f)
        }
        // Bars and labels re-render on audioUIVersion, the version tied to playback position. The
        // slider further down sits outside this block, so it is not rebuilt on each position
        // update.
        vbind({ m.audioUIVersion() }) {
            val audio = m.audioState(material)
            // Dividing by at least 1 avoids division by zero while the duration is still 0 or
            // unknown.
            val progress = audio.positionMS.toFloat() / audio.durationMS.coerceAtLeast(1)
            // Waveform bars, filled up to the current playback position
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    height(if (wide) 64f else 40f)
                }
                // A fixed count of 48 bars, each taking an equal flex share of the waveform width,
                // with a 2-unit gap after each.
                for (i in 0 until 48) {
                    View {
                        attr {
                            flex(1f)
                            marginRight(2f)
                            // Bar heights come from |sin(i * 1.7)| scaled into 0.22 to 0.82 of the
                            // bar area, so the shape is the same on every render. Example: i = 0
                            // gives 0.22, which is about 14.1 units on the 64-unit wide layout.
                            height((if (wide) 64f else 40f) * (abs(sin(i * 1.7)).toFloat() * 0.6f + 0.22f))
                            borderRadius(2f)
                            // A bar is filled once its start fraction i / 48 is below the
                            // progress. For example, progress 0.5 fills bars 0 to 23, which is 24
                            // bars, because i / 48 < 0.5 only holds for i < 24.
                            backgroundColor(if (i / 48f < progress) Design.forest else Design.mint)
                        }
                    }
                }
            }
            View {
                attr {
                    flexDirectionRow()
                    justifyContentSpaceBetween()
                    marginTop(4f)
                }
                uiText(timeLabel(audio.positionMS), 12f, Design.soft)
                // An unknown duration (0 or less) shows a dash placeholder instead of "0:00",
                // while the position label on the left is always formatted.
                uiText(if (audio.durationMS > 0) timeLabel(audio.durationMS) else "—:—", 12f, Design.soft)
            }
        }
        // Nearly invisible slider laid over the waveform to handle seeking
        Slider {
            // The slider covers exactly the bar area, not the labels. Its progress stays at 0 and
            // is never bound to playback, and an opacity of 0.02 keeps it effectively invisible
            // while it still receives touches.
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                width(waveWidth)
                height(if (wide) 64f else 40f)
                currentProgress(0f)
                opacity(0.02f)
            }
            event {
                // The handler treats the slider value as a fraction of the track. It reads a fresh
                // audioState at event time rather than the one captured in the render block above.
                progressDidChanged { value ->
                    val current = m.audioState(material)
                    // Seeking is skipped until a positive duration is known, since the target
                    // position would otherwise always be 0.
                    if (current.durationMS > 0) {
                        // Converts the fraction to milliseconds, truncating toward zero. Example:
                        // value 0.25 with a duration of 200000 ms sends "seek" with 50000.
                        m.controlAudio(material, "seek", (value * current.durationMS).toInt())
                    }
                }
            }
        }
    }
}
