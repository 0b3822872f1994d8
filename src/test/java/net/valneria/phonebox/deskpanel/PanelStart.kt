package net.valneria.phonebox.deskpanel

import android.os.Looper
import kotlin.system.exitProcess
import net.valneria.phonebox.standin.AgentStandIn
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The program's start here: Robolectric is its host, the PC agent stand-in runs on loopback.
 * MainActivity goes through create and resume; what the shell does is printed (the page it loads,
 * each script it hands the page) until the time ends (-Dstart.seconds, 60 by default) or Ctrl-C.
 *
 *   mvn -q test-compile exec:exec@start
 *
 * No test: the test command does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PanelStart {
    @Test fun run() {
        val panel = Panel.launch()
        println("[shell] loaded ${panel.shadow.lastLoadedUrl}")
        val end = System.currentTimeMillis() + Integer.getInteger("start.seconds", 60) * 1000L
        var shown = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val scripts = panel.shadow.scripts
            while (shown < scripts.size) println("[shell] to the page: ${scripts[shown++]}")
            Thread.sleep(100)
        }
        panel.close()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val agent = AgentStandIn().start()
            val result = JUnitCore.runClasses(PanelStart::class.java)
            result.failures.forEach { println(it.trace) }
            agent.stop()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
