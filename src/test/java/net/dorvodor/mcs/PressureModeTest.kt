/*
 * Clicks the pressure mode button twice. The first click must send speedLimitSource 3 and show the
 * variable-pressure icon, and the second must send 1 and show the on/off icon.
 */
package net.dorvodor.mcs

import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: the pressure mode button switches speedLimitSource between Max (1) and Pressure (3); the icon follows. */
@RunWith(RobolectricTestRunner::class)
class PressureModeTest {
    @Test
    fun pressureModeButtonSwitchesSpeedLimitSource() {
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            val button = activity.findViewById<ImageButton>(R.id.btnPressureMode)
            for ((source, icon) in listOf(3 to R.drawable.ic_pressure_variable, 1 to R.drawable.ic_pressure_onoff)) {
                // Only messages after this count are searched, so a message from the earlier click
                // cannot end the wait.
                val before = unit.received().size
                button.performClick()
                unit.waitFor { unit.received().drop(before).any { it.toString() == """{"speedLimitSource":$source}""" } }
                assertEquals(icon, shadowOf(button.drawable).createdFromResId)
            }
        }
    }
}
