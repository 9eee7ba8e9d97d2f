/*
 * When invoked, applies a fixed padding of 20 to a container's attributes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

internal object RouterBindingBodyPadding10 : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.padding(20F)
    }
}
