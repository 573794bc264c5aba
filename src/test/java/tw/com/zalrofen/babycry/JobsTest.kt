/*
 * Drives MainActivity under Robolectric through each user job, with the test playing the chip. It
 * feeds results to the running scan, adds the serial service to the gatt the app opens, announces
 * the connection and calls the gatt callback the way a notification would. The helpers build on
 * each other: start brings the activity up, scan fills the device list, pickChip taps the first
 * row and returns the newest gatt, connectChip connects it, and audioPage opens the song page. The
 * sending threads work off the main thread, so until polls while letting the main looper run, and
 * stopThreads ends those threads after each test.
 */
package tw.com.zalrofen.babycry

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.SystemClock
import android.support.v4.graphics.ColorUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

/** One test a job of shared/JOBS.md, through MainActivity; Robolectric's Bluetooth plays the chip. */
@RunWith(RobolectricTestRunner::class)
class JobsTest
{
    // One fixed device shared by the tests; shadowOf(device) keeps the gatts the app opens on it,
    // newest last.
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @After
    fun stopThreads()
    {
        // Without this, the command and audio threads would keep running into the next test.
        activity.threadCommandObj?.Stop()
        activity.threadSendoutAudioData?.stop()
    }

    private fun start(ble: Boolean = true, bluetoothOn: Boolean = true): MainActivity
    {
        // The name is set before the activity starts, so that scan rows and the title show it.
        shadowOf(device).setName("BabyCry chip")
        controller = Phone.start(ble, bluetoothOn)
        activity = controller.get()
        return activity
    }

    private fun menuItem(id: Int) = shadowOf(activity).optionsMenu.findItem(id)

    private fun tab(id: Int)
    {
        view<View>(id).performClick()
        Phone.idle()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    private fun until(what: String, condition: () -> Boolean)
    {
        // Polls for up to ten seconds of wall time. Each round sleeps 10 ms for the sending
        // threads and advances the main looper 20 ms so that posted work runs. A timeout fails
        // with the given label.
        val deadline = System.currentTimeMillis() + 10000
        while (!condition())
        {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            Phone.idle(20)
        }
    }

    private fun scan(vararg found: BluetoothDevice)
    {
        // The search item starts the BLE scan, and single() then requires its callback to be the
        // only one registered.
        shadowOf(activity).clickMenuItem(R.id.action_ble_search)
        // The radio reports each advertisement to the running scan (Robolectric's addScanResult
        // reaches no scan with an empty filter list, which on a phone means every device).
        val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        for (d in found)
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(d, null, -50, 0L))
        Phone.idle()
    }

    private fun pickChip(): BluetoothGatt
    {
        scan(device)
        val list = view<ListView>(R.id.lvBle)
        // Tapping row 0 connects to the first device found; the scan here offers only the chip, so
        // that row is the chip.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        Phone.idle()
        // last() is used because each connect opens a new gatt on the device.
        return shadowOf(device).bluetoothGatts.last()
    }

    private val service = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
    // Shared by connectChip and chipSends. The notification carries this object, so its value has
    // to hold the bytes the chip sends.
    private val tx = BluetoothGattCharacteristic(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)

    // The chip connects and offers the serial service; the app then switches notifications on.
    private fun connectChip(gatt: BluetoothGatt)
    {
        // The service must be discoverable before notifyConnection, because the connection makes
        // the app discover services and then look up RX and TX.
        val s = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        s.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        // The configuration descriptor lets enableTXNotification write its enable value; without
        // it, the app skips that write.
        tx.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE))
        s.addCharacteristic(tx)
        shadowOf(gatt).addDiscoverableService(s)
        // Lets the app's setCharacteristicNotification call on tx succeed.
        shadowOf(gatt).allowCharacteristicNotification(tx)
        shadowOf(gatt).notifyConnection(device.address)
        Phone.idle()
    }

    private fun chipSends(gatt: BluetoothGatt, bytes: ByteArray)
    {
        // The callback reads tx.value, so the bytes have to be set first.
        tx.value = bytes
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tx)
        Phone.idle()
    }

    // An .aca file: "@MMU", 8000 Hz, frame size 1000, 24 frames, bit rate 10 (20-byte units).
    private fun songFile(): ByteArray
    {
        val dir = File(Environment.getExternalStorageDirectory(), "BabyCry")
        dir.mkdirs()
        val bytes = "@MMU".toByteArray() + byteArrayOf(0x40, 0x1F, 0xE8.toByte(), 0x03, 24, 0, 0, 0, 0x80.toByte(), 0x02, 0, 0) +
                ByteArray(24 * 20) { (it % 251).toByte() }
        File(dir, "lullaby.aca").writeBytes(bytes)
        // A file without the .aca ending, which the song list has to skip.
        File(dir, "notes.txt").writeText("not a song at all")
        return bytes
    }

    // Connected chip, audio page open on the song list.
    private fun audioPage(gatt: BluetoothGatt = pickChip()): ListView
    {
        connectChip(gatt)
        tab(R.id.navigation_audio)
        return view(R.id.lvSongs)
    }

    private fun play(songs: ListView)
    {
        songs.performItemClick(songs.adapter.getView(0, null, songs), 0, 0)
        Phone.idle()
    }

    private fun touch(v: View, action: Int, x: Float, y: Float)
    {
        // The event goes straight to v, so x and y are in v's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
    }

    @Test
    fun startOpensBleListWithFourTabs()
    {
        start()
        assertEquals(4, activity.bottom_navigation.menu.size())
        assertEquals("BLE Devices", activity.title)
        assertTrue(activity.supportFragmentManager.findFragmentByTag(BleListFragment.TAG)!!.isVisible)
        assertTrue(menuItem(R.id.action_ble_search).isVisible)
        assertFalse(menuItem(R.id.action_ble_connect).isVisible)
        assertNotNull(activity.mBleCtrl!!.mBluetoothLeService)
        // At start, the activity registers a receiver for the service's data broadcasts, binds the
        // service and creates both threads.
        assertTrue(shadowOf(activity.application).registeredReceivers.any { it.intentFilter.hasAction(BluetoothLeService.ACTION_DATA_AVAILABLE) })
        assertNotNull(activity.threadSendoutAudioData)
        assertNotNull(activity.threadCommandObj)
        // Closing the app gives the receiver and the service binding back.
        controller.destroy()
        assertFalse(shadowOf(activity.application).registeredReceivers.any { it.intentFilter.hasAction(BluetoothLeService.ACTION_DATA_AVAILABLE) })
        assertEquals(1, shadowOf(activity.application).unboundServiceConnections.size)
    }

    @Test
    fun startChecksTheBleHardware()
    {
        start(bluetoothOn = false)
        // With Bluetooth off, the app asks the system to turn it on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // The second start replaces activity, so the first activity's threads are stopped here;
        // stopThreads after the test only reaches the second.
        stopThreads()
        start(ble = false)
        assertEquals("BLE is not supported on this device", ShadowToast.getTextOfLatestToast())
        // Without BLE, the app shows a toast and finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchListsEachDeviceOnceForFiveSeconds()
    {
        start()
        val unnamed = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        // Two sightings of device and one nameless device give two rows: the duplicate is dropped,
        // and the device with no name shows as Unknown device in row 1.
        scan(device, device, unnamed)
        val list = view<ListView>(R.id.lvBle)
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(1, null, list)
        assertEquals("Unknown device", row.findViewById<TextView>(R.id.tvBleName)!!.text)
        assertEquals("66:77:88:99:AA:BB", row.findViewById<TextView>(R.id.tvBleAddress)!!.text)
        assertTrue(activity.mBleCtrl!!.isScanning())
        // Five seconds of looper time end the scan without any user action.
        Phone.idle(5000)
        assertFalse(activity.mBleCtrl!!.isScanning())
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        // A new search that finds nothing empties the list left from the last one.
        scan()
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun pickingADeviceConnectsAndShowsTheCommandPage()
    {
        start()
        pickChip()
        // Picking a device stops the scan, opens one gatt, puts the device's name in the title and
        // shows the command page.
        assertFalse(activity.mBleCtrl!!.isScanning())
        assertEquals(1, shadowOf(device).bluetoothGatts.size)
        assertEquals("BabyCry chip", activity.title)
        assertTrue(activity.supportFragmentManager.findFragmentByTag(CommandFragment.TAG)!!.isVisible)
    }

    @Test
    fun connectionStateShowsAndNotificationsAreSwitchedOn()
    {
        start()
        val gatt = pickChip()
        connectChip(gatt)
        // Connecting and disconnecting each show a toast and swap the connect item's icon. After
        // discovery, the last write on the gatt is the descriptor's enable value.
        assertEquals("Ble Connect", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.header_connect, shadowOf(menuItem(R.id.action_ble_connect).icon).createdFromResId)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        shadowOf(gatt).notifyDisconnection(device.address)
        Phone.idle()
        assertEquals("Ble Disconnect", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.header_disconnect, shadowOf(menuItem(R.id.action_ble_connect).icon).createdFromResId)
    }

    @Test
    fun connectButtonDisconnectsThenConnects()
    {
        start()
        connectChip(pickChip())
        assertTrue(menuItem(R.id.action_ble_connect).isVisible)
        // The connect item toggles: while connected, a click disconnects; while disconnected, a
        // click connects again and opens a second gatt.
        shadowOf(activity).clickMenuItem(R.id.action_ble_connect)
        Phone.idle()
        assertFalse(activity.mBleCtrl!!.isConnected())
        shadowOf(activity).clickMenuItem(R.id.action_ble_connect)
        assertEquals(2, shadowOf(device).bluetoothGatts.size)
    }

    @Test
    fun cryingAlarmTurnsTheFlowerAndPlaysUntilTheBabyIsTouched()
    {
        start()
        val gatt = pickChip()
        connectChip(gatt)
        // These bytes from the chip set the panel crying and start its sound.
        chipSends(gatt, "BBC".toByteArray())
        val panel = view<CommandPanelProgress>(R.id.cmdProgressObj)
        assertTrue(panel.babyIsCrying)
        assertTrue(panel.mPlayer.isPlaying)
        val screen = Canvas(Bitmap.createBitmap(panel.width, panel.height, Bitmap.Config.ARGB_8888))
        panel.draw(screen)
        panel.draw(screen)
        // Two draws from the start leave rotateAngle at 2.
        assertEquals(2f, panel.rotateAngle)
        // A touch at the centre of the baby's picture ends the crying and stops the player.
        touch(panel, MotionEvent.ACTION_DOWN, panel.bmpBabyRect.centerX(), panel.bmpBabyRect.centerY())
        assertFalse(panel.babyIsCrying)
        assertFalse(panel.mPlayer.isPlaying)
        // Closed while crying, the page ends the sound and frees the player.
        chipSends(gatt, "BBC".toByteArray())
        controller.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(panel.mPlayer).state)
    }

    @Test
    fun songListShowsAcaFilesOnly()
    {
        songFile()
        start()
        val songs = audioPage()
        // There is one row because notes.txt is skipped. Row 0 shows the name without .aca and the
        // length as 24 frames * 1000 / 8000 Hz = 3 s, shown as 00:03.
        assertEquals(1, songs.adapter.count)
        val row = songs.adapter.getView(0, null, songs)
        assertEquals("lullaby", row.findViewById<TextView>(R.id.device_name)!!.text)
        assertEquals("00:03", row.findViewById<TextView>(R.id.device_address)!!.text)
        val background = (row.background as ColorDrawable).color
        for (id in intArrayOf(R.id.device_name, R.id.device_address))
            // Each text needs a contrast of at least 3.0 against the row's background colour.
            assertTrue(ColorUtils.calculateContrast(row.findViewById<TextView>(id)!!.currentTextColor, background) >= 3.0)
        // A new view of the page lists the folder anew, with no song twice.
        val fm = activity.supportFragmentManager
        fm.beginTransaction().detach(fm.findFragmentByTag(AudioFragment.TAG)).commitNow()
        fm.beginTransaction().attach(fm.findFragmentByTag(AudioFragment.TAG)).commitNow()
        assertEquals(1, view<ListView>(R.id.lvSongs).adapter.count)
    }

    @Test
    fun playingASongSendsTheStartCommand()
    {
        songFile()
        start()
        val gatt = pickChip()
        play(audioPage(gatt))
        // The 20-byte command the app writes once a song is chosen; its byte 4 is 2, which the
        // next test also checks.
        val start = byteArrayOf(4, 3, 2, 1, 2, 0, 0, 0, 24, 0, 0, 0, 8, 10, 0, 0, 0, 0, 0, 0)
        until("start-play command") { shadowOf(gatt).latestWrittenBytes.contentEquals(start) }
        // The audio thread is running, and the panel's song has the file's 24 frames.
        assertTrue(activity.threadSendoutAudioData!!.isRunning)
        assertEquals(24L, view<AudioPlayerPanel>(R.id.audioPlayerPanel).playTimeCtrl!!.song!!.TotalFrame)
    }

    @Test
    fun chipRequestsAreStreamedAndMoveTheProgress()
    {
        val bytes = songFile()
        start()
        val gatt = pickChip()
        play(audioPage(gatt))
        // A length of 20 with byte 4 at 2 marks the start command, the same as the array in the
        // test above.
        until("start-play command") { shadowOf(gatt).latestWrittenBytes.size == 20 && shadowOf(gatt).latestWrittenBytes[4] == 2.toByte() }
        // The chip asks for 16 units.
        chipSends(gatt, byteArrayOf(16))
        val panel = view<AudioPlayerPanel>(R.id.audioPlayerPanel)
        until("16 units sent") { panel.playTimeCtrl!!.frameIndex == 16L }
        // Index counts bytes of the file: the 16-byte header plus 16 units of 20 is 336. The last
        // write is the 16th unit, bytes 316 to 336, and 16 frames * 1000 / 8000 Hz = 2 s shows as
        // 00:02.
        assertEquals(16 + 16 * 20, activity.threadSendoutAudioData!!.Index)
        assertArrayEquals(bytes.copyOfRange(316, 336), shadowOf(gatt).latestWrittenBytes)
        assertEquals("00:02", panel.objTimeText!!.text)
    }

    @Test
    fun playerPanelStopsAndSeeks()
    {
        songFile()
        start()
        val gatt = pickChip()
        val songs = audioPage(gatt)
        val panel = view<AudioPlayerPanel>(R.id.audioPlayerPanel)
        val bar = panel.playTimeCtrl!!.rectZone!!
        // Before a song is chosen, touching the bar does nothing.
        touch(panel, MotionEvent.ACTION_DOWN, bar.left + 1, bar.centerY())
        touch(panel, MotionEvent.ACTION_UP, 0f, 0f)
        play(songs)
        val text = panel.objTimeText!!.rectZone!!
        // A touch on the time text stops playing; byte 4 at 1 with every other byte zero is the
        // stop command.
        touch(panel, MotionEvent.ACTION_DOWN, text.centerX(), text.centerY())
        until("stop-play command") { shadowOf(gatt).latestWrittenBytes.contentEquals(byteArrayOf(4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)) }
        // Each touch is closed with ACTION_UP before the next down.
        touch(panel, MotionEvent.ACTION_UP, 0f, 0f)
        // An eighth of the way along, left of the time text: frame 3 of 24.
        touch(panel, MotionEvent.ACTION_DOWN, bar.left + bar.width() / 8, bar.centerY())
        // 3 frames of 20 bytes past the 16-byte header give an Index of 76.
        until("seek to frame 3") { activity.threadSendoutAudioData!!.Index == 3 * 20 + 16 }
        // Dragging to the right end of the bar seeks to the last frame: 24 * 20 + 16 = 496.
        touch(panel, MotionEvent.ACTION_MOVE, bar.right, bar.centerY())
        until("seek to the end") { activity.threadSendoutAudioData!!.Index == 24 * 20 + 16 }
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheWebSite()
    {
        start()
        tab(R.id.navigation_about)
        assertEquals("1.0", view<TextView>(R.id.tvVersion).text)
        view<TextView>(R.id.tvWebSite).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // A tap on the web-site text starts an ACTION_VIEW intent for the site's address.
        assertEquals("http://www.zalrofen.com.tw", intent.dataString)
    }

    @Test
    fun pagesSwitchAndKeepTheirState()
    {
        // A file where the song folder should be: the audio page lists nothing.
        File(Environment.getExternalStorageDirectory(), "BabyCry").apply { parentFile!!.mkdirs() }.writeText("")
        start()
        scan(device)
        val fm = activity.supportFragmentManager
        val bleList = fm.findFragmentByTag(BleListFragment.TAG)
        val pages = listOf(R.id.navigation_command to CommandFragment.TAG, R.id.navigation_audio to AudioFragment.TAG,
                R.id.navigation_about to AboutFragment.TAG, R.id.navigation_ble_list to BleListFragment.TAG)
        // Each tab has to show only its own page. The search item shows on the BLE list only, and
        // the connect item on the command and audio pages only.
        for ((id, tag) in pages)
        {
            tab(id)
            assertTrue(activity.bottom_navigation.menu.findItem(id).isChecked)
            for ((_, other) in pages)
                assertEquals(other, other == tag, fm.findFragmentByTag(other)?.isVisible == true)
            assertEquals(tag == BleListFragment.TAG, menuItem(R.id.action_ble_search).isVisible)
            assertEquals(tag == CommandFragment.TAG || tag == AudioFragment.TAG, menuItem(R.id.action_ble_connect).isVisible)
        }
        // Switching tabs hides and shows pages without rebuilding them, so the same BLE list
        // fragment comes back with its one row.
        assertSame(bleList, fm.findFragmentByTag(BleListFragment.TAG))
        assertEquals(1, view<ListView>(R.id.lvBle).adapter.count)
        // Recreated (the phone turned), the pages come back and still switch and take results.
        Phone.idle(5000)
        // recreate replaces the activity object, so activity is read again, and the rebuilt list
        // fills from a new scan.
        controller.recreate()
        activity = controller.get()
        scan(device)
        assertEquals(1, view<ListView>(R.id.lvBle).adapter.count)
        tab(R.id.navigation_command)
        assertTrue(activity.supportFragmentManager.findFragmentByTag(CommandFragment.TAG)!!.isVisible)
        assertFalse(activity.supportFragmentManager.findFragmentByTag(BleListFragment.TAG)!!.isVisible)
    }
}
