/*
 * Fragment showing control unit status: it registers as a listener on the shared
 * SettingsControlUnit when attached and unregisters on detach, and loads warning and error sounds
 * into a SoundPool. While resumed it runs two timers: one fires a task every 100 ms, and every 200
 * ms the other posts a DisplayUpdater to the UI thread and blinks the warning overlay while the
 * motor error or temperature icon is visible. Drive mode changes show or hide the motor error icon
 * and play or stop the error sound. Timers are built in onResume and cancelled in onPause.
 */
package net.dorvodor.mcs

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.device.ControlUnitListener
import app.device.DisplayUpdater
import app.device.SettingsControlUnit
import java.util.Timer
import java.util.TimerTask

class ValueDisplayFragment : Fragment(), ControlUnitListener {
    /**
     * Set in onCreate, which the lifecycle runs before onResume reads it.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * True when the stored pressureDisplayMode is 0, which is also the default when nothing is
     * stored; any other stored value makes it false.
     */
    internal var pressureUnitFlag = true

    internal lateinit var controlUnit: SettingsControlUnit
    internal var soundPool: SoundPool? = null
    internal var warningStreamId: Int? = null
    private var errorStreamId: Int? = null
    /**
     * Replaced in each onResume, because a cancelled java.util.Timer throws if scheduled again.
     */
    private var warningTimer = Timer("warningTimer")
    private var valueTimer = Timer("valueUpdateTimer")
    private class ValueUpdateTask : TimerTask() {
        override fun run() {
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        with(requireActivity().applicationContext) {
            controlUnit = SettingsControlUnit.getInstance(this)
            controlUnit.listeners.add(this@ValueDisplayFragment)
        }
        // Up to 6 streams can play at once; the pool is released and set to null in onDetach.
        soundPool = SoundPool(6, AudioManager.STREAM_MUSIC, 0)
        // load returns a sound id at once while loading goes on in the background.
        warningSoundId = soundPool!!.load(context, R.raw.warning, 1)
        errorSoundId = soundPool!!.load(context, R.raw.error, 1)
    }

    /**
     * Stays -1 until onAttach loads the sound.
     */
    internal var warningSoundId: Int = -1
    private var errorSoundId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        pressureUnitFlag = prefs.getInt("pressureDisplayMode", 0) == 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_value_display, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
     // All three indicators start hidden; the warning timer and onDriveModeChanged show them
     // later.
     requireView().findViewById<ImageView>(R.id.imgMotorError).visibility = View.GONE
     requireView().findViewById<ImageView>(R.id.imgTempWarning).visibility = View.GONE
     requireView().findViewById<FrameLayout>(R.id.layoutWarning).visibility = View.GONE



        super.onActivityCreated(savedInstanceState)
    }

    override fun onMotorLedTimeoutChanged() {
    }

    override fun onResume() {
        val displayMode = prefs.getInt("pressureDisplayMode", 0)

        // Re-read on every resume, so a display mode changed while paused takes effect.
        pressureUnitFlag = displayMode == 0
        valueTimer = Timer("valueUpdateTimer")
        // First run after 100 ms, then every 100 ms.
        valueTimer.scheduleAtFixedRate(ValueUpdateTask(), 100, 100)

        warningTimer = Timer("warningTimer")
        // Runs on the timer's own thread, so every view change below is posted to the UI thread.
        warningTimer.scheduleAtFixedRate(object: TimerTask() {
            override fun run() {
                val upRunnable = DisplayUpdater(this@ValueDisplayFragment)

                // activity is null once the fragment is detached; the safe call then drops the
                // update.
                activity?.runOnUiThread(upRunnable)

                // While either icon is visible, each 200 ms tick flips the overlay between visible
                // and hidden, giving a 400 ms blink cycle.
                if (requireView().findViewById<ImageView>(R.id.imgMotorError).visibility == View.VISIBLE
                    || requireView().findViewById<ImageView>(R.id.imgTempWarning).visibility == View.VISIBLE) {
                    // Blink the warning overlay while a warning icon is shown
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            // The view may be destroyed between posting and running; returning
                            // early keeps requireView from throwing.
                            if (view == null) return
                            requireView().findViewById<FrameLayout>(R.id.layoutWarning).visibility =
                                if (requireView().findViewById<FrameLayout>(R.id.layoutWarning).visibility == View.VISIBLE) View.GONE else View.VISIBLE
                        }
                    }
                    )
                } else {
                    // no warning icon left: the overlay ends hidden
                    activity?.runOnUiThread { view?.findViewById<FrameLayout>(R.id.layoutWarning)?.visibility = View.GONE }
                }
            }
        }, 200, 200)

        super.onResume()
    }

    override fun onSpeedLimitSourceChanged() {
    }

    override fun onFakePressureChanged() {
    }

    override fun onConnectionChanged() {
    }

    override fun onMotorLedFadeInChanged() {
    }

    override fun onSpeedSourceChanged() {
    }

    override fun onStatusLedIntensityChanged() {
    }

    override fun onMotorLedEnabledChanged() {
    }

    override fun onMotorLedPolarityChanged() {
    }

    override fun onDriveModeChanged() {
        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                // Drive mode 2 shows the motor error icon and plays the error sound once, without
                // looping. The stream id is kept so the sound can be stopped when the drive
                // mode changes.
                if (view == null) return
                if (controlUnit.driveMode == 2)
                {
                    requireView().findViewById<ImageView>(R.id.imgMotorError).visibility = View.VISIBLE
                    errorStreamId = soundPool?.play(errorSoundId, 1f, 1f, 0, 0, 1f)
                }
                else
                {
                    requireView().findViewById<ImageView>(R.id.imgMotorError).visibility = View.GONE
                    // Only a stream started here is stopped, and it is cleared so a later mode
                    // change does not stop it again.
                    if (errorStreamId != null) {
                        soundPool?.stop(errorStreamId!!)
                        errorStreamId = null
                    }
                }
            }
        })
    }

    override fun onSleepingChanged() {
    }

    override fun onReverseSourceChanged() {
    }

    override fun onMotorLedIntensityChanged() {
    }

    override fun onSwitchMotorByPressureChanged() {
    }

    override fun onLightIntensitySourceChanged() {
    }

    override fun onRequestedSpeedChanged() {
    }

    override fun onSleepTimeoutChanged() {
    }

    override fun onReverseChanged() {
    }

    override fun onPause() {
        valueTimer.cancel() // (Detener timer de valores de interfaz de usuario)
        valueTimer.purge()
        // Both timers stop here and are rebuilt in onResume, so nothing is posted to the UI while
        // paused.
        warningTimer.cancel()

        super.onPause()
    }

    override fun onMotorLedFadeOutChanged() {
    }

    override fun onDetach() {
        // Balances onAttach: no more status callbacks, and the sounds of this attach are freed.
        controlUnit.listeners.remove(this)
        soundPool?.release()
        soundPool = null
        warningStreamId = null
        errorStreamId = null
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
