/*
 * Adds message framing and a firmware upload sequence on top of the USB accessory thread. Incoming
 * bytes are collected in a 64 KiB buffer until a newline. The last 8 hex digits are checked
 * against a CRC-32 of the rest, and the JSON body goes to handleMessage. Replies with ids -10001,
 * -10002 and -10003 drive the upload: each address reply triggers the next chunk of at most 64
 * bytes, then verification, then flashing, with progress reported through firmwareListener. Other
 * ids go to callbacks registered with addCommandCallback, and a timer writes a newline every 20 ms
 * under sendLock.
 */
package app.device

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Timer
import java.util.TimerTask
import java.util.zip.CRC32
import kotlin.math.max
import net.dorvodor.mcs.R
import org.json.JSONObject

/***
 * Protocol:
 *
 * Every message is JSON directly followed by its CRC32 as 8 HEX digits
 * and terminated by \n.
 *
 * Empty lines are ignored, so an extra \n may be sent to flush partially
 * received data.
 */
class FirmwareAccessoryService(context: Context) : UsbAccessoryThread(context) {
    /**
     * Holds the line being assembled; bufferLength counts the bytes in it and is reset to 0 after
     * every line, good or bad.
     */
    val buffer: ByteArray
    var bufferLength = 0

    /** Instance-specific CRC-32 hasher */
    val crc: CRC32

    /** Instance-specific timer */
    val timer: Timer

    /** Instance-specific mapping of command id to callbacks */
    val commandCallbacks: HashMap<Int, ArrayList<(JSONObject) -> Unit>>

    /**
     * The whole firmware resource, read into memory at construction; upload offsets index into it.
     */
    val firmware: ByteArray

    val base64Encoder: Base64.Encoder

    /**
     * -1 after construction, after an open and after a failed verification; otherwise the last
     * percentage reported.
     */
    var uploadPercent: Int
    var firmwareListener: FirmwareListener? = null

    fun reportCorrupted() {
        Log.e("mcs", "Corrupted command received")
    }

    /**
     * Call with JSONObject obtained from JSON
     * @param data JSONObject to be parsed and processed
     */
    fun handleMessage(data: JSONObject) {
        // No ID
        if (!data.has("id")) {
            return
        }
        // getInt throws if id isn't numeric; onBytesReceived catches and logs the exception.
        val commandType = data.getInt("id")

        // Commands execution
        if (commandType == -10001 || commandType == -10002 || commandType == -10003) {
            // Messages carrying a status are ignored
            if (data.has("status")) return

            // Send of firmware in progress...
            if (commandType == -10001) {
                // Get current offset
                val offset = data.getInt("bin_addr")
                // Check if the whole firmware was sent
                if (offset >= firmware.size) {
                    // Yes! finish the firmware upload
                    uploadPercent = 100
                    Log.i("mcs", "Uploading firmware $uploadPercent%")
                    Log.i("mcs", "Firmware size = " + firmware.size)
                    Log.i("mcs", "Verifying firmware...")
                    firmwareListener?.onProgress(uploadPercent, "Verifying firmware...")
                    sendJson("{\"id\":-10002, \"get\":[\"bin_verify\"]}")
                }

                // No! continue with uploading!
                else {
                    // Calculate percent done
                    val percent = 100 * offset / firmware.size
                    if (percent != uploadPercent) {
                        Log.i("mcs", "Uploading firmware $percent%")
                        uploadPercent = percent
                        firmwareListener?.onProgress(uploadPercent, "Uploading firmware...")
                    }

                    // Determine how much bytes to read
                    val bytesToRead = (firmware.size - offset).coerceAtMost(64)

                    // Compile next segment of binary
                    val base64 = base64Encoder.encodeToString(
                            this.firmware.copyOfRange(offset, offset + bytesToRead)
                    )
                    // The chunk carries no id, so any reply to it returns early in handleMessage.
                    // The id -10001 request that follows brings back the new offset and the next
                    // step.
                    val dataJson = "{\"bin_addr\":$offset, \"bin_write\":\"$base64\"}"

                    // Send next segment and inquire the situation
                    sendJson(dataJson)
                    sendJson(String.format("{\"id\":%d, \"get\":[\"bin_addr\"]}", -10001))
                }
            }

            // Send of verification done...
            else if (commandType == -10002) {
                // getBoolean throws if bin_verify is missing.
                if (data.getBoolean("bin_verify")) {
                    Log.i("mcs", "Flashing firmware...")
                    firmwareListener?.onProgress(uploadPercent, "Flashing firmware...")
                    // The flash request uses id -10003, so its answer comes back to the branch
                    // below; onFlashing fires right after the request is sent, not when the answer
                    // arrives.
                    sendJson(String.format("{\"id\":%d,\"get\":[\"bin_flash\"]}", -10003))
                    firmwareListener?.onFlashing()
                } else {
                    firmwareListener?.onError("Firmware verification failed.")
                    uploadPercent = -1
                    Log.e("mcs", "Firmware verification error")
                }
            }

            // Send of flashing done...
            else if (commandType == -10003) {
                // A successful flash reports nothing here.
                if (!data.getBoolean("bin_flash")) {
                    firmwareListener?.onError("Firmware flashing failed.")
                    Log.e("mcs", "Firmware verification error while flashing")
                }
            }
        }

        // Interface requests
        else {
            // Find command to execute
            synchronized(commandCallbacks) {
                // Find the command callback itself
                val callbacks = commandCallbacks[commandType] ?: return

                // Call them
                for (callback in callbacks) {
                    callback(data)
                }
            }
        }
    }

    /**
     * Add callback to command when the requested command is received
     * @param commandType ID of command to observe
     * @param callback Callback to be invoked when command is received
     */
    fun addCommandCallback(commandType: Int, callback: (JSONObject) -> Unit) {
        // Callbacks are never removed, and the same callback added twice runs twice.
        synchronized(commandCallbacks) {
            // Question: do we have any callbacks for this command?
            if (!commandCallbacks.containsKey(commandType)) {
                commandCallbacks[commandType] = ArrayList()
            }

            // Obtain associated arraylist
            val map = commandCallbacks[commandType]!!

            // Add the callback
            map.add(callback)
        }
    }

    init {
        // 65536 bytes; a longer line is dropped as corrupted.
        buffer = ByteArray(0x10000)
        crc = CRC32()
        timer = Timer("dataUpdateTimer")
        commandCallbacks = HashMap()
        this.uploadPercent = -1

        // The raw resource is copied in 8192-byte reads until read returns -1.
        val resource = context.resources.openRawResource(R.raw.firmware_encrypted)
        val byteStream = ByteArrayOutputStream(max(8192, resource.available()))
        val buf = ByteArray(8192)
        try {
            var readLen = resource.read(buf)
            while (readLen >= 0) {
                byteStream.write(buf, 0, readLen)
                readLen = resource.read(buf)
            }
        } finally {
            resource.close()
        }
        firmware = byteStream.toByteArray()

        base64Encoder = Base64.getEncoder()

        // Send a newline every 20 ms
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                synchronized(sendLock) {
                    writeBytes(newline, 0, newline.size)
                }
            }
        }, 20, 20)
    }

    /**
     * Collect received bytes into messages and process them
     */
    override fun onBytesReceived(bytes: ByteArray, length: Int) {
        var NEWLINE = '\n'.toByte()
        for (b in bytes.take(length)) {
            // If it is not \n - push to buffer
            if (b != NEWLINE) {
                // A line longer than the buffer is reported and the buffer cleared; collection
                // carries on with the bytes that follow.
                if (bufferLength < buffer.size)
                    buffer[bufferLength++] = b
                else {
                    reportCorrupted()
                    bufferLength = 0
                }
            } else {
                // Does buffer contain anything?
                if (bufferLength == 0) continue

                // Is buffer length sufficient?
                if (bufferLength < 8) {
                    reportCorrupted()
                    bufferLength = 0
                    continue
                }
                // Drops the 8 CRC digits from the length; for example, a 20-byte line leaves a
                // 12-byte JSON body.
                bufferLength -= 8

                // Obtain the checksum of data
                crc.reset()
                crc.update(buffer, 0, bufferLength)
                val crcValue: Long = crc.value

                // Obtain the checksum of CRC32
                var crcCheck: Long = 0
                val len = bufferLength + 8
                for (i in bufferLength until len) {
                    crcCheck *= 0x10
                    // Each hex digit becomes its low nibble, plus 9 when bit 0x10 is clear: '7'
                    // (0x37) gives 7, while 'F' (0x46) and 'f' (0x66) both give 6 + 9 = 15.
                    crcCheck += buffer[i].toInt().and(0x0F) + if (0 == buffer[i].toInt() and 0x10) 9 else 0
                }

                // Comparison
                if (crcValue != crcCheck) {
                    reportCorrupted()
                    bufferLength = 0
                    continue
                }

                // Process the buffer with JSON parser
                val data = try {
                    val jsonString = String(buffer, 0, bufferLength)
                    JSONObject(jsonString)
                } catch (ex: Exception) {
                    reportCorrupted()
                    bufferLength = 0
                    continue
                }

                // Call user code
                try {
                    // Exceptions from handleMessage or its callbacks are logged, so one bad
                    // message doesn't end the read loop.
                    handleMessage(data)
                } catch (ex2: Exception) {
                    Log.i("mcs", ex2.toString())
                    ex2.printStackTrace()
                }
                bufferLength = 0
            }
        }
    }
}
