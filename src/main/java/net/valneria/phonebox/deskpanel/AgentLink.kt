/*
 * Routes every exchange between the app and the PC agent. A call goes first to the loopback USB
 * address and falls back only when that throws. The fallback is HTTPS to the active paired
 * computer's LAN hosts, and the server certificate must hash to a stored SHA-256 pin. Paired
 * computers live as a JSON array in the "pairing" preferences. pcs and activeId mirror that array
 * and change only through savePcs, under pcsLock wherever a background refresh, claim, select,
 * forget or reload could race. The cached pinned factory and preferredHost follow the active
 * computer: select, claim and reload reset them, and wifi rebuilds a factory made for another id.
 * The class also validates and claims pairing links, stores admin grants keyed by fingerprint, and
 * uploads the bundled agent over USB after a status check.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.jvm.Volatile
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only way the app talks to the PC agent: USB first, Wi-Fi behind it.
 */
class AgentLink(private val context: Context) {
    companion object {
        /**
         * Every USB-side call in this class builds its URL on this loopback base, so requests
         * reach whatever listens on that local port.
         */
        internal const val USB_BASE = "http://127.0.0.1:8775"
        // Read timeout for long-lived streams.
        private const val STREAM_READ_TIMEOUT = 8000
        // Only a well-formed fingerprint becomes a preference key.
        private val ADMIN_FINGERPRINT = Regex("")
    }

    /**
     * Holds the JSON list of computers and the active id, plus the older single-computer keys that
     * loadPcs migrates away.
     */
    private val prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    /**
     * One paired computer. claim stores the lowercased certificate fingerprint as id, and json and
     * from round-trip it through the stored array.
     */
    private class Pc(val id: String, val name: String, val hosts: List<String>,
                     val port: Int, val token: String) {
        fun json(): JSONObject = JSONObject()
            .put("", id).put("name", name)
            .put("hosts", JSONArray(hosts)).put("port", port).put("token", token)

        companion object {
            // Throws when the id, hosts, port or token key is missing and only name is optional;
            // loadPcs catches that throw to skip the entry.
            fun from(j: JSONObject): Pc = Pc(
                j.getString(""), j.optString("name"),
                j.getJSONArray("hosts").let { a -> (0 until a.length()).map { a.getString(it) } },
                j.getInt("port"), j.getString("token"),
            )
        }
    }

    // Written under pcsLock: pairing replies rewrite the list from a background thread.
    @Volatile private var pcs = loadPcs()
    /**
     * May name a computer no longer in the list, in which case activePc falls back to the first
     * entry.
     */
    @Volatile private var activeId: String? = prefs.getString("active", null)
    /**
     * savePcs swaps the pcs reference instead of mutating the list, so unlocked readers see one
     * whole list; the lock only serialises read-modify-write.
     */
    private val pcsLock = Any()

    // Admin grants, keyed by the computer's lowercase fingerprint.
    private val adminPrefs = context.getSharedPreferences("admin", Context.MODE_PRIVATE)
    /**
     * The pinned socket factory is cached together with the computer id it was built for, so wifi
     * can tell when it belongs to another computer.
     */
    @Volatile private var factory: Pair<String, SSLSocketFactory?>? = null
    // Index of the last LAN address that answered, tried first next time.
    @Volatile private var preferredHost = 0
    /**
     * Wall-clock time of the last refresh attempt, read by maybePair to throttle refreshes to once
     * a minute.
     */
    @Volatile private var lastPair = 0L
    /**
     * Set by the last call that reached a route. request sets NONE when both paths fail, while
     * stream and usbRequest leave it unchanged on failure.
     */
    @Volatile var route: Route = Route.NONE
        private set
    enum class Route { USB, WIFI, NONE }

    /**
     * Empty when the package has no version name.
     */
    private val appVersion = context.packageManager
        .getPackageInfo(context.packageName, 0).versionName ?: ""
    // Short hash of ANDROID_ID, sent to identify this phone.
    private val deviceId: String =
        MessageDigest.getInstance("SHA-256")
            .digest((android.provider.Settings.Secure.getString(
                context.contentResolver, "android_id") ?: "unknown").toByteArray())
            .take(6).joinToString("") { "".format(it) }

    // A shorter tag derived from the device id.
    val deviceTag: String by lazy {
        // Hashes deviceId with a fixed prefix and keeps the first four digest bytes, so the tag
        // changes only when deviceId does.
        MessageDigest.getInstance("SHA-256")
            .digest("phonedeck-tag:$deviceId".toByteArray())
            .take(4).joinToString("") { "".format(it) }
    }

    // Printable ASCII only, since it is sent as a header.
    private val deviceModel = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
        .filter { it.code in 0x20..0x7e }.trim().take(40)

    // Package and version of the installed WebView, empty when unknown.
    private val webViewInfo: String = runCatching {
        // runCatching turns any throw into an empty string, and a null package also ends empty
        // through orEmpty, so identify only has to test isNotEmpty.
        androidx.webkit.WebViewCompat.getCurrentWebViewPackage(context)
            ?.let { "${it.packageName}/${it.versionName ?: ""}".filter { c -> c.code in 0x20..0x7e }.trim().take(80) }
    }.getOrDefault("").orEmpty()

    // Pairing refreshes run off the calling thread.
    private val background = java.util.concurrent.Executors.newSingleThreadExecutor()

    // Null when the bundled agent is absent or unreadable.
    private val bundleVersion: String? by lazy { AgentBundle.get(context)?.version }

    /**
     * The active flag follows activePc, so with a stale or missing activeId the first entry is
     * reported as active.
     */
    fun pcsJson(): String {
        val active = activePc()?.id
        val out = JSONArray()
        pcs.forEach { out.put(JSONObject()
            .put("", it.id).put("name", it.name).put("active", it.id == active)) }
        return out.toString()
    }

    /** Switch the active computer and drop the cached pinned factory. */
    fun select(id: String): Boolean = synchronized(pcsLock) {
        // An unknown id returns false without touching prefs or caches.
        if (pcs.none { it.id == id }) return false
        savePcs(pcs, id)
        // The newly selected computer has its own certificate and host list, so the previous
        // pinned factory and host index no longer apply.
        factory = null; preferredHost = 0
        true
    }

    /** Removes a computer and its admin grant. */
    fun forget(id: String) {
        synchronized(pcsLock) {
            val kept = pcs.filterNot { it.id == id }
            // If the removed computer was active, the first remaining one becomes active, or none
            // when the list is now empty.
            savePcs(kept, if (activeId == id) kept.firstOrNull()?.id else activeId)
            // Ids are fingerprints, and the grant is keyed by the lowercased fingerprint, so the
            // id doubles as the grant key.
            forgetAdminGrant(id)
        }
    }

    /**
     * Goes straight to the connection rather than through send, so no identify headers are sent.
     * Any exception or non-200 code reads as unreachable.
     */
    fun usbReachable(): Boolean = try {
        val c = (URL("$USB_BASE/api/info").openConnection() as HttpURLConnection).apply {
            connectTimeout = 400; readTimeout = 3000; useCaches = false
        }
        (c.responseCode == 200).also { c.disconnect() }
    } catch (e: Exception) { false }

    /** Asks the agent over USB for an admin grant and stores it under the
     *  computer's fingerprint when the reply names a valid one. */
    fun requestAdminGrant(): Boolean = try {
        val c = (URL("$USB_BASE/api/admin/grant").openConnection() as HttpURLConnection).apply {
            connectTimeout = 400
            setRequestProperty("X-PhoneBox-Admin-Grant", "1")
        }
        // send marks this as mutating, giving it a thirty-second read timeout and an empty written
        // body.
        val r = send(c, "POST")
        // send replaces a null error stream with an empty one, so reading here never meets null,
        // whatever the code.
        val text = r.body.bufferedReader().use { it.readText() }
        if (r.code != 200) false else {
            val j = JSONObject(text)
            // A JSON null token is treated as empty and so counts as failure.
            val token = if (j.isNull("token")) "" else j.optString("token")
            // The fingerprint keys the stored grant, so only a well-formed one is used.
            val fp = j.optJSONObject("")
                ?.takeIf { !it.isNull("fingerprint") }
                ?.optString("fingerprint")?.lowercase()?.takeIf { ADMIN_FINGERPRINT.matches(it) }
            // Any non-empty token returns true, even when no usable fingerprint came back; in that
            // case nothing is stored.
            token.isNotEmpty().also { ok ->
                if (ok && fp != null) adminPrefs.edit().putString(fp, token).apply()
            }
        }
    } catch (e: Exception) { false }

    /** Target for the admin stream, or null without a paired computer, a grant
     *  or any host. Remembers the host that answered. */
    fun adminTarget(): AdminTarget? {
        val pc = activePc() ?: return null
        val fp = pc.id.lowercase()
        // Without a stored grant for the active computer there is no target, and no network probe
        // is made.
        val grant = adminPrefs.getString(fp, null) ?: return null
        if (pc.hosts.isEmpty()) return null
        // The preferred index is keyed as -1 and the rest by their own index, so it goes first and
        // the others keep their order; three hosts with preferredHost 2 are tried as 2, 0, 1.
        val order = pc.hosts.indices.sortedBy { if (it == preferredHost) -1 else it }
        // Each host in that order gets a TCP connect of up to 1.2 seconds, stopping at the first
        // that accepts.
        val idx = order.firstOrNull { canConnect(pc.hosts[it], pc.port) }
        // Only a host that answered moves the preference.
        if (idx != null) preferredHost = idx
        // When no host answered, the first in the order is still returned, so the target may not
        // connect.
        return AdminTarget(pc.hosts[idx ?: order.first()], pc.port, fp, grant)
    }

    /** Drops the stored admin grant for a computer. */
    fun forgetAdminGrant(fingerprint: String) { adminPrefs.edit().remove(fingerprint.lowercase()).apply() }

    /** Plain TCP reachability probe. */
    private fun canConnect(host: String, port: Int): Boolean {
        // The finally block closes the socket on both outcomes, so a successful probe does not
        // hold a connection.
        val s = java.net.Socket()
        return try { s.connect(java.net.InetSocketAddress(host, port), 1200); true }
        catch (e: Exception) { false }
        finally { try { s.close() } catch (e: Exception) {} }
    }

    /** Opens a long-lived GET, over USB first. */
    fun stream(path: String): Pair<Route, Reply>? {
        // Both paths use the long read timeout. The Reply body is returned unread for the caller
        // to consume.
        usb("GET", path, STREAM_READ_TIMEOUT)?.let {
            route = Route.USB; return Route.USB to it
        }
        wifi("GET", path, STREAM_READ_TIMEOUT)?.let {
            route = Route.WIFI; return Route.WIFI to it
        }
        return null
    }

    fun request(method: String, pathAndQuery: String): Reply {
        // Only a USB success can start the once-a-minute pairing refresh.
        usb(method, pathAndQuery)?.let { route = Route.USB; maybePair(); return it }
        wifi(method, pathAndQuery)?.let { route = Route.WIFI; return it }
        // When neither path answers, the caller gets a built 503 reply instead of null, and route
        // becomes NONE.
        route = Route.NONE
        return Reply(503, "application/json",
            """{"error":"offline"}""".byteInputStream())
    }

    /** Over the USB forward only. */
    fun usbRequest(method: String, pathAndQuery: String): Reply? =
        usb(method, pathAndQuery)?.also { route = Route.USB }

    /**
     * Any throw gives null so callers fall through to Wi-Fi, while HTTP error codes still come
     * back as a Reply. For POST, send turns a lost reply into a 504 Reply, so that POST is not
     * repeated over Wi-Fi.
     */
    private fun usb(method: String, pathAndQuery: String, read: Int = 4000): Reply? = try {
        val c = URL("$USB_BASE$pathAndQuery").openConnection() as HttpURLConnection
        c.connectTimeout = 400
        send(c, method, read)
    } catch (e: Exception) { null }

    private fun wifi(method: String, pathAndQuery: String, read: Int = 4000): Reply? {
        val pc = activePc() ?: return null
        if (pc.hosts.isEmpty()) return null
        // The cached factory is reused only when it was built for this computer's id. Otherwise
        // one pinned to that id is built and cached.
        val sf = factory?.takeIf { it.first == pc.id }?.second ?: pinnedFactory(pc.id).also {
            factory = pc.id to it
        }
        // Same ordering as adminTarget, so the host that last answered is tried first.
        for (i in pc.hosts.indices.sortedBy { if (it == preferredHost) -1 else it }) {
            try {
                val c = URL("https://${pc.hosts[i]}:${pc.port}$pathAndQuery")
                    .openConnection() as HttpsURLConnection
                c.sslSocketFactory = sf
                // As in claim, hosts are bare addresses and trust is decided by the pinned
                // factory.
                c.hostnameVerifier = HostnameVerifier { _, _ -> true }
                c.connectTimeout = 1500
                c.setRequestProperty("Authorization", "Bearer ${pc.token}")
                // The first host to give any reply becomes preferred. A host that throws is
                // skipped, and a POST whose reply was lost comes back as a 504 Reply, which also
                // ends the loop.
                return send(c, method, read).also { preferredHost = i }
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * Applied to every request that goes through send and to the upload POST. claim sends only the
     * model header, and usbReachable sends none.
     */
    private fun identify(c: HttpURLConnection) {
        c.setRequestProperty("X-PhoneBox-App", appVersion)
        c.setRequestProperty("X-PhoneBox-Device", deviceId)
        c.setRequestProperty("X-PhoneBox-Model", deviceModel)
        // Sent only when known.
        if (webViewInfo.isNotEmpty()) c.setRequestProperty("X-PhoneBox-WebView", webViewInfo)
        bundleVersion?.let { c.setRequestProperty("X-PhoneDeck-Bundle", it) }
    }

    private fun send(c: HttpURLConnection, method: String, read: Int = 4000): Reply {
        // A POST may have run on the PC even when its reply is lost.
        val mutating = method == "POST"
        c.requestMethod = method
        // A mutating request waits up to thirty seconds whatever read says.
        identify(c); c.readTimeout = if (mutating) 30_000 else read
        c.useCaches = false
        if (method == "POST") {
            // An empty fixed-length body is written and closed, so the POST is fully sent before
            // the response is read.
            c.doOutput = true; c.setFixedLengthStreamingMode(0)
            c.outputStream.close()
        }
        val code = try {
            c.responseCode
        } catch (e: IOException) {
            // A GET whose reply fails rethrows, letting usb and wifi move on. A POST instead
            // reports 504, so no other route retries it.
            if (!mutating) throw e
            c.disconnect()
            return Reply(504, "application/json",
                """{"ok":false,"error":"The command result is unknown; check the computer before retrying"}"""
                    .byteInputStream())
        }
        // HttpURLConnection puts error bodies on errorStream, which can be null; an empty stream
        // takes its place so Reply.body is never null.
        val body = if (code >= 400) c.errorStream else c.inputStream
        return Reply(code, c.contentType, body ?: ByteArrayInputStream(ByteArray(0)))
    }

    // At most once a minute, refreshes the pairing from the USB agent in the background.
    private fun maybePair() {
        val now = System.currentTimeMillis()
        // lastPair is written before the work runs, so a refresh that fails still waits a full
        // minute before the next attempt.
        if (now - lastPair < 60_000) return
        lastPair = now
        // The executor has a single thread, so refreshes never overlap one another.
        background.execute {
        try {
            val c = URL("$USB_BASE/api/pair")
                .openConnection() as HttpURLConnection
            c.connectTimeout = 800; c.readTimeout = 3000
            // A non-200 reply makes inputStream throw, and the catch below swallows it along with
            // bad JSON.
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            val name = j.optString("")
            // An enabled reply adds or replaces this computer; a disabled one drops
            // saved computers carrying the named name.
            if (j.optBoolean("enabled")) {
                val hosts = j.getJSONArray("hosts")
                val fp = j.getString("fingerprint")
                val pc = Pc(fp, name,
                    (0 until hosts.length()).map { hosts.getString(it) },
                    j.getInt("port"), j.getString("token"))
                synchronized(pcsLock) {
                    // Any entry with the same fingerprint, or the same non-empty name, is removed
                    // before the new one is appended. A computer whose certificate changed
                    // therefore replaces its old entry, and the new entry becomes active.
                    savePcs(pcs.filterNot { it.id == pc.id || (name.isNotEmpty() && it.name == name) } + pc, pc.id)
                }
            } else if (name.isNotEmpty()) {
                synchronized(pcsLock) {
                    val kept = pcs.filterNot { it.name == name }
                    // When nothing matched, no write happens, so a disabled reply for an unknown
                    // name leaves prefs untouched.
                    if (kept.size != pcs.size) {
                        // Keep the active computer if it survived, else the first left.
                        savePcs(kept, kept.firstOrNull { it.id == activeId }?.id
                            ?: kept.firstOrNull()?.id)
                    }
                }
            }
        } catch (e: Exception) {
        }
        }
    }
    /**
     * Name of the computer activePc resolves to, or null when no computers are saved.
     */
    fun pairedPc(): String? = activePc()?.name

    /** Re-reads the pairing state and drops the cached pin and host preference. */
    fun reload() = synchronized(pcsLock) {
        // Both pcs and activeId are read back from prefs, which savePcs writes on every change.
        pcs = loadPcs()
        activeId = prefs.getString("active", null)
        factory = null; preferredHost = 0
    }

    // --- update --------------------------------------------------------------

    enum class UploadKind { OK, NO_BUNDLE, OFFLINE, NOT_NEWER, NOT_INSTALLED, TOO_OLD, BUSY, FAILED }
    /**
     * code is the HTTP status for results decided from a non-200 upload reply, and zero for every
     * other result.
     */
    class UploadResult(val kind: UploadKind, val code: Int = 0)

    /**
     * Only OK maps to true.
     */
    fun uploadAgent(progress: (Int) -> Unit): Boolean =
        uploadAgentResult(progress).kind == UploadKind.OK

    // Two round trips: the status readback decides whether the agent takes an
    // upload at all, then the bundle is streamed to it.
    fun uploadAgentResult(progress: (Int) -> Unit): UploadResult {
        // Without a readable bundle, no network call is made.
        val bundle = AgentBundle.get(context) ?: return UploadResult(UploadKind.NO_BUNDLE)
        try {
            // The status check goes through send, so it carries the identify headers. Any throw
            // here, including unparsable JSON, reads as OFFLINE.
            val r = send((URL("$USB_BASE/api/update")
                .openConnection() as HttpURLConnection).apply { connectTimeout = 800 }, "GET", 5000)
            val body = r.body.bufferedReader().use { it.readText() }
            // A non-200 status reply does not stop the upload; only a 200 body is inspected.
            if (r.code == 200) {
                // An agent without the status fields cannot take an update.
                val status = JSONObject(body).optJSONObject("status")
                    ?: return UploadResult(UploadKind.TOO_OLD)
                if (!status.has("phoneAgentUpdate"))
                    return UploadResult(UploadKind.TOO_OLD)
                if (!status.optBoolean("phoneAgentUpdate")) {
                    // The agent declined the update, so its version picks the result: a bundle
                    // newer than the installed agent gives NOT_INSTALLED, an equal or older one
                    // gives NOT_NEWER, and an unknown version gives NOT_INSTALLED.
                    val direction = agentVersion()?.let { v ->
                        if (AgentBundle.newer(bundle.version, v)) UploadKind.NOT_INSTALLED
                        else UploadKind.NOT_NEWER
                    } ?: UploadKind.NOT_INSTALLED
                    return UploadResult(direction)
                }
            }
        } catch (e: Exception) { return UploadResult(UploadKind.OFFLINE) }

        val c = try {
            URL("$USB_BASE/api/update/from-phone")
                .openConnection() as HttpURLConnection
        } catch (e: Exception) { return UploadResult(UploadKind.FAILED) }
        return try {
            // Connecting gets two seconds, and reading the reply gets up to two minutes.
            c.connectTimeout = 2000; c.readTimeout = 120_000; c.useCaches = false
            c.requestMethod = "POST"
            identify(c)
            c.setRequestProperty("X-PhoneDeck-Upload", "1")
            c.setRequestProperty("X-PhoneDeck-Sha256", bundle.sha256)
            c.setRequestProperty("X-PhoneDeck-Version", bundle.version)
            c.setRequestProperty("Content-Type", "application/octet-stream")
            c.doOutput = true
            // Fixed-length mode needs bundle.size to equal the bytes open yields. Writing more or
            // fewer throws an IOException, which the inner catch takes before the reply is read.
            c.setFixedLengthStreamingMode(bundle.size)
            progress(0)
            try {
                // Streamed, so the bundle is never held in memory whole.
                AgentBundle.open(context).use { input ->
                    c.outputStream.use { out ->
                        val buf = ByteArray(65536); var sent = 0L; var shown = 0
                        // Progress is reported only when the whole percent changes; with a
                        // 1,000,000-byte bundle, the first 65,536-byte chunk gives 65536 * 100 /
                        // 1000000 = 6.
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); sent += n
                            (sent * 100 / bundle.size).toInt().coerceIn(0, 100).let { p ->
                                if (p != shown) { shown = p; progress(p) }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // A failed write still leaves the agent's reply to read.
            }
            // If no status can be read after the write, the upload counts as FAILED.
            val code = try { c.responseCode } catch (e: IOException) { return UploadResult(UploadKind.FAILED) }
            val body = try { (if (code >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader()?.use { it.readText() } ?: "" } catch (e: Exception) { "" }
            // 200 is OK and 404 maps to TOO_OLD. A 409 is sorted by its error text, and every
            // other status is FAILED with the code kept.
            when (code) {
                200 -> UploadResult(UploadKind.OK)
                404 -> UploadResult(UploadKind.TOO_OLD, code)
                409 -> {
                    // The agent names why it refused.
                    val reason = runCatching { JSONObject(body).optString("error") }.getOrDefault("")
                    when (reason) {
                        "busy" -> UploadResult(UploadKind.BUSY, code)
                        "not newer" -> UploadResult(UploadKind.NOT_NEWER, code)
                        "not installed" -> UploadResult(UploadKind.NOT_INSTALLED, code)
                        else -> UploadResult(UploadKind.FAILED, code)
                    }
                }
                else -> UploadResult(UploadKind.FAILED, code)
            }
        } catch (e: Exception) {
            UploadResult(UploadKind.FAILED)
        } finally {
            // Runs on every path out of the try, including the early FAILED return.
            c.disconnect()
        }
    }

    /**
     * A blank or missing version, a non-200 reply or any throw all give null.
     */
    private fun agentVersion(): String? = try {
        val c = URL("$USB_BASE/api/info").openConnection() as HttpURLConnection
        c.connectTimeout = 800
        val r = send(c, "GET", 4000)
        val body = r.body.bufferedReader().use { it.readText() }
        if (r.code == 200) JSONObject(body)
            .optString("version").ifBlank { null } else null
    } catch (e: Exception) { null }

    /**
     * Holds validated pairing data: fingerprint becomes the pin and code is sent in the claim
     * body. check takes the first sixteen fingerprint characters in upper case, in groups of four,
     * so abcdef0123456789 becomes ABCD EF01 2345 6789.
     */
    class PairLink(val pc: String, val fingerprint: String, val port: Int,
                   val hosts: List<String>, val code: String) {
        // Short form of the fingerprint for the user to compare.
        val check: String get() = fingerprint.take(16).uppercase().chunked(4).joinToString(" ")

        companion object {
            private val FP = Regex("")
            private val CODE = Regex("")

            // Private IPv4 ranges only: 10/8, 172.16/12, 192.168/16 and 100.64/10.
            fun isLocalAddress(host: String): Boolean {
                val octets = host.split(*charArrayOf())
                if (octets.size != 4) return false
                // Each part must be one to three digits in 0..255. Otherwise the return inside the
                // lambda rejects the whole address, and only the first two parts are compared
                // afterwards.
                val (a, b) = octets.map { o ->
                    o.toIntOrNull()?.takeIf { o.length in 1..3 && it in 0..255 } ?: return false
                }
                // With a first part of 172, the second must fall in 16..31, so 20 passes and 32
                // fails; with 100, it must fall in 64..127.
                return a == 10 ||
                    (a == 172 && b in 16..31) ||
                    (a == 192 && b == 168) ||
                    (a == 100 && b in 64..127)
            }

            /** Parses a pairing link, either the web form or the app's own scheme.
             *  Every field is checked before a PairLink is made. */
            fun parse(uri: Uri?): PairLink? {
                uri ?: return null
                // The web form carries its fields in the fragment and the app scheme in the query;
                // any other URI is rejected.
                val q = when {
                    uri.scheme == "https" && uri.host == "pairing.example" &&
                        uri.path?.startsWith("/phonebox/pair") == true -> uri.encodedFragment
                    uri.scheme == "phonebox" && uri.host == "pair" -> uri.encodedQuery
                    else -> null
                } ?: return null
                // Pieces with nothing before their first '=' are dropped, values are URI-decoded,
                // and toMap keeps the last value of a repeated key.
                val m = q.split(*charArrayOf()).mapNotNull {
                    it.indexOf('=').takeIf { i -> i > 0 }?.let { i ->
                        it.substring(0, i) to Uri.decode(it.substring(i + 1))
                    }
                }.toMap()
                if (m[""] != "1") return null
                val fp = m[""]?.lowercase()?.takeIf(FP::matches) ?: return null
                val port = m["port"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
                val code = m[""]?.takeIf(CODE::matches) ?: return null
                // Non-local entries are filtered out before the cap of eight, so the link fails
                // only when no local address remains.
                val hosts = (m[""] ?: "").split(',').map { it.trim() }
                    .filter(::isLocalAddress).take(8)
                if (hosts.isEmpty()) return null
                // Control characters are stripped, the name is capped at 64 characters, and a
                // blank name becomes a generic label.
                val pc = (m[""] ?: "").filter { it >= ' ' }.take(64).ifBlank { "your computer" }
                return PairLink(pc, fp, port, hosts, code)
            }

            /** The same checks for a pairing offer received as JSON. */
            fun fromOffer(j: JSONObject): PairLink? {
                if (j.optInt("", 0) != 1) return null
                // An explicit JSON null is treated as empty text, so it fails the pattern check
                // like a missing field.
                val fp = (if (j.isNull("fingerprint")) "" else j.optString("fingerprint"))
                    .lowercase().takeIf(FP::matches) ?: return null
                val port = j.optInt("port", 0).takeIf { it in 1..65535 } ?: return null
                val code = (if (j.isNull("code")) "" else j.optString("code"))
                    .takeIf(CODE::matches) ?: return null
                // Unlike parse, duplicates are removed before the cap of eight, and a missing
                // hosts array rejects the offer.
                val hosts = j.optJSONArray("hosts")?.let { a ->
                    (0 until a.length()).map { a.optString(it).trim() }
                        .filter(::isLocalAddress).distinct().take(8)
                } ?: return null
                if (hosts.isEmpty()) return null
                val name = (if (j.isNull("")) "" else j.optString(""))
                    .filter { it >= ' ' }.take(64).ifBlank { "your computer" }
                return PairLink(name, fp, port, hosts, code)
            }
        }
    }

    /**
     * Every case carries the computer name, and message picks the string resource for the case.
     */
    sealed class PairFailure {
        data class CodeRejected(val pc: String) : PairFailure()
        data class Unreachable(val pc: String, val hosts: List<String>) : PairFailure()
        data class WrongCertificate(val pc: String) : PairFailure()
        data class BadAnswer(val pc: String, val code: Int) : PairFailure()

        fun message(context: Context): String = when (this) {
            is CodeRejected -> context.getString(R.string.pair_failed_code, pc)
            is WrongCertificate -> context.getString(R.string.pair_failed_certificate)
            is Unreachable -> context.getString(R.string.pair_failed_unreachable, pc, hosts.joinToString())
            is BadAnswer -> context.getString(R.string.pair_failed_answer, pc, code)
        }
    }

    /** Claims the pairing on each host in turn over the pinned certificate.
     *  Blocks on the network, so it must not run on the main thread. */
    fun claim(link: PairLink): PairFailure? {
        // Built once and pinned to the link's fingerprint, then shared by every host attempt.
        val sf = pinnedFactory(link.fingerprint)
        // Starts as Unreachable, so the caller gets the full host list when every host fails with
        // a non-TLS error.
        var last: PairFailure = PairFailure.Unreachable(link.pc, link.hosts)
        for (host in link.hosts) {
            try {
                val c = URL("https://$host:${link.port}/api/pair/claim")
                    .openConnection() as HttpsURLConnection
                // The pinned factory is what proves the computer; the address is an IP.
                c.sslSocketFactory = sf
                c.hostnameVerifier = HostnameVerifier { _, _ -> true }
                c.connectTimeout = 3000; c.readTimeout = 8000
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("X-PhoneBox-Model", deviceModel)
                // Only the code travels in the body, and the identify headers are not added here.
                c.outputStream.use { it.write(JSONObject().put("code", link.code)
                    .toString().toByteArray()) }
                when (c.responseCode) {
                    200 -> {}
                    // The address answered and refused the code: no other host will differ.
                    403 -> { c.disconnect(); return PairFailure.CodeRejected(link.pc) }
                    else -> { last = PairFailure.BadAnswer(link.pc, c.responseCode); c.disconnect(); continue }
                }
                val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                // The fingerprint the agent reports must equal the pin, ignoring case.
                if (!j.optString("fingerprint").equals(link.fingerprint, ignoreCase = true)) {
                    return PairFailure.WrongCertificate(link.pc)
                }
                // Hosts from the reply replace the link's only if at least one is local. A
                // missing, empty or all-rejected list keeps link.hosts.
                val hosts = j.optJSONArray("hosts")
                    ?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    ?.filter(PairLink.Companion::isLocalAddress)
                    ?.ifEmpty { link.hosts }
                    ?: link.hosts
                // The id is the lowercased fingerprint, matching how adminTarget and
                // forgetAdminGrant key grants.
                val pc = Pc(link.fingerprint.lowercase(), link.pc, hosts,
                    j.optInt("port", link.port), j.getString("token"))
                synchronized(pcsLock) {
                    // Any entry with the same id is replaced, this computer becomes active, and
                    // caches tied to the previous computer are cleared.
                    savePcs(pcs.filterNot { it.id == pc.id } + pc, pc.id)
                    factory = null; preferredHost = 0
                }
                return null
            } catch (e: javax.net.ssl.SSLException) {
                // The certificate did not match the pin; remember it and try the rest.
                last = PairFailure.WrongCertificate(link.pc)
            } catch (e: Exception) {
                // Other failures, such as bad JSON or a missing token, move to the next host
                // without changing last.
                continue
            }
        }
        return last
    }

    /** A TLS context per computer that trusts only the pinned certificate. */
    internal fun pinnedFactory(pin: String): SSLSocketFactory {
        val tm = object : X509TrustManager {
            // Client-side checks always throw, since this manager only serves outgoing
            // connections.
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                throw CertificateException("Client certificates are not accepted")
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                // Trust rests on the leaf alone: its encoded form is hashed with SHA-256, written
                // as two hex digits per byte, and compared with the pin ignoring case.
                val leaf = chain?.firstOrNull() ?: throw CertificateException("No server certificate")
                val hash = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                    .joinToString("") { "%02x".format(it) }
                if (!hash.equals(pin, ignoreCase = true)) {
                    throw CertificateException("Server certificate does not match the pin")
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // Each call makes a fresh context, so every factory carries only its own pin; wifi caches
        // the result in factory.
        return SSLContext.getInstance("TLS").also {
            it.init(null, arrayOf<TrustManager>(tm), SecureRandom())
        }.socketFactory
    }

    private fun loadPcs(): List<Pc> {
        // Migrate the single-computer layout once.
        if (!prefs.contains("") && prefs.getBoolean("enabled", false)) {
            val fp = prefs.getString("fingerprint", null)
            val token = prefs.getString("token", null)
            // Without both a fingerprint and a token, nothing is migrated and the old keys stay.
            if (fp != null && token != null) {
                val hosts = (prefs.getString("hosts", "") ?: "").split(',')
                    .filterNot { it.isBlank() }
                val pc = Pc(fp, prefs.getString("", "") ?: "", hosts,
                    prefs.getInt("port", 8776), token)
                prefs.edit().clear().putString("", JSONArray().put(pc.json()).toString())
                    .putString("active", fp).apply()
            }
        }
        // A malformed entry is skipped; an unreadable list reads as empty.
        return try {
            val a = JSONArray(prefs.getString("", "[]"))
            (0 until a.length()).mapNotNull { i ->
                try { Pc.from(a.getJSONObject(i)) } catch (e: Throwable) { null }
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Memory is updated first and the write is queued with apply. Callers that can race hold
     * pcsLock around the whole read-modify-write.
     */
    private fun savePcs(list: List<Pc>, active: String?) {
        pcs = list; activeId = active
        val a = JSONArray(); list.forEach { a.put(it.json()) }
        prefs.edit().putString("", a.toString()).putString("active", active).apply()
    }

    /** The active computer, or the first one when none is marked active. */
    private fun activePc(): Pc? = pcs.find { it.id == activeId } ?: pcs.firstOrNull()

    /**
     * The caller must read or close body, which may be the connection's error stream or an empty
     * stream.
     */
    class Reply(val code: Int, val contentType: String?, val body: InputStream)
    /**
     * fingerprint is lowercased, and grant is the token stored under it.
     */
    data class AdminTarget(val host: String, val port: Int, val fingerprint: String, val grant: String)
}
