/*
 * Checks that the three preset buttons and typed text set the requested motor speed. That speed
 * must reach the simulated unit and prefs, and the field must show the output speed. tints walks a
 * button's background to find its tint colours, so the selected preset can be told by colour.
 * Typed values are output speeds and are clamped to the allowed range; empty or unreadable input
 * leaves the last speed in place.
 */
package net.dorvodor.mcs

import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.LayerDrawable
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.google.android.material.shape.MaterialShapeDrawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4: preset buttons and the typed output speed set the requested speed (clamped): sent, stored, shown, preset highlighted. */
@RunWith(RobolectricTestRunner::class)
class SpeedTest {
    /**
     * Collects the default tint colours in a drawable tree, going into every layer of a
     * LayerDrawable and through wrappers; any other drawable adds nothing.
     */
    private fun tints(d: Drawable?): List<Int> = when (d) {
        is MaterialShapeDrawable -> listOfNotNull(d.tintList?.defaultColor)
        is LayerDrawable -> (0 until d.numberOfLayers).flatMap { tints(d.getDrawable(it)) }
        is DrawableWrapper -> tints(d.drawable)
        else -> emptyList()
    }

    @Test
    fun presetsAndTypedSpeedSetTheRequestedSpeed() {
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val lbSpeed = activity.findViewById<EditText>(R.id.lbSpeed)
            fun expect(motor: Int, shown: String) {
                unit.waitFor { unit.received().lastOrNull { it.has("requestedSpeed") }?.getInt("requestedSpeed") == motor }
                assertEquals(motor.toFloat(), prefs.getFloat("requestedSpeed", 0f))
                assertEquals(shown, lbSpeed.text.toString())
            }
            val buttons = listOf(R.id.btnSpeed1, R.id.btnSpeed2, R.id.btnSpeed3).map { activity.findViewById<Button>(it) }
            buttons[2].performClick()
            expect(20000, "5,000") // slot 1 is 4:1, gearing 0.25
            val blue = 0xFF03A9F4.toInt()
            val grey = 0xFFAEAEAE.toInt()
            // first throws if a button has neither colour, so every button must carry one of the
            // two tints.
            assertEquals(listOf(grey, grey, blue), buttons.map { b -> tints(b.background).first { it == blue || it == grey } })

            fun type(text: String) {
                lbSpeed.requestFocus()
                lbSpeed.setText(text)
                lbSpeed.onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
            type("3,000")
            expect(12000, "3,000")
            type("20000")
            expect(40000, "10,000")
            // 100 is below the lowest output and is raised to 250, motor speed 1000.
            type("100")
            expect(1000, "250")
            type("")
            expect(1000, "250")
            type("fast")
            assertEquals(1000f, activity.getControlUnit().setpoint)
            assertEquals(1000f, prefs.getFloat("requestedSpeed", 0f))
        }
    }
}
