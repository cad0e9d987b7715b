package accessory

import android.content.Context
import app.device.FirmwareAccessoryService

/**
 * Holds the app's one link to the control unit, made on the first initialize.
 */
object AccessoryHolder {
    var usb: FirmwareAccessoryService? = null
        private set

    fun initialize(context: Context) {
        if (usb == null) usb = FirmwareAccessoryService(context.applicationContext)
    }
}
