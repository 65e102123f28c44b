// Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data.Entry); not the library's code.
// One chart point: an x position, a y value and an optional object the caller attaches.
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;
    private final Object data;

    public Entry(float x, float y) {
        this(x, y, null);
    }

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** The object given when the entry was made, or null. */
    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Entry(x=" + x + ", y=" + y + ")";
    }
}
