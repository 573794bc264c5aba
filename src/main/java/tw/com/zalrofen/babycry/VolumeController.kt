/*
 * Converts between a pixel position in the range PixelMin to PixelMax and a volume level from 0 to
 * 16, clamping in both directions. Both conversion factors are computed once in init, so later
 * changes to PixelMin or PixelMax do not affect them.
 */
package tw.com.zalrofen.babycry

import android.graphics.RectF

class VolumeController(pMin: Int, pMax: Int) {
    var RectObj: RectF? = null
    var VolumeLevel = 0

    private var levelMin = 0
    private val levelTotal = 17
    private val levelMax = levelTotal - 1

    var PixelMin: Int
    var PixelMax: Int
    private var pixelTotal: Int = 0
    private var pixel_to_Level: Float = 0f
    private var Level_to_pixel: Float = 0f
    private var frameTotal: Long = 0


    init {
        PixelMin = pMin
        PixelMax = pMax
        pixelTotal = PixelMax - PixelMin
        // With pMin 100 and pMax 420: 320 pixels, 0.05 levels per pixel, 20 pixels per level.
        pixel_to_Level = levelMax.toFloat() / pixelTotal
        Level_to_pixel = pixelTotal.toFloat() / levelMax
    }


    /**
     * Truncates toward zero: pixel 265 gives (265 - 100) * 0.05 = 8.25, which is level 8.
     */
    fun SetVolumeLevelByPixel(pixelF: Float) {
        var f = (pixelF - PixelMin) * pixel_to_Level
        if(f < 0) f = 0F
        if(f > levelMax) f = levelMax.toFloat()
        VolumeLevel = f.toInt()
    }


    /**
     * Returns the pixel for the clamped level: level 8 gives 8 * 20 + 100 = 260.
     */
    fun SetVolumeLevel(input: Int): Float {

        if (input < levelMin) {
            VolumeLevel = levelMin

        } else if (input > levelMax) {
            VolumeLevel = levelMax

        } else {
            VolumeLevel = input
        }

        return VolumeLevel * Level_to_pixel + PixelMin
    }

}
