/*
 * Runs the installer screen and saves the bundled agent. An InstallServer is started under a
 * random path code, and the address to open on the PC is shown. The server reports downloads and
 * pairing offers from its own threads, and each report is passed to the UI thread. At most one
 * pairing offer is put to the user at a time. An accepted offer is claimed through AgentLink on a
 * worker thread. The save button copies the bundle into Downloads, and onDestroy stops the server.
 */
package net.valneria.phonebox.deskpanel

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import java.io.InputStream
import java.net.Inet4Address
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The installer screen: while it is open, an [InstallServer] offers the bundled agent to the PC
 * over Wi-Fi and takes the PC's pairing offer.
 */
class InstallActivity : Activity(), InstallServer.Events {

    private lateinit var agent: AgentLink
    private lateinit var server: InstallServer
    private lateinit var status: TextView
    private lateinit var save: Button
    // Set while a pairing offer waits for the user's answer.
    private val offerWaiting = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The caller can fix the orientation through an extra, and without one the system decides.
        requestedOrientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        agent = AgentLink(this)
        // The code in the URL keeps other machines on the network from finding the page.
        val code = ByteArray(4).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        server = InstallServer(this, code, this)
        // A negative port means the server did not start, and the text below checks for that.
        val port = server.start()
        val ip = wifiAddress()

        val pad = DisplayUi.dp(this, 16f)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        // The helper adds each view to the column and returns it, so the status view can be kept.
        fun text(value: String) = TextView(this).apply {
            text = value
            setPadding(0, 0, 0, pad)
            column.addView(this)
        }
        text(getString(R.string.install_title)).textSize = 22f
        text(getString(R.string.install_steps))
        text(when {
            AgentBundle.get(this) == null -> getString(R.string.install_no_bundle)
            port < 0 -> getString(R.string.install_server_failed)
            ip == null -> getString(R.string.install_no_wifi)
            else -> getString(R.string.install_open_on_pc, "http://$ip:$port/$code/")
        }).setTextIsSelectable(true)
        text(getString(R.string.install_same_wifi))
        status = text(getString(R.string.install_status_waiting))
        save = Button(this).apply {
            setText(R.string.install_save)
            isAllCaps = false
            setOnClickListener { saveAgent() }
            column.addView(this)
        }
        column.addView(Button(this).apply {
            setText(R.string.install_close)
            isAllCaps = false
            setOnClickListener { finish() }
        })
        setContentView(ScrollView(this).apply { addView(column) })
    }

    override fun onDestroy() {
        server.stop()
        super.onDestroy()
    }

    /** The first IPv4 address of a Wi-Fi network, the one the PC reaches. */
    @Suppress("DEPRECATION")
    private fun wifiAddress(): String? {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only networks whose transport is Wi-Fi are kept. Their addresses are put in one list and
        // the first IPv4 one wins. The result is null when there is no Wi-Fi or when it has only
        // IPv6 addresses.
        return cm.allNetworks
            .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
            .flatMap { cm.getLinkProperties(it)?.linkAddresses.orEmpty() }
            .firstOrNull { it.address is Inet4Address }?.address?.hostAddress
    }

    private fun saveAgent() {
        // MediaStore.Downloads needs API 29, the same level saveToDownloads requires.
        if (Build.VERSION.SDK_INT < 29) {
            Toast.makeText(this, R.string.install_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // The button is disabled until the copy ends, so a second tap cannot start a second copy.
        save.isEnabled = false
        save.setText(R.string.install_saving)
        Thread {
            val saved = try {
                // The bundle stream is closed by use() whether the copy works or not, and any
                // exception counts as a failed save.
                AgentBundle.open(this).use { saveToDownloads(this, InstallServer.FILE_NAME, it) }
            } catch (e: Exception) {
                false
            }
            runOnUiThread {
                // The copy can outlast the activity, so a finished screen is left alone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                save.isEnabled = true
                save.setText(R.string.install_save)
                Toast.makeText(this, if (saved) getString(R.string.install_saved, InstallServer.FILE_NAME)
                    else getString(R.string.install_save_failed), Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    // Server events arrive on its connection threads.
    private fun showStatus(text: Int, vararg args: Any) = runOnUiThread {
        if (!isFinishing && !isDestroyed) status.text = getString(text, *args)
    }

    /**
     * Start of a download is shown as 0 percent with the same text as progress.
     */
    override fun downloadStarted() = showStatus(R.string.install_status_downloading, 0)
    override fun downloadProgress(percent: Int) = showStatus(R.string.install_status_downloading, percent)
    override fun downloadFinished() = showStatus(R.string.install_status_done)
    override fun downloadFailed() = showStatus(R.string.install_status_interrupted)

    override fun pairOffer(link: AgentLink.PairLink): Boolean {
        // The check and the set happen as one step. A second offer that comes while a dialog is
        // open gets false, and the flag is cleared by the dismiss listener, which runs after
        // either button or a cancel.
        if (!offerWaiting.compareAndSet(false, true)) return false
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            status.setText(R.string.install_status_pair)
            AlertDialog.Builder(this)
                .setTitle(R.string.pair_title)
                .setMessage(getString(R.string.install_pair_message, link.pc, link.check))
                .setPositiveButton(R.string.pair_positive) { _, _ -> claim(link) }
                .setNegativeButton(R.string.pair_negative, null)
                .setOnDismissListener { offerWaiting.set(false) }
                .show()
                .plainButtons()
        }
        // True only means the offer is being put to the user. The user's yes comes later through
        // claim().
        return true
    }

    private fun claim(link: AgentLink.PairLink) {
        Thread {
            // The claim is a network call, so it runs off the UI thread. A null result means
            // success, and anything else is a failure that supplies its own message.
            val failure = agent.claim(link)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (failure == null) {
                    Toast.makeText(this, getString(R.string.pair_done, link.pc), Toast.LENGTH_LONG).show()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.pair_failed_title)
                        .setMessage(failure.message(this))
                        .setPositiveButton(R.string.ok, null)
                        .show()
                        .plainButtons()
                }
            }
        }.start()
    }

    /**
     * Lets the dialog builders chain this after show().
     */
    private fun AlertDialog.plainButtons(): AlertDialog = DisplayUi.plainButtons(this)
}

/** Writes [input] to the phone's Downloads as [name]; false when it could not be written whole. */
@RequiresApi(29)
internal fun saveToDownloads(context: Context, name: String, input: InputStream): Boolean {
    // A Downloads entry is inserted first, and a null uri returns false at once. A null output
    // stream throws at the !!, and that throw takes the same path as a failed copy, which deletes
    // the entry.
    val resolver = context.contentResolver
    val values = ContentValues().apply { put(MediaStore.Downloads.DISPLAY_NAME, name) }
    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
    return try {
        resolver.openOutputStream(uri)!!.use { input.copyTo(it) }
        true
    } catch (e: Exception) {
        // A partial file would pass for a good one.
        resolver.delete(uri, null, null)
        false
    }
}
