package net.dorvodor.mcs

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 11: live values, current warning, motor error and sleeping follow the unit's status. */
@RunWith(RobolectricTestRunner::class)
class LiveValuesTest {
    @Test
    fun valueDisplayFollowsTheUnit() {
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
            fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
            val sounds = shadowOf((activity.supportFragmentManager.findFragmentById(R.id.displayFragment) as ValueDisplayFragment).soundPool)
            unit.set("""{"driveMode":1,"motorCurrent":1234,"pressure":2,"motorSpeed":15000,"busVoltage":23.4}""")
            unit.waitFor { text(R.id.lbMotorCurrent2) == "1234 mA" && text(R.id.lbPressure2) == "29.0 psi" &&
                text(R.id.lbMotorSpeed) == "15000 rpm" && text(R.id.lbVoltage) == "23.4 V" }
            // drive mode 0 shows no current and speed; a pressure below 0.4 counts as none
            unit.set("""{"driveMode":0,"pressure":0.35}""")
            unit.waitFor { text(R.id.lbMotorCurrent2) == "0 mA" && text(R.id.lbMotorSpeed) == "0 rpm" && text(R.id.lbPressure2) == "0.0 psi" }
            // the unit's limits: continuous 2000, peak 4000
            fun backUnder(values: String) {
                unit.set(values)
                unit.waitFor { !shown(R.id.imgTempWarning) && !shown(R.id.imgMotorError) }
                Thread.sleep(400) // two blinks: the overlay must end hidden, not stay as the last blink left it
                unit.waitFor { !shown(R.id.layoutWarning) }
            }
            unit.set("""{"continuousCurrent":2500}""")
            unit.waitFor { shown(R.id.imgTempWarning) && shown(R.id.layoutWarning) }
            unit.waitFor { !shown(R.id.layoutWarning) }
            // the warning sound loops, started once while over a limit
            assertEquals(listOf(-1), sounds.getResourcePlaybacks(R.raw.warning).map { it.loop })
            backUnder("""{"continuousCurrent":1900}""")
            unit.set("""{"peakCurrent":4500}""")
            unit.waitFor { shown(R.id.imgTempWarning) }
            // stopped when back under, so it starts again
            assertEquals(2, sounds.getResourcePlaybacks(R.raw.warning).size)
            backUnder("""{"peakCurrent":3900}""")
            unit.set("""{"driveMode":2}""")
            unit.waitFor { shown(R.id.imgMotorError) }
            assertTrue(sounds.wasResourcePlayed(R.raw.error))
            backUnder("""{"driveMode":1}""")
            unit.set("""{"isSleeping":1}""")
            unit.waitFor { activity.window.attributes.screenBrightness == 0.1f }
            unit.set("""{"isSleeping":0}""")
            unit.waitFor { activity.window.attributes.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL }
            // a drive-mode change posted just as the display is swapped out runs after its view is gone
            val display = activity.supportFragmentManager.findFragmentById(R.id.displayFragment) as ValueDisplayFragment
            activity.setControlsEnabled(false)
            Thread { display.onDriveModeChanged() }.apply { start(); join() }
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(display.view)
        }
    }
}
