/*
 * Observer for handpiece resets, single-handpiece changes and refreshes.
 */
package app.device

/**
 * Interface that listens to handpiece changes
 */
interface HandpieceListener {
    fun onReset()

    /**
     * @param handpieceIndex Index of handpiece that changed
     */
    fun onHandpieceChanged(handpieceIndex: Int)

    fun onRefresh()
}
