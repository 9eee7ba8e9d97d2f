/*
 * Holds one observable focus flag, which starts as false.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable

internal class ManagedCourseSearchFocus {
    var focused by observable(false)
}
