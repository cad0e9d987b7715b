/*
 * Holds the handpiece list, the selected handpiece index, the microphone flag and the voice
 * timeout. The index and microphone flag are backed by observable delegates that notify every
 * registered HandpieceListener after each assignment. A microphone change calls onReset and an
 * index change calls onRefresh. currentHandpiece reads the list at the current index, so the index
 * must stay within the list.
 */
package app.device

import android.util.Log
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class HandpieceState {

    /**
     * Transient keeps the listener list out of Java serialization of this state.
     */
    @Transient
    var observers = ArrayList<HandpieceListener>()

    var maxHandpieces = 5

    private val micEnabledDelegate = MicEnabledObserver(true, this)

    var micEnabled by micEnabledDelegate

    var handpieces = arrayListOf(
        Handpiece(4f, 1f),
        Handpiece(1f, 1f),
        Handpiece(4f, 5f),
    )

    /**
     * Seconds the voice overlay waits for a command.
     */
    var voiceCommandTimeout = 5

    private val handpieceIndexDelegate = HandpieceIndexObserver(0, this)
    var currentHandpieceIndex by handpieceIndexDelegate

    val currentHandpiece: Handpiece get() = handpieces[currentHandpieceIndex]
    
    /**
     * afterChange runs on every assignment, even when the new value equals the old one.
     */
    class MicEnabledObserver(initialValue: Boolean, var owner: HandpieceState) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            for (listener in this.owner.observers)
                listener.onReset()
        }
    }

    class HandpieceIndexObserver(initialValue: Int, var owner: HandpieceState) : ObservableProperty<Int>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
            // The owner's property already holds the new value here, so the log shows the value
            // after the change.
            Log.i("mcs", "currentHandpieceIndex changed: %d".format(owner.currentHandpieceIndex))
            for (listener in this.owner.observers)
                listener.onRefresh()
        }
    }
}
