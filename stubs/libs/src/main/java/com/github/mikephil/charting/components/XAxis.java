// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components.XAxis); not the library's code.
// The horizontal axis: where its labels go and by how much they are turned.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /** Side of the chart the labels are drawn on; the stand-in always draws them below the bars. */
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private float labelRotationAngle = 0f;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** Rotation of each label in degrees; -90 makes them read bottom to top. */
    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }

    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }
}
