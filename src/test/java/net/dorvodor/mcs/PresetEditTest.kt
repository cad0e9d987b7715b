/*
 * Checks the long-press menu on the first speed preset while a simulated unit is attached. Preset
 * 3 first requests 20000 rpm, and Save then stores that speed in slot 0 of the current handpiece.
 * The button then shows the output speed, and Reset brings back the default. The steps must run in
 * this order, because each one relies on the speed the one before it left.
 */
package net.dorvodor.mcs

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.presets.SpeedPresets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: a long press on a preset opens Reset/Save; Save keeps the current speed in it, Reset restores the default. */
@RunWith(RobolectricTestRunner::class)
class PresetEditTest {
    @Test
    fun saveAndResetPreset() {
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            val preset1 = activity.findViewById<Button>(R.id.btnSpeed1)
            // Opens the menu by long press and clicks the entry with the given title; the list
            // assertion fails first unless the titles are exactly Reset then Save, so indexOf
            // never gives -1.
            fun choose(title: String) {
                assertTrue(preset1.performLongClick())
                assertTrue(activity.quickAction.b.isShowing)
                val rows = activity.quickAction.i.findViewById<ViewGroup>(R.id.quick_action_tracks)
                val entries = (0 until rows.childCount).map { rows.getChildAt(it) }
                val titles = entries.map { it.findViewById<TextView>(R.id.quick_action_title).text.toString() }
                assertEquals(listOf("Reset", "Save"), titles)
                entries[titles.indexOf(title)].performClick()
            }
            activity.findViewById<Button>(R.id.btnSpeed3).performClick()
            unit.waitFor { unit.received().lastOrNull { it.has("requestedSpeed") }?.getInt("requestedSpeed") == 20000 }
            choose("Save")
            assertEquals(20000f, activity.state.currentHandpiece.speeds[0])
            assertEquals("5000", preset1.text.toString()) // output speed at 4:1
            choose("Reset")
            assertEquals(SpeedPresets.defaultSpeeds()[0], activity.state.currentHandpiece.speeds[0])
            // At 4:1, the output 1250 matches a motor speed of 5000.
            assertEquals("1250", preset1.text.toString())
        }
    }
}
