/*
 * Changes several values on one MainActivity: the handpiece slot, its speed, the mic flag, the
 * voice timeout and slot 1's handpiece. Destroying the activity saves them as JSON under "state".
 * A second screen must then restore every value and the connected controls. Finally, a partial
 * state is written, and a third screen must load only those keys and keep defaults for the rest.
 */
package net.dorvodor.mcs

import android.Manifest.permission.RECORD_AUDIO
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 15: handpieces, current slot, mic flag and voice timeout are saved on destroy and restored on start. */
@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    @Test
    fun stateSurvivesRestart() {
        Mcs1().attach().use { unit ->
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val first = controller.get()
            unit.waitFor { first.findViewById<View>(R.id.lbMotorSpeed) != null }
            first.findViewById<View>(R.id.btnHandpiece3).performClick() // 4:5, gearing 1.25
            first.findViewById<View>(R.id.btnSpeed1).performClick() // its speed 5000
            first.findViewById<View>(R.id.btnMic).performClick() // mic off
            first.state.voiceCommandTimeout = 7
            // Slot 1's fields are set directly, and only speeds[2] is changed so that the other
            // presets can be checked for untouched defaults.
            first.state.handpieces[0].apply { name = "20:1"; maxCurrent = 0.3f; gearing = 0.05f; speed = 30000f; speeds[2] = 35000f }
            // Pausing and idling before stop and destroy lets work posted on pause run. The saved
            // JSON must then hold all three handpieces.
            controller.pause()
            shadowOf(Looper.getMainLooper()).idle()
            controller.stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
            val prefs = PreferenceManager.getDefaultSharedPreferences(first)
            assertEquals(3, JSONObject(prefs.getString("state", "{}")!!).getJSONArray("handpieces").length())

            // the unit stays connected: the new screen still turns its value display and controls on
            val second = unit.startMain()
            assertTrue(second.findViewById<View>(R.id.slSpeed).isEnabled)
            with(second.state) {
                assertEquals(false, micEnabled)
                assertEquals(7, voiceCommandTimeout)
                assertEquals(2, currentHandpieceIndex)
                // Slot 3 keeps the 5000 picked from its first speed button.
                assertEquals(5000f, handpieces[2].speed)
                handpieces[0].run {
                    // The presets must read 5000 and 10000 by default, plus the 35000 that was
                    // set.
                    assertEquals(listOf<Any>("20:1", 0.3f, 0.05f, 30000f, listOf(5000f, 10000f, 35000f)),
                        listOf(name, maxCurrent, gearing, speed, speeds.toList()))
                }
            }
            assertEquals("20:1", second.findViewById<TextView>(R.id.lbHandpiece1).text.toString())
            // Slot 3 is 4:5 with gearing 1.25, so its 5000 shows as 6,250, written with a grouping
            // separator.
            assertEquals("6,250", second.findViewById<EditText>(R.id.lbSpeed).text.toString())

            // a state cut short: what it holds is loaded, the rest stays
            prefs.edit().putString("state", """{"micEnabled":false,"voiceCommandTimeout":9}""").commit()
            // This screen is read straight after setup, so the values come from loading alone.
            val third = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals(false, third.state.micEnabled)
            assertEquals(9, third.state.voiceCommandTimeout)
            // The keys missing from the state keep their defaults: slot index 0 and the types 4:1,
            // 1:1 and 4:5.
            assertEquals(0, third.state.currentHandpieceIndex)
            assertEquals(listOf("4:1", "1:1", "4:5"), third.state.handpieces.map { it.name })
        }
    }
}
