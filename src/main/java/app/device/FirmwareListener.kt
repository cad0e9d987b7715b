/*
 * Receives firmware upload progress, the switch to flashing after verification succeeds, and
 * verification or flashing errors.
 */
package app.device

interface FirmwareListener {
    /**
     * On firmware update progress.
     * @param percent Percentage of upgrade done.
     * @param message Information about current operation.
     */
    fun onProgress(percent: Int, message: String)

    /**
     * Fired when firmware verification has finished.
     * And start flashing operation.
     */
    fun onFlashing()

    /**
     * Fired when error occurred during firmware upgrade.
     * @param message Error description.
     */
    fun onError(message: String)
}
