package net.valneria.phonebox.deskpanel

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import java.io.IOException
import java.io.InputStream

/**
 * Plays the agent's PC-audio stream (48 kHz 16-bit stereo PCM) on the phone.
 *
 * A single daemon worker thread with `@Volatile` flags, and a `run` number so a stale
 * thread can see it has been superseded and exit quietly.
 *
 * Once playing, if more than a bounded backlog is waiting on the socket, the excess is
 * skipped rather than played, so latency stays bounded.
 */
class AudioPlayer(
    private val link: AgentLink,
    private val onState: (String) -> Unit,
) {
    @Volatile private var running = false
    @Volatile private var run = 0
    @Volatile private var track: AudioTrack? = null
    @Volatile private var body: InputStream? = null
    private var worker: Thread? = null

    /**
     * One of stopped, connecting, offline, busy, denied, unsupported or playing.
     */
    @Volatile var state: String = "stopped"; private set
    @Volatile private var volume = 1f   // player volume 0..1

    @Synchronized
    fun start() {
        if (running) return
        running = true
        val me = ++run
        state = "connecting"
        onState(state)
        worker = Thread({ loop(me) }, "phonebox-audio").also { it.isDaemon = true; it.start() }
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        // Bumping run ends live() for the current worker at once, so its loops and set() calls
        // stop.
        run++
        try { body?.close() } catch (_: Exception) {}
        // Closing body above unblocks a pending read; the interrupt cuts short any pause.
        worker?.interrupt()
        worker = null
        // Reported here because the worker's own set() calls are ignored once it is no longer
        // live.
        if (state != "stopped") { state = "stopped"; onState(state) }
    }

    private fun live(me: Int) = running && run == me

    /** Player volume 0..1, clamped. Applies immediately to the playing AudioTrack. */
    fun setVolume(v: Float) {
        volume = v.coerceIn(0f, 1f)
        // With no track playing the value is only stored; newTrack() applies it to the next track.
        track?.setVolume(volume)
    }

    @Synchronized
    private fun set(me: Int, s: String) {
        // Synchronized with stop(): once stop() has reported stopped, a stale worker cannot
        // publish a later state.
        if (!live(me) || state == s) return
        state = s
        onState(s)
    }

    // --- playback --------------------------------------------------------------------

    private fun newTrack(): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT)
        // At least twice the platform minimum, and at least BUFFER_MS of audio.
        bufferBytes = maxOf(minBuf * 2, ms(BUFFER_MS))

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build()
        return if (Build.VERSION.SDK_INT >= 23) {
            val t = AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(format)
                .setBufferSizeInBytes(bufferBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // Use the size the platform actually allocated.
            bufferBytes = t.bufferSizeInFrames * FRAME_BYTES
            t
        } else {
            @Suppress("DEPRECATION")
            AudioTrack(attrs, format, bufferBytes, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
        }.also {
            it.setVolume(volume)
        }
    }

    /** Pause without throwing if interrupted. */
    private fun pause(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }

    /**
     * Writes all [len] bytes to the track, retrying short writes, while this run is live.
     * A zero-length write waits briefly for the track to drain.
     */
    @Throws(IOException::class)
    private fun writeFully(me: Int, at: AudioTrack, b: ByteArray, off: Int, len: Int) {
        var sent = off
        var left = len
        while (left > 0 && live(me)) {
            val n = at.write(b, sent, left)
            when {
                // A negative result is an error code; the exception ends play() and leads to a
                // reconnect.
                n < 0 -> throw IOException("AudioTrack.write failed: $n")
                // No room in the track right now; wait for it to drain rather than drop.
                n == 0 -> pause(5)
                else -> { sent += n; left -= n }
            }
        }
    }

    private fun loop(me: Int) {
        while (live(me)) {
            // Connect. If it isn't reachable, say so and retry slowly.
            val reply = try { link.stream("/api/audio/pcm")?.second } catch (_: Exception) { null }
            if (reply == null) { set(me, "offline"); pause(2000); continue }
            if (!live(me)) {
                // Stopped or superseded while connecting: drop this socket.
                try { reply.body.close() } catch (_: Exception) {}; return
            }
            if (reply.code != 200) {
                // Map the refusal to a state, then wait and retry.
                try { reply.body.close() } catch (_: Exception) {}
                set(me, when (reply.code) {
                    429 -> "busy"
                    403 -> "denied"
                    501, 503 -> "unsupported"
                    else -> "offline"
                })
                pause(3000); continue
            }

            val input = reply.body
            body = input
            // newTrack() also sets bufferBytes, which play() uses for its prefill.
            val at = try { newTrack() } catch (_: Exception) { null }
            if (at == null) {
                // The track could not be created.
                try { input.close() } catch (_: Exception) {}
                body = null
                set(me, "unsupported"); pause(3000); continue
            }
            track = at
            try {
                play(me, at, input)
            } catch (_: Exception) {
                // Socket dropped, or the device went away. Reconnect below.
            } finally {
                // Only clear what this session set, so a newer session's track and body are left
                // alone.
                if (track === at) track = null
                // Discard buffered PCM before stopping and releasing the track.
                try { at.pause(); at.flush(); at.stop() } catch (_: Exception) {}
                at.release()
                try { input.close() } catch (_: Exception) {}
                if (body === input) body = null
            }
            if (live(me)) { set(me, "connecting"); pause(1000) }
        }
    }

    /** Reads PCM from [input] and writes whole frames to [at]; starts playback after a prefill. */
    @Throws(IOException::class)
    private fun play(me: Int, at: AudioTrack, input: InputStream) {
        // READ_MS of audio plus room for a partial frame carried over between reads.
        val buf = ByteArray(ms(READ_MS) + FRAME_BYTES)

        // Bytes to queue before starting playback.
        val need = minOf(ms(PREFILL_MS), bufferBytes / 2)
        // need is capped at half the track buffer. Before play() the track does not drain, so a
        // larger prefill would leave writeFully waiting forever. Example: with 76,800 buffer
        // bytes, need is 28,800 (150 ms).
        var queued = 0L
        var started = false

        var carry = 0
        while (live(me)) {
            val n = input.read(buf, carry, buf.size - carry - 3)
            if (n < 0) break                       // stream ended (server closed, or our stop)
            var have = carry + n

            // Frames are 4 bytes: hand over a whole number, keep the rest for the next read.
            carry = have % FRAME_BYTES
            // Example: 2 carried bytes plus 7,679 read makes 7,681. Then 7,680 go to the track and
            // the last byte moves to the front of buf.
            have -= carry
            if (have > 0) {
                writeFully(me, at, buf, 0, have)

                if (!started) {
                    queued += have
                    if (queued >= need) { at.play(); set(me, "playing"); started = true }
                }
            }
            if (carry > 0) System.arraycopy(buf, have, buf, 0, carry)

            // Once playing, if more than MAX_BACKLOG_MS is waiting on the socket, skip all
            // but PREFILL_MS of it to stay close to real time.
            if (started && carry == 0) {
                val available = input.available()
                // Example: 120,000 bytes waiting exceeds 96,000 (500 ms), so 91,200 are skipped,
                // leaving 28,800 (150 ms). This is only done when no partial frame is carried, and
                // skip is rounded down to whole frames.
                if (available > ms(MAX_BACKLOG_MS)) {
                    var skip = (available - ms(PREFILL_MS)).toLong()
                    // skip() may move fewer bytes than asked, so keep asking until it stops moving.
                    skip -= skip % FRAME_BYTES
                    while (skip > 0) { val done = input.skip(skip); if (done <= 0) break; skip -= done }
                }
            }
        }
    }

    // Track buffer size in bytes, set in newTrack().
    private var bufferBytes = 0

    /**
     * ms() multiplies before dividing: ms(40) = 40*48000/1000*4 = 7,680 bytes; ms(150) = 28,800,
     * ms(400) = 76,800, ms(500) = 96,000.
     */
    private companion object {
        const val RATE = 48000
        const val FRAME_BYTES = 4   // one 16-bit stereo frame
        const val BUFFER_MS = 400

        // Before playback starts: audio to queue first.
        const val PREFILL_MS = 150

        // Once playing: socket backlog above which audio is skipped.
        const val MAX_BACKLOG_MS = 500

        // Audio read per call.
        const val READ_MS = 40

        // --- audio format ----------------------------------------------------------------
        // Bytes of 48 kHz 16-bit stereo PCM in the given number of milliseconds.
        fun ms(ms: Int) = ms * RATE / 1000 * FRAME_BYTES
    }
}
