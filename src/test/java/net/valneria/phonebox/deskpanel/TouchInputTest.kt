/*
 * Feeds hand-built MotionEvents to TouchInput and decodes the byte messages it sends, so each
 * gesture can be checked as a list of readable lines. The input wraps a plain View and a callback
 * that collects every message. Its rect is set to a 1000 by 500 area that positions are scaled
 * against. Each test sets mode, and for the trackpad also desktopW, before touching. said() drains
 * the collected messages, so each assertion sees only what was sent since the previous one.
 */
package net.valneria.phonebox.deskpanel

import android.view.MotionEvent
import android.view.View
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** TouchInput's gestures, read back from the messages it sends to the PC. */
@RunWith(RobolectricTestRunner::class)
class TouchInputTest {
    private val sent = mutableListOf<ByteArray>()
    /**
     * Positions are scaled against rect, so a point beyond it, such as x 1200 below, falls outside
     * the video.
     */
    private val input = TouchInput(View(RuntimeEnvironment.getApplication())) { sent += it }.apply {
        rect.set(0f, 0f, 1000f, 500f)
    }

    /** The messages as text: type, then their fields. */
    private fun said(): List<String> = sent.map { m ->
        val b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN)
        // Every message opens with an 8-byte little-endian header: a 16-bit type, followed by a
        // 16-bit field and a 32-bit field that are skipped here.
        val type = b.short.toInt(); b.short; b.int
        // Positions and pressure are unsigned 16-bit values, so the mask keeps 65535 from reading
        // as -1.
        fun u16() = b.short.toInt() and 0xFFFF
        when (type) {
            DisplayProtocol.T_TOUCH -> {
                // After the contact count come a byte, a short and a long that are skipped. Each
                // contact then gives two bytes, x, y and a pressure, which is printed only as p
                // when nonzero and 0 otherwise.
                val n = b.get().toInt(); b.get(); b.short; b.long
                "touch " + (0 until n).joinToString(" ") { "${b.get()}:${b.get()}@${u16()},${u16()}/${if (u16() > 0) "p" else "0"}" }
            }
            DisplayProtocol.T_MOUSE -> {
                val kind = b.get().toInt(); val button = b.get().toInt(); b.short
                // Relative moves carry signed deltas; every other mouse kind carries unsigned
                // positions.
                if (kind == DisplayProtocol.MK_MOVE_REL) "mouse $kind $button ${b.short},${b.short}" else "mouse $kind $button ${u16()},${u16()}"
            }
            // Wheel amounts are signed, so scrolling either way reads correctly.
            DisplayProtocol.T_WHEEL -> "wheel ${b.short},${b.short}"
            else -> "type $type"
        }
    }.also { sent.clear() }

    /**
     * Builds a finger event at time t, with pointer ids 0, 1 and so on in argument order and
     * pressure 1, so the pointer index an action names is also that pointer's id.
     */
    private fun ev(action: Int, t: Long, vararg at: Pair<Float, Float>): MotionEvent {
        val props = Array(at.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(at.size) { MotionEvent.PointerCoords().apply { x = at[it].first; y = at[it].second; pressure = 1f } }
        return MotionEvent.obtain(0, t, action, at.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test fun touchMapsFingersToSlotsAndLiftsThemOnAModeChange() {
        input.onTouch(ev(MotionEvent.ACTION_DOWN, 0, 500f to 250f))
        // The index shifted into the action names the second pointer as the one going down.
        input.onTouch(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 500f to 250f, 1200f to 100f))
        // Moving from 500,250 to 250,125 halves the first finger's scaled position, from 32768 to
        // 16384 on both axes, because each axis is scaled by its own rect size.
        input.onTouch(ev(MotionEvent.ACTION_MOVE, 20, 250f to 125f, 1200f to 100f))
        // The second finger landed outside the video and has no slot.
        assertEquals(listOf("touch 0:0@32768,32768/p", "touch 0:1@32768,32768/p", "touch 0:1@16384,16384/p"), said())
        // Changing mode lifts the held contact: the same slot is sent again with pressure 0.
        input.mode = TouchInput.Mode.MOUSE
        assertEquals(listOf("touch 0:3@16384,16384/0"), said())
    }

    @Test fun aMouseTapClicksWhereItLands() {
        input.mode = TouchInput.Mode.MOUSE
        input.onTouch(ev(MotionEvent.ACTION_DOWN, 0, 250f to 125f))
        input.onTouch(ev(MotionEvent.ACTION_UP, 80, 250f to 125f))
        // A tap first moves to where it landed, then presses and releases button 1; the press and
        // release carry 65535,65535 rather than the position.
        assertEquals(listOf("mouse 1 0 16384,16384", "mouse 3 1 16384,16384", "mouse 4 1 65535,65535"), said())
    }

    @Test fun theTrackpadMovesByTheDesktopsScale() {
        input.mode = TouchInput.Mode.TRACKPAD
        // desktopW sets the ratio of desktop width to view width that relative motion is scaled
        // by.
        input.desktopW = 2000
        input.onTouch(ev(MotionEvent.ACTION_DOWN, 0, 100f to 100f))
        input.onTouch(ev(MotionEvent.ACTION_MOVE, 10, 110f to 101f))
        // 2000 desktop pixels over 1000 view pixels, times 1.5: 30 and 3.
        assertEquals(listOf("mouse 2 0 30,3"), said())
    }

    @Test fun aTrackpadDoubleTapIsADoubleClick() {
        input.mode = TouchInput.Mode.TRACKPAD
        input.onTouch(ev(MotionEvent.ACTION_DOWN, 0, 100f to 100f))
        input.onTouch(ev(MotionEvent.ACTION_UP, 50, 100f to 100f))
        input.onTouch(ev(MotionEvent.ACTION_DOWN, 100, 100f to 100f))
        input.onTouch(ev(MotionEvent.ACTION_UP, 150, 100f to 100f))
        val press = "mouse 3 1 65535,65535"
        val release = "mouse 4 1 65535,65535"
        // Each tap gives one press and one release, and no relative move is sent because the
        // finger never moved.
        assertEquals(listOf(press, release, press, release), said())
    }

    @Test fun twoFingersScroll() {
        input.mode = TouchInput.Mode.MOUSE
        input.onTouch(ev(MotionEvent.ACTION_DOWN, 0, 100f to 100f))
        input.onTouch(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100f to 100f, 200f to 100f))
        input.onTouch(ev(MotionEvent.ACTION_MOVE, 20, 100f to 140f, 200f to 140f))
        // 40 px of a 48 px step (at density 1) is 100 wheel units, in the fingers' direction.
        assertEquals(listOf("mouse 1 0 6554,13107", "wheel 0,100"), said())
    }
}
