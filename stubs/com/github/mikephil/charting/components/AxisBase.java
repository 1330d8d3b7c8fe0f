// Stand-in for MPAndroidChart's AxisBase, written for this app.
package com.github.mikephil.charting.components;

/** Axis styling is accepted and not drawn: the stand-in draws bars and lines without axes. */
public class AxisBase extends ComponentBase {
    public void setDrawGridLines(boolean enabled) { }

    public void setDrawLabels(boolean enabled) { }

    public void setDrawAxisLine(boolean enabled) { }
}
