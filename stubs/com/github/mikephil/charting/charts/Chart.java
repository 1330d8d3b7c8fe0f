// Stand-in for MPAndroidChart's Chart, written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A View that keeps the data it is given, draws it plainly (subclasses draw the series), reports a
 * tap on an entry to the selection listener and fills the legend from the data.
 */
public abstract class Chart<T extends ChartData> extends View {
    protected T mData;
    protected Highlight mHighlight;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private OnChartValueSelectedListener mListener;
    private boolean mTouchEnabled = true;
    private float mDownX, mDownY, mLastX;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    /**
     * Keeps the data and builds the legend from it: one entry per entry of each data set, in the
     * set's colour for that index and with the slice label; a pie data set with a label gets one
     * more entry after its slices, carrying that label.
     */
    public void setData(T data) {
        mData = data;
        mHighlight = null;
        List<LegendEntry> entries = new ArrayList<>();
        for (DataSet<?> set : data.getDataSets()) {
            for (int i = 0; i < set.getValues().size(); i++) {
                Entry e = set.getValues().get(i);
                entries.add(new LegendEntry(e instanceof PieEntry ? ((PieEntry) e).getLabel() : null, set.getColor(i)));
            }
            if (set instanceof PieDataSet && set.getLabel() != null) entries.add(new LegendEntry(set.getLabel(), 0));
        }
        mLegend.setEntries(entries);
        invalidate();
    }

    public Legend getLegend() { return mLegend; }

    public Description getDescription() { return mDescription; }

    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { mListener = listener; }

    /** The stand-in does not animate; it only redraws. */
    public void animateY(int durationMillis, Easing.EasingOption easing) { invalidate(); }

    /** Marks h as selected (null clears it); tells the listener only when callListener is true. */
    public void highlightValue(Highlight h, boolean callListener) {
        mHighlight = h;
        if (callListener && mListener != null) {
            Entry e = h == null ? null : getEntryForHighlight(h);
            if (e == null) mListener.onNothingSelected();
            else mListener.onValueSelected(e, h);
        }
        invalidate();
    }

    /** The highlight of the entry under a point of the view, or null. */
    protected abstract Highlight getHighlightAt(float x, float y);

    /** Moves the visible part of the data by a horizontal drag of dx pixels. */
    protected void onDrag(float dx) { }

    /** The entry a highlight points at: the entry of its data set with its x. */
    protected Entry getEntryForHighlight(Highlight h) {
        for (Entry e : mData.getDataSets().get(h.getDataSetIndex()).getValues())
            if (e.getX() == h.getX()) return e;
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled || mData == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                onDrag(ev.getX() - mLastX);
                mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(ev.getX() - mDownX) <= slop && Math.abs(ev.getY() - mDownY) <= slop) {
                    Highlight h = getHighlightAt(ev.getX(), ev.getY());
                    highlightValue(h, false);
                    if (mListener != null) {
                        if (h == null) mListener.onNothingSelected();
                        else mListener.onValueSelected(getEntryForHighlight(h), h);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) return;
        drawData(canvas);
        if (!mLegend.isEnabled()) return;
        mPaint.setTextSize(mLegend.getTextSize() * mDensity);
        mPaint.setTextAlign(Paint.Align.LEFT);
        float row = mPaint.getTextSize() * 1.5f, y = row;
        for (LegendEntry le : mLegend.getEntries()) {
            if (le.label == null) continue;
            mPaint.setColor(le.formColor);
            canvas.drawCircle(row / 2, y - row / 4, row / 4, mPaint);
            mPaint.setColor(0xFF000000);
            canvas.drawText(le.label, row, y, mPaint);
            y += row;
        }
    }

    /** Draws the series. */
    protected abstract void drawData(Canvas canvas);

    /** Writes the value text of an entry centred at (x, y) in the data set's value style. */
    protected void drawValue(Canvas canvas, DataSet<?> set, int dataSetIndex, Entry e, float value, float x, float y) {
        if (!set.isDrawValuesEnabled()) return;
        mPaint.setColor(set.getValueTextColor());
        mPaint.setTextSize(set.getValueTextSize() * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(set.formatValue(value, e, dataSetIndex), x, y, mPaint);
    }
}
