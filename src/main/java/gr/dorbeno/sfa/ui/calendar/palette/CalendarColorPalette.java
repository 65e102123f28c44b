/*
 * Maps integer type keys to colors, falling back to a settable default, gray at first, for any
 * type with no color registered.
 */
package gr.dorbeno.sfa.ui.calendar.palette;

import android.graphics.Color;
import android.util.SparseIntArray;

public class CalendarColorPalette {
    private int mDefaultColor = Color.GRAY;
    private SparseIntArray mColors = new SparseIntArray();

    public void setDefaultColor(int color) {
        mDefaultColor = color;
    }

    public void addColorForType(int type, int color) {
        // Adding the same type again replaces its earlier color.
        mColors.put(type, color);
    }

    public int getColor(int type) {
        if (mColors.indexOfKey(type) >= 0) {
            return mColors.get(type);
        }
        return mDefaultColor;
    }
}
