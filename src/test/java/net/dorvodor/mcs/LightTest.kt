/*
 * Clicks the light button twice and checks that each click sends the flipped motorLedEnabled,
 * stores it and shows the matching animated icon. It then sets polarity to 0 on the shared
 * SettingsControlUnit and checks that the icon changes to the blue variant without a click.
 */
package net.dorvodor.mcs

import android.widget.ImageButton
import androidx.preference.PreferenceManager
import app.device.SettingsControlUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8: the light button switches the motor LED; sent, stored, the icon follows it and the polarity. */
@RunWith(RobolectricTestRunner::class)
class LightTest {
    @Test
    fun lightButtonSwitchesMotorLed() {
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            val button = activity.findViewById<ImageButton>(R.id.btnLight)
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            // polarity 1 (set on connect): the plain pair, indexed by motorLedEnabled
            for ((enabled, icon) in listOf(0 to R.drawable.ic_anim_led_on_off, 1 to R.drawable.ic_anim_led_off_on)) {
                // Only messages after this point count toward each round.
                val before = unit.received().size
                button.performClick()
                unit.waitFor { unit.received().drop(before).any { it.toString() == """{"motorLedEnabled":$enabled}""" } }
                // The -1 default makes a missing key fail instead of passing as 0.
                assertEquals(enabled, prefs.getInt("motorLedEnabled", -1))
                assertEquals(icon, shadowOf(button.drawable).createdFromResId)
            }
            // The check runs right after the assignment with no looper idle, so the icon must
            // change during the assignment itself.
            SettingsControlUnit.getInstance(activity).motorLedPolarityState = 0
            assertEquals(R.drawable.ic_anim_led_blue_off_on, shadowOf(button.drawable).createdFromResId)
        }
    }
}
