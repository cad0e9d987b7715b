/*
 * Keeps a single store of motor-unit settings and live readings, and keeps it in step with a USB
 * accessory reached through AccessoryHolder. Each setting is an observed property: a real change
 * is saved to SharedPreferences, sent to the unit as a one-key JSON object and passed to every
 * listener. After construction, reset() loads the saved values, registers reply callbacks for ids
 * 1 and 2, and starts a 200 ms timer. Each timer tick updates the connection and
 * permission-timeout flags and, while connected, asks for telemetry. When the connection flag
 * turns true, the whole configuration is sent again.
 */
package app.device

import accessory.AccessoryHolder
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import net.dorvodor.mcs.ControlState
import java.util.concurrent.CopyOnWriteArrayList
import java.util.Timer
import java.util.TimerTask
import kotlin.properties.Delegates

/**
 * Implements ControlState. The property delegates hold the state, and the override members mostly
 * forward to them, so reads and writes from callers pass through the same observers.
 */
class SettingsControlUnit(context: Context) : ControlState {

    /**
     * Starts at -1 so that the first reset() always counts as a change and the loaded speed gets
     * saved, sent and announced.
     */
    private var requestedSpeed = -1f
        set(value) {
            Log.i("mcs", "requestedSpeed set: %.2f".format(requestedSpeed))
            // The equality check runs before clamping. Assigning 50_000 twice stores 40_000 the
            // first time, and the second call clamps and compares again with the same result.
            if (field == value) return
            field = value.coerceIn(1_000f, 40_000f)
            // commit() writes synchronously on the calling thread. That is the polling thread for
            // connection pushes and the caller's thread for user changes.
            prefs.edit().run {
                putFloat("requestedSpeed", field)
                commit()
            }
            // %.0f rounds to a whole number, so 12345.6 is sent as {"requestedSpeed":12346}.
            AccessoryHolder.usb?.sendJson("""{"requestedSpeed":%.0f}""".format(field))
            listeners.forEach { it.onRequestedSpeedChanged() }
        }
    /**
     * The limits are filled only by the id 1 reply callback registered in reset(). They stay 0
     * until that reply arrives.
     */
    var continuousCurrentLimit = 0f
        private set
    var peakCurrentLimit = 0f
        private set
    /**
     * The timer clears this after the first limits request sent while connected. Nothing shown
     * sets it again, so later reconnects do not ask for the limits again.
     */
    private var limitsRequestPending = true

    /**
     * This and the readings below are written only by the id 2 reply callback and are read-only
     * from outside.
     */
    var motorCurrent = 0f
        private set
    var measuredPressure = 0f
        private set
    var motorSpeed = 0f
        private set
    var busVoltage = 0f
        private set
    var continuousCurrent = 0f
        private set
    var peakCurrent = 0f
        private set
    /**
     * While true, each tick does nothing at all. The connection, timeout and telemetry values keep
     * their last state until polling resumes.
     */
    var pollingPaused = false

    /**
     * Fires when the polling timer changes it, so listeners run on the "updateTimer" thread.
     * isConnected reads this property, so inside the observer it already holds the new value.
     */
    var connectedState: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            listeners.forEach { it.onConnectionChanged() }
            Log.i("mcs", if (connectedState) "connected" else "not connected")
            // Sending happens only on the transition to true. A connection that stays up does not
            // resend the configuration each tick.
            if (isConnected) {
                // push the whole configuration to the freshly connected unit
                AccessoryHolder.usb?.sendJson("""{"requestedSpeed":%.0f}""".format(requestedSpeed))
                AccessoryHolder.usb?.sendJson("""{"reverse":%d}""".format(reverse))
                AccessoryHolder.usb?.sendJson("""{"motorLedEnabled":%d}""".format(motorLedEnabled))
                AccessoryHolder.usb?.sendJson("""{"motorLedPolarity":%d}""".format(motorLedPolarity))
                AccessoryHolder.usb?.sendJson("""{"statusLedIntensity":%.2f}""".format(statusLedIntensityState))
                AccessoryHolder.usb?.sendJson("""{"motorLedIntensity":%.2f}""".format(motorLedIntensityState))
                // The timeout setting goes out under the key motorLedFadeOutDelay, the same key
                // its observer uses.
                AccessoryHolder.usb?.sendJson("""{"motorLedFadeOutDelay":%.2f}""".format(motorLedTimeout))
                AccessoryHolder.usb?.sendJson("""{"motorLedFadeIn":%.2f}""".format(motorLedFadeIn))
                AccessoryHolder.usb?.sendJson("""{"motorLedFadeOut":%.2f}""".format(motorLedFadeOutState))
                AccessoryHolder.usb?.sendJson("""{"fakePressure":%.2f}""".format(fakePressureState))
                AccessoryHolder.usb?.sendJson("""{"sleepTimeout":%.2f}""".format(sleepTimeoutState))
                // Enum sources are sent by ordinal, so reordering the constants of these
                // ControlState enums changes what the unit receives.
                AccessoryHolder.usb?.sendJson("""{"speedSource":%d}""".format(speedSourceState.ordinal))
                AccessoryHolder.usb?.sendJson("""{"speedLimitSource":%d}""".format(speedLimitSource.ordinal))
                AccessoryHolder.usb?.sendJson("""{"lightIntensitySource":%d}""".format(lightIntensitySourceState.ordinal))
                AccessoryHolder.usb?.sendJson("""{"reverseSource":%d}""".format(reverseSourceState.ordinal))
                AccessoryHolder.usb?.sendJson("""{"switchMotorByPressure":%d}""".format(switchMotorByPressureState))
            }
        }
    }
    /**
     * A timeout change reuses onConnectionChanged, so listeners must read both isConnected and
     * isPermissionTimedOut in that callback.
     */
    var permissionTimeoutState: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) listeners.forEach { it.onConnectionChanged() }
    }
    /**
     * Driven only by telemetry, so it is neither saved nor sent back to the unit.
     */
    var driveModeState: Int by Delegates.observable(0) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            Log.i("mcs", "driveMode: %d".format(driveMode))
            listeners.forEach { it.onDriveModeChanged() }
        }
    }
    var sleepingState: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            Log.i("mcs", if (isSleeping) "isSleeping" else "not sleeping")
            listeners.forEach { it.onSleepingChanged() }
        }
    }
    /**
     * Each saved setting follows the same order: save, log, send, notify. That happens only when
     * the value differs, so assigning the current value does nothing.
     */
    var reverseState: Int by Delegates.observable(0) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prefs.edit().run {
                putInt("reverse", newValue)
                commit()
            }
            Log.i("mcs", "reverse:%d".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"reverse":%d}""".format(newValue))
            listeners.forEach { it.onReverseChanged() }
        }
    }
    var motorLedEnabledState: Int by Delegates.observable(1) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prefs.edit().run {
                putInt("motorLedEnabled", newValue)
                commit()
            }
            Log.i("mcs", "motorLedEnabled:%d".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"motorLedEnabled":%d}""".format(newValue))
            listeners.forEach { it.onMotorLedEnabledChanged() }
        }
    }
    var motorLedPolarityState: Int by Delegates.observable(1) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prefs.edit().run {
                putInt("motorLedPolarity", newValue)
                commit()
            }
            Log.i("mcs", "motorLedPolarity:%d".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"motorLedPolarity":%d}""".format(newValue))
            listeners.forEach { it.onMotorLedPolarityChanged() }
        }
    }
    var statusLedIntensityState: Float by Delegates.observable(0.5f) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prefs.edit().run {
                putFloat("statusLedIntensity", newValue)
                commit()
            }
            Log.i("mcs", "statusLedIntensity:%.2f".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"statusLedIntensity":%.2f}""".format(newValue))
            listeners.forEach { it.onStatusLedIntensityChanged() }
        }
    }
    var motorLedIntensityState: Float by Delegates.observable(0.8f) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prefs.edit().run {
                putFloat("motorLedIntensity", newValue)
                commit()
            }
            Log.i("mcs", "motorLedIntensity:%.2f".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"motorLedIntensity":%.2f}""".format(newValue))
            listeners.forEach { it.onMotorLedIntensityChanged() }
        }
    }
    /**
     * Saved under motorLedTimeout but sent as motorLedFadeOutDelay.
     */
    var motorLedTimeoutState: Float by Delegates.observable(13f) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prefs.edit().run {
                putFloat("motorLedTimeout", newValue)
                commit()
            }
            Log.i("mcs", "motorLedTimeout:%.2f".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"motorLedFadeOutDelay":%.2f}""".format(newValue))
            listeners.forEach { it.onMotorLedTimeoutChanged() }
        }
    }
    var motorLedFadeInState: Float by Delegates.observable(0.3f) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prefs.edit().run {
                putFloat("motorLedFadeIn", newValue)
                commit()
            }
            Log.i("mcs", "motorLedFadeIn:%.2f".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"motorLedFadeIn":%.2f}""".format(newValue))
            listeners.forEach { it.onMotorLedFadeInChanged() }
        }
    }
    var motorLedFadeOutState: Float by Delegates.observable(1.3f) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prefs.edit().run {
                putFloat("motorLedFadeOut", newValue)
                commit()
            }
            Log.i("mcs", "motorLedFadeOut:%.2f".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"motorLedFadeOut":%.2f}""".format(newValue))
            listeners.forEach { it.onMotorLedFadeOutChanged() }
        }
    }
    var fakePressureState: Float by Delegates.observable(0f) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prefs.edit().run {
                putFloat("fakePressure", newValue)
                commit()
            }
            Log.i("mcs", "fakePressure:%.2f".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"fakePressure":%.2f}""".format(newValue))
            listeners.forEach { it.onFakePressureChanged() }
        }
    }
    /**
     * The delegate starts at -1, but reset() falls back to 1800 (30 × 60) when nothing is saved.
     */
    var sleepTimeoutState: Float by Delegates.observable(-1f) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prefs.edit().run {
                putFloat("sleepTimeout", newValue)
                commit()
            }
            Log.i("mcs", "sleepTimeout:%.2f".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"sleepTimeout":%.2f}""".format(newValue))
            listeners.forEach { it.onSleepTimeoutChanged() }
        }
    }
    /**
     * The source settings are only sent and announced, never saved. reset() puts them back to
     * fixed values each time.
     */
    var speedSourceState: ControlState.PowerSource by Delegates.observable(ControlState.PowerSource.Manual) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            Log.i("mcs", "speedSource:%d".format(newValue.ordinal))
            AccessoryHolder.usb?.sendJson("""{"speedSource":%d}""".format(newValue.ordinal))
            listeners.forEach { it.onSpeedSourceChanged() }
        }
    }
    var speedLimitSourceState: ControlState.ControlSource by Delegates.observable(ControlState.ControlSource.Max) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            Log.i("mcs", "speedLimitSource:%d".format(newValue.ordinal))
            AccessoryHolder.usb?.sendJson("""{"speedLimitSource":%d}""".format(newValue.ordinal))
            listeners.forEach { it.onSpeedLimitSourceChanged() }
        }
    }
    var lightIntensitySourceState: ControlState.SpeedMode by Delegates.observable(ControlState.SpeedMode.Manual) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            Log.i("mcs", "lightIntensitySource:%d".format(newValue.ordinal))
            AccessoryHolder.usb?.sendJson("""{"lightIntensitySource":%d}""".format(newValue.ordinal))
            listeners.forEach { it.onLightIntensitySourceChanged() }
        }
    }
    var reverseSourceState: ControlState.OutputMode by Delegates.observable(ControlState.OutputMode.GPIO) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            Log.i("mcs", "reverseSource:%d".format(newValue.ordinal))
            AccessoryHolder.usb?.sendJson("""{"reverseSource":%d}""".format(newValue.ordinal))
            listeners.forEach { it.onReverseSourceChanged() }
        }
    }
    var switchMotorByPressureState: Int by Delegates.observable(0) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            Log.i("mcs", "switchMotorByPressure:%d".format(newValue))
            AccessoryHolder.usb?.sendJson("""{"switchMotorByPressure":%d}""".format(newValue))
            listeners.forEach { it.onSwitchMotorByPressureChanged() }
        }
    }

    /**
     * Assigned in init, before any caller can run reset() or a setter that writes preferences.
     */
    lateinit var prefs: SharedPreferences

    /**
     * Setting setpoint goes through requestedSpeed, so it is clamped too.
     */
    override var setpoint: Float
        get() = requestedSpeed
        set(value) {
            // Goes through the clamping setter. Setting 500 stores 1000, and the getter then
            // returns 1000.
            requestedSpeed = value
        }
    override var speedLimitSource: ControlState.ControlSource
        get() = speedLimitSourceState
        set(value) {
            speedLimitSourceState = value
        }
    override val motorLedPolarity: Int
        get() = motorLedPolarityState

    override val driveMode: Int
        get() = driveModeState
    override val isSleeping: Boolean
        get() = sleepingState
    override var reverse: Int
        get() = reverseState
        set(value) {
            reverseState = value
        }
    override var motorLedEnabled: Int
        get() = motorLedEnabledState
        set(value) {
            motorLedEnabledState = value
        }
    /**
     * Same path as the reverse setter: save, send and notify only on a real change.
     */
    override fun setDirection(reverse: Int) {
        reverseState = reverse
    }
    override val speedSource: ControlState.PowerSource
        get() = speedSourceState
    override val motorLedFadeIn: Float
        get() = motorLedFadeInState
    override val motorLedTimeout: Float
        get() = motorLedTimeoutState
    override val isPermissionTimedOut: Boolean
        get() = permissionTimeoutState
    override val isConnected: Boolean
        get() = connectedState
    override var fakePressure: Float
        get() = fakePressureState
        set(value) {
            fakePressureState = value
        }

    /**
     * forEach walks a snapshot of this list. Listeners added or removed from another thread during
     * a callback don't disturb the loop in progress.
     */
    override val listeners = CopyOnWriteArrayList<ControlUnitListener>()

    /**
     * Each assignment below that differs from the current value saves, sends and notifies through
     * its observer. A first call from the defaults therefore emits many listener events and, if
     * connected, many USB messages. Each call also registers both reply callbacks again and
     * creates a new Timer.
     */
    override fun reset() {
        switchMotorByPressureState = 1
        reverseSourceState = ControlState.OutputMode.Manual
        lightIntensitySourceState = ControlState.SpeedMode.Manual
        speedSourceState = ControlState.PowerSource.Manual
        speedLimitSourceState = ControlState.ControlSource.Max
        // With nothing saved, -1 becomes 10_000, which lies within the 1_000–40_000 clamp and is
        // kept as is.
        requestedSpeed = prefs.getFloat("requestedSpeed", 10_000f)
        statusLedIntensityState = prefs.getFloat("statusLedIntensity", 0.50f)
        // Polarity is always reset to 1 rather than read back, even though its observer saves it
        // under motorLedPolarity.
        motorLedPolarityState = 1
        motorLedEnabledState = prefs.getInt("motorLedEnabled", 1)
        reverseState = prefs.getInt("reverse", 0)
        motorLedIntensityState = prefs.getFloat("motorLedIntensity", 0.80f)
        motorLedFadeInState = prefs.getFloat("motorLedFadeIn", 0.3f)
        motorLedFadeOutState = prefs.getFloat("motorLedFadeOut", 1.3f)
        motorLedTimeoutState = prefs.getFloat("motorLedTimeout", 13f)
        // A saved -1 would equal the delegate default, so no save, send or notification would
        // follow for it.
        sleepTimeoutState = prefs.getFloat("sleepTimeout", 30f * 60f)

        // The limits request sent by the timer carries "id":1, the same number as this callback.
        AccessoryHolder.usb?.addCommandCallback(1) {
            continuousCurrentLimit = it.getDouble("continuousCurrentLimit").toFloat()
            peakCurrentLimit = it.getDouble("peakCurrentLimit").toFloat()
        }
        // Matches the "id":2 telemetry request. Assigning sleepingState and driveModeState here
        // fires their observers only when the unit reports a different value.
        AccessoryHolder.usb?.addCommandCallback(2) {
            sleepingState = it.getInt("isSleeping") == 1
            driveModeState = it.getInt("driveMode")
            motorCurrent = it.getDouble("motorCurrent").toFloat()
            // readings below 0.4 count as no pressure
            val rawPressure = it.getDouble("pressure").toFloat()
            // For example, a raw value of 0.3 is stored as 0, while 0.5 is stored as is.
            measuredPressure = if (rawPressure < 0.4f) 0f else rawPressure
            motorSpeed = it.getDouble("motorSpeed").toFloat()
            busVoltage = it.getDouble("busVoltage").toFloat()
            peakCurrent = it.getDouble("peakCurrent").toFloat()
            continuousCurrent = it.getDouble("continuousCurrent").toFloat()
        }

        // The Timer runs on its own thread named "updateTimer". The first tick comes 200 ms after
        // reset(), and later ticks follow every 200 ms at a fixed rate.
        Timer("updateTimer").scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (!pollingPaused) {
                    // Connected means AccessoryHolder has a USB object whose parcelDescriptor is
                    // not null. A missing USB object counts as not connected.
                    connectedState = AccessoryHolder.usb?.parcelDescriptor != null
                    // permission was requested more than 30 s ago and the device is still not open
                    val usb = AccessoryHolder.usb
                    // With permissionRequestTime = 1_000 and now = 31_001 ms, the device is
                    // unopened past 31_000 ms, so the flag becomes true. A request time of 0 never
                    // times out.
                    permissionTimeoutState = usb != null && usb.parcelDescriptor == null && usb.permissionRequestTime > 0L && System.currentTimeMillis() > usb.permissionRequestTime + 30000

                    if (isConnected) {
                        // This reads isConnected after connectedState was assigned on this same
                        // tick, so the configuration push in the observer happens before the first
                        // requests.
                        if (limitsRequestPending) {
                            AccessoryHolder.usb?.sendJson("""{"id":1,"get":["continuousCurrentLimit","peakCurrentLimit"]}""")
                            limitsRequestPending = false
                        }
                        // Sent on every connected tick, about five times a second, whether or not
                        // the previous reply has arrived.
                        AccessoryHolder.usb?.sendJson("""{"id":2,"get":["isSleeping","driveMode","motorCurrent", "continuousCurrent", "peakCurrent", "pressure", "busVoltage", "motorSpeed", "driveMode"]}""")
                    }
                }
            }
        }, 200, 200)
    }

    /**
     * Runs after the property initializers. No delegate touches prefs until a value changes, so
     * the late assignment is reached first.
     */
    init {
        AccessoryHolder.initialize(context)
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
    }

    companion object {
        private var instance: SettingsControlUnit? = null
        /**
         * Created on the first call only. The context of later calls is ignored, and the instance
         * is stored in a plain static field.
         */
        fun getInstance(context: Context): SettingsControlUnit {
            instance = instance ?: SettingsControlUnit(context)
            return instance!!
        }
    }
}
