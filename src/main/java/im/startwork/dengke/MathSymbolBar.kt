/*
 * Pairs a check for whether input is enabled with a handler for entered text.
 */
package im.startwork.dengke

class MathSymbolBar(
    val enabled: () -> Boolean,
    val enter: (String) -> Unit,
)
