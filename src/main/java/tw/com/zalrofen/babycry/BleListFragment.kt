/*
 * Lists found BLE devices. Tapping a row stops the scan, asks MainActivity's controller to connect
 * to that device, and switches to the command screen. The adapter is created with the fragment, so
 * it keeps its devices across calls to onCreateView.
 */
package tw.com.zalrofen.babycry

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

class BleListFragment : Fragment() {

    var mLeDeviceListAdapter: BlelistAdapter = BlelistAdapter()
    private var bleListView: ListView? = null

    companion object {
        fun newInstance() = BleListFragment()

        val TAG = "BleListFragment"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val activity = activity
        activity?.setTitle(getString(R.string.ble_list_fragment_title))

        val rootView = inflater.inflate(R.layout.fragment_blelist, container, false)
        initObjects(rootView)

        return rootView
    }

    private fun initObjects(rootView: View?) {
        bleListView = rootView?.findViewById(R.id.lvBle)
        bleListView?.adapter = mLeDeviceListAdapter

        bleListView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // getDevice throws if position is outside the adapter's list.
                val device = mLeDeviceListAdapter.getDevice(position)
                // The cast throws unless the fragment is hosted by MainActivity.
                val mainActivityObj = activity as MainActivity

                // The scan is stopped first, so no further results come in once a device has been
                // picked.
                mainActivityObj.mBleCtrl?.scanBleDevice(false)
                mainActivityObj.mBleCtrl?.Connect(device)
                mainActivityObj.switchFragment(BottomNavigationPosition.COMMAND)
            }
        }

        bleListView?.deferNotifyDataSetChanged()
    }

}
