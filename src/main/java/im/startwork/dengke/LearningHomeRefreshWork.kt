/*
 * Wraps a NativePort and counts calls to a fixed set of state methods that have not yet answered,
 * so active tells whether any of them is still in flight. Other methods pass straight through.
 * reset bumps an epoch and sets the count to zero. Calls made before a reset still carry the old
 * epoch when they finish, so they do not lower the new count.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** Counts in-flight state calls to [delegate]; [reset] starts a new epoch so that earlier calls no longer count. */
internal class LearningHomeRefreshWork(private val delegate: NativePort) : NativePort {
    private var epoch = 0
    private var outstanding = 0

    val active: Boolean
        get() = outstanding > 0

    fun reset() {
        epoch++
        outstanding = 0
    }

    override fun call(method: String, data: JSONObject, done: (JSONObject) -> Unit) {
        // Methods outside stateMethods are forwarded without being counted.
        if (method !in stateMethods) return delegate.call(method, data, done)

        // The epoch taken at call time decides in release whether this completion still counts.
        val epoch = epoch
        val work = this
        outstanding++
        var called = false
        try {
            delegate.call(method, data) { result ->
                if (called) return@call
                called = true
                try {
                    done(result)
                } finally {
                    release(epoch, work)
                }
            }
        } catch (error: Throwable) {
            // If the delegate throws before answering, the count is released here and the error is
            // rethrown to the caller.
            if (!called) {
                called = true
                release(epoch, work)
            }
            throw error
        }
    }

    private fun release(epoch: Int, work: LearningHomeRefreshWork) {
        if (epoch == work.epoch) outstanding--
    }

    companion object {
        private val stateMethods = setOf(
            "request",
            "load",
            "save",
            "saveConfiguration",
            "saveLearning",
            "cacheTasks",
            "stage",
            "settle",
            "settleBatch",
            "conflict",
            "journal",
            "pending",
            "saveHistoryIndex",
            "sessionLoad",
            "sessionSave",
            "sessionDelete",
            "activityTransition",
            "activityPending",
            "activityAck",
            "activityStatisticsRead",
            "activityStatisticsSave",
            "activityDayPage",
            "activityTotals",
            "historyDayPage",
            "historyDayTasks",
            "historyIndexStatus",
            "practiceQuestionsWrite",
            "practiceQuestionsRead",
        )
    }
}
