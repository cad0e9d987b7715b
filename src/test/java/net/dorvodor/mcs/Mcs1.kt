package net.dorvodor.mcs

import accessory.AccessoryHolder
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File

/** Starts the MCS1 stand-in (stubs/mcs1.py) behind a pseudo-terminal and attaches it to Robolectric's UsbManager as the accessory. */
class Mcs1(firmware: ByteArray? = null) : Closeable {
    private val process: Process
    private val messages = ArrayList<JSONObject>()

    init {
        val bytes = firmware ?: RuntimeEnvironment.getApplication().resources
            .openRawResource(R.raw.firmware_encrypted).use { it.readBytes() }
        val firmwareFile = File.createTempFile("mcs1-firmware", ".bin").absoluteFile
        firmwareFile.deleteOnExit()
        firmwareFile.writeBytes(bytes)
        // the file ShadowUsbManager.openAccessory opens
        val link = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(),
            "usb-accessory-file").absoluteFile
        process = ProcessBuilder("python3", "stubs/mcs1.py", "--link", link.path, "--firmware", firmwareFile.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val stdout = process.inputStream.bufferedReader()
        val first = stdout.readLine()
        if (first != "ready") throw IllegalStateException("the MCS1 stand-in did not start: $first")
        Thread {
            for (line in stdout.lineSequence()) {
                if (line.startsWith("rx ")) synchronized(messages) { messages.add(JSONObject(line.substring(3))) }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Attaches the unit to the UsbManager as the accessory, granting the app's permission when [grant]. */
    fun attach(grant: Boolean = true): Mcs1 {
        val usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
        val accessory = UsbAccessory("Dorvodor", "MCS1", "motor control unit", "1.0", "", null as String?)
        shadowOf(usbManager).setAttachedUsbAccessory(accessory)
        if (grant) shadowOf(usbManager).grantPermission(accessory)
        return this
    }

    /** Merges the keys of one JSON object into the stand-in's table. */
    fun set(values: String) {
        process.outputStream.write((values + "\n").toByteArray())
        process.outputStream.flush()
    }

    /** Every message the unit got so far, in order. */
    fun received(): List<JSONObject> = synchronized(messages) { ArrayList(messages) }

    /** Runs the main looper and checks [condition] until it holds; fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("not reached within $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Starts MainActivity and waits until it is connected and its value display is up. */
    fun startMain(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.findViewById<View>(R.id.lbMotorSpeed) != null }
        return activity
    }

    /**
     * Asks the unit its firmwareChecksum through the app's link and waits for the answer; the unit
     * answers in order, so every earlier answer has been handled by then.
     */
    fun checksum(): String {
        var answer: String? = null
        AccessoryHolder.usb!!.addCommandCallback(77) { answer = it.getString("firmwareChecksum") }
        AccessoryHolder.usb!!.sendJson("""{"id":77,"get":["firmwareChecksum"]}""")
        waitFor { answer != null }
        waitFor { true } // runs what the answers posted
        return answer!!
    }

    /** Ends the stand-in process: the unit goes away. */
    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
