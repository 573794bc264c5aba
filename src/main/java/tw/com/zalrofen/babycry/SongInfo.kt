/*
 * Parses a fixed little-endian header from an audio file into a SongInfo, deriving sample rate,
 * frame size, frame count, bit rate, bytes per second and duration, then formats the duration for
 * display. CreateSongInfoObject drives the work: getBytes loads the whole file, getUnsigned maps
 * each header byte to 0..255, and GetSongTimeInfo turns the computed seconds into "mm:ss". The
 * secondary constructors fill only name, time and id or path, leaving the numeric fields at their
 * defaults.
 */
package tw.com.zalrofen.babycry

import java.io.File
import java.io.FileInputStream
import java.text.DecimalFormat

class SongInfo
{
    var FilePath: String = ""
    var FileName: String = ""
    var FileLength: Long = -1
    var Time: String = ""
    var Id: Int? = -1
    var SampleRate: Int = -1
    var FrameSize: Int = -1
    var TotalFrame: Long = -1
    var BitRate: Int = -1
    var Bps: Int = 0
    var UnitSize: Int = -1
    var TotalSec: Double = 0.0
    var ImagePathSmall: String? = null
    var ImagePathBig: String? = null

    constructor()
    {
    }

    constructor(name: String, time: String, id: Int?)
    {
        FileName = name
        Time = time
        Id = id
    }

    constructor(name: String, time: String, path: String)
    {
        FileName = name
        Time = time
        FilePath = path
    }

    fun GetSampleRateText() : String
    {
        // Integer division drops the remainder, so 22050 shows as "22kHz".
        return (SampleRate / 1000).toString() + "kHz"
    }

    fun GetBpsText() : String
    {
        return (Bps / 1000).toString() + "kBps"
    }

    companion object
    {
        fun CreateSongInfoObject(f: File) : SongInfo?
        {
            // Returns null when the file is missing or unreadable, or when its header fails the
            // check below.
            val bytes = getBytes(f) ?: return null
            // The file header must hold its 14 bytes and start with the "@MMU" magic
            if (bytes.size < 14 || bytes[0] != '@'.toByte() || bytes[1] != 'M'.toByte() || bytes[2] != 'M'.toByte() || bytes[3] != 'U'.toByte())
            {
                return null
            }
            val so = SongInfo()
            // Low byte comes first: 0x80 at index 4 and 0x3E at index 5 give 0x3E80 = 16000.
            so.SampleRate = ((getUnsigned(bytes[5]) and 0xFF) shl 8) + (getUnsigned(bytes[4]) and 0xFF)
            so.FrameSize = (((getUnsigned(bytes[7]) and 0xFF) shl 8) + (getUnsigned(bytes[6]) and 0xFF)) and 0x03FF
            so.TotalFrame = 0
            so.TotalFrame += getUnsigned(bytes[8]) and 0xFF
            so.TotalFrame += (getUnsigned(bytes[9]) and 0xFF) shl 8
            so.TotalFrame += (getUnsigned(bytes[10]) and 0xFF) shl 16
            // The top byte is widened to Long before the shift, so a byte of 0x80 or more adds a
            // positive amount rather than overflowing an Int.
            so.TotalFrame += (getUnsigned(bytes[11]) and 0xFF).toLong() shl 24
            // Infix shr and `and` bind looser than +, so the 16-bit value is built first and then
            // bits 6..15 are kept, giving 0..1023.
            so.BitRate = (((getUnsigned(bytes[13]) and 0xFF) shl 8) + (getUnsigned(bytes[12]) and 0xFF) shr 6) and 0x03FF
            so.UnitSize = so.BitRate * 2
            // For example SampleRate 16000 and BitRate 40 give 16000 * 40 / 20 = 32000, which
            // GetBpsText shows as "32kBps".
            so.Bps = (so.SampleRate.toFloat() * so.BitRate / 20).toInt()
            so.FilePath = f.toString()
            so.FileName = f.name.substring(0, f.name.lastIndexOf("."))
            so.FileLength = f.length();
            so.Id = -1;
            // For example 500 frames with FrameSize 320 at SampleRate 16000 give 10.0 seconds.
            so.TotalSec = so.TotalFrame * so.FrameSize.toDouble() / so.SampleRate.toDouble()
            so.Time = GetSongTimeInfo(so.TotalSec)
            // Joins the file's folder, "img/" and the file name, so "/x/a.dat" becomes "/x/img/a"
            // once the next line cuts the extension.
            var imgPathBase: String = f.path.substring(0, f.path.lastIndexOf("/") + 1) + "img/" + f.name
            imgPathBase = imgPathBase.substring(0, imgPathBase.lastIndexOf("."))
            so.ImagePathSmall = imgPathBase + "_s.jpg"
            so.ImagePathBig = imgPathBase + "_b.jpg"
            // Each image path is kept only if that file exists; otherwise it becomes null.
            if (!File(so.ImagePathSmall!!).exists())
            {
                so.ImagePathSmall = null
            }
            if (!File(so.ImagePathBig!!).exists())
            {
                so.ImagePathBig = null
            }
            return so
        }

        private fun getUnsigned(signedNum: Byte): Int
        {
            var temp: Int = signedNum.toInt()
            if (temp < 0)
            {
                temp += 256
            }
            return temp;
        }

        fun getBytes(file: File): ByteArray?
        {
            if (!file.exists())
            {
                return null
            }
            var inputStream: FileInputStream? = null
            try
            {
                inputStream = FileInputStream(file)
                // The buffer takes the file's reported length and is filled in a loop, since one
                // read may return fewer bytes than requested.
                val bytesCount: Int = file.length().toInt()
                val bytes = ByteArray(bytesCount)
                var readedBytesCount = 0
                while (true)
                {
                    val readed = inputStream.read(bytes, readedBytesCount, bytesCount - readedBytesCount)
                    // Ends at end of stream (-1), or once the buffer is full and the remaining
                    // count of 0 makes read return 0.
                    if (readed <= 0)
                    {
                        break
                    }
                    readedBytesCount += readed
                }
                return bytes
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
            finally
            {
                try
                {
                    inputStream?.close()
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }
            }
            return null;
        }

        // Formats a duration in seconds as "mm:ss"
        fun GetSongTimeInfo(totalSec: Double) : String
        {
            if (totalSec == 0.0)
            {
                return ""
            }
            // Fractions are dropped: 125.7 gives minute 2 and sec 5, 5 / 100 formats as "0.05",
            // its text from index 2 is "05", and the result is "02:05".
            var sec = totalSec.toInt()
            var minuteStr = ""
            var secondStr:String = ""
            var minute = sec / 60
            sec = sec % 60
            var cal = DecimalFormat("0.00").format(sec.toDouble() / 100)
            secondStr = cal.substring(2)
            var zero = ""
            // Only a one-digit minute is padded; 100 minutes or more print all their digits.
            if (minute.toString().length == 1)
            {
                zero = "0"
            }
            minuteStr = zero + minute.toString() + ":"
            return minuteStr + secondStr
        }

    }
}
