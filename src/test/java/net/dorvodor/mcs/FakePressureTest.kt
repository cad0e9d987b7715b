/*
 * Checks the hidden pressure slider: nine logo taps leave it gone, the tenth shows it, and moving
 * it sends fakePressure to the unit.
 */
package net.dorvodor.mcs

import android.view.View
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: ten taps on the logo show the hidden pressure slider, which sends fakePressure. */
@RunWith(RobolectricTestRunner::class)
class FakePressureTest {
    @Test
    fun tenLogoTapsShowPressureSliderThatSendsFakePressure() {
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            val logo = activity.findViewById<View>(R.id.imgLogo)
            val slider = activity.findViewById<SeekBar>(R.id.slPressure)
            repeat(9) { logo.performClick() }
            assertEquals(View.GONE, slider.visibility)
            logo.performClick()
            assertEquals(View.VISIBLE, slider.visibility)
            // The slider is marked pressed before its progress is set. Progress 2500 must arrive
            // as fakePressure 2.5, which is the progress divided by 1000.
            slider.isPressed = true
            slider.progress = 2500
            unit.waitFor { unit.received().any { it.optDouble("fakePressure") == 2.5 } }
        }
    }
}
