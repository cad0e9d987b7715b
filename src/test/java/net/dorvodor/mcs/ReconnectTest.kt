package net.dorvodor.mcs

import accessory.AccessoryHolder
import android.view.View
import app.device.SettingsControlUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 16: when the unit goes away the service closes its streams, and a unit attached again is reconnected. */
@RunWith(RobolectricTestRunner::class)
class ReconnectTest {
    @Test
    fun reconnectsAfterUnitReturns() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the value display listens only while it is shown
        fun displays() = SettingsControlUnit.getInstance(activity).listeners.count { it is ValueDisplayFragment }
        Mcs1().attach().use { old ->
            old.waitFor { activity.findViewById<View>(R.id.lbMotorSpeed) != null }
            old.close()
            old.waitFor { AccessoryHolder.usb!!.parcelDescriptor == null && activity.findViewById<View>(R.id.lbStatus) != null }
            assertEquals(0, displays())
        }
        Mcs1().attach().use { unit ->
            unit.waitFor { unit.received().count { it.length() == 0 } >= 10 && unit.received().any { it.has("requestedSpeed") } }
            unit.waitFor { activity.findViewById<View>(R.id.lbMotorSpeed) != null }
            assertEquals(1, displays())
        }
    }
}
