/*
 * Streams a byte buffer to the Bluetooth LE service in 20-byte packets on a background thread,
 * sleeping intervalTime milliseconds after each write. The buffer is either a raw resource or file
 * read whole by start(song), or a 480-byte buffer filled in a ring by writeBufferSendOut. While
 * paused, the thread spins until sendOut sets a request count. It then writes at least that many
 * packets, clears the request and posts an empty message with what = 3 to the handler. The
 * volatile flags are shared between the caller and the thread, and both start overloads call
 * stop() before launching a new thread.
 */
package tw.com.zalrofen.babycry

import android.os.Handler

import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

public class ThreadSendAudioData(
        private val activityObj: MainActivity,
        handler: Handler) {
    private var threadObj: Thread? = null
    /**
     * Byte offset in dataForSendOut of the next packet; resetObject puts it at 16 and start() puts
     * it at 0.
     */
    var Index = 16
    /**
     * Offset at the start of the current request; while FreezePlaying is true each request rewinds
     * to it and resends the same bytes.
     */
    private var indexBackup = 16
    var FAST_PARAM = 1
    @Volatile private var stopFlag: Boolean = false
    @Volatile var pauseFlag: Boolean = true
    @Volatile private var idleFlag: Boolean = true
    private var audioMode: AUDIOMODE = AUDIOMODE.FILE_ACA
    private var dataForSendOut: ByteArray? = null
    private var indexOfWriteBuffer: Int = 0
    private var bufOut: ByteArray? = null
    private val PackageSize = 20
    private var packageUnitSize = PackageSize
    private var intervalTime: Int = 10
    private var AskUnitNumber: Int = 0
    private var innerLoop: Int = 0
    private var runCount: Int = 0
    var FreezePlaying = false
    private val recordingBufferSize = 480

    private fun resetObject() {
        Index = 16
        FAST_PARAM = 1
        audioMode = AUDIOMODE.FILE_ACA
        packageUnitSize = PackageSize
        intervalTime = 10
        AskUnitNumber = 0
        bufOut = null
        innerLoop = 0
    }

    fun initial(audioModeObj: AUDIOMODE, packageSize: Int, interval: Int) {
        resetObject()
        audioMode = audioModeObj
        packageUnitSize = packageSize
        intervalTime = interval
        bufOut = ByteArray(packageUnitSize)

        // Sets how many packets go out per pass of the inner for loop; any other size keeps the 0
        // set by resetObject.
        when (packageUnitSize) {
            20 -> innerLoop = 1
            30 -> innerLoop = 3
            40 -> innerLoop = 2
        }
    }

    private var runnable = object : Runnable {
        override fun run() {
            var exitMainLoop = false

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)

            val mBluetoothLeService = activityObj.mBleCtrl?.mBluetoothLeService
            mBluetoothLeService?.GetServiceObjects()

            if (audioMode === AUDIOMODE.FILE_ACA) {
                while (Index < dataForSendOut!!.size) {
                    if (stopFlag)
                        break

                    // continue re-tests the while condition, so a stop still ends the wait.
                    if (pauseFlag || AskUnitNumber <= 0)
                        continue

                    if (FreezePlaying)
                        Index = indexBackup

                    indexBackup = Index

                    idleFlag = false

                    // A whole for pass runs before this test, so runCount can overshoot the
                    // request: with innerLoop 3 and AskUnitNumber 4, six packets are sent.
                    while (runCount < AskUnitNumber) {
                        for (j in 0..innerLoop - 1) {
                            if (Index >= dataForSendOut!!.size) {
                                exitMainLoop = true
                                break
                            }

                            val ElementNum: Int
                            // For the last packet a fresh zeroed buffer is used, so the tail is
                            // zero-padded: with size 50 and Index 40, 10 bytes are copied and 10
                            // stay zero.
                            if (Index + PackageSize >= dataForSendOut!!.size) {
                                ElementNum = dataForSendOut!!.size - Index
                                bufOut = ByteArray(PackageSize)
                            } else
                                ElementNum = PackageSize

                            System.arraycopy(dataForSendOut!!, Index, bufOut!!, 0, ElementNum)

                            // Advances a full packet even for a short tail, which pushes Index
                            // past the end and stops the outer loop.
                            Index += PackageSize

                            activityObj.mBleCtrl?.mBluetoothLeService?.writeByteOut(bufOut)

                            try {
                                Thread.sleep(intervalTime.toLong())
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                            ++runCount
                        }//end of for

                        if (exitMainLoop)
                            break

                        // Skips ahead after each pass: with packageUnitSize 20 and FAST_PARAM 3,
                        // Index moves +20 in the loop, then -20 and +60, for a net 60 per 20 bytes
                        // sent.
                        if (FAST_PARAM > 1) {
                            Index -= packageUnitSize
                            Index += packageUnitSize * FAST_PARAM
                        }

                    }

                    idleFlag = true
                    runCount = 0
                    AskUnitNumber = 0
                    handler.sendEmptyMessage(3)

                }//end of while
            } else if (audioMode === AUDIOMODE.RECORDING) {

            }

            // Reached at end of data, on stop, or in any other mode; isRunning turns false and the
            // activity is told.
            stopFlag = true
            activityObj.chipStopPlay()

        }//end of run()

    }


    fun start(): Boolean {
        stop()

        // Starts at 0 so the whole 480-byte ring is sent.
        Index = 0

        dataForSendOut = ByteArray(recordingBufferSize)


        stopFlag = false
        pauseFlag = true
        idleFlag = true

        threadObj = Thread(runnable)
        threadObj!!.start()

        try {
            Thread.sleep(50)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return true
    }

    /**
     * A positive Id opens a raw resource, otherwise FilePath is read. On IOException it returns
     * false and no thread starts. Index is not reset, so sending begins at its current value.
     */
    fun start(song: SongInfo): Boolean {
        stop()

        try {
            var inputStream: InputStream
            if (song.Id!! > 0) {
                val resources = activityObj.getResources()
                inputStream = resources.openRawResource(song.Id!!)

            } else {
                inputStream = FileInputStream(song.FilePath)
            }

            // Reads to the end, then closes the stream.
            dataForSendOut = inputStream.use { it.readBytes() }
        } catch (e: IOException) {
            return false
        }


        stopFlag = false
        pauseFlag = true
        idleFlag = true

        threadObj = Thread(runnable)
        threadObj!!.start()

        return true
    }

    fun stop() {
        if (threadObj != null) {
            stopFlag = true
            // Clearing pause stops the thread from idling, and interrupt wakes it from sleep
            // before the wait for it to end.
            pauseFlag = false
            idleFlag = true

            threadObj!!.interrupt()

            // busy-wait until the sending thread has finished
            while (threadObj!!.isAlive) {
            }

            threadObj = null
        }
    }

    fun sendOut(num: Int) {
        AskUnitNumber = num
        stopFlag = false
        pauseFlag = false
    }

    val isRunning: Boolean
        get() = !stopFlag

    /**
     * Writes into the ring at indexOfWriteBuffer and wraps to 0 on reaching the end: 160-byte
     * chunks go to offsets 0, 160 and 320, then 0. A chunk must fit in the space left, or
     * arraycopy throws.
     */
    fun writeBufferSendOut(data: ByteArray) {
        System.arraycopy(data, 0, dataForSendOut!!, indexOfWriteBuffer, data.size)

        indexOfWriteBuffer += data.size
        if (indexOfWriteBuffer >= dataForSendOut!!.size)
            indexOfWriteBuffer = 0
    }

    fun isIdleTime(): Boolean {
        return stopFlag || pauseFlag || idleFlag
    }

}
