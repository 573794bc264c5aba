/*
 * Custom Android view that draws a playback panel (an outlined frame, a seek bar along its top and
 * a centered elapsed-time label) and turns touches on them into commands for the hosting activity.
 * Sizes and the three draw objects are set up on the first measure, and onDraw paints them in list
 * order. Touching the label asks the activity to stop playback. Touching or dragging on the bar
 * maps the x position to a package index for the activity's command thread, but only after
 * resetPlaySong has given the bar a song. setTimeProgress moves the bar and rewrites the label
 * from a frame number.
 */
package tw.com.zalrofen.babycry

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import java.text.DecimalFormat
import java.util.ArrayList

class AudioPlayerPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * Set in init by casting the context, so this view can only be inflated inside a MainActivity;
     * any other context throws ClassCastException.
     */
    var mainObj:MainActivity

    var widthValue = 0
    var heightValue = 0


    public var listDrawObject = ArrayList<DrawObject>()
    public var tmpRect:RectF? = null

    public var objRectBig:DrawRect?  = null

    public var objTimeText:DrawString? = null
    public var playTimeCtrl:DrawPlayTimeController? = null

    public var cx = 0f
    public var cy = 0f
    public var dis = 0f

    private var downX = 0f
    private var downY = 0f

    var currentDrawObject:DrawObject? = null

    private var timeSec = 0.0



    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

    }

    init{
        mainObj = context as MainActivity
    }

    // Sizes are taken from the first measure pass only; the panel uses half of the given height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (this.widthValue == 0 || this.heightValue == 0) {
            this.widthValue = MeasureSpec.getSize(widthMeasureSpec)
            this.heightValue = MeasureSpec.getSize(heightMeasureSpec) / 2
            // The margin is a tenth of the width. Example: width 1080 and height spec 1600 give
            // dis 108, heightValue 800, cx 540 and cy 400.
            this.dis = (this.widthValue / 10).toFloat()
            this.cx = (this.widthValue / 2).toFloat()
            this.cy = (this.heightValue / 2).toFloat()



            initialDrawObject()
        }
    }

    /**
     * Runs only after the sizes are known. The order of the adds is the draw order, so the label
     * is painted last, on top of the frame and the bar.
     */
    private fun initialDrawObject(){
        this.tmpRect = RectF(this.dis,this.dis, widthValue - this.dis, heightValue - this.dis)
        this.objRectBig = DrawRect(tmpRect!!, false)
        this.objRectBig!!.paintObj.setColor(Color.parseColor("#FE7981"))
        this.objRectBig!!.paintObj.setStyle(Paint.Style.STROKE)
        this.objRectBig!!.paintObj.setStrokeWidth(2f)
        listDrawObject.add(this.objRectBig!!)

        // Working on a copy leaves the RectF already handed to the frame untouched.
        tmpRect = RectF(tmpRect)
        // The bar takes the top eighth of the frame. With the numbers above, the frame is 584 px
        // tall and the bar about 73 px.
        tmpRect!!.bottom = tmpRect!!.top + (tmpRect!!.height()/8)
        this.playTimeCtrl = DrawPlayTimeController(tmpRect!!, false)
        this.playTimeCtrl!!.paintObj.setColor(Color.parseColor("#FE7981"))
        listDrawObject.add(this.playTimeCtrl!!)

        // The text size is a fifth of the width, anchored at the panel center.
        this.objTimeText = DrawString("00:00", this.widthValue / 5, Point(this.cx.toInt(),this.cy.toInt()), false)
        this.objTimeText!!.paintObj.setTextAlign(Paint.Align.CENTER)
        this.objTimeText!!.paintObj.setColor(Color.parseColor("#FE9097"))
        this.objTimeText!!.paintObjForBackText.setColor(Color.parseColor("#FE7981"))
        this.objTimeText!!.textOutSide = true
        listDrawObject.add(this.objTimeText!!)


    }



    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawAllObject(canvas)
        // Calling invalidate from onDraw schedules the next frame, so the panel redraws
        // continuously.
        invalidate()
    }

    private fun drawAllObject(canvas: Canvas){
        for (obj in listDrawObject) {
            obj.draw(canvas)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event!!.getAction()) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.getX()
                downY = event.getY()
                // The label is tested before the bar, so where the two zones overlap the label
                // wins.
                currentDrawObject = isControlButtonZone(downX, downY)
                if (null != currentDrawObject) {

                    if (currentDrawObject is DrawString) {
                        if (currentDrawObject == objTimeText) {
                            mainObj.chipStopPlay()
                        }
                    }else{
                        // Seeking needs a song: before one is chosen, the bar does nothing.
                        if (currentDrawObject == playTimeCtrl && playTimeCtrl!!.song != null) {
                            // Seek: convert the touched position to a package index
                            var index = (playTimeCtrl!!.setCurrentPosition(event.getX())*playTimeCtrl!!.song!!.UnitSize).toInt()+16
                            // The mode is set before each Start call, so the index is sent as a
                            // package index every time.
                            mainObj.threadCommandObj!!.SetMode(COMMANDMODE.PACKAGE_INDEX)
                            mainObj.threadCommandObj!!.Start(index)
                        }
                    }
                }


                return true

            }

            MotionEvent.ACTION_UP -> {
                currentDrawObject = null
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (currentDrawObject == playTimeCtrl && playTimeCtrl!!.song != null) {
                    // Each move event sends a new seek. Clearing currentDrawObject on ACTION_UP is
                    // what stops seeking after the finger lifts.
                    var index = (playTimeCtrl!!.setCurrentPosition(event.getX())*playTimeCtrl!!.song!!.UnitSize).toInt()+16
                    mainObj.threadCommandObj!!.SetMode(COMMANDMODE.PACKAGE_INDEX)
                    mainObj.threadCommandObj!!.Start(index)
                }

                return true

            }
            else -> {
                return super.onTouchEvent(event)
            }
        }
    }

    /**
     * Both zones are dereferenced with !!, so a touch before the first measure builds the objects
     * would throw.
     */
    private fun isControlButtonZone(downX:Float,downY:Float):DrawObject?{

        if(this.objTimeText!!.rectZone!!.contains(downX,downY)){
            return this.objTimeText
        }else if(this.playTimeCtrl!!.rectZone!!.contains(downX,downY)){
            return this.playTimeCtrl
        }else{
            return null
        }
    }

    public fun setTimeProgress(frameNum:Int){
        playTimeCtrl!!.setFrameIndex(frameNum)

        // This value is overwritten two lines below by the formatted time.
        this.objTimeText!!.text = frameNum.toString()

        // Seconds are frames times samples per frame over the sample rate. For example, frame 100
        // with FrameSize 1024 at 16000 Hz gives 6.4 s, shown as "00:06". A song must already be
        // set.
        timeSec = (frameNum.toDouble()*playTimeCtrl!!.song!!.FrameSize) / playTimeCtrl!!.song!!.SampleRate
        objTimeText!!.text = getSongTimeInfo(timeSec)
    }

    public fun resetPlaySong(info:SongInfo){
        // Giving the bar a song is what enables seeking in onTouchEvent.
        playTimeCtrl!!.init(info)
    }

    // Formats a duration in seconds as "mm:ss".
    private fun getSongTimeInfo(totalSec:Double):String{
        var timeInfo = ""
        val totalSecInt = totalSec.toInt()
        // Anything under one second shows as "00:00".
        if(totalSecInt == 0) return "00:00"

        var min = totalSecInt / 60
        var sec = totalSecInt % 60

        var format = DecimalFormat("0.00")
        // Dividing by 100, formatting as "0.00" and dropping the leading "0." yields two-digit
        // seconds: 7 becomes "0.07" and then "07". For example, 125 s gives "02:05".
        var secCenti = format.format(sec.toDouble()/100);
        secCenti = secCenti.substring(2);


        // Only a single digit is padded, so 100 minutes or more keep all their digits.
        var minStr = min.toString()
        if(minStr.length == 1) {
            minStr = "0" + minStr
        }
        timeInfo = minStr + ":"
        timeInfo += secCenti


        return timeInfo
    }

    private fun moveObject(downX:Float,downY:Float){

    }

    public fun setValue(value:Int){

    }


}
