/*
 * Formats chart numbers as whole percentages for MPAndroidChart. Data-point labels and axis labels
 * go through the same DecimalFormat, so both read alike.
 */
package com.obvenia.ostrovki.stoimost_avto;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class ToolFormatePercent implements IValueFormatter, IAxisValueFormatter {
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    protected DecimalFormat mFormat;
    public ToolFormatePercent()
    {
        // Groups digits by three, keeps at least one integer digit and drops the fraction.
        // DecimalFormat rounds half-even, so 1234.5 becomes "1,234%" and 0.3 becomes "0%"; the
        // separator follows the default locale.
        mFormat=new DecimalFormat("###,###,##0");
    }
    public ToolFormatePercent(DecimalFormat
                                      format) {
        this.mFormat = format;
    }
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return mFormat.format(value) + "%";
    }
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return mFormat.format(value)+ "%";
    }
    public int getDecimalDigits() { return 1; }
}
