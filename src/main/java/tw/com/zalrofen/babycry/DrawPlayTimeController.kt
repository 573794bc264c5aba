package tw.com.zalrofen.babycry

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * Progress bar over rectZone: the filled rectCurrent runs from the left edge to the pixel matching
 * frameIndex.
 */
class DrawPlayTimeController : DrawObject {
    private var rectCurrent: RectF = RectF()
    internal constructor(r: RectF, move: Boolean) : super(move) {
        rectZone = r
        // Starts with zero width at the left edge, so frame 0 shows no fill.
        rectCurrent.set(r.left, r.top, r.left, r.bottom)
        pixelMin = rectZone!!.left.toInt()
        pixelMax = rectZone!!.right.toInt()
        // Integer width; init divides by it, so rectZone needs a nonzero width.
        pixelTotal = pixelMax - pixelMin
    }

    var song:SongInfo? = null
    var pixelMin = 0
    var pixelMax = 0
    private var pixelTotal = 0
    var frameIndex = 0L
        private set
    private var frameTotal:Long = 0
    private var pixel_to_frameIndex = 0f//1 pixel = ? frames
    private var frameIndex_to_pixel = 0f//1 frame = ? pixels

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // paintObj is shared, so the style is set again before each rectangle: outline first, then
        // the fill.
        paintObj.style = Paint.Style.STROKE
        canvas.drawRect(rectZone!!, paintObj)

        paintObj.style = Paint.Style.FILL
        canvas.drawRect(rectCurrent, paintObj)
    }
    /**
     * initial Object
     */
    fun init(info: SongInfo) {
        song = info
        frameTotal = song!!.TotalFrame
        // Reciprocal ratios, e.g. 1000 frames over 200 px gives 5 frames per pixel and 0.2 pixels
        // per frame.
        pixel_to_frameIndex = (frameTotal.toFloat()) / (pixelTotal.toFloat())
        frameIndex_to_pixel = (pixelTotal.toFloat()) / (frameTotal.toFloat())
    }

    /**
     * external using frameIndex, set DrawObject currentPosition
     * @param frameNum :source frameNumber
     */
    fun setFrameIndex(frameNum:Int)  {
        frameIndex = frameNum.toLong()
        val x = getPixelLocationX()
        // Only the right edge moves; left stays at rectZone.left.
        rectCurrent.right = x
    }

    /**
     * external using Pixel, set DrawObject currentPosition
     * @param xPos :source x pixel position
     */
    fun setFrameIndex(xPos:Float): Long {
        // Multiplies first, then truncates, e.g. xPos 150, pixelMin 100, ratio 0.5 gives 25.
        // rectCurrent is not touched here.
        frameIndex = ((xPos - pixelMin) * pixel_to_frameIndex).toLong()
        return frameIndex
    }

    /**
     * get this object's position with pixel value respected frameIndex
     * @return  x pixel Location
     */
    fun getPixelLocationX():Float {
        // E.g. frame 250 * 0.2 + 100 gives x 150.
        return pixelMin + (frameIndex_to_pixel * frameIndex)
    }

    /**
     * outside UI, set Current Position by pixel
     * @param x : x pixel position
     * @return: target frame index
     */
    fun setCurrentPosition(x:Float): Long {
        var xTemp = x
        // Clamping keeps the fill inside rectZone and the offset non-negative.
        if (xTemp < (pixelMin))//clamp
            xTemp = pixelMin.toFloat()
        if (xTemp > (pixelMax))
            xTemp = pixelMax.toFloat()
        rectCurrent.right = xTemp
        setFrameIndex(xTemp)
        return frameIndex
    }

}
