/*
 * Runs DisplayActivity under Robolectric against an AgentStandIn on loopback: each test opens the
 * screen through the panel's bridge with JSON options, steers the agent, then checks the agent's
 * log lines, the screen's views, toasts and dialogs. hostDecoder registers the decoder before any
 * display screen exists, and the agent starts before the panel. Teardown runs in the reverse
 * order. The `screen` field holds the newest display controller so that down() can destroy it. All
 * waits go through panel.waitUntil, which idles the main looper between polls so that messages
 * from the agent's threads get handled.
 */
package net.valneria.phonebox.deskpanel

import android.app.AlertDialog
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import java.lang.reflect.Proxy
import java.time.Duration
import net.valneria.phonebox.standin.AgentStandIn
import net.valneria.phonebox.standin.DisplayStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The PC display as the bridge opens it, against the stand-in agent's display sessions. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, HostMediaCodec::class])
class DisplayScreenTest {
    /**
     * JUnit builds one test-class instance per test, so each test gets its own agent and its own
     * log.
     */
    private val agent = AgentStandIn()
    private lateinit var panel: Panel
    /**
     * Stays null until open() succeeds, and down() then skips it; a second open() replaces it.
     */
    private var screen: ActivityController<DisplayActivity>? = null

    @Before fun up() {
        // VideoDecoder reads the codec list once, so the decoder must be registered before any
        // DisplayActivity is created.
        hostDecoder()
        agent.start()
        panel = Panel.launch()
    }

    @After fun down() {
        // The display goes first, while the panel and agent it talks to are still up.
        screen?.pause()?.stop()?.destroy()
        panel.close()
        agent.stop()
    }

    /**
     * Fails at once if the bridge refuses the options; otherwise waits for the started intent,
     * builds the activity from it and records its controller for teardown.
     */
    private fun open(options: String): DisplayActivity {
        assertTrue(panel.bridge.openDisplay(panel.key, options))
        return panel.started(DisplayActivity::class.java).also { screen = it }.get()
    }

    /**
     * Null when no dialog has been shown yet or when the latest one is not an AlertDialog.
     */
    private fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /** The window gives the video view its surface, as Android does once the view is shown. */
    private fun showVideo(d: DisplayActivity): SurfaceView {
        val surface = Surface(SurfaceTexture(0))
        // A dynamic proxy stands in for SurfaceHolder: getSurface returns the surface and every
        // other method returns null.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") surface else null
        } as SurfaceHolder
        // single() fails if the screen has no SurfaceView or more than one.
        val video = views(d.window.decorView).filterIsInstance<SurfaceView>().single()
        // Each callback registered on the view's holder receives surfaceCreated with the proxy, as
        // it would once the view is shown.
        shadowOf(video).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        return video
    }

    @Test fun mirrorStreamsAndTakesTouch() {
        val d = open("""{"mode":"mirror","input":"touch"}""")
        val video = showVideo(d)

        // The phone's own STATS show frames received and decoded: both connections are up.
        panel.waitUntil {
            // Both counts must start with a non-zero digit: "STATS received=12 decoded=3" matches,
            // but "received=0" does not.
            agent.log.any { Regex("STATS received=[1-9]\\d* decoded=[1-9]").containsMatchIn(it) }
        }
        assertTrue(agent.log.any { it.startsWith("display hello: role 1") })
        assertTrue(agent.log.any { it.startsWith("display hello: role 2") })
        // Once frames arrive, none of the connecting, waiting-for-video or USB-wait texts may
        // still be visible.
        val phases = listOf(R.string.display_connecting, R.string.display_waiting_video, R.string.display_usb_wait)
            .map { d.getString(it) }
        assertTrue(shownTexts(d.window.decorView).none { it in phases })

        val root = video.parent as View
        // The touch lands at the centre of the video's parent view.
        val x = root.width / 2f
        val y = root.height / 2f
        val t = SystemClock.uptimeMillis()
        // DOWN and then UP at the same point, 50 ms apart, with no meta state.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // First waits for a TOUCH line with action=2, then checks that the DOWN went out as
        // pointer 0, action 0, x=32768. The middle of 0..65535 is what DisplayProtocol.normalize
        // gives for a centred point, and y is left unchecked.
        panel.waitUntil { agent.log.any { it.startsWith("TOUCH") && "action=2" in it } }
        assertTrue(agent.log.any { it.startsWith("TOUCH") && "[id=0 action=0 x=32768 y=" in it })

        // Turned upside down: the shape stays, and the agent is told the new rotation.
        shadowOf(d.windowManager.defaultDisplay).setRotation(Surface.ROTATION_180)
        d.onConfigurationChanged(d.resources.configuration)
        panel.waitUntil { agent.log.any { Regex("ORIENTATION \\w+ rotation=2").matches(it) } }
    }

    @Test fun noticesCursorPauseKeysAndTheEndOfTheSession() {
        // Set before open() so that the session starts with the cursor sent separately.
        agent.display.cursorSeparate = true
        val d = open("""{"mode":"mirror"}""")
        val video = showVideo(d)
        // Any STATS line means the stream is up before cursor messages are sent.
        panel.waitUntil { agent.log.any { it.startsWith("STATS") } }
        // The PC's cursor, drawn by the phone with its hotspot on the position.
        agent.display.cursorShape(4, 4, 1, 2, IntArray(16) { -1 })
        agent.display.cursorPos(32768, 0, true)
        val cursor = views(d.window.decorView).filterIsInstance<ImageView>().single()
        panel.waitUntil { cursor.visibility == View.VISIBLE }
        assertEquals(video.x + video.width / 2f - 1, cursor.x, 1f)
        assertEquals(video.y - 2, cursor.y, 1f)
        // The same position with the flag false hides the cursor view instead of moving it.
        agent.display.cursorPos(32768, 0, false)
        panel.waitUntil { cursor.visibility == View.GONE }

        val paused = d.getString(R.string.display_paused)
        // The paused text follows the current session's paused flag both ways.
        agent.display.current()!!.paused = true
        panel.waitUntil { shownTexts(d.window.decorView).contains(paused) }
        agent.display.current()!!.paused = false
        panel.waitUntil { !shownTexts(d.window.decorView).contains(paused) }

        // A no-touch notice with an empty message brings a toast and an input button offering
        // mouse input.
        agent.display.notice(DisplayStandIn.ST_NO_TOUCH, "")
        panel.waitUntil { ShadowToast.getTextOfLatestToast() == d.getString(R.string.display_touch_mouse) }
        assertTrue(views(d.window.decorView).any { it is Button && it.text == d.getString(R.string.display_input_mouse) })
        agent.display.notice(DisplayStandIn.ST_MODE_CLAMPED, "")
        panel.waitUntil { ShadowToast.getTextOfLatestToast() == d.getString(R.string.display_clamped) }

        // Only ACTION_DOWN events are dispatched. Enter still reaches the agent as a down and an
        // up, while the letter A goes as TEXT; containsAll ignores the order.
        d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        panel.waitUntil { agent.log.containsAll(listOf("KEY vk=0x0D down", "KEY vk=0x0D up", "TEXT a")) }

        // A bye from the agent's side ends in the stopped-error dialog, and its message is
        // compared with the resource text.
        agent.display.sendBye(1, "closed on the PC")
        panel.waitUntil { dialog()?.isShowing == true }
        assertEquals(d.getString(R.string.display_err_stopped), shadowOf(dialog()).message)
    }

    @Test fun theToolbarSwitchesTheModeAndTellsTheSessionsFacts() {
        val d = open("""{"mode":"mirror","preset":"2000x900"}""")
        showVideo(d)
        panel.waitUntil { agent.log.any { it.startsWith("STATS") } }
        // single fails if no button, or more than one, carries the text.
        fun tap(text: Int) = views(d.window.decorView).filterIsInstance<Button>().single { it.text == d.getString(text) }.performClick()
        tap(R.string.display_tb_mode)
        val modes = dialog()!!
        // The pattern choice is picked inside the mode dialog and confirmed with its positive
        // button.
        views(modes.window!!.decorView).filterIsInstance<RadioButton>().single { it.text == d.getString(R.string.display_mode_pattern) }.performClick()
        modes.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The agent must log this exact line, and its session's mode must then become "pattern".
        panel.waitUntil { agent.log.contains("SET_MODE mode=3 preset=2 fps=0") }
        panel.waitUntil { agent.display.current()!!.mode == "pattern" }

        // The PC's new CONFIG follows its switch.
        Thread.sleep(500)
        panel.waitUntil { true }
        tap(R.string.display_tb_status)
        val facts = shadowOf(dialog()).message.toString()
        // The preset is written with a letter x but the video size with "×". The whole text is the
        // failure message.
        assertTrue(facts, facts.contains("preset 2000x900") && facts.contains("mode pattern") && facts.contains("video 2000×900"))
    }

    @Test fun extendWithoutTheDriverShowsItsDialog() {
        // Without the driver, an extend request ends in the driver dialog instead of a session.
        agent.driverPresent = false
        val d = open("""{"mode":"extend"}""")
        panel.waitUntil { dialog()?.isShowing == true }
        assertEquals(d.getString(R.string.display_err_driver_title), shadowOf(dialog()).title)
        assertEquals(d.getString(R.string.display_err_driver_body), shadowOf(dialog()).message)
        // Mirror needs no driver.
        dialog()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        panel.waitUntil { agent.log.any { it.matches(Regex("display session \\d+: mirror .*")) } }
    }

    @Test fun benchShowsItsResult() {
        val d = open("""{"mode":"bench"}""")
        // The bench gets 60 s rather than the default 10 s before its dialog must show.
        panel.waitUntil(60_000) { dialog()?.isShowing == true }
        assertEquals(d.getString(R.string.display_bench_title), shadowOf(dialog()).title)
        assertTrue(shadowOf(dialog()).message.toString().contains(Regex("\\d+ KiB/s")))
        // The phone reports the result to the PC too; it arrives there on its own time.
        panel.waitUntil { agent.log.any { it.startsWith("BENCH rtt") } }
    }

    @Test fun theFloatingAssistantChatsAndHandsTheModeBack() {
        // With the float setting off, the display screen holds no WebView at all.
        panel.bridge.setFloatOn(panel.key, false)
        val without = open("""{"mode":"mirror"}""")
        assertTrue(views(without.window.decorView).none { it is WebView })
        // Destroyed by hand; the next open() replaces `screen` for teardown.
        screen!!.pause().stop().destroy()

        panel.bridge.setFloatOn(panel.key, true)
        // Moves the emulated clock on before the second bridge call, so it does not fall at the
        // same emulated moment as the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val d = open("""{"mode":"mirror"}""")
        val float = views(d.window.decorView).filterIsInstance<WebView>().single()
        val shadow = Shadow.extract<RecordingWebView>(float)
        // The float page receives its key through a script, in the same form Panel.key reads from
        // the panel page.
        val key = shadow.scripts.firstNotNullOf { Regex("window.__phoneboxKey='([^']+)'").find(it)?.groupValues?.get(1) }
        // The page's chat message goes to the PC; its answer comes back on the event stream.
        panel.waitUntil { agent.log.count { it == "usb GET /api/stream" } >= 2 }
        // The request goes straight to the float WebView's client with the panel header and the
        // text "open mail" URL-encoded. The agent's answer returns through an onFloatEvent script.
        val sent = shadow.webViewClient.shouldInterceptRequest(float, pageRequest(
            "https://appassets.androidplatform.net/agent/api/assistant/message?text=open%20mail", "POST", Panel.PANEL))!!
        assertEquals(200, sent.statusCode)
        panel.waitUntil { shadow.scripts.any { it.startsWith("window.onFloatEvent && window.onFloatEvent(") && "Heard 2 words: OPEN MAIL" in it } }

        (shadow.getJavascriptInterface("Android") as FloatAssist.Bridge).floatAction(key, "mode", "board")
        panel.waitUntil { d.isFinishing }
        panel.controller.pause().resume()
        panel.waitForScript { it == """window.PhoneDeckShell && window.PhoneDeckShell.setMode("board")""" }
        assertNull(DisplayActivity.takePendingMode())
    }
}
