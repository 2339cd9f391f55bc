/*
 * Draws a filled disc, a stroked ring inside it and, when isChecked is true, a two-segment check
 * mark, all centered on the view. Stroke width, fill color, radius and checked state come from the
 * CustomCircleView styleable attributes. Only the circleRadius and fillColor setters invalidate;
 * after changing strokeColor, strokeWidth or isChecked, the view redraws only when something else
 * invalidates it.
 */
package kz.evtedor.onlook.common.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import kz.evtedor.onlook.R

class CustomCircleView : View {
    /**
     * The radius is in pixels and is independent of the view's measured size, so the disc can
     * extend past the bounds of a smaller view.
     */
    var circleRadius = 20
        set(value) {
            field = value
            invalidate()
        }
    var strokeColor = Color.WHITE
    var strokeWidth = 15
    var fillColor = -0x19A28E
        set(value) {
            field = value
            invalidate()
        }
    var isChecked = false

    /**
     * Attributes absent from the XML keep the defaults above, and the TypedArray is recycled once
     * read.
     */
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        val attributes = context.obtainStyledAttributes(
            attrs, R.styleable.CustomCircleView, defStyle, 0
        )
        strokeWidth = attributes.getDimensionPixelSize(
            R.styleable.CustomCircleView_circleStrokeWidth,
            strokeWidth
        )
        fillColor = attributes.getColor(R.styleable.CustomCircleView_circleFillColor, fillColor)
        circleRadius = attributes.getDimensionPixelSize(
            R.styleable.CustomCircleView_circleRadius,
            circleRadius
        )
        isChecked = attributes.getBoolean(R.styleable.CustomCircleView_circleChecked, isChecked)
        attributes.recycle()
        init()
    }

    /**
     * init already ran in the delegated constructor; running it again sets the same values.
     */
    constructor(context: Context, attrs: AttributeSet) : this(
        context,
        attrs,
        0
    ) {
        init()
    }

    private fun init() {
        // The minimum width and height are the diameter taken from the attributes.
        minimumHeight = circleRadius * 2
        minimumWidth = circleRadius * 2
        isSaveEnabled = true
    }

    public override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val viewWidthHalf = width / 2
        val viewHeightHalf = height / 2
        val centerX = viewWidthHalf.toFloat()
        val centerY = viewHeightHalf.toFloat()
        c.drawCircle(
            centerX, centerY,
            circleRadius.toFloat(), fill
        )
        // The ring is drawn two stroke widths inside the disc, for example radius 60 with stroke 6
        // gives 48.
        c.drawCircle(
            centerX, centerY, (circleRadius - strokeWidth * 2).toFloat(),
            stroke
        )
        // Both arms of the check mark are scaled by strokeWidth, reaching 4 stroke widths from the
        // center.
        if (isChecked) {
            c.drawLine(
                (viewWidthHalf - 4 * strokeWidth).toFloat(), centerY,
                (viewWidthHalf - strokeWidth).toFloat(),
                (viewHeightHalf + 4 * strokeWidth).toFloat(), stroke
            )
            c.drawLine(
                (viewWidthHalf - strokeWidth).toFloat(),
                (viewHeightHalf + 4 * strokeWidth).toFloat(),
                (viewWidthHalf + 4 * strokeWidth).toFloat(),
                (viewHeightHalf - 4 * strokeWidth).toFloat(), stroke
            )
        }
    }

    /**
     * A new paint is built on every access, so each draw uses the current strokeWidth and
     * strokeColor.
     */
    private val stroke: Paint
        private get() {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.strokeWidth = strokeWidth.toFloat()
            paint.strokeCap = Paint.Cap.ROUND
            paint.color = strokeColor
            paint.style = Paint.Style.STROKE
            return paint
        }
    private val fill: Paint
        private get() {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = fillColor
            paint.style = Paint.Style.FILL
            return paint
        }
}
