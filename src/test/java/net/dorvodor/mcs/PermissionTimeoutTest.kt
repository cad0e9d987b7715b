/*
 * Attaches the unit without granting permission and checks MainActivity's status text. It first
 * reads connecting once a permission request is made, then please reconnect after the request time
 * is moved 31 seconds into the past.
 */
package net.dorvodor.mcs

import accessory.AccessoryHolder
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 1 (start): "connecting" while the unit is not open; "please reconnect" once a permission request has waited over 30 s. */
@RunWith(RobolectricTestRunner::class)
class PermissionTimeoutTest {
    @Test
    fun connectingThenPleaseReconnect() {
        Mcs1().attach(grant = false).use { unit ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The safe calls give null if the status view is absent.
            fun status() = activity.findViewById<TextView>(R.id.lbStatus)?.text?.toString()
            // A permissionRequestTime above zero shows that a request has been made.
            unit.waitFor { AccessoryHolder.usb!!.permissionRequestTime > 0 }
            assertEquals(activity.getString(R.string.connecting), status())
            // Moving the timestamp back 31000 ms crosses the 30 s limit without waiting.
            AccessoryHolder.usb!!.permissionRequestTime -= 31000
            unit.waitFor { status() == activity.getString(R.string.please_reconnect) }
        }
    }
}
