/*
 * Checks the arithmetic under the jobs directly on SongInfo, AudioPlayerPanel,
 * DrawPlayTimeController and VolumeController, plus a connect with no device chosen. Each test
 * feeds in fixed numbers and asserts the values the classes compute. The panel and connect tests
 * need a MainActivity started through Phone, and they stop its command thread at the end.
 */
package tw.com.zalrofen.babycry

import android.graphics.RectF
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** The rules that the jobs rest on: the .aca header, the time text, the seek position. */
@RunWith(RobolectricTestRunner::class)
class RulesTest
{
    private fun file(name: String, bytes: ByteArray): File
    {
        // Each file gets its own temp directory, so names never clash between tests.
        val f = File(Files.createTempDirectory("BabyCry").toFile(), name)
        f.writeBytes(bytes)
        return f
    }

    @Test
    fun acaHeaderIsReadLittleEndianWithItsMasks()
    {
        // 16000 Hz; frame size 0xFD40 keeps its low 10 bits (320); 0x80000001 frames stay
        // positive; bytes 12-13 0x0A00 shifted right by 6 give bit rate 40.
        val header = "@MMU".toByteArray() + byteArrayOf(0x80.toByte(), 0x3E, 0x40, 0xFD.toByte(),
                1, 0, 0, 0x80.toByte(), 0x00, 0x0A, 0, 0)
        // FileName drops only the last .aca, Id starts at -1, and UnitSize is twice the bit rate,
        // here 80.
        val song = SongInfo.CreateSongInfoObject(file("cradle.song.aca", header))!!
        assertEquals(16000, song.SampleRate)
        assertEquals(320, song.FrameSize)
        assertEquals(0x80000001L, song.TotalFrame)
        assertEquals(40, song.BitRate)
        assertEquals(80, song.UnitSize)
        assertEquals("cradle.song", song.FileName)
        assertEquals(-1, song.Id)

        // No song is made for a wrong magic, a missing file, or a file cut to 13 bytes, short of
        // the 16-byte header.
        assertNull(SongInfo.CreateSongInfoObject(file("fake.aca", "@MMX".toByteArray() + header.copyOfRange(4, 16))))
        assertNull(SongInfo.CreateSongInfoObject(File("/no/such/song.aca")))
        assertNull(SongInfo.CreateSongInfoObject(file("short.aca", header.copyOfRange(0, 13))))
    }

    @Test
    fun timeTextIsMinutesAndSeconds()
    {
        assertEquals("", SongInfo.GetSongTimeInfo(0.0))
        // Zero gives an empty text. Fractions are cut, so 7.9 s is 00:07, and minutes go past 59
        // instead of rolling into hours, so 6000 s is 100:00.
        assertEquals("00:07", SongInfo.GetSongTimeInfo(7.9))
        assertEquals("02:05", SongInfo.GetSongTimeInfo(125.0))
        assertEquals("100:00", SongInfo.GetSongTimeInfo(6000.0))

        // The panel shows "00:00" under a second, and frames * frame size / sample rate above it.
        val activity = Phone.start().get()
        val panel = AudioPlayerPanel(activity)
        panel.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        panel.resetPlaySong(SongInfo().apply { TotalFrame = 1000; FrameSize = 1000; SampleRate = 8000 })
        // 7 frames * 1000 / 8000 = 0.875 s, under a second; 1000 frames give 125 s, shown as
        // 02:05.
        panel.setTimeProgress(7)
        assertEquals("00:00", panel.objTimeText!!.text)
        panel.setTimeProgress(1000)
        assertEquals("02:05", panel.objTimeText!!.text)
        activity.threadCommandObj?.Stop()
    }

    @Test
    fun seekPositionFollowsTheTouchWithinTheBar()
    {
        // 200 pixels for 50 frames: a quarter frame a pixel.
        val bar = DrawPlayTimeController(RectF(100f, 0f, 300f, 10f), false)
        bar.init(SongInfo().apply { TotalFrame = 50 })
        // (150 - 100) / 200 * 50 = 12.5, cut to 12. Touches outside the bar clamp to 0 and 50, and
        // frame 25 maps back to 100 + 25 * 4 = 200.
        assertEquals(12L, bar.setCurrentPosition(150f))
        assertEquals(0L, bar.setCurrentPosition(20f))
        assertEquals(50L, bar.setCurrentPosition(400f))
        bar.setFrameIndex(25)
        assertEquals(200f, bar.getPixelLocationX())
    }

    @Test
    fun volumeLevelStaysWithinItsSeventeenSteps()
    {
        // Pixels 100..420: 20 a level.
        val volume = VolumeController(100, 420)
        // 320 pixels at 20 a level give levels 0 to 16. 150 is 50 pixels in, which is level 2, and
        // touches outside the range clamp.
        volume.SetVolumeLevelByPixel(150f)
        assertEquals(2, volume.VolumeLevel)
        volume.SetVolumeLevelByPixel(50f)
        assertEquals(0, volume.VolumeLevel)
        volume.SetVolumeLevelByPixel(500f)
        assertEquals(16, volume.VolumeLevel)
    }

    @Test
    fun connectWithNoDeviceChosenDoesNothing()
    {
        val activity = Phone.start().get()
        activity.findViewById<View>(R.id.navigation_command)!!.performClick()
        Phone.idle()
        // With no device picked, the connect item, Connect and DisConnect all do nothing, and both
        // calls return false.
        shadowOf(activity).clickMenuItem(R.id.action_ble_connect)
        Phone.idle()
        assertFalse(activity.mBleCtrl!!.Connect())
        assertFalse(activity.mBleCtrl!!.DisConnect())
        assertFalse(activity.mBleCtrl!!.isConnected())
        activity.threadCommandObj?.Stop()
    }
}
