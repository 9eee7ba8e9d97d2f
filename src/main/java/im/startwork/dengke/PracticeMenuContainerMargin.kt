/*
 * Container style lambda giving a 16f top margin and no left margin, and placing the container at
 * the parent's cross-axis end.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

internal val practiceMenuContainerMargin: ContainerAttr.() -> Unit = {
        marginLeft(0f)
        marginTop(16f)
        alignSelfFlexEnd()
    }
