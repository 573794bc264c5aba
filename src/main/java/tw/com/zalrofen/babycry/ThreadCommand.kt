/*
 * Runs a background thread, started by the constructor, that waits for Start and then, once the
 * activity's audio-sending thread reports idle, either writes the stored bytes through the BLE
 * service or hands the stored index to that sender, depending on the mode chosen with SetMode.
 * Start and Stop only set the volatile flags that the loop polls.
 */
package tw.com.zalrofen.babycry

import android.util.Log

class ThreadCommand
{
    companion object
    {
        private const val TAG = "ThreadCommand"
    }

    private var outputData : ByteArray? = null
    private val activityObj : MainActivity
    private var threadObj : Thread? = null
    @Volatile private var stopFlag = false
    // Begins paused, so the thread spins without acting until the first Start.
    @Volatile private var pauseFlag = true
    private var commandMode = COMMANDMODE.COMMAND
    var Index = 0

    constructor(activityObj: MainActivity)
    {
        this.activityObj = activityObj
        threadObj = Thread(runnable)
        threadObj!!.start()
    }

    fun SetMode(value: COMMANDMODE)
    {
        commandMode = value
    }

    // Pairs with COMMAND mode; PACKAGE_INDEX mode uses the Int overload instead.
    fun Start(data: ByteArray) : Boolean
    {
        outputData = data
        stopFlag = false
        pauseFlag = false
        return true
    }

    fun Start(packageIndex: Int) : Boolean
    {
        Index = packageIndex
        stopFlag = false
        pauseFlag = false
        return true
    }

    fun Stop()
    {
        if (threadObj != null)
        {
            stopFlag = true
            // The loop never sleeps or blocks, so stopFlag is what ends it; the flag is also
            // checked while waiting for the sender to go idle.
            threadObj!!.interrupt()
        }
    }

    private val runnable: Runnable = object : Runnable
    {
        override fun run()
        {
            while (!stopFlag)
            {
                if (pauseFlag)
                {
                    continue
                }
                while (!activityObj.threadSendoutAudioData!!.isIdleTime())
                {
                    if (stopFlag)
                    {
                        return
                    }
                }
                // Pausing again makes each Start trigger one write or index update; it comes
                // before the work, so a Start that lands during the work is kept for the next turn.
                pauseFlag = true
                if (commandMode == COMMANDMODE.COMMAND)
                {
                    activityObj.mBleCtrl?.mBluetoothLeService?.writeByteOut(outputData)
                    Log.e(TAG, "writeByteOut.")
                }
                else if (commandMode == COMMANDMODE.PACKAGE_INDEX)
                {
                    activityObj.threadSendoutAudioData!!.Index = Index
                }
            }
        }
    }

}
