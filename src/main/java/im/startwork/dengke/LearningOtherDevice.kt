package im.startwork.dengke

/**
 * 从别的设备上学到的一条记录：解决什么问题、怎么解的，以及用来兑哪些奖励。
 */
data class LearningOtherDevice(
    val id: String,
    val title: String,
    val icon: String,
    val status: String,
    /** 为空时 [summary] 改用 [status] 和 [uses] 拼出来 */
    val problem: String?,
    val how: String,
    /** 用它来兑的奖励名字 */
    val uses: List<String>,
) {
    /** 有 [problem] 就直接用它，否则是 "状态 · 用来兑「…」" */
    val summary: String get() = problem ?: "$status · " + if (uses.isEmpty()) "还没有奖励用它" else "用来兑${uses.joinToString(transform = { "「$it」" }, separator = "")}"
}
