/*
 * Runs the mic button through its permission flow, then calls the voice callbacks directly on the
 * activity while a simulated unit is attached. A denied request shows a Deny/Retry dialog, and
 * Retry asks again; once the permission is granted, each click flips the mic state and icon. Wake
 * shows an overlay that dims the commands matching the present state, and timeout hides it. Each
 * command number must send one key and value to the unit.
 */
package net.dorvodor.mcs

import android.Manifest.permission.RECORD_AUDIO
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 12: the mic button with its permission flow, and the voice engine's wake, command and timeout callbacks. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @Test
    fun micPermissionAndVoiceCommands() {
        Mcs1().attach().use { unit ->
            val activity = unit.startMain()
            val mic = activity.findViewById<ImageButton>(R.id.btnMic)
            mic.performClick() // no RECORD_AUDIO yet
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(RECORD_AUDIO), asked.requestedPermissions.toList())
            // The denial is delivered by calling the callback directly with code 200.
            activity.onRequestPermissionsResult(200, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertEquals("Deny", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
            assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The identity check waits for a new request object, so the request from the first
            // click cannot end the wait.
            unit.waitFor { shadowOf(activity).lastRequestedPermission !== asked }
            assertEquals(listOf(RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

            shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
            // The first click after granting leaves micEnabled false and the second sets it true.
            mic.performClick()
            assertFalse(activity.state.micEnabled)
            assertEquals(R.drawable.ic_mic_off, shadowOf(mic.drawable).createdFromResId)
            mic.performClick()
            assertTrue(activity.state.micEnabled)
            assertEquals(R.drawable.ic_mic_on, shadowOf(mic.drawable).createdFromResId)

            // light on, forward, 10000 = preset 2: only the other commands are offered
            val overlay = activity.findViewById<View>(R.id.voiceDetectOverlay)
            activity.voiceCommandWake()
            assertEquals(View.VISIBLE, overlay.visibility)
            val dim = 0x33FFFFFF
            val white = 0xFFFFFFFF.toInt()
            // Colours follow the id order below, so lbLightOn, lbForward and lbSpeed2 are dim and
            // the other four are white.
            assertEquals(listOf(dim, white, dim, white, white, dim, white),
                listOf(R.id.lbLightOn, R.id.lbLightOff, R.id.lbForward, R.id.lbReverse, R.id.lbSpeed1, R.id.lbSpeed2, R.id.lbSpeed3)
                    .map { activity.findViewById<TextView>(it).currentTextColor })
            activity.voiceCommandTimeout()
            assertEquals(View.INVISIBLE, overlay.visibility)
            // 1 and 2 set motorLedEnabled to 0 and 1, 3 and 4 set reverse to 1 and 0, and 5 to 7
            // request 5000, 10000 and 20000. Each wait checks the latest message carrying that
            // key.
            for ((command, key, value) in listOf(Triple(1, "motorLedEnabled", 0), Triple(2, "motorLedEnabled", 1),
                    Triple(3, "reverse", 1), Triple(4, "reverse", 0), Triple(5, "requestedSpeed", 5000),
                    Triple(6, "requestedSpeed", 10000), Triple(7, "requestedSpeed", 20000))) {
                activity.voiceCommandDetected(command)
                unit.waitFor { unit.received().lastOrNull { it.has(key) }?.getInt(key) == value }
            }
        }
    }
}
