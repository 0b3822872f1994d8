/*
 * Runs a small HTTP/1.1 server over raw sockets. Under a path starting with the code it serves a
 * download page and the installer file, and it takes pairing offers by POST. start() binds the
 * first free port from PORTS and starts an accept thread. acceptLoop filters peers by address,
 * caps concurrent connections with a semaphore, and gives each socket its own thread running
 * handle(). handle() reads and parses the request head, then routes to the page, download() or
 * pair(), each writing one response marked Connection: close. The set of open sockets is shared
 * with stop(), which closes the listener and every tracked socket so that blocked threads wake and
 * exit.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import org.json.JSONObject

/**
 * A temporary HTTP server on one of the [PORTS], to:
 * 1. Serve the installer (PhoneDeck-Setup.exe) + a download page for the user.
 * 2. Receive pairing offers (POST /pair).
 *
 * The `/<code>/...` URL is required: any other path gets 404.
 *
 * Runs on background threads; every event calls [Events] from the thread serving the connection.
 */
class InstallServer(context: Context, val code: String, private val events: Events) {

    /**
     * These callbacks run on connection threads, not the caller's thread. Once downloadStarted has
     * fired, an IOException in the copy loop still ends in one of downloadFinished or
     * downloadFailed.
     */
    interface Events {
        /** Sending the installer has started. */
        fun downloadStarted()
        /** Progress 0..100. */
        fun downloadProgress(percent: Int)
        /**
         * Fired only when the copy loop ended without an IOException and the bytes sent equal the
         * bundle's declared size.
         */
        fun downloadFinished()
        /**
         * Fired for a write failure midway or a byte count that differs from the declared size,
         * for example a source stream that ends early.
         */
        fun downloadFailed()
        /** A pairing offer arrived. Returns false if it can't be taken now. */
        fun pairOffer(link: AgentLink.PairLink): Boolean
    }

    /**
     * The application context outlives any Activity passed in, so holding it here does not pin
     * one.
     */
    private val app = context.applicationContext
    /**
     * Read once at construction; null means no installer is bundled, so download() replies 404 and
     * the page shows a warning in place of the button.
     */
    private val bundle = AgentBundle.get(app)

    /**
     * Guards server and port together so start() and stop() see a consistent pair; connection
     * threads never take it.
     */
    private val lock = Any()
    private var server: ServerSocket? = null

    /** The port actually listening; -1 if none could be bound or the server stopped. */
    @Volatile
    var port: Int = -1
        private set

    /**
     * Sockets currently being served; a concurrent set because the accept and connection threads
     * add and remove entries while stop() takes a snapshot.
     */
    private val clients: MutableSet<Socket> = Collections.newSetFromMap(ConcurrentHashMap())
    /**
     * A permit is taken before a socket is tracked and released on every exit path, always after
     * that socket is closed.
     */
    private val permits = Semaphore(MAX_CONNECTIONS)

    /**
     * A second call while running returns the current port without binding again. Ports are tried
     * in order and the first that binds wins: with 8777 taken and 8778 free it returns 8778.
     * Returns -1 when all fail.
     */
    fun start(): Int = synchronized(lock) {
        server?.let { return port }
        for (p in PORTS) {
            // A fresh socket is made for each attempt because a socket whose bind failed is
            // closed, not reused.
            val s = ServerSocket()
            val bound = try {
                // reuseAddress only takes effect when set before bind; it lets a restart rebind a
                // port still held in TIME_WAIT.
                s.reuseAddress = true
                // Listens on every interface; isLocalPeer() filters the connecting machines.
                s.bind(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(0, 0, 0, 0)), p), 16)
                true
            } catch (_: IOException) {
                false
            }
            if (!bound) {
                quietClose(s)
                continue
            }
            server = s
            port = p
            // A daemon thread never keeps the process alive; it ends when stop() closes s and
            // accept() throws.
            Thread({ acceptLoop(s) }, "InstallServer").apply { isDaemon = true }.start()
            return p
        }
        port = -1
        return -1
    }

    /**
     * Fields are cleared under the lock but sockets are closed outside it. Closing the listener
     * wakes acceptLoop, and closing each client makes its blocked read or write fail so its thread
     * runs the finally block.
     */
    fun stop() {
        val s: ServerSocket?
        synchronized(lock) {
            s = server
            server = null
            port = -1
        }
        s?.let { quietClose(it) }
        // toList() snapshots the set because connection threads remove entries concurrently.
        clients.toList().forEach { quietClose(it) }
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            val sock = try {
                ss.accept()
            } catch (_: IOException) {
                break
            }
            // Only machines on the local network are served.
            if (!isLocalPeer(sock.inetAddress)) { quietClose(sock); continue }
            // When all MAX_CONNECTIONS permits are held, the extra connection is closed at once
            // rather than queued.
            if (!permits.tryAcquire()) { quietClose(sock); continue }
            clients.add(sock)
            // Checked again after add: stop() may have snapshotted clients before this socket
            // joined, and without this check the socket would stay open and untracked by that
            // stop.
            if (ss.isClosed) {
                // the server stopped while accept was waiting
                clients.remove(sock)
                quietClose(sock)
                permits.release()
                break
            }
            try {
                Thread(
                    {
                        try {
                            handle(sock)
                        } catch (_: Exception) {
                            // connection error: just close the socket
                        } finally {
                            // Untrack, close, then release, so a new connection cannot exceed the
                            // cap while this socket is still open.
                            clients.remove(sock)
                            quietClose(sock)
                            permits.release()
                        }
                    },
                    "InstallServer-conn",
                ).apply { isDaemon = true }.start()
            } catch (_: Throwable) {
                // spawn failed: return both the permit and the socket so nothing leaks
                clients.remove(sock)
                quietClose(sock)
                permits.release()
            }
        }
    }

    /**
     * Serves exactly one request per connection; the socket is closed by the caller's finally
     * block after the response.
     */
    private fun handle(socket: Socket) {
        // Bounds each blocking read; a timeout throws out of handle() and the caller's catch ends
        // the connection.
        socket.soTimeout = READ_TIMEOUT_MS
        socket.tcpNoDelay = true
        val input = BufferedInputStream(socket.getInputStream(), 8 * 1024)
        // The stream is never closed before the socket is, so respond() and download() flush
        // explicitly or buffered bytes would be lost.
        val out = BufferedOutputStream(socket.getOutputStream(), 64 * 1024)

        val head = try {
            // A null head means the client hung up or ran past the head deadline; nothing is
            // written back.
            readHead(input) ?: return
        } catch (_: HeadTooLarge) {
            respond(out, 431, "Request Header Fields Too Large", "text/plain; charset=utf-8", "Too large".toByteArray())
            return
        }
        val req = parse(head)
        if (req == null) {
            respond(out, 400, "Bad Request", "text/plain; charset=utf-8", "Bad request".toByteArray())
            return
        }

        // Every route sits under /code. With code abc, /abc and /abc/ give the page, /abc/
        // followed by FILE_NAME gives the file, /abc/pair takes offers, and anything else, the
        // bare root included, gets 404.
        val prefix = "/$code"
        when {
            req.path == prefix || req.path == "$prefix/" -> when (req.method) {
                "GET", "HEAD" -> respond(
                    out, 200, "OK", "text/html; charset=utf-8",
                    landingPage().toByteArray(Charsets.UTF_8),
                    headOnly = req.method == "HEAD",
                )
                else -> notAllowed(out)
            }
            req.path == "$prefix/${FILE_NAME}" -> when (req.method) {
                "GET", "HEAD" -> download(out, headOnly = req.method == "HEAD")
                else -> notAllowed(out)
            }
            req.path == "$prefix/pair" -> {
                if (req.method == "POST") {
                    // The peer's textual address lets pair() match it against the offer's hosts; a
                    // missing address becomes an empty string.
                    pair(req, input, out, socket.inetAddress?.hostAddress ?: "")
                } else notAllowed(out)
            }
            else -> notFound(out)
        }
    }

    /**
     * Headers go out before any body byte and declare Content-Length from the bundle's size, so a
     * source that ends short leaves the client with a truncated response and reports
     * downloadFailed.
     */
    private fun download(out: OutputStream, headOnly: Boolean) {
        val info = bundle
        if (info == null) { notFound(out); return }
        val stream = try {
            AgentBundle.open(app)
        } catch (_: IOException) {
            notFound(out); return
        }
        stream.use { src ->
            writeHead(
                out, 200, "OK",
                listOf(
                    "Content-Type" to "application/octet-stream",
                    "Content-Length" to info.size.toString(),
                    "Content-Disposition" to "attachment; filename=\"$FILE_NAME\"",
                ),
            )
            // HEAD gets the same headers but no body and fires no events.
            if (headOnly) { out.flush(); return }
            events.downloadStarted()
            val buf = ByteArray(64 * 1024)
            var total = 0L
            var lastPct = -1
            var ok = true
            try {
                while (true) {
                    val n = src.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    total += n
                    // With size 2,000,000 and total 1,000,000 this gives 50; the coerce keeps the
                    // value within 0..100 if the stream yields more bytes than declared.
                    val pct = (total * 100 / info.size).toInt().coerceIn(0, 100)
                    // Progress is reported only when the whole percent changes, so a download of
                    // any size makes at most 101 calls.
                    if (pct != lastPct) { lastPct = pct; events.downloadProgress(pct) }
                }
                out.flush()
            } catch (_: IOException) {
                ok = false // the other side hung up midway
            }
            if (ok && total == info.size) events.downloadFinished() else events.downloadFailed()
        }
    }

    /**
     * Checks run in a fixed order: Origin, Content-Length, size, body, JSON, sender, then the
     * owner's verdict. Each failure writes one JSON error and returns.
     */
    private fun pair(req: Request, input: InputStream, out: OutputStream, remote: String) {
        // Requests carrying an Origin header (sent from a browser) are refused.
        if (req.headers.containsKey("origin")) {
            respondJson(out, 403, "Forbidden", "{\"error\":\"forbidden\"}"); return
        }
        // Only a body with a valid Content-Length of at most MAX_OFFER_BYTES is taken.
        val cl = req.headers["content-length"]?.trim()?.toIntOrNull()
        if (cl == null) {
            respondJson(out, 411, "Length Required", "{\"error\":\"length required\"}"); return
        }
        // Zero is refused too, so an empty body gets 413 rather than a parse error.
        if (cl !in 1..MAX_OFFER_BYTES) {
            respondJson(out, 413, "Payload Too Large", "{\"error\":\"too large\"}"); return
        }
        // A client sending Expect: 100-continue waits for the 100 reply before sending the body.
        if (req.headers["expect"]?.trim()?.equals("100-continue", ignoreCase = true) == true) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
            out.flush()
        }
        // A body cut short by the client ends the request with no response at all.
        val raw = readExactly(input, cl) ?: return
        val link = try {
            // A leading byte order mark is stripped before parsing, and any exception from JSON
            // parsing or fromOffer becomes a 400.
            AgentLink.PairLink.fromOffer(JSONObject(String(raw, Charsets.UTF_8).removePrefix("\ufeff")))
        } catch (_: Exception) {
            null
        }
        if (link == null) {
            respondJson(out, 400, "Bad Request", "{\"error\":\"invalid offer\"}"); return
        }
        // The sender must be one of the hosts in the offer.
        if (remote !in link.hosts) {
            respondJson(out, 403, "Forbidden", "{\"error\":\"sender is not one of the offered hosts\"}")
            return
        }
        // 409 when pairOffer() can't take the offer now.
        return if (events.pairOffer(link)) {
            respondJson(out, 202, "Accepted", "{\"ok\":true}")
        } else {
            respondJson(out, 409, "Conflict", "{\"error\":\"busy\"}")
        }
    }

    /** The download page with the install steps. */
    private fun landingPage(): String {
        // Without a bundle the version and size are blank and a warning paragraph replaces the
        // download link.
        val info = bundle
        val ver = info?.version ?: ""
        // Rounded to whole mebibytes: 52,428,800 bytes gives 50 MB.
        val sizeMb = if (info != null) String.format(Locale.US, "%.0f MB", info.size / (1024.0 * 1024.0)) else ""
        val href = "/$code/$FILE_NAME"
        val dlBlock = if (info != null)
            """<a class="btn" href="$href" download="$FILE_NAME">Tải PhoneDeck cho Windows</a>
<p class="meta">PhoneDeck $ver · $sizeMb · Windows 10/11 (64-bit)</p>"""
        else
            """<p class="warn">Bản app này không kèm bộ cài agent.</p>"""
        return """<!doctype html>
<html lang="vi"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>Cài PhoneDeck</title>
<style>
:root{color-scheme:light dark}
body{margin:0;font-family:"Segoe UI",system-ui,sans-serif;background:#0b0f19;color:#e5e7eb;line-height:1.5}
main{max-width:640px;margin:0 auto;padding:40px 20px}
h1{font-size:28px;margin:0 0 8px}
p{margin:8px 0}
.btn{display:inline-block;margin:20px 0 6px;padding:18px 28px;border-radius:12px;background:#2563eb;color:#fff;font-size:22px;font-weight:600;text-decoration:none}
.btn:hover{background:#1d4ed8}
.meta{color:#9ca3af;font-size:14px}
.warn{color:#fca5a5;font-size:18px}
ol{padding-left:22px;font-size:17px}
li{margin:10px 0}
b{color:#fff}
.note{margin-top:24px;color:#9ca3af;font-size:14px}
</style></head>
<body><main>
<h1>PhoneDeck cho Windows</h1>
<p>Biến điện thoại thành bảng điều khiển cho máy tính này.</p>
$dlBlock
<ol>
<li><b>Tải về</b> file PhoneDeck-Setup.exe (nút ở trên). Nếu trình duyệt cảnh báo tải về không an toàn, chọn <b>Giữ lại</b>.</li>
<li><b>Mở PhoneDeck-Setup.exe</b> vừa tải.</li>
<li>Nếu Windows hiện “Windows đã bảo vệ máy tính của bạn”: bấm <b>Thông tin thêm</b> → <b>Vẫn chạy</b>.</li>
<li>Bấm <b>Cài đặt</b>.</li>
<li>Trên điện thoại bấm <b>Ghép cặp</b> khi mã kiểm tra khớp với mã trên máy tính.</li>
</ol>
<p class="note">Trang này do ứng dụng PhoneDeck trên điện thoại của bạn phục vụ, chỉ trong mạng Wi-Fi này và chỉ khi màn hình cài đặt đang mở.</p>
</main></body></html>
"""
    }

    // ---- basic HTTP ----

    private class Request(val method: String, val path: String, val headers: Map<String, String>)
    /**
     * Subclassing IOException lets the size limit leave readHead() on the same throws path;
     * handle() catches this type to answer 431.
     */
    private class HeadTooLarge : IOException()

    /** Reads up to the blank line "\r\n\r\n". Null if the client closes or times out. */
    private fun readHead(input: InputStream): String? {
        val baos = ByteArrayOutputStream(512)
        /**
         * match counts how much of the CRLF CRLF terminator has been seen: 1 after CR, 2 after CR
         * LF, 3 after CR LF CR, and 4 ends the head.
         */
        var match = 0
        val deadline = System.currentTimeMillis() + HEAD_DEADLINE_MS
        while (true) {
            val b = input.read()
            if (b < 0) return null
            // The deadline covers the whole time spent reading the head.
            if (System.currentTimeMillis() > deadline) return null
            baos.write(b)
            // The cap counts the terminator bytes too; byte 8193 throws.
            if (baos.size() > MAX_HEAD_BYTES) throw HeadTooLarge()
            match = when {
                (b == '\r'.code && (match == 0 || match == 2)) ||
                    (b == '\n'.code && (match == 1 || match == 3)) -> match + 1
                // A stray CR restarts the match at 1 rather than 0, so in CR CR LF CR LF the
                // second CR still begins the terminator.
                b == '\r'.code -> 1
                else -> 0
            }
            if (match == 4) break
        }
        /**
         * ISO-8859-1 maps each byte to one char, so non-ASCII header bytes survive without decode
         * errors.
         */
        return String(baos.toByteArray(), Charsets.ISO_8859_1)
    }

    /**
     * The request line needs exactly three space-separated parts and a path starting with a slash:
     * "GET /x HTTP/1.1" passes, while two spaces after GET yield four parts and null.
     */
    private fun parse(head: String): Request? {
        val lines = head.split("\r\n")
        val parts = lines.firstOrNull()?.split(' ') ?: return null
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) return null
        if (!parts[1].startsWith("/")) return null
        val headers = HashMap<String, String>()
        // The empty lines left by the final terminator have no colon and are skipped; names are
        // lowercased so pair() can look them up in lowercase.
        for (ln in lines.drop(1)) {
            val idx = ln.indexOf(':')
            // Repeated header names keep the first value.
            if (idx > 0) headers.putIfAbsent(ln.substring(0, idx).trim().lowercase(), ln.substring(idx + 1).trim())
        }
        // Query and fragment are cut off, so /abc/pair?x=1 routes like /abc/pair.
        return Request(parts[0], parts[1].substringBefore('?').substringBefore('#'), headers)
    }

    /**
     * Loops because read may return fewer bytes than asked; returns null if the stream ends first,
     * while a read timeout throws instead.
     */
    private fun readExactly(input: InputStream, n: Int): ByteArray? {
        val buf = ByteArray(n)
        var got = 0
        while (got < n) {
            val r = input.read(buf, got, n - got)
            if (r < 0) return null
            got += r
        }
        return buf
    }

    /**
     * Each response adds no-store, nosniff and Connection: close after the caller's headers, and
     * the head is encoded as ISO-8859-1.
     */
    private fun writeHead(out: OutputStream, code: Int, reason: String, extra: List<Pair<String, String>>) {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
        for ((k, v) in extra) sb.append(k).append(": ").append(v).append("\r\n")
        sb.append("Cache-Control: no-store\r\n")
            .append("X-Content-Type-Options: nosniff\r\n")
            .append("Connection: close\r\n")
            .append("\r\n")
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
    }

    /**
     * Content-Length is the full body size even for HEAD, which writes the headers only.
     */
    private fun respond(out: OutputStream, code: Int, reason: String, type: String, body: ByteArray, headOnly: Boolean = false) {
        writeHead(out, code, reason, listOf("Content-Type" to type, "Content-Length" to body.size.toString()))
        if (!headOnly) out.write(body)
        out.flush()
    }

    private fun respondJson(out: OutputStream, code: Int, reason: String, json: String) =
        respond(out, code, reason, "application/json; charset=utf-8", json.toByteArray(Charsets.UTF_8))

    private fun notFound(out: OutputStream) = respond(out, 404, "Not Found", "text/plain; charset=utf-8", "Not found".toByteArray())

    private fun notAllowed(out: OutputStream) = respond(out, 405, "Method Not Allowed", "text/plain; charset=utf-8", "Method not allowed".toByteArray())

    private fun quietClose(c: Closeable) {
        try { c.close() } catch (_: IOException) {}
    }

    /** Accepts loopback, RFC1918, link-local or CGNAT 100.64.0.0/10; refuses every other address. */
    private fun isLocalPeer(a: InetAddress?): Boolean {
        // A null address, which can occur for an unconnected socket, is refused.
        if (a == null) return false
        // An IPv6 peer can pass only through these three checks, because the range check below
        // needs a 4-byte address.
        if (a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress) return true
        // CGNAT 100.64.0.0/10
        val b = a.address
        if (b.size == 4) {
            val o1 = b[0].toInt() and 0xff
            val o2 = b[1].toInt() and 0xff
            if (o1 == 100 && o2 in 64..127) return true
        }
        return false
    }

    companion object {
        /**
         * Beyond this many simultaneous connections, new ones are closed on arrival.
         */
        private const val MAX_CONNECTIONS = 8
        /** Longest total time for reading the HTTP head. */
        private const val HEAD_DEADLINE_MS = 10_000L
        private const val MAX_HEAD_BYTES = 8 * 1024
        /**
         * This is a per-read socket timeout, separate from HEAD_DEADLINE_MS, which bounds reading
         * the head as a whole.
         */
        private const val READ_TIMEOUT_MS = 15_000
        /**
         * Upper bound for a pairing offer body, checked against Content-Length before any of it is
         * read.
         */
        private const val MAX_OFFER_BYTES = 4 * 1024

        /**
         * Used in the download URL, the Content-Disposition filename and the page link.
         */
        const val FILE_NAME = "PhoneDeck-Setup.exe"

        /** Ports tried in turn by start(). */
        val PORTS = listOf(8777, 8778, 8779, 8780)
    }
}
