// Stand-in for MPAndroidChart's BarData, written for this app.
package com.github.mikephil.charting.data;

/** A bar's width is in x units. */
public class BarData extends ChartData {
    private float mBarWidth = 0.85f;

    public BarData(BarDataSet dataSet) { super(dataSet); }

    public void setBarWidth(float width) { mBarWidth = width; }

    public float getBarWidth() { return mBarWidth; }
}
