/*
 * Screen that starts a firmware upgrade over the USB accessory and reports progress until flashing
 * begins or an error occurs. onCreate registers this activity as the connection's firmware
 * listener, pauses control unit polling and sends two JSON requests. Listener callbacks update the
 * message and progress bar on the UI thread. Flashing or an error closes the screen with no
 * transition. onDestroy unregisters the listener.
 */
package net.dorvodor.mcs

import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.device.FirmwareListener
import app.device.SettingsControlUnit
import accessory.AccessoryHolder

class FirmwareUpgradeActivity : AppCompatActivity(), FirmwareListener {

    override fun onProgress(progress: Int, message: String) {
        // Callbacks may come from the connection's thread, so view changes are posted to the UI
        // thread.
        runOnUiThread {
            findViewById<TextView>(R.id.lbMessage).text = message
            findViewById<ProgressBar>(R.id.progressBar).run {
                // The bar switches from indeterminate to determinate at the first progress report.
                isIndeterminate = false
                setProgress(progress)
            }
        }
    }

    override fun onFlashing() {
        runOnUiThread {
            findViewById<TextView>(R.id.lbMessage).text = getString(R.string.flashing_firmware)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_upgrade)

        // The listener is set before any request is sent, so early replies and the first progress
        // message reach this screen.
        AccessoryHolder.let { connection ->
            connection.usb?.firmwareListener=this
            SettingsControlUnit.getInstance(this).pollingPaused=true
            connection.usb?.apply {
                firmwareListener?.onProgress(0, "Starting firmware upgrade...")
                Log.i("mcs","Firmware flashing request sent...")
                sendJson("{\"bin_addr\":0}")
                // The reply to this bin_addr query is tagged with id -10001.
                sendJson("{\"id\":%d, \"get\":[\"bin_addr\"]}".format(-10001))
            }
        }
    }

    override fun onDestroy() {
        // Clearing the listener stops the connection from calling back into a destroyed activity.
        AccessoryHolder.usb?.firmwareListener = null
        super.onDestroy()
    }

    override fun onError(message: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.lbMessage).text = message
            finish()
            overridePendingTransition(0, 0)
        }
    }
}
