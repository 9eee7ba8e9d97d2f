/*
 * Makes a list take flex 1 so it fills leftover space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object CatalogGradeSheetFlex : (ListAttr) -> Unit {

    override fun invoke(listAttr: ListAttr) {
        listAttr.flex(1f)
    }
}
