/*
 * Shows a draggable assistant bubble over a FrameLayout. Tapping it expands into a chat panel
 * drawn by a WebView page that the app serves itself. The page's requests are answered by serve,
 * and the page calls back through Bridge. Its state reports are posted to applyState, which shows
 * or hides the host and sizes and positions it through place. Dragging in FloatFrame saves a side
 * and a Y ratio per orientation to prefs, and bubbleAt reads them back. Bridge calls need a random
 * per-instance key that is put into the page at document start or on page start and finish.
 * Callers are expected to use attach, then onStart and onStop, then destroy.
 */
package net.valneria.phonebox.deskpanel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Floating assistant: a WebView bubble that sits on the edge of [parent], can be dragged along it and
 * remembers one side and Y per orientation; a tap expands the chat panel next to it. The panel page
 * (float.html/js/css) is served from the app's assets/www, and its /agent/ requests go through [agent].
 */
class FloatAssist(
  private val activity: Activity,
  private val parent: FrameLayout,
  private val agent: AgentLink,
  private val onAction: (String, String) -> Unit,
) {
  private val ui = Handler(Looper.getMainLooper())
  private val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
  /**
   * Fresh for every instance. It is handed only to pages on the panel origin, and Bridge.ok
   * compares each call's first argument against it.
   */
  private val key = UUID.randomUUID().toString()
  /**
   * When supported, the key is injected before any page script runs. Otherwise giveKey evaluates
   * it on page start and finish.
   */
  private val documentStartKey = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
  /**
   * Distance in pixels a finger must move before a touch counts as a drag instead of a tap.
   */
  private val slop = ViewConfiguration.get(activity).scaledTouchSlop

  private val host = FloatFrame(activity)
  private val web = WebView(activity)
  /**
   * Mirrors the state last reported by the page, which is one of STATES. It changes only through
   * applyState, and place and FloatFrame branch on it.
   */
  private var state = "collapsed"
  /**
   * Becomes true on the page's first floatState report. A restore requested before then is held in
   * openWhenReady.
   */
  private var ready = false
  private var openWhenReady = false
  private var started = false
  private var destroyed = false
  // Set once the panel uses TTS, so the speech engine is only created and released when needed.
  private var speechUsed = false

  private val dictation = Dictation(activity) { js(it) }
  /**
   * Lazy, so the TTS engine is built only on first use. The callback text goes through
   * JSONObject.quote so that it reaches the page as a JavaScript string literal.
   */
  private val speech: Speech by lazy { Speech(activity) { js("window.onAndroidTts && window.onAndroidTts(${JSONObject.quote(it)})") } }
  /**
   * Only "event" messages whose data mentions assistant-action are forwarded to the page. All
   * other stream traffic is dropped here.
   */
  private val stream = AgentStream(agent) { event, data ->
    if (event == "event" && data.contains("assistant-action")) {
      js("window.onFloatEvent && window.onFloatEvent(${JSONObject.quote(data)})")
    }
  }

  init {
    web.setBackgroundColor(Color.TRANSPARENT)
    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      mediaPlaybackRequiresUserGesture = false
      cacheMode = WebSettings.LOAD_NO_CACHE
      textZoom = 100
      allowFileAccess = false
      allowContentAccess = false
      allowFileAccessFromFileURLs = false
      allowUniversalAccessFromFileURLs = false
      setSupportMultipleWindows(false)
      javaScriptCanOpenWindowsAutomatically = false
    }
    web.isVerticalScrollBarEnabled = false
    web.isHorizontalScrollBarEnabled = false
    web.overScrollMode = WebView.OVER_SCROLL_NEVER
    web.webChromeClient = object : WebChromeClient() {
      override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
        if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
          Log.e("PhoneDeckFloat", "${msg.sourceId()}:${msg.lineNumber()} ${msg.message()}")
        }
        return true
      }
    }
    @Suppress("DEPRECATION")
    web.webViewClient = object : WebViewClient() {
      // Every request the WebView makes goes through serve. A null result lets the WebView fetch
      // from the network as usual.
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? = serve(request)
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Navigation within the panel's /float/ path stays in the WebView. A main-frame http(s)
        // link with a user gesture opens in an external app, and every other navigation is blocked
        // by returning true.
        if (uri.scheme == "https" && uri.host == ASSET_HOST && (uri.path ?: "").startsWith("/float/")) return false
        if (request.isForMainFrame && (uri.scheme == "https" || uri.scheme == "http") && request.hasGesture()) {
          runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)) }
        }
        return true
      }
      // Overload used by older WebViews. It keeps the same in-panel rule but never launches
      // anything, and a URL that cannot be parsed is blocked.
      override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        val uri = runCatching { Uri.parse(url ?: "") }.getOrNull() ?: return true
        return !(uri.scheme == "https" && uri.host == ASSET_HOST && (uri.path ?: "").startsWith("/float/"))
      }
      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = giveKey(view, url)
      override fun onPageFinished(view: WebView, url: String?) = giveKey(view, url)
    }
    // The origin set limits the injection to pages on the panel host.
    if (documentStartKey) WebViewCompat.addDocumentStartJavaScript(web, "window.__phoneboxKey='$key';", setOf("https://$ASSET_HOST"))
    // Bridge methods appear to the page as window.Android.
    web.addJavascriptInterface(Bridge(), "Android")
    host.addView(web, FrameLayout.LayoutParams(-1, -1))
    host.contentDescription = activity.getString(R.string.display_tb_assistant)
  }

  /**
   * The index is clamped to 0..childCount, so an out-of-range value inserts at the nearest end.
   * The host stays INVISIBLE until the page's first state report, and place is posted because the
   * parent may not be measured yet.
   */
  fun attach(index: Int) {
    val s = dp(BUBBLE_DP)
    parent.addView(host, index.coerceIn(0, parent.childCount), FrameLayout.LayoutParams(s, s, Gravity.TOP or Gravity.START))
    host.visibility = View.INVISIBLE
    web.loadUrl("https://$ASSET_HOST/float/float.html")
    parent.post { place(false) }
  }

  fun onStart() {
    if (destroyed) return
    started = true
    dictation.paused = false
    web.onResume()
    stream.start()
  }

  fun onStop() {
    started = false
    dictation.paused = true
    dictation.cancel(0)
    // Guarded so the lazy engine is never created just to be stopped.
    if (speechUsed) speech.stop()
    stream.stop()
    web.onPause()
  }

  fun destroy() {
    if (destroyed) return
    destroyed = true
    stream.stop()
    dictation.cancel(0)
    if (speechUsed) speech.shutdown()
    // Drops pending posted applyState, haptic and JavaScript callbacks so none run after teardown.
    ui.removeCallbacksAndMessages(null)
    parent.removeView(host)
    web.destroy()
  }

  fun onPermission(granted: Boolean) = dictation.onPermission(granted)
  fun restore() {
    // Before the page has reported in, the restore is deferred, and applyState replays it on the
    // first report.
    if (!ready) { openWhenReady = true; return }
    js("window.PhoneDeckFloat && window.PhoneDeckFloat.restore()")
  }
  /**
   * Reflects the page's last report, not the most recent collapse or restore request.
   */
  val expanded: Boolean get() = state == "expanded"
  /**
   * Only asks the page. state changes once the page reports back through floatState.
   */
  fun collapse() = js("window.PhoneDeckFloat && window.PhoneDeckFloat.collapse()")

  /** Re-derives the geometry without changing the state. */
  fun relayout() { if (!destroyed) place(false) }

  private fun applyState(s: String) {
    if (destroyed) return
    if (!ready) {
      ready = true
      if (openWhenReady) {
        openWhenReady = false
        js("window.PhoneDeckFloat && window.PhoneDeckFloat.restore()")
      }
    }
    // Skips repeated reports once the host is shown. The INVISIBLE check lets the first
    // "collapsed" report through even though state already starts as "collapsed".
    if (s == state && host.visibility != View.INVISIBLE) return
    state = s
    // GONE takes the host out of layout entirely, unlike the INVISIBLE used while waiting for the
    // first report.
    if (s == "hidden") {
      host.visibility = View.GONE
      return
    }
    host.visibility = View.VISIBLE
    place(animate = false)
  }

  private fun portrait(): Boolean = parent.height > parent.width
  /**
   * Side and Y are kept per orientation. false, the default, means the right edge.
   */
  private fun savedSide(): Boolean = prefs.getBoolean(if (portrait()) "port_left" else "land_left", false)
  /**
   * Y is kept as a 0..1 fraction of the vertical travel, so it still fits after the window changes
   * size.
   */
  private fun savedY(): Float = prefs.getFloat(if (portrait()) "port_y" else "land_y", 0.62f).coerceIn(0f, 1f)

  private fun bubbleAt(): Pair<Float, Float> {
    val margin = dp(MARGIN_DP).toFloat()
    val size = dp(BUBBLE_DP).toFloat()
    val areaW = parent.width.toFloat()
    val areaH = parent.height.toFloat()
    val x = if (savedSide()) margin else areaW - size - margin
    // Example in pixels with margin 10, bubble 60 and height 800: travel is 800-20-60 = 720, so
    // the default 0.62 gives y = 10 + 446.4 = 456.4.
    val y = margin + savedY() * maxOf(0f, areaH - margin * 2 - size)
    return x to y
  }

  private fun place(animate: Boolean) {
    // An unmeasured parent would put everything at bogus coordinates, so nothing happens until
    // attach's posted call or relayout runs with a real size.
    if (parent.width == 0 || parent.height == 0) return
    val margin = dp(MARGIN_DP)
    val (bx, by) = bubbleAt()
    val lp = host.layoutParams as FrameLayout.LayoutParams
    if (state == "expanded") {
      // The chat is capped at the window size minus both margins.
      val cw = minOf(dp(CHAT_W_DP), parent.width - margin * 2)
      val ch = minOf(dp(CHAT_H_DP), parent.height - margin * 2)
      if (lp.width != cw || lp.height != ch) { lp.width = cw; lp.height = ch; host.layoutParams = lp }
      val x = if (savedSide()) margin.toFloat() else (parent.width - cw - margin).toFloat()
      // Anchor the panel to the bubble's vertical centre, then keep it fully on screen.
      val centre = by + dp(BUBBLE_DP) / 2f - ch / 2f
      // The maxOf keeps the upper bound from falling below the lower one, which would make
      // coerceIn throw. Example: by 456.4 and ch 440 give centre 266.4, inside 10..350 for height
      // 800.
      val y = centre.coerceIn(margin.toFloat(), maxOf((parent.height - ch - margin).toFloat(), margin.toFloat()))
      host.animate().cancel()
      host.x = x
      host.y = y
    } else {
      val s = dp(BUBBLE_DP)
      if (lp.width != s || lp.height != s) { lp.width = s; lp.height = s; host.layoutParams = lp }
      // Only snap animates. Other callers jump straight to the saved spot and cancel any running
      // animation.
      if (animate) host.animate().x(bx).y(by).setDuration(180).start() else { host.animate().cancel(); host.x = bx; host.y = by }
    }
  }

  private fun tick() {
    // A missing vibrator service simply skips the tick.
    val v = activity.getSystemService(Activity.VIBRATOR_SERVICE) as android.os.Vibrator? ?: return
    if (!v.hasVibrator()) return
    // A 14 ms one-shot pulse, using VibrationEffect from API 26 and the deprecated long overload
    // below that.
    if (Build.VERSION.SDK_INT >= 26) v.vibrate(android.os.VibrationEffect.createOneShot(14, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
    else @Suppress("DEPRECATION") v.vibrate(14)
  }

  // --- Serving: the panel from assets/www, /agent/ through the agent link ---

  private fun serve(req: WebResourceRequest): WebResourceResponse? {
    val uri = req.url
    // Requests to other hosts go to the network. Every request to the panel host gets an answer
    // here, so that host is never fetched remotely.
    if (uri.host != ASSET_HOST) return null
    val path = uri.path ?: return notFound()
    if (path.startsWith("/agent/")) {
      // Only requests carrying the panel header may reach the agent, and never its admin API.
      if (req.requestHeaders.keys.none { it.equals(PANEL_HEADER, ignoreCase = true) }) return forbidden()
      // encodedPath keeps percent escapes, so the upstream path is forwarded still encoded and
      // only the check below decodes it.
      val upstream = uri.encodedPath!!.removePrefix("/agent")
      // An encoded or repeated-slash spelling (%2Fapi%2Fadmin, //api/admin) must not slip past this check.
      val norm = Uri.decode(upstream).lowercase().replace(Regex("/{2,}"), "/")
      if (norm.startsWith("/api/admin")) return forbidden()
      val query = uri.encodedQuery?.let { "?$it" } ?: ""
      // Method, path and query are forwarded; the headers checked above are not passed on.
      val reply = agent.request(req.method, upstream + query)
      // Only the media type and charset come from upstream; the response headers are always NO_STORE.
      val type = reply.contentType ?: "application/octet-stream"
      val mime = type.substringBefore(';').trim()
      // Example: "text/html; charset=UTF-8" gives mime text/html and encoding UTF-8. Without a
      // charset, the encoding stays null.
      val enc = if (type.contains("charset=")) type.substringAfter("charset=").trim() else null
      // The reason phrase is derived only from the status, since WebResourceResponse needs one.
      return WebResourceResponse(mime, enc, reply.code, if (reply.code < 400) "OK" else "Error", NO_STORE, reply.body)
    }
    if (!path.startsWith("/float/")) return notFound()
    // The name is decoded before the checks, so percent-encoded dots or slashes are caught as
    // well.
    var name = Uri.decode(path.removePrefix("/float/"))
    if (name.isEmpty() || name.contains("..") || name.startsWith("/") || name.contains('\\')) return notFound()
    // The panel's main.js is shipped as floatmain.js.
    if (name == "main.js") name = "floatmain.js"
    return try {
      // The stream is handed to the WebView to read. A missing asset makes open throw, which
      // becomes a 404.
      val stream = activity.assets.open("www/$name")
      val enc = if (isText(name)) "utf-8" else null
      WebResourceResponse(mimeOf(name), enc, 200, "OK", NO_STORE, stream)
    } catch (e: Exception) {
      notFound()
    }
  }

  /**
   * The extension is matched case-insensitively, so Float.CSS gives text/css. A name without a dot
   * falls to octet-stream.
   */
  private fun mimeOf(p: String) = when (p.substringAfterLast('.', "").lowercase()) {
    "html" -> "text/html"
    "js", "mjs" -> "text/javascript"
    "css" -> "text/css"
    "json" -> "application/json"
    "svg" -> "image/svg+xml"
    "png" -> "image/png"
    "woff" -> "font/woff"
    "woff2" -> "font/woff2"
    "ttf" -> "font/ttf"
    "txt" -> "text/plain"
    else -> "application/octet-stream"
  }

  /**
   * Only these types get a utf-8 encoding in the response; binary assets get null.
   */
  private fun isText(p: String) = p.substringAfterLast('.', "").lowercase() in setOf("html", "js", "mjs", "css", "json", "svg", "txt")

  private fun giveKey(view: WebView, url: String?) {
    // Fallback path only, and it is limited to panel pages. Running at both start and finish gives
    // the page a second chance to receive the key.
    if (!documentStartKey && url != null && url.startsWith("https://$ASSET_HOST/float/")) {
      view.evaluateJavascript("window.__phoneboxKey='$key';", null)
    }
  }

  /**
   * evaluateJavascript must run on the main thread, while Bridge and the dictation and speech
   * callbacks may call from other threads. The posted block rechecks destroyed because destroy may
   * run in between.
   */
  private fun js(script: String) {
    if (destroyed) return
    if (Looper.myLooper() == Looper.getMainLooper()) web.evaluateJavascript(script, null)
    else ui.post { if (!destroyed) web.evaluateJavascript(script, null) }
  }

  private fun dp(v: Float) = DisplayUi.dp(activity, v)

  /** Hosts the collapsed bubble and the expanded chat panel. */
  private inner class FloatFrame(c: Context) : FrameLayout(c) {
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    private var startX = 0f
    private var startY = 0f

    // While collapsed, every touch is taken from the WebView so the bubble can be dragged or
    // tapped. In the expanded and hidden states, touches reach the page.
    override fun onInterceptTouchEvent(ev: MotionEvent) = state == "collapsed"

    override fun onTouchEvent(ev: MotionEvent): Boolean {
      if (state != "collapsed") return false
      when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // Raw screen coordinates are used because the view itself moves during the drag, which
          // would shift view-relative ones.
          downX = ev.rawX; downY = ev.rawY; startX = x; startY = y
          dragging = false; animate().cancel()
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = ev.rawX - downX
          val dy = ev.rawY - downY
          // A touch becomes a drag only after passing the slop, and then stays one until up or
          // cancel.
          if (!dragging && (abs(dx) > slop || abs(dy) > slop)) dragging = true
          if (dragging) {
            val margin = dp(MARGIN_DP).toFloat()
            // Horizontally the bubble may go to half a margin from the edge; vertically it keeps a
            // full margin.
            x = (startX + dx).coerceIn(margin / 2, root.width - width - margin / 2)
            y = (startY + dy).coerceIn(margin, root.height - height - margin)
          }
        }
        // A tap expands the panel, and a drag saves and snaps the bubble.
        MotionEvent.ACTION_UP -> if (!dragging) return performClick().let { true } else snap()
        MotionEvent.ACTION_CANCEL -> if (dragging) snap()
      }
      return true
    }

    override fun performClick(): Boolean {
      super.performClick()
      // Only the page is told. Its "expanded" report then resizes the host to the chat through
      // applyState and place.
      js("window.PhoneDeckFloat && window.PhoneDeckFloat.expand()")
      return true
    }

    private fun snap() {
      dragging = false
      val margin = dp(MARGIN_DP).toFloat()
      // The side is chosen by comparing the bubble's centre with the window's centre.
      val left = x + width / 2f < root.width / 2f
      // The floor of 1 avoids dividing by zero when the window is no taller than the bubble plus
      // margins.
      val available = maxOf(1f, root.height - margin * 2 - height)
      val ratio = ((y - margin) / available).coerceIn(0f, 1f)
      val keyPrefix = if (portrait()) "port" else "land"
      // Rounded to three decimals, so 0.456789 becomes 457/1000 = 0.457. place reads these values
      // back, so the bubble lands on the saved spot.
      prefs.edit().putBoolean("${keyPrefix}_left", left).putFloat("${keyPrefix}_y", (ratio * 1000).roundToInt() / 1000f).apply()
      place(animate = true)
      tick()
    }

    // Inside this view, parent means its own View parent, so the outer container is reached
    // through this alias.
    private val root: FrameLayout get() = this@FloatAssist.parent
  }

  /**
   * The only states the page may report. Anything else sent to floatState is ignored.
   */
  private val STATES = setOf("collapsed", "expanded", "hidden")

  /** `Android` in the panel. Every method rejects any page without the injected per-instance key. */
  inner class Bridge {
    private fun ok(k: String) = k == key && !destroyed

    @android.webkit.JavascriptInterface
    fun floatState(k: String, s: String) { if (ok(k) && s in STATES) ui.post { applyState(s) } }

    @android.webkit.JavascriptInterface
    fun floatAction(k: String, action: String, arg: String) {
      if (!ok(k)) return
      // Only "finish" and the board/assistant modes are passed on.
      if (action == "finish" || (action == "mode" && arg in setOf("board", "assistant"))) ui.post { if (!destroyed) onAction(action, arg) }
    }

    @android.webkit.JavascriptInterface
    fun transport(k: String): String = if (ok(k)) agent.route.name.lowercase() else ""

    @android.webkit.JavascriptInterface
    fun deviceTag(k: String): String = if (ok(k)) agent.deviceTag else ""

    @android.webkit.JavascriptInterface
    fun haptic(k: String) { if (ok(k)) ui.post { tick() } }

    /**
     * Vibrates a comma-separated on/off pattern in milliseconds; each step is clamped to 0–2000 ms
     * and at most 16 steps are used.
     */
    @android.webkit.JavascriptInterface
    fun buzz(k: String, pattern: String) {
      if (!ok(k)) return
      val v = activity.getSystemService(Activity.VIBRATOR_SERVICE) as android.os.Vibrator? ?: return
      // Example: "100, 50,abc,3000" becomes [100, 50, 2000]. The -1 means the pattern plays once.
      val steps = pattern.split(',').mapNotNull { it.trim().toLongOrNull()?.coerceIn(0L, 2000L) }.take(16).toLongArray()
      if (steps.isEmpty() || !v.hasVibrator()) return
      if (Build.VERSION.SDK_INT >= 26) v.vibrate(android.os.VibrationEffect.createWaveform(steps, -1))
      else @Suppress("DEPRECATION") v.vibrate(steps, -1)
    }

    @android.webkit.JavascriptInterface
    fun canListen(k: String): Boolean = ok(k) && dictation.available()

    @android.webkit.JavascriptInterface
    fun listen(k: String, lang: String, offline: Boolean): Int =
      if (!ok(k)) 0 else dictation.start(lang.clean(), offline)

    /**
     * Starts dictation with a JSON options object: up to 100 bias phrases ("bias", control-stripped,
     * at most 60 chars each) and up to 3 extra languages ("langs").
     */
    @android.webkit.JavascriptInterface
    fun listenWith(k: String, lang: String, offline: Boolean, options: String): Int {
      if (!ok(k)) return 0
      // Options are cut to 16,000 characters before parsing. Invalid or truncated JSON gives an
      // empty object, so dictation starts with no bias and no extra languages.
      val json = runCatching { JSONObject(options.take(MAX_LISTEN_OPTIONS)) }.getOrDefault(JSONObject())
      fun clean(s: String) = s.filterNot(Char::isISOControl).trim()
      val phrases = LinkedHashSet<String>()
      json.optJSONArray("bias")?.let { arr ->
        for (i in 0 until minOf(arr.length(), 200)) {
          val p = clean(arr.optString(i, ""))
          if (p.isNotEmpty() && p.length <= 60) phrases.add(p)
          if (phrases.size >= 100) break
        }
      }
      val langs = LinkedHashSet<String>()
      json.optJSONArray("langs")?.let { arr ->
        for (i in 0 until minOf(arr.length(), 10)) {
          val l = arr.optString(i, "").clean()
          if (l.length >= 2) langs.add(l)
          if (langs.size >= 3) break
        }
      }
      return dictation.start(lang.clean(), offline, phrases.toList(), langs.toList())
    }

    @android.webkit.JavascriptInterface
    fun stopListening(k: String, id: Int) { if (ok(k) && id > 0) dictation.stop(id) }

    @android.webkit.JavascriptInterface
    fun cancelListening(k: String, id: Int) { if (ok(k) && id > 0) dictation.cancel(id) }

    @android.webkit.JavascriptInterface
    fun canSpeak(k: String): Boolean { if (!ok(k)) return false; speechUsed = true; return speech.available() }

    @android.webkit.JavascriptInterface
    fun speak(k: String, text: String, lang: String): Boolean {
      if (!ok(k)) return false; speechUsed = true
      // Text is capped at 4000 characters before it reaches the engine.
      return speech.speak(text.take(4000), lang.clean())
    }

    /** Read-aloud with a rate and pitch; [speakVoice] also picks a voice by the id from [ttsVoices]. */
    @android.webkit.JavascriptInterface
    fun speakWith(k: String, text: String, lang: String, rate: Float, pitch: Float): Boolean {
      if (!ok(k)) return false; speechUsed = true
      return speech.speak(text.take(4000), lang.clean(), rate, pitch)
    }

    @android.webkit.JavascriptInterface
    fun speakVoice(k: String, text: String, lang: String, rate: Float, pitch: Float, voice: String): Boolean {
      if (!ok(k)) return false; speechUsed = true
      return speech.speak(text.take(4000), lang.clean(), rate, pitch, voice.take(200))
    }

    /** The device's TTS voices as a JSON array; `[]` for a rejected page. */
    @android.webkit.JavascriptInterface
    fun ttsVoices(k: String): String { if (!ok(k)) return "[]"; speechUsed = true; return speech.voices() }

    @android.webkit.JavascriptInterface
    fun stopSpeaking(k: String) { if (ok(k) && speechUsed) speech.stop() }

    // Keeps only letters, digits and hyphens from the first 20 characters, so "en_US!" becomes
    // "enUS".
    private fun String.clean() = take(20).filter { it.isLetterOrDigit() || it == '-' }
  }

  companion object {
    private const val ASSET_HOST = "appassets.androidplatform.net"
    private const val PANEL_HEADER = "X-PhoneBox-Panel"
    private const val PREFS = "float"
    private const val MAX_LISTEN_OPTIONS = 16_000
    /**
     * Sent with every response, so the WebView never caches panel assets or agent replies.
     */
    private val NO_STORE = mapOf("Cache-Control" to "no-store")

    private fun forbidden() = WebResourceResponse(
      "text/plain", "utf-8", 403, "Forbidden", NO_STORE, ByteArrayInputStream(ByteArray(0)),
    )

    // 60dp bubble on a 10dp edge margin; the 340x440 chat sits on the bubble's remembered side,
    // vertically centred on it, inside the window.
    private const val BUBBLE_DP = 60f
    private const val MARGIN_DP = 10f
    private const val CHAT_W_DP = 340f
    private const val CHAT_H_DP = 440f

    private fun notFound() = WebResourceResponse(
      "text/plain", "utf-8", 404, "Not Found", NO_STORE, ByteArrayInputStream(ByteArray(0)),
    )

    /** The floating assistant's on/off switch (default on). */
    fun enabled(c: Context) = c.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getBoolean("on", true)
    /**
     * Shares the prefs file with the bubble positions. apply writes asynchronously.
     */
    fun setEnabled(c: Context, on: Boolean) = c.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putBoolean("on", on).apply()
  }
}
