package net.valneria.phonebox.deskpanel

import android.app.Activity
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView keeps only the last script; the panel tests need every one, in order. Each
 * page load runs the client's page callbacks, as the engine does.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    init { performSuccessfulPageLoadClientCallbacks() }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/**
 * The phone's AVC decoder, as the host provides it: Robolectric lists none unless told. Register it
 * before the first display screen; VideoDecoder reads the list once.
 */
fun hostDecoder() {
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat.createVideoFormat(VideoDecoder.MIME, 3840, 2160)).setIsEncoder(false)
        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
        .setName(HOST_DECODER).setIsEncoder(false).setCapabilities(caps).build())
    ShadowMediaCodec.addDecoder(HOST_DECODER, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
        output.put(input)
    })
}

private const val HOST_DECODER = "c2.host.avc.decoder"

/** A phone's codec lists its vendor parameters, if only none; Robolectric's answers null. */
@Implements(MediaCodec::class)
class HostMediaCodec : ShadowMediaCodec() {
    @Implementation
    protected fun getSupportedVendorParameters(): List<String> = emptyList()
}

/** [v] and every view below it. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** The text of every shown TextView (buttons too) in [v]. */
fun shownTexts(v: View): List<String> =
    views(v).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

/** A request of a page's, as a WebView hands it to its client. */
fun pageRequest(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

/**
 * MainActivity as the WebView host runs it: created, resumed, its page loaded (the engine's page
 * callbacks hand the key over), and its bridge reached the way the page reaches it.
 */
class Panel(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val web: WebView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val shadow: RecordingWebView get() = Shadow.extract(web)
    val bridge: MainActivity.Bridge get() = shadow.getJavascriptInterface("Android") as MainActivity.Bridge

    /** The key the shell handed the page, read from the script it ran there. */
    val key: String
        get() = shadow.scripts.firstNotNullOf { KEY.find(it)?.groupValues?.get(1) }

    /** Runs the main looper until a script the shell hands the page matches, or fails. */
    fun waitForScript(timeoutMs: Long = 10_000, match: (String) -> Boolean): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadow.scripts.firstOrNull(match)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no script matched; the page got:\n" + shadow.scripts.joinToString("\n"))
    }

    /** What the WebView asks its client for a request of the page. */
    fun fetch(url: String, method: String = "GET", headers: Map<String, String> = PANEL): WebResourceResponse? =
        shadow.webViewClient.shouldInterceptRequest(web, pageRequest(url, method, headers))

    /** The screen a bridge call started, created as Android would. */
    fun <T : Activity> started(type: Class<T>): ActivityController<T> {
        var intent: Intent? = null
        waitUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        assertEquals(type.name, intent!!.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    fun close() {
        controller.pause().stop().destroy()
    }

    /** Runs the main looper until [done] holds, or fails. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached in $timeoutMs ms")
    }

    companion object {
        private val KEY = Regex("window.__phoneboxKey='([^']+)'")
        val PANEL = mapOf("X-PhoneBox-Panel" to "1")

        fun launch(intent: Intent? = null): Panel {
            // The emulated clock starts near zero; a phone has been up a while, past the shell's
            // debounce windows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            val c = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
                    else Robolectric.buildActivity(MainActivity::class.java, intent)
            return Panel(c.setup())
        }
    }
}
