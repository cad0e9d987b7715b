/*
 * Tests the link from AccessoryHolder directly, without an activity. Each received line ends in an
 * 8-digit hex CRC32 of its body. Only lines with a matching CRC and valid JSON reach the callback
 * for their id. Sending frames a message the same way. The test measures how it is written by
 * overriding FileOutputStream.write.
 */
package net.dorvodor.mcs

import accessory.AccessoryHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.zip.CRC32

/** Job 16: corrupted lines are dropped, lowercase CRCs accepted; writes go out in blocks of at most 64 bytes, with a newline every 20 ms. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    /**
     * The CRC is taken over the body's UTF-8 bytes, without the CRC digits or the newline.
     */
    private fun crc(body: String) = CRC32().apply { update(body.toByteArray()) }.value

    @Test
    fun linkFramesLines() {
        AccessoryHolder.initialize(RuntimeEnvironment.getApplication())
        val usb = AccessoryHolder.usb!!
        val got = ArrayList<Int>()
        usb.addCommandCallback(5) { got.add(it.getInt("n")) }
        // There are five lines. The first is n 1 sent with the CRC of n 0, so it mismatches. The
        // second is too short to hold a CRC. The third has a correct CRC over text that is not
        // JSON. The last two are n 2 with uppercase hex and n 3 with lowercase hex, and only 2 and
        // 3 get through.
        val input = """{"id":5,"n":1}""" + "%08X\n".format(crc("""{"id":5,"n":0}""")) +
            "1234567\n" + "nojson%08X\n".format(crc("nojson")) +
            """{"id":5,"n":2}""" + "%08X\n".format(crc("""{"id":5,"n":2}""")) +
            """{"id":5,"n":3}""" + "%08x\n".format(crc("""{"id":5,"n":3}"""))
        val bytes = input.toByteArray()
        // The length is passed separately, so only that many bytes of the buffer are read.
        usb.onBytesReceived(bytes, bytes.size)
        assertEquals(listOf(2, 3), got)

        val file = File.createTempFile("link", ".bin")
        val lengths = Collections.synchronizedList(ArrayList<Int>())
        usb.outputStream = object : FileOutputStream(file) {
            override fun write(b: ByteArray, off: Int, len: Int) {
                lengths.add(len)
                super.write(b, off, len)
            }
        }
        val message = JSONObject().put("text", "x".repeat(139)).toString()
        // The wrapper {"text":""} adds 11 characters to the 139 x's, making 150.
        assertEquals(150, message.length)
        assertTrue(usb.sendJson(message))
        // The 150-byte body goes out as 64 + 64 + 22, then 9 bytes for the eight CRC digits and
        // the newline. A copy is searched because the timer thread keeps appending.
        assertTrue(Collections.indexOfSubList(ArrayList(lengths), listOf(64, 64, 22, 9)) >= 0)
        assertTrue(file.readText().contains(message + "%08X\n".format(crc(message))))
        // the newline timer keeps writing single newlines
        val end = System.currentTimeMillis() + 10000
        // Single-byte writes are the timer's newlines, and three must appear within ten seconds.
        while (ArrayList(lengths).count { it == 1 } < 3) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
