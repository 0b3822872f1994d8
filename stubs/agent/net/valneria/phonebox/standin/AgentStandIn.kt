/*
 * STAND-IN for the PC agent, a Windows program (it captures the screen, encodes video, injects
 * input) that can't be had here. It answers every call the phone app makes, on this machine's
 * loopback: the USB route as plain HTTP on 127.0.0.1:8775, the Wi-Fi route as HTTPS on a loopback
 * port with a self-signed certificate, and display sessions on TCP (DisplayStandIn). It does the
 * plain work for real (event stream, PCM tone, upload checks, pairing token, the display protocol)
 * and nothing of a real agent's capture, encoding or input injection.
 *
 * Start it alone: mvn -q test-compile exec:java@agent [-Dagent.args="--refuse-grant --no-driver"]
 * Tests start and stop it themselves.
 */
package net.valneria.phonebox.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class AgentStandIn(
    /** The agent's own version; an upload must be newer. */
    @Volatile var version: String = "2.0.0",
) {
    /** Whether POST /api/admin/grant grants (the settings screen's refused path when false). */
    @Volatile var grantAdmin = true
    /** Whether a virtual-display driver is installed (extend needs one). */
    @Volatile var driverPresent = true
    /** Whether the agent takes an update from the phone at all (GET /api/update). */
    @Volatile var takesUpdates = true
    /** Whether the agent is installed, rather than run from a download. */
    @Volatile var installed = true

    /** Every line the agent printed, in order: requests, uploads, decoded display input. */
    val log = CopyOnWriteArrayList<String>()

    val fingerprint: String get() = tls.fingerprint
    val httpsPort: Int get() = https?.address?.port ?: -1
    val pairToken = hex(16)
    val display = DisplayStandIn(this)

    private val tls = Tls.standard
    private var usb: HttpServer? = null
    private var https: HttpsServer? = null
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
    private val subscribers = CopyOnWriteArrayList<LinkedBlockingQueue<Pair<String, String>>>()
    private val grants = CopyOnWriteArrayList<String>()
    private val audioBusy = AtomicBoolean(false)
    private val uploading = AtomicBoolean(false)
    @Volatile private var running = false

    fun start(): AgentStandIn {
        running = true
        display.start()
        startUsb()
        startHttps(0, tls)
        say("listening: USB http://127.0.0.1:$USB_PORT, Wi-Fi https://127.0.0.1:$httpsPort " +
            "(certificate $fingerprint), display port ${display.port}")
        return this
    }

    fun stop() {
        running = false
        stopUsb()
        https?.stop(0); https = null
        display.stop()
        pool.shutdownNow()
    }

    /** Starts the USB route (the forwarded port), as when the cable is plugged in. */
    fun startUsb() {
        usb = HttpServer.create(InetSocketAddress("127.0.0.1", USB_PORT), 16).apply {
            createContext("/") { serve(it, wifi = false) }
            executor = pool
            start()
        }
    }

    /** Ends the USB route, as when the cable is pulled. */
    fun stopUsb() { usb?.stop(0); usb = null }

    /** Serves the Wi-Fi route, on the same port, with another certificate than the one /api/pair pins. */
    fun impostor(on: Boolean) {
        val port = httpsPort
        https?.stop(0)
        startHttps(port, if (on) Tls.other else tls)
    }

    private fun startHttps(port: Int, cert: Tls) {
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 16).apply {
            httpsConfigurator = HttpsConfigurator(cert.context)
            createContext("/") { serve(it, wifi = true) }
            executor = pool
            start()
        }
    }

    fun say(line: String) {
        log += line
        println("[agent] $line")
    }

    /** Sends an event to every open /api/stream. */
    fun emit(event: String, data: JSONObject) {
        subscribers.forEach { it.offer(event to data.toString()) }
    }

    private fun serve(x: HttpExchange, wifi: Boolean) {
        try {
            val path = x.requestURI.rawPath
            val query = query(x.requestURI.rawQuery)
            say("${if (wifi) "wifi" else "usb"} ${x.requestMethod} $path")
            val bearer = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            // Over Wi-Fi the pairing token opens the API; the settings pages want an admin grant.
            if (wifi && (if (path.startsWith("/settings")) bearer !in grants else bearer != pairToken)) {
                return json(x, 401, JSONObject().put("error", "unauthorized"))
            }
            when {
                path == "/api/info" -> json(x, 200, JSONObject().put("version", version))
                path == "/api/pair" -> json(x, 200, JSONObject()
                    .put("enabled", true).put("fingerprint", fingerprint)
                    .put("hosts", JSONArray().put("127.0.0.1")).put("port", httpsPort)
                    .put("token", pairToken))
                path == "/api/admin/grant" && x.requestMethod == "POST" && !wifi &&
                    x.requestHeaders.getFirst("X-PhoneBox-Admin-Grant") == "1" ->
                    if (grantAdmin) json(x, 200, JSONObject().put("token", hex(16).also { grants += it }))
                    else json(x, 403, JSONObject().put("error", "refused"))
                path == "/api/stream" -> stream(x)
                path == "/api/audio/pcm" -> pcm(x)
                path == "/api/update" -> json(x, 200, JSONObject()
                    .put("status", JSONObject().put("phoneAgentUpdate", takesUpdates)))
                path == "/api/update/from-phone" && x.requestMethod == "POST" -> upload(x)
                path == "/api/display/session" && x.requestMethod == "POST" -> session(x, query)
                path == "/api/assistant/message" && x.requestMethod == "POST" -> assistant(x, query)
                path == "/settings" || path == "/settings/" ->
                    if (wifi || grants.isNotEmpty()) send(x, 200, "text/html; charset=utf-8", settingsPage().toByteArray())
                    else json(x, 403, JSONObject().put("error", "admin grant needed"))
                path == "/settings/export" && (wifi || grants.isNotEmpty()) -> {
                    x.responseHeaders.add("Content-Disposition", "attachment; filename=\"agent-settings.json\"")
                    send(x, 200, "application/json", JSONObject().put("version", version)
                        .put("driver", driverPresent).toString(2).toByteArray())
                }
                else -> json(x, 404, JSONObject().put("error", "not found"))
            }
        } catch (e: IOException) {
            // the phone went away mid-reply
        } finally {
            x.close()
        }
    }

    /** Server-sent events: the state on connect, each change as it happens, a heartbeat when quiet. */
    private fun stream(x: HttpExchange) {
        val q = LinkedBlockingQueue<Pair<String, String>>()
        q.offer("state" to state().toString())
        subscribers += q
        try {
            x.responseHeaders.add("Content-Type", "text/event-stream")
            x.sendResponseHeaders(200, 0)
            val out = x.responseBody
            while (running) {
                val (event, data) = q.poll(HEARTBEAT_MS, TimeUnit.MILLISECONDS)
                    ?: ("heartbeat" to JSONObject().put("t", System.currentTimeMillis()).toString())
                out.write("event: $event\ndata: $data\n\n".toByteArray())
                out.flush()
            }
        } catch (_: InterruptedException) {
        } finally {
            subscribers -= q
        }
    }

    private fun state() = JSONObject().put("version", version)
        .put("audio", audioBusy.get()).put("display", display.current()?.mode ?: JSONObject.NULL)

    /** A 440 Hz tone, 48 kHz 16-bit stereo, paced in real time after a short lead. */
    private fun pcm(x: HttpExchange) {
        if (!audioBusy.compareAndSet(false, true)) {
            return json(x, 429, JSONObject().put("error", "another listener plays"))
        }
        emit("state", state())
        try {
            x.responseHeaders.add("Content-Type", "application/octet-stream")
            x.sendResponseHeaders(200, 0)
            val out = x.responseBody
            val chunk = ByteArray(RATE / 50 * 4)   // 20 ms
            var frame = 0L
            val started = System.nanoTime()
            var sent = 0L
            while (running) {
                for (i in 0 until chunk.size / 4) {
                    val v = (sin(2 * PI * 440 * frame++ / RATE) * 8000).toInt()
                    for (c in 0..1) { chunk[i * 4 + c * 2] = v.toByte(); chunk[i * 4 + c * 2 + 1] = (v shr 8).toByte() }
                }
                out.write(chunk); out.flush()
                sent += 20
                val ahead = sent - (System.nanoTime() - started) / 1_000_000 - LEAD_MS
                if (ahead > 0) Thread.sleep(ahead)
            }
        } catch (_: InterruptedException) {
        } finally {
            audioBusy.set(false)
            emit("state", state())
        }
    }

    /** The agent update pushed from the phone: length, hash and version checked before it takes it. */
    private fun upload(x: HttpExchange) {
        if (!uploading.compareAndSet(false, true)) return json(x, 409, JSONObject().put("error", "busy"))
        try {
            val declared = x.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: -1L
            val digest = MessageDigest.getInstance("SHA-256")
            var got = 0L
            val buf = ByteArray(65536)
            x.requestBody.use { input ->
                while (true) { val n = input.read(buf); if (n < 0) break; digest.update(buf, 0, n); got += n }
            }
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            val offered = x.requestHeaders.getFirst("X-PhoneDeck-Version") ?: ""
            say("upload: $got bytes, version $offered, sha256 $sha")
            when {
                got != declared -> json(x, 400, JSONObject().put("error", "length"))
                !sha.equals(x.requestHeaders.getFirst("X-PhoneDeck-Sha256"), ignoreCase = true) ->
                    json(x, 400, JSONObject().put("error", "hash mismatch"))
                !installed -> json(x, 409, JSONObject().put("error", "not installed"))
                !newer(offered, version) -> json(x, 409, JSONObject().put("error", "not newer"))
                else -> {
                    version = offered
                    json(x, 200, JSONObject().put("ok", true).put("version", version))
                    emit("state", state())
                }
            }
        } finally {
            uploading.set(false)
        }
    }

    private fun session(x: HttpExchange, q: Map<String, String>) {
        val mode = q["mode"] ?: "auto"
        val preset = q["preset"] ?: "auto"
        val fps = q["fps"]?.toIntOrNull() ?: 60
        val monitor = q["monitor"]?.toIntOrNull() ?: 0
        if (mode !in DisplayStandIn.MODES || preset != "auto" && preset !in DisplayStandIn.PRESETS ||
            fps !in 1..240 || monitor !in 0..32) {
            return json(x, 400, JSONObject().put("error", "bad-request").put("message", "mode $mode, preset $preset, fps $fps"))
        }
        if (mode == "extend" && !driverPresent) {
            return json(x, 409, JSONObject().put("error", "driver-missing")
                .put("message", "No virtual display driver is installed."))
        }
        val s = display.open(mode, preset, fps)
        emit("state", state())
        json(x, 200, JSONObject().put("token", s.token).put("port", display.port)
            .put("mode", s.mode).put("width", s.width).put("height", s.height)
            .put("fps", s.fps).put("codec", "avc").put("monitor", monitor)
            .put("preset", DisplayStandIn.PRESETS.keys.indexOf(preset) + 1))
    }

    /** The floating assistant's chat: the answer comes on the event stream. */
    private fun assistant(x: HttpExchange, q: Map<String, String>) {
        val text = q["text"].orEmpty()
        json(x, 200, JSONObject().put("ok", true))
        val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
        emit("event", JSONObject().put("type", "assistant-action").put("text", text)
            .put("reply", "Heard $words word${if (words == 1) "" else "s"}: ${text.uppercase()}"))
    }

    private fun settingsPage(): String {
        val sections = listOf("general", "display", "audio", "assistant", "phones", "updates")
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>Agent settings</title></head><body>" +
            "<h1>Agent $version settings</h1>" +
            sections.joinToString("") { "<section id=\"$it\"><h2>$it</h2></section>" } +
            "<p><a href=\"/settings/export\" download>Export settings</a></p></body></html>"
    }

    private fun json(x: HttpExchange, code: Int, body: JSONObject) =
        send(x, code, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun send(x: HttpExchange, code: Int, type: String, body: ByteArray) {
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) x.responseBody.use { it.write(body) }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** A self-signed certificate made by the JDK's keytool, and its SHA-256. */
    private class Tls(name: String) {
        val context: SSLContext
        val fingerprint: String

        init {
            val file = File.createTempFile("standin-$name", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "agent", "-keyalg", "EC",
                "-dname", "CN=$name", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start()
            val said = p.inputStream.readBytes().decodeToString()
            check(p.waitFor() == 0) { "keytool: $said" }
            val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
            val cert = ks.getCertificate("agent") as X509Certificate
            fingerprint = MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
            context = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, SecureRandom()) }
        }

        companion object {
            const val PASS = "standin"
            val standard by lazy { Tls("PC agent stand-in") }
            val other by lazy { Tls("Another machine") }
        }
    }

    companion object {
        const val USB_PORT = 8775
        private const val RATE = 48000
        private const val LEAD_MS = 200
        private const val HEARTBEAT_MS = 3000L

        fun hex(bytes: Int): String =
            ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

        /** Whether dot-version [a] is above [b]; missing parts count as 0. */
        fun newer(a: String, b: String): Boolean {
            val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
            val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val agent = AgentStandIn()
            agent.grantAdmin = "--refuse-grant" !in args
            agent.driverPresent = "--no-driver" !in args
            agent.start()
            Thread.currentThread().join()
        }
    }
}
