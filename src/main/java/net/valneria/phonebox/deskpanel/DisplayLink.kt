/*
 * Runs one phone display session from a worker thread. It asks the agent for a session over USB,
 * opens a control socket and then a video socket to the port it gets back, and feeds the received
 * frames into the decoder. Once the control handshake succeeds, a sender thread drains the
 * outbound queue and adds pings, per-second stats and listener snapshots. A reader thread parses
 * inbound control messages and updates the clock offset, config and pause state. Telemetry lives
 * in atomic counters and a lock-guarded sample window: the video and decoder paths write to it and
 * the sender rolls it up. When a session ends, cleanup closes both sockets, and runLoop uses the
 * recorded BYE or outcome to decide between a backoff reconnect and reporting a problem.
 */
package net.valneria.phonebox.deskpanel

import android.os.Process
import android.util.Log
import android.view.Surface
import net.valneria.phonebox.deskpanel.DisplayProtocol.BYE_MODE
import net.valneria.phonebox.deskpanel.DisplayProtocol.BYE_NORMAL
import net.valneria.phonebox.deskpanel.DisplayProtocol.BYE_NO_DRIVER
import net.valneria.phonebox.deskpanel.DisplayProtocol.BYE_PROTOCOL
import net.valneria.phonebox.deskpanel.DisplayProtocol.BYE_REPLACED
import net.valneria.phonebox.deskpanel.DisplayProtocol.BYE_SHUTDOWN
import net.valneria.phonebox.deskpanel.DisplayProtocol.BYE_TIMEOUT
import net.valneria.phonebox.deskpanel.DisplayProtocol.BYE_TOKEN
import net.valneria.phonebox.deskpanel.DisplayProtocol.BYE_VERSION
import net.valneria.phonebox.deskpanel.DisplayProtocol.CONTROL_SILENCE_MS
import net.valneria.phonebox.deskpanel.DisplayProtocol.CTRL_HEADER
import net.valneria.phonebox.deskpanel.DisplayProtocol.HELLO_OK_TIMEOUT_MS
import net.valneria.phonebox.deskpanel.DisplayProtocol.IDR_BACKLOG
import net.valneria.phonebox.deskpanel.DisplayProtocol.IDR_DECODER_ERROR
import net.valneria.phonebox.deskpanel.DisplayProtocol.IDR_MIN_GAP_MS
import net.valneria.phonebox.deskpanel.DisplayProtocol.IDR_MISSING
import net.valneria.phonebox.deskpanel.DisplayProtocol.IDR_START
import net.valneria.phonebox.deskpanel.DisplayProtocol.KEYS_ALL
import net.valneria.phonebox.deskpanel.DisplayProtocol.MAX_CTRL_PAYLOAD
import net.valneria.phonebox.deskpanel.DisplayProtocol.MAX_VIDEO_PAYLOAD
import net.valneria.phonebox.deskpanel.DisplayProtocol.ORIENT_LANDSCAPE
import net.valneria.phonebox.deskpanel.DisplayProtocol.PING_FAST_COUNT
import net.valneria.phonebox.deskpanel.DisplayProtocol.PING_FAST_MS
import net.valneria.phonebox.deskpanel.DisplayProtocol.PING_MS
import net.valneria.phonebox.deskpanel.DisplayProtocol.PORT
import net.valneria.phonebox.deskpanel.DisplayProtocol.ROLE_BENCH
import net.valneria.phonebox.deskpanel.DisplayProtocol.ROLE_CONTROL
import net.valneria.phonebox.deskpanel.DisplayProtocol.ROLE_VIDEO
import net.valneria.phonebox.deskpanel.DisplayProtocol.ST_RESUMED
import net.valneria.phonebox.deskpanel.DisplayProtocol.ST_SECURE_DESKTOP
import net.valneria.phonebox.deskpanel.DisplayProtocol.T_BULK
import net.valneria.phonebox.deskpanel.DisplayProtocol.T_BULK_END
import net.valneria.phonebox.deskpanel.DisplayProtocol.T_BYE
import net.valneria.phonebox.deskpanel.DisplayProtocol.T_CONFIG
import net.valneria.phonebox.deskpanel.DisplayProtocol.T_CURSOR_POS
import net.valneria.phonebox.deskpanel.DisplayProtocol.T_CURSOR_SHAPE
import net.valneria.phonebox.deskpanel.DisplayProtocol.T_ECHO_REPLY
import net.valneria.phonebox.deskpanel.DisplayProtocol.T_HELLO_OK
import net.valneria.phonebox.deskpanel.DisplayProtocol.T_PONG
import net.valneria.phonebox.deskpanel.DisplayProtocol.T_STATUS
import net.valneria.phonebox.deskpanel.DisplayProtocol.VIDEO_HEADER
import net.valneria.phonebox.deskpanel.DisplayProtocol.VIDEO_SILENCE_MS
import net.valneria.phonebox.deskpanel.DisplayProtocol.V_AU
import net.valneria.phonebox.deskpanel.DisplayProtocol.V_KEEPALIVE
import net.valneria.phonebox.deskpanel.DisplayProtocol.V_PAUSED
import org.json.JSONObject
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * One phone display session: requests a session from the agent over USB, connects to
 * its local port, runs the HELLO → HELLO_OK handshake, and then concurrently
 *  - PULLS VIDEO frames (socket → [VideoDecoder] → the panel's Surface) and
 *  - PUSHES control messages, pings, stats and ACKs (queue → socket) and processes
 *    pong/cursor/config/status messages,
 * with latency statistics, automatic reconnection, and — for the `bench` mode — the
 * link measurement. Decoder trouble drops frames and requests a recovery IDR.
 *
 * Everything is reported through [Listener]; callbacks arrive on background threads.
 */
class DisplayLink(
    private val agent: AgentLink,
    private val options: Options,
    private val hello: Hello,
    private val phone: Phone,
    private val listener: Listener
) {

    /**
     * Terminal problems reported through Listener.onProblem. runLoop stops after reporting any of
     * them except NO_USB, which it keeps retrying. Most come either from HTTP codes in
     * createSession or from BYE codes in byeOutcome.
     */
    enum class Problem {
        NO_USB,            // no reply from the agent over USB
        OLD_AGENT,         // HTTP 404 on the session endpoint
        USB_ONLY,          // HTTP 403 on the session endpoint
        DRIVER_MISSING,
        DRIVER_NOT_RUNNING,
        UNSUPPORTED,
        PORT_BUSY,
        MODE_UNAVAILABLE,
        BAD_REQUEST,
        STOPPED_BY_PC,
        REPLACED,
        DECODER,
        BYE,
        FAILED
    }

    /**
     * Phases reported through Listener.onPhase. PAUSED and STREAMING toggle with the paused flag,
     * from both V_PAUSED video frames and T_STATUS secure-desktop notices.
     */
    enum class Phase { CONNECTING, USB_WAIT, WAITING_VIDEO, STREAMING, PAUSED, RECONNECTING, BENCH }

    /**
     * Every callback runs on the worker, sender, reader or decoder thread, never on the UI thread.
     * Implementations must do their own thread hand-off.
     */
    interface Listener {
        /** The connection phase changed. */
        fun onPhase(phase: Phase)
        /**
         * Receives the session JSON from the agent with the token field already removed.
         */
        fun onSession(info: JSONObject)
        fun onConfig(config: DisplayProtocol.Config)
        fun onStatus(notice: DisplayProtocol.Notice)
        fun onCursorPos(pos: DisplayProtocol.CursorPos)
        fun onCursorShape(shape: DisplayProtocol.CursorShape)
        fun onRecovered()
        /**
         * Called every 500 ms from the sender thread.
         */
        fun onStats(s: Snapshot)
        /**
         * RTT percentiles are echo round trips in microseconds. kBps is KiB per second of bulk
         * payload.
         */
        fun onBench(rttP50Us: Long, rttP95Us: Long, kBps: Long)
        fun onProblem(problem: Problem, message: String?)
    }

    /**
     * Settings for the session request query: createSession leaves out the values marked as not
     * sent, and options.mode also decides whether runSession takes the bench path.
     */
    class Options(
        val mode: String,          // "bench" runs the link measurement
        val preset: String,        // "auto" = not sent
        val fps: Int,              // 0 = not sent
        val monitor: Int,          // 0 = not sent
        val keys: Int              // decoder key policy bitmask
    )

    /**
     * Screen and decoder capabilities copied into every HELLO. Only the orientation and rotation
     * change after construction, through setOrientation.
     */
    class Hello(
        val screenW: Int,
        val screenH: Int,
        val densityDpi: Int,
        val maxRefreshHz: Int,
        val sdkInt: Int,
        val caps: Int,
        val maxDecodeW: Int,
        val maxDecodeH: Int,
        val appVersionCode: Int,
        /** This panel's orientation policy. */
        val orientation: Int = ORIENT_LANDSCAPE,
        /** Current Surface rotation (0/1/2/3). */
        val rotation: Int = 0
    )

    /**
     * Phone-side hooks for stats the media pipeline doesn't know (thermal/battery/
     * refresh). Called off the main thread — keep them cheap.
     */
    interface Phone {
        /** Thermal headroom, 65535 when unknown. */
        fun thermalHeadroom(): Int
        /** Battery temperature, 32767 when unknown. */
        fun batteryTemp(): Int
        /**
         * Sampled once per STATS message; an exception is reported as 0.
         */
        fun displayHz(): Int
        /** The decoder's render target — the panel's Surface. */
        fun surface(): Surface?
    }

    // ---- public control surface (safe from the UI thread) ---------------------

    @Volatile private var stopped = false
    /**
     * True from just after the control handshake until closeSockets or cleanup. send() and
     * orientation pushes are dropped while it is false.
     */
    @Volatile private var streaming = false
    /**
     * Kept so closeSockets can close this socket from other threads, which unblocks the blocking
     * reads in videoLoop.
     */
    @Volatile private var video: Socket? = null
    @Volatile private var control: Socket? = null
    /**
     * Non-null only while a control socket is open. stop() uses it to decide whether a BYE can
     * still be written.
     */
    @Volatile private var controlOut: OutputStream? = null
    /**
     * Serialises write() calls. In bench mode the worker thread and the sender thread both write
     * to the same stream, so without this their frames could interleave.
     */
    private val writeLock = Any()
    /** Outbound control messages; the sender thread drains them. */
    private val queue = LinkedBlockingQueue<ByteArray>()
    /**
     * Guards orientation, rotation and the sent* pair, so that a HELLO and a live ORIENTATION
     * update never disagree about what was last sent.
     */
    private val orientLock = Any()

    /** Current orientation policy + Surface rotation; a change is pushed live (ORIENTATION). */
    @Volatile private var orientation = hello.orientation
    /**
     * Set from the UI through setOrientation and read when building each HELLO.
     */
    @Volatile private var rotation = hello.rotation
    /** Last orientation and rotation sent (also set by a non-video HELLO) — avoids resending unchanged ones. */
    private var sentOrientation = 0
    /**
     * Written only while orientLock is held. Comparing against these values skips an ORIENTATION
     * message when nothing changed since the last HELLO or update.
     */
    private var sentRotation = 0

    /** Queue one orientation update (orientLock held). No-op unless streaming outside bench mode. */
    private fun sendOrientationLocked() {
        // Outside streaming the new values are simply kept. The next control HELLO carries them,
        // and helloFor records them as already sent.
        if (!streaming || stopped || options.mode == "bench") return
        if (orientation == sentOrientation && rotation == sentRotation) return
        sentOrientation = orientation
        sentRotation = rotation
        queue.offer(DisplayProtocol.orientation(orientation, rotation))
    }

    /** Queue a mode change request. */
    fun setMode(mode: Int, preset: Int, fps: Int, monitor: Int) {
        // Goes through send(), so it is silently dropped unless a session is streaming.
        send(DisplayProtocol.setMode(mode, preset, fps, monitor))
    }

    /** Panel orientation: update the policy + Surface rotation and push the delta live. */
    fun setOrientation(newOrientation: Int, newRotation: Int) {
        // Both values are stored even when not streaming, so a later HELLO picks them up.
        synchronized(orientLock) {
            orientation = newOrientation
            rotation = newRotation
            sendOrientationLocked()
        }
    }

    /**
     * The single runLoop thread. stop() interrupts it to cut short any pause() sleep.
     */
    private var worker: Thread? = null

    /**
     * Decoder callbacks update the cumulative counters and add decode time and capture-to-display
     * samples to the shared window. The capture-to-display sample is only recorded once a clock
     * offset exists, because it converts the phone's output time into agent time.
     */
    val decoder = VideoDecoder(object : VideoDecoder.Events {
        override fun onDecoded(captureUs: Long, inUs: Long, outUs: Long, rendered: Boolean) {
            decodedCount.incrementAndGet()
            if (rendered) renderedCount.incrementAndGet() else skipped.incrementAndGet()
            synchronized(win) {
                win.decode.add(outUs - inUs)
                // Example: outUs 10_000, offsetUs 500_000, captureUs 495_000 gives 15_000 µs from
                // capture to display.
                if (hasOffset) win.c2d.add(outUs + offsetUs - captureUs)
            }
        }

        override fun onDecoderError(e: Exception) {
            Log.w(TAG, "decoder error: ${e.message}")
            // The flag is only set here. The next feed() call sees it, reconfigures the decoder
            // and asks for an IDR_DECODER_ERROR keyframe.
            decoderBroken = true
        }
    })

    fun start() {
        // Must be called only once. Each call starts a new worker that runs the whole reconnect
        // loop.
        worker = Thread({ runLoop() }, "pd-display").apply { start() }
    }

    /** Idempotent. Stops reconnecting, tears everything down, and (best effort) sends BYE. */
    fun stop() {
        // This check is not atomic, so two concurrent callers could both get past it. The effects
        // are repeated but do no harm: an extra BYE_MARK and an extra close.
        if (stopped) return
        stopped = true
        streaming = false
        // Give the sender a short window to write BYE before the sockets close.
        if (controlOut != null) queue.offer(BYE_MARK)
        worker?.interrupt()
        // Closing happens on a separate thread after 150 ms. This gives the sender time to write
        // BYE, and stop() returns without blocking.
        Thread({
            try { Thread.sleep(150) } catch (e: InterruptedException) {}
            closeSockets()
        }, "pd-display-close").start()
    }

    val isStopped get() = stopped

    /** Estimate: agent_time ≈ DisplayProtocol.nowUs() + offsetUs (min-RTT based); null before the first sample. */
    fun offset(): Long? = if (hasOffset) offsetUs else null

    /** Queue one already-built control message; dropped unless streaming. */
    fun send(message: ByteArray) {
        // Messages sent before the handshake or after teardown are dropped rather than left in the
        // queue for a later session.
        if (stopped || !streaming) return
        queue.offer(message)
    }

    /** Ask for a recovery keyframe; at most one request per 250 ms. */
    fun requestIdr(reason: Int) {
        // lastIdrAt is volatile, but this check and the update are not atomic. Two threads calling
        // at once could both pass.
        val now = System.currentTimeMillis()
        if (now - lastIdrAt < IDR_MIN_GAP_MS) return
        lastIdrAt = now
        // Unlike send(), this does not check streaming. cleanup() clears the queue between
        // sessions.
        queue.offer(DisplayProtocol.requestIdr(reason))
    }

    // ---- the loop --------------------------------------------------------------

    private fun runLoop() {
        // attemptNoUsbSince marks when the current run of NO_USB failures began; reportedNoUsb
        // makes sure that NO_USB is reported only once per outage.
        listener.onPhase(Phase.CONNECTING)
        var failAttempt = 0
        var attemptNoUsbSince = 0L
        var reportedNoUsb = false

        while (!stopped) {
            val session = try {
                createSession()
            } catch (e: SessionError) {
                // A missing USB reply is retried every second and never gives up. The first 10 s
                // show USB_WAIT; after that NO_USB is reported once while the retries continue.
                if (e.problem == Problem.NO_USB) {
                    val now = System.currentTimeMillis()
                    if (attemptNoUsbSince == 0L) attemptNoUsbSince = now
                    if (now - attemptNoUsbSince > USB_WAIT_MS) {
                        if (!reportedNoUsb) { reportedNoUsb = true; listener.onProblem(Problem.NO_USB, null) }
                    } else {
                        listener.onPhase(Phase.USB_WAIT)
                    }
                    if (!pause(1_000)) break
                    continue
                }
                // Only the 502/504 case is marked transient, and it is retried with backoff. Every
                // other SessionError is reported and ends the loop.
                if (e.transient && e.problem == Problem.FAILED) {
                    if (!pause(backoff(failAttempt++))) break
                    continue
                }
                listener.onProblem(e.problem, e.message)
                break
            } catch (e: Exception) {
                Log.w(TAG, "session request: ${e.message}")
                if (!pause(backoff(failAttempt++))) break
                continue
            }
            // This pairs with the single NO_USB report: the first session after an outage sends
            // onRecovered.
            if (reportedNoUsb) { reportedNoUsb = false; listener.onRecovered() }
            listener.onSession(session.info)
            val connectedAt = System.currentTimeMillis()
            val outcome = try {
                runSession(session)
            } catch (e: Exception) {
                Log.w(TAG, "session: ${e.message}")
                Outcome.Reconnect()
            } finally {
                // Runs after every session, including ones that threw. This stops the sender,
                // clears the queue and resets bye, so the next session starts clean.
                cleanup()
            }
            // A stop() during the session wins over whatever outcome the session returned.
            if (stopped || outcome is Outcome.Stopped) break
            when (outcome) {
                is Outcome.Failed -> { listener.onProblem(outcome.problem, outcome.message); break }
                is Outcome.Reconnect -> {
                    // A session that ran for seconds earns a fresh backoff ladder.
                    if (System.currentTimeMillis() - connectedAt > 5_000) failAttempt = 0
                    listener.onPhase(Phase.RECONNECTING)
                    // A quick reconnect (refused connect, expired token, BYE_TOKEN) skips the
                    // sleep and requests a new session at once.
                    if (!outcome.quick && !pause(backoff(failAttempt++))) break
                    // After a session attempt, a new USB loss gets a fresh 10 s USB_WAIT window.
                    attemptNoUsbSince = 0L
                }
                is Outcome.Stopped -> break
            }
        }
        // Also runs when the loop is left without a session, for example on a reported
        // SessionError. The decoder is released only here, so it survives across reconnects.
        cleanup()
        decoder.release()
    }

    /**
     * Doubles from 250 ms and is capped at 3 s. Attempts 0 to 3 give 250, 500, 1000 and 2000 ms;
     * attempt 4 and later give 3000 ms.
     */
    private fun backoff(attempt: Int): Long = minOf(3_000L, 250L shl minOf(attempt, 4))

    /** Sleep (interrupted by stop()); false once stopped. */
    private fun pause(ms: Long): Boolean {
        // An interrupt from stop() ends the sleep early; the return value then tells the caller to
        // give up.
        try { Thread.sleep(ms) } catch (e: InterruptedException) { }
        return !stopped
    }

    private fun createSession(): Session {
        // Optional parameters are added only when they differ from their "not sent" defaults.
        // Example: preset "auto", fps 60, monitor 0 gives ?mode=<mode>&fps=60.
        val path = buildString {
            append("/api/display/session?mode=").append(options.mode)
            if (options.preset != "auto") append("&preset=").append(options.preset)
            if (options.fps > 0) append("&fps=").append(options.fps)
            if (options.monitor > 0) append("&monitor=").append(options.monitor)
        }
        val response = agent.usbRequest("POST", path)
            ?: throw SessionError(Problem.NO_USB, null)
        // If the body cannot be read or is not JSON, the result is an empty object, so the HTTP
        // status alone still picks the outcome.
        val text = try {
            response.body.use { it.bufferedReader(Charsets.UTF_8).readText() }
        } catch (e: Exception) { "" }
        val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        // optString gives "" for a missing key. The isNull check also keeps a JSON null from
        // turning into message text.
        val message = json.optString("message").takeIf { it.isNotBlank() && !json.isNull("message") }
        when (val code = response.code) {
            200 -> {}
            // For 409 the body's error field picks the problem. Unknown values become a
            // non-transient FAILED, which ends the loop.
            409 -> throw SessionError(
                when (json.optString("error")) {
                    "driver-not-running" -> Problem.DRIVER_NOT_RUNNING
                    "mode-unavailable" -> Problem.MODE_UNAVAILABLE
                    "driver-missing" -> Problem.DRIVER_MISSING
                    else -> Problem.FAILED
                }, message)
            403 -> throw SessionError(Problem.USB_ONLY, message)
            404 -> throw SessionError(Problem.OLD_AGENT, null)
            501 -> throw SessionError(Problem.UNSUPPORTED, message)
            503 -> throw SessionError(Problem.PORT_BUSY, message)
            400 -> throw SessionError(Problem.BAD_REQUEST, message)
            502, 504 -> throw SessionError(Problem.FAILED, message, transient = true)
            else -> throw SessionError(Problem.FAILED, message ?: "HTTP $code")
        }
        // A token that is missing or cannot be parsed counts as a hard failure, even with a 200
        // response.
        val token = DisplayProtocol.tokenBytes(json.optString("token"))
            ?: throw SessionError(Problem.FAILED, "bad token")
        // A missing or out-of-range port, such as 0 or 70000, falls back to the default PORT.
        val port = json.optInt("port", PORT).let { if (it in 1..65535) it else PORT }
        // The token is removed so the info given to onSession never contains it.
        json.remove("token")
        return Session(token, port, System.currentTimeMillis(), json)
    }

    /** Connect to the session's local port, retrying refused/timed-out attempts while the session is fresh. */
    private fun connect(s: Session): Socket? {
        while (!stopped) {
            val socket = Socket()
            try {
                // Disable Nagle so small control messages go out at once.
                socket.tcpNoDelay = true
                // Connects with a 1 s timeout. Only refused and timed-out attempts are retried;
                // any other IOException propagates and runLoop treats it as a normal Reconnect.
                socket.connect(InetSocketAddress("127.0.0.1", s.port), 1_000)
                return socket
            } catch (e: IOException) {
                runCatching { socket.close() }
                if (e is ConnectException || e is SocketTimeoutException) {
                    // Example: a session created at time T is retried about once a second until
                    // T+9 s. After that, null makes the caller ask for a new session.
                    if (System.currentTimeMillis() - s.createdAt > 9_000) return null // token expired
                    listener.onPhase(Phase.USB_WAIT)
                    if (!pause(1_000)) return null
                } else throw e
            }
        }
        return null
    }

    /** Build the HELLO for [role] (1 control, 2 video, 3 bench control) with the current orientation. */
    private fun helloFor(role: Int, token: ByteArray): ByteArray = synchronized(orientLock) {
        // Control and bench HELLOs carry the orientation and count as having sent it. The video
        // HELLO comes later on the same session and leaves that baseline alone.
        if (role != ROLE_VIDEO) { sentOrientation = orientation; sentRotation = rotation }
        DisplayProtocol.hello(DisplayProtocol.Hello(role, token, hello.screenW, hello.screenH,
            hello.densityDpi, hello.maxRefreshHz, hello.sdkInt, hello.caps, hello.maxDecodeW,
            hello.maxDecodeH, hello.appVersionCode, orientation, rotation))
    }

    private fun runSession(s: Session): Outcome {
        val bench = options.mode == "bench"
        // Control connection first (HELLO role CONTROL).
        val ctrl = connect(s) ?: return if (stopped) Outcome.Stopped else Outcome.Reconnect(quick = true)
        control = ctrl
        // The HELLO_OK timeout applies only to the handshake read. It is replaced by the longer
        // silence timeout once streaming starts.
        ctrl.soTimeout = HELLO_OK_TIMEOUT_MS
        val din = DataInputStream(ctrl.getInputStream())
        controlOut = ctrl.getOutputStream()
        // The midpoint of the HELLO round trip seeds the clock offset.
        val t1 = DisplayProtocol.nowUs()
        // Written directly because the sender thread has not started yet. Nothing else writes to
        // controlOut at this point.
        write(helloFor(if (bench) ROLE_BENCH else ROLE_CONTROL, s.token))
        // A BYE or a missing reply returns through byeOutcome. handshake throws on any other frame
        // type, and runLoop turns that into a Reconnect.
        val config = handshake(din) ?: return byeOutcome()
        val t4 = DisplayProtocol.nowUs()
        // Assumes a symmetric path, so the agent's clock reading matches the phone's midpoint
        // time. Example: t1 1_000, t4 3_000, serverNowUs 50_000 gives an offset of 48_000 µs.
        // Later PONGs replace this value in clockSample.
        offsetUs = config.serverNowUs - (t1 + (t4 - t1) / 2)
        hasOffset = true
        this.config = config
        listener.onConfig(config)
        ctrl.soTimeout = CONTROL_SILENCE_MS
        // Must come before sendOrientationLocked and startSender. Both send() and the orientation
        // push drop their messages while streaming is false.
        streaming = true
        // Seed the agent's orientation policy.
        synchronized(orientLock) { sendOrientationLocked() }
        startSender()

        // Bench mode reads the control stream on this thread and never opens a video connection.
        if (bench) return runBench(din)

        // Video connection (HELLO role VIDEO).
        startReader(din)
        listener.onPhase(Phase.WAITING_VIDEO)
        val vid = connect(s) ?: return if (stopped) Outcome.Stopped else Outcome.Reconnect(quick = true)
        video = vid
        vid.soTimeout = HELLO_OK_TIMEOUT_MS
        val vin = DataInputStream(vid.getInputStream())
        // The video HELLO goes straight onto the video socket, not through write(), because
        // writeLock and the queue belong to the control stream only.
        vid.getOutputStream().write(helloFor(ROLE_VIDEO, s.token))
        handshake(vin) ?: return byeOutcome()
        vid.soTimeout = VIDEO_SILENCE_MS
        return videoLoop(vin)
    }

    /**
     * What runLoop does after a session: Reconnect retries (quick skips backoff), Failed reports
     * and stops, Stopped ends silently.
     */
    private sealed class Outcome {
        class Reconnect(val quick: Boolean = false) : Outcome()
        class Failed(val problem: Problem, val message: String?) : Outcome()
        object Stopped : Outcome()
    }

    /**
     * createdAt is used to decide when connect() gives up because the token is too old.
     */
    private class Session(val token: ByteArray, val port: Int, val createdAt: Long, val info: JSONObject)
    /**
     * transient marks the failure kinds that runLoop retries with backoff instead of reporting.
     */
    private class SessionError(val problem: Problem, message: String?, val transient: Boolean = false) : Exception(message)

    /** Read HELLO_OK (or BYE) — one frame. Returns the config or null (sets [bye] for the rest). */
    private fun handshake(input: DataInputStream): DisplayProtocol.Config? {
        /**
         * The header is read in full first. Its length is checked before the body buffer is
         * allocated, so a bad length cannot cause a huge allocation.
         */
        val head = ByteArray(CTRL_HEADER).also { input.readFully(it) }
        val h = DisplayProtocol.header(head)
        if (h.length < 0 || h.length > MAX_CTRL_PAYLOAD) throw IOException("bad length")
        val body = ByteArray(h.length).also { input.readFully(it) }
        return when (h.type) {
            T_HELLO_OK -> DisplayProtocol.config(body) ?: throw IOException("short HELLO_OK")
            // If the BYE body cannot be parsed, bye stays null and byeOutcome treats it as a plain
            // Reconnect.
            T_BYE -> { bye = DisplayProtocol.notice(body); null }
            else -> throw IOException("expected HELLO_OK, got ${h.type}")
        }
    }

    /**
     * Set by the handshake or the reader thread and read by the video thread after a failed read.
     * cleanup resets it so one session's BYE does not decide the next session's outcome.
     */
    @Volatile private var bye: DisplayProtocol.Notice? = null

    private fun byeOutcome(): Outcome {
        // If no BYE was recorded, the connection simply dropped, which counts as a normal
        // reconnect with backoff.
        val notice = bye ?: return Outcome.Reconnect()
        val message = notice.message.takeIf { it.isNotBlank() }
        return when (notice.code) {
            BYE_NORMAL -> Outcome.Failed(Problem.STOPPED_BY_PC, message)
            BYE_REPLACED -> Outcome.Failed(Problem.REPLACED, message)
            // A rejected token only needs a fresh session, so runLoop reconnects at once without
            // backoff.
            BYE_TOKEN -> Outcome.Reconnect(quick = true)
            BYE_VERSION -> Outcome.Failed(Problem.OLD_AGENT, message)
            BYE_TIMEOUT, BYE_SHUTDOWN -> Outcome.Reconnect()
            BYE_NO_DRIVER -> Outcome.Failed(Problem.DRIVER_MISSING, message)
            BYE_MODE -> Outcome.Failed(Problem.MODE_UNAVAILABLE, message)
            else -> Outcome.Failed(Problem.BYE, message)
        }
    }

    /** The video receive loop. One reusable buffer, grown on demand up to 4 MiB. */
    private fun videoLoop(input: DataInputStream): Outcome {
        // The video path gets the highest display priority. A failure to raise it is ignored.
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY) } catch (e: Exception) {}
        val header = ByteArray(VIDEO_HEADER)
        // Reused for every frame. Example: a 300 KiB frame into the 256 KiB buffer grows it to
        // max(300 KiB, 512 KiB), capped at MAX_VIDEO_PAYLOAD.
        var buffer = ByteArray(256 * 1024)
        var firstFrameAt = 0L
        val connectedAt = System.currentTimeMillis()
        while (!stopped) {
            try {
                input.readFully(header)
            } catch (e: IOException) {
                // A read failure caused by stop() ends quietly. One that follows a BYE seen by the
                // reader maps through byeOutcome; anything else reconnects.
                return when {
                    stopped -> Outcome.Stopped
                    bye != null -> byeOutcome()
                    else -> Outcome.Reconnect()
                }
            }
            val vh = DisplayProtocol.videoHeader(header) ?: return Outcome.Reconnect()
            // A header that cannot be parsed or a size out of range means the stream has lost
            // sync, so the session is dropped.
            if (vh.size < 0 || vh.size > MAX_VIDEO_PAYLOAD) return Outcome.Reconnect()
            if (vh.size > buffer.size) buffer = ByteArray(minOf(MAX_VIDEO_PAYLOAD, maxOf(vh.size, buffer.size * 2)))
            try { input.readFully(buffer, 0, vh.size) } catch (e: IOException) {
                return when {
                    stopped -> Outcome.Stopped
                    bye != null -> byeOutcome()
                    else -> Outcome.Reconnect()
                }
            }
            when (vh.type) {
                V_AU -> {
                    val now = DisplayProtocol.nowUs()
                    // ACK every frame on receipt.
                    queue.offer(DisplayProtocol.frameAck(vh.frameId.toInt(), now))
                    received.incrementAndGet()
                    bytesIn.addAndGet(vh.size + VIDEO_HEADER.toLong())
                    if (vh.key) idrSeen.incrementAndGet()
                    if (hasOffset) synchronized(win) {
                        // Network latency in agent time: arrival converted with offsetUs, minus
                        // the agent's send time (capture time plus sendDeltaUs).
                        win.net.add(now + offsetUs - (vh.captureUs + vh.sendDeltaUs))
                    }
                    // Any frame that arrives while paused ends the pause, whether the pause came
                    // from V_PAUSED or a secure-desktop status.
                    if (paused) { paused = false; listener.onPhase(Phase.STREAMING) }
                    if (firstFrameAt == 0L) { firstFrameAt = now; listener.onPhase(Phase.STREAMING) }
                    // Only a non-null outcome ends the loop. Frames that are dropped or need an
                    // IDR return null and streaming continues.
                    val reason = feed(vh, buffer)
                    if (reason != null) return reason
                }
                // Heartbeat: still no frame after 1.5 s — ask for a keyframe.
                V_KEEPALIVE -> if (firstFrameAt == 0L && System.currentTimeMillis() - connectedAt > 1_500) requestIdr(IDR_START)
                V_PAUSED -> if (!paused) { paused = true; listener.onPhase(Phase.PAUSED) }
            }
        }
        // Reached only when stopped is seen at the top of the loop.
        return Outcome.Stopped
    }

    /**
     * Written by both the video thread and the reader thread. Checking the flag first means each
     * transition is announced only once.
     */
    @Volatile private var paused = false

    /** Feed one frame to the decoder. Returns a reconnect/fail outcome on an
     *  unrecoverable decoder error, null otherwise (including benign drops). */
    private fun feed(vh: DisplayProtocol.VideoHeader, data: ByteArray): Outcome? {
        // Width and height of 0 in the frame header mean "unchanged". The current config size is
        // used instead, and 0 if there is no config.
        val w = if (vh.width > 0) vh.width else config?.videoW ?: 0
        val h = if (vh.height > 0) vh.height else config?.videoH ?: 0
        // Reconfiguring happens on a reset flag, after a decoder error, on first use, or whenever
        // the frame size differs from what the decoder was set up for.
        val needConfigure = vh.reset || decoderBroken || !decoder.configured ||
            decoder.width != w || decoder.height != h
        if (needConfigure) {
            // Without a Surface there is nothing to render into, so the session is retried instead
            // of failing.
            val surface = phone.surface() ?: return if (stopped) Outcome.Stopped else Outcome.Reconnect()
            // Read before clearing so the IDR reason tells a recovery from a plain reconfigure.
            val broken = decoderBroken
            decoderBroken = false
            if (w <= 0 || h <= 0 || !decoder.configure(surface, w, h, options.keys)) {
                // A zero size or a configure failure cannot be fixed by reconnecting, so DECODER
                // is reported with the size as its message.
                return if (stopped) Outcome.Stopped else Outcome.Failed(Problem.DECODER, "${w}x${h}")
            }
            // A freshly configured decoder needs a keyframe. Starting on a non-key frame triggers
            // a request, and the reason distinguishes error recovery from a plain reconfigure.
            if (!vh.key) requestIdr(if (broken) IDR_DECODER_ERROR else IDR_MISSING)
        }
        // Back-pressure first: if the decode queue shows too many unconsumed
        // frames, drop to the next keyframe and ask for it.
        if (decoder.pending > 3) {
            decoder.flush()
            requestIdr(IDR_BACKLOG)
            // A non-key frame after a flush could not be decoded anyway, so it is dropped. A key
            // frame goes on into the flushed decoder.
            if (!vh.key) return null
        }
        when (decoder.queue(data, vh.size, vh.key, vh.captureUs)) {
            VideoDecoder.Result.OK -> {}
            // The decoder is waiting for a keyframe and has rejected this frame. requestIdr limits
            // how often that keyframe is asked for.
            VideoDecoder.Result.WAITING_KEY -> requestIdr(IDR_MISSING)
            VideoDecoder.Result.NO_BUFFER -> { decoder.flush(); requestIdr(IDR_BACKLOG) }
            VideoDecoder.Result.TOO_LARGE -> { decoder.flush(); requestIdr(IDR_MISSING) }
            // The decoder is not reset here. The broken flag makes the next frame's feed
            // reconfigure it.
            VideoDecoder.Result.ERROR -> { decoderBroken = true; requestIdr(IDR_DECODER_ERROR) }
        }
        return null
    }

    // ---- sender ---------------------------------------------------------------

    private fun write(b: ByteArray) {
        // Throws when there is no control socket. In senderLoop that IOException tears the sockets
        // down.
        val out = controlOut ?: throw IOException("no control socket")
        synchronized(writeLock) { out.write(b); out.flush() }
    }

    private fun startSender() {
        // Started once per session after the handshake. cleanup interrupts it and clears the
        // reference.
        sender = Thread({ senderLoop() }, "pd-display-send").apply { start() }
    }

    @Volatile private var sender: Thread? = null

    /**
     * One loop multiplexes queued messages with three timers: pings, a 1 s stats tick and a 500 ms
     * listener snapshot. The poll timeout is always the nearest deadline.
     */
    private fun senderLoop() {
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY) } catch (e: Exception) {}
        var nextPing = System.currentTimeMillis()
        var pingsSent = 0
        var nextStats = nextPing + 1_000
        var nextSnapshot = nextPing + 500
        try {
            while (true) {
                val now = System.currentTimeMillis()
                val deadline = minOf(nextPing, minOf(nextStats, nextSnapshot))
                val wait = (deadline - now).coerceAtLeast(0)
                val queued = queue.poll(wait, TimeUnit.MILLISECONDS)
                // BYE_MARK is matched by identity, so no real message can be taken for it, even an
                // empty one. After BYE the thread exits, and the delayed close in stop() shuts the
                // sockets.
                if (queued === BYE_MARK) { write(DisplayProtocol.bye(BYE_NORMAL)); return }
                if (queued != null) {
                    write(queued)
                    // Drains everything already queued without waiting, so a burst of ACKs goes
                    // out together.
                    while (true) {
                        val more = queue.poll() ?: break
                        if (more === BYE_MARK) { write(DisplayProtocol.bye(BYE_NORMAL)); return }
                        write(more)
                    }
                }
                // Covers a stop() that did not queue BYE_MARK. When there is no control stream,
                // write throws and the IOException path ends the thread.
                if (stopped) { write(DisplayProtocol.bye(BYE_NORMAL)); return }
                val t = System.currentTimeMillis()
                if (t >= nextPing) {
                    write(DisplayProtocol.ping(pingSeq.incrementAndGet(), DisplayProtocol.nowUs()))
                    pingsSent++
                    nextPing = t + if (pingsSent < PING_FAST_COUNT) PING_FAST_MS else PING_MS
                }
                if (t >= nextStats) {
                    nextStats = t + 1_000
                    // Computed even in bench mode, so the telemetry window is still cleared every
                    // second. It is just not sent.
                    val s = secondStats()
                    if (options.mode != "bench") write(DisplayProtocol.stats(s))
                }
                if (t >= nextSnapshot) {
                    nextSnapshot = t + 500
                    listener.onStats(snapshot())
                }
            }
        } catch (e: InterruptedException) {
        } catch (e: IOException) {
            if (!stopped) Log.i(TAG, "control write: ${e.message}")
            // Closing the sockets makes the reader and video reads fail, and that sends the worker
            // into its reconnect handling.
            closeSockets()
        }
    }

    /** Roll the last second's telemetry into the STATS payload (resets the window). */
    private fun secondStats(): DisplayProtocol.Stats {
        // Slots 0–5 hold p50/p95 for network latency, decode time and capture-to-display.
        // snapshot() reads them back through lastP.
        val p = LongArray(6)
        synchronized(win) {
            p[0] = win.net.pct(50); p[1] = win.net.pct(95)
            p[2] = win.decode.pct(50); p[3] = win.decode.pct(95)
            p[4] = win.c2d.pct(50); p[5] = win.c2d.pct(95)
            // The window is cleared on each call, so every STATS message and snapshot covers only
            // the interval since the previous tick.
            win.clear()
        }
        lastP = p
        val rendered = renderedCount.get()
        // Rendered frames since the last call, which is about one second apart. For example, 1_260
        // then 1_320 rendered gives 60 fps.
        lastFps = rendered - lastRendered; lastRendered = rendered
        val bytes = bytesIn.get()
        // Bytes to kbit/s over the interval. For example, 250_000 new bytes gives 2_000 kbps.
        lastKbps = (bytes - lastBytes) * 8 / 1_000
        lastBytes = bytes
        // Thermal / battery probes run only every other second.
        if (statsTick++ % 2 == 0) {
            lastHeadroom = try { phone.thermalHeadroom() } catch (e: Exception) { 0xFFFF }
            lastBattery = try { phone.batteryTemp() } catch (e: Exception) { 0x7FFF }
        }
        return DisplayProtocol.Stats(
            received.get(), decodedCount.get(), renderedCount.get(),
            skipped.get(), clampUs(p[0]), clampUs(p[1]),
            clampUs(p[2]), clampUs(p[3]),
            clampUs(p[4]), clampUs(p[5]),
            lastHeadroom, lastBattery,
            try { phone.displayHz() } catch (e: Exception) { 0 },
            clampUs(rttMinUs))
    }

    /**
     * Written by the sender thread in secondStats and read by snapshot(). They are volatile
     * because other code could read them.
     */
    @Volatile private var lastP = LongArray(6)
    @Volatile private var lastFps = 0
    @Volatile private var lastKbps = 0L
    /**
     * Touched only by secondStats, on the sender thread.
     */
    private var lastRendered = 0
    private var lastBytes = 0L
    private var lastHeadroom = 0xFFFF
    private var lastBattery = 0x7FFF
    private var statsTick = 0

    /**
     * Negative values, for example a latency made negative by an offset error, become 0. Values
     * that don't fit in an Int are capped at Int.MAX_VALUE.
     */
    private fun clampUs(us: Long): Int = us.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()

    /** The panel's HUD snapshot — the last completed second of telemetry. */
    private fun snapshot(): Snapshot {
        val c = config
        val p = lastP
        return Snapshot(
            videoW = if (decoder.width > 0) decoder.width else c?.videoW ?: 0,
            videoH = if (decoder.height > 0) decoder.height else c?.videoH ?: 0,
            fps = lastFps, kbps = lastKbps, mode = c?.mode ?: 0, configFps = c?.fps ?: 0,
            c2dP50Us = p[4], c2dP95Us = p[5], netP50Us = p[0], decodeP50Us = p[2],
            rttMinUs = rttMinUs, skipped = skipped.get(), idr = idrSeen.get(),
            thermalHeadroom = lastHeadroom, batteryTemp = lastBattery,
            keysUsed = decoder.keysUsed, codec = decoder.codecName,
            split = decoder.lastSplit, tuning = decoder.tuning)
    }

    /** HUD snapshot of the last completed second of telemetry. */
    class Snapshot(
        val videoW: Int,
        val videoH: Int,
        val fps: Int,
        val kbps: Long,
        val mode: Int,
        val configFps: Int,
        val c2dP50Us: Long,
        val c2dP95Us: Long,
        val netP50Us: Long,
        val decodeP50Us: Long,
        val rttMinUs: Long,
        val skipped: Int,
        val idr: Int,
        val thermalHeadroom: Int,
        val batteryTemp: Int,
        val keysUsed: Int,
        val codec: String,
        /** The decoder's last timing split, when known. */
        val split: VideoDecoder.Split? = null,
        /** Stable tuning label of the active decoder configuration (reports). */
        val tuning: String = ""
    )

    // ---- reader ----------------------------------------------------------------

    @Volatile private var reader: Thread? = null

    private fun startReader(input: DataInputStream) {
        reader = Thread({
            // One reusable buffer for the whole connection. handleControl copies the payload out
            // before parsing.
            val buf = Buf()
            try {
                var more = true
                // Runs until a BYE (handleControl returns false) or until stop(). A read error
                // ends the loop through the catch below.
                while (more && !stopped) {
                    val type = readFrame(input, buf)
                    more = handleControl(type, buf)
                }
            } catch (e: IOException) {
                if (!stopped) Log.i(TAG, "control read: ${e.message}")
            }
            // However the reader ends, it closes both sockets. This unblocks videoLoop's read,
            // which then checks stopped and bye to pick an outcome.
            closeSockets()
        }, "pd-display-ctl").apply { start() }
    }

    private class Buf {
        var data = ByteArray(1024)
        var len = 0
    }

    /** Read one control frame into [buf]; returns its type byte. */
    private fun readFrame(input: DataInputStream, buf: Buf): Int {
        val head = ByteArray(CTRL_HEADER).also { input.readFully(it) }
        val h = DisplayProtocol.header(head)
        if (h.length < 0 || h.length > MAX_CTRL_PAYLOAD) throw IOException("control message too long")
        // Grows by doubling, capped at MAX_CTRL_PAYLOAD. Example: a 3000-byte frame into the
        // initial 1024-byte buffer grows it to max(3000, 2048) = 3000 bytes.
        if (h.length > buf.data.size) buf.data = ByteArray(minOf(MAX_CTRL_PAYLOAD, maxOf(h.length, buf.data.size * 2)))
        input.readFully(buf.data, 0, h.length)
        buf.len = h.length
        return h.type
    }

    /** Handle one inbound control message. Returns false when the connection is finished. */
    private fun handleControl(type: Int, buf: Buf): Boolean {
        // The copy has exactly len bytes, so parsers never see stale bytes left in the reused
        // buffer.
        val payload = buf.data.copyOf(buf.len)
        when (type) {
            // An unparsable BYE body still ends the connection; BYE_PROTOCOL falls through to
            // Problem.BYE in byeOutcome.
            T_BYE -> { bye = DisplayProtocol.notice(payload) ?: DisplayProtocol.Notice(BYE_PROTOCOL, ""); return false }
            T_PONG -> DisplayProtocol.pong(payload)?.let { clockSample(it) }
            T_CONFIG -> DisplayProtocol.config(payload)?.let {
                // Updating config changes the fallback frame size that feed() uses when a frame
                // header carries no size.
                config = it
                listener.onConfig(it)
            }
            // A secure desktop on the PC pauses the stream until it resumes.
            T_STATUS -> DisplayProtocol.notice(payload)?.let {
                if (it.code == ST_SECURE_DESKTOP && !paused) { paused = true; listener.onPhase(Phase.PAUSED) }
                if (it.code == ST_RESUMED && paused) { paused = false; listener.onPhase(Phase.STREAMING) }
                listener.onStatus(it)
            }
            T_CURSOR_POS -> DisplayProtocol.cursorPos(payload)?.let { listener.onCursorPos(it) }
            T_CURSOR_SHAPE -> DisplayProtocol.cursorShape(payload)?.let { listener.onCursorShape(it) }
            // Anything else is ignored.
        }
        return true
    }

    /** Bounded sample store for percentiles. */
    class Samples {
        /**
         * Starts at 256 slots and doubles up to MAX_SAMPLES (256, 512, 1024, 2048, 4096). Once
         * full at that size, further samples in the window are dropped until clear().
         */
        private var a = LongArray(256)
        private var n = 0
        fun add(v: Long) { if (n == a.size) { if (a.size >= MAX_SAMPLES) return; a = a.copyOf(a.size * 2) }; a[n++] = v }
        fun clear() { n = 0 }
        val size get() = n
        /**
         * Sorts a copy and picks the nearest-rank-below index. Example: n = 10 gives index
         * 9*95/100 = 8 for p95 and 9*50/100 = 4 for p50. An empty set returns 0.
         */
        fun pct(p: Int): Long {
            if (n == 0) return 0
            val copy = a.copyOf(n).apply { sort() }
            return copy[((n - 1) * p / 100).coerceIn(0, n - 1)]
        }
    }

    /**
     * Per-second sample sets. Every access synchronizes on the instance: the video thread and
     * decoder callback add, and the sender reads and clears.
     */
    private class Window {
        val net = Samples()
        val decode = Samples()
        val c2d = Samples()
        fun clear() { net.clear(); decode.clear(); c2d.clear() }
    }

    private val win = Window()

    /** min-RTT clock offset estimation over the rolling PING samples. */
    private fun clockSample(p: DisplayProtocol.Pong) {
        val now = DisplayProtocol.nowUs()
        val rtt = now - p.t1PhoneUs
        if (rtt < 0 || rtt > 5_000_000) return // implausible round trip
        // Example: sent at 1_000_000, received at 1_004_000, so rtt is 4_000. With serverUs
        // 9_002_000, the offset is 9_002_000 - 1_002_000 = 8_000_000 µs.
        val off = p.serverUs - (p.t1PhoneUs + rtt / 2)
        synchronized(rttRing) {
            rttRing[rttPos] = rtt
            offRing[rttPos] = off
            // A 32-slot ring that overwrites its oldest sample. A low-RTT sample therefore ages
            // out after 32 further pongs.
            rttPos = (rttPos + 1) % rttRing.size
            // Offset from the lowest-RTT sample in the window (asymmetry bound = rtt/2).
            // Unfilled slots are seeded as MAX_VALUE, so only real samples win the minimum.
            var bestRtt = Long.MAX_VALUE; var bestOff = 0L
            for (i in rttRing.indices) if (rttRing[i] < bestRtt) { bestRtt = rttRing[i]; bestOff = offRing[i] }
            // These are published while holding rttRing's lock, but readers see them through
            // volatile fields without that lock. offsetUs and rttMinUs can be observed from
            // different samples.
            offsetUs = bestOff
            rttMinUs = bestRtt
            hasOffset = true
        }
    }

    /**
     * Guarded by synchronizing on rttRing; offRing and rttPos share the same index and lock.
     */
    private val rttRing = LongArray(32) { Long.MAX_VALUE }
    private val offRing = LongArray(32)
    private var rttPos = 0
    /**
     * Stays 0 until the first PONG, so STATS and snapshots report 0 until then.
     */
    @Volatile private var rttMinUs = 0L
    @Volatile private var offsetUs = 0L
    @Volatile private var hasOffset = false
    @Volatile private var config: DisplayProtocol.Config? = null
    /**
     * Incremented once per ping on the sender thread. It is never reset between sessions.
     */
    private val pingSeq = AtomicInteger()

    // ---- bench mode ----------------------------------------------------------------

    private fun runBench(input: DataInputStream): Outcome {
        listener.onPhase(Phase.BENCH)
        val buf = Buf()
        // Samples caps at MAX_SAMPLES. BENCH_ECHOES is 1_000, so every echo RTT is kept.
        val rtts = Samples() // echo round trips in µs
        val small = ByteArray(64) { it.toByte() }
        // Echoes go one at a time: each waits for its reply before the next is sent, so each
        // sample is a single unloaded round trip.
        for (i in 0 until BENCH_ECHOES) {
            if (stopped) return Outcome.Stopped
            val t0 = DisplayProtocol.nowUs()
            write(DisplayProtocol.echo(small))
            var echoed = false
            while (!echoed) {
                val type = readFrame(input, buf)
                // Anything other than the reply is handled normally. A BYE in the middle of the
                // bench ends it through byeOutcome.
                if (type == T_ECHO_REPLY) echoed = true
                else if (!handleControl(type, buf)) return byeOutcome()
            }
            rtts.add(DisplayProtocol.nowUs() - t0)
        }
        // Bulk: count agent->phone data bytes until the end marker.
        val t0 = DisplayProtocol.nowUs()
        write(DisplayProtocol.bulkRequest(BENCH_BULK))
        var bytes = 0L
        while (true) {
            val type = readFrame(input, buf)
            when (type) {
                // Only payload bytes are counted, not frame headers.
                T_BULK -> bytes += buf.len
                T_BULK_END -> break
                else -> if (!handleControl(type, buf)) return byeOutcome()
            }
        }
        val elapsedUs = (DisplayProtocol.nowUs() - t0).coerceAtLeast(1)
        // Bytes over time to KiB/s. Example: 67_108_864 bytes in 2_000_000 µs gives 65_536_000_000
        // / 2_000_000 = 32_768 KiB/s. elapsedUs is at least 1, so the division can't be by zero.
        val kBps = bytes * 1_000_000 / 1024 / elapsedUs
        val p50 = rtts.pct(50); val p95 = rtts.pct(95)
        write(DisplayProtocol.benchResult(p50.toInt(), p95.toInt(), kBps.toInt(), 0, 0,
            options.keys and KEYS_ALL))
        listener.onBench(p50, p95, kBps)
        try { write(DisplayProtocol.bye(BYE_NORMAL)) } catch (e: IOException) {}
        // A finished bench ends the whole loop instead of reconnecting.
        return Outcome.Stopped
    }

    // ---- lifecycle ------------------------------------------------------------------

    @Volatile private var decoderBroken = false
    /**
     * The time of the last IDR request in milliseconds, used by requestIdr to limit the rate.
     */
    @Volatile private var lastIdrAt = 0L
    /**
     * Counters are cumulative for the life of this object. STATS reports their totals, and
     * secondStats takes per-second differences only for fps and kbps.
     */
    private val received = AtomicInteger()
    private val decodedCount = AtomicInteger()
    private val renderedCount = AtomicInteger()
    private val skipped = AtomicInteger()
    /**
     * Counts received keyframes; shown in the snapshot as idr.
     */
    private val idrSeen = AtomicInteger()
    private val bytesIn = AtomicLong()

    /**
     * Can be called from any thread and more than once. Snapshots of the volatile fields are taken
     * so a concurrent cleanup that nulls them cannot cause a null dereference.
     */
    private fun closeSockets() {
        streaming = false
        val v = video
        val c = control
        if (c != null) runCatching { c.close() }
        if (v != null) runCatching { v.close() }
    }

    private fun cleanup() {
        streaming = false
        closeSockets()
        // The sender is interrupted out of its poll. The reader is not interrupted; its blocked
        // read fails once the sockets above are closed.
        sender?.interrupt(); sender = null
        reader = null
        control = null; video = null; controlOut = null
        // Clearing the queue keeps the old session's ACKs, IDR requests and orientation updates
        // off the new connection.
        queue.clear(); bye = null
        paused = false
    }

    companion object {
        private const val TAG = "PhoneDeckDisplay"
        /**
         * How long NO_USB failures are shown as USB_WAIT before NO_USB is reported.
         */
        private const val USB_WAIT_MS = 10_000L
        private const val MAX_SAMPLES = 4_096
        private const val BENCH_ECHOES = 1_000
        /** 64 MiB bulk transfer for the throughput measurement. */
        private const val BENCH_BULK = 64 * 1024 * 1024
        /**
         * A distinct instance compared by identity in senderLoop, never written as a message
         * itself.
         */
        private val BYE_MARK = ByteArray(0)
    }
}
