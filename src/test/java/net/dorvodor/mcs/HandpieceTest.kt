/*
 * Exercises the three handpiece slots. It picks the third speed button in slot 1, then switches to
 * slot 2 and checks that the requested speed, speed labels and slider colour follow that slot. It
 * then long-presses slot 3 and picks the first type from the popup. Helper functions read the
 * newest requestedSpeed sent, the three speed labels and the colour filter on the slider's
 * progress layer.
 */
package net.dorvodor.mcs

import android.graphics.BlendModeColorFilter
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Job 6: a tap selects a handpiece slot (its speed, labels, slider colour); a long press replaces it from the menu of types. */
@RunWith(RobolectricTestRunner::class)
class HandpieceTest {
    @Test
    fun selectAndReplaceHandpiece() {
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            // lastOrNull takes the newest message and gives null until any requestedSpeed is sent.
            fun requested() = unit.received().lastOrNull { it.has("requestedSpeed") }?.getInt("requestedSpeed")
            fun labels() = listOf(R.id.btnSpeed1, R.id.btnSpeed2, R.id.btnSpeed3).map { activity.findViewById<Button>(it).text.toString() }
            // The nullable cast turns a progress layer without a filter into null instead of an
            // exception.
            fun colour() = ((activity.findViewById<SeekBar>(R.id.slSpeed).progressDrawable as LayerDrawable)
                .findDrawableByLayerId(android.R.id.progress).colorFilter as BlendModeColorFilter?)?.color
            activity.findViewById<View>(R.id.btnSpeed3).performClick() // slot 1 runs at 20000
            unit.waitFor { requested() == 20000 }
            // Slot 2 keeps its own 10000 instead of slot 1's new 20000, so speeds are held per
            // slot.
            activity.findViewById<View>(R.id.btnHandpiece2).performClick() // 1:1 keeps its own 10000
            unit.waitFor { requested() == 10000 }
            assertEquals(1, activity.state.currentHandpieceIndex)
            // A 1:1 slot labels the default presets 5000, 10000 and 20000 directly, with values
            // from 10000 written as k.
            assertEquals(listOf("5000", "10k", "20k"), labels())
            assertEquals(activity.getColor(R.color.hp_blue), colour())

            activity.findViewById<View>(R.id.btnHandpiece3).performLongClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            // The long press offers ten handpiece types.
            assertEquals(10, popup.menu.size())
            val item = popup.menu.getItem(0)
            assertEquals("20:1", item.title.toString())
            // The listener is invoked through the shadow, as a tap on the item would.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
            assertEquals("20:1", activity.findViewById<TextView>(R.id.lbHandpiece3).text.toString())
            assertEquals("20:1", activity.state.handpieces[2].name)
            assertEquals(2, activity.state.currentHandpieceIndex)
            // Replacing also selects slot 3, index 2. The 20:1 type shows the presets divided by
            // 20: 5000/20 = 250, then 500 and 1000.
            assertEquals(listOf("250", "500", "1000"), labels())
            assertEquals(activity.getColor(R.color.hp_green), colour())
        }
    }
}
