/*
 * Calls advance again through schedule until it returns false, or until a later start or a cancel
 * changes the epoch.
 */
package im.startwork.dengke

class LearningHomeRefreshPolling(private val schedule: (() -> Unit) -> Unit) {
  private var epoch = 0
  fun cancel() { epoch += 1 }
  fun start(advance: () -> Boolean) {
    val current = ++epoch
    fun tick() {
      if (epoch != current || !advance()) return
      schedule { tick() }
    }
    tick()
  }
}
