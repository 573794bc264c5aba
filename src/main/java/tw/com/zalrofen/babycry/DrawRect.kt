/*
 * Draws a rectangle over rectZone with the inherited paint, after the base class draw step.
 */
package tw.com.zalrofen.babycry

import android.graphics.Canvas
import android.graphics.RectF

class DrawRect : DrawObject {
    internal constructor(r: RectF, move: Boolean) : super(move) {
        rectZone = r
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        canvas.drawRect(rectZone!!, paintObj)
    }
}
