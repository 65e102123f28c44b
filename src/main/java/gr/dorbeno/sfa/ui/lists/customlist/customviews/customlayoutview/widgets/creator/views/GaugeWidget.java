/*
 * Turns a PointerSpeedometer into a layout widget that shows one numeric value. The parent
 * LayoutWidget is attached through setParentWidget, and its definition supplies the min and max.
 * setValue then styles the gauge and animates the needle to the parsed value.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.github.anastr.speedviewlib.base.Gauge;
import com.github.anastr.speedviewlib.base.Speedometer;
import com.github.anastr.speedviewlib.components.Indicators.Indicator;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.utils.ContextExtKt;

public class GaugeWidget extends PointerSpeedometer implements WidgetView {


    private LayoutWidget mParentWidget;

    public GaugeWidget(Context context) {
        super(context);
    }

    /**
     * Needs setParentWidget to have run first, because min and max come from the parent's
     * definition.
     */
    @Override
    public void setValue(String fullValue) {
        // An empty or null value shows as 0.
        String value = TextUtils.isEmpty(fullValue) ? "0" : fullValue;
        setWithTremble(false);
        setMinSpeed(mParentWidget.getDefinition().min);
        setMaxSpeed(mParentWidget.getDefinition().max);
        setSpeedTextFormat((byte) 0);
        // A value with a decimal point is treated as a percentage, so "45.5" gets a "%" unit and
        // is parsed as a float, while "45" has no unit and is parsed as an int. Non-numeric text
        // throws NumberFormatException once the posted runnable runs.
        if (value.contains(".")){
            setUnit("%");
        } else {
            setUnit("");
        }

        int color = ContextExtKt.getAttrColor(getContext(),R.attr.colorOnBackground);
        setIndicator(Indicator.Indicators.LineIndicator);
        setIndicatorColor(color);
        setIndicatorWidth(2);

        setSpeedTextPosition(Gauge.Position.CENTER);
        setTextColor(color);
        setMarkColor(color);

        setSpeedometerMode(Speedometer.Mode.TOP);
        // Start 200 and end 340 give a 140-degree arc across the top of the dial.
        setStartDegree(200);
        setEndDegree(340);
        // speedTo is posted to the view's message queue, so the needle moves only after the
        // settings above have been applied.
        post(new Runnable() {
            @Override
            public void run() {
                if (value.contains(".")){
                    speedTo(Float.parseFloat(value));
                } else {
                    speedTo(Integer.parseInt(value));
                }
            }
        });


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
    public View getView() {
        return this;
    }
}
