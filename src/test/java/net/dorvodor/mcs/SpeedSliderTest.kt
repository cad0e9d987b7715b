package net.dorvodor.mcs

import android.widget.EditText
import android.widget.SeekBar
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4: a drag on the speed slider sets a speed rounded to the gearing's steps; a non-user change sends nothing. */
@RunWith(RobolectricTestRunner::class)
class SpeedSliderTest {
    @Test
    fun dragSetsRoundedSpeed() {
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            val slider = activity.findViewById<SeekBar>(R.id.slSpeed)
            val lbSpeed = activity.findViewById<EditText>(R.id.lbSpeed)
            fun requested() = unit.received().lastOrNull { it.has("requestedSpeed") }?.getInt("requestedSpeed")
            slider.isPressed = true
            // slot 1 is 4:1 (gearing 0.25): output steps of 50 rpm below motor speed 10000, of 250 above
            for ((progress, motor, shown) in listOf(Triple(30000, 6000, "1,500"), Triple(60000, 17000, "4,250"),
                    Triple(0, 1000, "250"), Triple(100000, 40000, "10,000"))) {
                slider.progress = progress
                unit.waitFor { requested() == motor }
                assertEquals(shown, lbSpeed.text.toString())
            }
            slider.isPressed = false
            slider.progress = 50000
            val polls = unit.received().count { it.optInt("id") == 2 }
            unit.waitFor { unit.received().count { it.optInt("id") == 2 } >= polls + 2 }
            assertEquals(40000, requested())
            assertEquals(40000f, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("requestedSpeed", 0f))
        }
    }
}
