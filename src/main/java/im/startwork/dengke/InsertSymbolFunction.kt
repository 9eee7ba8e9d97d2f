/*
 * Wraps a session's symbol insertion as a plain (String) -> Unit callback.
 */
package im.startwork.dengke

private class InsertSymbolFunction(private val session: AnswerInkSession) : (String) -> Unit {
    override fun invoke(symbol: String) { session.insertSymbol(symbol) }
}
