/*
 * Custom view that draws a round image with a baby face at its centre and plays a looping sound
 * while the baby is crying. setBabyCry switches the state and the player together. While crying,
 * onDraw turns the image one degree per frame and requests a redraw every time, so the view
 * animates continuously. onMeasure scales the bitmaps to the view width and builds the rectangles
 * that onDraw and onTouchEvent read, so a measure pass must come before drawing or touch handling.
 * Touching the baby stops the crying, and detaching recycles the bitmaps and releases the player.
 */
package tw.com.zalrofen.babycry

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class CommandPanelProgress @JvmOverloads constructor(context : Context,
                                       attrs : AttributeSet? = null,
                                       defStyleAttr : Int = 0)
    : View(context, attrs, defStyleAttr)
{
    var mainObj : MainActivity
    var mPaint : Paint
    var paint : Paint
    lateinit var bmpFlower : Bitmap
    lateinit var bmpBabyNormal : Bitmap
    lateinit var bmpBabyCrying : Bitmap

    lateinit var bmpBabyRect : RectF
    lateinit var bmpFlowerRect : RectF
    
    var mPlayer: MediaPlayer
    var babyIsCrying: Boolean = false
    /**
     * Rotation in degrees; it changes only while babyIsCrying is true and stays within [0, 360).
     */
    var rotateAngle : Float = 0f
    var percentageValue : Float = 0f

    var widthValue = 0
    var heightValue = 0

    var radiusValue : Float = 0f
    var cx : Float = 0f
    var cy : Float = 0f

    init
    {
        // The view must be inflated with a MainActivity context, because any other context makes
        // this cast throw.
        mainObj = context as MainActivity
        
        mPaint = Paint()
        paint = Paint()
        // One player serves the view's whole life until onDetachedFromWindow releases it.
        mPlayer = MediaPlayer.create(context, R.raw.iloveyoumommy)
        
        init()
    }
    
    private fun init()
    {
        // Looping keeps the sound going until setBabyCry(false) pauses it.
        mPlayer.isLooping = true
        mPaint.isAntiAlias = true
        
        bmpFlower = BitmapFactory.decodeResource(resources, R.drawable.circle_round)
        bmpBabyNormal = BitmapFactory.decodeResource(resources, R.drawable.baby_smile)
        bmpBabyCrying = BitmapFactory.decodeResource(resources, R.drawable.baby_crying)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        bmpFlower.recycle()
        bmpBabyNormal.recycle()
        bmpBabyCrying.recycle()
        // Ends the looping sound with the view and frees the player.
        mPlayer.release()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        widthValue = View.MeasureSpec.getSize(widthMeasureSpec)
        heightValue = View.MeasureSpec.getSize(heightMeasureSpec)

        // This leaves a 50 px margin on each side of the shorter dimension. For example, a
        // 1080x1920 view gives (1080 - 100) / 2 = 490.
        radiusValue = ((Math.min(widthValue, heightValue)) - 100).toFloat() / 2
        cx = widthValue / 2.0f
        cy = heightValue / 2.0f

        // The flower image spans the full view width; the baby images are scaled by the same ratio
        // Example: a 1080-wide view and a 540-wide flower give 2.0, so a 200-px baby becomes 400
        // px.
        val scalePro = widthValue.toFloat() / bmpFlower.width

        // The flower is squared to the view width. On a tall view this leaves empty space above
        // and below it.
        bmpFlower = Bitmap.createScaledBitmap(bmpFlower, widthValue, widthValue, false)
        // Centres the square vertically. For example, with width 1080 and height 1920, top = 960 -
        // 540 = 420 and bottom = 1500.
        bmpFlowerRect = RectF(0f,
            cy - widthValue / 2,
            widthValue.toFloat(),
            cy - widthValue / 2 + widthValue.toFloat())

        // Only the baby width is used, for both sides, so the scaled baby images are square.
        val babyInt = (bmpBabyNormal.width * scalePro).toInt()
        bmpBabyNormal = Bitmap.createScaledBitmap(bmpBabyNormal, babyInt, babyInt, false)
        bmpBabyCrying = Bitmap.createScaledBitmap(bmpBabyCrying, babyInt, babyInt, false)

        // babyInt / 2 is integer division. An odd size such as 401 gives left = cx - 200 and right
        // = cx + 201.
        bmpBabyRect = RectF(cx - babyInt / 2,
            cy - babyInt / 2,
            cx - babyInt / 2 + babyInt.toFloat(),
            cy - babyInt / 2 + babyInt.toFloat())
    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        
        paint.color = Color.parseColor("#62839C")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 40f
        
        paint.color = Color.parseColor("#62839C")
        
        if (babyIsCrying)
        {
            // Increments one degree per frame and wraps back to 0 at 360.
            rotateAngle++
            if (rotateAngle >= 360)
            {
                rotateAngle = 0f
            }
        }

        val matrix = Matrix()

        // Moves the flower centre to the origin, rotates it there, then moves it to the rectangle
        // centre, so the image spins in place.
        matrix.postTranslate(-(bmpFlower.width / 2).toFloat(), -(bmpFlower.height / 2).toFloat())
        matrix.postRotate(rotateAngle)
        matrix.postTranslate(bmpFlowerRect.centerX(), bmpFlowerRect.centerY())
        canvas.drawBitmap(bmpFlower, matrix, Paint(Paint.FILTER_BITMAP_FLAG or
                Paint.ANTI_ALIAS_FLAG or
                Paint.DITHER_FLAG))
        matrix.reset()
        
        if (babyIsCrying)
        {
            // The baby is drawn after the flower so it sits on top of it.
            canvas.drawBitmap(bmpBabyCrying, bmpBabyRect.left, bmpBabyRect.top, null)
        }
        else
        {
            canvas.drawBitmap(bmpBabyNormal, bmpBabyRect.left, bmpBabyRect.top, null)
        }

        // Requesting a redraw from inside onDraw keeps frames coming, and that is what drives the
        // rotation.
        invalidate()
    }
    
    fun setValue(value: Int)
    {
        percentageValue = value.toFloat()
    }

    override fun onTouchEvent(event: MotionEvent?)
        : Boolean
    {
        // Only the first touch of a gesture counts, and only when it lands inside the baby image.
        if (event != null && event.actionMasked == MotionEvent.ACTION_DOWN)
        {
            if (bmpBabyRect.contains(event.x, event.y))
            {
                setBabyCry(false)
            }
        }

        return super.onTouchEvent(event)
    }

    fun setBabyCry(cry : Boolean)
    {
        babyIsCrying = cry

        if (babyIsCrying)
        {
            // The rewind makes every new cry start the sound from the beginning, even after an
            // earlier pause.
            mPlayer.seekTo(0)
            mPlayer.start()
        }
        else
        {
            mPlayer.pause()
        }
    }
}
