// Stand-in for MPAndroidChart's IAxisValueFormatter (com.github.mikephil.charting.formatter.IAxisValueFormatter); not the library's code.
// Turns an axis position into the label text drawn there. A Java interface, so Kotlin callers can
// pass a lambda.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
