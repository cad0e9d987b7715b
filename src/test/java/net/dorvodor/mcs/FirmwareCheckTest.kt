package net.dorvodor.mcs

import android.view.View
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 2: on connect the value display replaces the status and the unit is asked its checksum (id -999); the same firmware shows no dialog. */
@RunWith(RobolectricTestRunner::class)
class FirmwareCheckTest {
    @Test
    fun sameFirmwareShowsNoDialog() {
        Mcs1().attach().use { unit ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            unit.waitFor { activity.findViewById<View>(R.id.lbMotorSpeed) != null &&
                unit.received().any { it.toString() == """{"id":-999,"get":["firmwareChecksum"]}""" } }
            assertNull(activity.findViewById<View>(R.id.lbStatus))
            unit.checksum() // the -999 answer has been handled by then
            assertNull(ShadowDialog.getLatestDialog())
        }
    }
}
