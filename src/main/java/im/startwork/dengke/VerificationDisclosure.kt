/*
 * Holds one observable expanded flag, starting false, for disclosure state.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable

internal class VerificationDisclosure {

    var expanded by observable(false)

}
