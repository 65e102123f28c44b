// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components.YAxis); not the library's code.
// A vertical axis (the left or the right one of a bar chart).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
