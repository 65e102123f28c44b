/*
 * Text label that draws its value in the MaterialIcons font from the app assets and runs the
 * parent widget's command on tap. The font is loaded once per instance in the constructor and
 * reapplied on every setValue.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.utils.TapRecognizer;

public class CustomFontLabelWidget extends AppCompatTextView implements WidgetView, TapRecognizer.OnTapListener {

    private LayoutWidget mParentWidget;
    private final Typeface mFont;

    public CustomFontLabelWidget(Context context) {
        super(context);
        // TapRecognizer gets this view as its listener. shouldCatchTaps asks the parent widget
        // whether it has a command, so the parent must be set before touches arrive.
        setOnTouchListener(new TapRecognizer(this));
        mFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/MaterialIcons-Regular.ttf");
    }

    @Override
    public void setValue(String value) {
        setTypeface(mFont);
        setText(value);
    }

    @Override
    public void setParentWidget(LayoutWidget widget) {
        mParentWidget = widget;
    }

    @Override
    public LayoutWidget getParentWidget() {
        return mParentWidget;
    }

    @Override
    public boolean shouldCatchTaps() {
        return mParentWidget.hasCommand();
    }

    @Override
    public void onTap() {
        if (mParentWidget != null)
            mParentWidget.executeCommand();
    }

    @Override
    public View getView() {
        return this;
    }
}
