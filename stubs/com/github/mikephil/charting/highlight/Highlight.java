// Stand-in for MPAndroidChart's Highlight, written for this app.
package com.github.mikephil.charting.highlight;

/** A selected entry: its x (for a pie, the slice index) and the index of its data set. */
public class Highlight {
    private final float mX;
    private final int mDataSetIndex;

    /** stackIndex is accepted and not kept: the stand-in always highlights the whole bar. */
    public Highlight(float x, int dataSetIndex, int stackIndex) {
        mX = x;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() { return mX; }

    public int getDataSetIndex() { return mDataSetIndex; }
}
