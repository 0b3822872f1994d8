/*
 * Tests the installer screen opened through the panel's bridge, on a Wi-Fi network whose only
 * address is 127.0.0.1. The served URL is read from the screen's shown text. Loopback requests
 * then check the landing page, the download byte-for-byte against the bundled asset, a 404 for any
 * other path segment, and the status lines of the pair endpoint. No agent is started here.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The installer screen as the bridge opens it: its server hands the PC the bundled agent. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class InstallScreenTest {

    private fun get(url: String): Pair<Int, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        val code = c.responseCode
        // For codes of 400 and up the body comes from errorStream; when there is no stream the
        // body is an empty array.
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0))
    }

    @Test fun servesTheLandingPageAndTheInstaller() {
        // The phone's Wi-Fi network, as the host reports it: its address is loopback here.
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi: Network = ShadowNetwork.newInstance(7)
        shadowOf(cm).addNetwork(wifi, cm.activeNetworkInfo)
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 8))
        })

        val panel = Panel.launch()
        panel.bridge.openInstaller(panel.key)
        val controller = panel.started(InstallActivity::class.java)
        val screen = controller.get()
        val address = shownTexts(screen.window.decorView)
            .firstNotNullOf { Regex("http://127\\.0\\.0\\.1:\\d+/\\w+/").find(it)?.value }

        val (code, page) = get(address)
        assertEquals(200, code)
        // The landing page links to the installer by the same path plus FILE_NAME.
        assertTrue(String(page).contains("href=\"${URL(address).path}${InstallServer.FILE_NAME}\""))
        val (dl, exe) = get(address + InstallServer.FILE_NAME)
        assertEquals(200, dl)
        assertArrayEquals(app.assets.open(AgentBundle.EXE_ASSET).readBytes(), exe)
        panel.waitUntil { shownTexts(screen.window.decorView).contains(screen.getString(R.string.install_status_done)) }

        // Replacing only the last path segment gives 404, so files are served under the exact
        // segment alone.
        assertEquals(404, get(address.replace(Regex("/\\w+/$"), "/another/")).first)
        // The PC's pairing offer: its length and origin are checked before its fields.
        val port = URL(address).port
        // Raw HTTP over a socket, reading just the status line; `head` ends the header block with
        // its own blank line before the body.
        fun post(head: String, body: String = "") = Socket("127.0.0.1", port).use {
            it.getOutputStream().write("POST ${URL(address).path}pair HTTP/1.1\r\nHost: pc\r\n$head\r\n$body".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }
        // No Content-Length header gives 411 before anything else is looked at.
        assertEquals("HTTP/1.1 411 Length Required", post(""))
        // A valid length from a foreign Origin still gives 403.
        assertEquals("HTTP/1.1 403 Forbidden", post("Origin: http://site\r\nContent-Length: 2\r\n", "{}"))
        // A length of 5000 is refused with 413 without any body being sent.
        assertEquals("HTTP/1.1 413 Payload Too Large", post("Content-Length: 5000\r\n"))
        // PairLink.fromOffer checks fields under hidden names: no offer passes them.
        assertEquals("HTTP/1.1 400 Bad Request", post("Content-Length: 2\r\n", "{}"))
        // GET on the pair path gives 405.
        assertEquals(405, get(address + "pair").first)
        controller.pause().stop().destroy()
        panel.close()
    }
}
