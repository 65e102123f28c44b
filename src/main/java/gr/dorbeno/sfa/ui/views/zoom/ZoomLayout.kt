package gr.dorbeno.sfa.ui.views.zoom

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A container whose content (its children, measured at their own size) can be pinched to zoom and
 * dragged. Taps still reach the children; a drag or a second finger is taken over by the layout.
 *
 * Zoom is relative to the fitted size chosen by the transformation ([TRANSFORMATION_CENTER_INSIDE]
 * fits the whole content, [TRANSFORMATION_CENTER_CROP] fills the layout, [TRANSFORMATION_NONE]
 * keeps the content's own size), so zoom 1 shows the content fitted.
 */
class ZoomLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var transformation = TRANSFORMATION_CENTER_INSIDE
    private var gravity = Gravity.CENTER
    private var minZoom = 1f
    private var maxZoom = DEFAULT_MAX_ZOOM
    private var maxZoomType = TYPE_ZOOM

    /** Scale that applies the transformation; zoom multiplies it. */
    private var baseZoom = 1f
    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f
    private var contentWidth = 0
    private var contentHeight = 0
    private var placed = false

    private var lastFocusX = 0f
    private var lastFocusY = 0f
    private var downX = 0f
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var animator: ValueAnimator? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            applyZoom(zoom * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    /**
     * Sets the largest zoom allowed.
     * @param type [TYPE_ZOOM]: relative to the fitted size; [TYPE_REAL_ZOOM]: relative to the
     * content's own size. A value below the smallest zoom is ignored.
     */
    fun setMaxZoom(maxZoom: Float, type: Int) {
        this.maxZoom = maxZoom
        this.maxZoomType = type
        if (zoom > maxRelativeZoom()) applyZoom(maxRelativeZoom(), width / 2f, height / 2f)
    }

    /**
     * Fits the content again and drops any zoom and pan.
     * @param gravity where content smaller than the layout sits (0 centres it)
     */
    fun setTransformation(transformation: Int, gravity: Int) {
        this.transformation = transformation
        this.gravity = if (gravity == 0) Gravity.CENTER else gravity
        placed = false
        zoom = 1f
        updateTransformation()
    }

    /**
     * Zooms around the centre of the layout, within the zoom limits.
     * @param animate eases into the new zoom instead of jumping
     */
    fun zoomTo(zoom: Float, animate: Boolean) {
        animator?.cancel()
        val target = zoom.coerceIn(minZoom, maxRelativeZoom())
        if (!animate || !isLaidOut) {
            applyZoom(target, width / 2f, height / 2f)
            return
        }
        animator = ValueAnimator.ofFloat(this.zoom, target).apply {
            duration = ANIMATION_DURATION
            addUpdateListener { applyZoom(it.animatedValue as Float, width / 2f, height / 2f) }
            start()
        }
    }

    fun getZoom(): Float = zoom

    fun getRealZoom(): Float = baseZoom * zoom

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        var w = 0
        var h = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            child.measure(unbounded, unbounded)
            w = maxOf(w, child.measuredWidth)
            h = maxOf(h, child.measuredHeight)
        }
        contentWidth = w
        contentHeight = h
        setMeasuredDimension(
            resolveSize(maxOf(w, suggestedMinimumWidth), widthMeasureSpec),
            resolveSize(maxOf(h, suggestedMinimumHeight), heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            child.layout(0, 0, child.measuredWidth, child.measuredHeight)
            child.pivotX = 0f
            child.pivotY = 0f
        }
        updateTransformation()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.cancel()
                downX = ev.x
                downY = ev.y
                rememberFocus(ev)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                rememberFocus(ev)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(ev.x - downX) > touchSlop || abs(ev.y - downY) > touchSlop) return true
            }
        }
        return false
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.cancel()
                rememberFocus(event)
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> rememberFocus(event)
            MotionEvent.ACTION_MOVE -> {
                val (x, y) = focusOf(event)
                panX += x - lastFocusX
                panY += y - lastFocusY
                lastFocusX = x
                lastFocusY = y
                applyTransformation()
            }
        }
        return true
    }

    private fun rememberFocus(event: MotionEvent) {
        val (x, y) = focusOf(event)
        lastFocusX = x
        lastFocusY = y
    }

    /**
     * The mean position of the fingers, leaving out one that is being lifted.
     */
    private fun focusOf(event: MotionEvent): Pair<Float, Float> {
        val skip = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var sumX = 0f
        var sumY = 0f
        var count = 0
        for (i in 0 until event.pointerCount) {
            if (i == skip) continue
            sumX += event.getX(i)
            sumY += event.getY(i)
            count++
        }
        return if (count == 0) event.x to event.y else sumX / count to sumY / count
    }

    private fun maxRelativeZoom(): Float {
        val relative = if (maxZoomType == TYPE_REAL_ZOOM && baseZoom > 0f) maxZoom / baseZoom else maxZoom
        return if (relative < minZoom) minZoom else relative
    }

    /**
     * Recomputes the fitted scale for the current size and content; the content is placed by
     * gravity the first time it can be, and afterwards keeps its pan.
     */
    private fun updateTransformation() {
        if (width == 0 || height == 0 || contentWidth == 0 || contentHeight == 0) return
        val sx = width.toFloat() / contentWidth
        val sy = height.toFloat() / contentHeight
        baseZoom = when (transformation) {
            TRANSFORMATION_CENTER_CROP -> maxOf(sx, sy)
            TRANSFORMATION_CENTER_INSIDE -> minOf(sx, sy)
            else -> 1f
        }
        zoom = zoom.coerceIn(minZoom, maxRelativeZoom())
        if (!placed) {
            val scale = baseZoom * zoom
            panX = alignedOffset(width - contentWidth * scale, gravity and Gravity.HORIZONTAL_GRAVITY_MASK, Gravity.LEFT, Gravity.RIGHT)
            panY = alignedOffset(height - contentHeight * scale, gravity and Gravity.VERTICAL_GRAVITY_MASK, Gravity.TOP, Gravity.BOTTOM)
            placed = true
        }
        applyTransformation()
    }

    /**
     * Zooms to [newZoom] (within the limits) keeping the content point under ([focusX], [focusY])
     * in place.
     */
    private fun applyZoom(newZoom: Float, focusX: Float, focusY: Float) {
        val oldScale = baseZoom * zoom
        zoom = newZoom.coerceIn(minZoom, maxRelativeZoom())
        val newScale = baseZoom * zoom
        if (oldScale > 0f) {
            panX = focusX - (focusX - panX) * newScale / oldScale
            panY = focusY - (focusY - panY) * newScale / oldScale
        }
        applyTransformation()
    }

    /**
     * Keeps content larger than the layout covering it edge to edge, places smaller content by
     * gravity, and moves the children there.
     */
    private fun applyTransformation() {
        val scale = baseZoom * zoom
        val scaledWidth = contentWidth * scale
        val scaledHeight = contentHeight * scale
        panX = if (scaledWidth > width) panX.coerceIn(width - scaledWidth, 0f)
        else alignedOffset(width - scaledWidth, gravity and Gravity.HORIZONTAL_GRAVITY_MASK, Gravity.LEFT, Gravity.RIGHT)
        panY = if (scaledHeight > height) panY.coerceIn(height - scaledHeight, 0f)
        else alignedOffset(height - scaledHeight, gravity and Gravity.VERTICAL_GRAVITY_MASK, Gravity.TOP, Gravity.BOTTOM)
        for (i in 0 until childCount) {
            getChildAt(i).apply {
                scaleX = scale
                scaleY = scale
                translationX = panX
                translationY = panY
            }
        }
    }

    private fun alignedOffset(space: Float, g: Int, start: Int, end: Int): Float = when (g) {
        start -> 0f
        end -> space
        else -> space / 2f
    }

    companion object {
        const val TRANSFORMATION_CENTER_INSIDE = 0
        const val TRANSFORMATION_CENTER_CROP = 1
        const val TRANSFORMATION_NONE = 2

        /** A zoom relative to the fitted content. */
        const val TYPE_ZOOM = 0
        /** A zoom relative to the content's own size. */
        const val TYPE_REAL_ZOOM = 1

        private const val DEFAULT_MAX_ZOOM = 2.5f
        private const val ANIMATION_DURATION = 280L
    }
}
