/*
 * Attaches a unit with other firmware and checks the app shows exactly one upgrade dialog that
 * Back can't dismiss. It then presses the dialog's button and runs the upgrade screen it starts.
 * The unit's record is checked in four ways: the chunks, the order of verify and flash, and the
 * checksum. Each bin_write chunk holds Base64 of at most 64 bytes and is followed by a bin_addr
 * query. The chunks together equal the bundled encrypted firmware, verify is asked before flash,
 * and the unit's checksum afterwards matches the bundled CRC.
 */
package net.dorvodor.mcs

import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.util.Base64

/** Jobs 2 and 3: other firmware shows one upgrade dialog that can't be cancelled; its button uploads the bundled firmware. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpgradeTest {
    @Test
    fun otherFirmwareIsUpgraded() {
        Mcs1(ByteArray(100) { it.toByte() }).attach().use { unit ->
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // This waits for both the dialog and a poll.
            unit.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && unit.received().any { it.optInt("id") == 2 } }
            unit.checksum() // every checksum answer before it has been handled by then
            assertEquals(1, ShadowDialog.getShownDialogs().size)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertFalse(shadowOf(dialog).isCancelable)
            // Back must leave the dialog showing, which matches isCancelable being false.
            dialog.onBackPressed()
            assertTrue(dialog.isShowing)

            shadowOf(main).clearNextStartedActivities() // the permission requests made at start
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Idling runs the work the click posted, so the started activity has been recorded.
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(FirmwareUpgradeActivity::class.java.name, intent.component?.className)
            // The captured intent is passed on so the upgrade screen gets what MainActivity put in
            // it.
            val upgrade = Robolectric.buildActivity(FirmwareUpgradeActivity::class.java, intent).setup().get()
            unit.waitFor(30000) { upgrade.isFinishing }
            assertEquals(100, upgrade.findViewById<ProgressBar>(R.id.progressBar).progress)
            assertEquals(upgrade.getString(R.string.flashing_firmware), upgrade.findViewById<TextView>(R.id.lbMessage).text.toString())
            val got = unit.received()
            val firstChunk = got.indexOfFirst { it.has("bin_write") }
            // The upload starts after other traffic, and no id-2 poll is sent from the first chunk
            // on.
            assertTrue(firstChunk > 0 && got.drop(firstChunk).none { it.optInt("id") == 2 })
            val file = ByteArrayOutputStream()
            got.forEachIndexed { i, m ->
                if (m.has("bin_write")) {
                    val chunk = Base64.getDecoder().decode(m.getString("bin_write"))
                    assertTrue(chunk.size <= 64)
                    file.write(chunk)
                    // Each chunk must be followed at once by the bin_addr query with id -10001.
                    assertEquals("""{"id":-10001,"get":["bin_addr"]}""", got[i + 1].toString())
                }
            }
            val bundled = main.resources.openRawResource(R.raw.firmware_encrypted).use { it.readBytes() }
            // Joining the decoded chunks in order must reproduce the bundled file byte for byte.
            assertArrayEquals(bundled, file.toByteArray())
            val ends = got.map { it.toString() }
            // indexOf gives -1 when a message is missing, so this range fails if verify is absent
            // or comes at or after flash.
            assertTrue(ends.indexOf("""{"id":-10002,"get":["bin_verify"]}""") in 0 until ends.indexOf("""{"id":-10003,"get":["bin_flash"]}"""))
            assertEquals(main.resources.openRawResource(R.raw.firmware_crc).bufferedReader().readLine(), unit.checksum())
        }
    }
}
