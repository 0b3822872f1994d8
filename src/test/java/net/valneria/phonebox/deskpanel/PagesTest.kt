/*
 * Checks that pages are served from the app's assets: the panel's index.html through the main
 * WebView's client, and then the floating assistant's html and script through the client of the
 * WebView on a mirror display screen. Each response's status and MIME type is checked, along with
 * a marker in its body. A path that climbs out with ".." gets 404.
 */
package net.valneria.phonebox.deskpanel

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

    @Test fun servesEachPage() {
        hostDecoder()
        val panel = Panel.launch()
        // Passing an empty map drops fetch's default panel header, so index.html is served even
        // without it.
        val index = panel.fetch("https://appassets.androidplatform.net/assets/www/index.html", headers = emptyMap())!!
        assertEquals("text/html", index.mimeType)
        assertTrue(index.data.bufferedReader().readText().contains("onAgentStream"))

        // The floating assistant lives on the display screen.
        assertTrue(panel.bridge.openDisplay(panel.key, """{"mode":"mirror"}"""))
        val display = panel.started(DisplayActivity::class.java)
        val float = views(display.get().window.decorView).filterIsInstance<WebView>().single()
        assertEquals("https://appassets.androidplatform.net/float/float.html", Shadow.extract<RecordingWebView>(float).lastLoadedUrl)
        val client = Shadow.extract<RecordingWebView>(float).webViewClient
        fun get(path: String) = client.shouldInterceptRequest(float, pageRequest("https://appassets.androidplatform.net$path"))!!
        val html = get("/float/float.html")
        assertEquals(200 to "text/html", html.statusCode to html.mimeType)
        assertTrue(html.data.bufferedReader().readText().contains("main.js"))
        val js = get("/float/main.js")
        assertEquals(200 to "text/javascript", js.statusCode to js.mimeType)
        assertTrue(js.data.bufferedReader().readText().contains("PhoneDeckFloat"))
        // The ".." path does not reach /index.html; it gets 404.
        assertEquals(404, get("/float/../index.html").statusCode)
        display.pause().stop().destroy()
        panel.close()
    }
}
