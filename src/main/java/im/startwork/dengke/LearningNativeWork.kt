/*
 * Runs native work on one of three executors chosen by method name. Content work goes to one
 * thread, network work to a pool of three threads, and everything else to a single journal thread.
 * submit and close share one lock, so no task is queued after closing starts. close shuts all
 * three executors down, and a daemon thread waits for them to drain and then calls finished once.
 */
package im.startwork.dengke

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class LearningNativeWork(
    private val finished: () -> Unit,
) {
    private val gate = Any()
    private val journal = Executors.newSingleThreadExecutor()
    private val network = Executors.newFixedThreadPool(3)
    private val content = Executors.newSingleThreadExecutor()

    @Volatile
    var closed: Boolean = false
        private set

    fun submit(method: String, action: () -> Unit): Boolean {
        synchronized(gate) {
            // Returns false instead of handing the task to a shut-down executor.
            if (closed) return false
            val executor =
                when (method) {
                    "audioPrepare",
                    "courseInstallPart",
                    "questionContentLease",
                    "questionContentStore",
                    "videoPrepare",
                    "courseFilesClear",
                    "courseFilesStorage",
                    "imagePrepare",
                    "draftVideoPart",
                    "courseInstallState",
                    -> content

                    "routerLocalRequest",
                    "storageUsage",
                    "request",
                    "routerCenterRequest",
                    -> network

                    else -> journal
                }
            // Tasks on the same single-thread executor run in the order they were submitted;
            // network tasks can run three at a time.
            executor.execute(action)
            return true
        }
    }

    fun close(): Boolean {
        synchronized(gate) {
            // A second call to close returns false and never runs finished again.
            if (closed) return false
            closed = true
            journal.shutdown()
            network.shutdown()
            content.shutdown()
        }
        Thread({
            var interrupted = false
            for (executor in listOf(journal, network, content)) {
                // This loops because an interrupt ends the wait early; the interrupt is recorded
                // and restored after finished runs.
                while (!executor.isTerminated) {
                    try {
                        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
                    } catch (e: InterruptedException) {
                        interrupted = true
                    }
                }
            }
            try {
                finished()
            } finally {
                if (interrupted) Thread.currentThread().interrupt()
            }
        }, "DengkeNativeClose").apply {
            // Runs as a daemon, so a pending wait never keeps the process alive.
            isDaemon = true
            start()
        }
        return true
    }
}
