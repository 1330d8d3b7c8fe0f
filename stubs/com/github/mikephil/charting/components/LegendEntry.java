// Stand-in for MPAndroidChart's LegendEntry, written for this app.
package com.github.mikephil.charting.components;

/** One legend row: its label (may be null) and the colour of its form. */
public class LegendEntry {
    public String label;
    public int formColor;

    public LegendEntry(String label, int formColor) {
        this.label = label;
        this.formColor = formColor;
    }
}
