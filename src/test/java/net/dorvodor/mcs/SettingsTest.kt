/*
 * Drives the settings screen while a simulated unit is attached. A fade-in stored before start
 * must reach the unit and appear in its label, and each slider move must be stored, sent and
 * shown. The bar button switches the pressure unit shown on the main screen, and Up points to
 * MainActivity. Monitor appears only once the app is debuggable. MainActivity is paused while
 * settings runs and resumed before the pressure check.
 */
package net.dorvodor.mcs

import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/** Job 13: the settings screen stores, sends and shows its settings; psi/bar, Monitor, Up; settings come back from prefs. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsScreen() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes at once, so the value is in prefs before MainActivity starts and sends its
        // settings.
        prefs.edit().putFloat("motorLedFadeIn", 0.9f).commit()
        Mcs1().attach().use { unit ->
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            unit.waitFor { main.get().findViewById<View>(R.id.lbMotorSpeed) != null }
            assertTrue(unit.received().any { it.optDouble("motorLedFadeIn") == 0.9 })
            main.pause()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            fun text(id: Int) = settings.findViewById<TextView>(id).text.toString()
            assertEquals("0.9s", text(R.id.lbMotorLedFadeInValue))
            assertEquals(View.GONE, settings.findViewById<View>(R.id.btnMonitor).visibility)
            // Presses the bar before changing progress, as a drag would, then checks the stored
            // float, the sent value and the label text. key and sent differ only for the LED
            // timeout, which is stored as motorLedTimeout but sent as motorLedFadeOutDelay.
            fun slide(slider: Int, progress: Int, key: String, sent: String, label: Int, value: Double, shown: String) {
                settings.findViewById<SeekBar>(slider).apply { isPressed = true; this.progress = progress }
                assertEquals(value, prefs.getFloat(key, -1f).toDouble(), 0.01)
                unit.waitFor { unit.received().any { abs(it.optDouble(sent) - value) < 0.01 } }
                assertEquals(shown, text(label))
            }
            // Progress 136 gives 125.48 s, shown as 2m 5s with the fraction dropped.
            slide(R.id.sbSleepTimeout, 136, "sleepTimeout", "sleepTimeout", R.id.lbSleepTimeoutValue, 125.48, "2m 5s")
            slide(R.id.sbStatusLedIntensity, 250, "statusLedIntensity", "statusLedIntensity", R.id.lbStatusLedIntensityValue, 0.25, "25%")
            slide(R.id.sbMotorLedIntensity, 600, "motorLedIntensity", "motorLedIntensity", R.id.lbMotorLedIntensityValue, 0.6, "60%")
            slide(R.id.sbMotorLedFadeIn, 500, "motorLedFadeIn", "motorLedFadeIn", R.id.lbMotorLedFadeInValue, 0.5, "0.5s")
            slide(R.id.sbMotorLedFadeOut, 700, "motorLedFadeOut", "motorLedFadeOut", R.id.lbMotorLedFadeOutValue, 0.98, "1.0s")
            slide(R.id.sbMotorLedTimeout, 400, "motorLedTimeout", "motorLedFadeOutDelay", R.id.lbMotorLedTimeoutValue, 4.8, "4.8s")
            // the other forms of the sleep timeout label (45 s is below the slider's 60 s minimum)
            slide(R.id.sbSleepTimeout, 440, "sleepTimeout", "sleepTimeout", R.id.lbSleepTimeoutValue, 745.34, "12m")
            // Progress 1000 gives 3600 s, which takes the hours form even with zero minutes.
            slide(R.id.sbSleepTimeout, 1000, "sleepTimeout", "sleepTimeout", R.id.lbSleepTimeoutValue, 3600.0, "1h 0m")
            settings.findViewById<View>(R.id.btnBar).performClick()
            assertEquals(1, prefs.getInt("pressureDisplayMode", 0))
            // Up is handled (AppCompat navigates up to the manifest's parent; Robolectric keeps no task to return through)
            assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home))
            assertEquals(MainActivity::class.java.name, settings.supportParentActivityIntent?.component?.className)
            main.resume()
            unit.set("""{"pressure":2}""")
            unit.waitFor { main.get().findViewById<TextView>(R.id.lbPressure2).text.toString() == "2.00 bar" }
            // Marking the shared application debuggable makes a newly built settings activity show
            // Monitor; the first instance, built before this, kept it gone.
            app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            val debug = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            val monitor = debug.findViewById<View>(R.id.btnMonitor)
            assertEquals(View.VISIBLE, monitor.visibility)
            shadowOf(debug).clearNextStartedActivities()
            monitor.performClick()
            assertEquals(Monitor::class.java.name, shadowOf(debug).nextStartedActivity.component?.className)
        }
    }
}
