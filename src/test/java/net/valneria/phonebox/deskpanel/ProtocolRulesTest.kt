/*
 * Plain JUnit with no Robolectric: it feeds hand-built strings and little-endian byte buffers to
 * DisplayProtocol's pure functions, and version pairs to AgentBundle.newer. Each test checks exact
 * sizes, values or null results.
 */
package net.valneria.phonebox.deskpanel

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The display protocol's rules and the bundle's version order, which the jobs rest on. */
class ProtocolRulesTest {

    @Test fun textIsCutOnCharacterBoundaries() {
        // The pieces hold at most 1024 bytes: 1023 'a' plus the 2-byte é would make 1025, so é
        // moves whole into the second piece with b, giving 2 + 1 = 3.
        val s = "a".repeat(1023) + "é" + "b"
        val pieces = DisplayProtocol.textPieces(s)
        assertEquals(listOf(1023, 3), pieces.map { it.size })
        assertEquals(s, pieces.joinToString("") { String(it, Charsets.UTF_8) })
        // A surrogate pair is one 4-byte character.
        assertEquals(listOf(1024, 176), DisplayProtocol.textPieces("\uD83D\uDE00".repeat(300)).map { it.size })
        // Only 1 byte is left after "ab", too few for the 2-byte é, so it is dropped whole.
        assertArrayEquals("ab".toByteArray(), DisplayProtocol.utf8Max("abé", 3))
        // 200 é are 400 bytes, but the bye frame comes out at only 8 + 4 + 256, so the message is
        // cut.
        assertEquals(4 + 256, DisplayProtocol.bye(1, "é".repeat(200)).size - 8)
    }

    @Test fun tokensAreSixtyFourHexDigits() {
        // 64 hex digits become 32 bytes, each 0x0A; 63 digits or a non-hex digit give null.
        assertArrayEquals(ByteArray(32) { 10 }, DisplayProtocol.tokenBytes("0A".repeat(32)))
        assertNull(DisplayProtocol.tokenBytes("0a".repeat(31) + "0"))
        assertNull(DisplayProtocol.tokenBytes("0g" + "00".repeat(31)))
    }

    @Test fun parsesWhatThePcSends() {
        // The -1 values come back as 0xFFFFFFFF and 65535, so these fields are read unsigned; a
        // 31-byte copy gives null.
        val config = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(1).put(2).put(1).putShort(2400).putShort(1080).putShort(60)
            .putShort((DisplayProtocol.CF_TOUCH or DisplayProtocol.CF_SOFTWARE_ENCODER).toShort())
            .putInt(-1).putLong(5).putInt(7).putShort(-1).putShort(1080).array()
        val c = DisplayProtocol.config(config)!!
        assertEquals(listOf(2, 2400, 1080, 60), listOf(c.mode, c.videoW, c.videoH, c.fps))
        assertEquals(0xFFFFFFFFL to 65535, c.bitrateKbps to c.desktopW)
        assertTrue(c.touchAvailable && c.softwareEncoder && !c.cursorSeparate)
        assertNull(DisplayProtocol.config(config.copyOf(31)))

        // A 12-byte header plus 8 pixel bytes make two pixels. Each one is read as a little-endian
        // int: bytes 00 00 FF 80 give 0x80FF0000, and 01 02 03 04 give 0x04030201.
        val shape = ByteBuffer.allocate(12 + 8).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(2).putShort(1).putShort(1).putShort(0).putInt(9)
            .put(byteArrayOf(0, 0, 0xFF.toByte(), 0x80.toByte(), 1, 2, 3, 4)).array()
        assertArrayEquals(intArrayOf(0x80FF0000.toInt(), 0x04030201), DisplayProtocol.cursorShape(shape)!!.argb)
        assertNull(DisplayProtocol.cursorShape(shape.copyOf(19)))
        // This turns the first field from 2 into 0, and the shape is then refused.
        shape[0] = 0
        assertNull(DisplayProtocol.cursorShape(shape))

        // The code 6 comes from a little-endian int; the tab is removed from the message and the
        // newline kept.
        val notice = DisplayProtocol.notice(byteArrayOf(6, 0, 0, 0) + "a\tb\nc".toByteArray())!!
        assertEquals(6 to "ab\nc", notice.code to notice.message)
        // The "PDVX" bytes alone, followed by zeros, do not make a valid video header.
        val video = ByteArray(40).also { "PDVX".toByteArray().copyInto(it) }
        assertNull(DisplayProtocol.videoHeader(video))
    }

    @Test fun geometry() {
        // (150 − 100) / 100 = 0.5 of 65536 gives 32768; points before the start clamp to 0, points
        // past the end clamp to 65535, and a zero length gives 0.
        assertEquals(32768, DisplayProtocol.normalize(150f, 100f, 100f))
        assertEquals(0, DisplayProtocol.normalize(50f, 100f, 100f))
        assertEquals(65535, DisplayProtocol.normalize(250f, 100f, 100f))
        assertEquals(0, DisplayProtocol.normalize(150f, 100f, 0f))
        // A 2400×1080 video in a 1080×2400 view scales by 0.45 to 1080×486, centred at y = (2400 −
        // 486) / 2 = 957; a zero dimension gives all zeros.
        assertArrayEquals(floatArrayOf(0f, 957f, 1080f, 486f), DisplayProtocol.fitVideo(1080, 2400, 2400, 1080), 0f)
        assertArrayEquals(FloatArray(4), DisplayProtocol.fitVideo(1080, 0, 2400, 1080), 0f)
        assertEquals(DisplayProtocol.ORIENT_PORTRAIT, DisplayProtocol.orientationOf(1080, 2400))
        assertEquals(DisplayProtocol.ORIENT_LANDSCAPE, DisplayProtocol.orientationOf(100, 100))
    }

    @Test fun bundleVersionsCompareByNumber() {
        // Parts compare as numbers, so 10 beats 9; "1.2" is not newer than "1.2.0", and neither is
        // 2.0.9 than 2.1.
        assertTrue(AgentBundle.newer("1.10", "1.9"))
        assertFalse(AgentBundle.newer("1.2", "1.2.0"))
        assertFalse(AgentBundle.newer("2.0.9", "2.1"))
        assertTrue(AgentBundle.newer("2.1.0", "2.0.0"))
    }
}
