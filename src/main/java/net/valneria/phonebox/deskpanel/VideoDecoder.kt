package net.valneria.phonebox.deskpanel

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.annotation.RequiresApi
import net.valneria.phonebox.deskpanel.DisplayProtocol.KEYS_ALL
import net.valneria.phonebox.deskpanel.DisplayProtocol.KEY_LOW_LATENCY
import net.valneria.phonebox.deskpanel.DisplayProtocol.KEY_PRIORITY
import net.valneria.phonebox.deskpanel.DisplayProtocol.KEY_VDEC_LOW_LATENCY
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * One hardware AVC decoder rendering to a desk-panel [Surface], with per-frame latency tracking.
 *
 * Every 5 s the per-frame timings are summarised into a [Split]:
 *   - in→out: queued to the decoder until its output buffer is dequeued,
 *   - out→released: dequeued until released for rendering,
 *   - released→shown: released until the frame-rendered callback (API 23+),
 *   - input gap: interval between queued frames,
 *   - held: share of frames that only came out after a later access unit was queued.
 *
 * [configure] tries a ladder of tuning stages (low-latency keys, operating rate, vendor low-latency
 * parameters) from most to least aggressive; the first stage that starts is kept.
 */
class VideoDecoder(private val events: Events) {

    interface Events {
        fun onDecoded(captureUs: Long, inUs: Long, outUs: Long, rendered: Boolean)
        fun onDecoderError(e: Exception)
    }

    enum class Result { OK, NO_BUFFER, TOO_LARGE, ERROR, WAITING_KEY }

    /** One 5s window of the decode latency split (see class doc for what each leg means). */
    class Split(
        val inToOutP50: Long,
        val inToOutP95: Long,
        val outToRelP50: Long,
        val outToRelP95: Long,
        val relToShownP50: Long,
        val relToShownP95: Long,
        val inGapP50: Long,
        val heldPct: Int,
        val frames: Int,
    )

    private val lock = Any()              // guards codec and the configure/queue state
    private var codec: MediaCodec? = null
    @Volatile var width = 0
        private set
    @Volatile var height = 0
        private set
    @Volatile var keysUsed = 0
        private set
    @Volatile var codecName = ""
        private set
    @Volatile var tuning = ""
        private set
    private val pendingCount = AtomicInteger()   // ++ per submit, -- per output
    private var waitingKey = true
    @Volatile private var running = false
    @Volatile private var outThread: Thread? = null
    private var inputCapacity = 0
    @Volatile private var lastOutUs = 0L

    // ---- per-frame tracking (all within the 32-frame rings) ----
    private val ringPts = LongArray(RING); private val ringIn = LongArray(RING)
    private var ringPos = 0
    private val inputSeq = AtomicInteger()        // bumped per access-unit submit; read at output
    private val ringSeq = IntArray(RING)          // seq of the AU a pending frame came from (held-ness)
    private val relPts = LongArray(RING); private val relUs = LongArray(RING)
    private var relPos = 0
    private var lastInUs = 0L                     // previous input time (guarded by splitLock)

    // ---- 5s split companions ----
    private val splitLock = Any()
    private val sInToOut = DisplayLink.Samples(); private val sOutToRel = DisplayLink.Samples()
    private val sRelToShown = DisplayLink.Samples(); private val sInGap = DisplayLink.Samples()
    private var sStartUs = 0L; private var sFrames = 0; private var sHeld = 0
    @Volatile var lastSplit: Split? = null
        private set

    val pending: Int get() = pendingCount.get()

    val configured: Boolean get() = synchronized(lock) { codec != null }

    /** Releases any current codec and configures a new one on [surface], trying the tuning ladder
      * from the most aggressive stage down to no tuning at all; the first stage that starts wins. */
    fun configure(surface: Surface, w: Int, h: Int, keys: Int): Boolean {
        // The previous codec and its output thread are gone before a new instance is created.
        // Every return false leaves codec null.
        release()
        // An invalid surface returns false, leaving no codec configured.
        if (!surface.isValid) return false
        val decoderName = pickDecoder() ?: return false
        // Low-latency vendor parameters found by an earlier configure of this codec.
        val known = if (Build.VERSION.SDK_INT >= 31)
            synchronized(vendorCache) { vendorCache[decoderName] }
        else null
        val canOp = Build.VERSION.SDK_INT >= 23
        // A set of data-class stages drops duplicates, so rungs that end up identical are tried
        // once. With keys = 4, rungs one and two match, and so do three, four and five. Only (4,
        // op), (4, no op) and (0, no op) are tried.
        val ladder = linkedSetOf<Stage>()
        val k = keys and KEYS_ALL
        // The vendor-in-format rung needs bit 1 and a non-empty cached list. That list exists only
        // after an earlier configure of the same codec ran discovery on API 31+. On the first
        // configure this rung is never set.
        ladder.add(Stage(k, opRate = canOp, vendor = !known.isNullOrEmpty() && (keys and KEY_LOW_LATENCY) != 0))
        ladder.add(Stage(k, opRate = canOp, vendor = false))
        ladder.add(Stage(k, opRate = false, vendor = false))
        ladder.add(Stage(keys and (KEY_VDEC_LOW_LATENCY or KEY_PRIORITY), opRate = false, vendor = false))
        ladder.add(Stage(keys and KEY_PRIORITY, opRate = false, vendor = false))
        ladder.add(Stage(0, opRate = false, vendor = false))
        for (stage in ladder) {
            var codecInstance: MediaCodec? = null
            try {
                val c = MediaCodec.createByCodecName(decoderName)
                codecInstance = c
                c.configure(format(w, h, stage, known), surface, null, 0)
                logCapabilities(c)
                val vendorApplied = if (Build.VERSION.SDK_INT >= 31) discoverVendor(c, decoderName) else emptyList()
                c.start()
                // State is published only after start() succeeded, so a failed rung never leaves
                // codec set. waitingKey = true makes queue refuse delta units until a keyframe.
                synchronized(lock) {
                    codec = c
                    width = w; height = h; keysUsed = stage.keys; codecName = decoderName
                    pendingCount.set(0); waitingKey = true
                    inputCapacity = maxInput(w, h)
                    resetRings()
                }
                val vendorSet = applyAfterStart(c, stage, vendorApplied)
                // For example "op+v2", or empty when no operating rate or vendor parameter was
                // applied.
                tuning = listOfNotNull("op".takeIf { stage.opRate }, "v$vendorSet".takeIf { vendorSet > 0 }).joinToString("+")
                watchRendered(c)
                startOutput(c)
                Log.i(TAG, "decoder $decoderName ${w}x$h keys=${stage.keys} operatingRate=${stage.opRate} vendorInFormat=${stage.vendor} vendorSet=$vendorSet")
                return true
            } catch (e: Exception) {
                Log.w(TAG, "configure $decoderName ${w}x$h keys=${stage.keys} operatingRate=${stage.opRate} vendorInFormat=${stage.vendor} failed: ${e.message}")
                // Release the failed rung's instance before creating the next one.
                try { codecInstance?.release() } catch (_: Exception) {}
            }
        }
        return false
    }

    /** One ladder stage as a MediaFormat: key bit 1 = "low-latency" (API 30+), bit 2 = "vdec-lowlatency",
     * bit 4 = realtime priority (API 23+); opRate sets the maximum operating rate; vendor enables the
     * cached low-latency vendor parameters in the format (API 31+). */
    private fun format(w: Int, h: Int, stage: Stage, known: List<Pair<String, Int>>?): MediaFormat {
        val keys = stage.keys
        val fmt = MediaFormat.createVideoFormat(MIME, w, h)
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInput(w, h))
        if ((keys and KEY_LOW_LATENCY) != 0 && Build.VERSION.SDK_INT >= 30) fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        if ((keys and KEY_VDEC_LOW_LATENCY) != 0) fmt.setInteger("vdec-lowlatency", 1)
        // In MediaFormat, priority 0 means realtime and 1 means best effort.
        if ((keys and KEY_PRIORITY) != 0 && Build.VERSION.SDK_INT >= 23) fmt.setInteger(MediaFormat.KEY_PRIORITY, 0)
        if (stage.opRate && Build.VERSION.SDK_INT >= 23) fmt.setInteger(MediaFormat.KEY_OPERATING_RATE, 32767)
        if (stage.vendor && known != null && Build.VERSION.SDK_INT >= 31)
            for ((name, type) in known) if (type == MediaFormat.TYPE_LONG)
                fmt.setLong(name, 1L) else fmt.setInteger(name, 1)
        return fmt
    }

    /** max-input-size: 1 MB floor, else w×h bytes capped at 3 MB. */
    private fun maxInput(w: Int, h: Int) = max(1_048_576, min(w * h, 3_145_728))

    /** Logs what the codec advertises: low-latency feature support, adaptive playback, hardware
     * acceleration, performance points and the maximum number of instances. */
    private fun logCapabilities(c: MediaCodec) {
        try {
            val caps = c.codecInfo.getCapabilitiesForType(MIME)
            val sb = StringBuilder("capabilities ${c.name}:")
            if (Build.VERSION.SDK_INT >= 30)
                sb.append(" FEATURE_LowLatency supported=").append(caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency))
                    .append(" required=").append(caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency))
            else sb.append(" FEATURE_LowLatency n/a (API < 30)")
            sb.append(" adaptivePlayback=").append(caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback))
            if (Build.VERSION.SDK_INT >= 29) {
                sb.append(" hardware=").append(c.codecInfo.isHardwareAccelerated)
                caps.videoCapabilities?.supportedPerformancePoints?.let { pps ->
                    sb.append(" perfPoints=").append(pps.joinToString(";"))
                }
            }
            val maxInstances = if (Build.VERSION.SDK_INT >= 23) caps.maxSupportedInstances else -1
            sb.append(" maxInstances=").append(maxInstances)
            Log.i(TAG, sb.toString())
        } catch (e: Exception) { Log.w(TAG, "capabilities: ${e.message}") }
    }

    /** Vendor-parameter discovery (API 31+): logs every supported vendor parameter, describes up to
     * [MAX_DESCRIBE] interesting ones and subscribes to them. Int/long parameters named like a
     * low-latency switch (and not like a quantity) are returned and cached for [name]. */
    @RequiresApi(31)
    private fun discoverVendor(c: MediaCodec, name: String): List<MediaCodec.ParameterDescriptor> {
        val names = try { c.supportedVendorParameters } catch (e: Exception) {
            Log.w(TAG, "getSupportedVendorParameters: ${e.message}"); return emptyList()
        }
        logLong("vendor parameters of $name (${names.size}): ", names.sorted().joinToString())
        // Sorting before take makes the 80-entry cap keep the alphabetically first names, the same
        // ones every run.
        val relevant = names.filter { INTERESTING.containsMatchIn(it) }.sorted().take(MAX_DESCRIBE)
        val result = mutableListOf<MediaCodec.ParameterDescriptor>()
        for (param in relevant) {
            val desc = try { c.getParameterDescriptor(param) } catch (e: Exception) {
                Log.w(TAG, "getParameterDescriptor $param: ${e.message}"); null
            }
            Log.i(TAG, "vendor parameter $param type=${typeName(desc?.type)}")
            if (desc != null && LOW_LATENCY_NAME.containsMatchIn(param) && !QUANTITY_NAME.containsMatchIn(param)
                && (desc.type == MediaFormat.TYPE_INTEGER
                    || desc.type == MediaFormat.TYPE_LONG)) result.add(desc)
        }
        // All described parameters are subscribed, not just the candidates, so their values can
        // show up in the output format read-back.
        if (relevant.isNotEmpty()) try { c.subscribeToVendorParameters(relevant) } catch (e: Exception) {
            Log.w(TAG, "subscribe: ${e.message}")
        }
        // The cache is overwritten on every discovery. An empty list disables the vendor rung for
        // the next configure. A failed getSupportedVendorParameters leaves the cache as it was.
        synchronized(vendorCache) { vendorCache[name] = result.map { it.name to it.type } }
        Log.i(TAG, "vendor low-latency candidates: ${result.joinToString { it.name }.ifEmpty { "none" }}")
        return result
    }

    /** Apply the tuning AFTER start() via setParameters: "low-latency" (API 30+) and every discovered
    * low-latency vendor candidate (API 31+), only when the stage requests low latency. Returns the
    * count of vendor parameters applied. */
    private fun applyAfterStart(c: MediaCodec, stage: Stage, vendor: List<MediaCodec.ParameterDescriptor>): Int {
        // The read-back is logged even when nothing is applied.
        if ((stage.keys and KEY_LOW_LATENCY) == 0) { logApplied(c, vendor, "nothing set (low-latency not requested)"); return 0 }
        val b = Bundle(); val applied = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= 30) { b.putInt(MediaFormat.KEY_LOW_LATENCY, 1); applied.add(MediaFormat.KEY_LOW_LATENCY) }
        if (Build.VERSION.SDK_INT >= 31) for (p in vendor) {
            if (p.type == MediaFormat.TYPE_LONG) b.putLong(p.name, 1L)
            else b.putInt(p.name, 1)
            applied.add(p.name)
        }
        // The list is empty only below API 30, because the low-latency key is always added from 30
        // on.
        if (applied.isEmpty()) { logApplied(c, vendor, "nothing to set (API < 30)"); return 0 }
        var ok = 0
        try {
            c.setParameters(b)
            logApplied(c, vendor, "setParameters ok: ${applied.joinToString()}=1")
            // Only vendor parameters are counted. On API 30 the low-latency key may be set while 0
            // is returned, and tuning then shows no "v" part.
            ok = vendor.size
        } catch (e: Exception) {
            Log.w(TAG, "setParameters ${applied.joinToString()} failed: ${e.message}")
        }
        return ok
    }

    /** Read-back of the low-latency state from the input and output formats, with the vendor
     * candidates' values in the output format. */
    private fun logApplied(c: MediaCodec, vendor: List<MediaCodec.ParameterDescriptor>, what: String) {
        try {
            val inputFmt = c.inputFormat; val outFmt = c.outputFormat
            val sb = StringBuilder("tuning: $what | input format: low-latency=").append(valueOf(inputFmt, MediaFormat.KEY_LOW_LATENCY))
                .append(" priority=").append(valueOf(inputFmt, MediaFormat.KEY_PRIORITY))
                .append(" operating-rate=").append(valueOf(inputFmt, MediaFormat.KEY_OPERATING_RATE))
                .append(" | output format: low-latency=").append(valueOf(outFmt, MediaFormat.KEY_LOW_LATENCY))
            if (Build.VERSION.SDK_INT >= 31) for (p in vendor) sb.append(' ').append(p.name).append('=').append(valueOf(outFmt, p.name))
            sb.append(" (setParameters is asynchronous: the first-frame output format below is the reliable read-back)")
            Log.i(TAG, sb.toString())
        } catch (e: Exception) { Log.w(TAG, "tuning read-back: ${e.message}") }
    }

    /** Frame-rendered confirmation (API 23): render time minus release time is the released→shown leg. */
    private fun watchRendered(c: MediaCodec) {
        if (Build.VERSION.SDK_INT < 23) return
        try {
            c.setOnFrameRenderedListener({ _, ptsUs, renderNs ->
                val relUs = takeRel(ptsUs)
                // takeRel clears the slot, so each release is measured at most once.
                // Long.MIN_VALUE means the frame was dropped or its slot was overwritten.
                if (relUs != Long.MIN_VALUE) synchronized(splitLock) { sRelToShown.add((renderNs / 1000) - relUs) }
            }, mainHandler)
        } catch (e: Exception) { Log.w(TAG, "setOnFrameRenderedListener: ${e.message}") }
    }

    /** Starts the dedicated output thread for a configured codec. */
    private fun startOutput(c: MediaCodec) {
        running = true
        val t = Thread({ outputLoop(c) }, "pd-decode-out")
        outThread = t; t.start()
    }

    private fun stopOutput() {
        running = false
        val t = outThread ?: return
        outThread = null
        // The join is skipped on the output thread itself, since it would wait on itself, for
        // example when onDecoderError calls release or flush. Other callers wait at most 500 ms.
        if (t != Thread.currentThread()) try { t.join(500) } catch (_: InterruptedException) {}
    }

    private fun outputLoop(c: MediaCodec) {
        // Urgent-display priority for the dequeue thread.
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY) } catch (_: Exception) {}
        var firstOut = true
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                // Block-wait for one frame, with a 5ms ceiling so we re-check `running` instead of blocking indefinitely
                var idx = c.dequeueOutputBuffer(info, 5_000L)
                // Format changes are logged and the wait resumes; no frame comes with them.
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { logOutputFormat(c, "output format changed"); continue }
                // Try-again and buffers-changed codes are negative and just loop back to re-check
                // running.
                if (idx < 0) continue
                var frame = info.presentationTimeUs
                var outUs = frameOut()
                var seq = inputSeq.get()
                // Drain frames already available: all but the newest are released without rendering
                while (running) {
                    val nx = c.dequeueOutputBuffer(info, 0)
                    if (nx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { logOutputFormat(c, "output format changed"); continue }
                    if (nx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) continue
                    if (nx < 0) break
                    // Older frames are released with render false. Passing Long.MIN_VALUE to
                    // frameDone records no release time and reports rendered = false.
                    c.releaseOutputBuffer(idx, false)
                    frameDone(frame, outUs, seq, Long.MIN_VALUE); idx = nx
                    frame = info.presentationTimeUs; outUs = frameOut()
                    seq = inputSeq.get()
                }
                // Releasing with a nanoTime timestamp renders the newest frame at once. Its
                // release time is recorded for the out→released and released→shown legs.
                c.releaseOutputBuffer(idx, System.nanoTime()); frameDone(frame, outUs, seq, DisplayProtocol.nowUs())
                // Logged once per output-thread start, so again after each flush.
                if (firstOut) { firstOut = false; logOutputFormat(c, "output format after first frame") }
            }
        } catch (e: Exception) { if (running) { running = false; events.onDecoderError(e) } }
    }

    private fun frameOut(): Long {
        val outUs = DisplayProtocol.nowUs(); lastOutUs = outUs
        while (true) {
            // Decrement without going below zero. The count may already have been reset to 0 by
            // flush or configure while outputs were still arriving.
            val p = pendingCount.get(); if (p <= 0 || pendingCount.compareAndSet(p, p - 1)) break
        }
        return outUs
    }

    private fun frameDone(pts: Long, outUs: Long, seq: Int, releasedUs: Long) {
        // If the pts is not in the ring, for example after 32 newer inputs overwrote it, the input
        // time defaults to the output time. Its in→out sample is then 0.
        var inUs = outUs; var inSeq = Int.MAX_VALUE
        synchronized(ringPts) {
            // Frames are matched by capture pts. The slot is cleared so one input is never matched
            // twice, and duplicate pts take the first match.
            for (i in ringPts.indices) if (ringPts[i] == pts) {
                ringPts[i] = Long.MIN_VALUE; inUs = ringIn[i]; inSeq = ringSeq[i]; break
            }
        }
        val haveRel = releasedUs != Long.MIN_VALUE
        if (haveRel) putRel(pts, releasedUs)
        events.onDecoded(pts, inUs, outUs, haveRel)
        val done = synchronized(splitLock) {
            if (sStartUs == 0L) sStartUs = outUs
            sInToOut.add(outUs - inUs)
            if (haveRel) sOutToRel.add(releasedUs - outUs)
            sFrames++
            // the frame only came out after a later access unit had been queued
            if (inSeq != Int.MAX_VALUE && seq > inSeq) sHeld++
            if (outUs - sStartUs >= SPLIT_WINDOW_US) { val s = closeSplit(); sStartUs = outUs; s } else null
        }
        if (done != null) {
            lastSplit = done
            Log.i(TAG, "split 5s: frames=${done.frames} " +
                "in→out p50 ${ms(done.inToOutP50)} p95 ${ms(done.inToOutP95)} · " +
                "out→released p50 ${ms(done.outToRelP50)} p95 ${ms(done.outToRelP95)} · " +
                "released→shown p50 ${ms(done.relToShownP50)} p95 ${ms(done.relToShownP95)} · " +
                "input gap p50 ${ms(done.inGapP50)} · out only after next input ${done.heldPct}% · " +
                "tuning=$tuning")
        }
    }

    private fun closeSplit(): Split {
        // An empty leg gives -1, which ms() prints as a dash.
        fun p(s: DisplayLink.Samples, pct: Int) = if (s.size == 0) -1L else s.pct(pct)
        val s = Split(p(sInToOut, 50), p(sInToOut, 95), p(sOutToRel, 50), p(sOutToRel, 95),
            p(sRelToShown, 50), p(sRelToShown, 95), p(sInGap, 50), if (sFrames == 0) 0 else sHeld * 100 / sFrames, sFrames)
        sInToOut.clear(); sOutToRel.clear(); sRelToShown.clear(); sInGap.clear()
        sFrames = 0; sHeld = 0
        return s
    }

    private fun logOutputFormat(c: MediaCodec, what: String) {
        try { logLong("$what: ", c.outputFormat.toString()) } catch (e: Exception) { Log.w(TAG, "$what: ${e.message}") }
    }

    private fun putIn(pts: Long, us: Long, seq: Int) {
        // After 32 entries the oldest slot is overwritten.
        synchronized(ringPts) { ringPts[ringPos] = pts; ringIn[ringPos] = us; ringSeq[ringPos] = seq; ringPos = (ringPos + 1) % RING }
    }

    private fun putRel(pts: Long, us: Long) {
        synchronized(relPts) { relPts[relPos] = pts; relUs[relPos] = us; relPos = (relPos + 1) % RING }
    }

    private fun takeRel(pts: Long) = synchronized(relPts) {
        for (i in relPts.indices) if (relPts[i] == pts) { relPts[i] = Long.MIN_VALUE; return@synchronized relUs[i] }
        Long.MIN_VALUE
    }

    private fun resetRings() {
        // Long.MIN_VALUE marks an empty slot in both rings.
        synchronized(ringPts) { ringPts.fill(Long.MIN_VALUE) }
        synchronized(relPts) { relPts.fill(Long.MIN_VALUE) }
    }

    /** Queue one reassembled access unit stamped with [captureUs]. Until a keyframe has been queued
    * after configure or flush, non-key units are refused with [Result.WAITING_KEY]. Leading SPS/PPS
    * go in as a separate codec-config buffer. */
    fun queue(data: ByteArray, len: Int, key: Boolean, captureUs: Long): Result = synchronized(lock) {
        val c = codec ?: return Result.ERROR
        if (waitingKey && !key) return Result.WAITING_KEY
        // The unit is refused before any input buffer is taken.
        if (len > inputCapacity) return Result.TOO_LARGE
        try {
            // Leading parameter sets are fed first as a codec-config buffer.
            val splitLen = splitConfig(data, len)
            // With no input buffer, NO_BUFFER is returned with waitingKey unchanged, and a retry
            // feeds the parameter sets again.
            if (splitLen > 0) if (!feed(c, data, 0, splitLen, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, captureUs))
                return Result.NO_BUFFER
            val imgLen = len - splitLen
            if (imgLen > 0) {
                // Main feed: the picture data, with its input time recorded for the split.
                val inUs = DisplayProtocol.nowUs()
                putIn(captureUs, inUs, inputSeq.incrementAndGet())
                synchronized(splitLock) {
                    // The first input after configure, flush or release gives no gap sample.
                    if (lastInUs != 0L) sInGap.add(inUs - lastInUs)
                    lastInUs = inUs
                }
                if (!feed(c, data, splitLen, imgLen, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0, captureUs))
                    return Result.NO_BUFFER
                // Only picture data counts as pending; codec-config buffers do not.
                pendingCount.incrementAndGet()
            }
            // Reached only for a key unit or once a key unit was already accepted.
            waitingKey = false
            return Result.OK
        } catch (e: Exception) {
            Log.w(TAG, "queue failed: ${e.message}")
            return Result.ERROR
        }
    }

    /** Dequeue one free input buffer, fill with off..off+len, queue with capture [pts]. False when no
     * input buffer becomes available within [INPUT_WAIT_US]. */
    private fun feed(c: MediaCodec, data: ByteArray, off: Int, len: Int, flags: Int, pts: Long): Boolean {
        val index = c.dequeueInputBuffer(INPUT_WAIT_US)
        if (index < 0) return false
        val buf = c.getInputBuffer(index) ?: return false
        buf.clear()
        if (len > buf.capacity()) {
            // Hand the buffer back empty before failing so the codec does not lose it.
            c.queueInputBuffer(index, 0, 0, pts, 0); throw IllegalStateException("access unit larger than the input buffer")
        }
        buf.put(data, off, len)
        c.queueInputBuffer(index, 0, len, pts, flags)
        return true
    }

    /** Flushes the codec and waits for the next keyframe; the Surface stays attached. */
    fun flush() {
        val c = synchronized(lock) { codec } ?: return
        // The output thread is stopped before c.flush so no dequeue races the flush. It is
        // restarted afterwards with a fresh first-frame log.
        stopOutput()
        synchronized(lock) {
            // A release or configure between the two lock sections replaced the codec. The return
            // leaves flush without restarting the output thread on the old codec.
            if (codec !== c) return
            try { c.flush(); pendingCount.set(0); waitingKey = true; resetRings() }
            catch (e: Exception) { Log.w(TAG, "flush failed: ${e.message}") }
        }
        // The next input after a flush starts a fresh gap measurement.
        synchronized(splitLock) { lastInUs = 0L }
        startOutput(c)
    }

    fun release() {
        // Stop the dequeue thread first so it never runs against a stopped or released codec.
        stopOutput()
        synchronized(lock) {
            val c = codec ?: return
            codec = null; pendingCount.set(0)
            // Detach the render listener so no callback fires against a released codec.
            if (Build.VERSION.SDK_INT >= 23) try { c.setOnFrameRenderedListener(null, null) } catch (_: Exception) {}
            try { c.stop() } catch (_: Exception) {}
            try { c.release() } catch (_: Exception) {}
        }
        synchronized(splitLock) { lastInUs = 0L }
    }

    companion object {
        private const val TAG = "PhoneDeckDecoder"
        const val MIME = "video/avc"
        private const val INPUT_WAIT_US = 50_000L
        private const val RING = 32
        private const val PREFERRED = "c2.mtk.avc.decoder"
        private const val MAX_DESCRIBE = 80                     // cap on vendor parameters described per codec
        private const val SPLIT_WINDOW_US = 5_000_000L
        private val INTERESTING = Regex("low.?lat|latency|realtime|priority|operating|perf|boost|dec", RegexOption.IGNORE_CASE)
        private val LOW_LATENCY_NAME = Regex("low[-_.]?latency", RegexOption.IGNORE_CASE)
        // Quantity parameters (max/min buffer counts, queue depths) — NOT a low-latency switch;
        // they are never taken as low-latency candidates.
        private val QUANTITY_NAME = Regex("max|min|num|count|size|delay|depth|frames|level|threshold", RegexOption.IGNORE_CASE)
        /**
         * Shared by all instances and guarded by synchronizing on the map itself.
         */
        private val vendorCache = HashMap<String, List<Pair<String, Int>>>()   // low-latency vendor parameters per codec name

        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        private fun valueOf(f: MediaFormat, key: String): String {
            if (!f.containsKey(key)) return "absent"
            return if (Build.VERSION.SDK_INT >= 29) try {
                when (f.getValueTypeForKey(key)) {
                    MediaFormat.TYPE_INTEGER -> f.getInteger(key).toString()
                    MediaFormat.TYPE_LONG -> f.getLong(key).toString()
                    MediaFormat.TYPE_FLOAT -> f.getFloat(key).toString()
                    MediaFormat.TYPE_STRING -> f.getString(key) ?: "null"
                    else -> "?"
                }
            } catch (_: Exception) { "?" } else try { f.getInteger(key).toString() } catch (_: Exception) {
                try {
                    f.getFloat(key).toString()
                } catch (_: Exception) {
                    "?"
                }
            }
        }

        private fun ms(us: Long) = if (us < 0) "—" else String.format(Locale.US, "%.2f", us / 1000.0)

        /** Parameter descriptor type → "int" / "long" / "float" / "string" / "bytes" / "null" / "typeN". */
        private fun typeName(type: Int?) = when (type) {
            null -> "unknown"
            MediaFormat.TYPE_INTEGER -> "int"
            MediaFormat.TYPE_LONG -> "long"
            MediaFormat.TYPE_FLOAT -> "float"
            MediaFormat.TYPE_STRING -> "string"
            MediaFormat.TYPE_BYTE_BUFFER -> "bytes"
            MediaFormat.TYPE_NULL -> "null"
            else -> "type$type"
        }

        private fun logLong(prefix: String, text: String) {
            // A 7,000-character text is logged as [1] 3,000, [2] 3,000 and [3] 1,000 characters.
            if (text.length <= 3000) { Log.i(TAG, prefix + text); return }
            var i = 0; var n = 1
            while (i < text.length) {
                val j = min(text.length, i + 3000); Log.i(TAG, "$prefix[$n] " + text.substring(i, j)); i = j; n++
            }
        }

        /** Length of the leading SPS/PPS block of an Annex-B access unit (SEI and AUD may be interleaved):
         * the offset of the first other NAL unit, [len] if the unit holds nothing else, 0 without SPS/PPS. */
        fun splitConfig(d: ByteArray, len: Int): Int {
            var hasParams = false
            var p = nextStart(d, 0, len)
            // NAL type is the low 5 bits of the header byte. For [SPS][PPS][IDR] this returns the
            // IDR's start-code offset. Without any start code, 0 is returned.
            while (p in 0 until len) {
                val hdr = p + startCodeLength(d, p)
                // A start code at the very end has no header byte, so the scan stops there.
                if (hdr >= len) break
                when ((d[hdr].toInt() and 0x1F)) {
                    7, 8 -> { hasParams = true; p = nextStart(d, hdr + 1, len) }
                    6, 9 -> { p = nextStart(d, hdr + 1, len) }   // SEI / AUD interleaved between params
                    else -> return if (hasParams) p else 0
                }
            }
            return if (hasParams) len else 0
        }

        /** Next 00 00 01 or 00 00 00 01 start code at or after [from], -1 if none. */
        private fun nextStart(d: ByteArray, from: Int, len: Int): Int {
            var i = from
            while (i + 2 < len) {
                if (d[i].toInt() == 0 && d[i + 1].toInt() == 0) {
                    if (d[i + 2].toInt() == 1) return i
                    // For 00 00 00 01 the returned index is the first zero, so startCodeLength
                    // sees a 0 at i+2 and reports 4.
                    if (i + 3 < len && d[i + 2].toInt() == 0 && d[i + 3].toInt() == 1) return i
                }
                i++
            }
            return -1
        }

        /**
         * Only called on an index from nextStart, so i+2 is inside the data.
         */
        private fun startCodeLength(d: ByteArray, i: Int) = if (d[i + 2].toInt() == 1) 3 else 4

        private fun decoders(mime: String): List<MediaCodecInfo> = try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { info ->
                !info.isEncoder && info.supportedTypes.any { it.equals(mime, true) }
            }
        } catch (_: Exception) { emptyList() }

        private val avcDecoders: List<MediaCodecInfo> by lazy { decoders(MIME) }

        private val hevc: Boolean by lazy { decoders("video/hevc").isNotEmpty() }

        /** The preferred MTK C2 decoder if present, else the first hardware AVC decoder, else any AVC decoder. */
        fun pickDecoder(): String? {
            val list = avcDecoders
            list.firstOrNull { it.name.equals(PREFERRED, true) }?.let { return it.name }
            val hw = list.filter {
                // Below API 29, hardware is inferred by excluding the platform software codec name
                // prefixes.
                if (Build.VERSION.SDK_INT >= 29) it.isHardwareAccelerated
                else !it.name.startsWith("OMX.google.", true) && !it.name.startsWith("c2.android.", true)
            }
            return (hw.firstOrNull() ?: list.firstOrNull())?.name
        }

        fun hasHevc() = hevc

        /** Supported max size advertised by the chosen AVC decoder (0 when unknown): (maxW, maxH). */
        fun maxSize(): Pair<Int, Int> = try {
            val name = pickDecoder()
            avcDecoders.firstOrNull { it.name == name }?.getCapabilitiesForType(MIME)
                ?.videoCapabilities?.let { it.supportedWidths.upper to it.supportedHeights.upper }
                ?: (0 to 0)
        } catch (_: Exception) { 0 to 0 }
    }

    /** One rung of the tuning ladder: the low-latency key bits, whether the operating rate is set and
    * whether the cached vendor low-latency parameters go into the configure format. */
    private data class Stage(val keys: Int, val opRate: Boolean, val vendor: Boolean)
}
