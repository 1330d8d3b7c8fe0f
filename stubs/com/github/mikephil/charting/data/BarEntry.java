// Stand-in for MPAndroidChart's BarEntry, written for this app.
package com.github.mikephil.charting.data;

/** A bar; a stacked bar keeps its parts and has their sum as y. */
public class BarEntry extends Entry {
    private final float[] mYVals;

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
        mYVals = null;
    }

    public BarEntry(float x, float[] vals, Object data) {
        super(x, sum(vals), data);
        mYVals = vals;
    }

    private static float sum(float[] vals) {
        float s = 0f;
        for (float v : vals) s += v;
        return s;
    }

    /** The stack parts, or null for a plain bar. */
    public float[] getYVals() { return mYVals; }
}
