// Stand-in for MPAndroidChart's LineData, written for this app.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData extends ChartData {
    /** Every ILineDataSet here is a LineDataSet, so the array store cannot fail. */
    public LineData(List<ILineDataSet> dataSets) { super(dataSets.toArray(new DataSet<?>[0])); }
}
