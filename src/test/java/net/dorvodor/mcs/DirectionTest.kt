/*
 * Stores reverse as 1, then checks the value reaches the unit on connect and shows the reverse
 * label. It then clicks the direction button twice. Each click must send the flipped value, store
 * it under "reverse", and swap the button's animated icon and its label.
 */
package net.dorvodor.mcs

import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 7: the direction button flips reverse; sent, stored, icon and label follow. */
@RunWith(RobolectricTestRunner::class)
class DirectionTest {
    @Test
    fun directionButtonFlipsReverse() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // a reverse stored by an earlier run comes back on start and reaches the unit
        prefs.edit().putInt("reverse", 1).commit()
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            val button = activity.findViewById<ImageButton>(R.id.btnDirection)
            val label = activity.findViewById<TextView>(R.id.lbDirection)
            unit.waitFor { unit.received().any { it.toString() == """{"reverse":1}""" } }
            assertEquals(activity.getString(R.string.direction_rev), label.text.toString())
            // The order matters: starting from 1, the first click gives 0 with the forward label,
            // and the second gives 1 again.
            for ((reverse, icon, text) in listOf(Triple(0, R.drawable.ic_anim_rev_fwd, R.string.direction_fwd),
                    Triple(1, R.drawable.ic_anim_fwd_rev, R.string.direction_rev))) {
                // Only messages after this point count, so the {"reverse":1} sent on connect can't
                // satisfy the second round.
                val before = unit.received().size
                button.performClick()
                unit.waitFor { unit.received().drop(before).any { it.toString() == """{"reverse":$reverse}""" } }
                // The -1 default makes a missing key fail instead of passing as 0.
                assertEquals(reverse, prefs.getInt("reverse", -1))
                // createdFromResId names the drawable resource the button was given.
                assertEquals(icon, shadowOf(button.drawable).createdFromResId)
                assertEquals(activity.getString(text), label.text.toString())
            }
        }
    }
}
