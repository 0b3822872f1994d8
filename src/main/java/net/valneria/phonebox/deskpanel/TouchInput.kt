/*
 * Turns Android touch events over the video area into byte messages for the out callback, with one
 * of three paths chosen by mode. Touch mode maps Android pointer ids onto ten fixed protocol slots
 * and sends one batch of contacts per event, with normalized positions and pressure. Mouse and
 * trackpad modes share one gesture state machine. One finger becomes cursor movement, taps or
 * drags, and two fingers become wheel scrolling or a button-2 tap. Runnables posted on the view
 * handle long press and the trackpad's wait for a possible double tap. All of this state lives in
 * fields, and reset clears it after lifting any slot or held button.
 */
package net.valneria.phonebox.deskpanel

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import net.valneria.phonebox.deskpanel.DisplayProtocol.KEEP
import net.valneria.phonebox.deskpanel.DisplayProtocol.MB_LEFT
import net.valneria.phonebox.deskpanel.DisplayProtocol.MB_NONE
import net.valneria.phonebox.deskpanel.DisplayProtocol.MB_RIGHT
import net.valneria.phonebox.deskpanel.DisplayProtocol.MK_DOWN
import net.valneria.phonebox.deskpanel.DisplayProtocol.MK_MOVE_ABS
import net.valneria.phonebox.deskpanel.DisplayProtocol.MK_MOVE_REL
import net.valneria.phonebox.deskpanel.DisplayProtocol.MK_UP
import net.valneria.phonebox.deskpanel.DisplayProtocol.TA_CANCEL
import net.valneria.phonebox.deskpanel.DisplayProtocol.TA_DOWN
import net.valneria.phonebox.deskpanel.DisplayProtocol.TA_MOVE
import net.valneria.phonebox.deskpanel.DisplayProtocol.TA_UP
import net.valneria.phonebox.deskpanel.DisplayProtocol.WHEEL_NOTCH
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Turns touch events over the video [rect] into display protocol events.
 *
 * In [Mode.TOUCH] fingers are passed on as multi-touch. In [Mode.MOUSE] positions are
 * absolute and a tap clicks where it lands. In [Mode.TRACKPAD] movement is relative
 * and a tap clicks in place.
 */
class TouchInput(
    private val view: View,
    private val out: (ByteArray) -> Unit,
) {
    /** view area showing the video; nothing is sent while it is empty */
    val rect = RectF()

    /** how touches are delivered, changed at runtime */
    var mode: Mode = Mode.TOUCH
        set(value) { if (field != value) reset(); field = value }

    enum class Mode { TOUCH, MOUSE, TRACKPAD }

    /** host desktop width used to scale trackpad movement */
    var desktopW: Int = 0

    /** video frame size; the width is the fallback when desktopW is unknown */
    var videoW: Int = 0
    var videoH: Int = 0

    /**
     * Read once at construction, so a later density change is not picked up.
     */
    private val density = view.resources.displayMetrics.density
    /**
     * Raw view pixels, not scaled by density.
     */
    private val slop = 16f
    /**
     * Finger travel for one 120-unit wheel step, for example 96 px at density 2.
     */
    private val wheelStep get() = 48f * density

    /**
     * The index is the protocol slot number and the value is the Android pointer id, or -1 when
     * free. Only ten fingers can be tracked, and further fingers are ignored.
     */
    private val slots = IntArray(10) { -1 }
    /**
     * Last normalized position per slot, kept so reset can lift a contact where it was last seen.
     */
    private val lastX = IntArray(10)
    private val lastY = IntArray(10)

    // mouse/trackpad gesture state
    private var tracking = false
    private var moved = false
    private var longFired = false
    private var leftDown = false
    private var dragging = false        // trackpad double-tap-hold
    private var clickPending = false
    private var downX = 0f
    private var downY = 0f
    private var lastPx = 0f
    private var lastPy = 0f
    private var downAt = 0L
    private var lastTapUp = 0L

    // two-finger: scroll and two-finger tap
    private var twoFinger = false
    private var twoDone = false
    private var twoMoved = false
    private var twoAt = 0L
    private var midX = 0f
    private var midY = 0f
    private var twoStartX = 0f
    private var twoStartY = 0f
    private var wheelAccX = 0f
    private var wheelAccY = 0f
    // trackpad: sub-pixel remainder
    private var relAccX = 0f
    private var relAccY = 0f

    /**
     * Fires only in mouse mode while one unmoved finger is still down. longFired then stops the up
     * from also clicking, and later moves only reposition the cursor.
     */
    private val longPress = Runnable {
        if (tracking && !moved && !twoFinger && mode == Mode.MOUSE) {
            longFired = true
            click(MB_RIGHT)
        }
    }

    /**
     * A trackpad tap's click is held back for DOUBLE_TAP_MS so that a second down can turn it into
     * a drag instead.
     */
    private val pendingClick = Runnable {
        if (clickPending) { clickPending = false; click(MB_LEFT) }
    }

    /** forget all in-flight state, e.g. when the mode changes */
    fun reset() {
        // Each occupied slot is reported as cancelled with pressure 0 before the slots are cleared.
        if (slots.any { it >= 0 }) {
            val lifted = slots.toList().mapIndexedNotNull { slot, id ->
                if (id < 0) null else
                    DisplayProtocol.Touch(slot, TA_CANCEL, lastX[slot], lastY[slot], 0)
            }
            if (lifted.isNotEmpty()) out(DisplayProtocol.touch(DisplayProtocol.nowUs(), lifted))
            slots.fill(-1)
        }
        view.removeCallbacks(longPress)
        view.removeCallbacks(pendingClick)
        // The release matches the press that set leftDown, so a held drag button is not left stuck.
        if (leftDown) out(DisplayProtocol.mouse(MK_UP, MB_LEFT, KEEP, KEEP))
        leftDown = false
        tracking = false
        clickPending = false
    }

    /**
     * Always returns true, so the view keeps receiving the rest of the gesture even when nothing
     * is sent.
     */
    fun onTouch(ev: MotionEvent): Boolean {
        if (rect.width() <= 0f || rect.height() <= 0f) return true
        when (mode) {
            Mode.TOUCH -> touch(ev)
            Mode.MOUSE -> pointer(ev, relative = false)
            Mode.TRACKPAD -> pointer(ev, relative = true)
        }
        return true
    }

    private fun inside(x: Float, y: Float) = rect.contains(x, y)

    /**
     * Maps view coordinates into the protocol's integer range relative to rect, via
     * DisplayProtocol.normalize.
     */
    private fun nx(x: Float) = DisplayProtocol.normalize(x, rect.left, rect.width())
    private fun ny(y: Float) = DisplayProtocol.normalize(y, rect.top, rect.height())

    // ---- touch mode: multi-touch ---------------------------------------------

    private fun touch(ev: MotionEvent) {
        val action = ev.actionMasked
        val index = ev.actionIndex
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            val id = ev.getPointerId(index)
            // A new pointer gets the first free slot only if it lands inside rect and is not
            // already mapped. With all slots taken it is silently skipped.
            if (inside(ev.getX(index), ev.getY(index)) && id !in slots) {
                val slot = slots.indexOf(-1)
                if (slot >= 0) slots[slot] = id
            }
        }
        // ACTION_DOWN starts a fresh gesture, so stale slots left by a stream that never sent UP
        // are dropped, and only the new pointer is kept.
        if (action == MotionEvent.ACTION_DOWN) {
            val downId = ev.getPointerId(index)
            for (slot in slots.indices) {
                if (slots[slot] >= 0 && slots[slot] != downId) slots[slot] = -1
            }
        }

        val touches = ArrayList<DisplayProtocol.Touch>(4)
        // For down and up actions this is the pointer that changed. For MOVE it only names pointer
        // 0, which the state choice below ignores.
        val lifted = ev.getPointerId(index)
        for (slot in slots.indices) {
            val id = slots[slot]
            if (id < 0) continue
            val pointer = ev.findPointerIndex(id)
            if (pointer < 0) continue   // pointer not part of this event

            val state = when {
                action == MotionEvent.ACTION_CANCEL -> TA_CANCEL
                (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                        && id == lifted -> TA_UP
                (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                        && id == lifted -> TA_DOWN
                else -> TA_MOVE
            }
            val x = nx(ev.getX(pointer))
            val y = ny(ev.getY(pointer))
            lastX[slot] = x
            lastY[slot] = y
            // Pressure is clamped to 0..1 and scaled, for example 0.5 gives 32767.5, which rounds
            // to 32768.
            val pressure = (ev.getPressure(pointer).coerceIn(0f, 1f) * 65535f).roundToInt()
            touches += DisplayProtocol.Touch(
                slot, state, x, y,
                if (state == TA_UP || state == TA_CANCEL) 0
                else pressure.coerceAtLeast(1),
            )
        }
        if (touches.isNotEmpty()) {
            out(DisplayProtocol.touch(DisplayProtocol.nowUs(), touches))
        }
        // Slots are freed only after the batch is sent, so the lifting pointer's up report still
        // carries its slot.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            slots.fill(-1)
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            val slot = slots.indexOf(lifted)
            if (slot >= 0) slots[slot] = -1
        }
    }

    // ---- mouse/trackpad: one finger move, tap, double-tap-drag, two fingers -

    private fun click(button: Int) {
        // Press then release with KEEP coordinates, so the button acts wherever the cursor already
        // is.
        out(DisplayProtocol.mouse(MK_DOWN, button, KEEP, KEEP))
        out(DisplayProtocol.mouse(MK_UP, button, KEEP, KEEP))
    }

    private fun pointer(ev: MotionEvent, relative: Boolean) {
        // eventTime is in milliseconds, and the tap timings below compare differences of it.
        val t = ev.eventTime
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = ev.x
                val y = ev.y
                // Trackpad movement is relative, so a down anywhere in the view starts tracking.
                // Mouse mode needs the down to land inside rect.
                if (relative || inside(x, y)) {
                    tracking = true
                    downX = x
                    downY = y
                    downAt = t
                    lastPx = x
                    lastPy = y
                    moved = false
                    longFired = false
                    twoFinger = false
                    twoDone = false
                    relAccX = 0f
                    relAccY = 0f
                    if (relative) {
                        // A second down within DOUBLE_TAP_MS of the last tap-up cancels the
                        // delayed click and holds button 1. It stays held until the finger lifts
                        // or a second finger lands.
                        if (clickPending && t - lastTapUp < DOUBLE_TAP_MS) {
                            // double tap: press here and drag
                            clickPending = false
                            view.removeCallbacks(pendingClick)
                            out(DisplayProtocol.mouse(MK_DOWN, MB_LEFT, KEEP, KEEP))
                            leftDown = true
                            dragging = true
                        }
                    } else {
                        // An absolute move places the cursor under the finger at once, and the
                        // long-press timer starts.
                        out(DisplayProtocol.mouse(MK_MOVE_ABS, MB_NONE, nx(x), ny(y)))
                        view.postDelayed(longPress, LONG_PRESS_MS)
                    }
                } else {
                    tracking = false
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Only a move to exactly two fingers counts. A third finger, or a second one after
                // a long press, is ignored.
                if (!tracking || ev.pointerCount != 2 || longFired) return
                view.removeCallbacks(longPress)
                if (leftDown) {
                    // a second finger ends any drag
                    out(DisplayProtocol.mouse(MK_UP, MB_LEFT, KEEP, KEEP))
                    leftDown = false
                    dragging = false
                }
                twoFinger = true
                twoAt = t
                twoMoved = false
                midX = (ev.getX(0) + ev.getX(1)) / 2f
                midY = (ev.getY(0) + ev.getY(1)) / 2f
                twoStartX = midX
                twoStartY = midY
                wheelAccX = 0f
                wheelAccY = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return
                if (twoFinger) {
                    // two fingers scroll; a pure two-finger tap right-clicks
                    if (!twoDone && ev.pointerCount >= 2) {
                        val x = (ev.getX(0) + ev.getX(1)) / 2f
                        val y = (ev.getY(0) + ev.getY(1)) / 2f
                        // twoMoved latches once the midpoint drifts past slop from where it
                        // started. Wheel output waits for it, so a two-finger tap does not scroll.
                        if (hypot(x - twoStartX, y - twoStartY) > slop) twoMoved = true
                        // Vertical scroll follows the finger direction, while horizontal is
                        // inverted.
                        wheelAccY += y - midY
                        wheelAccX -= x - midX
                        midX = x
                        midY = y
                        // Travel is converted to WHEEL_NOTCH-per-step units. For example, with
                        // wheelStep 96 a 40 px accumulation gives 50 units, which passes the
                        // threshold of 8. Subtracting 50 × 96 / 120 = 40 then leaves 0, so no
                        // travel is lost.
                        val wheelY = (wheelAccY / wheelStep * WHEEL_NOTCH).toInt()
                        val wheelX = (wheelAccX / wheelStep * WHEEL_NOTCH).toInt()
                        if (twoMoved && (abs(wheelY) >= 8 || abs(wheelX) >= 8)) {
                            out(DisplayProtocol.wheel(wheelX, wheelY))
                            wheelAccY -= wheelY * wheelStep / WHEEL_NOTCH
                            wheelAccX -= wheelX * wheelStep / WHEEL_NOTCH
                        }
                    }
                    return
                }
                val x = ev.x
                val y = ev.y
                // The first move past slop cancels the long press. In mouse mode it also presses
                // button 1 at the original down point, so the drag starts where the finger
                // touched.
                if (!moved && hypot(x - downX, y - downY) > slop) {
                    moved = true
                    view.removeCallbacks(longPress)
                    if (!relative && !longFired) {
                        out(DisplayProtocol.mouse(MK_DOWN, MB_LEFT, nx(downX), ny(downY)))
                        leftDown = true
                    }
                }
                if (relative) {
                    // fractional accumulation: host-desktop pixels = view pixels times
                    // (desktop pixels per view pixel); never rounds small moves away
                    val desktopPerView = ((desktopW.takeIf { it > 0 } ?: videoW).toFloat() /
                        rect.width()) * TRACKPAD_SPEED
                    relAccX += (x - lastPx) * desktopPerView
                    relAccY += (y - lastPy) * desktopPerView
                    val ix = relAccX.toInt()
                    val iy = relAccY.toInt()
                    if (ix != 0 || iy != 0) {
                        out(DisplayProtocol.mouse(MK_MOVE_REL, MB_NONE, ix, iy))
                        relAccX -= ix
                        relAccY -= iy
                    }
                } else if (moved || longFired) {
                    out(DisplayProtocol.mouse(MK_MOVE_ABS, MB_NONE, nx(x), ny(y)))
                }
                lastPx = x
                lastPy = y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (tracking && twoFinger && !twoDone) {
                    twoDone = true
                    // The tap is timed from the second finger's down and fires only if the
                    // midpoint never moved past slop.
                    if (!twoMoved && t - twoAt < TWO_TAP_MS) click(MB_RIGHT)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Cleared before the tracking check, so any up cancels a pending long press.
                view.removeCallbacks(longPress)
                if (!tracking) return
                tracking = false
                // A two-finger gesture was already settled on pointer up, so the last finger's
                // lift sends nothing.
                if (twoFinger) return
                // Releases the button held by a mouse drag or a trackpad double-tap drag. A quick
                // unmoved double tap was the first click of a double click; the second follows.
                if (leftDown) {
                    out(DisplayProtocol.mouse(MK_UP, MB_LEFT, KEEP, KEEP))
                    leftDown = false
                    if (dragging && !moved && t - downAt < TAP_MS) click(MB_LEFT)
                    dragging = false
                } else if (!longFired && !moved) {
                    if (relative) {
                        // Only quick taps click. A longer unmoved hold on the trackpad sends
                        // nothing.
                        if (t - downAt < TAP_MS) {
                            clickPending = true
                            lastTapUp = t
                            view.postDelayed(pendingClick, DOUBLE_TAP_MS)
                        }
                    } else {
                        // The mouse-mode tap presses at the down point, then releases in place.
                        out(DisplayProtocol.mouse(MK_DOWN, MB_LEFT, nx(downX), ny(downY)))
                        out(DisplayProtocol.mouse(MK_UP, MB_LEFT, KEEP, KEEP))
                    }
                }
            }
            // Goes through reset, so lifted contacts and held buttons are released.
            MotionEvent.ACTION_CANCEL -> reset()
        }
    }

    /**
     * Times are in milliseconds, compared with eventTime differences. TRACKPAD_SPEED scales the
     * desktop-per-view ratio.
     */
    companion object {
        private const val TAP_MS = 250L
        private const val DOUBLE_TAP_MS = 250L
        private const val TWO_TAP_MS = 400L
        private const val LONG_PRESS_MS = 500L
        private const val TRACKPAD_SPEED = 1.5f
    }
}
