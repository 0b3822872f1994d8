/*
 * Shows the PC's settings page in a WebView over one of two routes. findRoute() probes on a worker
 * thread. When USB is reachable it asks the agent for an admin grant and loads the page from the
 * USB base. Otherwise it asks for a paired Wi-Fi target and loads over HTTPS, sending the grant as
 * a bearer header and accepting only the certificate whose SHA-256 matches the target's
 * fingerprint. Load failures show one message in the status line above the page. Downloads from
 * the page are fetched again over the same route and saved to Downloads.
 */
package net.valneria.phonebox.deskpanel

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

/**
 * The PC's own settings page, opened with an admin grant: from the agent over USB, or over paired
 * Wi-Fi behind the PC's pinned certificate.
 */
class SettingsActivity : Activity() {

    private lateinit var link: AgentLink
    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var forget: Button
    private lateinit var web: WebView
    /**
     * Holds an anchor from SECTIONS, or null when the intent named none or an unknown one.
     */
    private var section: String? = null
    // The Wi-Fi target in use; null over USB and while the route is unknown.
    private var target: AgentLink.AdminTarget? = null
    // Set when our load failed, so the status line stays over the error.
    private var failed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        section = knownSection(intent.getStringExtra("section"))
        link = AgentLink(this)

        val pad = DisplayUi.dp(this, 12f)
        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        title = TextView(this).apply { textSize = 18f; setPadding(pad, 0, pad, 0) }
        bar.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        fun button(text: Int, onClick: () -> Unit) = Button(this).apply {
            setText(text)
            isAllCaps = false
            setOnClickListener { onClick() }
            bar.addView(this)
        }
        button(R.string.settings_back) { back() }
        button(R.string.settings_reload) { findRoute() }
        // The button is only shown on the Wi-Fi route. Without a target nothing is forgotten, but
        // the toast still shows.
        forget = button(R.string.settings_grant_forget) {
            target?.let { link.forgetAdminGrant(it.fingerprint) }
            toast(getString(R.string.settings_grant_forgotten))
        }
        button(R.string.settings_close) { finish() }
        status = TextView(this).apply { setPadding(pad, pad, pad, pad) }

        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // The connecting message disappears once a page loads, unless a failure message
                // must stay.
                if (!failed) status.visibility = View.GONE
            }

            // Only the pinned PC certificate is accepted; it is self-signed, so every load asks.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // The certificate is only readable from API 29. Below that cert is null, so every
                // certificate error cancels. With no target, as over USB, a fingerprint never
                // matches either.
                val cert = if (Build.VERSION.SDK_INT >= 29) error.certificate.x509Certificate else null
                if (cert != null && sha256(cert) == target?.fingerprint) handler.proceed()
                else {
                    handler.cancel()
                    fail(R.string.settings_wrong_certificate)
                }
            }

            // The old form is called for the main frame only, on every API level.
            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) =
                fail(R.string.settings_unreachable)

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                // Only the Wi-Fi route carries a grant. A 401 on the main page means it was
                // refused, so the stored grant for that fingerprint is dropped.
                val t = target ?: return
                if (request.isForMainFrame && response.statusCode == 401) {
                    link.forgetAdminGrant(t.fingerprint)
                    fail(R.string.settings_session_expired)
                }
            }
        }
        web.setDownloadListener { url, _, disposition, mime, _ -> download(url, disposition, mime) }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(status)
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // Runs last, because the route callbacks use the views made above.
        findRoute()
    }

    override fun onDestroy() {
        // Destroys the WebView so it lets go of its resources along with the activity.
        web.destroy()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() = back()

    private fun back() {
        // Back goes through the page history first and leaves the screen only at its start.
        if (web.canGoBack()) web.goBack() else finish()
    }

    private fun showStatus(text: Int) {
        status.setText(text)
        status.visibility = View.VISIBLE
    }

    // The first failure of a load names it: a cancelled certificate may be reported again as an error.
    private fun fail(text: Int) {
        if (failed) return
        failed = true
        showStatus(text)
    }

    private fun toast(text: String) = Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()

    /** USB first, where the agent hands out the grant; else the paired PC over Wi-Fi. */
    private fun findRoute() {
        // The state is reset before probing, so a reload never sends the old target's pin or
        // grant.
        target = null
        title.setText(R.string.settings_title)
        forget.visibility = View.GONE
        showStatus(R.string.settings_connecting)
        Thread {
            val usb = link.usbReachable()
            // A grant is only requested when USB answers, and Wi-Fi is only looked for when it
            // does not.
            val granted = usb && link.requestAdminGrant()
            val wifi = if (usb) null else link.adminTarget()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A USB refusal does not fall back to Wi-Fi. Its dialog closes the screen when
                // dismissed.
                when {
                    granted -> load(R.string.settings_title_usb, AgentLink.USB_BASE, emptyMap())
                    usb -> DisplayUi.plainButtons(AlertDialog.Builder(this)
                        .setTitle(R.string.settings_grant_refused_title)
                        .setMessage(R.string.settings_grant_refused_message)
                        .setPositiveButton(R.string.ok, null)
                        .setOnDismissListener { finish() }
                        .show())
                    wifi == null -> showStatus(R.string.settings_offline)
                    else -> {
                        target = wifi
                        forget.visibility = View.VISIBLE
                        load(R.string.settings_title_wifi, "https://${wifi.host}:${wifi.port}",
                            mapOf("Authorization" to "Bearer ${wifi.grant}"))
                    }
                }
            }
        }.start()
    }

    private fun load(titleText: Int, base: String, headers: Map<String, String>) {
        title.setText(titleText)
        failed = false
        // A new load clears failed so its own errors can show. With section "audio" the USB
        // address ends in /settings#audio, and with none it ends in /settings.
        web.loadUrl("$base/settings" + (section?.let { "#$it" } ?: ""), headers)
    }

    /** The page's export: fetched here over the current route and saved to Downloads. */
    private fun download(url: String, disposition: String?, mime: String?) {
        if (Build.VERSION.SDK_INT < 29) {
            toast(getString(R.string.settings_export_unsupported))
            return
        }
        // The name comes from the Content-Disposition header when there is one, else from the URL
        // and MIME type.
        val name = URLUtil.guessFileName(url, disposition, mime)
        // The route is read on the UI thread when the download starts, so a later findRoute() that
        // clears target does not change it.
        val t = target
        Thread {
            val saved = try {
                // A null body fails the == true test and counts as a failed save, like any
                // exception.
                fetch(url, t)?.use { saveToDownloads(this, name, it) } == true
            } catch (e: Exception) {
                false
            }
            runOnUiThread {
                toast(if (saved) getString(R.string.settings_export_saved, name)
                      else getString(R.string.settings_export_failed))
            }
        }.start()
    }

    /** The body of a 200 answer, or null. Over Wi-Fi with the page's pin and grant. */
    private fun fetch(url: String, t: AgentLink.AdminTarget?): InputStream? {
        if (t == null) {
            val u = Uri.parse(url)
            // Over USB only the path and query are sent, and the host in the page's URL is
            // ignored. A missing reply or any status other than 200 gives null.
            val r = link.usbRequest("GET", u.encodedPath + (u.encodedQuery?.let { "?$it" } ?: "")) ?: return null
            return r.body.takeIf { r.code == 200 }
        }
        val c = URL(url).openConnection() as HttpsURLConnection
        // The socket factory uses the same fingerprint pin the WebView checks.
        c.sslSocketFactory = link.pinnedFactory(t.fingerprint)
        // The pin proves the PC; its address is a bare IP the certificate need not name.
        c.hostnameVerifier = HostnameVerifier { host, _ -> host == t.host }
        c.setRequestProperty("Authorization", "Bearer ${t.grant}")
        // Reading responseCode sends the request, and the stream is returned only for a 200.
        return if (c.responseCode == 200) c.inputStream else null
    }

    companion object {
        // The anchors of the PC's settings page.
        private val SECTIONS = setOf("general", "display", "audio", "assistant", "phones", "updates")

        /**
         * "audio" passes as it is, while "Audio", an unknown name or null gives null.
         */
        fun knownSection(section: String?): String? = section?.takeIf { it in SECTIONS }

        /**
         * Gives 64 lowercase hex characters from the 32-byte digest, which is the form
         * target.fingerprint is compared in.
         */
        private fun sha256(cert: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }
    }
}
