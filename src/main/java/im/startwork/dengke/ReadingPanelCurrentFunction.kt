/*
 * Binds readingPanelCurrent to a fixed controller, identity, state, key and permission check, so
 * each call rechecks currency.
 */
package im.startwork.dengke

// 将阅读面板的当前性检查包装为可传递的函数。
internal class ReadingPanelCurrentFunction(
    private val controller: LearningController,
    private val identity: String,
    private val state: ReadingUIState,
    private val stateKey: String,
    private val permitted: () -> Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean = readingPanelCurrent(controller, identity, state, stateKey, permitted)
}
