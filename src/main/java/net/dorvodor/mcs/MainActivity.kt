/*
 * Runs the main control screen for a motor control unit and keeps its widgets, the saved handpiece
 * state and the unit's settings in step. Touches on the speed slider, speed buttons, handpiece
 * buttons and toggles write into the object from SettingsControlUnit.getInstance. The unit then
 * calls back through the ControlUnitListener methods, which redraw the matching widgets, and
 * HandpieceState calls onRefresh and onHandpieceChanged when the selected slot or its data
 * changes. A native library plays sounds and runs voice detection, reporting back through the
 * @Keep methods. A USB command callback compares the unit's firmware checksum with a bundled one
 * before the controls are enabled, and onDestroy saves the state as JSON that onCreate reads back.
 */
package net.dorvodor.mcs

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.ContextMenu
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.android.material.button.MaterialButton

import accessory.AccessoryHolder
import app.device.ControlUnitListener
import app.device.Handpiece
import app.device.HandpieceListener
import app.device.HandpieceMenuListener
import app.device.HandpieceState
import app.device.SettingsControlUnit
import app.device.StatusFragment

import i2.a_2
import i2.e_2

import net.dorvodor.mcs.ControlState.ControlSource

import app.presets.SpeedPresets
import util.SeekScale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.text.NumberFormat
import java.util.Locale

/**
 * Registers itself both as a control unit listener and as a HandpieceState observer, so most
 * redraws happen in the callbacks below rather than in the click handlers that caused them.
 */
class MainActivity : AppCompatActivity(), ControlUnitListener, HandpieceListener {
    /**
     * Built in onCreate with two entries, Reset and Save, whose clicks are handled by the object
     * assigned to its p field there.
     */
    lateinit var quickAction: e_2
    /**
     * Set by a long press on a speed button, so the quick action handler knows which of the three
     * speed slots to overwrite.
     */
    var lastLongPressedButton: Button? = null
    /**
     * The slot whose button showed the selected icon at the last onRefresh, so that button can be
     * switched back to its unselected icon when another slot is chosen.
     */
    var lastHandpieceIndex : Int = 0
    /**
     * Counts taps on the logo, and every tenth tap toggles the pressure slider.
     */
    var logoClickCount : Int = 0
    /**
     * Holds the three speed buttons in slot order, so a button's position in this list is the
     * index into currentHandpiece.speeds.
     */
    var speedButtons: ArrayList<Button> = ArrayList()
    /**
     * Three buttons in slot order, read by index together with state.handpieces, so state must
     * hold at least three handpieces.
     */
    lateinit var handpieceButtons:   ArrayList<ImageButton>
    lateinit var handpieceLabels:   ArrayList<TextView>

    /**
     * Assigned in onCreate after the listeners are wired, so callbacks that read it must not run
     * before that point.
     */
    private lateinit var controlUnit: ControlState
    var state = HandpieceState()

    /**
     * Shown in the display area while the controls are disabled, and swapped for
     * valueDisplayFragment once they are enabled.
     */
    val statusFragment = StatusFragment()
    lateinit var valueDisplayFragment: ValueDisplayFragment
    /**
     * Cancelled when the control unit disconnects.
     */
    var dialog: AlertDialog? = null

    /**
     * Drives the lightSpinner progress, with its range and duration reset in onDriveModeChanged.
     */
    var lightSpinnerValueAnimator: ValueAnimator = ValueAnimator.ofFloat(1f, 0f)
    /**
     * Drives the voice spinner from 0 to 1 over the voice command timeout after a wake word.
     */
    var voiceDetectValueAnimator: ValueAnimator = ValueAnimator.ofFloat(1f, 0f)
    /**
     * Seven key values give two flashes of the matched command label before it fades out.
     */
    var voiceCommandDetectedValueAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f, 1f, 0f, 1f, 1f, 0f)

    /**
     * The native library is loaded when the class is first initialised, before any external
     * function below can be called.
     */
    companion object {
        init {
            System.loadLibrary("native-lib")
        }
    }

    /**
     * The animated icon plays the transition into the new direction, so reverse 1 shows the
     * forward-to-reverse animation and any other value the reverse-to-forward one.
     */
    override fun onReverseChanged() {
        if (controlUnit.reverse == 1) {
            val btnDirection = findViewById<ImageButton>(R.id.btnDirection)
            setButtonDrawable(btnDirection, R.drawable.ic_anim_fwd_rev)
            val lbDirection = findViewById<TextView>(R.id.lbDirection)
            lbDirection.text = getString(R.string.direction_rev)
        } else {
            val btnDirection = findViewById<ImageButton>(R.id.btnDirection)
            setButtonDrawable(btnDirection, R.drawable.ic_anim_rev_fwd)
            val lbDirection = findViewById<TextView>(R.id.lbDirection)
            lbDirection.text = getString(R.string.direction_fwd)
        }
    }

    /**
     * Shows the variable icon only when pressure limits the speed, and the on/off icon for any
     * other source.
     */
    override fun onSpeedLimitSourceChanged() {
        Log.i("mcs", "onSpeedLimitSourceChanged: %d".format(controlUnit.speedLimitSource.ordinal))
        if (controlUnit.speedLimitSource != ControlSource.Pressure) {
            findViewById<ImageButton>(R.id.btnPressureMode).setImageResource(R.drawable.ic_pressure_onoff)
        } else if (controlUnit.speedLimitSource == ControlSource.Pressure) {
            findViewById<ImageButton>(R.id.btnPressureMode).setImageResource(R.drawable.ic_pressure_variable)
        }
    }

    /**
     * Re-applies the saved microphone setting to the native voice detection and the mic icon after
     * the control unit resets.
     */
    override fun onReset() {
        setVoiceDetectionEnabled(state.micEnabled)
        if (state.micEnabled) {
            findViewById<ImageButton>(R.id.btnMic).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_on))
        } else {
            findViewById<ImageButton>(R.id.btnMic).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_off))
        }
    }

    /**
     * Loads the drawable fresh each time and starts it if it is an AnimatedVectorDrawable, so the
     * transition plays once on every change.
     */
    fun setButtonDrawable(
        btn: ImageButton,
        drawableId: Int
    ) {
        btn.setImageDrawable(ContextCompat.getDrawable(this, drawableId))
        val drawable = btn.drawable
        if (drawable is AnimatedVectorDrawable) {
            drawable.start()
        }
    }

    /**
     * The widgets are switched at once, but the fragment swap is posted to the UI thread and
     * skipped once the instance state is saved, because a replace after that point cannot be
     * committed normally.
     */
    fun setControlsEnabled(enabled: Boolean, permission: Boolean = false) {
        Log.i("mcs", "enable interface")

        findViewById<SeekBar>(R.id.slSpeed).isEnabled = enabled
        findViewById<EditText>(R.id.lbSpeed).isEnabled = enabled
        speedButtons.forEach { button -> button.isEnabled = enabled }
        handpieceButtons.forEach { button -> button.isEnabled = enabled }
        findViewById<ImageButton>(R.id.btnDirection).isEnabled = enabled
        findViewById<ImageButton>(R.id.btnLight).isEnabled = enabled
        findViewById<ImageButton>(R.id.btnPressureMode).isEnabled = enabled
        findViewById<SeekBar>(R.id.slPressure).isEnabled = enabled

        // When the state is saved, the widgets are still enabled or disabled, but the displayed
        // fragment stays as it was.
        val manager =  supportFragmentManager

        // fragments are only swapped while the state is not saved yet
        if (manager.isStateSaved) return

        runOnUiThread {
            val transaction = supportFragmentManager.beginTransaction()
            Log.i("mcs", "enabled:".plus(enabled).plus(" Permission:").plus(permission))
            // Enabled controls show the live values and disabled ones show the connection status.
            val fragment = if(enabled) valueDisplayFragment else statusFragment
            transaction.replace(R.id.displayFragment, fragment)
            // The status text is set only if statusFragment already has a view. With permission
            // true it asks to reconnect, otherwise it says it is connecting.
            statusFragment.view?.findViewById<TextView>(R.id.lbStatus)?.text = if (permission) getString(R.string.please_reconnect) else getString(R.string.connecting)
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Gives other classes access to the shared control unit held by this screen.
     */
    fun getControlUnit(): ControlState {
        return controlUnit
    }

    /**
     * Highlights the button whose stored speed equals the setpoint exactly. If no slot matches,
     * indexOf gives -1 and every button gets the grey colour.
     */
    fun updateSpeedButtonHighlight() {
        val currentHandpiece = state.currentHandpiece
        var value = currentHandpiece.speeds.indexOf(controlUnit.setpoint)
        for (i in 0 until speedButtons.size) {
            if (i == value) {
                speedButtons[i].setBackgroundColor( Color.parseColor( "#03A9F4" ) )
            } else {
                speedButtons[i].setBackgroundColor( Color.parseColor( "#AEAEAE" ) )
            }
        }
    }

    /**
     * Redraws all three handpiece icons and names from state. The cast assumes every icon from
     * getHandpieceIconRes is an AnimatedVectorDrawable, which holds for the avd_ resources it
     * returns.
     */
    fun refreshHandpieceButtons() {

        for (i in 0 until handpieceButtons.size) {
            handpieceButtons[i].setImageDrawable(
                getDrawable(
                    getHandpieceIconRes(
                        state.handpieces[i].gearing,
                        i == state.currentHandpieceIndex
                    )
                )
            )

            (handpieceButtons[i].getDrawable() as AnimatedVectorDrawable).start()
            handpieceLabels[i].setText(state.handpieces[i].name)
        }

    }

    /**
     * The blue icon set is used for polarity 0 and the plain set for polarity 1, and
     * motorLedEnabled picks the on-off or off-on transition within each set.
     */
    fun updateLightButton() {
        val resIdsOn  = arrayOf(R.drawable.ic_anim_led_blue_on_off, R.drawable.ic_anim_led_blue_off_on)
        val resIdsOff = arrayOf(R.drawable.ic_anim_led_on_off, R.drawable.ic_anim_led_off_on)

        // controlUnit.motorLedEnabled indexes the two-element arrays, so it must be 0 or 1. Any
        // motorLedPolarity other than 0 or 1 leaves the icon as it is.
        if (controlUnit.motorLedPolarity == 1) {
            setButtonDrawable(findViewById<ImageButton>(R.id.btnLight), resIdsOff[controlUnit.motorLedEnabled])
        } else if (controlUnit.motorLedPolarity == 0) {
            setButtonDrawable(findViewById<ImageButton>(R.id.btnLight), resIdsOn[controlUnit.motorLedEnabled])
        }
    }

    /**
     * Animates the slider from its current position to the setpoint over 600 ms. The target is the
     * setpoint's fraction on the 1000 to 40000 scale times 100000, rounded, so a fraction of 0.25
     * gives progress 25000.
     */
    fun animateSpeedSlider() {
        // don't update slider if user is dragging the bar!
        if (findViewById<SeekBar>(R.id.slSpeed).isPressed) {
            return
        }

        // The 0.5 added before toInt rounds to the nearest step instead of truncating.
        val animator = ValueAnimator.ofInt(
            findViewById<SeekBar>(R.id.slSpeed).progress,
            ((0.5f + 100000 * SeekScale.toFraction(controlUnit.setpoint, 1000f, 40000f, 1.7f)).toInt())
        )
        animator.addUpdateListener { valueAnimator ->
            findViewById<SeekBar>(R.id.slSpeed).setProgress(valueAnimator.animatedValue as Int, false)
        }
        // setProgress is called with animate false because this animator already does the
        // smoothing.
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = 600
        animator.start()
    }

    /**
     * Shows the output speed, setpoint times gearing, rounded and grouped in US style. For
     * example, setpoint 20000 with gearing 0.2 gives 4000.5, which truncates to 4000 and shows as
     * "4,000".
     */
    fun updateSpeedDisplay() {
        runOnUiThread {
            findViewById<EditText>(R.id.lbSpeed).setText(
                NumberFormat.getNumberInstance(Locale.US).format(
                    (controlUnit.setpoint * state.currentHandpiece.gearing + 0.5f).toInt()
                )
            )
        }
    }

    /**
     * Labels show each slot's output speed. From 10000 up it is shown in thousands: 30000 gives
     * "30k" and 12500 gives "12.5k". Below 10000 it is the whole number, so 8000 gives "8000".
     */
    fun updateSpeedButtonLabels() {
        for (i in 0 until speedButtons.size) {
            val speed = state.currentHandpiece.speeds[i] * state.currentHandpiece.gearing
            if (speed >= 10000) {
                // The whole-thousand test uses the truncated integer, so 30000.4 still counts as
                // whole and shows "30k".
                if (speed.toInt() % 1000 == 0) {
                    speedButtons[i].text = "%.0fk".format(speed/1000)
                } else {
                    speedButtons[i].text = "%.1fk".format(speed/1000)
                }
            } else {
                speedButtons[i].text = "%.0f".format(speed)
            }
        }
    }

    override fun onStatusLedIntensityChanged() {
    }

    /**
     * Runs when the selected handpiece or its data changes. It loads that slot's stored speed into
     * the control unit, swaps the selected icons, recolours the slider and refreshes every speed
     * widget.
     */
    override fun onRefresh() {
        Log.i("mcs", "onCurrentHandpieceIndexChanged: %d".format(state.currentHandpieceIndex))

        controlUnit.setpoint = state.currentHandpiece.speed


        // Only the previously selected button is reset to its unselected icon, which relies on
        // lastHandpieceIndex being kept up to date at the end of this method.
        if (lastHandpieceIndex != state.currentHandpieceIndex) {
            setButtonDrawable(handpieceButtons[lastHandpieceIndex], getHandpieceIconRes(state.handpieces[lastHandpieceIndex].gearing, false))
        }
        setButtonDrawable(handpieceButtons[state.currentHandpieceIndex], getHandpieceIconRes(state.handpieces[state.currentHandpieceIndex].gearing, true))

        val slSpeed = findViewById<SeekBar>(R.id.slSpeed)

        // Tints only the progress layer of the slider's LayerDrawable, using BlendModeColorFilter
        // from Q on and PorterDuffColorFilter before.
        fun changeSeekbarColor(view: SeekBar, color: Int)
        {
            Log.i("mcs", "changeSeekbarColor")
            var progressDrawable = view.progressDrawable as LayerDrawable
            var progressLayer = progressDrawable.findDrawableByLayerId(android.R.id.progress)
            progressLayer.colorFilter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                BlendModeColorFilter(getColor(color), BlendMode.SRC_ATOP)
            else PorterDuffColorFilter(getColor(color), PorterDuff.Mode.SRC_ATOP)

            progressDrawable.setDrawableByLayerId(android.R.id.progress, progressLayer)

        }

        // Gearing above 1 uses red, below 1 green, and exactly 1 blue. This matches the icon
        // colours from getHandpieceIconRes.
        var colorId = R.color.hp_blue

        if (state.currentHandpiece.gearing.toDouble() > 1.0)
            colorId = R.color.hp_red
        else if (state.currentHandpiece.gearing.toDouble() < 1.0)
            colorId = R.color.hp_green

        changeSeekbarColor(slSpeed, colorId)


        updateSpeedButtonLabels()
        updateSpeedButtonHighlight()
        updateSpeedDisplay()

        // The slider animation runs last so it targets the setpoint assigned at the top of this
        // method.
        animateSpeedSlider()
        lastHandpieceIndex = state.currentHandpieceIndex
    }

    /**
     * Implemented in native-lib and called with state.micEnabled from onReset and
     * onDriveModeChanged.
     */
    external fun setVoiceDetectionEnabled(enabled: Boolean)

    /**
     * Sets up the UI in this order: views, USB checksum callback, quick action popup, permissions,
     * widget listeners, then the control unit. After that it restores the saved state and draws
     * the first screen. The control unit is fetched only after all listeners are attached, and
     * setControlsEnabled(false) runs first, so the screen starts disabled until a connection and a
     * checksum reply arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<RelativeLayout>(R.id.voiceDetectOverlay).visibility = View.INVISIBLE

        AccessoryHolder.initialize(this)

        // The callback id -999 matches the id sent in onConnectionChanged, so the reply to that
        // request lands here. If AccessoryHolder.usb is null, no callback is registered and
        // controls stay disabled.
        val dataService = AccessoryHolder.usb
        // compare the checksum reported by the control unit with the bundled firmware checksum
        dataService?.addCommandCallback(-999, fun(json: JSONObject) {
            val firmwareChecksum = json.getString("firmwareChecksum")

            Log.i("mcs", "checksum: %s".format(firmwareChecksum))

            val checkSumFile = resources.openRawResource(R.raw.firmware_crc)
            // Only the first line of the raw resource is read as the expected checksum.
            val bundledFirmwareCRCString = BufferedReader(InputStreamReader(checkSumFile, Charsets.UTF_8)).use { it.readLine() }

            // Debuggable builds skip the comparison. Release builds enable controls only if the
            // checksums match, ignoring case.
            if ((applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                // allow any firmware if debug build!
                setControlsEnabled(true)
            } else if (firmwareChecksum.compareTo(bundledFirmwareCRCString, true) != 0) {
                // A mismatch shows the upgrade dialog on the UI thread and leaves the controls as
                // they are.
                runOnUiThread(FirmwareUpgradeDialog(this@MainActivity))
            } else {
                setControlsEnabled(true)
            }
        })


        findViewById<TextView>(R.id.lbVersion).text = "v1.0.3"

        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        var statusBarHeight : Int = if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }

        // Subscribes this activity to HandpieceState so onRefresh and onHandpieceChanged fire when
        // the selection or slots change.
        state.observers.add(this)

        speedButtons = arrayListOf<Button>(
            findViewById<MaterialButton>(R.id.btnSpeed1),
            findViewById<MaterialButton>(R.id.btnSpeed2),
            findViewById<MaterialButton>(R.id.btnSpeed3)
        )

        handpieceButtons = arrayListOf<ImageButton>(
            findViewById(R.id.btnHandpiece1),
            findViewById(R.id.btnHandpiece2),
            findViewById(R.id.btnHandpiece3)
        )

        handpieceLabels = arrayListOf<TextView>(
            findViewById(R.id.lbHandpiece1),
            findViewById(R.id.lbHandpiece2),
            findViewById(R.id.lbHandpiece3)
        )

        // Preparing QuickAction colors and items
        e_2.w = resources.getColor(R.color.teal, null)
        e_2.x = Color.BLACK

        // The Reset and Save entries are matched by title string in the click handler below, so
        // renaming either title means changing both places.
        quickAction = e_2(this, 0)
        quickAction.a(
            a_2(
                2, "Reset", R.drawable.ic_reset
            )
        )
        quickAction.a(
            a_2(
                1, "Save", R.drawable.ic_checked
            )
        )

        quickAction.b(quickAction.m.getColor(R.color.white))
        quickAction.v = quickAction.m.getColor(R.color.black)

        quickAction.p = object : e_2.b_2 {
            override fun a(item: a_2) {
                // Finds the slot of the button that was long-pressed. It is -1 if
                // lastLongPressedButton is not one of the speed buttons.
                val index = speedButtons.indexOf(lastLongPressedButton)
                Log.i("mcs", "quickActionClick: %d %s".format(index, item.a))

                // Save stores the current setpoint in that slot, Reset restores the slot's default
                // from SpeedPresets, and both then relabel and re-highlight the buttons.
                if (item.a == "Save") {
                    Log.i("mcs", "Save")
                    playSample(3)
                    state.currentHandpiece.setSpeed(index, controlUnit.setpoint)
                    updateSpeedButtonLabels()
                    updateSpeedButtonHighlight()
                } else if (item.a == "Reset") {
                    playSample(4)
                    state.currentHandpiece.setSpeed(index, SpeedPresets.defaultSpeeds()[index])
                    updateSpeedButtonLabels()
                    updateSpeedButtonHighlight()
                }
            }
        }

        // The pressure slider starts hidden and is only toggled by the logo taps below.
        findViewById<SeekBar>(R.id.slPressure).visibility = View.GONE
            findViewById<ImageView>(R.id.imgLogo).setOnClickListener(fun(_: View) {
                logoClickCount++
                if (0 == logoClickCount % 10) {
                    // On the 10th, 20th and later multiples of ten taps, the slider's visibility
                    // flips and the controls are enabled whatever the connection state.
                    findViewById<SeekBar>(R.id.slPressure).visibility = if (findViewById<SeekBar>(R.id.slPressure).visibility  == View.VISIBLE) View.GONE else View.VISIBLE
                    setControlsEnabled(true)
                }
            })

        if (
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                200)
            // ... and then react in onRequestPermissionsResult
        } else {
            // With audio permission already granted, the audio engine starts now. Otherwise it
            // starts from onRequestPermissionsResult.
            createAudioEngine(assets, true)
        }

        // Request code 201 is not handled in onRequestPermissionsResult, so this grant or denial
        // has no further effect here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                201)
        }

        // Request code 202 is also not handled in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.VIBRATE),
                202)
        }

        // The slider's range is treated as 0 to 100000, so p1/100000f is its fraction.
        findViewById<SeekBar>(R.id.slSpeed).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, p1: Int, p2: Boolean) {
                // Only touch-driven changes reach the control unit. The setProgress calls from
                // animateSpeedSlider happen while the bar is not pressed, so they do not feed back
                // into controlUnit.setpoint.
                if (!findViewById<SeekBar>(R.id.slSpeed).isPressed) {
                    return
                }
                // map the slider position to a speed rounded to steps that depend on the gearing
                controlUnit.setpoint = (p1/100000f).let { fraction ->
                    if (fraction < 0.001) {
                        // The two extreme ends snap to exactly 1000 and 40000, so the full range
                        // can be reached despite the step rounding.
                        1000f
                    } else if (fraction > 0.999f) {
                        40000f
                    } else {
                        // The speed is rounded down to a step in output units (speed times
                        // gearing), and the step is coarser at and above 10000 and for larger
                        // gearings. The result is then divided back by gearing. For example,
                        // gearing 0.2 and speed 7300 give an output of 1460, which rounds down to
                        // a step of 50 as 1450, and 1450 / 0.2 gives a setpoint of 7250.
                        var gearing = state.currentHandpiece.gearing
                        Log.i("mcs", "gearing: ".plus(gearing.toString()));
                        var speed = SeekScale.fromFraction(fraction, 1000f, 40000f, 1.7f)
                        var value: Float = 1000f
                        if (gearing.toDouble() <= 0.08) {
                            if (speed < 10000)
                                // For gearing up to 0.08 the steps are 10 and 50. For up to 0.1
                                // they are 25 and 100, and for up to 0.25 they are 50 and 250.
                                value = (((speed * gearing).toInt() / 10 * 10).toFloat() + 0.5).toInt() / gearing
                            else
                                value = (((speed * gearing).toInt() / 50 * 50).toFloat() + 0.5).toInt() / gearing
                        } else if (gearing.toDouble() <= 0.1) {
                            if (speed < 10000)
                                value = (((speed * gearing).toInt() / 25 * 25).toFloat() + 0.5).toInt() / gearing
                            else
                                value = (((speed * gearing).toInt() / 100 * 100).toFloat() + 0.5).toInt() / gearing
                        } else if (gearing.toDouble() <= 0.25) {
                            if (speed < 10000) {
                                value = (((speed * gearing).toInt() / 50 * 50).toFloat() + 0.5).toInt() / gearing
                                Log.i("mcs", "rpm: ".plus(value));
                            } else
                                value = (((speed * gearing).toInt() / 250 * 250).toFloat() + 0.5).toInt() / gearing
                        } else {
                            if (speed < 10000)
                                // For gearing above 0.25 the steps are 100 and 500, and 0.5 is
                                // added before truncation. For example, gearing 1 and speed 23456
                                // give 23456, which steps down to 23000.
                                value = (((speed * gearing + 0.5f).toInt() / 100 * 100).toFloat() + 0.5).toInt() / gearing
                            else
                                value = (((speed * gearing + 0.5f).toInt() / 500 * 500).toFloat() + 0.5).toInt() / gearing
                        }
                        value
                    }
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })

        // Flips the direction through setDirection. The icon and label change later in
        // onReverseChanged, not here.
        findViewById<ImageButton>(R.id.btnDirection).setOnClickListener(fun (b: View) {
            findViewById<ImageButton>(R.id.btnDirection).performHapticFeedback (HapticFeedbackConstants.KEYBOARD_TAP);
            playSample(2)
            controlUnit.setDirection(if (controlUnit.reverse == 1) 0 else 1)
        })

        // Toggles motorLedEnabled between 0 and 1, and the icon follows through
        // onMotorLedEnabledChanged.
        findViewById<ImageButton>(R.id.btnLight).setOnClickListener(fun (b: View) {
            findViewById<ImageButton>(R.id.btnLight).performHapticFeedback (HapticFeedbackConstants.KEYBOARD_TAP)
            playSample(2)
            controlUnit.motorLedEnabled = if (controlUnit.motorLedEnabled == 0) 1 else 0
        })

        // Both colours are 0 and the progress starts full, and the listener below lets
        // lightSpinnerValueAnimator drive the progress afterwards.
        findViewById<CircularProgress>(R.id.lightSpinner).progressWidth = 5f
        findViewById<CircularProgress>(R.id.lightSpinner).progress = 1f
        findViewById<CircularProgress>(R.id.lightSpinner).colorStart = 0
        findViewById<CircularProgress>(R.id.lightSpinner).colorEnd = 0
        lightSpinnerValueAnimator.addUpdateListener { valueAnimator ->
            findViewById<CircularProgress>(R.id.lightSpinner).progress = valueAnimator.animatedValue as Float
        }

        // Toggles between Max and Pressure. Any other current source becomes Max.
        findViewById<ImageButton>(R.id.btnPressureMode).setOnClickListener(fun (b: View) {
            findViewById<ImageButton>(R.id.btnPressureMode).performHapticFeedback (HapticFeedbackConstants.KEYBOARD_TAP);
            playSample(2)

            controlUnit.speedLimitSource = if (controlUnit.speedLimitSource == ControlSource.Max) ControlSource.Pressure else ControlSource.Max
        })

        // Without the record permission a tap requests it again. With it, the tap flips
        // state.micEnabled.
        findViewById<ImageButton>(R.id.btnMic).setOnClickListener(fun (b: View) {
            findViewById<ImageButton>(R.id.btnMic).performHapticFeedback (HapticFeedbackConstants.KEYBOARD_TAP);
            playSample(2)

            if (
                ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    200)
            } else {
                state.micEnabled = !state.micEnabled
            }
        })

        speedButtons.forEach { button -> button.setOnClickListener(fun (it: View) {
            button.performHapticFeedback (HapticFeedbackConstants.KEYBOARD_RELEASE);
            playSample(2)
            // Loads the stored speed of the tapped button's slot into the setpoint.
            controlUnit.setpoint = state.currentHandpiece.speeds[speedButtons.indexOf(button)].toFloat()
        })}

        // Opens the quick action popup next to the pressed button. Returning true consumes the
        // long press, so the plain click handler does not also fire.
        speedButtons.forEach { button -> button.setOnLongClickListener(fun (it: View): Boolean{
            // Remembered before the popup opens so the Save and Reset handler can find this
            // button's slot.
            lastLongPressedButton = button
            button.performHapticFeedback (HapticFeedbackConstants.KEYBOARD_TAP);
            playSample(2)

            // show the quick action popup above or below the pressed button
            if (quickAction.d == null) {
                // These two checks throw before any popup field is changed.
                throw IllegalStateException("Why context is null? It shouldn't be.")
            }
            if (quickAction.c == null) {
                throw IllegalStateException("setContentView was not called with a view to display.")
            }
            quickAction.b.setBackgroundDrawable(ColorDrawable(0))
            quickAction.b.width = ViewGroup.LayoutParams.WRAP_CONTENT
            quickAction.b.height = ViewGroup.LayoutParams.WRAP_CONTENT
            quickAction.b.isTouchable = true
            quickAction.b.isFocusable = true
            quickAction.b.isOutsideTouchable = true
            quickAction.b.contentView = quickAction.c
            quickAction.b.elevation = 10f

            // anchorRect is the pressed button's bounds in screen coordinates, and the popup is
            // placed relative to it.
            val location = IntArray(2)
            it.getLocationOnScreen(location)
            val anchorRect = Rect(location[0], location[1], location[0] + it.width, location[1] + it.height)

            // The content is measured with WRAP_CONTENT to get rootHeight, which is used below to
            // decide whether the popup fits above the button.
            quickAction.i.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val rootHeight = quickAction.i.measuredHeight
            if (quickAction.t == 0) {
                quickAction.t = quickAction.i.measuredWidth
            }

            // The screen size comes from the default display's metrics.
            val metrics = DisplayMetrics()
            quickAction.h.defaultDisplay.getMetrics(metrics)
            val screenWidth = metrics.widthPixels
            val screenHeight = metrics.heightPixels

            var xPos: Int
            // Horizontal placement: if the popup would run past the right edge, it is
            // right-aligned to the button and clamped at 0. If the button is wider than the popup,
            // the popup is centred on it. Otherwise it is left-aligned with it. For example,
            // screen 1080, button left 900 and width 200, and popup width 400 give 900+400 > 1080,
            // so xPos = 900 - 200 = 700.
            if (anchorRect.left + quickAction.t > screenWidth) {
                xPos = anchorRect.left - (quickAction.t - it.width)
                if (xPos < 0) {
                    xPos = 0
                }
            } else if (it.width > quickAction.t) {
                xPos = anchorRect.centerX() - quickAction.t / 2
            } else {
                xPos = anchorRect.left
            }
            // The arrow is offset to point at the button's centre. In the example above, centreX
            // 1000 minus xPos 700 gives 300.
            val arrowPos = anchorRect.centerX() - xPos

            val dyTop = anchorRect.top
            val dyBottom = screenHeight - anchorRect.bottom
            // The popup opens on whichever side of the button has more room.
            val onTop = dyTop > dyBottom
            var yPos = anchorRect.bottom
            if (onTop) {
                // If the content is taller than the space above, it is pinned at y 15 and its
                // height is cut to the room above minus the button height. Below the button, only
                // the height is cut when it does not fit.
                if (rootHeight > dyTop) {
                    yPos = 15
                    quickAction.o.layoutParams.height = dyTop - it.height
                } else {
                    yPos = dyTop - rootHeight
                }
            } else if (rootHeight > dyBottom) {
                quickAction.o.layoutParams.height = dyBottom
            }

            // Above the button the down arrow is shown, below it the up arrow, and the other one
            // is hidden.
            val whichArrow = if (onTop) R.id.arrow_down else R.id.arrow_up
            val showArrow = if (whichArrow == R.id.arrow_up) quickAction.j else quickAction.k
            val hideArrow = if (whichArrow == R.id.arrow_up) quickAction.k else quickAction.j
            val arrowWidth = quickAction.j.measuredWidth
            showArrow.visibility = View.VISIBLE
            (showArrow.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = arrowPos - arrowWidth / 2
            hideArrow.visibility = View.GONE

            val requestedX = anchorRect.centerX() - quickAction.j.measuredWidth / 2
            // With ordinal 4 the animation is picked from where requestedX falls. The left quarter
            // grows from the left, the middle half from the centre, and the right quarter from the
            // right. For example, on a 1080 wide screen, requestedX 500 lies between 270 and 810
            // and gets the centre style.
            if (quickAction.r.ordinal != 4) {
                quickAction.b.animationStyle = quickAction.r.a(onTop)
            } else {
                val quarter = screenWidth / 4
                if (requestedX <= quarter) {
                    quickAction.b.animationStyle = e_2.a_2.GROW_FROM_LEFT.a(onTop)
                } else if (requestedX > quarter && requestedX < quarter * 3) {
                    quickAction.b.animationStyle = e_2.a_2.GROW_FROM_CENTER.a(onTop)
                } else {
                    quickAction.b.animationStyle = e_2.a_2.GROW_FROM_RIGHT.a(onTop)
                }
            }
            quickAction.b.showAtLocation(it, Gravity.NO_GRAVITY, xPos, yPos)
            return true
        })}

        // Each handpiece button opens a context menu on long press, handled by
        // onCreateContextMenu. A plain tap selects its slot.
        handpieceButtons.forEachIndexed { index, it -> it.setOnCreateContextMenuListener(this)
            it.setOnClickListener { view ->
                handpieceButtons[index].performHapticFeedback (HapticFeedbackConstants.VIRTUAL_KEY);
                playSample(2)
                // Only the selection is changed here. The icons, slider colour and speeds are
                // redrawn in onRefresh.
                state.currentHandpieceIndex = index
            }
        }

        findViewById<EditText>(R.id.lbSpeed).setOnFocusChangeListener { view, b ->
            if (!b) {
                // Losing focus with empty text restores the current value. Otherwise the typed
                // output speed is applied.
                if (findViewById<EditText>(R.id.lbSpeed).text.isEmpty()) {
                    updateSpeedDisplay()
                } else {
                    // Commas are removed first, so "4,000" parses as 4000. It is divided by
                    // gearing to get the motor setpoint, so 4000 at gearing 0.2 gives 20000.
                    try {
                        val text =
                            findViewById<EditText>(R.id.lbSpeed).text.toString().replace(",", "")
                                .toFloat()
                        // Text that fails to parse is ignored, leaving the setpoint unchanged.
                        controlUnit.setpoint = text / state.currentHandpiece.gearing
                    } catch (e: NumberFormatException) {
                    }
                }
            }
        }

        findViewById<EditText>(R.id.lbSpeed).setOnEditorActionListener { view, kc, keyEvent ->
            if (kc == EditorInfo.IME_ACTION_DONE) {
                // Clearing focus makes the focus listener above apply the value. Returning false
                // lets the default Done handling continue.
                findViewById<EditText>(R.id.lbSpeed).clearFocus()
            }

            false
        }

        findViewById<ImageButton>(R.id.btnSettings).setOnClickListener(fun (b: View) {
            var intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
            // overridePendingTransition(0, 0) switches to the settings screen without a transition
            // animation.
            overridePendingTransition(0, 0)
        })

        findViewById<SeekBar>(R.id.slPressure).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, p1: Int, p2: Boolean) {
                if (findViewById<SeekBar>(R.id.slPressure).isPressed) {
                    // Only touch changes are sent. Progress is divided by 1000, so 250 becomes a
                    // fakePressure of 0.25, and onFakePressureChanged maps it back the same way.
                    controlUnit.fakePressure = findViewById<SeekBar>(R.id.slPressure).progress/1000f
                } else {
                    return
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {

            }
        })
        setControlsEnabled(false, false)

        // From here on controlUnit is set. The listener is added before reset so the callbacks
        // from the reset reach this screen.
        controlUnit = SettingsControlUnit.getInstance(this)
        controlUnit.listeners.add(this)
        controlUnit.reset()

        // valueDisplayFragment must exist before onConnectionChanged, because setControlsEnabled
        // may swap it in.
        valueDisplayFragment = ValueDisplayFragment()
        // the unit may be connected already (a screen made again), and then no change is told
        if (controlUnit.isConnected) onConnectionChanged()

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (prefs.contains("state")) {
            // The saved JSON uses the keys written in onDestroy. Any missing key throws
            // JSONException, which stops loading at that key and leaves the fields after it with
            // their current values.
            val stateString = prefs.getString("state", "{}")
            if (stateString != null) {
                val jsonObj = JSONObject(stateString)
                try {
                    state.micEnabled = jsonObj.getBoolean("micEnabled")
                    state.voiceCommandTimeout = jsonObj.getInt("voiceCommandTimeout")
                    val arr = jsonObj.getJSONArray("handpieces")
                    state.handpieces.ensureCapacity(arr.length())
                    // Each saved entry is parsed into the existing handpiece at the same index. No
                    // new handpieces are added.
                    for (i in 0 until arr.length()) {
                        state.handpieces[i].parseFromJson(arr.getJSONObject(i))
                    }
                    // selected after the handpieces are loaded, so the slot's own speed is applied
                    state.currentHandpieceIndex = jsonObj.getInt("currentHandpieceIndex")
                } catch (e: JSONException) {
                    Log.e("mcs", "State: Could not load data")
                }
            }
            state.observers.add(this)
        }

        // Draws the first screen from the loaded state and the control unit's current values.
        refreshHandpieceButtons()
        updateSpeedButtonLabels()
        updateSpeedButtonHighlight()
        animateSpeedSlider()
        updateSpeedDisplay()
        updateLightButton()

        if (Build.MANUFACTURER == "LENOVO" && Build.DEVICE == "7305F") {
            findViewById<TextView>(R.id.lbUnsupported).visibility = View.GONE
        }
    }

    /**
     * Copies each new setpoint into the current handpiece's speed, so the last speed per slot is
     * saved with the state and restored by onRefresh.
     */
    override fun onRequestedSpeedChanged() {
        Log.i("mcs", "onRequestedSpeedChanged: %.2f".format(controlUnit.setpoint))
        state.currentHandpiece.speed = controlUnit.setpoint
        animateSpeedSlider()
        updateSpeedDisplay()
        updateSpeedButtonHighlight()
    }

    override fun onSpeedSourceChanged() {
        Log.i("mcs", "onSpeedSourceChanged: %d".format(controlUnit.speedSource.ordinal))
    }

    /**
     * Any change to a slot redraws all three handpiece icons and names.
     */
    override fun onHandpieceChanged(index: Int) {
        refreshHandpieceButtons()
    }

    /**
     * Maps fakePressure back to slider progress, so 0.25 becomes 250.
     */
    override fun onFakePressureChanged() {
        findViewById<SeekBar>(R.id.slPressure).progress = (1000 * controlUnit.fakePressure).toInt()
    }

    override fun onMotorLedEnabledChanged() {
        updateLightButton()
    }

    override fun onMotorLedPolarityChanged() {
        updateLightButton()
    }

    override fun onSwitchMotorByPressureChanged() {
    }

    /**
     * Fades the background of one voice command label. The command number is 1-based, so command 5
     * colours list[4].
     */
    class VoiceHighlightListener(
        private val list: List<TextView>,
        private val index: Int
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val ratio = animation.animatedValue as Float

            // The animated ratio becomes the alpha byte over a fixed RGB value, so 0.5 gives alpha
            // 127 and 1 gives 255.
            val color = ((ratio * 255).toInt() shl 24) + 0x2196f3
            list[index - 1].setBackgroundColor(color)
        }
    }

    @Keep
    fun voiceCommandDetected(command: Int) {
        playSample(1)
        // The list order matches the command numbers minus one: 1 light off, 2 light on, 3 reverse
        // label, 4 forward label, and 5 to 7 the three speed labels.
        val textViews = arrayOf(findViewById<TextView>(R.id.lbLightOff)  , findViewById<TextView>(R.id.lbLightOn),
                                findViewById<TextView>(R.id.lbReverse), findViewById<TextView>(R.id.lbForward),
            findViewById<TextView>(R.id.lbSpeed1), findViewById<TextView>(R.id.lbSpeed2), findViewById<TextView>(R.id.lbSpeed3)).toList()
        
        // speeds
        if (command in 5..7) {
            // Commands 5 to 7 load speed slots 0 to 2 of the current handpiece. Numbers outside 1
            // to 7 change nothing on the unit.
            controlUnit.setpoint = state.currentHandpiece.speeds[command-5].toFloat()
        }  else if(command == 1) {
            controlUnit.motorLedEnabled = 0
        } else if (command == 2) {
            controlUnit.motorLedEnabled = 1
        } else if (command == 3) {
            controlUnit.setDirection(1)
        } else if (command == 4) {
            controlUnit.setDirection(0)
        }

        voiceCommandDetectedValueAnimator.interpolator = LinearInterpolator()
        // The system animator scale defaults to 0.5 when unset. The duration is divided by it so
        // the scaled result stays near 100 ms per timeout unit. For example, timeout 5 at scale 1
        // gives 500 ms.
        val durationScale = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0.5f)
        voiceCommandDetectedValueAnimator.duration = (100f * state.voiceCommandTimeout / durationScale).toLong()
        // Update listeners from an earlier command are removed so only this command's label is
        // coloured.
        voiceCommandDetectedValueAnimator.removeAllUpdateListeners()
        voiceCommandDetectedValueAnimator.addUpdateListener(VoiceHighlightListener(textViews, command))
        // The end listener clears the label's background, hides the overlay, and removes itself so
        // it does not pile up across commands.
        voiceCommandDetectedValueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                textViews[command - 1].setBackgroundColor(0)
                findViewById<RelativeLayout>(R.id.voiceDetectOverlay).visibility = View.INVISIBLE
                animation.removeListener(this)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })


        voiceCommandDetectedValueAnimator.start()
    }

    /**
     * Kept for the same reason as voiceCommandDetected. It plays sample 0 and hides the overlay
     * when no command followed the wake word.
     */
    @Keep
    fun voiceCommandTimeout() {
        playSample(0)
        findViewById<RelativeLayout>(R.id.voiceDetectOverlay).visibility = View.INVISIBLE
    }

    /**
     * Kept for the same reason as voiceCommandDetected. On the wake word it enables only the
     * commands that would change something, dims the labels of the others, shows the overlay, and
     * runs the spinner over the timeout.
     */
    @Keep
    fun voiceCommandWake() {
        playSample(1)

        // Only commands that would change something stay enabled. For example, "forward" (3) is
        // offered only while reverse is 0.
        setVoiceDetectionCommandEnabled(3,controlUnit.reverse == 0)
        setVoiceDetectionCommandEnabled(4,controlUnit.reverse == 1)

        setVoiceDetectionCommandEnabled(1,controlUnit.motorLedEnabled == 1)
        setVoiceDetectionCommandEnabled(2,controlUnit.motorLedEnabled == 0)

        val textViews = arrayOf(
            findViewById<TextView>(R.id.lbSpeed1),
            findViewById<TextView>(R.id.lbSpeed2),
            findViewById<TextView>(R.id.lbSpeed3)
        )

        // A speed command is disabled, and its label dimmed, when its slot's speed already equals
        // the setpoint.
        for (i in speedButtons.indices) {
            val isDisabled = controlUnit.setpoint == state.currentHandpiece.speeds[i].toFloat()
            setVoiceDetectionCommandEnabled(i+5, !isDisabled)
            textViews[i].setTextColor(if (isDisabled) 0x33FFFFFF.toInt() else 0xFFFFFFFF.toInt())
        }


        // Cancelling and clearing first stops a previous wake word's animation from also writing
        // to the spinner.
        voiceDetectValueAnimator.cancel()
        voiceDetectValueAnimator.removeAllUpdateListeners()

        findViewById<TextView>(R.id.lbForward).setTextColor(if (controlUnit.reverse == 1) 0xFFFFFFFF.toInt() else 0x33FFFFFF.toInt())
        findViewById<TextView>(R.id.lbReverse).setTextColor(if (controlUnit.reverse == 0) 0xFFFFFFFF.toInt() else 0x33FFFFFF.toInt())

        findViewById<TextView>(R.id.lbLightOn).setTextColor(if (controlUnit.motorLedEnabled == 0) 0xFFFFFFFF.toInt() else 0x33FFFFFF.toInt())
        findViewById<TextView>(R.id.lbLightOff).setTextColor(if (controlUnit.motorLedEnabled == 1) 0xFFFFFFFF.toInt() else 0x33FFFFFF.toInt())

        findViewById<RelativeLayout>(R.id.voiceDetectOverlay).visibility = View.VISIBLE

        voiceDetectValueAnimator.setFloatValues(0f, 1f)
        voiceDetectValueAnimator.interpolator = LinearInterpolator()
        var durationScale = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0.5f)
        // Here timeout units are multiplied by 1000 instead of 100, so timeout 5 at scale 1 gives
        // a 5000 ms spinner.
        voiceDetectValueAnimator.duration = (1000f * state.voiceCommandTimeout / durationScale).toLong()
        voiceDetectValueAnimator.addUpdateListener { valueAnimator ->
            findViewById<CircularProgress>(R.id.spinner).progress = valueAnimator.animatedValue as Float
        }


        voiceDetectValueAnimator.start()
    }

    override fun onMotorLedIntensityChanged() {
    }

    override fun onMotorLedTimeoutChanged() {
    }

    override fun onMotorLedFadeInChanged() {
    }

    override fun onMotorLedFadeOutChanged() {
    }

    override fun onSleepTimeoutChanged() {
    }

    override fun onLightIntensitySourceChanged() {
    }

    override fun onReverseSourceChanged() {
    }

    /**
     * Runs on the UI thread. It cancels any open dialog on disconnect, switches the controls to
     * the connection state, and asks for the firmware checksum, whose reply is handled by the -999
     * callback in onCreate.
     */
    override fun onConnectionChanged() {
        runOnUiThread {
            if (!controlUnit.isConnected)
            {
                dialog?.cancel()
            }

            Log.i("mcs", "onConnectedChanged")
            setControlsEnabled(controlUnit.isConnected, controlUnit.isPermissionTimedOut)
            Log.i("mcs", "dataExchange send firmwareChecksum")
            // ask the control unit for its firmware checksum, answered through command id -999
            AccessoryHolder.usb?.sendJson("{\"id\":%d,\"get\":[\"firmwareChecksum\"]}".format(-999))
        }
    }

    /**
     * Implemented in native-lib. It is called with permitted true after the audio permission is
     * granted, and with false when the user declines in the denial dialog.
     */
    external fun createAudioEngine(assets: AssetManager, permitted: Boolean): Boolean

    /**
     * Enables or disables one voice command number, 1 to 7 as used in voiceCommandDetected.
     */
    external fun setVoiceDetectionCommandEnabled(command: Int, enabled: Boolean)

    /**
     * Plays a numbered native sound. The numbers 0 to 4 are used for timeout, voice, tap, save and
     * reset.
     */
    external fun playSample(sampleId: Int)

    /**
     * Voice detection follows the mic setting only in drive mode 0 and is off otherwise.
     */
    override fun onDriveModeChanged() {
        Log.i("mcs", "onDriveModeChanged")
        runOnUiThread{
            // Drive mode 0 fills the spinner over the motor light timeout in seconds. Any other
            // drive mode drains it from its current progress, so it does not jump, over the fade-in.
            if (controlUnit.driveMode == 0) {
                setVoiceDetectionEnabled(state.micEnabled)
                lightSpinnerValueAnimator.cancel()
                lightSpinnerValueAnimator.setFloatValues(0f, 1f)
                lightSpinnerValueAnimator.interpolator = LinearInterpolator()
                var durationScale = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0.5f)
                lightSpinnerValueAnimator.duration = (1000f * controlUnit.motorLedTimeout / durationScale).toLong()

                lightSpinnerValueAnimator.start()
            } else {
                setVoiceDetectionEnabled(false)
                lightSpinnerValueAnimator.cancel()
                // The drain starts from the spinner's current progress, so progress 0.6 with a 2
                // second fade-in goes from 0.6 to 0 over 2000 ms at scale 1.
                lightSpinnerValueAnimator.setFloatValues(findViewById<CircularProgress>(R.id.lightSpinner).progress, 0f)
                lightSpinnerValueAnimator.interpolator = LinearInterpolator()
                var durationScale = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0.5f)
                lightSpinnerValueAnimator.duration = (1000f * controlUnit.motorLedFadeIn / durationScale).toLong()

                lightSpinnerValueAnimator.start()
            }
        }
    }

    /**
     * Builds a popup listing every available handpiece type for the long-pressed slot.
     * HandpieceMenuListener applies the choice to that slot.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        if (v == null) return

        playSample(2)
        v.performHapticFeedback (HapticFeedbackConstants.VIRTUAL_KEY);

        // Views that are not handpiece buttons give -1 and open no menu.
        val index = handpieceButtons.indexOf(v)
        if (index < 0 || index > handpieceButtons.size) return

        /*
        Handpiece selection menu:

        1. create popup menu with one entry per available Handpiece
        2. mark each entry with a dot colored by its gearing (1, above or below 1),
           checked if it has the gearing of the handpiece at this button
         */

        val popup = PopupMenu(this, v)

        // Item ids are positions in Handpiece.availableHandpieces, so the menu listener can map a
        // choice back to that list. Each dot is blue for gearing exactly 1, red above 1 and green
        // below, and a checked dot marks types whose gearing equals this slot's.
        for((i,h) in Handpiece.availableHandpieces.withIndex()) {
            val item = popup.menu.add(0, i, i, h.name)

            if (state.handpieces[index].gearing != h.gearing) {
                if (h.gearing.compareTo(1f) == 0) {
                    item.setIcon(R.drawable.ic_menudot_blue)
                } else if (h.gearing > 1) {
                    item.setIcon(R.drawable.ic_menudot_red)
                } else {
                    item.setIcon(R.drawable.ic_menudot_green)
                }
            } else  {
                if (h.gearing.compareTo(1f) == 0) {
                    item.setIcon(R.drawable.ic_menudot_blue_checked)
                } else if (h.gearing > 1) {
                    item.setIcon(R.drawable.ic_menudot_red_checked)
                } else {
                    item.setIcon(R.drawable.ic_menudot_green_checked)
                }
            }
        }

        popup.setOnMenuItemClickListener(HandpieceMenuListener(this, popup, index))

        // From Q the public setForceShowIcon is used. Earlier versions reach it by reflection on
        // the menu's mPopup field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popup.setForceShowIcon(true)
        } else {
            try {
                var m: Method
                for (field in popup.javaClass.declaredFields) {
                    if ("mPopup" == field.name) {
                        field.isAccessible = true
                        val menuPopupHelper = field[popup]
                        val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                        m = classPopupHelper.getMethod(
                            "setForceShowIcon",
                            Boolean::class.javaPrimitiveType
                        )
                        m.invoke(menuPopupHelper, true)
                        break
                    }
                }
            } catch (e: Exception) {
                // If the reflection fails, the stack trace is printed and the menu is still shown,
                // possibly without icons.
                e.printStackTrace()
            }
        }



        popup.show()
    }

    /**
     * Saves the state as one JSON string under the "state" key, in the layout onCreate reads back.
     * apply() writes it in the background.
     */
    override fun onDestroy() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        val json = JSONObject()
        json.put("micEnabled", state.micEnabled)
        json.put("currentHandpieceIndex", state.currentHandpieceIndex)
        json.put("voiceCommandTimeout", state.voiceCommandTimeout)
        val handpiecesArray = JSONArray()
        for (handpiece in state.handpieces) {
            val handpieceJson = JSONObject()
            handpieceJson.put("name", handpiece.name)
            handpieceJson.put("maxCurrent", handpiece.maxCurrent)
            handpieceJson.put("gearing", handpiece.gearing)
            handpieceJson.put("speed", handpiece.speed)
            val speedsArray = JSONArray()
            for (speed in handpiece.speeds) {
                speedsArray.put(speed)
            }
            handpieceJson.put("speeds", speedsArray)
            handpiecesArray.put(handpieceJson)
        }
        json.put("handpieces", handpiecesArray)
        editor.putString("state", json.toString()).apply()
        super.onDestroy()
    }

    /**
     * Runs on the UI thread because the unit may report sleep from another thread.
     */
    override fun onSleepingChanged() {
        runOnUiThread {
            val window = window
            val layoutParams = window.attributes
            // The window is dimmed to 0.1 while controlUnit.isSleeping and forced to full
            // brightness otherwise.
            layoutParams.screenBrightness = if (controlUnit.isSleeping) 0.1f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            window.attributes = layoutParams
        }
    }

    /**
     * Stops control unit callbacks while the screen is not in the foreground. onResume adds the
     * listener again.
     */
    override fun onPause() {
        controlUnit.listeners.remove(this)

        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Log.i("mcs", "permissions result arrived: grantResults:%d".format(grantResults.size))

        // Only request code 200, the audio permission, is handled. The results for 201 and 202 are
        // only logged.
        if (requestCode == 200) {
            // An empty result, which happens when the request is interrupted, is treated like a
            // denial. The dialog then offers to start the engine without audio or to ask again.
            if (grantResults.isEmpty() || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.i("mcs", "no grantResults!")
                findViewById<ImageButton>(R.id.btnMic).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_off))

                AlertDialog.Builder(this)
                    .setTitle(R.string.audio_permission_denied_title)
                    .setIcon(R.drawable.ic_mic_off)
                    .setMessage(R.string.audio_permission_denied_message)
                    .setNegativeButton(R.string.audio_permission_deny, DialogInterface.OnClickListener { dialogInterface, i ->
                        findViewById<ImageButton>(R.id.btnMic).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_off))
                        createAudioEngine(assets, false)
                    })
                    .setPositiveButton(R.string.audio_permission_retry, DialogInterface.OnClickListener { dialogInterface, i ->
                        ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                            200)
                    })
                    .create()
                    .show()
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.i("mcs", "permission: %d".format(grantResults[0]))
            } else {
                Log.i("mcs", "permission granted!")

                // permission was granted!
                createAudioEngine(assets, true)
                // Granting the permission also turns the microphone on in the saved state.
                state.micEnabled = true
                findViewById<ImageButton>(R.id.btnMic).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_on))
            }
        }
    }

    /**
     * The contains check avoids adding a second registration on the first resume after onCreate.
     */
    override fun onResume() {
        super.onResume()

        // onCreate added it already before the first resume
        if (!controlUnit.listeners.contains(this)) controlUnit.listeners.add(this)
    }

    /**
     * Picks the icon colour by gearing: red above 1, blue for exactly 1.0, and green otherwise,
     * including NaN. current picks the selected or unselected variant.
     */
    fun getHandpieceIconRes(gearing: Float, current: Boolean): Int {
        if (gearing > 1) {
            if (current)
                return R.drawable.avd_red_on
            return R.drawable.avd_red_off
        } else if (gearing == 1f) {
            if (current)
                return R.drawable.avd_blue_on
            return R.drawable.avd_blue_off
        } else {
            if (current)
                return R.drawable.avd_green_on
            return R.drawable.avd_green_off
        }
    }
}
