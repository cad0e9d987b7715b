/*
 * Shows and edits device settings held by SettingsControlUnit, plus a pressure-unit choice kept in
 * default SharedPreferences. onCreate first obtains both stores, then loads each setting into a
 * seek bar and a text label. The sleep and fade/timeout settings pass through SeekScale; the
 * intensities are scaled linearly. It then attaches listeners that write touched changes back to
 * the control unit and redraw the matching label. The helper methods read controlUnit and prefs,
 * so they must only run after onCreate has assigned them.
 */
package net.dorvodor.mcs

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.os.Bundle
import android.transition.Explode
import android.view.View
import android.view.Window
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.preference.PreferenceManager
import app.device.SettingsControlUnit
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import util.SeekScale

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned once in onCreate and used by every listener and helper; any access before that
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var controlUnit: SettingsControlUnit
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        controlUnit = SettingsControlUnit.getInstance(this)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Enable animation
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws, so this stays above the layout call.
        window.exitTransition = Explode()

        // Configure Content View
        setContentView(R.layout.settings_activity)

        // Set Initial values
        findViewById<SeekBar>(R.id.sbSleepTimeout).progress = (1000 * SeekScale.toFraction(controlUnit.sleepTimeoutState, 60f, 3600f, 2f)).toInt()
        // Intensities are fractions mapped linearly onto the 1000-step scale the listeners divide
        // by, e.g. 0.35 becomes progress 350.
        findViewById<SeekBar>(R.id.sbStatusLedIntensity)  .progress = (1000 * controlUnit.statusLedIntensityState).toInt()
        findViewById<SeekBar>(R.id.sbMotorLedIntensity)   .progress = (1000 * controlUnit.motorLedIntensityState).toInt()
        // Fade values use SeekScale over 0 to 2 seconds with the same third argument as the fade
        // listeners, so loading and saving use one mapping.
        findViewById<SeekBar>(R.id.sbMotorLedFadeIn)      .progress = (1000 * SeekScale.toFraction(controlUnit.motorLedFadeInState, 0f, 2f, 2f)).toInt()
        findViewById<SeekBar>(R.id.sbMotorLedFadeOut)     .progress = (1000 * SeekScale.toFraction(controlUnit.motorLedFadeOutState, 0f, 2f, 2f)).toInt()
        findViewById<SeekBar>(R.id.sbMotorLedTimeout)     .progress = (1000 * SeekScale.toFraction(controlUnit.motorLedTimeoutState, 0f, 30f, 2f)).toInt()

        // Sleep timeout needs unit switching, so its label comes from a helper; the others are
        // formatted inline.
        updateSleepTimeoutLabel()
        // %.0f rounds, so 0.35 shows as "35%"; String.format uses the default locale, so decimal
        // separators in the second-based labels may differ.
        findViewById<TextView>(R.id.lbStatusLedIntensityValue).text = String.format("%.0f%%", 100f * controlUnit.statusLedIntensityState)
        findViewById<TextView>(R.id.lbMotorLedIntensityValue) .text = String.format("%.0f%%", 100f * controlUnit.motorLedIntensityState)
        findViewById<TextView>(R.id.lbMotorLedFadeInValue)    .text = String.format("%.1fs", controlUnit.motorLedFadeInState)
        findViewById<TextView>(R.id.lbMotorLedFadeOutValue)   .text = String.format("%.1fs", controlUnit.motorLedFadeOutState)
        findViewById<TextView>(R.id.lbMotorLedTimeoutValue)   .text = String.format("%.1fs", controlUnit.motorLedTimeoutState)

        // Configure listeners
        findViewById<SeekBar>(R.id.sbSleepTimeout).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Values are applied only while the bar is physically pressed. Any progress change
                // made without a touch is ignored, including one reported with fromUser true.
                if (!seekBar.isPressed) return
                // Progress 500 gives fraction 0.5, which SeekScale maps into the 60 to 3600 second
                // range before it is stored.
                currentControlUnit().sleepTimeoutState = SeekScale.fromFraction(progress.toFloat() / 1000f, 60f, 3600f, 2f)
                // The label is rebuilt from the value stored in the control unit, not from the raw
                // progress.
                updateSleepTimeoutLabel()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }
        })
        findViewById<SeekBar>(R.id.sbStatusLedIntensity).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!seekBar.isPressed) return
                currentControlUnit().statusLedIntensityState = progress.toFloat() / 1000f
                findViewById<TextView>(R.id.lbStatusLedIntensityValue).text = String.format("%.0f%%", 100f * currentControlUnit().statusLedIntensityState)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }
        })
        findViewById<SeekBar>(R.id.sbMotorLedIntensity).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!seekBar.isPressed) return
                currentControlUnit().motorLedIntensityState = progress.toFloat() / 1000f
                findViewById<TextView>(R.id.lbMotorLedIntensityValue).text = String.format("%.0f%%", 100f * currentControlUnit().motorLedIntensityState)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }
        })
        findViewById<SeekBar>(R.id.sbMotorLedFadeIn).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!seekBar.isPressed) return
                currentControlUnit().motorLedFadeInState = SeekScale.fromFraction(progress.toFloat() / 1000f, 0f, 2f, 2f)
                findViewById<TextView>(R.id.lbMotorLedFadeInValue).text =  String.format("%.1fs", currentControlUnit().motorLedFadeInState)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }
        })
        findViewById<SeekBar>(R.id.sbMotorLedFadeOut).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!seekBar.isPressed) return
                currentControlUnit().motorLedFadeOutState = SeekScale.fromFraction(progress.toFloat() / 1000f, 0f, 2f, 2f)
                findViewById<TextView>(R.id.lbMotorLedFadeOutValue).text = String.format("%.1fs", currentControlUnit().motorLedFadeOutState)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }
        })
        findViewById<SeekBar>(R.id.sbMotorLedTimeout).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!seekBar.isPressed) return
                currentControlUnit().motorLedTimeoutState = SeekScale.fromFraction(progress.toFloat() / 1000f, 0f, 30f, 2f)
                findViewById<TextView>(R.id.lbMotorLedTimeoutValue).text = String.format("%.1fs", currentControlUnit().motorLedTimeoutState)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //nothing to do
            }
        })
        findViewById<RadioGroup>(R.id.psi_bar_button_group).setOnCheckedChangeListener { group, checkedId ->
            val index = group.indexOfChild(group.findViewById<RadioButton>(checkedId))
            val editor = prefs.edit()
            editor.putInt("pressureDisplayMode", index)
            // commit writes synchronously, so updatePressureButtons reads the new value on the
            // next line.
            editor.commit()
            updatePressureButtons()
        }
        findViewById<MaterialButton>(R.id.btnMonitor).setOnClickListener {
            // Finishing after the launch means back navigation from Monitor does not return to
            // this screen.
            val intent = Intent(this@SettingsActivity, Monitor::class.java)
            startActivity(intent)
            finish()
        }

        // Show home, then home as up
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME)
        // The second argument is a mask, so each call sets only its own flag, and the two calls
        // leave both enabled.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP)

        // Hide monitor button in non-debuggable builds
        if ((applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) <= 0) {
            // Builds without the FLAG_DEBUGGABLE bit get no visible route to Monitor.
            findViewById<MaterialButton>(R.id.btnMonitor).visibility = View.GONE
        }

        // Any stored value other than 0 selects bar. Because the listener is already attached,
        // this check() call also re-saves the mode and restyles the buttons.
        findViewById<RadioGroup>(R.id.psi_bar_button_group).check(when(prefs.getInt("pressureDisplayMode", 0)) {
            0    -> R.id.btnPsi
            else -> R.id.btnBar
        })
        // Styles the buttons even when check() does not fire the listener, as happens when the
        // target button is already checked.
        updatePressureButtons()
    }

    // Current control unit
    fun currentControlUnit(): SettingsControlUnit {
        return controlUnit
    }

    /// Update labels
    fun updateSleepTimeoutLabel() {
        // The timeout is truncated to whole seconds, e.g. 3725.6 becomes 3725, giving 62 minutes
        // and 5 seconds.
        val minutes = (controlUnit.sleepTimeoutState.toInt() / 60)
        val seconds = controlUnit.sleepTimeoutState.toInt() % 60

        if (minutes >= 60) {
            // 62 minutes shows as "1h 2m"; seconds are dropped at this size.
            findViewById<TextView>(R.id.lbSleepTimeoutValue).text = String.format("%dh %dm", minutes / 60, minutes % 60)
        }
        else if (minutes > 10) {
            // Above 10 minutes only minutes are shown: 754 seconds gives "12m", and Formatter
            // ignores the surplus seconds argument. Exactly 10 minutes falls through to "10m 0s".
            findViewById<TextView>(R.id.lbSleepTimeoutValue).text = String.format("%dm", minutes, seconds)
        }
        else if (minutes > 0) {
            findViewById<TextView>(R.id.lbSleepTimeoutValue).text = String.format("%dm %ds", minutes, seconds)
        }
        else {
            // Under one minute only seconds remain, e.g. 45 shows "45s".
            findViewById<TextView>(R.id.lbSleepTimeoutValue).text = String.format("%ds", seconds)
        }
    }

    fun updatePressureButtons() {
        if (prefs.getInt("pressureDisplayMode", 0) == 0) {
            findViewById<RadioButton>(R.id.btnPsi).setTypeface(null, Typeface.BOLD)
            findViewById<RadioButton>(R.id.btnBar).setTypeface(null, Typeface.NORMAL)
            // 0xaa000000 is above Int.MAX_VALUE, so Kotlin types the literal as Long and it needs
            // toInt(); 0x44000000 fits in Int as written.
            findViewById<RadioButton>(R.id.btnPsi).setTextColor(0xaa000000.toInt()) // semi transparent black
            findViewById<RadioButton>(R.id.btnBar).setTextColor(0x44000000) // semi transparent black
        }
        else {
            findViewById<RadioButton>(R.id.btnPsi).setTypeface(null, Typeface.NORMAL)
            findViewById<RadioButton>(R.id.btnBar).setTypeface(null, Typeface.BOLD)
            findViewById<RadioButton>(R.id.btnPsi).setTextColor(0x44000000) // semi transparent black
            findViewById<RadioButton>(R.id.btnBar).setTextColor(0xaa000000.toInt()) // semi transparent black
        }
    }


}
