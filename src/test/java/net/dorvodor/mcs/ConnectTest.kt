/*
 * Checks what the app sends after MainActivity starts with a unit attached: empty warm-up objects,
 * a firmwareChecksum request, each stored setting, one message with id 1, and polls with id 2. The
 * asserts read the unit's record of received messages once at least ten polls are in.
 */
package net.dorvodor.mcs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @Test
    fun connectSendsWarmUpSettingsLimitsAndPolls() {
        Mcs1().attach().use { unit ->
            Robolectric.buildActivity(MainActivity::class.java).setup()
            unit.waitFor { unit.received().count { it.optInt("id") == 2 } >= 10 }
            val got = unit.received()
            // An empty JSON object has length zero, so this counts the warm-up messages.
            assertTrue(got.count { it.length() == 0 } >= 10)
            // This is matched by its exact text, so it must be a checksum request that carries no
            // id field.
            assertTrue(got.any { it.toString() == """{"get":["firmwareChecksum"]}""" })
            for (key in listOf("requestedSpeed", "reverse", "motorLedEnabled", "motorLedPolarity", "statusLedIntensity",
                    "motorLedIntensity", "motorLedFadeOutDelay", "motorLedFadeIn", "motorLedFadeOut", "fakePressure",
                    "sleepTimeout", "speedSource", "speedLimitSource", "lightIntensitySource", "reverseSource", "switchMotorByPressure")) {
                // The key is the assertion message, so a failure names the setting that never went
                // out.
                assertTrue(key, got.any { it.has(key) })
            }
            assertEquals(1, got.count { it.optInt("id") == 1 })
            val firstPoll = got.indexOfFirst { it.optInt("id") == 2 }
            // The single id-1 message must come before the first poll.
            assertTrue(got.indexOfFirst { it.optInt("id") == 1 } < firstPoll)
        }
    }
}
