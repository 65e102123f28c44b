/*
 * Switch that shows a boolean value from its parent LayoutWidget and, on tap, runs that parent's
 * command; it accepts taps only when the parent has a command.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.utils.TapRecognizer;

public class SwitchWidget extends Switch implements WidgetView, TapRecognizer.OnTapListener {

    private LayoutWidget mParentWidget;

    public SwitchWidget(Context context) {
        super(context);
        setOnTouchListener(new TapRecognizer(this));
    }

    @Override
    public void setValue(String value) {
        // parseBoolean gives true only for "true" in any letter case; null, empty or any other
        // text leaves the switch unchecked.
        setChecked(Boolean.parseBoolean(value));
    }

    @Override
    public void setParentWidget(LayoutWidget parentWidget) {
        mParentWidget = parentWidget;
    }

    @Override
    public LayoutWidget getParentWidget() {
        return mParentWidget;
    }

    @Override
    public void onTap() {
        if (mParentWidget != null) {
            // Runs the command without reading or changing the checked state here.
            mParentWidget.executeCommand();
        }
    }

    @Override
    public boolean shouldCatchTaps() {
        return mParentWidget.hasCommand();
    }

    @Override
    public View getView() {
        return this;
    }
}
