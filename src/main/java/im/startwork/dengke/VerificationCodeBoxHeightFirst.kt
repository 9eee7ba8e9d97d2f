/*
 * Function object returning verificationCodeFieldBoxHeight for the captured compact flag and
 * width.
 */
package im.startwork.dengke

internal class VerificationCodeBoxHeightFirst(
    private val compact: () -> Boolean,
    private val width: Float
) : () -> Float {
    override fun invoke(): Float = verificationCodeFieldBoxHeight(compact, width)
}
