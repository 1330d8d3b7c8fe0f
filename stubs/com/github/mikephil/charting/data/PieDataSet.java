// Stand-in for MPAndroidChart's PieDataSet, written for this app.
package com.github.mikephil.charting.data;

import java.util.List;

/** Slice spacing and value-line styling are accepted; the stand-in writes values on the slices. */
public class PieDataSet extends DataSet<PieEntry> {
    public enum ValuePosition { OUTSIDE_SLICE }

    public PieDataSet(List<PieEntry> values, String label) { super(values, label); }

    public void setSliceSpace(float space) { }

    public void setValueLinePart1OffsetPercentage(float percent) { }

    public void setValueLineColor(int color) { }

    public void setValueLinePart1Length(float length) { }

    public void setValueLinePart2Length(float length) { }

    public void setYValuePosition(ValuePosition position) { }
}
