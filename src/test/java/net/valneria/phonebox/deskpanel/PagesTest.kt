package net.valneria.phonebox.deskpanel

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/** The shell serves the panel's and the floating assistant's pages from the app's assets. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, HostMediaCodec::class])
class PagesTest {

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun servesEachPage() {
        hostDecoder()
        val panel = Panel.launch()
        val index = panel.fetch("https://appassets.androidplatform.net/assets/www/index.html", headers = emptyMap())!!
        assertEquals("text/html", index.mimeType)
        assertTrue(index.data.bufferedReader().readText().contains("onAgentStream"))

        // The floating assistant lives on the display screen.
        assertTrue(panel.bridge.openDisplay(panel.key, """{"mode":"mirror"}"""))
        val display = panel.started(DisplayActivity::class.java)
        val float = views(display.get().window.decorView).filterIsInstance<WebView>().single()
        assertEquals("https://appassets.androidplatform.net/float/float.html", Shadow.extract<RecordingWebView>(float).lastLoadedUrl)
        val client = Shadow.extract<RecordingWebView>(float).webViewClient
        fun get(path: String) = client.shouldInterceptRequest(float, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://appassets.androidplatform.net$path")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!
        val html = get("/float/float.html")
        assertEquals(200 to "text/html", html.statusCode to html.mimeType)
        assertTrue(html.data.bufferedReader().readText().contains("main.js"))
        val js = get("/float/main.js")
        assertEquals(200 to "text/javascript", js.statusCode to js.mimeType)
        assertTrue(js.data.bufferedReader().readText().contains("PhoneDeckFloat"))
        assertEquals(404, get("/float/../index.html").statusCode)
        display.pause().stop().destroy()
        panel.close()
    }
}
