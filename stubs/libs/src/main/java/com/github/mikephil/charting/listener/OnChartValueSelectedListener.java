// Stand-in for MPAndroidChart's OnChartValueSelectedListener (com.github.mikephil.charting.listener.OnChartValueSelectedListener); not the library's code.
// Told when a tap on a chart picks an entry, or picks nothing.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
