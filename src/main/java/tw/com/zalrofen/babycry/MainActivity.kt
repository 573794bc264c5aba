/*
 * Hosts a bottom-navigation screen that switches among the BLE list, command, audio and about
 * pages by hiding and showing fragments kept in the fragment manager under tags, and shows the
 * action-bar search or connect button to suit the page in view. onCreate creates the BLE
 * controller and quits if its hardware check fails, then creates the audio-sending and command
 * threads, which onDestroy stops. Messages posted to msgHandler send incoming data either to the
 * command page or to the audio thread, and type 3 refreshes the audio page. getCommand and the
 * chip* methods build byte frames, and the chip* frames reach the command thread only once the BLE
 * service exists.
 */
package tw.com.zalrofen.babycry

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    var mBleCtrl: BleController? = null
    // Null until the command page is first shown or restored, so a "BBC" message before then is
    // dropped by the safe call.
    private var fragmentCommand: CommandFragment? = null
    private var menuObj:Menu? = null
    // Both menu items stay null until onCreateOptionsMenu runs, so the earlier visibility and icon
    // calls, which use safe calls, have no effect.
    private var miBleSearch: MenuItem? = null
    private var miBleConnect: MenuItem? = null
    var threadSendoutAudioData: ThreadSendAudioData? = null
    var threadCommandObj: ThreadCommand? = null

    private var fragmentBleList: BleListFragment? = null
    // The page currently in view; switchFragment hides it before showing the next one.
    private var fragmentLastOne: Fragment? = null
    private var fragmentAudio: AudioFragment? = null
    private var fragmentAbout: AboutFragment? = null
    private var navPosition: BottomNavigationPosition = BottomNavigationPosition.BLE_LIST


    // The no-argument Handler binds to the looper of the thread that builds it, which is the main
    // thread because this initializer runs while the activity is constructed.
    var msgHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when(msg.what) {
                1 -> {
                    // "BBC" activates the command page, any other data is an audio sample to send out
                    val strData = String(msg.obj as ByteArray)
                    if( strData == "BBC") {
                        fragmentCommand?.setActive()
                    } else {
                        // Only the first byte goes out, as a signed Int, so a sample byte 0xF0 is
                        // sent as -16.
                        val sampleData = msg.obj as ByteArray
                        if(threadSendoutAudioData!!.isRunning) {
                            threadSendoutAudioData!!.sendOut(sampleData[0].toInt())
                        }
                    }
                }
                // updateGUI dereferences fragmentAudio with !!, so a type 3 message needs the
                // audio page to have been created first.
                3 -> updateGUI()
            }
        }
    }

    private fun updateGUI() {
        fragmentAudio!!.updateGUI()
    }

    // Highlights the tab for navPosition, which is BLE_LIST on a fresh start, and routes tab taps
    // to onNavigationItemSelected.
    private fun setupBottomNavigation() {
        bottom_navigation.disableShiftMode()

        bottom_navigation.active(navPosition.position)

        bottom_navigation.setOnNavigationItemSelectedListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupBottomNavigation()

        initFragment(savedInstanceState)
        mBleCtrl = BleController(this)
        if (mBleCtrl != null) {
            if (!mBleCtrl!!.checkBleHardware()){
                // finish() does not end onCreate, so the two threads below are still created.
                finish()
            }
        }
        threadSendoutAudioData = ThreadSendAudioData(this, msgHandler)
        threadCommandObj = ThreadCommand(this)
    }

    // Releases the BLE controller and stops both threads before the activity is torn down.
    override fun onDestroy() {
        mBleCtrl?.close()
        threadSendoutAudioData?.stop()
        threadCommandObj?.Stop()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        menuObj = menu
        // Items are taken by position, so index 1 must be search and index 0 connect in
        // R.menu.main. Search starts visible to match the BLE list start page.
        miBleSearch = menu?.getItem(1)
        miBleConnect = menu?.getItem(0)
        miBleSearch?.setVisible(true)
        miBleConnect?.setVisible(false)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_ble_connect -> actionBleConnect()
            R.id.action_ble_search -> actionBleSearch()
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Swaps the connect button icon between the connected and disconnected drawables.
    fun updateActionBarButtonIcon(isConnect: Boolean) {
        val iconResId = if(isConnect) R.drawable.header_connect else R.drawable.header_disconnect
        miBleConnect?.icon = ContextCompat.getDrawable(this, iconResId)
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // action bar button
    private fun actionBleConnect():Boolean  {

        // A null controller counts as not connected, and the safe call then makes Connect a no-op
        // too.
        if (mBleCtrl?.isConnected() == true) {
            mBleCtrl?.DisConnect()
        } else {
            mBleCtrl?.Connect()
        }
        return true
    }

    private fun actionBleSearch():Boolean {
        //clear the device list
        fragmentBleList?.mLeDeviceListAdapter?.clear()
        //start ble search
        mBleCtrl?.scanBleDevice(true)
        return true
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // BottomNavigationListener
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        navPosition = findNavigationPositionById(item.itemId)
        return switchFragment(navPosition)
    }

    private fun initFragment(savedInstanceState: Bundle?) {
        // A fresh start opens the BLE list. A restore instead looks the pages up again by tag, and
        // any cast yields null where no page with that tag exists.
        if (savedInstanceState == null) switchFragment(BottomNavigationPosition.BLE_LIST)
        else {
            // After a recreate the manager brings the pages back; the one shown is the next to hide.
            fragmentLastOne = supportFragmentManager.fragments.firstOrNull { !it.isHidden }
            fragmentBleList = supportFragmentManager.findFragmentByTag(BleListFragment.TAG) as BleListFragment?
            fragmentCommand = supportFragmentManager.findFragmentByTag(CommandFragment.TAG) as CommandFragment?
            fragmentAudio = supportFragmentManager.findFragmentByTag(AudioFragment.TAG) as AudioFragment?
        }
    }

    private fun refreshActionBarButton(frg: Fragment?) {
        // Both buttons are hidden first, then search is shown for the BLE list and connect for the
        // command and audio pages, so the about page shows neither.
        miBleSearch?.setVisible(false)
        miBleConnect?.setVisible(false)
        if (frg is BleListFragment) {
            miBleSearch?.setVisible(true)
        } else if (frg is CommandFragment ||
                frg is AudioFragment ) {
            miBleConnect?.setVisible(true)
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // BottomNavigate render
    fun switchFragment(navPosition: BottomNavigationPosition): Boolean {
        // Reuses the page stored under this position's tag, or makes a new one.
        val fragment = findFragment(supportFragmentManager, navPosition)

        if (navPosition == BottomNavigationPosition.BLE_LIST) {
            fragmentBleList = fragment as BleListFragment
        } else if (navPosition == BottomNavigationPosition.COMMAND) {
            fragmentCommand = fragment as CommandFragment
            // The command page takes the connected device's name as the activity title.
            val name = mBleCtrl?.mCurrentBleDevice?.getName()
            title = name
        } else if (navPosition == BottomNavigationPosition.AUDIO) {
            fragmentAudio = fragment as AudioFragment
        } else if (navPosition == BottomNavigationPosition.ABOUT) {
            fragmentAbout = fragment as AboutFragment
        }

        // refresh bottom navigation
        bottom_navigation.active(navPosition.position)

        refreshActionBarButton(fragment)
        // A page already added needs only one hide-and-show transaction. A new page is added under
        // its tag, and executePendingTransactions runs that at once so that the next switch sees
        // it as added and can find it by tag.
        if (fragment.isAdded) {
            supportFragmentManager.beginTransaction().hide(fragmentLastOne).show(fragment).commit()
        } else {
            // The page shown so far is hidden too, or it stays drawn under the new one.
            fragmentLastOne?.let { supportFragmentManager.beginTransaction().hide(it).commit() }
            attachFragment(fragment, getTag(navPosition))
            supportFragmentManager.executePendingTransactions()
        }
        // Recorded so the next switch knows which page to hide.
        fragmentLastOne = fragment
        return true
    }

    private fun findFragment(fragmentManager: FragmentManager, position: BottomNavigationPosition): Fragment {
        val fragment = fragmentManager.findFragmentByTag(getTag(position))
        return fragment ?: createFragment(position)
    }

    private fun detachFragment() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        if (currentFragment != null) supportFragmentManager.beginTransaction().detach(currentFragment).commit()
    }

    // A detached page is reattached. Any other page is added to the container under its tag, both
    // with a fade.
    private fun attachFragment(fragment: Fragment, tag: String) {
        if (fragment.isDetached) {
            supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).attach(fragment).commit()
        } else {
            supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.container, fragment, tag).commit()
        }
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////
    // BLE Connect Threads... Bluetooth LE
    fun addBleDevice(device: BluetoothDevice?) {
        // The device must not be null. Notifying makes the list redraw with the new entry.
        fragmentBleList?.mLeDeviceListAdapter?.addDevice(device!!)
        fragmentBleList?.mLeDeviceListAdapter?.notifyDataSetChanged()
    }

    // Builds a frame with two fixed header bytes, then the command (low byte first), the payload
    // length (low byte first), the payload and a 16-bit checksum, for a size of payload + 8. For
    // command 0x0102 with no data, bytes 2..5 are 02 01 00 00, the sum is 3, and the frame ends 03
    // 00. checksumNum needs at least one slot.
    fun getCommand(command: Int, data: ByteArray?, checksumNum: ShortArray): ByteArray {
        var index: Int
        val size = if (data != null) {
            data.size + 8
        } else {
            8
        }
        val dataArray = ByteArray(size)

        dataArray[0] = 90.toByte()
        dataArray[1] = 0x87.toByte()

        index = 2
        dataArray[index++] = (command and 0xFF).toByte()
        dataArray[index++] = (command shr 8 and 0xFF).toByte()

        if (data != null) {
            // Only the low 16 bits of the payload size fit in the length field.
            dataArray[index++] = (data.size and 0xFF).toByte()
            dataArray[index++] = (data.size shr 8 and 0xFF).toByte()
            for (b in data) {
                dataArray[index++] = b
            }
        } else {
            dataArray[index++] = (0).toByte()
            dataArray[index++] = (0).toByte()
        }

        // checksum over everything after the two header bytes
        var sum = 0L
        // The sum covers the command, the length and the payload, but not the header or the
        // checksum slots.
        for ( i in 2..(index-1)) {
            sum += (dataArray[i].toInt() and 0xFF).toLong()
        }
        // toShort keeps the low 16 bits, so a sum of 70000 is reported as 4464.
        checksumNum[0] = sum.toShort()
        dataArray[index++] = (sum and 0xFF).toByte()
        dataArray[index] = (sum shr 8 and 0xFF).toByte()
        return dataArray
    }

    // If the BLE service or the command thread is missing, the frame is dropped without notice.
    private fun sendingOutData(command: COMMANDMODE, b: ByteArray) {
        if (mBleCtrl?.mBluetoothLeService != null && threadCommandObj != null) {
            threadCommandObj?.SetMode(command)
            threadCommandObj?.Start(b)
        }
    }

    // Returns a 20-byte buffer that starts 4,3,2,1. Callers fill in from byte 4, and any byte left
    // unset stays zero.
    private fun getCommandArray(): ByteArray {
        val dataArray = ByteArray(20)

        dataArray[0] = 4
        dataArray[1] = 3
        dataArray[2] = 2
        dataArray[3] = 1

        return dataArray
    }

    // Byte 4 = 1 with bytes 5..7 zero is the stop frame.
    fun chipStopPlay() {
        val dataArray = getCommandArray()

        dataArray[4] = 1
        dataArray[5] = 0
        dataArray[6] = 0x00
        dataArray[7] = 0x00

        sendingOutData(COMMANDMODE.COMMAND, dataArray)
    }

    // Byte 4 = 2 starts play. Bytes 8..11 carry TotalFrame, low byte first. Byte 12 is the sample
    // rate in whole kHz (44100 gives 44), and byte 13 is the low byte of the bit rate.
    fun chipStartPlay(si: SongInfo) {
        val dataArray = getCommandArray()

        dataArray[4] = 2
        dataArray[5] = 0
        dataArray[6] = 0x00
        dataArray[7] = 0x00
        dataArray[8] = (si.TotalFrame and 0xFF).toByte()
        dataArray[9] = (si.TotalFrame shr 8 and 0xFF).toByte()
        dataArray[10] = (si.TotalFrame shr 16 and 0xFF).toByte()
        dataArray[11] = (si.TotalFrame shr 24 and 0xFF).toByte()
        dataArray[12] = (si.SampleRate / 1000 and 0xFF).toByte()
        dataArray[13] = (si.BitRate and 0xFF).toByte()

        sendingOutData(COMMANDMODE.COMMAND, dataArray)
    }

    // Same start frame, but the frame count bytes are all 0xFF. A sample rate of 16000 puts 16 in
    // byte 12.
    fun chipStartPlay(sampleRate: Int, bitRate: Int) {
        val dataArray = getCommandArray()

        dataArray[4] = 2
        dataArray[5] = 0
        dataArray[6] = 0x00
        dataArray[7] = 0x00
        dataArray[8] = 0xFF.toByte()
        dataArray[9] = 0xFF.toByte()
        dataArray[10] = 0xFF.toByte()
        dataArray[11] = 0xFF.toByte()
        dataArray[12] = (sampleRate / 1000 and 0xFF).toByte()
        dataArray[13] = (bitRate and 0xFF).toByte()

        sendingOutData(COMMANDMODE.COMMAND, dataArray)
    }
}
