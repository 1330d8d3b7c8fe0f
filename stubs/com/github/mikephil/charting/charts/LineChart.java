// Stand-in for MPAndroidChart's LineChart, written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Each data set as a line through its entries with a circle at each, in the set's colours; the
 * highlighted entry gets a vertical line in the set's highlight colour. A tap picks the entry
 * nearest to it.
 */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected float xPadding() { return 0f; }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        Highlight best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int d = 0; d < mData.getDataSets().size(); d++) {
            for (Entry e : mData.getDataSets().get(d).getValues()) {
                double distance = Math.hypot(pixelX(e.getX()) - x, pixelY(e.getY()) - y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), d, -1);
                }
            }
        }
        return best;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float circle = 4f * mDensity;
        canvas.save();
        canvas.clipRect(content().left - circle, 0, content().right + circle, getHeight());
        for (int d = 0; d < mData.getDataSets().size(); d++) {
            LineDataSet set = (LineDataSet) mData.getDataSets().get(d);
            List<Entry> values = set.getValues();
            mPaint.setStrokeWidth(2f * mDensity);
            for (int i = 0; i < values.size(); i++) {
                Entry e = values.get(i);
                float x = pixelX(e.getX()), y = pixelY(e.getY());
                // Only a vertical highlight line is drawn here, unlike MPAndroidChart, whose line
                // data sets by default also draw a horizontal highlight line through the selected
                // point.
                if (mHighlight != null && mHighlight.getDataSetIndex() == d && mHighlight.getX() == e.getX()) {
                    mPaint.setColor(set.getHighLightColor());
                    canvas.drawLine(x, content().top, x, content().bottom, mPaint);
                }
                if (i > 0) {
                    mPaint.setColor(set.getColor(0));
                    canvas.drawLine(pixelX(values.get(i - 1).getX()), pixelY(values.get(i - 1).getY()), x, y, mPaint);
                }
            }
            mPaint.setStyle(Paint.Style.FILL);
            for (Entry e : values) {
                float x = pixelX(e.getX()), y = pixelY(e.getY());
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, circle, mPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mPaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, circle / 2f, mPaint);
                }
                drawValue(canvas, set, d, e, e.getY(), x, y - 2f * circle);
            }
        }
        canvas.restore();
    }
}
