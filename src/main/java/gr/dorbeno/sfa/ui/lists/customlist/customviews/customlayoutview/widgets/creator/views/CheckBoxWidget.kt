/*
 * Shows a checkbox whose state comes from text and sends taps to the parent layout widget's
 * command. A TapRecognizer built with this view as its listener handles touches: shouldCatchTaps
 * asks whether the parent has a command, and onTap runs it. The parent must therefore be set
 * before any touch.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatCheckBox

import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget
import gr.dorbeno.sfa.ui.utils.TapRecognizer

@SuppressLint("ViewConstructor")
class CheckBoxWidget(context: Context) : AppCompatCheckBox(context), WidgetView, TapRecognizer.OnTapListener {

    private lateinit var mParentWidget: LayoutWidget

    init {
        setOnTouchListener(TapRecognizer(this))
    }

    override fun setValue(text: String?) {
        // Only the exact strings "1" and "true" check the box. Anything else, including null or
        // "TRUE", unchecks it.
        isChecked = text == "1" || text == "true"
    }

    override fun setParentWidget(parentWidget: LayoutWidget?) {
        if (parentWidget != null) mParentWidget = parentWidget
    }

    override fun getView(): View {
        return this
    }

    override fun getParentWidget(): LayoutWidget {
        return mParentWidget
    }

    override fun onTap() {
        mParentWidget.executeCommand()
    }

    override fun shouldCatchTaps(): Boolean {
        return mParentWidget.hasCommand()
    }
}
