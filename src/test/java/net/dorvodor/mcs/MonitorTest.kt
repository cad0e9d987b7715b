/*
 * Opens Monitor over a connected MainActivity after setting busVoltage to 23.5, then checks that
 * its keys and values line up by line. It then destroys one Monitor through the lifecycle and
 * checks that its id -100 polling stops. Finally it presses Back on a second Monitor, which must
 * finish, and the unit must then get at least ten more empty warm-up messages.
 */
package net.dorvodor.mcs

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 14: the Monitor asks the unit's values (id -100) and lists keys beside values; Back releases the link and closes. */
@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    @Test
    fun monitorListsValuesAndBackReleasesLink() {
        Mcs1().attach().use { unit ->
            val main = unit.startMain()
            unit.set("""{"busVoltage":23.5}""")
            val controller = Robolectric.buildActivity(Monitor::class.java).setup()
            val monitor = controller.get()
            val labels = monitor.findViewById<TextView>(R.id.lbLabels)
            unit.waitFor(5000) { labels.text.isNotEmpty() }
            // The id -100 request must ask for more than ten keys.
            assertTrue(unit.received().any { it.optInt("id") == -100 && it.getJSONArray("get").length() > 10 })
            val keys = labels.text.lines()
            val values = monitor.findViewById<TextView>(R.id.lbData).text.lines()
            assertFalse("id" in keys)
            // Keys and values are paired by line index, so the two lists must be the same length.
            assertEquals(keys.size, values.size)
            assertEquals("23.5", values[keys.indexOf("busVoltage")])

            // a Monitor destroyed without Back (the system closing it) asks nothing more
            controller.pause().stop().destroy()
            // The short pause lets a request already under way arrive before counting. The count
            // must then stay unchanged for 2.5 seconds.
            Thread.sleep(300)
            fun polls() = unit.received().count { it.optInt("id") == -100 }
            val polled = polls()
            Thread.sleep(2500)
            assertEquals(polled, polls())

            val second = Robolectric.buildActivity(Monitor::class.java).setup().get()
            // This counts warm-ups before Back so that only new ones are measured afterward.
            val warmUps = unit.received().count { it.length() == 0 }
            second.onBackPressed()
            assertTrue(second.isFinishing)
            unit.waitFor { unit.received().count { it.length() == 0 } >= warmUps + 10 }
        }
    }
}
