// Stand-in for MPAndroidChart's ChartData (com.github.mikephil.charting.data.ChartData); not the library's code.
// The data sets one chart shows, and how their value texts look.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ChartData<D extends DataSet<?>> {

    private final List<D> dataSets = new ArrayList<>();
    private boolean drawValues = true;
    private float valueTextSize = 9f;

    @SafeVarargs
    protected ChartData(D... dataSets) {
        if (dataSets != null) {
            for (D set : dataSets) {
                if (set != null) this.dataSets.add(set);
            }
        }
    }

    /** The data sets, in the order given; read by the chart stand-ins to draw them. */
    public List<D> getDataSets() {
        return Collections.unmodifiableList(dataSets);
    }

    /** Number of entries over all data sets. */
    public int getEntryCount() {
        int count = 0;
        for (D set : dataSets) count += set.getEntryCount();
        return count;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** Whether the charts write each entry's value next to it. */
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /** Size of the value texts, in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    /** Gives every data set this one value text color. */
    public void setValueTextColor(int color) {
        for (D set : dataSets) {
            List<Integer> colors = new ArrayList<>();
            colors.add(color);
            set.setValueTextColors(colors);
        }
    }
}
