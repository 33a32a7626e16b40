// Stand-in for CrystalRangeSeekbar (com.crystal.crystalrangeseekbar), which no registry serves: a
// two-thumb bar that reports its values while a thumb is dragged and when the drag ends.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener
import kotlin.math.abs

/**
 * The attributes passed in are not read for the range, unlike the library, whose XML attributes
 * such as min_value and max_value set it; here the range comes only from the setters, and the
 * colours are fixed in onDraw.
 */
class CrystalRangeSeekbar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var minValue = 0f
    private var maxValue = 100f
    private var minStart = 0f
    private var maxStart = 100f
    private var selectedMin = 0f
    private var selectedMax = 100f
    private var draggingMin = true
    private var changeListener: OnRangeSeekbarChangeListener? = null
    private var finalListener: OnRangeSeekbarFinalValueListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius get() = height / 3f

    fun setMinValue(value: Float) = apply { minValue = value }
    fun setMaxValue(value: Float) = apply { maxValue = value }
    fun setMinStartValue(value: Float) = apply { minStart = value }
    fun setMaxStartValue(value: Float) = apply { maxStart = value }

    fun apply() {
        selectedMin = minStart.coerceIn(minValue, maxValue)
        selectedMax = maxStart.coerceIn(selectedMin, maxValue)
        invalidate()
        changeListener?.valueChanged(selectedMin, selectedMax)
    }

    fun setOnRangeSeekbarChangeListener(listener: OnRangeSeekbarChangeListener) {
        changeListener = listener
    }

    fun setOnRangeSeekbarFinalValueListener(listener: OnRangeSeekbarFinalValueListener) {
        finalListener = listener
    }

    private fun xOf(value: Float) = radius + (width - 2 * radius) * (value - minValue) / (maxValue - minValue)

    private fun valueAt(x: Float): Float {
        val v = minValue + (x - radius) / (width - 2 * radius) * (maxValue - minValue)
        return (Math.round(v.coerceIn(minValue, maxValue) * 10) / 10f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        paint.color = Color.LTGRAY
        paint.strokeWidth = radius / 2
        canvas.drawLine(radius, y, width - radius, y, paint)
        paint.color = Color.parseColor("#007AFF")
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, paint)
        canvas.drawCircle(xOf(selectedMin), y, radius, paint)
        canvas.drawCircle(xOf(selectedMax), y, radius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                draggingMin = abs(event.x - xOf(selectedMin)) < abs(event.x - xOf(selectedMax))
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val v = valueAt(event.x)
                if (draggingMin) selectedMin = v.coerceAtMost(selectedMax) else selectedMax = v.coerceAtLeast(selectedMin)
                invalidate()
                changeListener?.valueChanged(selectedMin, selectedMax)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> finalListener?.finalValue(selectedMin, selectedMax)
        }
        return true
    }
}
