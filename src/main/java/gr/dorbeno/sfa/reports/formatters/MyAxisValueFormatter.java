/*
 * Formats axis values as euro amounts with grouped thousands and exactly one decimal, so 1234.56
 * becomes "1,234.6 €" in a locale using those separators.
 */
package gr.dorbeno.sfa.reports.formatters;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public class MyAxisValueFormatter implements IAxisValueFormatter
{

    private DecimalFormat mFormat;

    public MyAxisValueFormatter() {
        mFormat = new DecimalFormat("###,###,###,##0.0");
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        return mFormat.format(value) + " €";
    }

}
