/*
 * Keeps a list of BLE devices without duplicates and turns each into a list row showing its name
 * and address. Rows are reused through a ViewHolder kept in each row's tag.
 */
package tw.com.zalrofen.babycry

import android.bluetooth.BluetoothDevice
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class BlelistAdapter : BaseAdapter {
    private val mLeDevices: ArrayList<BluetoothDevice>

    constructor() {
        mLeDevices = ArrayList()
    }

    fun addDevice(device: BluetoothDevice) {
        // BluetoothDevice equality compares addresses, so a device reported again by the scan is
        // not added a second time.
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device)
        }
    }

    fun getDevice(position: Int): BluetoothDevice {
        return mLeDevices[position]
    }

    fun clear() {
        mLeDevices.clear()
    }

    override fun getCount(): Int {
        return mLeDevices.size
    }

    override fun getItem(i: Int): Any {
        return mLeDevices[i]
    }

    /**
     * The id is just the position, so ids refer to different devices after clear.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View? {

        val view: View
        val rowItem: BluetoothDevice?
        val viewHolder: ViewHolder

        if (convertView == null)
        {
            view = LayoutInflater.from(viewGroup.context).inflate(R.layout.ble_list_row, null)
            viewHolder = ViewHolder(view)
            view.setTag(viewHolder)
        } else
        {
            view = convertView
            // Recycled rows always come from the first branch, which stored a ViewHolder in the
            // tag.
            viewHolder = convertView.getTag() as BlelistAdapter.ViewHolder
        }

        rowItem = getItem(i) as BluetoothDevice
        var title: String? = rowItem.name
        // A null or empty name, which is common for BLE devices, shows the unknown_device string
        // instead.
        if (title == null || title.length == 0)
            title = viewGroup.context.getString(R.string.unknown_device)

        viewHolder.txtName?.setText(title)
        viewHolder.txtAddress?.setText(rowItem.address)

        // Color and background are set on every bind, so recycled rows look the same as new ones.
        val color = ContextCompat.getColor(viewGroup.context, R.color.colorBleListViewText)
        viewHolder.txtName?.setTextColor(color)
        viewHolder.txtAddress?.setTextColor(color)

        view.setBackgroundResource(R.drawable.listitem_bk)

        return view
    }

    private class ViewHolder {
        var txtName: TextView? = null
        var txtAddress: TextView? = null

        constructor(view: View?) {
            txtName = view?.findViewById<TextView>(R.id.tvBleName)
            txtAddress = view?.findViewById<TextView>(R.id.tvBleAddress)
        }
    }

}
