/*
 * Runs each model through a chain of steps. prepare queues callers and calls load, which checks
 * whether the model is on disk. loadDownload fetches the model if needed, loadWarm builds a
 * recognizer and runs a probe stroke, and finish records ready or failed and releases the queue.
 * Every step is tagged with an attempt number that finish increments, so results from an attempt
 * that has already ended, for instance by timeout, are dropped. The states, waiting, attempts and
 * listeners collections change only through main-handler posts, while recognizers is touched only
 * on the worker. startAutomaticPreparation prepares English and then Chinese, and prepares again
 * whenever a default network appears.
 */
package im.startwork.dengke

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.recognition.Ink
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** Process-wide gate for ML Kit Digital Ink models: tracks per-language state,
 * downloads and warms models on a single worker thread, and recognizes strokes
 * once a model is ready. State and callbacks live on the main thread.
 * Supported `{language}` values: "en", "zh-Hani-CN". */
object LearningHandwritingModels {
    const val CHINESE = "zh-Hani-CN"
    const val ENGLISH = "en"
    /**
     * Deadline counted from the start of a download; if it fires first, finish fails that attempt
     * and its later results are ignored.
     */
    private const val DOWNLOAD_TIMEOUT_MS = 120_000L
    private val languages = listOf(ENGLISH, CHINESE)

    /**
     * A language with no entry reads as idle.
     */
    private val states = mutableMapOf<String, String>()
    /**
     * Callbacks waiting on a load; a key being present means a load for that language is in
     * flight.
     */
    private val waiting = mutableMapOf<String, MutableList<(Boolean) -> Unit>>()
    /**
     * Created lazily on the worker and reused by later attempts and by recognize, which also reads
     * it on the worker.
     */
    private val recognizers = mutableMapOf<String, DigitalInkRecognizer>()
    /**
     * Current attempt number per language; once finish increments it, every pending callback of
     * the old attempt becomes a no-op.
     */
    private val attempts = mutableMapOf<String, Int>()
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { command -> Thread(command, "DengkeHandwriting") }
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<() -> Unit>()
    private var network: ConnectivityManager.NetworkCallback? = null
    /**
     * True while the English-then-Chinese chain runs, so that a network callback arriving
     * mid-chain does not start a second chain.
     */
    private var automatic = false

    /** idle | downloading | loading | ready | failed. */
    fun state(language: String): String = states[language] ?: "idle"

    /** True only after the model is present and a probe recognition succeeded. */
    fun ready(language: String): Boolean = state(language) == "ready"

    /** Per-language state map. */
    fun snapshot(): JSONObject = JSONObject().apply {
        // Only the supported languages appear, each as idle until a state is set.
        languages.forEach { put(it, state(it)) }
    }

    /**
     * Posted so the list changes only on the main thread, where set iterates over it.
     */
    fun observe(listener: () -> Unit) { main.post { listeners += listener } }
    fun remove(listener: () -> Unit) { main.post { listeners -= listener } }

    /**
     * The returned Boolean says whether the work was queued on the main looper, not whether any
     * model became ready.
     */
    fun startAutomaticPreparation(context: Context): Boolean = main.post {
        if (network == null) {
            val connectivity = context.applicationContext
                .getSystemService(ConnectivityManager::class.java)
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    main.post { prepareDefaults() }
                }
            }
            // If registration throws SecurityException, network stays null and a later call tries
            // to register again.
            try {
                // The callback runs on the main handler, and on every newly available default
                // network it re-runs the defaults, which report ready languages straight away.
                connectivity?.registerDefaultNetworkCallback(callback, main)
                network = callback
            } catch (_: SecurityException) {
            }
        }
        // Runs at once as well, without waiting for a network callback.
        prepareDefaults()
    }

    private fun prepareDefaults() {
        if (automatic) return
        automatic = true
        prepare(ENGLISH) {
            // Chinese starts only after English has finished, whether it succeeded or failed, and
            // automatic is cleared only after Chinese finishes.
            prepare(CHINESE) { automatic = false }
        }
    }

    /** Downloads and warms the model when it is not ready. Requests for a
     * language already in flight share that load and all receive its result;
     * `done` runs on the main thread. */
    fun prepare(language: String, done: (Boolean) -> Unit): Boolean = main.post {
        // An unsupported language fails at once without touching any state.
        if (language !in languages) {
            done(false)
        } else if (ready(language)) {
            done(true)
        } else if (waiting.containsKey(language)) {
            // A later caller joins the in-flight load instead of starting another one.
            waiting[language]?.add(done)
        } else {
            waiting[language] = mutableListOf(done)
            // The queue exists before load runs, so callers arriving during the load join it.
            load(language)
        }
    }

    private fun finish(language: String, attempt: Int, ready: Boolean) {
        // Stale results are dropped here; for example, a download completing after the timeout has
        // already failed attempt 0 lands on attempt 1 and returns.
        if (attempts[language] != attempt) {
            return
        }
        // Incrementing before notifying means the pending timeout and any late callbacks of this
        // attempt no longer match.
        attempts[language] = attempt + 1
        set(language, if (ready) "ready" else "failed")
        // Removing the queue hands out the result and clears it, so the next prepare starts a new
        // load and a new attempt.
        waiting.remove(language)?.forEach { it(ready) }
    }

    private fun set(language: String, value: String) {
        // Listeners fire only on a real change, iterating over a copy of the list.
        if (states[language] != value) {
            states[language] = value
            listeners.toList().forEach { it() }
        }
    }

    private fun load(language: String) {
        // The first attempt for a language is 0, and every later step of this load carries the
        // same number.
        val attempt = attempts.getOrPut(language) { 0 }
        worker.execute {
            try {
                val identifier = DigitalInkRecognitionModelIdentifier.fromLanguageTag(language)
                if (identifier == null) {
                    loadComplete(language, attempt, false)
                    return@execute
                }
                val model = DigitalInkRecognitionModel.builder(identifier).build()
                val manager = RemoteModelManager.getInstance()
                // This listener runs on the worker, so each branch posts back to the main thread
                // before any state changes.
                manager.isModelDownloaded(model).addOnCompleteListener(worker) { found ->
                    if (!found.isSuccessful) {
                        loadComplete(language, attempt, false)
                    } else if (found.result == true) {
                        // The model is already on disk, so the download is skipped and warming
                        // starts.
                        main.post { loadWarm(language, attempt, model) }
                    } else {
                        main.post { loadDownload(language, attempt, manager, model) }
                    }
                }
            } catch (_: Exception) {
                loadComplete(language, attempt, false)
            }
        }
    }

    /** Reports the result of an attempt on the main thread. */
    private fun loadComplete(language: String, attempt: Int, ready: Boolean) {
        main.post { finish(language, attempt, ready) }
    }

    private fun loadWarm(language: String, attempt: Int, model: DigitalInkRecognitionModel) {
        // Returns if this attempt has already been finished, for example by timeout, while the
        // post was queued.
        if (attempts[language] != attempt) return
        set(language, "loading")
        worker.execute {
            try {
                // The client stays cached even when the probe fails, so a later attempt reuses it.
                val recognizer = recognizers.getOrPut(language) {
                    DigitalInkRecognition.getClient(
                        DigitalInkRecognizerOptions.builder(model).build()
                    )
                }
                // A tiny stroke proves the model can actually run inference.
                val probe = Ink.builder().addStroke(
                    Ink.Stroke.builder()
                        .addPoint(Ink.Point.create(0f, 0f, 0L))
                        .addPoint(Ink.Point.create(1f, 1f, 10L))
                        .build()
                ).build()
                // Only a successful probe recognition makes the language ready; any error fails
                // the attempt.
                recognizer.recognize(probe).addOnCompleteListener(worker) { task ->
                    loadComplete(language, attempt, task.isSuccessful)
                }
            } catch (_: Exception) {
                loadComplete(language, attempt, false)
            }
        }
    }

    private fun loadDownload(
        language: String,
        attempt: Int,
        manager: RemoteModelManager,
        model: DigitalInkRecognitionModel
    ) {
        if (attempts[language] != attempt) return
        set(language, "downloading")
        // This timeout is never cancelled; after a normal finish it sees a newer attempt number
        // and does nothing.
        main.postDelayed({ finish(language, attempt, false) }, DOWNLOAD_TIMEOUT_MS)
        worker.execute {
            try {
                // Default conditions place no Wi-Fi or charging requirement on the download.
                manager.download(model, DownloadConditions.Builder().build())
                    .addOnCompleteListener(worker) { task ->
                        if (task.isSuccessful) main.post { loadWarm(language, attempt, model) }
                        else loadComplete(language, attempt, false)
                    }
            } catch (_: Exception) {
                loadComplete(language, attempt, false)
            }
        }
    }

    /** Recognizes the strokes and delivers the top candidate's text ("" when
     * there is none), or null when the model is not ready, there are no strokes,
     * or recognition fails. Never starts a download. */
    fun recognize(language: String, strokes: List<List<FloatArray>>, done: (String?) -> Unit):
        Boolean = main.post {
        // Fails on the main thread when the model is not ready, so recognition never starts a
        // load.
        if (!ready(language) || strokes.isEmpty()) { done(null) }
        else worker.execute {
            // The recognizer is read on the worker, where loadWarm created it.
            val recognizer = recognizers[language]
            if (recognizer == null) {
                main.post { done(null) }
                return@execute
            }
            try {
                val ink = Ink.builder()
                // Empty strokes are skipped, and each point is read as x, y and a time truncated
                // to Long; an array shorter than three throws and is reported as null.
                strokes.filter { it.isNotEmpty() }.forEach { stroke ->
                    val strokeBuilder = Ink.Stroke.builder()
                    stroke.forEach { value ->
                        strokeBuilder.addPoint(
                            Ink.Point.create(
                                value[0],
                                value[1],
                                value[2].toLong()
                            )
                        )
                    }
                    ink.addStroke(strokeBuilder.build())
                }
                // A successful result with no candidates yields "", keeping it distinct from the
                // null that reports failure.
                recognizer.recognize(ink.build()).addOnCompleteListener(worker) { task ->
                    val text =
                        if (task.isSuccessful) task.result.candidates.firstOrNull()?.text ?: ""
                        else null
                    main.post { done(text) }
                }
            } catch (_: Exception) {
                main.post { done(null) }
            }
        }
    }
}
