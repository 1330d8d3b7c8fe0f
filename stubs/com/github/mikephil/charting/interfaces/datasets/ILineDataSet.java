// Stand-in for MPAndroidChart's ILineDataSet, written for this app.
package com.github.mikephil.charting.interfaces.datasets;

/** Only the element type of the list given to LineData; LineDataSet implements it. */
public interface ILineDataSet {
}
