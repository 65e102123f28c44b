package gr.dorbeno.sfa.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * A surface to draw on with a finger (e.g. a signature); [bitmap] holds what has been drawn.
 */
class CanvasView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var drawing: Bitmap? = null
    private var bitmapCanvas: Canvas? = null
    @ColorInt
    private var backgroundColorValue = Color.WHITE

    /**
     * The drawing so far on its background, the size of the view (1x1 of the background colour
     * until the view has a size).
     */
    val bitmap: Bitmap
        get() = drawing ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(backgroundColorValue) }
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 4f * resources.displayMetrics.density
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        val old = drawing
        drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
            bmp.eraseColor(backgroundColorValue)
            bitmapCanvas = Canvas(bmp).apply { old?.let { drawBitmap(it, 0f, 0f, null) } }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawing?.let { canvas.drawBitmap(it, 0f, 0f, null) } ?: canvas.drawColor(backgroundColorValue)
        canvas.drawPath(path, paint)
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                path.lineTo(event.x, event.y)
                bitmapCanvas?.drawPath(path, paint)
                path.reset()
            }
            else -> return false
        }
        invalidate()
        return true
    }

    /** Wipes the drawing, leaving the background. */
    fun clear() {
        drawing?.eraseColor(backgroundColorValue)
        path.reset()
        invalidate()
    }

    /** Wipes the drawing and paints the surface with [background]. */
    fun clearView(@ColorInt background: Int) {
        backgroundColorValue = background
        clear()
    }

    /** The colour of the surface, from a colour resource; the drawing so far is wiped. */
    fun setColorBackground(@ColorRes colorRes: Int) {
        clearView(ContextCompat.getColor(context, colorRes))
    }

    /** The colour of the strokes, from a colour resource. */
    fun setColorMarker(@ColorRes colorRes: Int) {
        paint.color = ContextCompat.getColor(context, colorRes)
        invalidate()
    }

    /** The width of the strokes, in pixels. */
    fun setStrokeWidth(width: Float) {
        paint.strokeWidth = width
        invalidate()
    }
}
