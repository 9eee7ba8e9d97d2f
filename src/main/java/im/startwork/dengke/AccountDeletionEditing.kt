/*
 * Holds a reactive confirmed flag on the view. It starts from the parent's deletionConfirmed value
 * and uses observable mode NONE, so it takes no locks.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView

internal class AccountDeletionEditing(
    view: DivView,
    parent: LearningParent,
) {
    var confirmed: Boolean
        by view.observable(ObservableThreadSafetyMode.NONE, parent.deletionConfirmed)
}
