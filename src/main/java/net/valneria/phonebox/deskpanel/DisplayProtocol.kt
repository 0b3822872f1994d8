/*
 * Encodes phone-to-PC messages of the DeskPanel protocol into complete little-endian byte arrays,
 * and decodes the PC's replies and video headers, without using Android types. Every builder goes
 * through message(), which allocates a buffer of exactly header plus payload size, writes the
 * 8-byte control header and lets a lambda fill the payload. 16-bit fields pass through u16 or i16,
 * so out-of-range values are clamped rather than wrapped. Decoders wrap a received payload in a
 * little-endian ByteBuffer, return null when it is shorter than the fixed layout, and widen
 * unsigned fields with masks. A self-test checks builders and parsers against fixed byte examples,
 * and main runs it.
 */
package net.valneria.phonebox.deskpanel

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * The DeskPanel protocol, phone side: encoding and decoding, with no Android dependency.
 * Everything is little-endian.
 * The builder functions produce the COMPLETE message
 * (8-byte header + payload), ready to send.
 */
object DisplayProtocol {
    // Network.
    const val PORT = 8785
    /**
     * Written as the 16-bit version right after the magic in every HELLO.
     */
    const val VERSION = 1
    /**
     * All-ones 16-bit value; wheel() uses it as the default for x and y, and u16 leaves it at
     * 65535.
     */
    const val KEEP = 0xFFFF

    // Connection roles.
    const val ROLE_CONTROL = 1
    const val ROLE_VIDEO = 2
    const val ROLE_BENCH = 3             // link benchmark

    // Message types.
    // phone → PC
    const val T_HELLO = 1
    const val T_PING = 2
    const val T_FRAME_ACK = 3
    const val T_REQUEST_IDR = 4
    const val T_ORIENTATION = 34
    const val T_SET_MODE = 32
    const val T_STATS = 33
    const val T_TOUCH = 16
    const val T_MOUSE = 17
    const val T_WHEEL = 18
    const val T_KEY = 19
    const val T_TEXT = 20
    const val T_ECHO = 48                // bench: RTT measurement
    const val T_BULK_REQ = 49            // bench: bulk byte request
    const val T_BENCH_RESULT = 50        // bench: summary of the measurements
    // PC → phone
    const val T_HELLO_OK = 129
    const val T_PONG = 130
    const val T_CONFIG = 131
    const val T_CURSOR_POS = 144
    const val T_CURSOR_SHAPE = 145
    const val T_STATUS = 146
    const val T_BULK = 177               // bench: bulk bytes
    const val T_ECHO_REPLY = 176         // bench: echoed payload
    const val T_BULK_END = 178           // bench: end of bulk + measurements
    const val T_BYE = 127

    // HELLO_OK.status.
    const val ST_SECURE_DESKTOP = 1
    const val ST_RESUMED = 2
    const val ST_ELEVATED_WINDOW = 3
    const val ST_SOFTWARE_ENCODER = 4
    const val ST_NO_TOUCH = 5
    const val ST_MODE_CLAMPED = 6

    // CONFIG.flags.
    const val CF_TOUCH = 1 shl 0
    const val CF_CURSOR_SEPARATE = 1 shl 1
    const val CF_SOFTWARE_ENCODER = 1 shl 2

    // CAPS — bits announced in HELLO.
    const val CAP_AVC = 1 shl 0
    const val CAP_HEVC = 1 shl 1
    const val CAP_LOW_LATENCY = 1 shl 2
    const val CAP_MULTITOUCH = 1 shl 3

    // Screen orientation — sent in HELLO and reported again by T_ORIENTATION.
    const val ORIENT_UNKNOWN = 0
    const val ORIENT_LANDSCAPE = 1
    const val ORIENT_PORTRAIT = 2

    // BYE codes.
    const val BYE_NORMAL = 1
    const val BYE_REPLACED = 2
    const val BYE_TOKEN = 3
    const val BYE_VERSION = 4
    const val BYE_TIMEOUT = 5
    const val BYE_NO_DRIVER = 6
    const val BYE_ENCODER = 7
    const val BYE_CAPTURE = 8
    const val BYE_SHUTDOWN = 9
    const val BYE_PROTOCOL = 11
    const val BYE_MODE = 12

    // REQUEST_IDR.reason.
    const val IDR_DECODER_ERROR = 1
    const val IDR_START = 2
    const val IDR_RESUME = 3
    const val IDR_MISSING = 4

    // Display modes; PATTERN = test pattern, BENCH = link benchmark.
    const val MODE_MIRROR = 1
    const val MODE_EXTEND = 2
    const val MODE_PATTERN = 3
    const val MODE_BENCH = 4

    // SET_MODE.preset_id.
    const val PRESET_AUTO = 0

    // Mirror presets (landscape, 20:9).
    val PRESETS = mapOf("2400x1080" to 1, "2000x900" to 2, "1600x720" to 3)

    /**
     * Unknown names map to 0, which no MODE_ constant uses; modeName turns 0 back into "auto", so
     * modeName(modeNumber("x")) gives "auto".
     */
    fun modeNumber(name: String): Int = when (name) {
        "extend" -> MODE_EXTEND
        "pattern" -> MODE_PATTERN
        "bench" -> MODE_BENCH
        "mirror" -> MODE_MIRROR
        else -> 0
    }

    fun modeName(n: Int): String = when (n) {
        MODE_EXTEND -> "extend"
        MODE_PATTERN -> "pattern"
        MODE_BENCH -> "bench"
        MODE_MIRROR -> "mirror"
        else -> "auto"
    }

    /**
     * Reverse lookup over PRESETS by id, e.g. 2 gives "2000x900"; PRESET_AUTO (0) and any id not
     * in the map give "auto".
     */
    fun presetName(n: Int): String = PRESETS.entries.find { it.value == n }?.key ?: "auto"

    // TOUCH.action.
    const val TA_DOWN = 0
    const val TA_MOVE = 1
    const val TA_UP = 2
    const val TA_CANCEL = 3

    // MOUSE.kind / button.
    const val MK_MOVE_ABS = 1
    const val MK_MOVE_REL = 2
    const val MK_DOWN = 3
    const val MK_UP = 4
    const val MB_NONE = 0
    const val MB_LEFT = 1
    const val MB_RIGHT = 2
    const val MB_MIDDLE = 3

    // VIDEO — 40-byte header, little-endian.
    const val V_AU = 1
    const val V_KEEPALIVE = 2
    const val V_PAUSED = 3
    // flags
    const val VF_KEY = 1 shl 0
    const val VF_CONFIG = 1 shl 1
    const val VF_QUALITY = 1 shl 2
    const val VF_RESET = 1 shl 3

    // Size limits.
    const val MAX_VIDEO_PAYLOAD = 4 * 1024 * 1024
    const val MAX_CTRL_PAYLOAD = 1024 * 1024

    // Fixed sizes.
    const val HELLO_OK_SIZE = 32
    const val CTRL_HEADER = 8            // type + reserved + payload_len
    const val HELLO_SIZE = 64            // HELLO payload, without the header
    const val VIDEO_HEADER = 40
    const val STATS_SIZE = 48            // STATS payload: 10 I + 4 H
    const val MAX_ECHO = 65536

    // Rates and delays.
    const val PING_FAST_MS = 100L
    const val PING_FAST_COUNT = 5
    const val PING_MS = 1000L
    const val CONTROL_SILENCE_MS = 5000
    const val ORIENTATION_DEBOUNCE_MS = 400L // T_ORIENTATION burst guard
    const val VIDEO_SILENCE_MS = 3000
    const val HELLO_OK_TIMEOUT_MS = 8000
    const val IDR_MIN_GAP_MS = 250L      // burst guard
    const val IDR_BACKLOG = 5

    // Maximum text size per T_TEXT message.
    const val MAX_TEXT = 1024

    // Maximum side of the separate cursor, in pixels.
    const val MAX_CURSOR = 128

    // Magic.
    val MAGIC_HELLO = byteArrayOf('P'.code.toByte(), 'D'.code.toByte(), 'S'.code.toByte(), 'P'.code.toByte())
    val MAGIC_VIDEO = byteArrayOf('P'.code.toByte(), 'D'.code.toByte(), 'V'.code.toByte(), 'F'.code.toByte())

    // Performance key bits.
    const val KEY_LOW_LATENCY = 0x01
    const val KEY_VDEC_LOW_LATENCY = 0x02
    const val KEY_PRIORITY = 0x04
    /**
     * Equals 0x07, with every performance key bit set.
     */
    const val KEYS_ALL = KEY_LOW_LATENCY or KEY_VDEC_LOW_LATENCY or KEY_PRIORITY

    // WHEEL: one standard notch.
    const val WHEEL_NOTCH = 120

    /** Normalised 0..65535 value for a pixel — rounded and clamped. */
    fun normalize(v: Float, start: Float, span: Float): Int {
        // A zero or negative span would divide by zero or flip the axis, so every value maps to 0.
        if (span <= 0f) return 0
        // Example: v=540, start=0, span=1080 gives 0.5 × 65535 = 32767.5, which Math.round makes
        // 32768; points before start or beyond start+span clamp to 0 or 65535.
        return Math.round(((v - start) / span) * 65535.0f).coerceIn(0, 65535)
    }

    // ─── Buffer helpers ────────────────────────────────────────────────────────

    fun nowUs(): Long = System.nanoTime() / 1000

    /**
     * Zero-filled buffer of n bytes in little-endian order, so every multi-byte put below writes
     * the low byte first.
     */
    private fun le(n: Int): ByteBuffer =
        ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Clamps to the unsigned 16-bit range before narrowing: -5 becomes 0 and 70000 becomes 65535,
     * while 40000 becomes a negative Short whose bytes are still 0x40 0x9C.
     */
    private fun u16(v: Int): Short {
        return v.coerceIn(0, 0xFFFF).toShort() // same bytes as the little-endian write
    }

    /**
     * Clamps to the signed 16-bit range, so a delta of 40000 is sent as 32767 instead of wrapping
     * to a negative value.
     */
    private fun i16(v: Int): Short {
        return v.coerceIn(-32768, 32767).toShort()
    }

    /**
     * The buffer is sized from payloadLen, so body must write exactly that many bytes: writing
     * more throws BufferOverflowException, and writing fewer leaves zero bytes at the end while
     * the header still claims the full length.
     */
    private fun message(type: Int, payloadLen: Int, body: ByteBuffer.() -> Unit): ByteArray {
        val buf = le(CTRL_HEADER + payloadLen)
        // Header layout: type (u16), reserved zero (u16), payload length (i32), giving the 8 bytes
        // of CTRL_HEADER.
        buf.putShort(type.toShort()).putShort(0).putInt(payloadLen)
        buf.body()
        // Returns the backing array itself, with header and payload together.
        return buf.array()
    }

    // ─── Message builders ──────────────────────────────────────────────────────

    class Hello(
        val role: Int,
        val token: ByteArray,
        val screenW: Int,
        val screenH: Int,
        val densityDpi: Int,
        val maxRefreshHz: Int,
        val sdkInt: Int,
        val caps: Int,
        val maxDecodeW: Int,
        val maxDecodeH: Int,
        val appVersionCode: Int,
        val orientation: Int = ORIENT_UNKNOWN,
        val rotation: Int = 0) // 0..3 (quarter turns)

    /** HELLO — 64-byte payload. token: 32 raw bytes, cut or padded with zeros. */
    fun hello(h: Hello): ByteArray =
        message(T_HELLO, HELLO_SIZE) {
            /**
             * Field sizes add up to HELLO_SIZE: 4 magic + 2 version + 1 role + 1 pad + 32 token +
             * eight u16 fields (16) + 4 app version + 1 orientation + 1 rotation + 2 reserved =
             * 64.
             */
            put(MAGIC_HELLO)
            putShort(VERSION.toShort())
            put(h.role.toByte()).put(0)
            val token = ByteArray(32)
            /**
             * Copies at most 32 bytes: a shorter token leaves the rest of the zeroed array, and a
             * longer one is cut.
             */
            System.arraycopy(h.token, 0, token, 0, minOf(32, h.token.size))
            put(token)
            putShort(u16(h.screenW)).putShort(u16(h.screenH))
            putShort(u16(h.densityDpi)).putShort(u16(h.maxRefreshHz))
            putShort(u16(h.sdkInt)).putShort(u16(h.caps))
            putShort(u16(h.maxDecodeW)).putShort(u16(h.maxDecodeH))
            putInt(h.appVersionCode)
            /**
             * Orientation is clamped to 0..2, so ORIENT_UNKNOWN is kept; rotation keeps only its
             * low two bits, so 5 becomes 1.
             */
            put(h.orientation.coerceIn(0, 2).toByte())
            put((h.rotation and 3).toByte())
            putShort(0) // reserved
        }

    /**
     * Payload is seq (4) plus the phone time in microseconds (8); pong() reads a reply laid out as
     * the same two fields followed by a server timestamp.
     */
    fun ping(seq: Int, t1PhoneUs: Long): ByteArray =
        message(T_PING, 12) {
            putInt(seq)
            putLong(t1PhoneUs)
        }

    /**
     * 12-byte payload: the frame id, then the phone's receive time in microseconds.
     */
    fun frameAck(frameId: Int, phoneRecvUs: Long): ByteArray =
        message(T_FRAME_ACK, 12) {
            putInt(frameId)
            putLong(phoneRecvUs)
        }

    fun requestIdr(reason: Int): ByteArray =
        message(T_REQUEST_IDR, 4) { putInt(reason) }

    /** One contact point. x, y and pressure already in 0..65535. */
    class Touch(val id: Int, val action: Int, val x: Int, val y: Int, val pressure: Int)

    fun touch(phoneUs: Long, points: List<Touch>): ByteArray {
        /**
         * Between 1 and 10 points are sent; points past the tenth are dropped.
         */
        val n = points.size.coerceIn(1, 10)
        /**
         * 12-byte prefix (count, three pad bytes, timestamp) plus 8 bytes per point: id, action,
         * then x, y and pressure as clamped u16. Two points give a 28-byte payload.
         */
        return message(T_TOUCH, 12 + 8 * n) {
            put(n.toByte()).put(0).put(0).put(0)
            putLong(phoneUs)
            for (i in 0 until n) {
                val p = points[i]
                put(p.id.toByte()).put(p.action.toByte())
                putShort(u16(p.x)).putShort(u16(p.y)).putShort(u16(p.pressure))
            }
        }
    }

    /** MOUSE — dx/dy or x/y depending on kind; button for DOWN/UP, 0 otherwise. */
    fun mouse(kind: Int, button: Int, dx: Int, dy: Int): ByteArray =
        message(T_MOUSE, 8) {
            put(kind.toByte()).put(button.toByte())
            putShort(0) // reserved
            // Relative moves are sent as signed deltas clamped by i16; every other kind sends the
            // two values as unsigned, clamped by u16.
            if (kind == MK_MOVE_REL) putShort(i16(dx)).putShort(i16(dy))
            else putShort(u16(dx)).putShort(u16(dy))
        }

    /**
     * Wheel deltas are signed; x and y default to KEEP (65535).
     */
    fun wheel(dx: Int, dy: Int, x: Int = KEEP, y: Int = KEEP): ByteArray =
        message(T_WHEEL, 8) {
            putShort(i16(dx)).putShort(i16(dy))
            putShort(u16(x)).putShort(u16(y))
        }

    /**
     * 4-byte payload: the virtual key code as u16, then one byte each for down and extended (1 or
     * 0).
     */
    fun key(vk: Int, down: Boolean, extended: Boolean): ByteArray =
        message(T_KEY, 4) {
            putShort(u16(vk))
            put((if (down) 1 else 0).toByte()).put((if (extended) 1 else 0).toByte())
        }

    /** UTF-8 text, cut at [MAX_TEXT] bytes. */
    fun text(utf8: ByteArray): ByteArray {
        // Counts bytes, not characters; for input longer than MAX_TEXT, use textPieces, whose
        // pieces already fit.
        val n = utf8.size.coerceAtMost(MAX_TEXT)
        return message(T_TEXT, n) { put(utf8, 0, n) }
    }

    /** Splits a string into UTF-8 pieces ≤ [MAX_TEXT] bytes without cutting a character. */
    fun textPieces(s: String): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        var i = 0
        // Each outer pass builds one piece, greedily taking whole code points from i until the
        // next one would push it past MAX_TEXT bytes; an empty string returns an empty list.
        while (i < s.length) {
            var bytes = 0
            var j = i
            while (j < s.length) {
                val cp = s.codePointAt(j)
                // UTF-8 length from the code point value: 'A' takes 1 byte, 'é' (0xE9) takes 2,
                // '€' (0x20AC) takes 3, and a supplementary code point takes 4.
                val len = when {
                    cp < 0x80 -> 1
                    cp < 0x800 -> 2
                    cp < 0x10000 -> 3
                    else -> 4
                }
                if (bytes + len > MAX_TEXT) break
                bytes += len
                // Advances by chars, not bytes: a supplementary code point occupies two UTF-16
                // chars, so j moves by 2 for it.
                j += Character.charCount(cp)
            }
            if (j == i) break // a single character > MAX_TEXT: impossible, stop
            out += s.substring(i, j).toByteArray(Charsets.UTF_8)
            i = j
        }
        return out
    }

    /**
     * 8-byte payload: mode and preset as single bytes, fps as u16, then the monitor byte and three
     * zero pad bytes.
     */
    fun setMode(mode: Int, preset: Int, fps: Int, monitor: Int): ByteArray =
        message(T_SET_MODE, 8) {
            put(mode.toByte()).put(preset.toByte()).putShort(u16(fps))
            put(monitor.toByte()).put(0).put(0).put(0)
        }

    /** T_ORIENTATION (phone → PC): reports portrait/landscape again. */
    fun orientation(orientation: Int, rotation: Int): ByteArray =
        message(T_ORIENTATION, 4) {
            // Orientation is clamped to 1..2 here, unlike in HELLO, so ORIENT_UNKNOWN (0) is sent
            // as landscape.
            put(orientation.coerceIn(1, 2).toByte()).put((rotation and 3).toByte())
            putShort(0)
        }

    /** Orientation from the dimensions. */
    fun orientationOf(w: Int, h: Int): Int = if (h > w) ORIENT_PORTRAIT else ORIENT_LANDSCAPE

    /**
     * "fitCenter" geometry for the video: the whole video, scaled and centred in the
     * view. Returns [left, top, width, height], width/height never larger than the
     * view; all zeros if a dimension is ≤ 0.
     */
    fun fitVideo(viewW: Int, viewH: Int, videoW: Int, videoH: Int): FloatArray {
        if (viewW <= 0 || viewH <= 0 || videoW <= 0 || videoH <= 0) return floatArrayOf(0f, 0f, 0f, 0f)
        // Takes the smaller scale so the whole video fits. Example: view 1080×2400, video
        // 2400×1080: scale = min(0.45, 2.22) = 0.45, size 1080×486, left 0, top (2400 − 486) / 2 =
        // 957.
        val scale = minOf(viewW.toFloat() / videoW, viewH.toFloat() / videoH)
        // Rounding can exceed the view by a pixel, so each side is capped at the view size.
        val w = (videoW * scale).roundToInt().coerceAtMost(viewW).toFloat()
        val h = (videoH * scale).roundToInt().coerceAtMost(viewH).toFloat()
        val left = ((viewW - w) / 2f)
        val top = ((viewH - h) / 2f)
        return floatArrayOf(left, top, w, h)
    }

    /**
     * Ten 32-bit counters and percentiles (40 bytes) plus four 16-bit fields (8 bytes) fill
     * STATS_SIZE; battery temperature is the only signed 16-bit field.
     */
    fun stats(s: Stats): ByteArray =
        message(T_STATS, STATS_SIZE) {
            putInt(s.received).putInt(s.decoded)
            putInt(s.rendered).putInt(s.skippedRender)
            putInt(s.netP50Us).putInt(s.netP95Us)
            putInt(s.decodeP50Us).putInt(s.decodeP95Us)
            putInt(s.c2dP50Us).putInt(s.c2dP95Us)
            putShort(u16(s.thermalHeadroom))
            putShort(i16(s.batteryTemp))
            putShort(u16(s.displayHz))
            // Minimum RTT is sent in 16 bits, so any value above 65535 µs is reported as 65535.
            putShort(u16(s.rttMinUs.coerceIn(0, 65535)))
        }

    class Stats(
        val received: Int, val decoded: Int, val rendered: Int, val skippedRender: Int,
        val netP50Us: Int, val netP95Us: Int, val decodeP50Us: Int, val decodeP95Us: Int,
        val c2dP50Us: Int, val c2dP95Us: Int,
        val thermalHeadroom: Int, val batteryTemp: Int, val displayHz: Int,
        val rttMinUs: Int)

    /**
     * Payload is capped at MAX_ECHO bytes; a larger array is truncated, not split.
     */
    fun echo(payload: ByteArray): ByteArray {
        val n = payload.size.coerceAtMost(MAX_ECHO)
        return message(T_ECHO, n) { put(payload, 0, n) }
    }

    fun bulkRequest(totalBytes: Int): ByteArray =
        message(T_BULK_REQ, 4) { putInt(totalBytes) }

    /**
     * Filled by bulkEnd(): the byte count as unsigned 32-bit widened to Long, plus two server
     * timestamps.
     */
    class BulkEnd(val bytes: Long, val serverStartUs: Long, val serverEndUs: Long)

    /** Summary of the link benchmark. */
    fun benchResult(
        rttP50Us: Int,
        rttP95Us: Int,
        bulkKBps: Int,
        decodeP50Us: Int,
        decodeP95Us: Int,
        keysUsed: Int
    ): ByteArray =
        message(T_BENCH_RESULT, 24) {
            /**
             * Six 32-bit fields, 24 bytes in all.
             */
            putInt(rttP50Us).putInt(rttP95Us)
            putInt(bulkKBps).putInt(decodeP50Us).putInt(decodeP95Us)
            putInt(keysUsed)
        }

    fun bye(code: Int, reason: String = ""): ByteArray {
        // utf8Max keeps the reason within 256 bytes on a character boundary; the default empty
        // reason gives a 4-byte payload.
        val raw = utf8Max(reason, 256)
        return message(T_BYE, 4 + raw.size) {
            putShort(u16(code)).putShort(0)
            put(raw)
        }
    }

    // ─── Received headers ──────────────────────────────────────────────────────

    class Header(val type: Int, val length: Int)

    /** Reads the first 8 bytes. */
    fun header(b: ByteArray): Header {
        /**
         * Reads only bytes 0..7, so b must hold at least CTRL_HEADER bytes. The type is widened as
         * unsigned, but the length stays a signed Int, so a length with the top bit set comes out
         * negative.
         */
        val buf = ByteBuffer.wrap(b, 0, CTRL_HEADER).order(ByteOrder.LITTLE_ENDIAN)
        val type = buf.short.toInt() and 0xFFFF
        buf.short // reserved
        val length = buf.int
        return Header(type, length)
    }

    class Config(
        val version: Int,
        val mode: Int,
        val codec: Int,
        val videoW: Int,
        val videoH: Int,
        val fps: Int,
        val flags: Int,
        val bitrateKbps: Long,
        val serverNowUs: Long,
        val sessionId: Long,
        val desktopW: Int,
        val desktopH: Int) {
        /**
         * Infix and binds tighter than !=, so this reads as (flags and CF_TOUCH) != 0.
         */
        val touchAvailable get() = flags and CF_TOUCH != 0
        val cursorSeparate get() = flags and CF_CURSOR_SEPARATE != 0
        val softwareEncoder get() = flags and CF_SOFTWARE_ENCODER != 0
    }

    /** CONFIG, 32-byte payload. */
    fun config(p: ByteArray): Config? {
        // Fixed 32-byte layout; extra trailing bytes are ignored. Arguments are evaluated in
        // order, so their order below must match the wire order.
        if (p.size < 32) return null
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        // 2+1+1+2+2+2+2+4+8+4+2+2 = 32 bytes; bitrate and session id are u32 widened to Long, and
        // serverNowUs is read as a signed 64-bit value.
        return Config(
            b.short.toInt() and 0xFFFF,
            b.get().toInt() and 0xFF,
            b.get().toInt() and 0xFF,
            b.short.toInt() and 0xFFFF,
            b.short.toInt() and 0xFFFF,
            b.short.toInt() and 0xFFFF,
            b.short.toInt() and 0xFFFF,
            b.int.toLong() and 0xFFFFFFFFL,
            b.long,
            b.int.toLong() and 0xFFFFFFFFL,
            b.short.toInt() and 0xFFFF,
            b.short.toInt() and 0xFFFF,
        )
    }

    class VideoHeader(
        val type: Int,
        val flags: Int,
        val frameId: Long,
        val captureUs: Long,
        val encodeDoneDeltaUs: Long,
        val sendDeltaUs: Long,
        val size: Int,
        val width: Int,
        val height: Int
    ) {
        val key get() = flags and VF_KEY != 0
        val config get() = flags and VF_CONFIG != 0
        val reset get() = flags and VF_RESET != 0
    }

    /** VIDEO: checks the magic, then reads the 40-byte header. */
    fun videoHeader(b: ByteArray): VideoHeader? {
        // A mismatched magic returns null before any field is read; b must be at least
        // VIDEO_HEADER bytes long for the wrap below.
        for (i in 0 until 4) if (b[i] != MAGIC_VIDEO[i]) return null
        val buf = ByteBuffer.wrap(b, 0, VIDEO_HEADER).order(ByteOrder.LITTLE_ENDIAN)
        buf.position(4)
        val type = buf.get().toInt() and 0xFF
        val flags = buf.get().toInt() and 0xFF
        buf.short // reserved
        // Counting the magic, the reads stop at byte 36 of the 40, so the last four are not read.
        // frameId and both deltas are unsigned 32-bit, captureUs is signed 64-bit and size is a
        // signed Int.
        return VideoHeader(
            type, flags,
            buf.int.toLong() and 0xFFFFFFFFL,
            buf.long,
            buf.int.toLong() and 0xFFFFFFFFL,
            buf.int.toLong() and 0xFFFFFFFFL,
            buf.int,
            buf.short.toInt() and 0xFFFF,
            buf.short.toInt() and 0xFFFF,
        )
    }

    class Pong(val seq: Int, val t1PhoneUs: Long, val serverUs: Long)

    fun pong(p: ByteArray): Pong? {
        /**
         * 20 bytes: seq (4), phone time (8), server time (8).
         */
        if (p.size < 20) return null
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        return Pong(b.int, b.long, b.long)
    }

    class CursorPos(val x: Int, val y: Int, val visible: Boolean)

    fun cursorPos(p: ByteArray): CursorPos? {
        /**
         * Needs 8 bytes although only 5 are read: x and y as u16, then a visibility byte where any
         * non-zero value means visible.
         */
        if (p.size < 8) return null
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        return CursorPos(b.short.toInt() and 0xFFFF, b.short.toInt() and 0xFFFF,
            b.get().toInt() != 0)
    }

    class CursorShape(
        val w: Int, val h: Int, val hotX: Int, val hotY: Int,
        val shapeId: Long, val argb: IntArray)

    /** T_CURSOR_SHAPE: 12-byte header, then w×h ARGB pixels in little-endian. */
    fun cursorShape(p: ByteArray): CursorShape? {
        if (p.size < 12) return null
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        val w = b.short.toInt() and 0xFFFF
        val h = b.short.toInt() and 0xFFFF
        val hx = b.short.toInt() and 0xFFFF
        val hy = b.short.toInt() and 0xFFFF
        val id = b.int.toLong() and 0xFFFFFFFFL
        /**
         * The size is checked after the header is read: 0 or more than MAX_CURSOR on either side,
         * or too few pixel bytes, returns null. At 128×128 the pixel data is 65536 bytes, so w * h
         * * 4 cannot overflow.
         */
        if (w !in 1..MAX_CURSOR || h !in 1..MAX_CURSOR || p.size < 12 + w * h * 4) return null
        /**
         * Each pixel is four little-endian bytes assembled into one Int, so bytes 0x11 0x22 0x33
         * 0x44 become 0x44332211.
         */
        val px = IntArray(w * h) {
            (p[12 + it * 4].toInt() and 0xFF) or
            ((p[12 + it * 4 + 1].toInt() and 0xFF) shl 8) or
            ((p[12 + it * 4 + 2].toInt() and 0xFF) shl 16) or
            ((p[12 + it * 4 + 3].toInt() and 0xFF) shl 24)
        }
        return CursorShape(w, h, hx, hy, id, px)
    }

    class Notice(val code: Int, val message: String)

    /** T_STATUS: code + short text (≤ 256 bytes), with no control characters except '\n'. */
    fun notice(p: ByteArray): Notice? {
        if (p.size < 4) return null
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        val code = b.short.toInt() and 0xFFFF
        b.short // reserved
        /**
         * Decodes at most 256 bytes after the 4-byte header, then drops every char below space
         * except newline, so tab and carriage return are removed as well.
         */
        val msg = String(p, 4, minOf(p.size - 4, 256), Charsets.UTF_8).filter { it >= ' ' || it == '\n' }
        return Notice(code, msg)
    }

    fun bulkEnd(p: ByteArray): BulkEnd? {
        // Same 20-byte shape as PONG: an unsigned 32-bit byte count, then two signed 64-bit server
        // timestamps.
        if (p.size < 20) return null
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        return BulkEnd(b.int.toLong() and 0xFFFFFFFFL, b.long, b.long)
    }

    // ─── Helpers ───────────────────────────────────────────────────────────────

    /** UTF-8 ≤ max bytes (and ≤ MAX_TEXT), without cutting a character. */
    fun utf8Max(s: String, max: Int): ByteArray {
        // Takes only the first textPieces piece, so the result never exceeds MAX_TEXT even when
        // max is larger; an empty string returns an empty array.
        val parts = textPieces(s)
        val first = parts.firstOrNull() ?: return ByteArray(0)
        return if (first.size <= max) first else {
            // Steps back to the start of a UTF-8 character.
            var end = max
            // Continuation bytes match 10xxxxxx, and stepping back until first[end] is a lead or
            // ASCII byte puts the cut before that character. Example: max 256 with a 3-byte
            // character at bytes 255..257 moves end to 255.
            while (end > 0 && first[end].toInt() and 0xC0 == 0x80) end--
            first.copyOf(end)
        }
    }

    /** Decodes a hex token → 32 raw bytes. null if invalid. */
    fun tokenBytes(hex: String): ByteArray? {
        // Exactly 64 hex digits are required; Character.digit accepts upper and lower case, and
        // any non-hex character returns null.
        if (hex.length != 64) return null
        val out = ByteArray(32)
        for (i in 0 until 32) {
            val hi = Character.digit(hex[i * 2], 16)
            val lo = Character.digit(hex[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) return null
            // The high nibble comes from the even index and the low nibble from the odd one, so
            // "a5" gives 0xA5.
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    /**
     * Lower-case two-digit hex separated by spaces, the format unhex reads back.
     */
    fun hex(b: ByteArray): String = b.joinToString(" ") { "%02x".format(it.toInt() and 0xFF) }

    /** Decodes space-separated hex → bytes. For the self-test. */
    private fun unhex(s: String): ByteArray {
        // Splits on any run of whitespace; each token is parsed in base 16 and narrowed, so "FF"
        // becomes byte -1. A non-hex token throws NumberFormatException.
        val clean = s.trim().split(Regex("\\s+"))
        return ByteArray(clean.size) { clean[it].toInt(16).toByte() }
    }

    // ─── Self-test: byte examples ──────────────────────────────────────────────

    /** Returns null if everything matches, else the mismatches, one per line. */
    fun selfTest(): String? {
        val failures = mutableListOf<String>()
        // Records a mismatch instead of stopping, so one run reports every failing example.
        fun check(name: String, actual: ByteArray, expectedHex: String) {
            val expected = unhex(expectedHex)
            if (!actual.contentEquals(expected))
                failures += "$name: got ${hex(actual)} want ${hex(expected)}"
        }

        // PING seq=1 t1=1000000 µs
        check(
            "PING",
            ping(1, 1_000_000L),
            "02 00 00 00 0C 00 00 00 " +
            "01 00 00 00 40 42 0F 00 00 00 00 00",
        )

        // TOUCH id0 MOVE (0.5, 0.25) full pressure; id1 DOWN (100,200)
        check(
            "TOUCH",
            touch(
                5_000_000L,
                listOf(
                    Touch(0, TA_MOVE, 32768, 16384, 65535),
                    Touch(1, TA_DOWN, 100, 200, 30000),
                ),
            ),
            "10 00 00 00 1C 00 00 00 " +
            "02 00 00 00 40 4B 4C 00 00 00 00 00 " +
            "00 01 00 80 00 40 FF FF " +
            "01 00 64 00 C8 00 30 75",
        )

        // Control HELLO, SDK 33, caps 13, decode 4096x2176, version code 10,
        // default orientation and rotation (0).
        check(
            "HELLO",
            hello(
                Hello(
                    ROLE_CONTROL, ByteArray(32) { it.toByte() },
                    2400, 1080, 440, 120, 33, 13, 4096, 2176, 10,
                ),
            ),
            "01 00 00 00 40 00 00 00 " +
            "50 44 53 50 01 00 01 00 " +
            "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F " +
            "10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F " +
            "60 09 38 04 B8 01 78 00 21 00 0D 00 00 10 80 08 " +
            "0A 00 00 00 00 00 00 00",
        )

        // VIDEO header:
        // type=1 flags=key|config frame_id=7 capture=123456789 µs
        // encode_done−capture=8000 µs send−capture=9500 µs size=50000 2400×1080
        val video = videoHeader(
            unhex(
                "50 44 56 46 01 03 00 00 " +
                "07 00 00 00 15 CD 5B 07 00 00 00 00 " +
                "40 1F 00 00 1C 25 00 00 50 C3 00 00 " +
                "60 09 38 04 00 00 00 00",
            ),
        )
        // The video example is parsed, not built, so its fields are compared one by one instead of
        // through check.
        if (video == null || video.type != 1 || !video.key || !video.config ||
            video.reset || video.frameId != 7L ||
            video.captureUs != 123_456_789L || video.encodeDoneDeltaUs != 8000L ||
            video.sendDeltaUs != 9500L || video.size != 50000 ||
            video.width != 2400 || video.height != 1080
        ) failures += "VIDEO header parse"

        // Portrait HELLO: same message, version code 11, orientation=2 (portrait), rotation=0.
        check(
            "HELLO portrait",
            hello(
                Hello(
                    ROLE_CONTROL, ByteArray(32) { it.toByte() },
                    2400, 1080, 440, 120, 33, 13, 4096, 2176, 11,
                    ORIENT_PORTRAIT, 0,
                ),
            ),
            "01 00 00 00 40 00 00 00 " +
            "50 44 53 50 01 00 01 00 " +
            "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F " +
            "10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F " +
            "60 09 38 04 B8 01 78 00 21 00 0D 00 00 10 80 08 " +
            "0B 00 00 00 02 00 00 00",
        )

        // T_ORIENTATION portrait
        check("ORIENTATION", orientation(ORIENT_PORTRAIT, 0),
            "22 00 00 00 04 00 00 00 02 00 00 00")

        // Header
        val h = header(unhex("02 00 00 00 0C 00 00 00"))
        if (h.type != 2 || h.length != 12) failures += "header parse"

        // null means every example matched; otherwise the failures are joined one per line.
        return if (failures.isEmpty()) null else failures.joinToString("\n")
    }

    /**
     * Makes main a static method on the object, so the JVM can run the self-test directly.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val failure = selfTest()
        println(failure ?: "DisplayProtocol self-test: all byte examples match")
        // After the result is printed, check throws IllegalStateException with the mismatch text
        // if any example failed.
        check(failure == null) { failure!! }
    }
}
