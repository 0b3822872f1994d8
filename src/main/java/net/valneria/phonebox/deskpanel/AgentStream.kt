package net.valneria.phonebox.deskpanel

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader

/**
 * Subscribes to the agent's `/api/stream` (server-sent events) and hands each event
 * to [deliver] as an (event, data) pair. A synthetic `open` event carrying the route
 * is delivered on connect, and `close` when a connected stream ends.
 *
 * `deliver` is called from this background thread. After a drop the stream
 * reconnects after a short pause.
 */
class AgentStream(
    private val link: AgentLink,
    private val deliver: (event: String, data: String) -> Unit,
) {
    @Volatile private var running = false
    @Volatile private var current: Closeable? = null
    // Monotonic session id. A start() bumps it; a stale thread whose id no longer matches
    // is winding down and must not trample the session that replaced it.
    @Volatile private var generation = 0
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        // The new number makes active() false for any thread left from an earlier start, including
        // one still connecting.
        val gen = ++generation
        thread = Thread({ loop(gen) }, "agent-stream").also { it.isDaemon = true; it.start() }
    }

    fun stop() {
        running = false
        // Closing the body unblocks readLine in the worker, which an interrupt alone does not.
        try { current?.close() } catch (_: Exception) {}
        thread?.interrupt()
        thread = null
    }

    private fun loop(gen: Int) {
        // True while THIS session is still the live one.
        fun active() = running && gen == generation
        while (active()) {
            var delivered = false
            var opened: Closeable? = null
            try {
                // A null from stream() counts as a failed connect and is retried after 2000 ms.
                val (route, reply) = link.stream("/api/stream") ?: throw IOException("offline")
                if (reply.code != 200) {
                    reply.body.close()
                    throw IOException("HTTP ${reply.code}")
                }
                if (!active()) {
                    // Superseded between the connect request and the response: drop the new
                    // socket without touching current.
                    reply.body.close()
                    return
                }
                opened = reply.body
                current = opened
                // Set before the open event so every delivered open is matched by exactly one
                // close below, even if reading throws.
                delivered = true
                deliver("open", "{\"route\":\"${route.name.lowercase()}\"}")
                // Over wifi, reconnect at the next event boundary once a minute has passed.
                val openedAt = System.currentTimeMillis()
                BufferedReader(InputStreamReader(reply.body, Charsets.UTF_8), 8192).use { r ->
                    var name = "message"
                    val data = StringBuilder()
                    while (active()) {
                        val line = r.readLine() ?: break   // EOF (or our stop())
                        when {
                            line.isEmpty() -> {
                                // A blank line ends an event. Events without data are not
                                // delivered, and the name resets to message either way.
                                if (data.isNotEmpty()) deliver(name, data.toString())
                                name = "message"; data.setLength(0)
                                // The one-minute check runs only at an event boundary, so a quiet
                                // wifi stream stays open until its next event ends.
                                if (route == AgentLink.Route.WIFI &&
                                    System.currentTimeMillis() - openedAt > 60_000
                                ) break
                            }
                            line.startsWith("event:") -> name = line.substring(6).trim()
                            line.startsWith("data:") -> data.append(line.substring(5).trimStart())
                        }
                    }
                }
            } catch (_: Exception) {
                // offline / dropped connection; reconnect below
            } finally {
                // Drop the handle only if we still own it (avoid clobbering a successor).
                if (current === opened) current = null
            }
            if (delivered) deliver("close", "{}")
            if (active()) {
                // 300 ms after a session that was open, 2000 ms after a failed connect.
                try { Thread.sleep(if (delivered) 300L else 2000L) } catch (_: InterruptedException) {}
            }
        }
    }
}
