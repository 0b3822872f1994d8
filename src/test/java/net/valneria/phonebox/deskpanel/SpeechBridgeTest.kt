/*
 * Checks the speech side of the bridge: dictation through SpeechRecognizer and speaking through
 * TextToSpeech, both run against Robolectric's shadows. Calls made with a wrong key are refused.
 * With the right key, recognizer callbacks come back to the page as onAndroidDictation scripts
 * carrying the id that listen returned. Text that speak receives before the engine has started is
 * spoken once onInit reports success.
 */
package net.valneria.phonebox.deskpanel

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SpeechBridgeTest {
    /**
     * Wraps one recognized string the way a recognizer hands results to onResults and
     * onPartialResults.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test fun dictationReachesThePageUntilCancelled() {
        val app = RuntimeEnvironment.getApplication()
        // The RECORD_AUDIO grant and the recognition service are both in place before launch, so
        // the right-key canListen check below sees them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // isRecognitionAvailable asks the package manager for a recognition service.
        val service = ComponentName("rec", "rec.Service")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        val p = Panel.launch()
        // A wrong key gets id 0, and a real session's id is checked to be above 0, so the page can
        // tell the two apart.
        assertEquals(0, p.bridge.listen("wrong", "en-US", false))
        assertTrue(p.bridge.canListen(p.key))

        val id = p.bridge.listen(p.key, "en-US", false)
        assertTrue(id > 0)
        // The recognizer only exists some time after listen returns, so the test waits for it.
        p.waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val first = shadowOf(recognizer)
        assertEquals("en-US", first.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        first.triggerOnPartialResults(results("hel"))
        first.triggerOnResults(results("hello"))
        // Partial text, then final text, then an end event with empty text arrive in that order;
        // each carries the session id, and the text is JSON-quoted.
        p.waitForScript { it == "window.onAndroidDictation && window.onAndroidDictation($id, \"partial\", \"hel\")" }
        p.waitForScript { it == "window.onAndroidDictation && window.onAndroidDictation($id, \"final\", \"hello\")" }
        p.waitForScript { it == "window.onAndroidDictation && window.onAndroidDictation($id, \"end\", \"\")" }

        val next = p.bridge.listen(p.key, "en-US", false)
        // A second listen makes a new recognizer; comparing by identity tells it apart from the
        // first.
        p.waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== recognizer }
        val second = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        p.bridge.cancelListening(p.key, next)
        // Idling the main looper lets the cancel take effect before the late result is fired.
        shadowOf(Looper.getMainLooper()).idle()
        second.triggerOnResults(results("late"))
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing tagged with the cancelled id reaches the page, not even an end event.
        assertFalse(p.shadow.scripts.any { "onAndroidDictation($next," in it })
    }

    @Test fun speechReachesTheEngine() {
        val p = Panel.launch()
        assertFalse(p.bridge.speak("wrong", "hi", "en-US"))
        assertFalse(p.bridge.canSpeak("wrong"))
        assertTrue(p.bridge.canSpeak(p.key))
        // Asked before the engine is up: it waits for the engine.
        assertTrue(p.bridge.speak(p.key, "hello there", "en-US"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Firing the shadow's init listener with SUCCESS lets the pending text be spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("hello there", tts.lastSpokenText)
        // Once the engine is up, speak goes straight through.
        assertTrue(p.bridge.speak(p.key, "again", "en-US"))
        assertEquals("again", tts.lastSpokenText)
        p.waitForScript { it == "window.onAndroidTts && window.onAndroidTts(\"done\")" }
    }
}
