// Stand-in for MPAndroidChart's LineDataSet, written for this app.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A line in getColor(0) with a circle at each point. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private int mCircleColor = Color.GRAY;
    private int mCircleHoleColor = Color.WHITE;
    private boolean mDrawCircleHole = true;

    public LineDataSet(List<Entry> values, String label) { super(values, label); }

    public void setCircleColor(int color) { mCircleColor = color; }

    /**
     * One colour and no index, while MPAndroidChart's getCircleColor(int) picks from a list of
     * circle colours.
     */
    public int getCircleColor() { return mCircleColor; }

    public void setCircleColorHole(int color) { mCircleHoleColor = color; }

    public int getCircleHoleColor() { return mCircleHoleColor; }

    public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }

    public boolean isDrawCircleHoleEnabled() { return mDrawCircleHole; }
}
