/*
 * Sets the application's debuggable flag. It then attaches a unit whose firmware is the bytes 0 to
 * 99 instead of the bundled file. The test checks that no upgrade dialog appears and that the
 * value display still comes up.
 */
package net.dorvodor.mcs

import android.content.pm.ApplicationInfo
import android.view.View
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Job 2: a debuggable build takes any firmware: no upgrade dialog, the controls come up. */
@RunWith(RobolectricTestRunner::class)
class FirmwareDebuggableTest {
    @Test
    fun debuggableBuildShowsNoDialog() {
        // OR-ing keeps the other flag bits, and this is done before the activity is built.
        RuntimeEnvironment.getApplication().applicationInfo.flags =
            RuntimeEnvironment.getApplication().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        Mcs1(ByteArray(100) { it.toByte() }).attach().use { unit ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            unit.waitFor { unit.received().any { it.optInt("id") == -999 } }
            // The round trip ensures the -999 answer has been processed before the dialog check.
            unit.checksum() // the -999 answer has been handled by then
            assertNull(ShadowDialog.getLatestDialog())
            assertNotNull(activity.findViewById<View>(R.id.lbMotorSpeed))
        }
    }
}
