// Stand-in for MPAndroidChart's PieEntry (com.github.mikephil.charting.data.PieEntry); not the library's code.
// One pie slice: its value (kept as y), a label and an optional object the caller attaches.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label, Object data) {
        // Slices have no x position of their own; the stand-in keeps 0.
        super(0f, value, data);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
