// Stand-in for MPAndroidChart's PieEntry, written for this app.
package com.github.mikephil.charting.data;

/** A slice: its value (kept as y) and its label. */
public class PieEntry extends Entry {
    private final String mLabel;

    public PieEntry(float value, String label) {
        super(0f, value, null);
        mLabel = label;
    }

    public String getLabel() { return mLabel; }

    public float getValue() { return getY(); }
}
