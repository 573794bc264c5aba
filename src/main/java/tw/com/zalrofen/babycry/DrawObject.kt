/*
 * Base class for drawable items that holds an optional area, a paint and a move flag. Its draw
 * method does nothing unless a subclass overrides it.
 */
package tw.com.zalrofen.babycry

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

open class DrawObject(move: Boolean)
{
    open fun draw(canvas: Canvas)
    {

    }

    var rectZone: RectF? = null
    var paintObj: Paint = Paint()
    var canMove: Boolean = move
}
