/*
 * Wraps BLE scanning and connection for MainActivity. Init binds BluetoothLeService and registers
 * a receiver for its broadcasts; checkBleHardware then sets up the adapter, scanner, scan settings
 * and scan callback. scanBleDevice runs a scan for at most SCAN_PERIOD and passes each result to
 * the activity's addBleDevice. Connect and DisConnect go through the bound service, whose
 * broadcasts come back to mGattUpdateReceiver. The receiver tracks mConnected and the action bar
 * icon, turns on TX notification once services are found, and forwards incoming bytes to the
 * activity's msgHandler. close undoes what init bound and registered.
 */
package tw.com.zalrofen.babycry

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.widget.Toast
import tw.com.zalrofen.babycry.BluetoothLeService.Companion.ACTION_DATA_AVAILABLE
import tw.com.zalrofen.babycry.BluetoothLeService.Companion.ACTION_GATT_CONNECTED
import tw.com.zalrofen.babycry.BluetoothLeService.Companion.ACTION_GATT_DISCONNECTED
import tw.com.zalrofen.babycry.BluetoothLeService.Companion.ACTION_GATT_SERVICES_DISCOVERED
import tw.com.zalrofen.babycry.BluetoothLeService.Companion.EXTRA_DATA

class BleController(activityObj: MainActivity) {

    /**
     * A Handler built with no Looper uses the looper of the thread that constructs this
     * controller, so the delayed scan stop runs on that thread.
     */
    private val mHandler = Handler()

    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * True from startScan until the delayed stop or scanBleDevice(false); read only through
     * isScanning.
     */
    private var mScanning: Boolean = false

    /**
     * Only mGattUpdateReceiver changes this, from the service's broadcasts, so it stays false
     * after Connect until ACTION_GATT_CONNECTED arrives.
     */
    private var mConnected = false
    /**
     * Set by Connect(device) before any connection exists and never cleared here, so Connect() and
     * DisConnect keep using it after a disconnect.
     */
    var mCurrentBleDevice: BluetoothDevice? = null  // 目前連接的裝置

    /**
     * Null until onServiceConnected runs; Connect() dereferences it with !!, so connecting before
     * the bind completes throws.
     */
    var mBluetoothLeService: BluetoothLeService? = null

    private var mLEScanner: BluetoothLeScanner? = null
    private var settings: ScanSettings? = null
    /**
     * An empty filter list means no filtering, so every advertising device is reported.
     */
    private var filters: MutableList<ScanFilter>? = null

    private val REQUEST_ENABLE_BT = 1            // 啟動藍芽裝置的標記
    var mainActivityObj: MainActivity? = null

    /**
     * These four actions are the ones onReceive branches on; an action left out here never reaches
     * the receiver.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_GATT_CONNECTED)
        intentFilter.addAction(ACTION_GATT_DISCONNECTED)
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED)
        intentFilter.addAction(ACTION_DATA_AVAILABLE)
        return intentFilter
    }

    private val SCAN_PERIOD: Long = 5000   // Stops scanning after 5 seconds.

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast holds for the binder returned to the bind made in init.
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).getService()

            if (!mBluetoothLeService!!.initialize()) {
                mainActivityObj?.finish()       // 一定要把 Activity 結束
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Android calls this only when the connection to the service is lost, not on
            // unbindService, so close leaves the reference set.
            mBluetoothLeService = null
        }
    }

    /**
     * Returns false with a toast when the BLE feature or the adapter is missing; otherwise returns
     * true even while Bluetooth is off. It requires mainActivityObj to be non-null.
     */
    fun checkBleHardware(): Boolean {
        val activity = mainActivityObj!!

        // With a null packageManager the feature check is skipped and the method carries on.
        activity.packageManager?.run {
            if (this.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE).not()) {
                Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
                return false
            }
        }

        val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = (bluetoothManager).adapter

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(activity, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show()
            return false
        }

        mBluetoothAdapter?.run {
            if (this.isEnabled == false) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // This only opens the system prompt; the method does not wait for the user's
                // answer.
                mainActivityObj?.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            }
        }

        // bluetoothLeScanner is null while Bluetooth is off, which is why scanBleDevice reads it
        // again each time.
        mLEScanner = mBluetoothAdapter?.bluetoothLeScanner

        // Low latency is the highest scan duty cycle, which finds devices fastest at the cost of
        // power.
        settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        filters = ArrayList<ScanFilter>()

        // This is the only place mScanCallback is set, so this method must succeed before
        // scanBleDevice(true) is called.
        mScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // A device is reported on each advertisement it sends, so the same device can
                // arrive here many times during one scan.
                val btDevice = result.getDevice()
                mainActivityObj?.addBleDevice(btDevice)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
            }

            override fun onScanFailed(errorCode: Int) {
            }
        }
        return true
    }

    private val mGattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // The constant is compared with the action, so a null action matches no branch and is
            // ignored.
            if (ACTION_GATT_CONNECTED == action) {
                mConnected = true
                Toast.makeText(context, "Ble Connect", Toast.LENGTH_SHORT).show()

                mainActivityObj?.updateActionBarButtonIcon(mConnected)
            } else if (ACTION_GATT_DISCONNECTED == action) {
                mConnected = false
                mainActivityObj?.updateActionBarButtonIcon(mConnected)
                Toast.makeText(context, "Ble Disconnect", Toast.LENGTH_SHORT).show()

            } else if (ACTION_GATT_SERVICES_DISCOVERED == action) {

                // TX notification is enabled only after service discovery, since GATT
                // characteristics are not available before then.
                mBluetoothLeService?.enableTXNotification()
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE == action) {

                // This is null if the broadcast carries no EXTRA_DATA, and it is forwarded as is.
                val inBytes = intent.getByteArrayExtra(EXTRA_DATA)

                val msg = Message()
                msg.obj = inBytes
                // 1 is the what code under which the activity's handler receives these bytes.
                msg.what = 1
                mainActivityObj?.msgHandler?.sendMessage(msg)
            }
        }
    }

    /**
     * Returns false and does nothing when no scanner is available, such as with Bluetooth off or
     * no adapter. Otherwise true starts a scan with a timed stop, and false stops the scan at
     * once.
     */
    fun scanBleDevice(enable: Boolean): Boolean {

        mLEScanner = mBluetoothAdapter?.bluetoothLeScanner
        if (mLEScanner == null)
            return false

        // A stop armed by an earlier scan must not end this one.
        mHandler.removeCallbacksAndMessages(null)
        if (enable) {

            // For example, calling with true at 0 s and again at 3 s cancels the first stop, so
            // the scan ends at 8 s rather than 5 s.
            msgHandlerPost()

            mLEScanner?.startScan(filters, settings, mScanCallback)
            mScanning = true
        }   else {
            mScanning = false
            mLEScanner?.stopScan(mScanCallback)
        }

        return true;
    }

    // Stops the scan once SCAN_PERIOD has passed.
    private fun msgHandlerPost() {
        mHandler.postDelayed(Runnable {
            mScanning = false
            // This reads mLEScanner when the stop fires, not when it was posted.
            mLEScanner?.stopScan(mScanCallback)
        }, SCAN_PERIOD)
    }

    fun isScanning(): Boolean {
        return mScanning
    }

    fun isConnected(): Boolean {
        return mConnected
    }


    fun Connect(device: BluetoothDevice): Boolean {
        mCurrentBleDevice = device   // 由選取到的 BLE Device 取得資訊
        return Connect()
    }

    /**
     * Returns false if no device has been chosen; otherwise returns the service's connect result
     * for that device's address.
     */
    fun Connect() :Boolean
    {
        if(mCurrentBleDevice == null)
            return false

        return mBluetoothLeService!!.connect(mCurrentBleDevice?.address)

    }


    /**
     * Returns true whenever a device has been chosen, even if nothing is connected or the service
     * is not bound.
     */
    fun DisConnect() :Boolean
    {
        if(mCurrentBleDevice == null)
            return false

        mBluetoothLeService?.disconnect()
        return true
    }

    fun GetCurrentConnectBleDevice() : BluetoothDevice? {
        return  mCurrentBleDevice
    }

    // Undoes what init did, for the activity's onDestroy.
    fun close() {
        mainActivityObj?.unregisterReceiver(mGattUpdateReceiver)
        mainActivityObj?.unbindService(mServiceConnection)
    }


    private var mLeScanCallback: BluetoothAdapter.LeScanCallback? = null
    private var mScanCallback: ScanCallback? = null

    public var inData :ArrayList<Byte> = ArrayList<Byte>()


    /**
     * Property initializers and init blocks run in textual order, so mServiceConnection and
     * mGattUpdateReceiver, declared above, already exist when this block hands them out.
     */
    init {

        mainActivityObj = activityObj

        val gattServiceIntent = Intent(mainActivityObj, BluetoothLeService::class.java)
        // Binding is asynchronous; mBluetoothLeService is set later, in onServiceConnected.
        // BIND_AUTO_CREATE starts the service if it is not running.
        mainActivityObj?.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)

        mLeScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->

            mainActivityObj?.runOnUiThread(Runnable {
                mainActivityObj?.addBleDevice(device)
            })
        }

        mainActivityObj?.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
    }
}
