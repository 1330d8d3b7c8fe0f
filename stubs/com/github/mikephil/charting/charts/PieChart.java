// Stand-in for MPAndroidChart's PieChart, written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Slices clockwise from the top in the data set's colours, a hole with the centre text, and the
 * values on the slices (as percents of the total when percent values are on). A slice is picked by
 * its index, which is the x of its highlight.
 */
public class PieChart extends Chart<PieData> {
    private float mHoleRadius = 50f;
    private int mHoleColor = Color.WHITE;
    private CharSequence mCenterText = "";
    private int mCenterTextColor = Color.BLACK;
    private float mCenterTextSize = 12f;
    private boolean mUsePercentValues;

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * These three setters ignore their argument in this stub: entry labels are never drawn, the
     * pie never rotates by drag, and no transparent circle appears, unlike MPAndroidChart, where
     * each switches that feature.
     */
    public void setDrawEntryLabels(boolean enabled) { }

    public void setRotationEnabled(boolean enabled) { }

    public void setTransparentCircleRadius(float percent) { }

    public void setUsePercentValues(boolean enabled) { mUsePercentValues = enabled; }

    public void setHoleRadius(float percent) { mHoleRadius = percent; }

    public void setHoleColor(int color) { mHoleColor = color; }

    public void setCenterText(CharSequence text) { mCenterText = text; }

    public void setCenterTextColor(int color) { mCenterTextColor = color; }

    public void setCenterTextSize(float size) { mCenterTextSize = size; }

    private DataSet<?> set() { return mData.getDataSets().get(0); }

    private float total() {
        float total = 0f;
        for (Entry e : set().getValues()) total += e.getY();
        return total;
    }

    private float radius() { return Math.min(getWidth(), getHeight()) / 2f - 8f * mDensity; }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f, total = total();
        if (Math.hypot(dx, dy) > radius() || total <= 0f) return null;
        // Angle clockwise from the top, in degrees.
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 450.0) % 360.0, end = 0.0;
        for (int i = 0; i < set().getValues().size(); i++) {
            end += set().getValues().get(i).getY() / total * 360.0;
            if (angle < end) return new Highlight(i, 0, -1);
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) { return set().getValues().get((int) h.getX()); }

    @Override
    protected void drawData(Canvas canvas) {
        DataSet<?> set = set();
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius(), total = total();
        if (r <= 0f || total <= 0f) return;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float start = 270f, valueRadius = r * (1f + mHoleRadius / 100f) / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getValues().size(); i++) {
            float sweep = set.getValues().get(i).getY() / total * 360f;
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, start, sweep, true, mPaint);
            start += sweep;
        }
        if (mHoleRadius > 0f) {
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, r * mHoleRadius / 100f, mPaint);
        }
        start = 270f;
        for (int i = 0; i < set.getValues().size(); i++) {
            Entry e = set.getValues().get(i);
            float sweep = e.getY() / total * 360f;
            double mid = Math.toRadians(start + sweep / 2f);
            drawValue(canvas, set, 0, e, mUsePercentValues ? e.getY() / total * 100f : e.getY(),
                    cx + (float) (valueRadius * Math.cos(mid)), cy + (float) (valueRadius * Math.sin(mid)));
            start += sweep;
        }
        mPaint.setColor(mCenterTextColor);
        mPaint.setTextSize(mCenterTextSize * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mCenterText.toString(), cx, cy + mPaint.getTextSize() / 3f, mPaint);
    }
}
