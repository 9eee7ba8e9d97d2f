/*
 * Holds display text for one device entry. usesLine wraps each use in 「」 after 用来兑, or gives a
 * fixed line when uses is empty.
 */
package im.startwork.dengke

data class ParentDeviceSummary(val id: String, val icon: String, val title: String, val status: String, val detail: String, val problem: String?, val uses: List<String>, val attention: Pair<String, String>?, val routerID: String? = null) {
  val usesLine: String get() = if (uses.isEmpty()) "还没有奖励用它" else "用来兑" + uses.joinToString("") { "「$it」" }
}
