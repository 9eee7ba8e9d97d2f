/*
 * Spaces a result row from the previous one: 16 left when horizontal, otherwise 8 on top.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr
import kotlin.jvm.internal.Ref

private class ChallengeResultRowAttr(
    private val horizontal: Ref.BooleanRef,
) : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        // The shared flag is read on every invocation.
        attr.marginLeft(if (horizontal.element) 16f else 0f)
        attr.marginTop(if (horizontal.element) 0f else 8f)
    }
}
