/*
 * Dialog click handler that opens the firmware upgrade screen, whichever button was pressed.
 */
package app.device

import android.content.DialogInterface
import android.content.Intent
import net.dorvodor.mcs.FirmwareUpgradeActivity
import net.dorvodor.mcs.MainActivity

class FirmwareUpgradeClickListener(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        // Start firmware upgrade activity
        val intent = Intent(activity, FirmwareUpgradeActivity::class.java)
        activity.startActivity(intent)
        // Zero animation resources turn off the transition animation.
        activity.overridePendingTransition(0, 0)
    }
}
