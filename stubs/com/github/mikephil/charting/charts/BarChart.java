// Stand-in for MPAndroidChart's BarChart, written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Bars of the data's bar width centred on their x, in the set's colour for that index; a stacked
 * bar draws its parts upwards in the set's colours by part. The highlighted bar gets an overlay in
 * the set's highlight colour and alpha. A tap picks the bar whose width covers its x.
 */
public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setFitBars(boolean enabled) { }

    @Override
    protected float xPadding() { return 0.5f; }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        float xv = valueX(x), half = mData.getBarWidth() / 2f;
        for (int d = 0; d < mData.getDataSets().size(); d++)
            for (BarEntry e : ((BarDataSet) mData.getDataSets().get(d)).getValues())
                if (Math.abs(e.getX() - xv) <= half) return new Highlight(e.getX(), d, -1);
        return null;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        canvas.save();
        canvas.clipRect(content());
        for (int d = 0; d < mData.getDataSets().size(); d++) {
            BarDataSet set = (BarDataSet) mData.getDataSets().get(d);
            for (int i = 0; i < set.getValues().size(); i++) {
                BarEntry e = set.getValues().get(i);
                float left = pixelX(e.getX() - half), right = pixelX(e.getX() + half);
                mPaint.setStyle(Paint.Style.FILL);
                float[] parts = e.getYVals() == null ? new float[] { e.getY() } : e.getYVals();
                float base = 0f;
                for (int k = 0; k < parts.length; k++) {
                    mPaint.setColor(set.getColor(e.getYVals() == null ? i : k));
                    canvas.drawRect(bar(left, right, base, base + parts[k]), mPaint);
                    base += parts[k];
                }
                if (mHighlight != null && mHighlight.getDataSetIndex() == d && mHighlight.getX() == e.getX()) {
                    mPaint.setColor(set.getHighLightColor());
                    mPaint.setAlpha(set.getHighLightAlpha());
                    canvas.drawRect(bar(left, right, 0f, e.getY()), mPaint);
                }
                drawValue(canvas, set, d, e, e.getY(), (left + right) / 2f, pixelY(Math.max(0f, e.getY())) - 4f * mDensity);
            }
        }
        canvas.restore();
    }

    private RectF bar(float left, float right, float from, float to) {
        return new RectF(left, pixelY(Math.max(from, to)), right, pixelY(Math.min(from, to)));
    }
}
