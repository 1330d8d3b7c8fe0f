// Stand-in for MPAndroidChart's BarLineChartBase, written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/**
 * What bar and line charts share: axes (styling accepted, not drawn), a visible window of at most
 * the given x range that starts at the x given to moveViewToX and can be dragged, and the mapping
 * of x/y values to pixels. Y runs from min(0, lowest y) to max(0, highest y) of all entries.
 */
public abstract class BarLineChartBase<T extends ChartData> extends Chart<T> {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mDragEnabled = true;
    private float mVisibleXRange = Float.MAX_VALUE;
    private float mLowX = -Float.MAX_VALUE;
    private float mXMin, mXMax, mYMin, mYMax;

    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return mXAxis; }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public void setScaleEnabled(boolean enabled) { }

    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }

    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRange = range;
        invalidate();
    }

    /** Puts x at the left edge of the visible window (kept within the data). */
    public void moveViewToX(float x) {
        mLowX = x;
        invalidate();
    }

    @Override
    public void setData(T data) {
        mXMin = mYMin = Float.MAX_VALUE;
        mXMax = mYMax = -Float.MAX_VALUE;
        for (DataSet<?> set : data.getDataSets()) {
            for (Entry e : set.getValues()) {
                mXMin = Math.min(mXMin, e.getX());
                mXMax = Math.max(mXMax, e.getX());
                mYMin = Math.min(mYMin, e.getY());
                mYMax = Math.max(mYMax, e.getY());
            }
        }
        if (mXMin > mXMax) mXMin = mXMax = 0f;
        mYMin = Math.min(0f, mYMin);
        mYMax = Math.max(0f, mYMax);
        if (mYMax <= mYMin) mYMax = mYMin + 1f;
        super.setData(data);
    }

    /** Room left on each side of the data's x range, in x units. */
    protected abstract float xPadding();

    protected RectF content() {
        float m = 16f * mDensity;
        return new RectF(m, m, getWidth() - m, getHeight() - m);
    }

    protected float visibleRange() {
        float full = mXMax - mXMin + 2f * xPadding();
        return full <= 0f ? 1f : Math.min(full, mVisibleXRange);
    }

    protected float lowX() {
        float min = mXMin - xPadding();
        return Math.max(min, Math.min(mLowX, mXMax + xPadding() - visibleRange()));
    }

    protected float pixelX(float x) {
        RectF c = content();
        return c.left + (x - lowX()) / visibleRange() * c.width();
    }

    protected float valueX(float px) {
        RectF c = content();
        return lowX() + (px - c.left) / c.width() * visibleRange();
    }

    protected float pixelY(float y) {
        RectF c = content();
        return c.bottom - (y - mYMin) / (mYMax - mYMin) * c.height();
    }

    @Override
    protected void onDrag(float dx) {
        if (!mDragEnabled || content().width() <= 0f) return;
        mLowX = lowX() - dx / content().width() * visibleRange();
        invalidate();
    }
}
