/*
 * Debug screen that asks the USB accessory once a second for a fixed list of values and shows the
 * reply. PollTask sends each request with id -100 from a timer thread. JsonKeyValueHandler is
 * registered for that id, builds one string of keys and one of matching values, and posts them to
 * LabelDataUpdater on the UI thread. Going back closes the streams and cancels the timer.
 * Destroying the screen also cancels the timer.
 */
package net.dorvodor.mcs

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import accessory.AccessoryHolder
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class Monitor : AppCompatActivity() {

    private val updateTimer = Timer("updateTimer")

    override fun onBackPressed() {
        AccessoryHolder.usb?.closeStreams()
        updateTimer.cancel()
        // purge drops the cancelled task from the timer's queue.
        updateTimer.purge()
        finish()
    }

    override fun onDestroy() {
        updateTimer.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.monitor)

        // The first poll runs after one second, and later polls run every second at a fixed rate.
        updateTimer.scheduleAtFixedRate(
            PollTask(),
            1000,
            1000
        )

        // The id -100 matches the id in PollTask's request, so each reply reaches this handler.
        AccessoryHolder.usb?.addCommandCallback(-100, JsonKeyValueHandler())
    }

    inner class JsonKeyValueHandler() : (JSONObject) -> Unit {
        override fun invoke(data: JSONObject) {
            var keys = ""
            var values = ""
            for (k in data.keys()) {
                // The id field only echoes the request tag, so it is left out of the listing.
                if (k=="id") continue
                keys = "$keys$k${System.lineSeparator()}"
                values = "$values${data.get(k).toString()}${System.lineSeparator()}"
            }
            // The callback may arrive off the main thread, so the label update is posted with
            // runOnUiThread.
            runOnUiThread(LabelDataUpdater(this@Monitor, keys, values))
        }
    }

    class PollTask: TimerTask() {
        override fun run() {
            AccessoryHolder.usb?.apply {
                sendJson("{\"id\":-100,\"get\":[\"requestedSpeed\",\"gain\",\"gainLimit\",\"motorLedIntensity\",\"statusLedIntensity\",\"motorLedIntensity\",\"pressure\",\"motorSpeed\",\"motorCurrent\",\"continuousCurrent\",\"peakCurrent\",\"maxCurrent\",\"busVoltage\",\"driveMode\",\"temperature\",\"speedCV\",\"directionCV\",\"lightIntensityCV\",\"muxCV\"]}")
            }
        }
    }
}
