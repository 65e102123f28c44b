/*
 * Circular gauge that shows a numeric string either as a percentage of 100 or against the maximum
 * from the parent widget's definition. The constructor fixes animation, formatting and touch
 * settings. setValue picks the unit, scale and color on every call. setParentWidget must come
 * before setValue, because setValue reads the definition.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views;

import android.content.Context;
import android.view.View;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.CircleDisplay;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.NumberExtKt;

public class CircleGaugeWidget extends CircleDisplay implements WidgetView {

    private LayoutWidget mParentWidget;

    public CircleGaugeWidget(Context context) {
        super(context);
        setAnimDuration(1000);
        setValueWidthPercent(55f);
        setFormatDigits(0);
        setDimAlpha(80);
        setTouchEnabled(false);
        setStepSize(1);
        setValueWidthPercent(20f);
        setTextSize(16);
        setColor(ContextExtKt.getAttrColor(context, R.attr.colorPrimary));
    }

    @Override
    public void setValue(String value) {

        float valueF = NumberExtKt.floatFromObject(value);

        // In percent mode, values below 50 use the error color and values of 50 or more use the
        // primary color, unless the definition gives a color. For example, "42" with no color is
        // drawn in colorError as 42 of 100 with a "%" unit.
        if (mParentWidget.getDefinition().displaysPercent) {
            if (valueF < 50f) {
                if (mParentWidget.getDefinition().color != null) {
                    setColor(ContextExtKt.resolveColor(getContext(), mParentWidget.sourceDefinition.color));
                } else {
                    setColor(ContextExtKt.getAttrColor(getContext(), R.attr.colorError));
                }
            } else {
                if (mParentWidget.getDefinition().color != null) {
                    setColor(ContextExtKt.resolveColor(getContext(), mParentWidget.sourceDefinition.color));
                } else {
                    setColor(ContextExtKt.getAttrColor(getContext(), R.attr.colorPrimary));
                }
            }
            setUnit("%");

            showValue(valueF, 100f, true);
        } else {
            setUnit("");

            showValue(valueF,
                    NumberExtKt.floatFromObject(mParentWidget.getDefinition().max),
                    true);

            // Outside percent mode the color is always the theme primary, and it is set after
            // showValue.
            setColor(ContextExtKt.getAttrColor(getContext(), R.attr.colorPrimary));
        }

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
    public View getView() {
        return this;
    }
}
