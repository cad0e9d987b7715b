package net.dorvodor.mcs

import accessory.AccessoryHolder
import android.view.View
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
        Mcs1().attach().use { old ->
            old.waitFor { activity.findViewById<View>(R.id.lbMotorSpeed) != null }
            old.close()
            old.waitFor { AccessoryHolder.usb!!.parcelDescriptor == null && activity.findViewById<View>(R.id.lbStatus) != null }
        }
        Mcs1().attach().use { unit ->
            unit.waitFor { unit.received().count { it.length() == 0 } >= 10 && unit.received().any { it.has("requestedSpeed") } }
        }
    }
}
