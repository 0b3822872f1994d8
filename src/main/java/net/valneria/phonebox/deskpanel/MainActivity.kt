package net.valneria.phonebox.deskpanel

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.format.DateFormat
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONObject

import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

class MainActivity : Activity(), SensorEventListener {

    private lateinit var web: WebView
    private val dictation: Dictation by lazy {
        Dictation(this) { js -> web.evaluateJavascript(js, null) }
    }
    private val audio: AudioPlayer by lazy {
        AudioPlayer(link) { state ->
            val js = "window.onAndroidAudio && window.onAndroidAudio(${JSONObject.quote(state)})"
            runOnUiThread { web.evaluateJavascript(js, null) }
        }
    }
    @Volatile private var speechUsed = false  // we fully shut TTS down only if the page ever used it
    private val speech: Speech by lazy {
        Speech(this) { state ->
            val js = "window.onAndroidTts && window.onAndroidTts(${JSONObject.quote(state)})"
            // TTS callbacks can arrive after the Activity is destroyed, and nothing is sent then.
            runOnUiThread { if (!isDestroyed) web.evaluateJavascript(js, null) }
        }
    }
    private val sensors: SensorManager? by lazy { getSystemService(SENSOR_SERVICE) as SensorManager? }
    private var lastLux = -1f
    private var lastLuxAt = 0L
    private var near: Boolean? = null
    @Volatile private var volumeKeysFlipPages = false  // volume keys turn reader pages when true
    private lateinit var link: AgentLink
    private lateinit var stream: AgentStream
    // One toast slot for the agent-update flow: each update message REPLACES the
    // previous one instead of stacking up.
    private var agentToast: Toast? = null
    private val agentUploading = AtomicBoolean(false)
    private var installerOpenedAt = 0L
    private var displayOpenedAt = 0L
    private var settingsOpenedAt = 0L
    private var reloadOnResume = false

    /** Shows a status message as the current toast, replacing the previous. */
    private fun updateToast(text: String, long: Boolean = false) {
        // Cancelling first keeps only the newest message on screen.
        agentToast?.cancel()
        agentToast = Toast.makeText(
            applicationContext, text,
            if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT,
        ).also { it.show() }
    }

    /** Reports agent-update progress to the page. */
    private fun agentUpdateEvent(state: String, percent: Int) {
        runOnUiThread {
            if (!isDestroyed) web.evaluateJavascript(
                "window.onAndroidAgentUpdate && window.onAndroidAgentUpdate(" +
                    "${JSONObject.quote(state)}, $percent)", null)
        }
    }

    /**
     * One-tap agent update: pushes the agent bundled in this APK to the PC
     * over USB. Every outcome is reported as a toast with a distinct cause.
     */
    private fun updateAgent() {
        if (AgentBundle.get(this) == null) {
            updateToast(getString(R.string.agent_update_no_bundle), long = true)
            return
        }
        // Only one upload runs at a time. The flag is set here and cleared only in the worker's
        // finally, so every exit path releases it: the USB early return, a normal finish, or an
        // exception. The no-bundle check above returns before the flag is taken.
        if (!agentUploading.compareAndSet(false, true)) {
            updateToast(getString(R.string.agent_update_running))
            return
        }
        Thread {
            try {
                if (!link.usbReachable()) {
                    runOnUiThread { updateToast(getString(R.string.agent_update_need_usb), long = true) }
                    agentUpdateEvent("usb", 0)
                    return@Thread
                }
                var lastShown = -100
                val result = link.uploadAgentResult { pct ->
                    // Surface every tenth percent (and completion) as a toast, and feed
                    // the page on every percent.
                    if (pct - lastShown >= 10 || pct == 100 && lastShown != 100) {
                        lastShown = pct
                        runOnUiThread { updateToast(getString(R.string.agent_update_progress, pct)) }
                    }
                    agentUpdateEvent("uploading", pct)
                }
                val msg = when (result.kind) {
                    AgentLink.UploadKind.OK -> getString(R.string.agent_update_done)
                    AgentLink.UploadKind.NO_BUNDLE -> getString(R.string.agent_update_no_bundle)
                    AgentLink.UploadKind.OFFLINE -> getString(R.string.agent_update_need_usb)
                    AgentLink.UploadKind.NOT_NEWER -> getString(R.string.agent_update_not_newer)
                    AgentLink.UploadKind.NOT_INSTALLED -> getString(R.string.agent_update_not_installed)
                    AgentLink.UploadKind.TOO_OLD -> getString(R.string.agent_update_too_old)
                    AgentLink.UploadKind.BUSY -> getString(R.string.agent_update_agent_busy)
                    AgentLink.UploadKind.FAILED -> getString(
                        R.string.agent_update_failed,
                        if (result.code > 0) "HTTP ${result.code}"
                        else getString(R.string.agent_update_connection_lost),
                    )
                }
                // Only a successful upload reports 100. Every other outcome reports 0.
                val finalPct = if (result.kind == AgentLink.UploadKind.OK) 100 else 0
                runOnUiThread { updateToast(msg, long = true) }
                agentUpdateEvent(
                    if (result.kind == AgentLink.UploadKind.OK) "done" else "error", finalPct)
            } finally {
                agentUploading.set(false)
            }
        }.start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handlePairingLink(intent)
    }

    /** Acts on a pairing link: explain first, never silently replace the current PC. */
    private fun handlePairingLink(intent: Intent?) {
        val pairing = AgentLink.PairLink.parse(intent?.data) ?: return
        // A delivered link is consumed so the same intent does not prompt again.
        intent?.data = null
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.pair_title))
            .setMessage(getString(R.string.pair_message, pairing.pc,
                pairing.hosts.joinToString(), pairing.port, pairing.check))
            .setPositiveButton(getString(R.string.pair_positive)) { _, _ -> pair(pairing) }
            .setNegativeButton(getString(R.string.pair_negative), null)
            .setOnDismissListener { hideSystemUi() }
            .show()
            .plainButtons()
    }

    /** Shows the dialog's button labels in their original case. */
    private fun AlertDialog.plainButtons(): AlertDialog = DisplayUi.plainButtons(this)

    private fun pair(pairing: AgentLink.PairLink) {
        Toast.makeText(this, getString(R.string.pair_progress, pairing.pc), Toast.LENGTH_SHORT).show()
        Thread {
            val failure = link.claim(pairing)
            runOnUiThread {
                // The claim may finish after the Activity has closed. Nothing is shown then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (failure == null) {
                    Toast.makeText(this, getString(R.string.pair_done, pairing.pc), Toast.LENGTH_LONG).show()
                    // Restart the stream against the newly paired PC.
                    stream.stop()
                    stream.start()
                    web.reload() // panel reconnects to the newly selected PC
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.pair_failed_title))
                        .setMessage(failure.message(this))
                        .setPositiveButton(getString(R.string.ok), null)
                        .setOnDismissListener { hideSystemUi() }   // immersive must not end on dismiss
                        .show()
                        .plainButtons()
                }
            }
        }.start()
    }

    private val assetLoader: WebViewAssetLoader by lazy {
        WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
    }

    private fun fromPanel(req: WebResourceRequest): Boolean {
        // The header name is matched without regard to case. Requests without it pass only as GETs
        // of the listed image paths.
        if (req.requestHeaders.keys.any { it.equals(PANEL_HEADER, ignoreCase = true) }) return true
        // url.path is decoded and excludes the query, so "/agent/api/art?id=3" matches
        // "/agent/api/art".
        return req.method == "GET" && req.url.path in READ_ONLY_IMAGES
    }

    private fun proxy(req: WebResourceRequest): WebResourceResponse {
        // Forward the encoded path as-is; the admin guard judges its decoded,
        // lower-cased form with repeated slashes folded.
        val path = req.url.encodedPath!!.removePrefix("/agent")
        // The encoded path is forwarded unchanged, but the admin check runs on a normalised copy.
        // For example, "/agent/%41pi//Admin/x" becomes "/%41pi//Admin/x" here and "/api/admin/x"
        // after decoding, lower-casing and folding slashes, so it is refused.
        val norm = Uri.decode(path).lowercase().replace(Regex("/{2,}"), "/")
        if (norm.startsWith("/api/admin")) return forbidden()
        val query = req.url.encodedQuery?.let { "?$it" } ?: ""
        val r = link.request(req.method, path + query)
        val type = r.contentType ?: "application/octet-stream"
        // A content type of "text/html; charset=utf-8" yields the MIME type "text/html" and the
        // encoding "utf-8". Without "charset=", the encoding is null.
        return WebResourceResponse(
            type.substringBefore(';').trim(),
            if ("charset=" in type) type.substringAfter("charset=").trim() else null,
            r.code, if (r.code < 400) "OK" else "Error",
            NO_STORE, r.body
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        link = AgentLink(this)
        stream = AgentStream(link) { event, data ->
            val js = "window.onAgentStream && window.onAgentStream(${JSONObject.quote(event)}, ${JSONObject.quote(data)})"
            runOnUiThread { web.evaluateJavascript(js, null) }
        }

        web = WebView(this)
        web.setBackgroundColor(Color.BLACK)
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_NO_CACHE   // always load a live copy
            textZoom = 100                          // ignore system font scale on the panel
        }
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false
        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    Log.e("PhoneBoxWeb", "${m.sourceId()}:${m.lineNumber()} ${m.message()}")
                return true
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val u = request.url
                // Only /agent/ paths on the asset host reach the proxy. Everything else goes to
                // the asset loader, which returns null for paths it does not handle so the WebView
                // loads them itself.
                if (u.host == ASSET_HOST && u.path?.startsWith("/agent/") == true)
                    return if (fromPanel(request)) proxy(request) else forbidden()
                val r = assetLoader.shouldInterceptRequest(u)
                // Serve .js files with a JavaScript MIME type.
                if (r != null && u.path?.endsWith(".js") == true) r.mimeType = "text/javascript"
                return r
            }
            // Fallback key hand-off for WebViews without document-start scripts.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) =
                giveKey(view, url)
            override fun onPageFinished(view: WebView, url: String?) = giveKey(view, url)
        }

        // Give the key before the panel's scripts run, only to the asset origin.
        if (documentStartKey) WebViewCompat.addDocumentStartJavaScript(
            web, "window.__phoneboxKey='$bridgeKey';",
            setOf("https://$ASSET_HOST"))

        // Every bridge call is gated on the bridge key.
        web.addJavascriptInterface(Bridge(), "Android")
        // Remote inspection of this WebView stays off.
        WebView.setWebContentsDebuggingEnabled(false)

        web.loadUrl("https://$ASSET_HOST/assets/www/index.html")
        hideSystemUi()
        // A delivered pairing link takes precedence over the first-run installer.
        val deliveredPairLink = this.intent?.data != null
        handlePairingLink(this.intent)
        // A null bundle means a fresh start, not a recreation. The installer is therefore not
        // re-offered on rotation or after a pairing prompt.
        if (savedInstanceState == null && !deliveredPairLink) maybeShowInstaller()
    }

    // Whether the key can be injected as a document-start script.
    private val documentStartKey: Boolean by lazy {
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    }

    // First-run setup: opens the installer once, automatically, when a bundled agent
    // exists and no PC is paired or reachable over USB.
    private fun maybeShowInstaller() {
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        if (prefs.getBoolean("installer_auto_shown", false)) return
        val appContext = applicationContext
        Thread {
            if (AgentBundle.get(appContext) == null) return@Thread
            val needed = link.pairedPc() == null && !link.usbReachable()
            // The flag is written whether or not the installer is needed, so the automatic open
            // happens at most once. A missing bundle returns before the write, so the check
            // repeats on a later launch.
            prefs.edit().putBoolean("installer_auto_shown", true).apply()
            if (needed) runOnUiThread { openInstaller() }
        }.start()
    }

    /** Debounced launch of the agent installer. */
    private fun openInstaller() {
        if (isFinishing || isDestroyed) return
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so clock changes do not affect the 1.5 s debounce. A
        // second tap within 1500 ms is dropped.
        if (now - installerOpenedAt < 1500) return
        installerOpenedAt = now
        // On return, onResume reloads both the link and the page.
        reloadOnResume = true
        startActivity(Intent(this, InstallActivity::class.java)
            .putExtra("orientation", requestedOrientation))
    }

    private fun openDisplay(mode: String, preset: String, fps: Int, monitor: Int, input: String, overlay: Boolean) {
        if (isFinishing || isDestroyed) return
        val now = SystemClock.elapsedRealtime()
        if (now - displayOpenedAt < 1500) return
        displayOpenedAt = now
        startActivity(Intent(this, DisplayActivity::class.java)
            .putExtra("mode", mode).putExtra("preset", preset).putExtra("fps", fps)
            .putExtra("monitor", monitor).putExtra("input", input)
            .putExtra("overlay", overlay).putExtra("orientation", requestedOrientation))
    }

    /**
     * Initialised when the Activity is constructed, before onCreate, so the document-start script
     * can use it. A reload keeps the same key, while a new Activity instance gets a new one.
     */
    private val bridgeKey = UUID.randomUUID().toString()

    private fun giveKey(view: WebView, url: String?) {
        // Used only when document-start scripts are unavailable, and only for pages on the asset
        // origin. Calling it from both page callbacks is harmless because it writes the same value
        // each time.
        if (documentStartKey || url == null || !url.startsWith("https://$ASSET_HOST/")) return
        view.evaluateJavascript("window.__phoneboxKey='$bridgeKey';", null)
    }

    // JavaScript interface for the panel; every call must carry the bridge key.
    inner class Bridge {
        /**
         * Every bridge method checks this first. A wrong key gets a neutral default: "{}", "[]",
         * "", false, 0 or "stopped".
         */
        private fun ok(key: String) = key == bridgeKey
        // JSONObject.optString turns an explicit null into the literal string "null".
        private fun JSONObject.stringOr(key: String, fallback: String): String =
            if (isNull(key)) fallback else optString(key, fallback)
        @JavascriptInterface fun setBrightness(key: String, value: Float) {
            if (!ok(key)) return
            runOnUiThread {
                val lp = window.attributes
                // -1 falls back to the system brightness setting; otherwise keep a
                // visible minimum.
                lp.screenBrightness = if (value < 0) -1f else value.coerceIn(0.01f, 1f)
                window.attributes = lp
            }
        }
        // Short haptic tick.
        @JavascriptInterface fun haptic(key: String) {
            if (!ok(key)) return
            val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator? ?: return
            if (!vib.hasVibrator()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vib.vibrate(VibrationEffect.createOneShot(14, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") vib.vibrate(14)
        }

        // Arbitrary pattern (ms off/on/off/…, repeat=-1): the built-in timer alarm.
        @JavascriptInterface fun buzz(key: String, pattern: String) {
            if (!ok(key)) return
            val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator? ?: return
            // Non-numeric parts are dropped. For example, "0, 200, x, 100" plays 0/200/100 ms.
            // With -1 the waveform plays once without repeating.
            val ts = pattern.split(',').mapNotNull { it.trim().toLongOrNull() }.toLongArray()
            if (!vib.hasVibrator() || ts.isEmpty()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vib.vibrate(VibrationEffect.createWaveform(ts, -1))
            else @Suppress("DEPRECATION") vib.vibrate(ts, -1)
        }

        @JavascriptInterface fun battery(key: String): String {
            if (!ok(key)) return "{}"
            // A null receiver reads the last sticky battery broadcast without registering
            // anything.
            val i = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            val plugged = i?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            val temp = (i?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0
            val source = when (plugged) {
                BatteryManager.BATTERY_PLUGGED_AC -> "ac"
                BatteryManager.BATTERY_PLUGGED_USB -> "usb"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
                else -> ""
            }
            // Whether a USB peer is connected right now, independent of the
            // charging `plugged`, read from the sticky USB state broadcast.
            val usb = try {
                registerReceiver(null, IntentFilter("android.hardware.usb.action.USB_STATE"))
                    ?.let {
                        JSONObject()
                            .put("connected", it.getBooleanExtra("connected", false))
                            .put("configured", it.getBooleanExtra("configured", false))
                            .put("adb", it.getBooleanExtra("adb", false))
                    }
            } catch (_: Exception) { null }
            // level is scaled to percent. For example, level 45 with scale 50 gives 90. The
            // temperature extra is in tenths of a degree, so 312 becomes 31.2.
            return JSONObject()
                .put("level", if (level >= 0) level * 100 / scale else -1)
                .put("plugged", plugged != 0)
                .put("temp", temp).put("source", source)
                // null when no USB state is available.
                .put("usb", usb ?: JSONObject.NULL)
                .toString()
        }

        // Name of the agent route currently in use, lower-cased.
        @JavascriptInterface fun transport(key: String): String =
            if (ok(key)) link.route.name.lowercase() else ""

        // While enabled, the volume keys turn pages instead of changing the volume
        // (see dispatchKeyEvent).
        @JavascriptInterface fun setVolumeKeys(key: String, enabled: Boolean) {
            if (ok(key)) volumeKeysFlipPages = enabled
        }

        // The phone's 12/24h clock setting.
        @JavascriptInterface fun is24Hour(key: String): Boolean =
            if (ok(key)) DateFormat.is24HourFormat(this@MainActivity) else true

        @JavascriptInterface fun sensors(key: String): String {
            if (!ok(key)) return "{}"
            return JSONObject()
                .put("light", sensors?.getDefaultSensor(Sensor.TYPE_LIGHT) != null)
                .put("proximity", sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null)
                .toString()
        }

        // Enters or leaves lock-task (screen pinning) mode.
        @JavascriptInterface fun setPinned(key: String, on: Boolean) {
            if (!ok(key)) return
            runOnUiThread {
                val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                // lockTaskModeState exists only from API 23. Older releases use the deprecated
                // boolean.
                val pinned = if (Build.VERSION.SDK_INT >= 23)
                    am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
                else @Suppress("DEPRECATION") am.isInLockTaskMode
                try {
                    if (on && !pinned) startLockTask()
                    else if (!on && pinned) stopLockTask()
                } catch (_: Exception) { /* not permitted: ignore */ }
            }
        }

        // ── Paired-PC management. ──────────────────────
        @JavascriptInterface fun pcs(key: String): String = if (ok(key)) link.pcsJson() else "[]"

        @JavascriptInterface fun selectPc(key: String, id: String) {
            // An unknown id (select returns false) leaves the stream and page untouched.
            if (!ok(key) || !link.select(id)) return
            runOnUiThread {
                stream.stop()
                stream.start()
                web.reload()
            }
        }

        @JavascriptInterface fun forgetPc(key: String, id: String) {
            if (ok(key)) link.forget(id)
        }

        // Unknown modes fall back to landscape.
        @JavascriptInterface fun setOrientation(key: String, mode: String) {
            if (!ok(key)) return
            runOnUiThread {
                val orientation = when (mode) {
                    "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    "auto" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                if (requestedOrientation != orientation) requestedOrientation = orientation
            }
        }

        /** Device label for the page. */
        @JavascriptInterface fun deviceTag(key: String): String =
            if (ok(key)) link.deviceTag else ""

        /**
         * Enables or disables the home-screen launcher alias; the setting is only
         * written when it actually changes.
         */
        @JavascriptInterface fun setHomeScreen(key: String, on: Boolean) {
            if (!ok(key)) return
            val cn = ComponentName(this@MainActivity, "net.valneria.phonebox.deskpanel.HomeAlias")
            val state = if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            if (packageManager.getComponentEnabledSetting(cn) != state)
                // DONT_KILL_APP keeps the running process alive while the alias changes.
                packageManager.setComponentEnabledSetting(
                    cn, state, PackageManager.DONT_KILL_APP)
        }

        /** This app's version name. */
        @JavascriptInterface fun version(key: String): String =
            if (ok(key)) packageManager.getPackageInfo(packageName, 0).versionName.orEmpty() else ""

        @JavascriptInterface fun canListen(key: String): Boolean = ok(key) && dictation.available()

        /** Starts dictation and returns its request id; 0 when the key is wrong. */
        @JavascriptInterface fun listen(key: String, lang: String, offline: Boolean): Int {
            if (!ok(key)) return 0
            // Keeps the first 20 characters, then only letters, digits and '-'. For example,
            // "pt_BR" becomes "ptBR".
            val tag = lang.take(20).filter { it.isLetterOrDigit() || it == '-' }
            return dictation.start(tag, offline)
        }

        /** [listen] plus a JSON options blob: {"bias":[…]} → recognition
         *  contextual strings, {"langs":[…]} → additional languages. */
        @JavascriptInterface fun listenWith(
            key: String, lang: String, offline: Boolean, options: String,
        ): Int {
            if (!ok(key)) return 0
            var bias: List<String> = emptyList()
            var extra: List<String> = emptyList()
            // Malformed JSON leaves both lists empty, and dictation still starts.
            runCatching {
                val json = JSONObject(options.take(MAX_LISTEN_OPTIONS))
                // Bias takes the first 200 entries, strips control characters, trims, keeps 1–60
                // characters, de-duplicates in first-seen order and caps the result at 100.
                json.optJSONArray("bias")?.let { arr ->
                    bias = (0 until minOf(arr.length(), 200)).mapNotNull { i ->
                        arr.optString(i, "")
                            .filter { !it.isISOControl() }.trim()
                            .takeIf { it.isNotEmpty() && it.length <= 60 }
                    }.toSet().take(100)
                }
                // Langs takes the first 10 entries, cleans each like the main tag, keeps those of
                // at least 2 characters, de-duplicates and caps at 3.
                json.optJSONArray("langs")?.let { arr ->
                    extra = (0 until minOf(arr.length(), 10)).mapNotNull { i ->
                        arr.optString(i, "")
                            .take(20).filter { it.isLetterOrDigit() || it == '-' }
                            .takeIf { it.length >= 2 }
                    }.toSet().take(3)
                }
            }
            val tag = lang.take(20).filter { it.isLetterOrDigit() || it == '-' }
            return dictation.start(tag, offline, bias, extra)
        }

        /** Ends the utterance and flushes the final transcript. */
        @JavascriptInterface fun stopListening(key: String, id: Int) {
            // Ids of 0 or below are ignored, since listen returns 0 when the key is rejected.
            if (ok(key) && id > 0) dictation.stop(id)
        }

        /** Voids the request: no further events, even if the session ends later. */
        @JavascriptInterface fun cancelListening(key: String, id: Int) {
            if (ok(key) && id > 0) dictation.cancel(id)
        }

        // ── Text-to-speech — same key+availability shape as the
        // dictation bridge above. ────────────────────────────────
        @JavascriptInterface fun canSpeak(key: String): Boolean {
            if (!ok(key)) return false
            // speechUsed is set before speech is touched. stopSpeaking, onPause and onDestroy
            // check it, so they never create the lazy Speech just to stop it.
            speechUsed = true
            return speech.available()
        }

        /** Queue [text] in [lang] (a BCP-47 tag). */
        @JavascriptInterface fun speak(key: String, text: String, lang: String): Boolean {
            if (!ok(key)) return false
            speechUsed = true
            return speech.speak(text.take(4000),
                lang.take(20).filter { it.isLetterOrDigit() || it == '-' })
        }

        /** [speak] with a speech rate and pitch. */
        @JavascriptInterface fun speakWith(key: String, text: String, lang: String, rate: Float, pitch: Float): Boolean {
            if (!ok(key)) return false
            speechUsed = true
            return speech.speak(text.take(4000),
                lang.take(20).filter { it.isLetterOrDigit() || it == '-' }, rate, pitch)
        }

        /** [speakWith] with a named voice. */
        @JavascriptInterface fun speakVoice(
            key: String, text: String, lang: String, rate: Float, pitch: Float, voice: String,
        ): Boolean {
            if (!ok(key)) return false
            speechUsed = true
            return speech.speak(text.take(4000),
                lang.take(20).filter { it.isLetterOrDigit() || it == '-' }, rate, pitch, voice.take(200))
        }

        @JavascriptInterface fun ttsVoices(key: String): String {
            if (!ok(key)) return "[]"
            speechUsed = true
            return speech.voices()
        }

        @JavascriptInterface fun stopSpeaking(key: String) {
            if (ok(key) && speechUsed) speech.stop()
        }

        // ── Audio playback; state changes come back through
        // window.onAndroidAudio. ──
        @JavascriptInterface fun audioStart(key: String) { if (ok(key)) audio.start() }
        @JavascriptInterface fun audioStop(key: String) { if (ok(key)) audio.stop() }
        @JavascriptInterface fun audioState(key: String): String = if (ok(key)) audio.state else "stopped"
        @JavascriptInterface fun audioVolume(key: String, volume: Float) { if (ok(key)) audio.setVolume(volume) }

        // ── Settings: opens SettingsActivity, optionally at a known section. ──
        @JavascriptInterface fun openSettings(key: String) {
            if (!ok(key)) return
            runOnUiThread { this@MainActivity.openSettings() }
        }

        @JavascriptInterface fun openSettingsAt(key: String, section: String?) {
            if (!ok(key)) return
            val clean = SettingsActivity.knownSection(section)
            runOnUiThread { this@MainActivity.openSettings(clean) }
        }

        @JavascriptInterface fun openInstaller(key: String) {
            if (ok(key)) runOnUiThread { this@MainActivity.openInstaller() }
        }

        /** The agent version this APK carries. */
        @JavascriptInterface fun bundledAgentVersion(key: String): String =
            if (ok(key)) AgentBundle.get(this@MainActivity)?.version.orEmpty() else ""

        /** One-tap agent update: push the bundled agent to a reachable PC. */
        @JavascriptInterface fun updateAgent(key: String) {
            if (ok(key)) runOnUiThread { this@MainActivity.updateAgent() }
        }

        /** The float-trigger switch from Settings — permission flow lives in FloatAssist. */
        @JavascriptInterface fun setFloatOn(key: String, on: Boolean) {
            if (ok(key)) FloatAssist.setEnabled(this@MainActivity, on)
        }

        /** Whether the display surface can be opened; true whenever the key is valid. */
        @JavascriptInterface fun displayAvailable(key: String): Boolean = ok(key)

        /**
         * Opens the display surface with options validated against
         * DisplayActivity's allowed values.
         */
        @JavascriptInterface
        fun openDisplay(key: String, optionsJson: String): Boolean {
            if (!ok(key)) return false
            val o = runCatching { JSONObject(optionsJson.take(2000)) }.getOrNull() ?: return false
            val mode = o.stringOr("mode", "auto").ifEmpty { "auto" }
            val preset = o.stringOr("preset", "auto").ifEmpty { "auto" }
            val fps = o.optInt("fps", 0)
            val monitor = o.optInt("monitor", 0)
            val input = o.stringOr("input", "")
            val overlay = o.optBoolean("overlay", false)
            // Validated before the runOnUiThread hop: the synchronous return must
            // mean the command is acceptable, nothing more.
            if (mode !in DisplayActivity.MODES || preset !in DisplayActivity.PRESETS ||
                fps !in DisplayActivity.FPS || monitor !in 0..32 ||
                (input.isNotEmpty() && input !in DisplayActivity.INPUTS)) return false
            runOnUiThread { this@MainActivity.openDisplay(mode, preset, fps, monitor, input, overlay) }
            return true
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus (for example after a dialog or the notification shade) re-applies
        // immersive mode.
        if (hasFocus) hideSystemUi()
    }

    private fun hideSystemUi() = DisplayUi.hideSystemUi(window)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> "prev"
            KeyEvent.KEYCODE_VOLUME_DOWN -> "next"
            else -> null
        }
        if (key != null && volumeKeysFlipPages) {
            // Only the first ACTION_DOWN turns a page, so holding the key turns one page, not
            // many.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                web.evaluateJavascript("window.onAndroidKey && window.onAndroidKey('$key')", null)
            return true   // swallow up AND down: no music-volume change while reading
        }
        return super.dispatchKeyEvent(event)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Give the panel a chance to close its own overlays; it decides whether
        // there is anything left to leave.
        web.evaluateJavascript("window.onAndroidBack && window.onAndroidBack()", null)
    }

    /** Debounced launch of settings; only known sections are passed on. */
    private fun openSettings(section: String? = null) {
        if (isFinishing || isDestroyed) return
        val now = SystemClock.elapsedRealtime()
        if (now - settingsOpenedAt < 1500) return
        settingsOpenedAt = now
        reloadOnResume = true
        startActivity(Intent(this, SettingsActivity::class.java)
            .putExtra("orientation", requestedOrientation)
            .apply { SettingsActivity.knownSection(section)?.let { putExtra("section", it) } })
    }

    override fun onResume() {
        super.onResume()
        dictation.paused = false
        web.onResume()              // foreground work resumes (timers, media, render loops)
        if (reloadOnResume) {
            reloadOnResume = false
            link.reload()
            web.reload()
        }
        stream.start()
        hideSystemUi()
        // Apply a display mode left pending by DisplayActivity.
        DisplayActivity.takePendingMode()?.let {
            web.evaluateJavascript(
                "window.PhoneDeckShell && window.PhoneDeckShell.setMode(${JSONObject.quote(it)})", null)
        }
        // Registered here and unregistered in onPause, so sensor events flow only while the panel
        // is in the foreground.
        sensors?.let { sm ->
            sm.getDefaultSensor(Sensor.TYPE_LIGHT)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
            sm.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answer to the permission request made by Dictation.
        if (requestCode == 41)
            dictation.onPermission(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    override fun onPause() {
        dictation.paused = true
        // Drop any dictation session while the panel is hidden.
        dictation.cancel(0)
        if (speechUsed) speech.stop()
        sensors?.unregisterListener(this)
        stream.stop()
        web.onPause()               // pauses the page while hidden
        super.onPause()
    }

    override fun onDestroy() {
        // The audio player is built lazily from link. Without this guard, touching it when
        // onCreate never reached the link assignment would throw on the uninitialised lateinit.
        if (::link.isInitialized) audio.stop()   // the player's thread and socket must not outlive the Activity
        if (speechUsed) speech.shutdown()        // TTS holds a system service connection
        super.onDestroy()
    }

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_LIGHT -> {
                val lux = e.values[0]
                val now = SystemClock.elapsedRealtime()
                // Push only on a meaningful change or a slow heartbeat.
                val big = lastLux < 0 || abs(lux - lastLux) > maxOf(3f, lastLux * 0.15f)
                if (!big && now - lastLuxAt < 10_000) return
                // Even a large change waits at least 700 ms after the last push.
                if (now - lastLuxAt < 700) return   // flutter guard
                lastLux = lux; lastLuxAt = now
                web.evaluateJavascript("window.onAndroidSensor && window.onAndroidSensor('light', $lux)", null)
            }
            Sensor.TYPE_PROXIMITY -> {
                // Near means a reading below 5 or below the sensor's maximum range, whichever is
                // smaller. A binary sensor reporting 0 or its maximum (say 1) is near at 0. Only
                // changes are pushed.
                val n = e.values[0] < minOf(5f, e.sensor.maximumRange)
                if (n == near) return
                near = n
                web.evaluateJavascript("window.onAndroidSensor && window.onAndroidSensor('proximity', $n)", null)
            }
        }
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        private const val ASSET_HOST = "appassets.androidplatform.net"
        private const val PANEL_HEADER = "X-PhoneBox-Panel"
        // Upper bound on the listenWith options JSON that is parsed.
        private const val MAX_LISTEN_OPTIONS = 16_000
        private val NO_STORE = mapOf("Cache-Control" to "no-store")
        // Read-only image GETs that are allowed without the panel header.
        private val READ_ONLY_IMAGES = setOf(
            "/agent/api/art",
            "/agent/api/procs/icon",
            "/agent/api/controls/radio-logo",
            "/agent/api/apps/icon",
            "/agent/api/discord/img",
            "/agent/api/shortcuts/icon"
        )
        /**
         * A function rather than a shared value, because each response needs its own unread
         * stream.
         */
        private fun forbidden() = WebResourceResponse(
            "text/plain", "utf-8", 403, "Forbidden", NO_STORE,
            ByteArrayInputStream(ByteArray(0))
        )
    }
}
