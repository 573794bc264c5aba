/*
 * Draws one centered text label, optionally with a black outline behind it. The constructor gives
 * two paints the same size and center alignment, computes a baseline that centers the text
 * vertically on the given point, and sets rectZone to the measured text bounds. draw then paints
 * the outline copy first and the white fill on top.
 */
package tw.com.zalrofen.babycry

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF

class DrawString : DrawObject {
    var text = ""
    var textOutSide:Boolean = false
    var paintObjForBackText = Paint()
    val pointForTextDraw = Point()

    internal constructor(str: String, fsize: Int, center: Point, move: Boolean) : super(move) {
        text = str
        paintObj.setAntiAlias(true)
        paintObjForBackText.setAntiAlias(true)
        paintObjForBackText.setStrokeWidth(10f)
        paintObjForBackText.textSize = fsize.toFloat()
        paintObjForBackText.setColor(Color.BLACK)
        paintObjForBackText.style = Paint.Style.STROKE
        paintObjForBackText.textAlign = Paint.Align.CENTER

        paintObj.setStrokeWidth(3f)
        paintObj.textSize = fsize.toFloat()
        paintObj.setColor(Color.WHITE)
        paintObj.style = Paint.Style.FILL
        paintObj.textAlign = Paint.Align.CENTER

        val rect = Rect()
        paintObj.getTextBounds(str,0,str.length, rect)

        val fm = paintObj.fontMetricsInt
        // With top -40 and bottom 10, offset is 50 / 2 - 10 = 15, so the middle of the text lands
        // on center.y.
        val offset = (fm.bottom - fm.top).toFloat() / 2 - fm.bottom
        val baseline = center.y + offset

        pointForTextDraw.x = center.x
        pointForTextDraw.y = baseline.toInt()
        rectZone = RectF((pointForTextDraw.x - rect.width() / 2).toFloat(),
                (pointForTextDraw.y - rect.height()).toFloat(),
                (pointForTextDraw.x + rect.width() / 2).toFloat(),
                pointForTextDraw.y.toFloat())
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // The 10-pixel black stroke is drawn first so the white fill covers its inside, leaving an
        // outline.
        if (textOutSide)
            canvas.drawText(text, pointForTextDraw.x.toFloat(), pointForTextDraw.y.toFloat(), paintObjForBackText)
        canvas.drawText(text, pointForTextDraw.x.toFloat(), pointForTextDraw.y.toFloat(), paintObj)
    }
}
