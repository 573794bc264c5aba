package tw.com.zalrofen.babycry

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * The host's part, which a phone plays: BLE present and Bluetooth on, the system creating
 * BluetoothLeService and handing its binder to the app's bindService, the media player knowing the
 * app's sound. Then Android's start of MainActivity.
 */
object Phone
{
    fun start(ble: Boolean = true, bluetoothOn: Boolean = true): ActivityController<MainActivity>
    {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
        val intent = Intent(app, BluetoothLeService::class.java)
        val binder = Robolectric.setupService(BluetoothLeService::class.java).onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, BluetoothLeService::class.java), binder)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    fun idle(ms: Long = 100)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }
}
