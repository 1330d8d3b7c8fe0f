// Stand-in for MPAndroidChart's DataSet, written for this app.
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The entries of one series, their label, their colours (used by index, cycling) and how their
 * values are written.
 */
public class DataSet<T extends Entry> {
    private final List<T> mValues;
    private final String mLabel;
    private int[] mColors = { Color.GRAY };
    private int mHighLightColor = Color.DKGRAY;
    private boolean mDrawValues = true;
    private int mValueTextColor = Color.BLACK;
    private float mValueTextSize = 12f;
    private IValueFormatter mValueFormatter;

    public DataSet(List<T> values, String label) {
        mValues = values;
        mLabel = label;
    }

    public List<T> getValues() { return mValues; }

    public String getLabel() { return mLabel; }

    public int getEntryIndex(Entry e) { return mValues.indexOf(e); }

    /** Colours given as resource ids, resolved through the context. */
    @SuppressWarnings("deprecation")
    public void setColors(int[] colorIds, Context context) {
        mColors = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++) mColors[i] = context.getResources().getColor(colorIds[i]);
    }

    public void setColor(int color) { mColors = new int[] { color }; }

    public int getColor(int index) { return mColors[index % mColors.length]; }

    public void setHighLightColor(int color) { mHighLightColor = color; }

    public int getHighLightColor() { return mHighLightColor; }

    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }

    public boolean isDrawValuesEnabled() { return mDrawValues; }

    public void setValueTextColor(int color) { mValueTextColor = color; }

    public int getValueTextColor() { return mValueTextColor; }

    public void setValueTextSize(float size) { mValueTextSize = size; }

    public float getValueTextSize() { return mValueTextSize; }

    public void setValueFormatter(IValueFormatter formatter) { mValueFormatter = formatter; }

    /** The text shown for a value: the formatter's, or the number with up to two decimals. */
    public String formatValue(float value, Entry e, int dataSetIndex) {
        if (mValueFormatter != null) return mValueFormatter.getFormattedValue(value, e, dataSetIndex, null);
        return new DecimalFormat("###,###,##0.##").format(value);
    }
}
