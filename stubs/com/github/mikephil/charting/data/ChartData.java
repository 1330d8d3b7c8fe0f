// Stand-in for MPAndroidChart's ChartData, written for this app.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.Arrays;
import java.util.List;

/** The data sets of a chart; the value settings given here apply to all of them. */
public class ChartData {
    private final List<DataSet<?>> mDataSets;

    public ChartData(DataSet<?>... dataSets) { mDataSets = Arrays.asList(dataSets); }

    public List<DataSet<?>> getDataSets() { return mDataSets; }

    public void setValueTextSize(float size) {
        for (DataSet<?> set : mDataSets) set.setValueTextSize(size);
    }

    public void setValueTextColor(int color) {
        for (DataSet<?> set : mDataSets) set.setValueTextColor(color);
    }

    public void setDrawValues(boolean enabled) {
        for (DataSet<?> set : mDataSets) set.setDrawValues(enabled);
    }

    public void setValueFormatter(IValueFormatter formatter) {
        for (DataSet<?> set : mDataSets) set.setValueFormatter(formatter);
    }
}
