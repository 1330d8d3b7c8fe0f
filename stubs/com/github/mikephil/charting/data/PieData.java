// Stand-in for MPAndroidChart's PieData, written for this app.
package com.github.mikephil.charting.data;

public class PieData extends ChartData {
    public PieData(PieDataSet dataSet) { super(dataSet); }
}
