/*
 * Runnable that copies the latest control unit readings into the value display fragment's labels
 * and drives an over-current warning icon and looping sound. Each run reads drive mode, current,
 * pressure, speed and voltage from the fragment's control unit and formats them. Pressure is shown
 * in psi when the fragment's unit flag is set. The warning sound's stream id is shared with the
 * fragment, so the sound starts once when a limit is exceeded and stops when both currents fall
 * back under their limits.
 */
package app.device

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import net.dorvodor.mcs.R
import net.dorvodor.mcs.ValueDisplayFragment

class DisplayUpdater(val fragment: ValueDisplayFragment) : Runnable {
    override fun run() {

        // An update posted before the unit went away can run after the fragment's view is gone.
        val view = fragment.view ?: return
        val device = fragment.controlUnit
        val motorState = device.driveMode

        // When driveMode is 0 the current and speed labels show 0, whatever the unit reports.
        view.findViewById<TextView>(R.id.lbMotorCurrent2).text =
            "%.0f mA".format(if (motorState == 0) 0f else device.motorCurrent)
        val pressure = device.measuredPressure
        if (fragment.pressureUnitFlag)
            // Bar is converted with a factor of 14.5, so 2.0 bar is shown as "29.0 psi".
            view.findViewById<TextView>(R.id.lbPressure2).text = "%.1f psi".format(pressure * 14.5f)
        else
            view.findViewById<TextView>(R.id.lbPressure2).text = "%.2f bar".format(pressure)
        view.findViewById<TextView>(R.id.lbMotorSpeed).text =
            "%.0f rpm".format(if (motorState == 0) 0f else device.motorSpeed)
        view.findViewById<TextView>(R.id.lbVoltage).text = "%.1f V".format(device.busVoltage)

        //Temperature warning display
        val peakCurrent = device.peakCurrent
        val continuousCurrent = device.continuousCurrent
        val temp = view.findViewById<ImageView>(R.id.imgTempWarning)
        if (peakCurrent > device.peakCurrentLimit || continuousCurrent > device.continuousCurrentLimit) {
            temp.visibility = View.VISIBLE
            // The null check keeps a single looping stream, because a loop count of -1 repeats the
            // sound until it is stopped.
            if (fragment.warningStreamId == null)
                    fragment.warningStreamId =
                    fragment.soundPool?.play(fragment.warningSoundId, 1f, 1f, 0, -1, 1f)
        } else {
            temp.visibility = View.GONE
            // Clearing the id after stopping lets the next over-limit reading start the sound
            // again.
            fragment.warningStreamId?.let { fragment.soundPool?.stop(it); fragment.warningStreamId = null}
        }
    }

}
