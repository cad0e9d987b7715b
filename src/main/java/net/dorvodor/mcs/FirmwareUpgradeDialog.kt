/*
 * Runnable that, unless the activity is already destroyed, builds and shows an upgrade prompt
 * whose one button is handled by FirmwareUpgradeClickListener, and stores it in the activity's
 * dialog field.
 */
package net.dorvodor.mcs

import androidx.appcompat.app.AlertDialog
import app.device.FirmwareUpgradeClickListener

internal class FirmwareUpgradeDialog(private val owner: MainActivity) : Runnable {

    override fun run() {
        if (!owner.isDestroyed) {
            val dialog = AlertDialog.Builder(owner)

            dialog.setTitle(R.string.firmware_upgrade_title)
            dialog.setMessage(R.string.firmware_upgrade_message)
            dialog.setPositiveButton(R.string.firmware_upgrade_button,
                FirmwareUpgradeClickListener(owner)
            )
            // Back presses and outside taps do not dismiss it, so the button is the user's way
            // out.
            dialog.setCancelable(false)

            owner.dialog = dialog.create()
            owner.dialog!!.show()
        }
    }

}
