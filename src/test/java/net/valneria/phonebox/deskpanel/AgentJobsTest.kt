package net.valneria.phonebox.deskpanel

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import net.valneria.phonebox.standin.AgentStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The shell's jobs that talk to the PC, against the stand-in agent on this machine's loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AgentJobsTest {
    private val agent = AgentStandIn()
    /**
     * The launched panel is kept here so down() can close it even when a test fails.
     */
    private var panel: Panel? = null

    @Before fun up() { agent.start() }

    @After fun down() {
        panel?.close()
        agent.stop()
    }

    private fun launch() = Panel.launch().also { panel = it }

    /**
     * Requests go through the page's asset host under /agent, with the panel's headers unless a
     * test passes others. Each reply becomes its status and its body text.
     */
    private fun body(p: Panel, path: String, headers: Map<String, String> = Panel.PANEL): Pair<Int, String> =
        p.fetch("https://appassets.androidplatform.net/agent$path", headers = headers)!!
            .let { it.statusCode to it.data.bufferedReader().readText() }

    @Test fun proxyAnswersThePanelAndRefusesTheAdminApi() {
        val p = launch()
        assertEquals(200 to """{"version":"2.0.0"}""", body(p, "/api/info"))
        assertEquals("usb", p.bridge.transport(p.key))
        // The admin API is refused, and so is a variant spelling of its path with an escape, a
        // double slash and a capital letter. A request without the panel headers is refused too,
        // and the log shows none of these reached the agent.
        assertEquals(403, body(p, "/api/admin/grant").first)
        assertEquals(403, body(p, "/%61pi//Admin/grant").first)
        assertEquals(403, body(p, "/api/info", headers = emptyMap()).first)
        assertFalse(agent.log.any { "/admin" in it || "/%61pi" in it })
    }

    @Test fun streamEventsReachThePage() {
        val p = launch()
        // The page gets "open" with the route first, then "state" carrying the agent's info.
        p.waitForScript { it == """window.onAgentStream && window.onAgentStream("open", "{\"route\":\"usb\"}")""" }
        p.waitForScript { it.startsWith("""window.onAgentStream && window.onAgentStream("state", "{\"version\":\"2.0.0\"""") }
        agent.emit("event", JSONObject().put("type", "note"))
        p.waitForScript { it.contains(""""event", "{\"type\":\"note\"}"""") }
        // Losing USB closes the stream with an empty payload.
        agent.stopUsb()
        p.waitForScript { it == """window.onAgentStream && window.onAgentStream("close", "{}")""" }
    }

    @Test fun pairsOverUsbThenTakesThePinnedWifiRoute() {
        val p = launch()
        body(p, "/api/info")
        // The USB reply refreshes the pairing in the background.
        p.waitUntil { JSONArray(p.bridge.pcs(p.key)).length() == 1 }
        // The pairing made over USB is listed and marked active.
        val pc = JSONArray(p.bridge.pcs(p.key)).getJSONObject(0)
        assertTrue(pc.getBoolean("active"))
        agent.stopUsb()

        // Another certificate than the paired one is refused.
        agent.impostor(true)
        // A mismatched certificate leaves no route at all, so the answer is 503 and the transport
        // is "none".
        assertEquals(503 to """{"error":"offline"}""", body(p, "/api/info"))
        assertEquals("none", p.bridge.transport(p.key))

        agent.impostor(false)
        assertEquals(200 to """{"version":"2.0.0"}""", body(p, "/api/info"))
        assertEquals("wifi", p.bridge.transport(p.key))
        assertTrue(agent.log.contains("wifi GET /api/info"))

        // Selecting the paired PC reloads the page once. Selecting an unknown PC or forgetting one
        // adds no reload, and after the forget nothing is listed and requests fail with 503.
        val reloads = p.shadow.reloadInvocations
        p.bridge.selectPc(p.key, agent.fingerprint)
        p.waitUntil { p.shadow.reloadInvocations == reloads + 1 }
        p.bridge.selectPc(p.key, "unknown")
        p.bridge.forgetPc(p.key, agent.fingerprint)
        assertEquals("[]", p.bridge.pcs(p.key))
        assertEquals(503, body(p, "/api/info").first)
        assertEquals(reloads + 1, p.shadow.reloadInvocations)
    }

    @Test fun firstRunOpensTheInstallerOnceWithoutAPc() {
        agent.stopUsb()
        val p = launch()
        // The installer started on the first run with no PC is taken through its lifecycle and
        // closed before the second launch.
        p.started(InstallActivity::class.java).pause().stop().destroy()
        p.close()
        // Shown once, whatever comes after.
        val again = launch()
        val prefs = again.activity.getSharedPreferences("app", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("installer_auto_shown", false))
        assertNull(shadowOf(again.activity).nextStartedActivity)
    }

    @Test fun aPairingLinkOpensThePanelAndStopsAtItsHiddenFields() {
        agent.stopUsb()
        val link = Uri.parse("phonebox://pair?v=1&fp=${agent.fingerprint}&port=${agent.httpsPort}&code=123456&hosts=192.168.1.5")
        val view = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        val app = RuntimeEnvironment.getApplication()
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        val p = Panel.launch(view)
        // PairLink.parse reads its fields under hidden names, so no link is accepted: no prompt.
        // The link still takes precedence over the first-run installer.
        Thread.sleep(1000)
        p.waitUntil { true }
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(p.activity).nextStartedActivity)
        p.close()
    }

    @Test fun updatesTheAgentOnceThenSaysNotNewer() {
        val p = launch()
        assertEquals("2.1.0", p.bridge.bundledAgentVersion(p.key))
        p.bridge.updateAgent(p.key)
        p.waitForScript { it == """window.onAndroidAgentUpdate && window.onAndroidAgentUpdate("done", 100)""" }
        p.waitUntil { ShadowToast.getTextOfLatestToast() == p.activity.getString(R.string.agent_update_done) }
        assertEquals("2.1.0", agent.version)

        p.bridge.updateAgent(p.key)
        p.waitForScript { it == """window.onAndroidAgentUpdate && window.onAndroidAgentUpdate("error", 0)""" }
        p.waitUntil { ShadowToast.getTextOfLatestToast() == p.activity.getString(R.string.agent_update_not_newer) }
    }

    @Test fun theAgentsRefusalsAreToldApart() {
        val p = launch()
        // Counting the scripts first means only those sent after this update can match. The state
        // defaults to "error", with 0 as the progress.
        fun update(toast: Int, state: String = "error") {
            val seen = p.shadow.scripts.size
            p.bridge.updateAgent(p.key)
            p.waitUntil { p.shadow.scripts.drop(seen).any { "onAndroidAgentUpdate(\"$state\", 0)" in it } }
            p.waitUntil { ShadowToast.getTextOfLatestToast() == p.activity.getString(toast) }
        }
        // The agent takes no update from the phone: the versions say why.
        agent.takesUpdates = false
        update(R.string.agent_update_not_installed)
        agent.version = "3.0"
        update(R.string.agent_update_not_newer)
        agent.takesUpdates = true
        agent.version = "2.0.0"
        agent.installed = false
        update(R.string.agent_update_not_installed)
        agent.stopUsb()
        update(R.string.agent_update_need_usb, "usb")
        // None of these refusals changed the agent's version.
        assertEquals("2.0.0", agent.version)
    }

    @Test fun playsPcAudioUntilStopped() {
        // Another listener holds the PC's audio at first.
        val other = URL("http://127.0.0.1:8775/api/audio/pcm").openConnection() as HttpURLConnection
        other.inputStream.read(ByteArray(4))
        val p = launch()
        p.bridge.audioStart(p.key)
        p.waitForScript { it == """window.onAndroidAudio && window.onAndroidAudio("busy")""" }
        other.disconnect()
        p.waitForScript { it == """window.onAndroidAudio && window.onAndroidAudio("playing")""" }
        assertEquals("playing", p.bridge.audioState(p.key))
        p.bridge.audioStop(p.key)
        p.waitForScript { it == """window.onAndroidAudio && window.onAndroidAudio("stopped")""" }
        assertEquals("stopped", p.bridge.audioState(p.key))
    }
}
