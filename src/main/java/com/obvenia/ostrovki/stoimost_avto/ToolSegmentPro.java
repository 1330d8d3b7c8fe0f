/*
 * Draws a progress ring like the grey variant, but the sweep angle picks one of five background
 * and wedge colour pairs, running from red at the low end to green at the high end. A white disc
 * inset by 4 pixels covers the centre. Bounds must be set before draw, since the rectangles are
 * created in onBoundsChange.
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

public class ToolSegmentPro extends Drawable {
    private final int COLOR_FON_1 = Color.rgb(255, 235, 238);
    private final int COLOR_FON_2 = Color.rgb(255, 243, 224);
    private final int COLOR_FON_3 = Color.rgb(255, 253, 231);
    private final int COLOR_FON_4 = Color.rgb(241, 248, 233);
    private final int COLOR_FON_5 = Color.rgb(232, 245, 233);
    private final int COLOR_1 = Color.rgb(244, 67, 54);
    private final int COLOR_2 = Color.rgb(255, 152, 0);
    private final int COLOR_3 = Color.rgb(255, 235, 59);
    private final int COLOR_4 = Color.rgb(139, 195, 74);
    private final int COLOR_5 = Color.rgb(76, 175, 80);
    private final int COLOR_TOP = Color.WHITE;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mWPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mWPaintFon = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mycolorfon, mycolor, mycolortop;
    private float myugol_to = 0, myugol_end = 0;
    private RectF rectf, rectfW;

    ToolSegmentPro(float startAngle) {
        // A start of 630 - startAngle with a sweep of startAngle puts the wedge's clockwise end at
        // 12 o'clock (630 mod 360 = 270).
        myugol_to = 360 - startAngle + 270;
        myugol_end = startAngle;

        // There are five bands of 72 degrees, each with an inclusive upper bound: 72 falls in the
        // first, 150 in the third (yellow), and anything over 288 in the fifth.
        if (startAngle <= 72) {
            mycolorfon = COLOR_FON_1;
            mycolor = COLOR_1;
        } else if (startAngle > 72 && startAngle <= 144) {
            mycolorfon = COLOR_FON_2;
            mycolor = COLOR_2;
        } else if (startAngle > 144 && startAngle <= 216) {
            mycolorfon = COLOR_FON_3;
            mycolor = COLOR_3;
        } else if (startAngle > 216 && startAngle <= 288) {
            mycolorfon = COLOR_FON_4;
            mycolor = COLOR_4;
        } else if (startAngle > 288) {
            mycolorfon = COLOR_FON_5;
            mycolor = COLOR_5;
        }
        mycolortop = COLOR_TOP;
    }

    @Override
    public void draw(Canvas canvas) {
        // Order matters: the background disc first, then the wedge over it, then the inset white
        // disc that hides all but the outer rim.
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
        // The 4-pixel inset on each side sets how wide the visible ring is.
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
