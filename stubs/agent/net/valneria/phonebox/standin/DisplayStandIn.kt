/*
 * STAND-IN for the PC agent's display sessions (see AgentStandIn): the display protocol on TCP,
 * little-endian, 8-byte header (u16 type, u16 0, i32 payload length). It checks each connection's
 * HELLO and token, answers HELLO_OK with a CONFIG, PING, SET_MODE, ECHO and BULK_REQ, prints the
 * input it decodes, and sends video as 40-byte headers with Annex-B access units at the session's
 * frame rate. It is no encoder: its SPS, PPS and slices are not real pictures.
 */
package net.valneria.phonebox.standin

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class DisplayStandIn(private val agent: AgentStandIn) {

    class Session(val token: String, val id: Int, @Volatile var mode: String,
                  @Volatile var width: Int, @Volatile var height: Int, @Volatile var fps: Int) {
        val idr = AtomicBoolean(true)
        @Volatile var paused = false
        @Volatile var control: OutputStream? = null
        val sockets = mutableListOf<Socket>()
    }

    private var server: ServerSocket? = null
    val port: Int get() = server?.localPort ?: -1
    @Volatile private var session: Session? = null
    private val ids = AtomicInteger()

    /** Cursor drawn by the phone (CF_CURSOR_SEPARATE) rather than into the video. */
    @Volatile var cursorSeparate = false
    /** Whether the PC takes touch input (CF_TOUCH). */
    @Volatile var touch = true

    fun current(): Session? = session

    fun start() {
        val s = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
        server = s
        Thread({
            while (!s.isClosed) {
                val c = try { s.accept() } catch (_: IOException) { break }
                Thread({ connection(c) }, "standin-display").apply { isDaemon = true }.start()
            }
        }, "standin-display-accept").apply { isDaemon = true }.start()
    }

    fun stop() {
        server?.close()
        session?.let { end(it) }
    }

    /** A new session replaces the one before it, whose phone is told so. */
    fun open(mode: String, preset: String, fps: Int): Session {
        val (w, h) = if (mode == "extend" || preset != "auto") PRESETS[preset] ?: PRESETS.getValue("2400x1080") else DESKTOP
        val s = Session(AgentStandIn.hex(32), ids.incrementAndGet(), if (mode == "auto") "mirror" else mode, w, h, fps)
        session?.let { old -> control { send(it, bye(BYE_REPLACED, "another session started")) }; end(old) }
        session = s
        agent.say("display session ${s.id}: ${s.mode} ${w}x$h at $fps fps")
        return s
    }

    /** Sends a STATUS notice on the control connection. */
    fun notice(code: Int, text: String) = control { send(it, message(T_STATUS, 4 + text.toByteArray().size) {
        putShort(code.toShort()).putShort(0).put(text.toByteArray())
    }) }

    fun cursorPos(x: Int, y: Int, visible: Boolean) = control { send(it, message(T_CURSOR_POS, 8) {
        putShort(x.toShort()).putShort(y.toShort()).put(if (visible) 1 else 0).put(0).putShort(0)
    }) }

    fun cursorShape(w: Int, h: Int, hotX: Int, hotY: Int, argb: IntArray) = control { send(it, message(T_CURSOR_SHAPE, 12 + w * h * 4) {
        putShort(w.toShort()).putShort(h.toShort()).putShort(hotX.toShort()).putShort(hotY.toShort()).putInt(argb.contentHashCode())
        argb.forEach { px -> putInt(px) }
    }) }

    fun sendBye(code: Int, reason: String) = control { send(it, bye(code, reason)) }

    private fun control(write: (OutputStream) -> Unit) {
        try { session?.control?.let(write) } catch (_: IOException) {}
    }

    private fun end(s: Session) {
        synchronized(s.sockets) { s.sockets.forEach { runCatching { it.close() } } }
        if (session === s) session = null
    }

    private fun connection(socket: Socket) {
        socket.tcpNoDelay = true
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        try {
            val (type, hello) = read(input)
            val b = le(hello)
            val magic = ByteArray(4).also { b.get(it) }
            val version = b.short.toInt()
            val role = b.get().toInt(); b.get()
            val token = ByteArray(32).also { b.get(it) }.joinToString("") { "%02x".format(it) }
            val s = session
            if (type != T_HELLO || String(magic) != "PDSP" || version != 1 || s == null || token != s.token) {
                send(out, bye(BYE_TOKEN, "unknown session"))
                return
            }
            val screen = "${b.short.toInt() and 0xFFFF}x${b.short.toInt() and 0xFFFF}"
            agent.say("display hello: role $role, phone screen $screen")
            synchronized(s.sockets) { s.sockets += socket }
            send(out, message(T_HELLO_OK, 32) { config(s) })
            if (role == ROLE_VIDEO) video(s, out) else {
                s.control = out
                control(s, input, out)
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun control(s: Session, input: DataInputStream, out: OutputStream) {
        var acks = 0
        while (true) {
            val (type, p) = read(input)
            val b = le(p)
            when (type) {
                T_PING -> {
                    val seq = b.int; val t1 = b.long
                    send(out, message(T_PONG, 20) { putInt(seq).putLong(t1).putLong(nowUs()) })
                }
                T_SET_MODE -> {
                    val mode = b.get().toInt(); val preset = b.get().toInt(); val fps = b.short.toInt() and 0xFFFF
                    agent.say("SET_MODE mode=$mode preset=$preset fps=$fps")
                    val name = MODES.getOrNull(mode)
                    if (name == "extend" && !agent.driverPresent || name == "bench") {
                        notice(ST_MODE_CLAMPED, "kept ${s.mode}")
                    } else {
                        if (mode != 0) s.mode = name ?: s.mode
                        PRESETS.entries.elementAtOrNull(preset - 1)?.value?.let { (w, h) -> s.width = w; s.height = h }
                        if (fps != 0) s.fps = fps
                        s.idr.set(true)
                    }
                    send(out, message(T_CONFIG, 32) { config(s) })
                }
                T_ECHO -> send(out, message(T_ECHO_REPLY, p.size) { put(p) })
                T_BULK_REQ -> {
                    val total = b.int
                    val start = nowUs()
                    val chunk = ByteArray(256 * 1024)
                    var left = total
                    while (left > 0) { val n = minOf(left, chunk.size); send(out, message(T_BULK, n) { put(chunk, 0, n) }); left -= n }
                    send(out, message(T_BULK_END, 20) { putInt(total).putLong(start).putLong(nowUs()) })
                }
                T_FRAME_ACK -> acks++
                T_REQUEST_IDR -> { s.idr.set(true); agent.say("REQUEST_IDR reason=${b.int}") }
                T_TOUCH -> {
                    val n = b.get().toInt(); b.get(); b.short; val t = b.long
                    agent.say("TOUCH t=$t " + (0 until n).joinToString(" ") {
                        "[id=${b.get()} action=${b.get()} x=${b.short.toInt() and 0xFFFF} y=${b.short.toInt() and 0xFFFF} p=${b.short.toInt() and 0xFFFF}]"
                    })
                }
                T_MOUSE -> {
                    val kind = b.get().toInt(); val button = b.get().toInt(); b.short
                    val (x, y) = if (kind == 2) b.short.toInt() to b.short.toInt() else (b.short.toInt() and 0xFFFF) to (b.short.toInt() and 0xFFFF)
                    agent.say("MOUSE kind=$kind button=$button x=$x y=$y")
                }
                T_WHEEL -> agent.say("WHEEL dx=${b.short} dy=${b.short} x=${b.short.toInt() and 0xFFFF} y=${b.short.toInt() and 0xFFFF}")
                T_KEY -> agent.say("KEY vk=0x%02X %s%s".format(b.short.toInt() and 0xFFFF,
                    if (b.get().toInt() != 0) "down" else "up", if (b.get().toInt() != 0) " extended" else ""))
                T_TEXT -> agent.say("TEXT ${String(p, Charsets.UTF_8)}")
                T_ORIENTATION -> agent.say("ORIENTATION ${if (b.get().toInt() == 2) "portrait" else "landscape"} rotation=${b.get()}")
                T_STATS -> agent.say("STATS received=${b.int} decoded=${b.int} rendered=${b.int} skipped=${b.int} acks=$acks")
                T_BENCH_RESULT -> agent.say("BENCH rtt p50=${b.int} p95=${b.int} us, ${b.int} KiB/s")
                T_BYE -> { agent.say("BYE from the phone: code ${b.short}"); return }
            }
        }
    }

    /** Access units at the session's rate: a key frame first, on request and every two seconds. */
    private fun video(s: Session, out: OutputStream) {
        var frame = 0
        var sincePause = false
        while (session === s) {
            val started = System.nanoTime()
            if (s.paused) {
                send(out, videoHeader(if (sincePause) V_KEEPALIVE else V_PAUSED, 0, frame, 0, s))
                sincePause = true
                Thread.sleep(1000)
                continue
            }
            sincePause = false
            val key = s.idr.getAndSet(false) || frame % (2 * s.fps) == 0
            val au = accessUnit(key, frame, s)
            send(out, videoHeader(V_AU, if (key) VF_KEY or VF_CONFIG else 0, frame++, au.size, s) + au)
            val left = 1000L / s.fps - (System.nanoTime() - started) / 1_000_000
            if (left > 0) Thread.sleep(left)
        }
    }

    private fun accessUnit(key: Boolean, frame: Int, s: Session): ByteArray {
        // Slice bytes never hold a zero, so no start code shows up inside them.
        val slice = ByteArray(if (key) 4000 else 800) { ((frame * 31 + it * 7) % 255 + 1).toByte() }
        val start = byteArrayOf(0, 0, 0, 1)
        // Unlike a real H.264 sequence parameter set, which codes the picture size as Exp-Golomb
        // macroblock counts, this one carries the session width and height as raw little-endian
        // shorts after the profile and level bytes, so a standard SPS parser would not read the
        // size from it.
        return if (key) start + byteArrayOf(0x67, 0x42, 0x00, 0x2A) + le(4) { putShort(s.width.toShort()).putShort(s.height.toShort()) } +
            start + byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte()) + start + byteArrayOf(0x65) + slice
        else start + byteArrayOf(0x41) + slice
    }

    private fun videoHeader(type: Int, flags: Int, frame: Int, size: Int, s: Session) = le(40) {
        put("PDVF".toByteArray()).put(type.toByte()).put(flags.toByte()).putShort(0)
        putInt(frame).putLong(nowUs()).putInt(2000).putInt(3000).putInt(size)
        putShort(s.width.toShort()).putShort(s.height.toShort()).putInt(0)
    }

    private fun ByteBuffer.config(s: Session) {
        putShort(1).put(MODES.indexOf(s.mode).toByte()).put(CODEC_AVC)
        putShort(s.width.toShort()).putShort(s.height.toShort()).putShort(s.fps.toShort())
        putShort(((if (touch) CF_TOUCH else 0) or (if (cursorSeparate) CF_CURSOR_SEPARATE else 0)).toShort())
        putInt(20_000).putLong(nowUs()).putInt(s.id)
        putShort(DESKTOP.first.toShort()).putShort(DESKTOP.second.toShort())
    }

    private fun read(input: DataInputStream): Pair<Int, ByteArray> {
        val head = le(ByteArray(8).also { input.readFully(it) })
        val type = head.short.toInt() and 0xFFFF
        head.short
        val len = head.int
        if (len !in 0..MAX_PAYLOAD) throw IOException("bad length $len")
        return type to ByteArray(len).also { input.readFully(it) }
    }

    private fun send(out: OutputStream, bytes: ByteArray) {
        synchronized(out) { out.write(bytes); out.flush() }
    }

    private fun bye(code: Int, reason: String) = message(T_BYE, 4 + reason.toByteArray().size) {
        putShort(code.toShort()).putShort(0).put(reason.toByteArray())
    }

    private fun message(type: Int, len: Int, body: ByteBuffer.() -> Unit): ByteArray =
        le(8 + len) { putShort(type.toShort()).putShort(0).putInt(len); body() }

    private fun le(n: Int, body: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN).apply(body).array()

    private fun le(b: ByteArray): ByteBuffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

    private fun nowUs() = System.nanoTime() / 1000

    companion object {
        /** By mode number: 0 is auto. */
        val MODES = listOf("auto", "mirror", "extend", "pattern", "bench")
        /** By preset id - 1. */
        val PRESETS = linkedMapOf("2400x1080" to (2400 to 1080), "2000x900" to (2000 to 900), "1600x720" to (1600 to 720))
        val DESKTOP = 1920 to 1080

        const val ROLE_VIDEO = 2
        const val T_HELLO = 1; const val T_PING = 2; const val T_FRAME_ACK = 3; const val T_REQUEST_IDR = 4
        const val T_TOUCH = 16; const val T_MOUSE = 17; const val T_WHEEL = 18; const val T_KEY = 19; const val T_TEXT = 20
        const val T_SET_MODE = 32; const val T_STATS = 33; const val T_ORIENTATION = 34
        const val T_ECHO = 48; const val T_BULK_REQ = 49; const val T_BENCH_RESULT = 50
        const val T_BYE = 127; const val T_HELLO_OK = 129; const val T_PONG = 130; const val T_CONFIG = 131
        const val T_CURSOR_POS = 144; const val T_CURSOR_SHAPE = 145; const val T_STATUS = 146
        const val T_ECHO_REPLY = 176; const val T_BULK = 177; const val T_BULK_END = 178
        const val V_AU = 1; const val V_KEEPALIVE = 2; const val V_PAUSED = 3
        const val VF_KEY = 1; const val VF_CONFIG = 2
        const val CF_TOUCH = 1; const val CF_CURSOR_SEPARATE = 2
        const val ST_NO_TOUCH = 5; const val ST_MODE_CLAMPED = 6
        const val BYE_REPLACED = 2; const val BYE_TOKEN = 3
        const val CODEC_AVC: Byte = 1
        const val MAX_PAYLOAD = 1 shl 20
    }
}
