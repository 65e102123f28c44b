/*
 * Draws its drawable through an image matrix built from a fitted scale, a zoom factor and a pan
 * offset. Pinch gestures change the zoom and drag gestures change the pan. applyMatrix then clamps
 * the pan so the edges stay inside the view, and builds the matrix again. applyMatrix also runs
 * after a size change, an image change or setTransformation, because the fitted scale depends on
 * both sizes. A double tap restores the fitted view.
 */
package gr.dorbeno.sfa.ui.views.zoom

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Gravity
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image that can be pinched to zoom (up to [maxZoom] times its fitted size) and dragged.
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Must stay at least 1, or the coerceIn in onScale throws.
     */
    var maxZoom = 4f
    /**
     * Multiplier on the fitted scale; 1 shows the image just fitted.
     */
    private var zoom = 1f
    /**
     * Pan is measured from the base position that applyMatrix works out, and it is set to 0 on any
     * axis where the image fits.
     */
    private var panX = 0f
    private var panY = 0f
    private var transformation = TRANSFORMATION_CENTER_INSIDE
    private var gravity = Gravity.CENTER

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // For example, zoom 3.5 with a pinch factor of 1.5 gives 5.25, which is clamped to 4.
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, maxZoom)
            applyMatrix()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The distances are the previous position minus the current one, so subtracting makes
            // the image follow the finger.
            panX -= distanceX
            panY -= distanceY
            applyMatrix()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            setTransformation(transformation, gravity)
            return true
        }
    })

    init {
        // The view applies imageMatrix only in MATRIX scale type.
        scaleType = ScaleType.MATRIX
    }

    /**
     * Fits the image again and drops any zoom and pan.
     * @param transformation [TRANSFORMATION_CENTER_INSIDE] fits the whole image, [TRANSFORMATION_CENTER_CROP] fills the view
     * @param gravity where a fitted image that is smaller than the view sits (0 centers it)
     */
    fun setTransformation(transformation: Int, gravity: Int) {
        this.transformation = transformation
        // For example, Gravity.TOP keeps vertical alignment at the top and centres horizontally,
        // since the horizontal bits are 0.
        this.gravity = if (gravity == 0) Gravity.CENTER else gravity
        zoom = 1f
        panX = 0f
        panY = 0f
        applyMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyMatrix()
    }

    override fun setImageBitmap(bm: android.graphics.Bitmap?) {
        super.setImageBitmap(bm)
        applyMatrix()
    }

    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        super.setImageDrawable(drawable)
        applyMatrix()
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event, so a pinch and a drag can happen together. Returning
        // true keeps the rest of the gesture coming to this view.
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    private fun applyMatrix() {
        val d = drawable ?: return
        // Nothing is drawn before layout gives a size, or for a drawable with no intrinsic size.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val sx = width.toFloat() / d.intrinsicWidth
        val sy = height.toFloat() / d.intrinsicHeight
        // For example, a 1000x500 view with a 2000x2000 image gives sx 0.5 and sy 0.25. Inside
        // uses 0.25 to show 500x500, and crop uses 0.5 to show 1000x1000.
        val fit = if (transformation == TRANSFORMATION_CENTER_CROP) maxOf(sx, sy) else minOf(sx, sy)
        val scale = fit * zoom
        val imageW = d.intrinsicWidth * scale
        val imageH = d.intrinsicHeight * scale

        val minX = minOf(0f, width - imageW)
        val minY = minOf(0f, height - imageH)
        // A larger image is centred and may be panned until one of its edges meets the view's.
        val baseX = if (imageW <= width) alignedOffset(width - imageW, gravity and Gravity.HORIZONTAL_GRAVITY_MASK, Gravity.LEFT, Gravity.RIGHT) else (width - imageW) / 2f
        val baseY = if (imageH <= height) alignedOffset(height - imageH, gravity and Gravity.VERTICAL_GRAVITY_MASK, Gravity.TOP, Gravity.BOTTOM) else (height - imageH) / 2f
        // For example, with a view width of 1000 and an image width of 1600, baseX is -300 and
        // minX is -600. panX then stays between -300 and 300, so the left edge moves from 0 to
        // -600.
        panX = if (imageW > width) panX.coerceIn(minX - baseX, -baseX) else 0f
        panY = if (imageH > height) panY.coerceIn(minY - baseY, -baseY) else 0f

        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(baseX + panX, baseY + panY)
        }
    }

    /**
     * Start gives no offset, end gives all the spare space, and any other value centres. Under the
     * masks, START and END act as LEFT and RIGHT whatever the layout direction.
     */
    private fun alignedOffset(space: Float, g: Int, start: Int, end: Int): Float = when (g) {
        start -> 0f
        end -> space
        else -> space / 2f
    }

    companion object {
        const val TRANSFORMATION_CENTER_INSIDE = 0
        const val TRANSFORMATION_CENTER_CROP = 1
    }
}
