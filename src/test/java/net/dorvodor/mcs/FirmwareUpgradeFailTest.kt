/*
 * Makes the unit report bin_verify as false, opens the upgrade screen directly, and checks it
 * finishes showing the verification-failure message.
 */
package net.dorvodor.mcs

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 3: a failed verification shows its message and closes the upgrade screen. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpgradeFailTest {
    @Test
    fun verificationFailureClosesScreen() {
        Mcs1().attach().use { unit ->
            val main = unit.startMain()
            unit.set("""{"bin_verify":false}""")
            val upgrade = Robolectric.buildActivity(FirmwareUpgradeActivity::class.java).setup().get()
            // The limit is thirty seconds instead of the default ten, since the upload happens
            // before verification is reached.
            unit.waitFor(30000) { upgrade.isFinishing }
            assertEquals("Firmware verification failed.", upgrade.findViewById<TextView>(R.id.lbMessage).text.toString())
        }
    }
}
