// Stand-in for MPAndroidChart's ViewPortHandler, written for this app.
package com.github.mikephil.charting.utils;

/** Only a parameter type of IValueFormatter here; the stand-in passes null. */
public class ViewPortHandler {
}
