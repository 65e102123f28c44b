// Stand-in for MPAndroidChart's DataSet (com.github.mikephil.charting.data.DataSet); not the library's code.
// A labelled list of entries with the colors used to draw them and to draw their value texts.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<E extends Entry> {

    /** Color used for every entry while the color list is empty. */
    static final int DEFAULT_COLOR = Color.rgb(64, 137, 219);

    private final List<E> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private List<Integer> valueTextColors = new ArrayList<>();

    protected DataSet(List<E> entries, String label) {
        this.entries = entries != null ? new ArrayList<>(entries) : new ArrayList<E>();
        this.label = label;
        colors.add(DEFAULT_COLOR);
        valueTextColors.add(Color.BLACK);
    }

    /** The entries, in the order given; read by the chart stand-ins to draw them. */
    public List<E> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public int getEntryCount() {
        return entries.size();
    }

    /** Colors used in turn, entry i taking colors[i % size]; empty means the default color. */
    public List<Integer> getColors() {
        return colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors != null ? new ArrayList<>(colors) : new ArrayList<Integer>();
    }

    public void addColor(int color) {
        colors.add(color);
    }

    /** Empties the color list, so colors added next replace the default one. */
    public void resetColors() {
        colors = new ArrayList<>();
    }

    /** Colors of the value texts, used in turn like getColors. */
    public List<Integer> getValueTextColors() {
        return valueTextColors;
    }

    public void setValueTextColors(List<Integer> colors) {
        this.valueTextColors = colors != null ? new ArrayList<>(colors) : new ArrayList<Integer>();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(label=" + label + ", entries=" + entries.size() + ")";
    }
}
