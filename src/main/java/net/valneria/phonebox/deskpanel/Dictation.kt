package net.valneria.phonebox.deskpanel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Dictation through the phone's SpeechRecognizer. The page hears of each request as
 * window.onAndroidDictation(id, event, text), event being "partial", "final", "error" or "end".
 */
class Dictation(private val activity: Activity, private val run: (String) -> Unit) {
    @Volatile var paused = false
    private val main = Handler(Looper.getMainLooper())
    private val ids = AtomicInteger()

    // Main thread only from here on.
    private var recognizer: SpeechRecognizer? = null
    private var current = 0                          // the request the recognizer serves
    private var waiting: Pair<Int, Intent>? = null   // the request waiting for RECORD_AUDIO
    private var asking = false                       // a permission request is on screen

    fun available(): Boolean = SpeechRecognizer.isRecognitionAvailable(activity)

    fun start(lang: String, offline: Boolean, bias: List<String> = emptyList(), langs: List<String> = emptyList()): Int {
        if (paused || !available()) return 0
        val id = ids.incrementAndGet()
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline)
        if (lang.isNotEmpty()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
        if (bias.isNotEmpty() && Build.VERSION.SDK_INT >= 33)
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, ArrayList(bias))
        if (langs.isNotEmpty() && Build.VERSION.SDK_INT >= 34) {
            // Detection chooses among the allowed languages, so the main one is allowed too.
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES,
                ArrayList((listOf(lang) + langs).filter { it.isNotEmpty() }.distinct()))
        }
        // The recognizer must be used on the main thread; bridge calls come from another one.
        main.post { begin(id, intent) }
        return id
    }

    /** Ends the utterance; the final result still comes. */
    fun stop(id: Int) {
        main.post {
            if (id == current) recognizer?.stopListening()
            else if (waiting?.first == id) { waiting = null; send(id, "end", "") }
        }
    }

    /** Voids the request (0: whatever runs): no further events for it. */
    fun cancel(id: Int) {
        // Posted too, so a start() posted before is voided after it begins.
        main.post {
            if (id == 0 || id == current) drop()
            // cancel(0) leaves the request waiting for the permission answer: the permission dialog
            // pauses the Activity, whose onPause cancels with 0 before the answer comes.
            if (id != 0 && waiting?.first == id) waiting = null
        }
    }

    /** The answer to the RECORD_AUDIO request (code 41); comes on the main thread. */
    fun onPermission(granted: Boolean) {
        asking = false
        val (id, intent) = waiting ?: return
        waiting = null
        if (granted) listen(id, intent)
        else { send(id, "error", "insufficient_permissions"); send(id, "end", "") }
    }

    private fun begin(id: Int, intent: Intent) {
        if (paused) return   // paused between start() and here: the pause's cancel(0) voids it
        val granted = activity.checkPermission(Manifest.permission.RECORD_AUDIO,
            Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
        if (granted) { listen(id, intent); return }
        // A newer request takes the waiting one's place; Android shows one permission request at a time.
        waiting?.let { send(it.first, "end", "") }
        waiting = id to intent
        if (!asking) {
            asking = true
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 41)
        }
    }

    private fun listen(id: Int, intent: Intent) {
        // One session at a time: a newer request ends the running one.
        if (current != 0) finish()
        current = id
        // A recognizer per session, destroyed when it ends, so no service binding outlives it.
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity).apply {
            setRecognitionListener(Listener(id))
            startListening(intent)
        }
    }

    private fun drop() {
        recognizer?.destroy()
        recognizer = null
        current = 0
    }

    private fun finish() {
        val id = current
        drop()
        send(id, "end", "")
    }

    private fun send(id: Int, event: String, text: String) =
        run("window.onAndroidDictation && window.onAndroidDictation($id, \"$event\", ${JSONObject.quote(text)})")

    /** Events of request [id]; those of a voided or ended request are dropped. */
    private inner class Listener(private val id: Int) : RecognitionListener {
        override fun onPartialResults(partialResults: Bundle?) {
            if (id == current) send(id, "partial", text(partialResults))
        }

        override fun onResults(results: Bundle?) {
            if (id != current) return
            send(id, "final", text(results))
            finish()
        }

        override fun onError(error: Int) {
            if (id != current) return
            send(id, "error", errorName(error))
            finish()
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun text(b: Bundle?): String =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    private fun errorName(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network_timeout"
        SpeechRecognizer.ERROR_NETWORK -> "network"
        SpeechRecognizer.ERROR_AUDIO -> "audio"
        SpeechRecognizer.ERROR_SERVER -> "server"
        SpeechRecognizer.ERROR_CLIENT -> "client"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech_timeout"
        SpeechRecognizer.ERROR_NO_MATCH -> "no_match"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "recognizer_busy"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "insufficient_permissions"
        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "too_many_requests"
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "server_disconnected"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "language_not_supported"
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "language_unavailable"
        else -> error.toString()
    }
}
