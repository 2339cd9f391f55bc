/*
 * Draws a circular avatar: a filled disc, an inner stroked ring and an optional check mark. It
 * then clips the canvas to a round window inset from the ring and lets the image view draw its
 * content inside it. The content is a bitmap fetched with Glide from the photo string, an image
 * set from uri, or a drawable resource, drawn over the initial letter of the name. Stroke width,
 * fill color, radius and checked state come from the CustomCircleView styleable attributes, but
 * the radius is replaced by half the width whenever the size changes. Setting photo, uri or the
 * name invalidates the view, and onDraw checks those fields on every pass to start loading.
 */
package kz.evtedor.onlook.common.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.utils.getInitialLetter

class  AvatarView : AppCompatImageView {
    /**
     * Radius in pixels. Its setter is private, so only the attributes and onSizeChanged change it.
     */
    var circleRadius = 20
        private set
    var strokeColor = Color.WHITE
    var strokeWidth = 6
    var fillColor = -0x19A28E
    var isChecked = false
    private var name: String? = null
    /**
     * While this is non-null, onDraw passes it to Glide on every pass. The setter invalidates so
     * that the next draw picks up the new value.
     */
    var photo: String? = null
        set(value) {
            field = value
            invalidate()
        }
    var uri: Uri? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Attributes missing from the XML keep the field defaults above. The TypedArray is recycled
     * once read, as the framework requires.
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
     * The delegated constructor has already run init, so init runs twice here; it only sets
     * properties, so repeating it gives the same state.
     */
    constructor(context: Context, attrs: AttributeSet) : this(
        context,
        attrs,
        0
    ) {
        init()
    }

    private fun init() {
        // The minimum size is the diameter from the attributes, for example 40 px for the default
        // radius of 20.
        minimumHeight = circleRadius * 2
        minimumWidth = circleRadius * 2
        isSaveEnabled = true
        scaleType = ScaleType.CENTER_CROP
        // Forces software rendering on API 11 through 19 so that the path clip in initClipPath is
        // applied there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)
        scaleType = ScaleType.CENTER_CROP
        // The radius follows the width only, for example 60 for a view 120 px wide; the height is
        // ignored.
        circleRadius = newWidth / 2
    }

    /**
     * The circles are drawn before the clip, so they are not cut off. The letter and the image are
     * drawn after it, so they stay inside the window. super.onDraw runs last, so the image covers
     * the letter.
     */
    override fun onDraw(canvas: Canvas) {
        drawCircles(canvas)
        initClipPath(canvas)
        if (name != null) {
            drawInitLetters(canvas)
        }
        // setUriImage sets photo to an empty string, which is non-null, so the photo branch below
        // also runs in the same pass.
        if (uri != null) {
            setUriImage()
        }
        if (photo != null) {
            loadPhoto()
        }
        super.onDraw(canvas)
    }

    private fun initClipPath(canvas: Canvas) {
        // The margin is 2.4 times strokeWidth, rounded from the Long that Math.round returns. With
        // a stroke of 6 it is 14, so for radius 60 the clip rectangle spans 14 to 106.
        val wMargin = Math.round(2.4 * strokeWidth).toInt()
        val diametr = circleRadius * 2
        val clippingPath = Path()
        val rect = RectF(
            wMargin.toFloat(), wMargin.toFloat(),
            (diametr - wMargin).toFloat(), (diametr - wMargin).toFloat()
        )
        // Corners of circleRadius are wider than half of the inset rectangle, which makes the
        // window round instead of square.
        clippingPath.addRoundRect(
            rect, circleRadius.toFloat(), circleRadius.toFloat(),
            Path.Direction.CW
        )
        canvas.clipPath(clippingPath)
    }

    /**
     * The circles are centered on the view's center, while the clip is measured from the top-left
     * using circleRadius. The two line up only when the view is square.
     */
    private fun drawCircles(canvas: Canvas) {
        val viewWidthHalf = width / 2
        val viewHeightHalf = height / 2
        val centerX = viewWidthHalf.toFloat()
        val centerY = viewHeightHalf.toFloat()
        canvas.drawCircle(
            centerX, centerY,
            circleRadius.toFloat(), fill
        )
        // The ring sits two stroke widths inside the disc, for example at 60 − 12 = 48.
        canvas.drawCircle(
            centerX, centerY, (circleRadius - strokeWidth * 2).toFloat(),
            stroke
        )
        if (isChecked) {
            // The check mark runs from (cx−4s, cy) down to (cx−s, cy+4s), then up to (cx+4s,
            // cy−4s); with s = 6 the offsets are 24 and 6 px.
            canvas.drawLine(
                (viewWidthHalf - 4 * strokeWidth).toFloat(), centerY,
                (viewWidthHalf - strokeWidth).toFloat(),
                (viewHeightHalf + 4 * strokeWidth).toFloat(), stroke
            )
            canvas.drawLine(
                (viewWidthHalf - strokeWidth).toFloat(),
                (viewHeightHalf + 4 * strokeWidth).toFloat(),
                (viewWidthHalf + 4 * strokeWidth).toFloat(),
                (viewHeightHalf - 4 * strokeWidth).toFloat(), stroke
            )
        }
    }

    private fun drawInitLetters(canvas: Canvas) {
        val paint = this.textPaint
        val fontMetrics = paint.fontMetrics
        // The ascent is negative, so multiplying by −0.375 moves the baseline down and roughly
        // centers the glyph on circleRadius vertically.
        val y = fontMetrics.ascent * -.375f
        canvas.drawText(
            getInitialLetter(name!!), circleRadius.toFloat(), circleRadius + y,
            paint
        )
    }

    private fun setUriImage() {
        setImageURI(uri)
        photo = ""
    }

    /**
     * A new paint is built on each access. The text size is a third of the radius times
     * scaledDensity, for example 60 / 3 × 2 = 40.
     */
    private val textPaint: TextPaint
        private get() {
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            val textSize = (circleRadius / 3).toFloat()
            val scale = resources.displayMetrics.scaledDensity
            textPaint.textSize = textSize * scale
            textPaint.color = Color.WHITE
            textPaint.textAlign = Paint.Align.CENTER
            return textPaint
        }

    private fun loadPhoto() {
        // Glide delivers the decoded bitmap to setBitmap. onLoadCleared does nothing, so the last
        // bitmap stays shown.
        Glide.with(context).asBitmap().load(photo).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap>?
            ) {
                setBitmap(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /**
     * This overload loads the given URL without storing it in photo, so onDraw does not repeat the
     * load.
     */
    fun loadPhoto(photoUrl: String) {
        Glide.with(context).asBitmap().load(photoUrl).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap>?
            ) {
                setBitmap(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    fun setBitmap(bitmap: Bitmap) {
        setImageBitmap(bitmap)
    }

    fun setImage(drawable: Int) {
        setImageResource(drawable)
    }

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

    fun getName(): String? {
        return name
    }

    fun setName(name: String) {
        this.name = name
        invalidate()
    }

    fun setMember(member: Member) {
        photo = member.photo
        setName(member.name)
    }

    /**
     * Clearing both fields stops onDraw from loading again, and the transparent resource replaces
     * the drawable. The name, if set, is still drawn.
     */
    fun deletePhoto() {
        photo = null
        uri = null
        setImageResourceTransparent()
    }

    private fun setImageResourceTransparent() {
        setImageResource(android.R.color.transparent)
    }
}
