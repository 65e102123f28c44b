/*
 * Draws a horizontal bar made of a translucent rounded track across the whole view and an opaque
 * rounded fill sized by the current value over the parent's maximum. setValue parses the text and
 * schedules a redraw. onDraw reads the colour and maximum from the parent widget's definition on
 * every pass, so a non-null parent must be set before the first draw.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget
import gr.dorbeno.sfa.utils.resolveColor

@SuppressLint("ViewConstructor")
class BarWidget(context: Context) : View(context), WidgetView {

    private var value: Int? = null
    private val paint: Paint = Paint()
    private val filledPaint: Paint = Paint()
    private val rect: RectF = RectF()
    private val filledRect: RectF = RectF()
    private lateinit var parentWidget: LayoutWidget

    init {
        setWillNotDraw(false)
    }

    override fun getView(): View {
        return this
    }

    override fun setValue(text: String?) {
        // Null or non-integer text leaves value null, and the bar then draws with an empty fill.
        this.value = text?.toIntOrNull()
        postInvalidate()
    }

    override fun setParentWidget(parentWidget: LayoutWidget?) {
        if (parentWidget != null) this.parentWidget = parentWidget
    }

    override fun getParentWidget(): LayoutWidget {
        return parentWidget
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val color = parentWidget.definition.color
        val max = parentWidget.definition.max
        val resolvedColor = context.resolveColor(color) ?: throw Throwable(Localization.translate("Μη έγκυρο χρώμα για BarWidget %s", color))
        // Multiplying before dividing keeps integer precision. For example, value 30, width 200
        // and max 100 give 30*200/100 = 60 px of fill.
        val filledValue: Int = (value ?: 0) * width / max
        rect.right = width.toFloat()
        rect.bottom = height.toFloat()
        filledRect.right = filledValue.toFloat()
        filledRect.bottom = height.toFloat()
        paint.color = resolvedColor
        filledPaint.color = resolvedColor
        // This runs after the colour is assigned because setting a colour also replaces the alpha.
        // Only the track is dimmed to 44 of 255, while the fill keeps the colour's own alpha.
        paint.alpha = 44
        canvas?.drawRoundRect(rect, 15f, 15f, paint)
        canvas?.drawRoundRect(filledRect, 15f, 15f, filledPaint)
    }
}
