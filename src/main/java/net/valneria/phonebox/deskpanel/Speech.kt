package net.valneria.phonebox.deskpanel

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** Read-aloud through the phone's TextToSpeech; [onState] hears "start", "done", "error" and "stopped". */
class Speech(context: Context, private val onState: (String) -> Unit) {
    private val lock = Any()
    @Volatile private var state = STARTING               // changed under lock
    private val waiting = ArrayList<() -> Unit>()        // speak() calls made while the engine starts; under lock
    private val ids = AtomicInteger()
    // Last: a failed bind calls onInit from inside the constructor.
    private val tts = TextToSpeech(context) { status -> onInit(status) }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = onState("start")
            override fun onDone(utteranceId: String?) = onState("done")
            @Suppress("OVERRIDE_DEPRECATION")  // the one abstract error callback; onError(id, code) lands here
            override fun onError(utteranceId: String?) = onState("error")
            override fun onStop(utteranceId: String?, interrupted: Boolean) = onState("stopped")
        })
    }

    /** False once the engine failed or was shut down; true while it starts, as speak() waits for it. */
    fun available(): Boolean = state != DEAD

    fun speak(text: String, lang: String, rate: Float = 1f, pitch: Float = 1f, voice: String = ""): Boolean =
        synchronized(lock) {
            when (state) {
                READY -> say(text, lang, rate, pitch, voice)
                STARTING -> { waiting += { say(text, lang, rate, pitch, voice) }; true }
                else -> false
            }
        }

    fun voices(): String = JSONArray(
        tts.voices.orEmpty().sortedBy { it.name }.map {
            JSONObject().put("name", it.name).put("lang", it.locale.toLanguageTag())
        }
    ).toString()

    fun stop() {
        synchronized(lock) {
            waiting.clear()
            if (state == READY) tts.stop()
        }
    }

    fun shutdown() {
        synchronized(lock) {
            waiting.clear()
            state = DEAD
        }
        tts.shutdown()
    }

    private fun onInit(status: Int) {
        val lost: Boolean
        synchronized(lock) {
            if (state != STARTING) return   // shut down meanwhile
            state = if (status == TextToSpeech.SUCCESS) READY else DEAD
            // Under the lock, so requests made meanwhile queue up behind these.
            if (state == READY) waiting.forEach { it() }
            lost = state == DEAD && waiting.isNotEmpty()
            waiting.clear()
        }
        // Those speak() calls answered true; the page hears they came to nothing.
        if (lost) onState("error")
    }

    private fun say(text: String, lang: String, rate: Float, pitch: Float, voice: String): Boolean {
        // Set on every call: the engine keeps them for later utterances.
        if (lang.isNotEmpty()) tts.setLanguage(Locale.forLanguageTag(lang))
        tts.setSpeechRate(rate)
        tts.setPitch(pitch)
        // After the language, which resets the voice to that language's default.
        if (voice.isNotEmpty()) tts.voices?.firstOrNull { it.name == voice }?.let { tts.setVoice(it) }
        // An utterance id makes the engine report progress.
        return tts.speak(text, TextToSpeech.QUEUE_ADD, null, "u" + ids.incrementAndGet()) == TextToSpeech.SUCCESS
    }

    private companion object {
        const val STARTING = 0
        const val READY = 1
        const val DEAD = 2
    }
}
