package net.dorvodor.mcs

import app.device.ControlUnitListener

/**
 * The last entry of each enum, count, equals the number of real values. For example,
 * ControlSource.count.ordinal is 4.
 */
interface ControlState {
    enum class ControlSource {
        Manual, Max, ADC, Pressure, count
    }

    enum class SpeedMode {
        Manual, ADC, count
    }

    enum class PowerSource {
        Manual, ADC, Pressure, count
    }

    enum class OutputMode {
        Manual, GPIO, count
    }

    var pressure: Float
    val speed: Float
    val temperature: Float
    var mode: Int
    val status: Int
    val errorCode: Int
    val alarmState: Int
    var setpoint: Float
    val isEnabled: Boolean
    val isRunning: Boolean
    val powerSource: PowerSource
    var controlSource: ControlSource
    val isConnected: Boolean
    fun setOutputMode(mode: Int)
    val listeners: MutableList<ControlUnitListener>
    fun reset()
}
