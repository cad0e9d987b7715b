/*
 * Keeps a background thread holding a USB accessory connection open. When the accessory is missing
 * or a read fails, the thread reconnects once a second, and it passes each chunk of up to 64
 * received bytes to the subclass through onBytesReceived. Construction builds a permission
 * receiver, tries one open at once and starts the thread. openAccessory picks the accessory by its
 * manufacturer and model strings, asks for permission when needed, and opens file streams over its
 * descriptor. It then sends a warm-up burst and a checksum request. Outgoing messages go through
 * sendJson, which appends the CRC line, and writeBytes, which splits data into 64-byte writes;
 * closeStreams tears everything down so the next pass reopens.
 */
package app.device

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.CRC32

/***
 * Protocol:
 *
 * Every message is JSON directly followed by its CRC32 as 8 HEX digits
 * and terminated by \n.
 *
 * Empty lines are ignored, so an extra \n may be sent to flush partially
 * received data.
 **/
abstract class UsbAccessoryThread(val context: Context) : Thread() {
    /**
     * Permission receiver built in init and registered on the first permission request.
     */
    var usbReceiver: BroadcastReceiver?
    val usbManager: UsbManager
    /**
     * Locks are always taken in the order connectionLock, readLock, writeLock, as in openAccessory
     * and closeStreams. Other paths take only readLock or only writeLock, so the order never
     * inverts.
     */
    val connectionLock: Any = Any()
    /**
     * Ends the run loop; it is checked before each connection attempt and before each read.
     */
    var stopRequested: Boolean
    var receiverRegistered: Boolean
    /**
     * -1 means no permission request is outstanding; otherwise it holds the time of the last
     * request. The receiver resets it to -1 on grant or denial, so only one request is made at a
     * time.
     */
    var permissionRequestTime: Long
    /**
     * Non-null only while an accessory is open; the two streams below wrap its file descriptor and
     * are set and cleared together with it.
     */
    var parcelDescriptor: ParcelFileDescriptor? = null
    var inputStream: FileInputStream? = null
    var outputStream: FileOutputStream? = null
    /**
     * Held by the run loop around each blocking read.
     */
    val readLock: Any = Any()
    /**
     * Held for a whole writeBytes call, so the 64-byte blocks of one call are never interleaved
     * with another caller's.
     */
    val writeLock: Any = Any()
    /**
     * Held by sendJson across a JSON body and its CRC line, and by the subclass timer for its
     * newline, so a newline never lands inside a message.
     */
    val sendLock: Any = Any()
    /**
     * A bare newline; the subclass timer sends it to flush partial lines, which the receiving side
     * treats as an empty line.
     */
    val newline: ByteArray = "\n".toByteArray()

    /**
     * Close USB to Android device connection.
     */
    fun closeStreams() {
        // Closed first without any lock, because the run loop may be holding readLock inside a
        // blocking read; taking readLock first would wait for that read.
        try {
            inputStream?.close()
        } catch (ignored: Exception) {
        }
        // All three locks are taken in the shared order, so no read, write or open is in progress
        // while the streams are closed and nulled.
        synchronized(connectionLock) {
            synchronized(readLock) {
                synchronized(writeLock) {
                    // A null descriptor means the connection is already closed, so a repeated call
                    // does nothing.
                    if (parcelDescriptor != null) {
                        // Each close has its own try block, so a failure in one doesn't stop the
                        // others from running.
                        try {
                            inputStream?.close()
                        } catch (ignored: Exception) {
                        }
                        try {
                            outputStream?.close()
                        } catch (ignored: Exception) {
                        }
                        try {
                            parcelDescriptor!!.close()
                        } catch (ignored: Exception) {
                        }
                        // Nulling all three makes openAccessory reopen and makes writeBytes return
                        // 0.
                        parcelDescriptor = null
                        inputStream = null
                        outputStream = null
                    }
                }
            }
        }
    }

    /**
     * Open USB Accessory for I/O
     * @return true if success, false if failure
     */
    fun openAccessory(context: Context): Boolean {
        // Any exception inside, including the missing-permission one, is logged, the streams are
        // closed and false is returned; the run loop then retries a second later.
        try {
            synchronized(connectionLock) {
                synchronized(readLock) {
                    synchronized(writeLock) {
                        // Already open with a valid descriptor: nothing to do, and the warm-up
                        // below is skipped as well.
                        if (parcelDescriptor != null && parcelDescriptor!!.fileDescriptor.valid() &&
                                inputStream != null && outputStream != null) {
                            return true
                        }
                        // The broadcast carries the custom permission action that the receiver
                        // built in init listens for.
                        val permissionIntent = PendingIntent.getBroadcast(
                                context, 0,
                                Intent("net.dorvodor.mcs.USB_PERMISSION"), 0)
                        val accessoryList = usbManager.accessoryList
                        // accessoryList is null when no accessory is attached.
                        if (accessoryList == null) {
                            Log.i("mcs", "No USB Accessories are connected")
                            return false
                        }
                        for (accessory in accessoryList) {
                            // Only an accessory with the expected manufacturer and model strings
                            // is used; all others are skipped.
                            if (accessory.manufacturer != "Dorvodor" ||
                                    accessory.model != "MCS1") {
                                continue
                            }
                            // Without permission, a request is made (at most one at a time, see
                            // requestPermission) and the open is aborted. The receiver tries the
                            // open again once permission is granted.
                            if (!usbManager.hasPermission(accessory)) {
                                requestPermission(context, accessory, permissionIntent)
                                throw Exception("Cannot open USB accessory right now because of the " +
                                        "missing permission")
                            }
                            // A null descriptor or an invalid file descriptor aborts the open
                            // through the catch below.
                            val descriptor = usbManager.openAccessory(accessory)
                                    ?: throw Exception("Cannot open USB accessory")
                            val fileDescriptor = descriptor.fileDescriptor
                                    ?: throw Exception("Cannot open USB accessory")
                            if (!fileDescriptor.valid()) {
                                throw Exception("Cannot open USB accessory")
                            }
                            // Both streams share the one file descriptor.
                            parcelDescriptor = descriptor
                            inputStream = FileInputStream(fileDescriptor)
                            outputStream = FileOutputStream(fileDescriptor)
                            Log.i("mcs", "USB Accessory opened for I/O")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.i("mcs", e.toString())
            closeStreams()
            return false
        }
        // Reached when no accessory in the list matched.
        if (parcelDescriptor == null) {
            Log.i("mcs", "USB Accessory not found")
            return false
        }

        // Perform the initialisation - send empty messages first, then
        // request the firmware checksum
        (this as FirmwareAccessoryService).uploadPercent = -1
        Log.i("mcs", "USB Accessory warming up...")
        // Ten empty JSON messages, each with its CRC line, go out before the real request; their
        // results are ignored.
        for (i in 0..9) {
            sendJson("{}")
        }
        Log.i("mcs", "USB Accessory sending initialisation...")
        // Only the checksum request decides success. On failure the connection is closed so the
        // next attempt starts fresh.
        val success = sendJson("{\"get\":[\"firmwareChecksum\"]}")
        Log.i("mcs", "USB Accessory initialisation data sent: " +
                (if (success) "success" else "failure"))
        if (!success) {
            closeStreams()
            return false
        }
        return true
    }

    /**
     * Send JSON to accessory
     * @param string JSON string to be written
     */
    fun sendJson(string: String): Boolean {
        // sendLock spans both the body and the CRC line, so no other sender, the newline timer
        // included, can write between them.
        synchronized(sendLock) {
            val bytes = string.toByteArray()
            // If the body isn't fully written, no CRC is sent and false is returned.
            if (writeBytes(bytes, 0, bytes.size) == bytes.size) {
                // CRC32 - send message

                // get checksum
                val crc = CRC32()
                crc.reset()
                crc.update(bytes)
                // Eight upper-case hex digits plus a newline; for example, a CRC of 0x1A2B is sent
                // as 00001A2B followed by the newline.
                val crcString = String.format("%08X\n", crc.value)

                // send checksum
                val crcBytes = crcString.toByteArray()
                // True only when both the body and the CRC line were fully written.
                return writeBytes(crcBytes, 0, crcBytes.size) == crcBytes.size
            }
        }
        return false
    }

    /**
     * Write binary data to the USB Accessory
     * @param bytes Data to be written
     * @param offset Offset to start data from
     * @param length Number of bytes to send
     * @return Number of bytes sent
     * Always 0 or same as length.
     */
    fun writeBytes(bytes: ByteArray, offset: Int, length: Int): Int {
        // Any exception returns 0 even if some blocks already went out, so a partial write reads
        // the same as none.
        try {
            synchronized(writeLock) {
                // A closed connection (null stream) returns 0 without throwing.
                val outputStream = outputStream
                        ?: return 0
                var writeLength = length
                var writeOffset = offset
                while (writeLength > 0) {
                    var blockSize = writeLength
                    // Writes go in chunks of at most 64 bytes; for example, length 150 is written
                    // as 64, 64 and 22 bytes.
                    if (blockSize > 64) {
                        blockSize = 64
                    }

                    // write
                    outputStream.write(bytes, writeOffset, blockSize)

                    // transfer pointer
                    writeLength -= blockSize
                    writeOffset += blockSize
                }
            }
        } catch (e: Exception) {
            return 0
        }
        // Reached only when every block was written.
        return length
    }

    /**
     * Request permission to use USB Accessory
     * @param context Calling activity context
     * @param accessory USB Accessory
     * @param permissionIntent PendingIntent to handle the granting of permission
     */
    fun requestPermission(context: Context, accessory: UsbAccessory,
                          permissionIntent: PendingIntent) {
        // Called from openAccessory with the connection locks held.
        val nowTime = System.currentTimeMillis()
        // Only a call made while no request is pending acts. Later calls do nothing until the
        // receiver resets permissionRequestTime to -1.
        if (permissionRequestTime < 0) {
            permissionRequestTime = nowTime
            Log.i("mcs", "Requesting permission to use accessory")
            // The receiver is registered once, for the permission action and the accessory attach
            // and detach broadcasts; its onReceive acts only on the permission action.
            if (!receiverRegistered) {
                receiverRegistered = true
                val filter = IntentFilter()
                filter.addAction("net.dorvodor.mcs.USB_PERMISSION")
                filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                context.registerReceiver(usbReceiver, filter)
            }
            // The user's answer arrives later as a broadcast through permissionIntent.
            usbManager.requestPermission(accessory, permissionIntent)
        }
    }

    /**
     * Request USB Accessory connection in an endless loop...
     */
    final override fun run() {
        var readLength: Int
        // One 64-byte packet per read. The same array is reused, so onBytesReceived must take what
        // it needs before returning.
        val readBuffer = ByteArray(64) // 1 packet
        System.gc()

        // idle loop
        while (!Thread.currentThread().isInterrupted && !stopRequested) {

            // Connection loop
            try {
                // openAccessory returns true at once while already open, so after connecting this
                // is a quick check per pass; while it fails, the loop retries every second.
                while (!stopRequested && !Thread.currentThread().isInterrupted && !openAccessory(context)) {
                    // Wait a second and do another retry
                    sleep(1000)
                }
            } catch (e: InterruptedException) {
                // An interrupt during the sleep ends the thread.
                break
            }

            // If we are dead, don't continue with the read
            if (Thread.currentThread().isInterrupted || stopRequested) {
                break
            }

            // Read one packet
            try {
                // readLock is held during the blocking read, so closeStreams can't null the stream
                // mid-read.
                synchronized(readLock) {
                    val inputStream = inputStream
                    if (inputStream != null) {
                        readLength = inputStream.read(readBuffer, 0, 64)
                    } else {
                        // The stream was closed after openAccessory returned; a short sleep avoids
                        // spinning before the next reopen.
                        sleep(10)
                        readLength = 0
                    }
                }
            } catch (e: InterruptedException) {
                // An interrupt during the sleep ends the thread.
                break
            } catch (e: Exception) {
                // On a read error, any half-assembled message in the subclass buffer is dropped
                // and the connection is closed; the next pass reopens it.
                Log.i("mcs",
                        "USB Accessory read failure - resetting the device")
                (this as FirmwareAccessoryService).bufferLength = 0
                closeStreams()
                continue
            }
            // Nothing was read (0, or -1 at end of stream), so nothing is delivered.
            if (readLength <= 0) {
                continue
            }

            // Process data
            onBytesReceived(readBuffer, readLength)
        }

        // Streams are closed and the newline timer stopped on every exit from the loop.
        closeStreams()
        (this as FirmwareAccessoryService).timer.cancel()
    }

    /**
     * Receives each chunk of up to 64 bytes from the reader thread, in arrival order; bytes of the
     * array beyond length are left over from earlier reads.
     */
    abstract fun onBytesReceived(bytes: ByteArray, length: Int)

    /**
     * Start the accessory procedure - open, attach permission request listener and spawn thread
     *
     * @param context Context to operate with
     */
    init {
        // On the permission broadcast, clears the pending flag; if permission was granted, it also
        // opens the accessory straight from onReceive instead of waiting for the run loop.
        usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if ("net.dorvodor.mcs.USB_PERMISSION" == intent.action) {
                    synchronized(this) {
                        val accessory = intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_ACCESSORY) as UsbAccessory
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            Log.i("mcs", "permission granted for device $accessory")
                            permissionRequestTime = -1
                            openAccessory(context)
                        } else {
                            Log.i("mcs", "permission denied for device $accessory")
                            permissionRequestTime = -1
                        }
                    }
                }
            }
        }
        // These fields must be set before the first open below, which uses usbManager and
        // permissionRequestTime.
        receiverRegistered = false
        permissionRequestTime = -1
        stopRequested = false
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        Log.i("mcs", "USB Accessory service is starting up")

        // Try to do the first open of accessory immediately
        openAccessory(context)

        // Request operation in thread
        try {
            // The reader thread runs at maximum priority.
            priority = MAX_PRIORITY
            stopRequested = false
            super.start()
        } catch (e: Exception) {
            Log.i("mcs", e.toString())

            (this as FirmwareAccessoryService).timer.cancel()
            Log.i("mcs", "USB Accessory is shutting down")
            // If starting failed, a live thread is stopped and joined, the connection is closed
            // and the receiver unregistered.
            if (isAlive) {
                stopRequested = true
                try {
                    interrupt()
                    join()
                } catch (ignored: InterruptedException) {
                }
                stopRequested = false
            }
            closeStreams()
            if (receiverRegistered) {
                context.unregisterReceiver(usbReceiver)
            }
        }
    }
}
