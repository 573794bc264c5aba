/*
 * Keeps one GATT link to the chip and turns its events into broadcasts for the app. A caller
 * binds, calls initialize to get the adapter, then calls connect. mGattCallback broadcasts the
 * connection and starts service discovery; on success it broadcasts
 * ACTION_GATT_SERVICES_DISCOVERED, and only after that can enableTXNotification and writeByteOut
 * find the chip's characteristics. Bytes the chip notifies go out as ACTION_DATA_AVAILABLE, with
 * the raw array in EXTRA_DATA. The gatt and the cached RX characteristic are shared state that
 * connect resets together.
 */
package tw.com.zalrofen.babycry

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.util.UUID

/**
 * Bound service holding the GATT connection to the chip, a BLE serial device: the app writes to
 * its RX characteristic and the chip notifies on its TX characteristic. Connection changes and
 * notified data go out as broadcasts.
 */
class BluetoothLeService : Service()
{
    companion object
    {
        private const val TAG = "BluetoothLeService"
        const val ACTION_GATT_CONNECTED = "tw.com.zalrofen.babycry.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "tw.com.zalrofen.babycry.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "tw.com.zalrofen.babycry.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "tw.com.zalrofen.babycry.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "tw.com.zalrofen.babycry.EXTRA_DATA"
        // Standard client characteristic configuration descriptor. Writing
        // ENABLE_NOTIFICATION_VALUE to it on the TX characteristic makes the chip send
        // notifications; setCharacteristicNotification alone only switches them on locally.
        private val UUID_CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val bleUUID = BleServiceUUID()
    private val mBinder = LocalBinder()
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothGatt: BluetoothGatt? = null
    /**
     * Cached RX characteristic. It belongs to one gatt, so connect clears it and writeByteOut
     * looks it up again.
     */
    private var rxChar: BluetoothGattCharacteristic? = null

    init
    {
        // Both characteristic lookups read these UUIDs, and init sets them when the object is
        // built, before onBind can hand the service out.
        bleUUID.UUID_BLE_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        bleUUID.UUID_BLE_RX_CHAR = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        bleUUID.UUID_BLE_TX_CHAR = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
    }

    inner class LocalBinder : Binder()
    {
        fun getService(): BluetoothLeService = this@BluetoothLeService
    }

    override fun onBind(intent: Intent): IBinder = mBinder

    private val mGattCallback = object : BluetoothGattCallback()
    {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int)
        {
            // The status argument is not checked. Only the connected and disconnected states act;
            // any other state is dropped.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                sendBroadcast(Intent(ACTION_GATT_CONNECTED))
                gatt.discoverServices()
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                sendBroadcast(Intent(ACTION_GATT_DISCONNECTED))
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int)
        {
            // On failure nothing is broadcast, so a client waiting for discovery never enables
            // notifications.
            if (status == BluetoothGatt.GATT_SUCCESS)
                sendBroadcast(Intent(ACTION_GATT_SERVICES_DISCOVERED))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic)
        {
            sendBroadcast(Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.value))
        }
    }

    // False when the phone has no Bluetooth adapter.
    fun initialize(): Boolean
    {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        mBluetoothAdapter = bluetoothManager?.adapter
        return mBluetoothAdapter != null
    }

    fun connect(address: String?): Boolean
    {
        val adapter = mBluetoothAdapter
        if (adapter == null || address == null)
            return false

        // Closing the old gatt before opening a new one keeps a single client connection; a second
        // connect replaces the first.
        mBluetoothGatt?.close()
        rxChar = null
        // autoConnect false asks for a direct connection. The result is false only when
        // connectGatt returns null, not when the link fails later.
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback)
        return mBluetoothGatt != null
    }

    fun disconnect()
    {
        // The gatt object stays open so that its callback can report the disconnect; the next
        // connect closes it.
        mBluetoothGatt?.disconnect()
    }

    fun enableTXNotification()
    {
        val txChar = mBluetoothGatt?.getService(bleUUID.UUID_BLE_SERVICE)?.getCharacteristic(bleUUID.UUID_BLE_TX_CHAR)
        if (txChar == null)
        {
            Log.e(TAG, "TX characteristic not found")
            return
        }
        mBluetoothGatt?.setCharacteristicNotification(txChar, true)
        // Without the descriptor, notification stays on locally but the chip is never told, and
        // the method returns quietly.
        val descriptor = txChar.getDescriptor(UUID_CLIENT_CONFIG) ?: return
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        mBluetoothGatt?.writeDescriptor(descriptor)
    }

    // Looks up the RX characteristic that writeByteOut writes to.
    fun GetServiceObjects()
    {
        rxChar = mBluetoothGatt?.getService(bleUUID.UUID_BLE_SERVICE)?.getCharacteristic(bleUUID.UUID_BLE_RX_CHAR)
    }

    fun writeByteOut(value: ByteArray?)
    {
        // The lookup is retried on each write until discovery has made the characteristic
        // available; before then the write is dropped.
        if (rxChar == null)
            GetServiceObjects()
        val char = rxChar ?: return
        char.value = value
        mBluetoothGatt?.writeCharacteristic(char)
    }
}
