/*
 * Holds an integer type tag with a paint preset to anti-aliased, blue, filled and a 3-pixel
 * stroke.
 */
package tw.com.zalrofen.babycry

import android.graphics.Color
import android.graphics.Paint

class DrawType internal constructor(type: Int) {

    var Type: Int
    var mPaint: Paint

    init {
        Type = type
        mPaint = Paint()
        mPaint.setAntiAlias(true)
        mPaint.setColor(Color.BLUE)
        mPaint.setStrokeWidth(3f)
        mPaint.setStyle(Paint.Style.FILL)
    }
}
