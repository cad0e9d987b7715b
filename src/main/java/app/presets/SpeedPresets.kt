package app.presets

object SpeedPresets {
    /**
     * A fresh array of motor speeds, one per preset button.
     */
    fun defaultSpeeds(): Array<Float> = arrayOf(5000f, 10000f, 20000f)
}
