package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class CompassView(context: Context?, attrs: AttributeSet) : View(context, attrs) {

    var tideRate = 0.0              // variable to hold the current tide rate
    var tideRate_rnd = 0.0          // variable to hold the rounded tide rate
    var boatSpeed = 0.0             // variable to hold the current boat speed
    var boatSpeed_rnd = 0.0         // variable to hold the rounded boat speed
    var grndSpeed = 0.0             // variable to hold the current ground speed
    var grndSpeed_rnd = 0.0         // variable to hold the rounded ground speed
    var cts = 0.0                   // variable to hold the course to steer

    //region declare some variables to be used to draw the vectors
    var midPoint1: Point = Point(0, 0)
    var midPoint2: Point = Point(0, 0)
    var midPoint3: Point = Point(0, 0)
    var radius = 0.0
    //endregion
    //region declare some variables to hold current touch coordinates
    var startX = 0F
    var startY = 0F
    var endX = 0F
    var endY = 0F
    var nextX = 0F
    var nextY = 0F
    //endregion

    var isCtsTool = false           // flag to show it the CTS tool is in use
    var isSetTool = false           // flag to show it the Set & Rate tool is in use
    var isValidAngles = true        // flag to show the vectors are within limits
    var scaleFactor: Double = 60.0  // to calibrate the size of the compass that is drawn

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.setAntiAlias(true)
        if (isSetTool) {
            paint.setColor(Color.MAGENTA)
        } else {
            paint.setColor(Color.parseColor("#5ac8fa"))
        }
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(5f)
        // The first segment runs from start to end; calcPoints takes its length as the tide rate.
        canvas.drawLine(startX, startY, endX, endY, paint)

        if (isCtsTool) {
            paint.color = Color.MAGENTA
            canvas.drawLine(endX, endY, nextX, nextY, paint)
            paint.color = Color.parseColor("#ff9500")
            canvas.drawLine(nextX, nextY, startX, startY, paint)

            //region setup limits to ensure that CPA does not exceed 90 degrees
            val cpaMax: Double = 16.0    // This defines the limit for CPA use +/- from the cog
            // The arc spans cts ±16 degrees; subtracting 90 turns a compass bearing (0 at north,
            // clockwise) into a canvas angle (0 along +x, y down), so cts 0 gives -106..-74,
            // straight up.
            val from = cts.roundToInt() - 90 - cpaMax.roundToInt()
            val to   = cts.roundToInt() - 90 + cpaMax.roundToInt()
            //endregion

            // Arc of the boat speed circle covering the permitted range around the CTS.
            val path = Path() // add path

            if (isValidAngles) {
                // Stepping by 4 over the 32-degree span ends exactly at the upper limit.
                for (i in from..to step 4) {
                    val x = endX + radius * cos(PI * i / 180)
                    val y = endY + radius * sin(PI * i / 180)
                    // Any NaN coordinate abandons the rest of the drawing for this frame.
                    if (x.isNaN() || y.isNaN()) // x = NaN, No Valid Route...
                        return
                    // Stroke and colour change on the first point only, so the triangle lines
                    // above keep the wider stroke.
                    if (i == from) {
                        path.moveTo(x.toFloat(), y.toFloat())
                        paint.strokeWidth = 2f
                        paint.color = Color.MAGENTA
                    }
                    path.lineTo(x.toFloat(), y.toFloat())
                    canvas.drawPath(path, paint)
                }
            }
        }
    }

    /**
     * Lengths are in pixels divided by scaleFactor, so a 120 px vector at the default 60 gives
     * 2.0; the rounded values keep one decimal, 2.46 becoming 2.5.
     */
    fun calcPoints(){
        tideRate   = Math.max(Math.sqrt(((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY))
                .toDouble()).toFloat() / scaleFactor, 0.0)
        tideRate_rnd = ((tideRate * 10).roundToInt()) / 10.0
        grndSpeed = Math.max(Math.sqrt(((nextX - startX) * (nextX - startX) + (nextY - startY) * (nextY - startY))
            .toDouble()).toFloat() / scaleFactor, 0.0)
        grndSpeed_rnd = ((grndSpeed * 10).roundToInt()) / 10.0
        boatSpeed = Math.max(Math.sqrt(((nextX - endX) * (nextX - endX) + (nextY - endY) * (nextY - endY))
            .toDouble()).toFloat() / scaleFactor, 0.0)
        boatSpeed_rnd = ((boatSpeed * 10).roundToInt()) / 10.0
        // The radius converts boat speed back to pixels, giving the length of the end-to-next
        // segment that onDraw sweeps as an arc.
        radius = boatSpeed * scaleFactor
        midPoint1 = getMidPointOfPath(
            Point(startX.toInt(), startY.toInt()),
            Point(endX.toInt(), endY.toInt())
        )
        midPoint2 = getMidPointOfPath(
            Point(endX.toInt(), endY.toInt()),
            Point(nextX.toInt(), nextY.toInt())
        )
        midPoint3 = getMidPointOfPath(
            Point(startX.toInt(), startY.toInt()),
            Point(nextX.toInt(), nextY.toInt())
        )
    }

    /**
     * Integer division truncates each half-offset, so (0,0) to (5,3) gives (2,2) with x measured
     * from pt1 and y from pt2.
     */
    fun getMidPointOfPath(pt1: Point, pt2: Point): Point {
        val pt = Point(0, 0)
        pt.x = pt1.x + (pt2.x - pt1.x) / 2
        pt.y = pt2.y + (pt1.y - pt2.y) / 2
        return pt
    }
}
