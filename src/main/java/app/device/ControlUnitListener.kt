package app.device

/**
 * Told of each change SettingsControlUnit makes to a setting or to a state the unit reports.
 */
interface ControlUnitListener {
    fun onRequestedSpeedChanged()
    fun onConnectionChanged()
    fun onDriveModeChanged()
    fun onSleepingChanged()
    fun onReverseChanged()
    fun onMotorLedEnabledChanged()
    fun onMotorLedPolarityChanged()
    fun onStatusLedIntensityChanged()
    fun onMotorLedIntensityChanged()
    fun onMotorLedTimeoutChanged()
    fun onMotorLedFadeInChanged()
    fun onMotorLedFadeOutChanged()
    fun onFakePressureChanged()
    fun onSleepTimeoutChanged()
    fun onSpeedSourceChanged()
    fun onSpeedLimitSourceChanged()
    fun onLightIntensitySourceChanged()
    fun onReverseSourceChanged()
    fun onSwitchMotorByPressureChanged()
}
