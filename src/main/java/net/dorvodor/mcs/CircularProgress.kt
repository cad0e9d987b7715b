/*
 * Custom view that draws a ring whose arc shrinks clockwise from the top as progress rises from 0
 * to 1. Setting progress invalidates the view, which redraws it. onSizeChanged sizes the ring from
 * the view width. onDraw draws the same arc twice, first in the start colour and then in the end
 * colour, with opposite alphas so the colour fades from start to end.
 */
package net.dorvodor.mcs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircularProgress : View {

    var paint: Paint = Paint()
    private val arcBounds = RectF()
    var progressWidth: Float = 10f
    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }
    var colorStart = 0x4444FF
    var colorEnd = 0x44FF44

    constructor(context: Context, set: AttributeSet?) : super(context, set, 0) {
        paint.color = Color.LTGRAY
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 10f
        paint.isAntiAlias = true

    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Alpha goes into the top byte. For example, progress 0.25 gives alpha 191 for the start
        // colour and 63 for the end colour.
        paint.color = colorStart or ((255f*(1-progress)).toInt() shl 24)
        paint.isAntiAlias = true
        paint.strokeWidth = progressWidth
        paint.style = Paint.Style.STROKE

        // The sweep begins at 270 degrees, the top of the ring. Progress 0.25 gives a 270-degree
        // arc, and progress 1 gives no arc.
        canvas?.drawArc(arcBounds, 270f, 360f * (1 - progress), false, paint)

        paint.color = colorEnd or ((255f*progress).toInt() shl 24)
        canvas?.drawArc(arcBounds, 270f, 360f * (1 - progress), false, paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val cx = w / 2F
        val cy = h / 2F
        // The radius is inset by the stroke width. A width of 200 gives cx 100, r 90 and bounds
        // from 10 to 190 horizontally, while cy is taken from the height.
        val r = cx - progressWidth
        arcBounds.set(cx - r, cy - r, cx + r, cy + r)
        super.onSizeChanged(w, h, oldw, oldh)
    }

}
