/*
 * Logs and reports page exceptions through sanitized copies that keep only the reason name,
 * exception class names and at most 40 stack frames. Logging stops after 50 calls. Reporting
 * happens only while analytics is running and is deduplicated by reason, class and top frame, up
 * to 20 distinct signatures.
 */
package im.startwork.dengke

import android.util.Log
import com.tencent.kuikly.core.render.android.exception.ErrorReason
import com.umeng.umcrash.UMCrash

/**
 * Kuikly 页面异常的去重上报器。它只保留裁剪后的堆栈与异常类型，
 * 不读取异常 message，避免页面数据进入日志或上报。
 */
object LearningPageErrors {
    private const val TAG = "DengkePageError"
    private const val UMENG_TYPE = "KuiklyPageException"
    private const val MAX_REPORTED = 20
    private const val MAX_LOGGED = 50
    private const val MAX_FRAMES = 40
    private val reported = linkedSetOf<String>()
    private var logged = 0

    fun report(error: Throwable, reason: ErrorReason) {
        val scrubbed = scrub(error, reason.name, 0)
        val signature = "${reason.name}|${error.javaClass.name}|${error.stackTrace.firstOrNull()}"
        val shouldLog: Boolean
        val shouldReport: Boolean
        synchronized(reported) {
            shouldLog = logged < MAX_LOGGED
            if (shouldLog) logged += 1
            // The add runs only while under the cap, so after 20 signatures a new one is neither
            // stored nor reported.
            shouldReport = reported.size < MAX_REPORTED && reported.add(signature)
        }
        if (shouldLog) Log.e(TAG, "Kuikly page exception during ${reason.name}", scrubbed)
        if (shouldReport && LearningAnalytics.running) {
            try { UMCrash.generateCustomLog(scrubbed, UMENG_TYPE) } catch (ignored: Throwable) {}
        }
    }

    private class PageException(description: String) : RuntimeException(description)

    internal fun scrub(error: Throwable, reason: String?, depth: Int): Throwable {
        val description = reason?.let { "$it ${error.javaClass.name}" } ?: error.javaClass.name
        val sanitized = PageException(description)
        sanitized.stackTrace = error.stackTrace.take(MAX_FRAMES).toTypedArray()
        val cause = error.cause
        /**
         * Causes are copied recursively down to depth 3, so at most four exceptions are kept, and
         * a cause that is the exception itself is skipped.
         */
        if (cause != null && cause !== error && depth < 3) sanitized.initCause(scrub(cause, null, depth + 1))
        return sanitized
    }
}
