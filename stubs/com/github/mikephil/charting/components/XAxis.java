// Stand-in for MPAndroidChart's XAxis, written for this app.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public void setLabelRotationAngle(float angle) { }
}
