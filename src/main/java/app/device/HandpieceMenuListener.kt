/*
 * Puts a copy of the template chosen in a popup menu into a fixed handpiece slot, then notifies
 * observers and selects that slot.
 */
package app.device

import android.view.MenuItem
import android.widget.PopupMenu
import net.dorvodor.mcs.MainActivity

/**
 * Handle menu item click
 */
class HandpieceMenuListener(
    private val activity: MainActivity,
    menu: PopupMenu,
    private val handpieceIndex: Int
) : PopupMenu.OnMenuItemClickListener {
    /**
     * The item id indexes Handpiece.availableHandpieces, so menu ids must run from 0 to its last
     * index.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Play sound
        activity.playSample(3)

        // Obtain application state
        val appState = activity.state

        // Assign the corresponding handpiece to index
        appState.handpieces[handpieceIndex] = Handpiece.availableHandpieces[item.itemId].copy()

        // Notify observers
        for (observer in appState.observers) {
            // Observers hear of the change before the slot is selected.
            observer.onHandpieceChanged(handpieceIndex)
        }

        // Select the handpiece
        activity.state.currentHandpieceIndex = this.handpieceIndex

        return false
    }
}
