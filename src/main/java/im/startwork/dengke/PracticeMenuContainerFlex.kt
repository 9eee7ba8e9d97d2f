/*
 * Container style lambda setting flex to zero, so the container takes no share of leftover
 * main-axis space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

internal val practiceMenuContainerFlex: ContainerAttr.() -> Unit = {
        flex(0f)
    }
