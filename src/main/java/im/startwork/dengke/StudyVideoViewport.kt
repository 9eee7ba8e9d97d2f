/*
 * Turns list scrolling into visibility reports for either the study or the inspection video on the
 * shared controller, chosen once by the inspection flag. Callers register item views with anchor
 * and pass scroll offsets with scroll. refresh then defers a single check by 16 ms. That check
 * converts every anchor's frame into list coordinates and passes them, with the visible list
 * frame, to preferredStudyVideo. The result is reported along with identity and epoch. close ends
 * reporting, clears anchors and sends a final null selection.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.ListView

internal class StudyVideoViewport(
    private val model: LearningController,
    private val list: ListView<*, *>,
    val inspection: Boolean = false
) {

    val identity = if (inspection) model.inspectionVideoIdentity() else model.studyNavigationIdentity()

    /**
     * Taken once at construction and sent with every visibility report, including the final null
     * one.
     */
    private val epoch = if (inspection) model.beginInspectionVideoViewport() else model.beginStudyVideoViewport()

    private val anchors = LinkedHashMap<String, DeclarativeBaseView<*, *>>()

    private var closed = false

    private var scheduled = false

    private var offsetX = 0f

    private var offsetY = 0f

    val playback: LearningVideo

        get() = if (inspection) model.inspectionVideo else model.studyVideo

    fun play(id: String) {

        if (inspection) {

            model.playInspectionVideo(identity, id)

            return

        }

        model.playStudyVideo(identity, id)

    }

    private fun select(id: String?) {

        if (inspection) {

            model.inspectionVideoVisible(identity, epoch, id)

            return

        }

        model.studyVideoVisible(identity, epoch, id)

    }

    fun anchor(id: String, view: DeclarativeBaseView<*, *>) {

        anchors[id] = view

    }

    fun scroll(x: Float, y: Float) {

        offsetX = x

        offsetY = y

        refresh()

    }

    fun refresh() {

        // Only one check is pending at a time, so scrolls inside the 16 ms window just update the
        // offsets that the pending check reads.
        if (closed || scheduled) return

        scheduled = true

        setTimeout(list.pagerId, 16) {

            scheduled = false

            // close can run after scheduling; this stops a pending check from reporting after the
            // null selection.
            if (closed) return@setTimeout

            select(

                preferredStudyVideo(

                    anchors.mapValues { (_, view) ->

                        view.convertFrame(view.frame, list)

                    },

                    Frame(

                        offsetX,

                        offsetY,

                        list.frame.width,

                        list.frame.height

                    )

                )

            )

        }

    }

    fun close() {

        if (closed) return

        closed = true

        anchors.clear()

        select(null)

    }

}
