/*
 * Drives the shell through Panel.launch(), which gives the activity, its controller, the bridge,
 * the key that bridge accepts, and the RecordingWebView shadow that keeps the last loaded URL and
 * every script sent to the page. Each test calls bridge methods with that key and then reads the
 * result back from Android state through Robolectric shadows, or from the recorded scripts.
 * waitUntil and waitForScript wait for changes that only show up later, such as a new requested
 * orientation or a script reaching the page.
 */
package net.valneria.phonebox.deskpanel

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Vibrator
import android.provider.Settings
import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The shell itself: its start, its resources, the protocol self-test and the phone controls. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ShellTest {

    @Test fun startsAndLoadsThePanelPage() {
        val p = Panel.launch()
        // The page comes over the appassets.androidplatform.net host that androidx
        // WebViewAssetLoader serves, under its /assets/ path, rather than from a file URL.
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", p.shadow.lastLoadedUrl)
        // The key reached the page through the page callbacks, and opens the bridge.
        assertEquals("1.5.2", p.bridge.version(p.key))
    }

    @Test fun stringIdsResolveToTheirText() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("OK", app.getString(R.string.ok))
        // The resource takes one format argument; 40 fills its percent placeholder.
        assertEquals("Updating the PC agent: 40%", app.getString(R.string.agent_update_progress, 40))
    }

    @Test fun displayProtocolSelfTestPasses() {
        // DisplayProtocol.main runs its own checks when given no arguments; the test passes as
        // long as it returns without throwing.
        DisplayProtocol.main(emptyArray())
    }

    @Test fun screenControls() {
        val p = Panel.launch()
        val a = p.activity
        // All four setters run before a single wait on the orientation, and the other three
        // results are checked once that wait is over.
        p.bridge.setBrightness(p.key, 0f)
        p.bridge.setOrientation(p.key, "portrait")
        p.bridge.setPinned(p.key, true)
        p.bridge.setHomeScreen(p.key, true)
        p.waitUntil { a.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT }
        // Zero keeps a visible minimum.
        assertEquals(0.01f, a.window.attributes.screenBrightness)
        assertTrue(shadowOf(a).isLockTask)
        // The home-screen setting shows up only in the enabled state of the HomeAlias component,
        // so that is what gets read.
        val alias = ComponentName(a, "net.valneria.phonebox.deskpanel.HomeAlias")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, a.packageManager.getComponentEnabledSetting(alias))

        // -1 is the window's no-override brightness and passes through unchanged, while an unknown
        // orientation name such as sideways ends up as sensor landscape.
        p.bridge.setBrightness(p.key, -1f)
        p.bridge.setOrientation(p.key, "sideways")
        p.bridge.setPinned(p.key, false)
        p.bridge.setHomeScreen(p.key, false)
        p.waitUntil { a.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        assertEquals(-1f, a.window.attributes.screenBrightness)
        assertFalse(shadowOf(a).isLockTask)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, a.packageManager.getComponentEnabledSetting(alias))
    }

    @Test fun vibration() {
        val p = Panel.launch()
        val vib = shadowOf(p.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // The pattern is split on commas and the entry that isn't a number is dropped, so four
        // entries give three timings.
        p.bridge.buzz(p.key, "0, 200, x, 100")
        assertArrayEquals(longArrayOf(0, 200, 100), vib.pattern)
        p.bridge.haptic(p.key)
        // haptic takes no duration from the page; the shadow records a fixed 14 ms one-shot.
        assertEquals(14L, vib.milliseconds)
    }

    @Test fun batteryClockAndSensors() {
        val app = RuntimeEnvironment.getApplication()
        // The broadcast is sticky and sent before launch, so it is already there when the panel
        // reads it. Level 45 of scale 50 is reported as 90, and temperature 312 in tenths of a
        // degree as 31.2.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312))
        // A 12-hour system setting makes is24Hour false.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        // With a maximum range of 1, a reading of 0 counts as near and is reported as true.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(1f) }
        shadowOf(sm).addSensor(light)
        shadowOf(sm).addSensor(proximity)
        val p = Panel.launch()

        val battery = JSONObject(p.bridge.battery(p.key))
        assertEquals(90, battery.getInt("level"))
        assertEquals(31.2, battery.getDouble("temp"), 0.001)
        assertEquals("usb", battery.getString("source"))
        assertTrue(battery.getBoolean("plugged"))
        assertFalse(p.bridge.is24Hour(p.key))
        assertEquals("""{"light":true,"proximity":true}""", p.bridge.sensors(p.key))

        // Sensor events reach the page only while it is resumed.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(120f)).build())
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(0f)).build())
        p.waitForScript { it.contains("onAndroidSensor('light', 120.0)") }
        p.waitForScript { it.contains("onAndroidSensor('proximity', true)") }
        // A small change right after is held back.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(121f)).build())
        // 121 lies just 1 from the last light value sent, so no script carries it.
        assertFalse(p.shadow.scripts.any { it.contains("121.0") })
        p.controller.pause()
        // Pausing unregisters the activity, so sensor events stop while the page isn't resumed.
        assertFalse(shadowOf(sm).hasListener(p.activity))
    }

    @Test fun volumeKeysTurnPagesAndBackGoesToThePage() {
        val p = Panel.launch()
        val up = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        // Until setVolumeKeys is turned on, the activity doesn't consume volume keys and leaves
        // them to the system.
        assertFalse(p.activity.dispatchKeyEvent(up))
        p.bridge.setVolumeKeys(p.key, true)
        assertTrue(p.activity.dispatchKeyEvent(up))
        assertTrue(p.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertTrue(p.shadow.scripts.contains("window.onAndroidKey && window.onAndroidKey('prev')"))
        assertTrue(p.shadow.scripts.contains("window.onAndroidKey && window.onAndroidKey('next')"))
        // A held key turns one page.
        val before = p.shadow.scripts.size
        // changeTimeRepeat with repeat count 1 turns the same key into a held repeat; it is still
        // consumed, but no new script is sent.
        assertTrue(p.activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(up, 0, 1)))
        assertEquals(before, p.shadow.scripts.size)

        // Back is handed to the page instead of closing the activity.
        @Suppress("DEPRECATION") p.activity.onBackPressed()
        assertTrue(p.shadow.scripts.contains("window.onAndroidBack && window.onAndroidBack()"))
        assertFalse(p.activity.isFinishing)
    }

    @Test fun aWrongKeyGetsNeutralDefaults() {
        val p = Panel.launch()
        val b = p.bridge
        val wrong = "not-the-key"
        // Every getter falls back to an empty or neutral value: empty JSON object, empty string,
        // empty array or stopped.
        assertEquals("{}", b.battery(wrong))
        assertEquals("{}", b.sensors(wrong))
        assertEquals("", b.transport(wrong))
        assertEquals("", b.version(wrong))
        assertEquals("[]", b.pcs(wrong))
        assertEquals("stopped", b.audioState(wrong))
        // is24Hour falls back to true, while displayAvailable and openDisplay fall back to false.
        assertTrue(b.is24Hour(wrong))
        assertFalse(b.displayAvailable(wrong))
        assertFalse(b.openDisplay(wrong, "{}"))
        // These setters get the wrong key, so the checks below find brightness still at -1,
        // orientation unspecified and volume keys not consumed.
        b.setBrightness(wrong, 0.5f)
        b.setOrientation(wrong, "portrait")
        b.setVolumeKeys(wrong, true)
        p.waitUntil { true }
        assertEquals(-1f, p.activity.window.attributes.screenBrightness)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, p.activity.requestedOrientation)
        assertFalse(p.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    }
}
