// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components.Description); not the library's code.
// The chart's description text; the stand-in only keeps whether it is enabled (it has no text to draw).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
