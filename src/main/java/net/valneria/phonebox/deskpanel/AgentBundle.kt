package net.valneria.phonebox.deskpanel

import android.content.Context
import android.content.res.AssetManager
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import org.json.JSONObject

/**
 * The Windows agent exe bundled in the APK's assets, together with its identity
 * (version, sha256, size) read from `agent/bundle.json`.
 */
object AgentBundle {

    const val EXE_ASSET = "agent/PhoneDeckAgent.exe"
    private const val INFO_ASSET = "agent/bundle.json"

    class Info(val version: String, val sha256: String, val size: Long)

    private val VERSION = Regex("""^[0-9]+(\.[0-9]+){1,3}$""")
    private val SHA256 = Regex("""^[0-9a-f]{64}$""")

    @Volatile private var cached: Info? = null
    @Volatile private var loaded = false

    /** The bundled agent's identity, or null if none is bundled or it is invalid. */
    fun get(context: Context): Info? {
        // loaded is kept apart from cached so that a null result (no bundle, or an invalid one) is
        // also remembered. read() runs at most once, and the volatile flag lets later calls skip
        // the lock.
        if (loaded) return cached
        synchronized(this) {
            if (!loaded) {
                cached = read(context.applicationContext)
                loaded = true
            }
            return cached
        }
    }

    private fun read(context: Context): Info? = try {
        // Both files must be present, otherwise there is no usable bundle.
        val listed = context.assets.list("agent")?.toSet() ?: emptySet()
        if (!listed.contains("PhoneDeckAgent.exe") || !listed.contains("bundle.json")) {
            null
        } else {
            val json = context.assets.open(INFO_ASSET).use {
                String(it.readBytes(), Charsets.UTF_8)
            }
            // A leading byte-order mark would make JSONObject reject the text.
            val o = JSONObject(json.trim().removePrefix("\uFEFF"))
            val version = o.optString("version").trim()
            val sha = o.optString("sha256").trim().lowercase(Locale.ROOT)
            val declared = o.optLong("size", -1L)
            val actual = exeLength(context)
            // Trust the file's own length over the recorded one when we can see it.
            val size = if (actual > 0) actual else declared
            // The two sizes need to agree only when both are known. Example: declared 0 and actual
            // 5,000 gives 5,000; declared 4,000 and actual 5,000 rejects the bundle.
            if (VERSION.matches(version) && SHA256.matches(sha) && size > 0 &&
                (declared <= 0 || actual <= 0 || declared == actual)
            ) Info(version, sha, size) else null
        }
    } catch (_: Exception) {
        null
    }

    /** The exe's length inside the APK, or -1 if it cannot be opened as a file descriptor. */
    private fun exeLength(context: Context): Long = try {
        context.assets.openFd(EXE_ASSET).use { it.length }
    } catch (_: Exception) {
        -1L
    }

    /** Open the bundled exe for streaming. Caller closes it. */
    @Throws(IOException::class)
    fun open(context: Context): InputStream = context.assets.open(EXE_ASSET, AssetManager.ACCESS_STREAMING)

    /**
     * True when [a] is a strictly newer dot-version than [b]. Missing or non-numeric
     * parts count as 0.
     */
    fun newer(a: String, b: String): Boolean {
        val pa = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // Example: "1.10" vs "1.9" gives 10 - 9 > 0, so newer; "1.2" vs "1.2.0" pads to equal
            // and returns false.
            val d = (pa.getOrNull(i) ?: 0) - (pb.getOrNull(i) ?: 0)
            if (d != 0) return d > 0
        }
        return false
    }
}
