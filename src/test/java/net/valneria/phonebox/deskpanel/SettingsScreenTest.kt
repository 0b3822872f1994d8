/*
 * Tests the PC settings screen opened through the panel's bridge against an AgentStandIn started
 * before the panel. When the agent grants access over USB, the screen loads the agent's settings
 * page with a known section as its fragment. A refused grant shows a dialog and closes without
 * loading anything. With USB stopped, the screen shows its offline text and loads no page.
 */
package net.valneria.phonebox.deskpanel

import android.app.AlertDialog
import android.os.Looper
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import net.valneria.phonebox.standin.AgentStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The PC settings screen as the panel's bridge opens it, against the stand-in agent. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SettingsScreenTest {
    private val agent = AgentStandIn()
    private lateinit var panel: Panel

    @Before fun up() {
        agent.start()
        panel = Panel.launch()
    }

    @After fun down() {
        panel.close()
        agent.stop()
    }

    /** The screen the bridge call starts, created as Android would. */
    private fun open(section: String?): SettingsActivity {
        // The section may be null; what the bridge does with it shows up only in the loaded URL.
        panel.bridge.openSettingsAt(panel.key, section)
        return panel.started(SettingsActivity::class.java).get()
    }

    private fun SettingsActivity.web(): WebView = views(window.decorView).filterIsInstance<WebView>().single()

    @Test fun loadsThePageAtTheSectionAfterAGrantOverUsb() {
        val s = open("display")
        // Waits for any load at all, then checks the exact URL with the fragment.
        panel.waitUntil { s.web().let { shadowOf(it).lastLoadedUrl } != null }
        assertEquals("http://127.0.0.1:8775/settings#display", shadowOf(s.web()).lastLoadedUrl)
        assertTrue(agent.log.contains("usb POST /api/admin/grant"))
        assertTrue(shownTexts(s.window.decorView).contains(s.getString(R.string.settings_title_usb)))
        // Over USB the title shows the USB text, and no option to forget the grant is shown.
        assertFalse(shownTexts(s.window.decorView).contains(s.getString(R.string.settings_grant_forget)))
        // The agent serves the page once it has granted.
        val c = URL("http://127.0.0.1:8775/settings").openConnection() as HttpURLConnection
        assertEquals(200, c.responseCode)
        assertTrue(c.inputStream.bufferedReader().readText().contains("<section id=\"display\">"))

        // An unknown section is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A section the screen does not know, such as "../admin", is dropped and the URL keeps no
        // fragment.
        val plain = open("../admin")
        panel.waitUntil { shadowOf(plain.web()).lastLoadedUrl != null }
        assertEquals("http://127.0.0.1:8775/settings", shadowOf(plain.web()).lastLoadedUrl)
    }

    @Test fun aRefusedGrantShowsItsDialogAndCloses() {
        // Set before open() so that the grant request made by the screen is refused.
        agent.grantAdmin = false
        val s = open(null)
        panel.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(s.getString(R.string.settings_grant_refused_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        panel.waitUntil { s.isFinishing }
        // The WebView never loaded anything, even after the dialog closed the screen.
        assertEquals(null, shadowOf(s.web()).lastLoadedUrl)
    }

    @Test fun offlineWithoutUsbOrGrant() {
        // With USB stopped, no grant can be asked for and the screen shows its offline text.
        agent.stopUsb()
        val s = open("audio")
        panel.waitUntil { shownTexts(s.window.decorView).contains(s.getString(R.string.settings_offline)) }
        assertEquals(null, shadowOf(s.web()).lastLoadedUrl)
    }
}
