/*
 * Draws a round progress indicator in three layers: a light grey disc, a red pie wedge whose size
 * is fixed at construction, and a darker grey disc inset by 4 pixels on top. Only a 4-pixel rim of
 * wedge and background stays visible. The drawing rectangles are created in onBoundsChange, so
 * bounds must be set before draw runs.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ToolSegmentMini extends Drawable {
    private final int COLOR_TOP_IMG = Color.rgb(120, 120, 120);
    private final int COLOR_TOP_IMG_FON = Color.rgb(221, 221, 221);
    private final int COLOR_TOP_PROGRESS = Color.rgb(244, 67, 54);

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mWPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mWPaintFon = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mycolorfon, mycolor, mycolortop;
    private float myugol_to = 0, myugol_end = 0;
    private RectF rectf, rectfW;

    /**
     * The wedge starts at 630 - startAngle and sweeps startAngle degrees clockwise, so its end is
     * always 630, which is 12 o'clock. For example, 90 gives a start of 540 (9 o'clock) and a
     * quarter ending at the top.
     */
    ToolSegmentMini(float startAngle) {
        myugol_to = 360 - startAngle + 270;
        myugol_end = startAngle;

        mycolorfon = COLOR_TOP_IMG_FON;
        mycolor = COLOR_TOP_PROGRESS;
        mycolortop = COLOR_TOP_IMG;
    }

    @Override
    public void draw(Canvas canvas) {
        mWPaintFon.setColor(mycolorfon);
        canvas.drawArc(rectf, 0, 360, true, mWPaintFon);

        mPaint.setColor(mycolor);
        canvas.drawArc(rectf, myugol_to, myugol_end, true, mPaint);

        mWPaint.setColor(mycolortop);
        canvas.drawArc(rectfW, 0, 360, true, mWPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        int width = bounds.width();
        int height = bounds.height();

        rectf = new RectF(0, 0, width, height);
        rectfW = new RectF(4, 4, width - 4, height - 4);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
