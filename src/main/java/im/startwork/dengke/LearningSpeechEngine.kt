/*
 * Wraps an Android TextToSpeech in a state machine that speaks at most one request at a time. The
 * public calls (speak, stop, close, state) take the gate lock, record the newest request and its
 * status, and post work to a single worker thread. Everything that touches engine, active, phase
 * and the timers runs only on that worker. startPending creates the engine lazily, waits for
 * initialization and then speaks the latest request. Progress events, watchdog timers and recover
 * bring it back to idle, and a failed utterance gets one retry on a fresh engine.
 */
package im.startwork.dengke

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The factory receives an initialization callback and a per-utterance event callback, so the state
 * machine itself never touches TextToSpeech directly.
 */
internal class LearningSpeechEngine(private val factory: (((Boolean) -> Unit), ((String, String) -> Unit)) -> Engine) {
    constructor(context: Context) : this({ ready, event ->
        val speech = TextToSpeech(context.applicationContext) { ready(it == TextToSpeech.SUCCESS) }
        // Both onError overloads report "error". onStop reports "stopped" whether or not it
        // interrupted playback, and received treats that as an unexpected interruption.
        speech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = event(id, "playing")
            override fun onDone(id: String) = event(id, "complete")
            @Deprecated("Platform compatibility callback")
            override fun onError(id: String) = event(id, "error")
            override fun onError(id: String, code: Int) = event(id, "error")
            override fun onStop(id: String, interrupted: Boolean) = event(id, "stopped")
        })
        object : Engine {
            override fun speak(text: String, id: String, language: String): Boolean {
                // Use the first locale the engine accepts, then speak once.
                val locales = if (language == "zh-CN") listOf(Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE) else listOf(Locale.US)
                // A result of LANG_AVAILABLE or higher counts as accepted. If no locale is
                // accepted, speak reports false, which startPending handles like a rejected
                // utterance.
                if (locales.none { speech.setLanguage(it) >= TextToSpeech.LANG_AVAILABLE }) return false
                // QUEUE_FLUSH drops anything still queued, so only this utterance plays.
                return speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS
            }
            override fun stop() { speech.stop() }
            override fun close() {
                speech.stop()
                speech.shutdown()
            }
        }
    })

    interface Engine { fun speak(text: String, id: String, language: String): Boolean; fun stop(); fun close() }
    /**
     * retried marks the single allowed retry. utteranceID is reassigned on every attempt, so
     * events from an earlier attempt no longer match.
     */
    private class Request(val revision: Long, val id: String, val text: String, val language: String, var retried: Boolean = false, var utteranceID: String = "")
    private val gate = Any()
    /**
     * With one thread, all state-machine work is serialized. After shutdown, delayed timers are
     * dropped, and cancelled timers are removed from the queue at once.
     */
    private val worker = ScheduledThreadPoolExecutor(1) { Thread(it, "DengkeSpeech") }.apply { setExecuteExistingDelayedTasksAfterShutdownPolicy(false); removeOnCancelPolicy = true }
    /**
     * These four fields are read and written only under gate. They describe the newest request as
     * callers see it.
     */
    private var closed = false; private var revision = 0L; private var request: Request? = null; private var state = "stopped"
    /**
     * These fields are owned by the worker thread. phase moves from idle to starting to speaking,
     * or to cancelling while an old utterance is being stopped.
     */
    private var engine: Engine? = null; private var engineEpoch = 0L; private var ready = false; private var active: Request? = null; private var phase = "idle"
    private var utteranceSequence = 0L
    private var startTimer: ScheduledFuture<*>? = null; private var finishTimer: ScheduledFuture<*>? = null; private var cancelTimer: ScheduledFuture<*>? = null

    /**
     * Any id other than the latest request reads as "stopped".
     */
    fun state(id: String) = synchronized(gate) { if (request?.id == id) state else "stopped" }

    fun speak(text: String, id: String, language: String = "en-US"): Boolean = synchronized(gate) {
        if (closed) return false
        // Each call gets a new revision and replaces any earlier request, even one with the same
        // id and text.
        request = Request(++revision, id, text, language); state = "preparing"
        worker.execute { startPending() }; return true
    }

    private fun enqueue(block: () -> Unit) = synchronized(gate) { if (!closed) worker.execute(block) }
    /**
     * Reference equality means a later speak or stop makes this Request stale, even if the id is
     * the same.
     */
    private fun current(value: Request) = synchronized(gate) { !closed && request === value }
    private fun setState(value: Request, next: String) = synchronized(gate) { if (!closed && request === value) state = next }

    private fun startPending() {
        // Only a request still in "preparing" is started. Requests that already finished in
        // complete or error stay put.
        val value = synchronized(gate) { if (closed || state != "preparing") null else request } ?: return
        if (phase == "cancelling") return
        // A different request that is still active is stopped first. Its terminal event, or the
        // cancel timer, calls startPending again.
        if (active != null) { if (active !== value) cancelActive(); return }
        // Without an engine, one is created and this call returns. The initialized callback
        // resumes the start. If the factory throws, initialized(false) fails the pending request.
        val localEngine = engine ?: run {
            val epoch = ++engineEpoch
            try {
                // Callbacks from a discarded engine are ignored by comparing epochs.
                engine = factory({ success -> enqueue { if (engineEpoch == epoch) initialized(success) } }, { id, event -> enqueue { if (engineEpoch == epoch) received(id, event) } })
            } catch (e: Exception) { initialized(false) }
            return
        }
        if (!ready || !current(value)) return
        // Example: the third utterance, for revision 5 and id "a", is "3:5:a". Because the
        // sequence number changes, a retry of the same request gets a new id.
        active = value; phase = "starting"; value.utteranceID = "${++utteranceSequence}:${value.revision}:${value.id}"
        val accepted = runCatching { localEngine.speak(value.text, value.utteranceID, value.language) }.getOrDefault(false)
        // After the state is set to error, the recursive startPending only starts something if a
        // newer request has replaced this one.
        if (!accepted) { setState(value, "error"); active = null; phase = "idle"; discardEngine(); startPending(); return }
        val token = value.utteranceID
        // If no "playing" event arrives within 2000 ms, the attempt is recovered.
        startTimer = worker.schedule({ if (active === value && value.utteranceID == token && phase == "starting") recover(value) }, 2000L, TimeUnit.MILLISECONDS)
    }

    private fun initialized(success: Boolean) {
        ready = success
        if (!success) {
            // Initialization failure marks any pending request as an error, without a retry.
            synchronized(gate) { if (!closed && request != null) state = "error" }
            discardEngine()
        } else startPending()
    }

    private fun discardEngine() {
        // Bumping the epoch first makes callbacks already queued from the old engine be ignored.
        engineEpoch++
        val old = engine; engine = null; ready = false
        runCatching { old?.close() }
    }

    private fun received(id: String, event: String) {
        val value = active ?: return
        if (value.utteranceID != id) return
        if (phase == "cancelling") {
            // During cancellation only terminal events matter. Once one arrives, the worker goes
            // idle and the newest pending request starts.
            if (event in setOf("complete", "stopped", "error")) { clearWatchdogs(); active = null; phase = "idle"; if (event == "error") discardEngine(); startPending() }
            return
        }
        // Events for a request that stop or a newer speak has replaced are ignored here.
        if (!current(value)) return
        // Example timeout: 10 code points give 10·500+5000 = 10000, so the 15000 ms floor applies;
        // 40 code points give 25000 ms.
        when (event) {
            "playing" -> if (phase == "starting") {
                startTimer?.cancel(false); startTimer = null; phase = "speaking"; setState(value, "playing")
                val timeout = maxOf(15_000L, value.text.codePointCount(0, value.text.length).toLong() * 500L + 5_000L)
                val token = value.utteranceID
                finishTimer = worker.schedule({ if (active === value && value.utteranceID == token && phase == "speaking") recover(value) }, timeout, TimeUnit.MILLISECONDS)
            }
            "complete" -> { clearWatchdogs(); active = null; phase = "idle"; setState(value, "complete"); startPending() }
            "stopped" -> recover(value)
            "error" -> { clearWatchdogs(); active = null; phase = "idle"; setState(value, "error"); discardEngine(); startPending() }
        }
    }

    /**
     * The engine is always discarded. A still-current request is retried once in "preparing" on a
     * new engine, and a second failure marks it as an error.
     */
    private fun recover(value: Request) {
        if (active !== value) return
        clearWatchdogs(); active = null; phase = "idle"; discardEngine()
        if (!current(value)) { startPending(); return }
        if (value.retried) setState(value, "error") else { value.retried = true; setState(value, "preparing"); startPending() }
    }

    /**
     * The worker waits up to 150 ms for a terminal event. If none arrives, the engine is discarded
     * and the next request starts.
     */
    private fun cancelActive() {
        val value = active ?: return
        if (phase == "cancelling") return
        clearWatchdogs(); phase = "cancelling"
        if (runCatching { engine?.stop() }.isFailure) { active = null; phase = "idle"; discardEngine(); startPending(); return }
        val token = value.utteranceID
        cancelTimer = worker.schedule({ if (active === value && value.utteranceID == token && phase == "cancelling") { active = null; phase = "idle"; discardEngine(); startPending() } }, 150L, TimeUnit.MILLISECONDS)
    }

    /**
     * Clearing request makes every later event and timer for the old request stale. The actual
     * stopping happens on the worker.
     */
    fun stop(): Unit = synchronized(gate) {
        if (closed) return
        revision++; request = null; state = "stopped"
        worker.execute { cancelActive() }
    }

    fun close(): Unit = synchronized(gate) {
        if (closed) return
        closed = true; revision++; request = null; state = "stopped"
        // shutdown sits in finally, so the worker ends even if discarding the engine throws.
        // Because closed is already set, enqueue posts nothing more.
        worker.execute { try { clearWatchdogs(); active = null; phase = "idle"; discardEngine() } finally { worker.shutdown() } }
    }

    /**
     * cancel(false) does not interrupt a timer that is already running. Each timer rechecks
     * active, the token and phase before acting.
     */
    private fun clearWatchdogs() { startTimer?.cancel(false); finishTimer?.cancel(false); cancelTimer?.cancel(false); startTimer = null; finishTimer = null; cancelTimer = null }
}
