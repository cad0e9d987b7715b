/*
 * Declares the state a control unit exposes: enums naming where speed limit, speed mode, power and
 * output come from, readable and writable settings, a direction setter, a reset, and a mutable
 * list of listeners that callers add to and remove from.
 */
package net.dorvodor.mcs

import app.device.ControlUnitListener

interface ControlState {
    /**
     * Each enum ends with count, whose ordinal equals the number of choices before it, for example
     * 4 here.
     */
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

    var fakePressure: Float
    val motorLedFadeIn: Float
    val motorLedTimeout: Float
    var motorLedEnabled: Int
    val driveMode: Int
    val reverse: Int
    val motorLedPolarity: Int
    var setpoint: Float
    val isSleeping: Boolean
    val isConnected: Boolean
    val speedSource: PowerSource
    var speedLimitSource: ControlSource
    val isPermissionTimedOut: Boolean
    fun setDirection(reverse: Int)
    val listeners: MutableList<ControlUnitListener>
    fun reset()
}
